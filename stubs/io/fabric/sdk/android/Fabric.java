/*
 * Stand-in for the Fabric SDK, which starts its kits against Fabric's servers: it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
