// Stand-in for Google Play services' internal IPolylineDelegate, under the shortened name that its binder proxy h.java implements.
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.g;

import java.util.List;

public interface a_2 extends IInterface {
    void a() throws RemoteException;

    void a(float width) throws RemoteException;

    void a(int color) throws RemoteException;

    void a(com.google.android.gms.a.a_2 tag) throws RemoteException;

    void a(d startCap) throws RemoteException;

    void a(List<LatLng> points) throws RemoteException;

    void a(boolean visible) throws RemoteException;

    boolean a(a_2 other) throws RemoteException;

    String b() throws RemoteException;

    void b(float zIndex) throws RemoteException;

    void b(int jointType) throws RemoteException;

    void b(d endCap) throws RemoteException;

    void b(List<g> pattern) throws RemoteException;

    void b(boolean geodesic) throws RemoteException;

    void c(boolean clickable) throws RemoteException;

    List<LatLng> c() throws RemoteException;

    float d() throws RemoteException;

    int e() throws RemoteException;

    float f() throws RemoteException;

    boolean g() throws RemoteException;

    boolean h() throws RemoteException;

    int i() throws RemoteException;

    boolean j() throws RemoteException;

    d k() throws RemoteException;

    d l() throws RemoteException;

    int m() throws RemoteException;

    List<g> n() throws RemoteException;

    com.google.android.gms.a.a_2 o() throws RemoteException;
}
