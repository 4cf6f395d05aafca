// Stand-in for the Open Measurement SDK: the registry of sessions.
package com.iab.omid.library.jungroup.b;

import com.iab.omid.library.jungroup.adsession.l_2;
import java.util.ArrayList;

public final class a_2 {
    public static final a_2 c = new a_2();
    /** Every session not yet finished. */
    public final ArrayList<l_2> a = new ArrayList<>();
    /** The started ones. */
    public final ArrayList<l_2> b = new ArrayList<>();

    /** Whether any session is active. */
    public boolean b() {
        return !b.isEmpty();
    }
}
