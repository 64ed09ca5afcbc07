package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.op;
import com.google.android.gms.b.or;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side proxy for the remote polyline delegate. Every call sends a transaction code, so the
 * codes must match the remote side's numbering exactly.
 */
public final class h extends op implements a_2 {
	h(IBinder binder) {
		// This descriptor must match the interface name the remote binder checks, or the
		// transactions will not be accepted.
		super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
	}

	@Override
	public final void a() {
		b(1, i_());
	}

	@Override
	public final void a(float value) {
		// Most setters use an odd code and the matching getter the next even code. For example, 5
		// writes a float and 6 reads one back.
		Parcel parcel = i_();
		parcel.writeFloat(value);
		b(5, parcel);
	}

	@Override
	public final void a(int value) {
		Parcel parcel = i_();
		parcel.writeInt(value);
		b(7, parcel);
	}

	@Override
	public final void a(com.google.android.gms.a.a_2 wrapper) {
		Parcel parcel = i_();
		or.a(parcel, wrapper);
		b(27, parcel);
	}

	@Override
	public final void a(d value) {
		Parcel parcel = i_();
		or.a(parcel, value);
		b(19, parcel);
	}

	@Override
	public final void a(List<LatLng> points) {
		Parcel parcel = i_();
		// A null list is written as a length of -1. An empty list is written as zero entries.
		parcel.writeTypedList(points);
		b(3, parcel);
	}

	@Override
	public final void a(boolean value) {
		Parcel parcel = i_();
		or.a(parcel, value);
		b(11, parcel);
	}

	@Override
	public final boolean a(a_2 other) throws RemoteException {
		Parcel parcel = i_();
		or.a(parcel, other);
		// This call needs a reply, so the reply is read before being recycled. A recycled parcel
		// must not be read again.
		Parcel reply = a(15, parcel);
		boolean result = or.a(reply);
		reply.recycle();
		return result;
	}

	@Override
	public final String b() throws RemoteException {
		Parcel parcel = a(2, i_());
		String result = parcel.readString();
		parcel.recycle();
		return result;
	}

	@Override
	public final void b(float value) {
		Parcel parcel = i_();
		parcel.writeFloat(value);
		b(9, parcel);
	}

	@Override
	public final void b(int value) {
		Parcel parcel = i_();
		parcel.writeInt(value);
		b(23, parcel);
	}

	@Override
	public final void b(d value) {
		Parcel parcel = i_();
		or.a(parcel, value);
		b(21, parcel);
	}

	@Override
	public final void b(List<g> items) {
		Parcel parcel = i_();
		parcel.writeTypedList(items);
		b(25, parcel);
	}

	@Override
	public final void b(boolean value) {
		Parcel parcel = i_();
		or.a(parcel, value);
		b(13, parcel);
	}

	@Override
	public final List<LatLng> c() throws RemoteException {
		Parcel parcel = a(4, i_());
		// Comes back null if the remote side wrote a null list, and empty if it wrote an empty
		// one.
		ArrayList<LatLng> result = parcel.createTypedArrayList(LatLng.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final void c(boolean value) {
		Parcel parcel = i_();
		or.a(parcel, value);
		b(17, parcel);
	}

	@Override
	public final float d() throws RemoteException {
		Parcel parcel = a(6, i_());
		float result = parcel.readFloat();
		parcel.recycle();
		return result;
	}

	@Override
	public final int e() throws RemoteException {
		Parcel parcel = a(8, i_());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final float f() throws RemoteException {
		Parcel parcel = a(10, i_());
		float result = parcel.readFloat();
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean g() throws RemoteException {
		Parcel parcel = a(12, i_());
		boolean result = or.a(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean h() throws RemoteException {
		Parcel parcel = a(14, i_());
		boolean result = or.a(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final int i() throws RemoteException {
		Parcel parcel = a(16, i_());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean j() throws RemoteException {
		Parcel parcel = a(18, i_());
		boolean result = or.a(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final d k() throws RemoteException {
		Parcel parcel = a(20, i_());
		d result = or.a(parcel, d.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final d l() throws RemoteException {
		Parcel parcel = a(22, i_());
		d result = or.a(parcel, d.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final int m() throws RemoteException {
		Parcel parcel = a(24, i_());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final List<g> n() throws RemoteException {
		Parcel parcel = a(26, i_());
		ArrayList<g> result = parcel.createTypedArrayList(g.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final com.google.android.gms.a.a_2 o() throws RemoteException {
		Parcel parcel = a(28, i_());
		// The binder is wrapped on the client side, and the reply parcel is recycled only after
		// reading it.
		com.google.android.gms.a.a_2 result = com.google.android.gms.a.a_2.a_3.a(parcel.readStrongBinder());
		parcel.recycle();
		return result;
	}
}
