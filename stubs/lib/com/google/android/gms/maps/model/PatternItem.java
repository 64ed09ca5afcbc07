// Stand-in for Google Play services' PatternItem (a dash, dot or gap of a line), which PolylineDelegateProxy sends and reads.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PatternItem implements Parcelable {

    public static final Parcelable.Creator<PatternItem> CREATOR = new Parcelable.Creator<PatternItem>() {
        @Override
        public PatternItem createFromParcel(Parcel in) {
            return new PatternItem(in.readInt(), in.readFloat());
        }

        @Override
        public PatternItem[] newArray(int size) {
            return new PatternItem[size];
        }
    };

    private final int type;
    private final float length;

    /**
     * Length is a bare float here; the library's PatternItem holds a nullable Float, which is null
     * for a dot.
     */
    PatternItem(int type, float length) {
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
