// Stand-in for Google Play services' Cap (a line end's shape), under the shortened name that the polyline delegate proxy h.java uses.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public class d implements Parcelable {

    public static final Parcelable.Creator<d> CREATOR = new Parcelable.Creator<d>() {
        @Override
        public d createFromParcel(Parcel in) {
            return new d(in.readInt());
        }

        @Override
        public d[] newArray(int size) {
            return new d[size];
        }
    };

    private final int type;

    d(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
    }
}
