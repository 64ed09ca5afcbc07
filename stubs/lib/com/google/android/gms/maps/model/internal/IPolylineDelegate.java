// Stand-in for Google Play services' IPolylineDelegate, which its binder proxy PolylineDelegateProxy implements.
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public interface IPolylineDelegate extends IInterface {
    void remove() throws RemoteException;

    void setWidth(float width) throws RemoteException;

    void setColor(int color) throws RemoteException;

    void setTag(IObjectWrapper tag) throws RemoteException;

    void setStartCap(Cap startCap) throws RemoteException;

    void setPoints(List<LatLng> points) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    boolean equalsRemote(IPolylineDelegate other) throws RemoteException;

    String getId() throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    void setJointType(int jointType) throws RemoteException;

    void setEndCap(Cap endCap) throws RemoteException;

    void setPattern(List<PatternItem> pattern) throws RemoteException;

    void setGeodesic(boolean geodesic) throws RemoteException;

    void setClickable(boolean clickable) throws RemoteException;

    List<LatLng> getPoints() throws RemoteException;

    float getWidth() throws RemoteException;

    int getColor() throws RemoteException;

    float getZIndex() throws RemoteException;

    boolean isVisible() throws RemoteException;

    boolean isGeodesic() throws RemoteException;

    int hashCodeRemote() throws RemoteException;

    boolean isClickable() throws RemoteException;

    Cap getStartCap() throws RemoteException;

    Cap getEndCap() throws RemoteException;

    int getJointType() throws RemoteException;

    List<PatternItem> getPattern() throws RemoteException;

    IObjectWrapper getTag() throws RemoteException;
}
