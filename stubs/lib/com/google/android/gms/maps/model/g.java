// Stand-in for Google Play services' PatternItem (a dash, dot or gap of a line), under the shortened name that the polyline delegate proxy h.java uses.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public class g implements Parcelable {

    public static final Parcelable.Creator<g> CREATOR = new Parcelable.Creator<g>() {
        @Override
        public g createFromParcel(Parcel in) {
            return new g(in.readInt(), in.readFloat());
        }

        @Override
        public g[] newArray(int size) {
            return new g[size];
        }
    };

    private final int type;
    private final float length;

    g(int type, float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeFloat(length);
    }
}
