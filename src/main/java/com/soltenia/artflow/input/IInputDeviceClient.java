/*
 * Defines the Binder callback contract through which an input service reports events back to a
 * client: error codes, connection, pressure samples with a timestamp, input actions with an extra
 * value, and low battery levels. Stub is the receiving side; onTransact checks the interface
 * token, reads the arguments in a fixed order and calls the matching abstract method. Proxy is the
 * sending side; it writes the token and the same arguments in the same order and sends each call
 * one-way. asInterface chooses between the local object and a Proxy, so the transaction codes and
 * argument order must stay identical on both sides.
 */
package com.soltenia.artflow.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInputDeviceClient extends IInterface {
    public void onError(int code) throws RemoteException;
    public void onConnected() throws RemoteException;
    public void onPressureChanged(float pressure, double timestamp) throws RemoteException;
    public void onInputAction(int action, float extra) throws RemoteException;
    public void onLowBattery(float level) throws RemoteException;

    static abstract class Stub extends Binder implements IInputDeviceClient {
        /**
         * The same token is written by Proxy and checked by onTransact, so a parcel that carries a
         * different token is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.soltenia.artflow.input.IInputDeviceClient";

        /**
         * Each code routes one method, and Proxy and onTransact must agree on it; renumbering one
         * side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_onError = 1;
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onPressureChanged = 3;
        static final int TRANSACTION_onInputAction = 4;
        static final int TRANSACTION_onLowBattery = 5;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in the same process return
            // this object itself instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder living in this process returns the local
         * implementation, so calls become plain Java calls with no parceling; any other binder is
         * wrapped in a Proxy.
         */
        public static IInputDeviceClient asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IInputDeviceClient)
                return (IInputDeviceClient)iface;
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onError: {
                    // enforceInterface throws a SecurityException when the token differs, so the
                    // arguments that follow are only read from a matching parcel.
                    data.enforceInterface(DESCRIPTOR);
                    int err = data.readInt();
                    onError(err);
                    return true;
                }

                case TRANSACTION_onConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    return true;
                }

                case TRANSACTION_onPressureChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror Proxy's writes, float then double; swapping them would misread
                    // the bytes of both values.
                    float pressure = data.readFloat();
                    double timestamp = data.readDouble();
                    onPressureChanged(pressure, timestamp);
                    return true;
                }

                case TRANSACTION_onInputAction: {
                    data.enforceInterface(DESCRIPTOR);
                    int action = data.readInt();
                    float extra = data.readFloat();
                    onInputAction(action, extra);
                    return true;
                }

                case TRANSACTION_onLowBattery: {
                     data.enforceInterface(DESCRIPTOR);
                     float level = data.readFloat();
                     onLowBattery(level);
                     return true;
                }

                // Answers the framework's descriptor query by writing the token into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IInputDeviceClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onError(int err) throws RemoteException {
                // Parcels come from a pool, and the finally block returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(err);
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so
                    // an exception thrown in the receiver's onError never reaches this caller.
                    mRemote.transact(TRANSACTION_onError, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onConnected, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPressureChanged(float pressure, double timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Pressure is written before the timestamp, matching the order in which
                    // onTransact reads them.
                    data.writeFloat(pressure);
                    data.writeDouble(timestamp);
                    mRemote.transact(TRANSACTION_onPressureChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onInputAction(int action, float extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(action);
                    data.writeFloat(extra);
                    mRemote.transact(TRANSACTION_onInputAction, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onLowBattery(float level) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(level);
                    mRemote.transact(TRANSACTION_onLowBattery, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
