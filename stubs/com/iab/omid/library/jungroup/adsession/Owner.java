// Stand-in for the Open Measurement SDK: who reports a kind of event.
package com.iab.omid.library.jungroup.adsession;

public enum Owner { JAVASCRIPT, NONE }
