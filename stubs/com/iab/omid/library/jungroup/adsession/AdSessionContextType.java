// Stand-in for the Open Measurement SDK: the kind of ad a session measures.
package com.iab.omid.library.jungroup.adsession;

public enum AdSessionContextType { HTML }
