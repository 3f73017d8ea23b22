/*
 * Two places where the app requests ads: guide download and navigation.
 */
package com.garsavex.ads;

/**
 * Where in the app an ad is requested; providers may use it to pace their ads.
 */
public enum Placement {
    GUIDE_DOWNLOAD,
    GUIDE_NAVIGATION
}
