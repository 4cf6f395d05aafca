// Stand-in for the Open Measurement SDK: the integrating partner, named in every started session.
package com.iab.omid.library.jungroup.adsession;

public final class Partner {
    final String name;
    final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * No null or empty check, unlike the OM SDK, which throws.
     */
    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
