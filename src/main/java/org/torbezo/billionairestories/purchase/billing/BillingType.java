/*
 * Maps each billing product type to its wire string, with a reverse lookup table built once when
 * the enum loads.
 */
package org.torbezo.billionairestories.purchase.billing;

import java.util.HashMap;
import java.util.Map;

public enum BillingType {

    IN_APP("inapp"),
    SUB("subs");

    private static final Map<String, BillingType> BY_VALUE = new HashMap<>();

    static {
        for (BillingType type : values()) {
            BY_VALUE.put(type.value, type);
        }
    }

    public final String value;

    BillingType(String value) {
        this.value = value;
    }

    /**
     * Looks up by wire string; unknown strings and null give null.
     */
    public static BillingType fromValue(String name) {
        return BY_VALUE.get(name);
    }

}
