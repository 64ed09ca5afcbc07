// Stand-in for Google Play services' DataBufferUtils.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {

    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> items = new ArrayList<T>();
        // Items are added as they are, not as frozen copies as in Play services.
        for (T item : buffer) {
            items.add(item);
        }
        buffer.release();
        return items;
    }
}
