// Stand-in for the Open Measurement SDK: the user's interactions with an ad.
package com.iab.omid.library.jungroup.adsession.media;

public enum InteractionType { CLICK }
