// Stand-in for Google Play services' Cap (a line end's shape), which PolylineDelegateProxy sends and reads.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Cap implements Parcelable {

    public static final Parcelable.Creator<Cap> CREATOR = new Parcelable.Creator<Cap>() {
        @Override
        public Cap createFromParcel(Parcel in) {
            return new Cap(in.readInt());
        }

        @Override
        public Cap[] newArray(int size) {
            return new Cap[size];
        }
    };

    private final int type;

    Cap(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels only the type, unlike Play services' Cap, which can also carry a bitmap and
     * reference width.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
    }
}
