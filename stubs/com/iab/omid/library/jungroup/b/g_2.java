// Stand-in for the Open Measurement SDK: starts the tracking the active sessions share.
package com.iab.omid.library.jungroup.b;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public final class g_2 {
    /** Watches the system settings, where the media volume lives. */
    public static final class VolumeObserver extends ContentObserver {
        public final Context a;

        VolumeObserver(Context context) {
            super(null);
            a = context;
        }
    }

    private static final g_2 instance = new g_2();
    public VolumeObserver d;

    public static g_2 a() {
        return instance;
    }

    /** Called as the first session becomes active. */
    public void b(Context context) {
        Context app = context.getApplicationContext();
        d = new VolumeObserver(app);
        app.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, d);
        b_2.d.a = true;
        b_2.d.b = true;
        b_2.d.c = app;
        com.iab.omid.library.jungroup.walking.b_2.i = new Handler(Looper.getMainLooper());
        com.iab.omid.library.jungroup.walking.b_2.i.post(com.iab.omid.library.jungroup.walking.b_2.k);
    }
}
