// Stand-in for the Open Measurement SDK: argument and state checks.
package com.iab.omid.library.jungroup.d;

import com.iab.omid.library.jungroup.adsession.l_2;

public final class c_2 {
    public static void a(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void b(l_2 session) {
        if (!session.f) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (session.g) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
