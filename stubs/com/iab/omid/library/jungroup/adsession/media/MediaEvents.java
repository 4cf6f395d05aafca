// Stand-in for the Open Measurement SDK: media events of a started session, published to its WebView.
package com.iab.omid.library.jungroup.adsession.media;

import com.iab.omid.library.jungroup.adsession.AdSession;
import com.iab.omid.library.jungroup.adsession.l_2;
import com.iab.omid.library.jungroup.b.f_2;
import com.iab.omid.library.jungroup.d.c_2;
import java.util.Map;
import org.json.JSONObject;

public final class MediaEvents {
    public final l_2 a;

    private MediaEvents(l_2 session) {
        a = session;
    }

    /**
     * Checks nothing, whereas the OM SDK throws for a null session.
     */
    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents((l_2) session);
    }

    public void start(float duration, float mediaPlayerVolume) {
        publish("start", Map.of("duration", duration, "mediaPlayerVolume", mediaPlayerVolume));
    }

    public void adUserInteraction(InteractionType interactionType) {
        publish("adUserInteraction", Map.of("interactionType", interactionType.name()));
    }

    private void publish(String name, Map<String, Object> data) {
        c_2.b(a);
        f_2.a.a(a.e.c(), name, new JSONObject(data));
    }
}
