/*
 * Defines a one-method Binder interface that asks whether the device looks rooted, written by hand
 * with a Stub and a Proxy. A client wraps a remote IBinder in Proxy. Its isRooted writes the
 * descriptor token and sends the transaction. On the service side, Stub.onTransact checks the
 * token, calls its own isRooted and writes the answer back as an int.
 */
package com.netease.htprotect.bundle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRootCheck extends IInterface {
    String DESCRIPTOR = "com.netease.htprotect.bundle.IRootCheckInterface";

    boolean isRooted() throws RemoteException;

    abstract class Stub extends Binder implements IRootCheck {
        /**
         * Both sides must use the same code. Any other code falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_IS_ROOTED = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_IS_ROOTED) return super.onTransact(code, data, reply, flags);
            // Throws SecurityException if the caller's token is not DESCRIPTOR, so Proxy must
            // write the token before anything else.
            data.enforceInterface(DESCRIPTOR);
            reply.writeInt(isRooted() ? 1 : 0);
            return true;
        }

        static class Proxy implements IRootCheck {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isRooted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_IS_ROOTED, data, reply, 0);
                boolean rooted = reply.readInt() != 0;
                reply.recycle();
                data.recycle();
                return rooted;
            }
        }
    }
}
