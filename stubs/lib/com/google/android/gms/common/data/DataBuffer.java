// Stand-in for Google Play services' DataBuffer: a list of results that is empty once released.
package com.google.android.gms.common.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class DataBuffer<T> implements Iterable<T> {

    private List<T> items;

    protected DataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public void release() {
        items = Collections.emptyList();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
