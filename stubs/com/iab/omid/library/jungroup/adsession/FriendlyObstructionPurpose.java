// Stand-in for the Open Measurement SDK: why a view is left out of the measurement.
package com.iab.omid.library.jungroup.adsession;

public enum FriendlyObstructionPurpose { OTHER }
