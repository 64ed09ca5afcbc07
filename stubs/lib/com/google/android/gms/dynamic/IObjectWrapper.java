// Stand-in for Google Play services' IObjectWrapper, the wrapper that the polyline delegate's tag travels in.
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseProxy;

public interface IObjectWrapper extends IInterface {

    /**
     * Unlike Play services' Stub, this one is not a Binder; it only turns a binder into a wrapper.
     */
    final class Stub {

        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IObjectWrapper ? (IObjectWrapper) local : new Proxy(binder);
        }

        private static final class Proxy extends BaseProxy implements IObjectWrapper {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
