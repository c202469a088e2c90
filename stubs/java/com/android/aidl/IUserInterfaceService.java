package com.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the "chuangwei" system board's user interface service, AIDL-style, with only the
 * method the app calls. The service lives on that board (absent here); the proxy that
 * {@link Stub#asInterface} returns for a remote binder sends setPanelOnOff as transaction
 * FIRST_CALL_TRANSACTION with the interface token and the flag as an int (1 on, 0 off).
 */
public interface IUserInterfaceService extends IInterface {

    /** Turns the display panel on or off. */
    void setPanelOnOff(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements IUserInterfaceService {
        private static final String DESCRIPTOR = "com.android.aidl.IUserInterfaceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUserInterfaceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUserInterfaceService) {
                return (IUserInterfaceService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IUserInterfaceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setPanelOnOff(boolean on) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(on ? 1 : 0);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
