/*
 * Marshals each polyline call into a Parcel and sends it over the IBinder given to the
 * constructor, leaving all framing to BaseProxy. A setter writes the interface token and then its
 * single argument, and fires a transaction that returns nothing but a possible remote exception. A
 * getter sends only the token, reads one value from the reply in the type and order the remote
 * side wrote it, then recycles the reply. The proxy keeps no state beyond the binder, so calls may
 * come in any order, and each one is a separate round trip.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.ParcelHelper;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side proxy for the remote polyline delegate. Every call sends a transaction code, so the
 * codes must match the remote side's numbering exactly.
 */
public final class PolylineDelegateProxy extends BaseProxy implements IPolylineDelegate {
	/**
	 * Package-private, so instances come only from code in this package, which supplies the binder
	 * of the remote delegate.
	 */
	PolylineDelegateProxy(IBinder binder) {
		// This descriptor must match the interface name the remote binder checks, or the
		// transactions will not be accepted.
		super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
	}

	/**
	 * Code 1 sends only the token and has no getter partner; together with getId on code 2, it
	 * sits outside the odd and even pairing.
	 */
	@Override
	public final void remove() {
		transactAndReadExceptionReturnVoid(1, obtainAndWriteInterfaceToken());
	}

	@Override
	public final void setWidth(float value) {
		// Most setters use an odd code and the matching getter the next even code. For example, 5
		// writes a float and 6 reads one back.
		Parcel parcel = obtainAndWriteInterfaceToken();
		// Each setter writes exactly one value after the token, and the remote side reads the same
		// type back, so writing a double here instead of a float would garble the call.
		parcel.writeFloat(value);
		transactAndReadExceptionReturnVoid(5, parcel);
	}

	@Override
	public final void setColor(int value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		parcel.writeInt(value);
		// Color travels as one int, and getColor on code 8 reads it back the same way.
		transactAndReadExceptionReturnVoid(7, parcel);
	}

