/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.adapters.f: the adapter list), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.server.AdPlacementType;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad adapter: its class (i) or class name (j), network (k) and placement type (l). a() lists
 * the adapters of the SDK; this stand-in has none.
 */
public class f {
    public final Class<?> i;
    public final String j;
    public final e k;
    public final AdPlacementType l;

    public f(Class<?> adapterClass, String className, e network, AdPlacementType placementType) {
        i = adapterClass;
        j = className;
        k = network;
        l = placementType;
    }

    public static List<f> a() {
        return new ArrayList<f>();
    }
}
