// Stand-in for the Open Measurement SDK: what a session reports, and who reports it.
package com.iab.omid.library.jungroup.adsession;

import java.util.Map;

public final class AdSessionConfiguration {
    /** Published as the start of every session with this configuration. */
    final Map<String, Object> values;

    private AdSessionConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Accepts any owners, whereas the OM SDK throws when the impression owner is NONE.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(Map.of("creativeType", creativeType.name(),
                "impressionType", impressionType.name(), "impressionOwner", impressionOwner.name(),
                "mediaEventsOwner", mediaEventsOwner.name(),
                "isolateVerificationScripts", isolateVerificationScripts));
    }
}
