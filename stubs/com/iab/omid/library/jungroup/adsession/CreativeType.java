// Stand-in for the Open Measurement SDK: who defines the creative's type.
package com.iab.omid.library.jungroup.adsession;

public enum CreativeType { DEFINED_BY_JAVASCRIPT }
