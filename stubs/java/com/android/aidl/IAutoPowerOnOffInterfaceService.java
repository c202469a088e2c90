package com.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the "chuangwei" system board's auto power on/off service interface, AIDL-style,
 * with only the methods the app calls. The service lives on that board (absent here); the proxy
 * that {@link Stub#asInterface} returns for a remote binder sends each call as transaction
 * FIRST_CALL_TRANSACTION + (its index in this file) with the interface token and the argument.
 */
public interface IAutoPowerOnOffInterfaceService extends IInterface {

    void autoPowerOffEnable(int enable) throws RemoteException;

    void autoStartUpEnable(int enable) throws RemoteException;

    /** @param time "HH:mm" */
    void setPowerOffTime(String time) throws RemoteException;

    /** @param time "HH:mm" */
    void setStartUpTime(String time) throws RemoteException;

    /** @param weekDays the days as digits, "1234567" for every day */
    void setStartUpWeekDay(String weekDays) throws RemoteException;

    abstract class Stub extends Binder implements IAutoPowerOnOffInterfaceService {
        private static final String DESCRIPTOR = "com.android.aidl.IAutoPowerOnOffInterfaceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAutoPowerOnOffInterfaceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAutoPowerOnOffInterfaceService) {
                return (IAutoPowerOnOffInterfaceService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAutoPowerOnOffInterfaceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void autoPowerOffEnable(int enable) throws RemoteException {
                call(0, enable, null);
            }

            @Override
            public void autoStartUpEnable(int enable) throws RemoteException {
                call(1, enable, null);
            }

            @Override
            public void setPowerOffTime(String time) throws RemoteException {
                call(2, 0, time);
            }

            @Override
            public void setStartUpTime(String time) throws RemoteException {
                call(3, 0, time);
            }

            @Override
            public void setStartUpWeekDay(String weekDays) throws RemoteException {
                call(4, 0, weekDays);
            }

            /** Sends the String argument when there is one, otherwise the int. */
            private void call(int index, int intArg, String stringArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (stringArg != null) {
                        data.writeString(stringArg);
                    } else {
                        data.writeInt(intArg);
                    }
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
