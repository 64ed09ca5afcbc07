// Stand-in for Google Play services' internal IObjectWrapper, under the shortened name that h.java uses.
package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.b.op;

public interface a_2 extends IInterface {

    final class a_3 {

        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof a_2 ? (a_2) local : new Proxy(binder);
        }

        private static final class Proxy extends op implements a_2 {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
