package com.ralrarex.approovsdk.isoproc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// IIsolatedService is the binder interface of IsolatedService, written the way the AIDL tool
// writes one: a Stub that the service implements and a Proxy that the client calls when the
// service runs in another process.
public interface IIsolatedService extends IInterface {

    // the number of files found (0 for none) or a negative value on error
    int performFileSearch(String pattern, String filename) throws RemoteException;

    abstract class Stub extends Binder implements IIsolatedService {
        /**
         * Both sides must use this same string; enforceInterface refuses a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.ralrarex.approovsdk.isoproc.IIsolatedService";
        /**
         * Proxy and onTransact share this code. A new method would take the next one up.
         */
        static final int TRANSACTION_performFileSearch = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it and calls skip the parcels.
            attachInterface(this, DESCRIPTOR);
        }

        // the local object when the binder is in this process, otherwise a proxy to it
        public static IIsolatedService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIsolatedService)
                return (IIsolatedService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_performFileSearch) {
                // Reads in the order Proxy writes: token, pattern, then filename.
                data.enforceInterface(DESCRIPTOR);
                int result = performFileSearch(data.readString(), data.readString());
                // The exception header must come before the result, because Proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Unknown codes go to Binder, which handles the system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIsolatedService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int performFileSearch(String pattern, String filename) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pattern);
                    data.writeString(filename);
                    // Flags 0 makes a two-way call that blocks until the service replies.
                    remote.transact(TRANSACTION_performFileSearch, data, reply, 0);
                    // Throws here if the service wrote an exception in place of a result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
