// Stand-in for the Open Measurement SDK: the tracking state the active sessions share.
package com.iab.omid.library.jungroup.b;

import android.content.Context;

public final class b_2 {
    public static final b_2 d = new b_2();
    /** Tracking runs. */
    public boolean a;
    /** The volume observer is registered. */
    public boolean b;
    /** The application context tracking runs in. */
    public Context c;
}
