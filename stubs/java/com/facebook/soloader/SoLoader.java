// Stand-in for SoLoader: the JVM host has no native libraries to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    /**
     * Empty here; SoLoader's real init prepares native library loading.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
