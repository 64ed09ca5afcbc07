// Stands in for Fabric: keeps the kits of its first start, nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] kits;

    public static synchronized void with(Context context, Kit... given) {
        if (kits == null) {
            kits = given;
        }
    }
}