	@Override
	public final void setTag(IObjectWrapper wrapper) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		// The tag crosses as a binder, not as data; getTag on code 28 turns the binder it gets
		// back into an IObjectWrapper again.
		ParcelHelper.writeStrongBinder(parcel, wrapper);
		transactAndReadExceptionReturnVoid(27, parcel);
	}

	@Override
	public final void setStartCap(Cap value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		// The cap is written through ParcelHelper, and getStartCap reads it with the matching
		// ParcelHelper.createParcelable and Cap.CREATOR, so the two helpers must stay paired.
		ParcelHelper.writeParcelable(parcel, value);
		transactAndReadExceptionReturnVoid(19, parcel);
	}

	@Override
	public final void setPoints(List<LatLng> points) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		// A null list is written as a length of -1. An empty list is written as zero entries.
		parcel.writeTypedList(points);
		transactAndReadExceptionReturnVoid(3, parcel);
	}

	@Override
	public final void setVisible(boolean value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		ParcelHelper.writeBoolean(parcel, value);
		// Booleans go through ParcelHelper rather than a raw write, and the getters read them with
		// ParcelHelper.createBoolean, so both ends use one encoding.
		transactAndReadExceptionReturnVoid(11, parcel);
	}

	/**
	 * Codes 15 and 16 pair equality with hashing rather than a setter with a getter. The other
	 * delegate's binder is sent, and the answer comes only from the reply, not from any local
	 * state.
	 */
	@Override
	public final boolean equalsRemote(IPolylineDelegate other) throws RemoteException {
		Parcel parcel = obtainAndWriteInterfaceToken();
		ParcelHelper.writeStrongBinder(parcel, other);
		// This call needs a reply, so the reply is read before being recycled. A recycled parcel
		// must not be read again.
		Parcel reply = transactAndReadException(15, parcel);
		boolean result = ParcelHelper.createBoolean(reply);
		reply.recycle();
		return result;
	}

	/**
	 * The reply holds a single string read with readString; code 2 follows remove and is not the
	 * getter of any setter.
	 */
	@Override
	public final String getId() throws RemoteException {
		Parcel parcel = transactAndReadException(2, obtainAndWriteInterfaceToken());
		String result = parcel.readString();
		parcel.recycle();
		return result;
	}

	@Override
	public final void setZIndex(float value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		parcel.writeFloat(value);
		transactAndReadExceptionReturnVoid(9, parcel);
	}

	@Override
	public final void setJointType(int value) {
		// Joint type is a plain int code, and no range check happens here, so any int is passed
		// through.
		Parcel parcel = obtainAndWriteInterfaceToken();
		parcel.writeInt(value);
		transactAndReadExceptionReturnVoid(23, parcel);
	}

	@Override
	public final void setEndCap(Cap value) {
		// Uses the same encoding as setStartCap but on code 21, so start and end caps are told
		// apart only by the code.
		Parcel parcel = obtainAndWriteInterfaceToken();
		ParcelHelper.writeParcelable(parcel, value);
		transactAndReadExceptionReturnVoid(21, parcel);
	}

	@Override
	public final void setPattern(List<PatternItem> items) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		// Uses the same null and empty list encoding as setPoints, on code 25; getPattern on code
		// 26 reads it back with PatternItem.CREATOR.
		parcel.writeTypedList(items);
		transactAndReadExceptionReturnVoid(25, parcel);
	}

	@Override
	public final void setGeodesic(boolean value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		ParcelHelper.writeBoolean(parcel, value);
		transactAndReadExceptionReturnVoid(13, parcel);
	}

	@Override
	public final List<LatLng> getPoints() throws RemoteException {
		Parcel parcel = transactAndReadException(4, obtainAndWriteInterfaceToken());
		// Comes back null if the remote side wrote a null list, and empty if it wrote an empty
		// one.
		ArrayList<LatLng> result = parcel.createTypedArrayList(LatLng.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final void setClickable(boolean value) {
		Parcel parcel = obtainAndWriteInterfaceToken();
		ParcelHelper.writeBoolean(parcel, value);
		transactAndReadExceptionReturnVoid(17, parcel);
	}

	@Override
	public final float getWidth() throws RemoteException {
		Parcel parcel = transactAndReadException(6, obtainAndWriteInterfaceToken());
		float result = parcel.readFloat();
		parcel.recycle();
		return result;
	}

	@Override
	public final int getColor() throws RemoteException {
		Parcel parcel = transactAndReadException(8, obtainAndWriteInterfaceToken());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final float getZIndex() throws RemoteException {
		Parcel parcel = transactAndReadException(10, obtainAndWriteInterfaceToken());
		float result = parcel.readFloat();
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean isVisible() throws RemoteException {
		Parcel parcel = transactAndReadException(12, obtainAndWriteInterfaceToken());
		boolean result = ParcelHelper.createBoolean(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean isGeodesic() throws RemoteException {
		Parcel parcel = transactAndReadException(14, obtainAndWriteInterfaceToken());
		boolean result = ParcelHelper.createBoolean(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final int hashCodeRemote() throws RemoteException {
		Parcel parcel = transactAndReadException(16, obtainAndWriteInterfaceToken());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final boolean isClickable() throws RemoteException {
		Parcel parcel = transactAndReadException(18, obtainAndWriteInterfaceToken());
		boolean result = ParcelHelper.createBoolean(parcel);
		parcel.recycle();
		return result;
	}

	@Override
	public final Cap getStartCap() throws RemoteException {
		Parcel parcel = transactAndReadException(20, obtainAndWriteInterfaceToken());
		Cap result = ParcelHelper.createParcelable(parcel, Cap.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final Cap getEndCap() throws RemoteException {
		Parcel parcel = transactAndReadException(22, obtainAndWriteInterfaceToken());
		Cap result = ParcelHelper.createParcelable(parcel, Cap.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final int getJointType() throws RemoteException {
		Parcel parcel = transactAndReadException(24, obtainAndWriteInterfaceToken());
		int result = parcel.readInt();
		parcel.recycle();
		return result;
	}

	@Override
	public final List<PatternItem> getPattern() throws RemoteException {
		Parcel parcel = transactAndReadException(26, obtainAndWriteInterfaceToken());
		ArrayList<PatternItem> result = parcel.createTypedArrayList(PatternItem.CREATOR);
		parcel.recycle();
		return result;
	}

	@Override
	public final IObjectWrapper getTag() throws RemoteException {
		Parcel parcel = transactAndReadException(28, obtainAndWriteInterfaceToken());
		// The binder is wrapped on the client side, and the reply parcel is recycled only after
		// reading it.
		IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
		parcel.recycle();
		return result;
	}
}
