// Stand-in for the Open Measurement SDK: who defines what counts as an impression.
package com.iab.omid.library.jungroup.adsession;

public enum ImpressionType { DEFINED_BY_JAVASCRIPT }
