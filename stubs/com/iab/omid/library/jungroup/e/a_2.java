// Stand-in for the Open Measurement SDK: a weak reference to a session's ad view.
package com.iab.omid.library.jungroup.e;

import android.view.View;
import java.lang.ref.WeakReference;

public final class a_2 extends WeakReference<View> {
    public a_2(View view) {
        super(view);
    }
}
