// Stand-in for the Open Measurement SDK: the session, registered on creation and active once started.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;
import com.iab.omid.library.jungroup.b.a_2;
import com.iab.omid.library.jungroup.b.f_2;
import com.iab.omid.library.jungroup.b.g_2;
import com.iab.omid.library.jungroup.d.c_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class l_2 extends AdSession {
    /** A view left out of the measurement. */
    public static final class Obstruction {
        final View view;
        final FriendlyObstructionPurpose purpose;
        final String reason;

        Obstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
            this.view = view;
            this.purpose = purpose;
            this.reason = reason;
        }
    }

    /** The friendly obstructions. */
    public final ArrayList<Obstruction> c = new ArrayList<>();
    /** The ad view. */
    public com.iab.omid.library.jungroup.e.a_2 d = new com.iab.omid.library.jungroup.e.a_2(null);
    /** Publishes to the ad's WebView; null once finished. */
    public com.iab.omid.library.jungroup.publisher.a_2 e;
    /** Started. */
    public boolean f;
    /** Finished. */
    public boolean g;
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;

    l_2(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
        e = new com.iab.omid.library.jungroup.publisher.a_2(context.webView);
        a_2.c.a.add(this);
    }

    /**
     * Every call starts the session anew, adding it to the started list again and republishing
     * startSession; the OM SDK ignores a start after the first.
     */
    @Override
    public void a() {
        f = true;
        if (!a_2.c.b()) {
            g_2.a().b(e.c().getContext());
        }
        a_2.c.b.add(this);
        Map<String, Object> start = new HashMap<>(configuration.values);
        start.put("partnerName", context.partner.name);
        start.put("partnerVersion", context.partner.version);
        start.put("customReferenceData", context.customReferenceData);
        f_2.a.a(e.c(), "startSession", new JSONObject(start));
    }

    @Override
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        c_2.a(view, "FriendlyObstruction is null");
        if (!g && a(view) == null) {
            c.add(new Obstruction(view, purpose, reason));
        }
    }

    /** The obstruction registered for this view, or null. */
    public Obstruction a(View view) {
        for (Obstruction obstruction : c) {
            if (obstruction.view == view) {
                return obstruction;
            }
        }
        return null;
    }

    /** The ad view, or null. */
    public View b() {
        return d.get();
    }
}
