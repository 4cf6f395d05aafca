/*
 * Appends a line to the Crashlytics log through the default FirebaseCrashlytics instance.
 */
package org.torbezo.billionairestories;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NanoAndroidFunctions {

    public static void setCustomCrashlyticsLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
