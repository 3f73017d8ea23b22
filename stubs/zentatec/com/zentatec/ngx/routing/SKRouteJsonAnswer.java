// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.routing;

/** Only passed to SKRouteListener; the stand-in computes no server-like routes. */
public class SKRouteJsonAnswer {
}
