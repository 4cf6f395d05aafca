// Stand-in for the Open Measurement SDK: a measurement session of one ad.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

public abstract class AdSession {
    /**
     * No activation check, unlike the OM SDK, which throws IllegalStateException.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration,
            AdSessionContext context) {
        return new l_2(configuration, context);
    }

    /** Starts the session. */
    public abstract void a();

    public abstract void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose,
            String reason);
}
