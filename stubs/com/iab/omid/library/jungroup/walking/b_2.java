// Stand-in for the Open Measurement SDK: the walker that finds the active sessions' ad views.
package com.iab.omid.library.jungroup.walking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.iab.omid.library.jungroup.adsession.l_2;
import java.util.ArrayList;

public final class b_2 {
    public static final b_2 g = new b_2();
    public static final Handler h = new Handler(Looper.getMainLooper());
    /** Runs the walks while any session is active, else null. */
    public static Handler i;
    /** Walks, then again in 200 ms while i is set. */
    public static final Runnable k = new Runnable() {
        @Override
        public void run() {
            g.b();
            if (i != null) {
                i.postDelayed(b_2.k, 200);
            }
        }
    };

    /** The ad views found by the last walk. */
    public final ArrayList<View> a = new ArrayList<>();

    void b() {
        a.clear();
        for (l_2 session : com.iab.omid.library.jungroup.b.a_2.c.b) {
            if (session.b() != null) {
                a.add(session.b());
            }
        }
    }
}
