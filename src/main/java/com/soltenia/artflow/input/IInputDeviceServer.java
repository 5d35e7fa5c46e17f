/*
 * Defines the Binder contract a client uses to drive an input service: fetch a setup Intent, ask
 * whether the service is ready, register and unregister an IInputDeviceClient callback, and set
 * string properties. Stub unpacks each transaction and calls the abstract method; Proxy packs the
 * token and arguments and sends them. getSetupIntent, isReady and disconnect are synchronous and
 * return a reply that starts with an exception header, while connect and setProperty are one-way
 * and get no reply. The client passed to connect travels as a binder and is rebuilt through
 * IInputDeviceClient.Stub.asInterface, which gives the service a handle for sending events back.
 */
package com.soltenia.artflow.input;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IInputDeviceServer extends IInterface {
    public Intent getSetupIntent() throws RemoteException;
    public boolean isReady() throws RemoteException;
    public void connect(IInputDeviceClient client) throws RemoteException;
    public void disconnect(IInputDeviceClient client) throws RemoteException;
    public void setProperty(String key, String val) throws RemoteException;

    static abstract class Stub extends Binder implements IInputDeviceServer {
        private static final String DESCRIPTOR = "com.soltenia.artflow.input.IInputDeviceServer";

        /**
         * Proxy and onTransact must use the same number for each method; a mismatch runs the wrong
         * method on the service.
         */
        static final int TRANSACTION_getSetupIntent = 1;
        static final int TRANSACTION_isReady = 2;
        static final int TRANSACTION_connect = 3;
        static final int TRANSACTION_disconnect = 4;
        static final int TRANSACTION_setProperty = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is in this process, and
         * a Proxy otherwise.
         */
        public static IInputDeviceServer asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IInputDeviceServer)
                return (IInputDeviceServer)iface;
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getSetupIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent i = getSetupIntent();
                    // The no-exception header goes first, because Proxy calls readException before
                    // it reads any value.
                    reply.writeNoException();
                    if (i != null) {
                        // A 1 or 0 presence flag precedes the Intent, so Proxy can tell a null
                        // result from an Intent with no data.
                        reply.writeInt(1);
                        i.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_isReady: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean ready = isReady();
                    reply.writeNoException();
                    // The boolean is sent as an int, 1 for true and 0 for false.
                    reply.writeInt(ready ? 1 : 0);
                    return true;
                }

                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder becomes a null client, and a client in the same process
                    // arrives as its local object, not a Proxy.
                    IInputDeviceClient client = IInputDeviceClient.Stub.asInterface(data.readStrongBinder());
                    connect(client);
                    return true;
                }

                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    IInputDeviceClient client = IInputDeviceClient.Stub.asInterface(data.readStrongBinder());
                    disconnect(client);
                    // disconnect is called synchronously, so this header is what lets the caller's
                    // readException complete after disconnect has run.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setProperty: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String val = data.readString();
                    // Either string may be null, since Parcel carries a null string through
                    // writeString and readString.
                    setProperty(key, val);
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IInputDeviceServer {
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
            public Intent getSetupIntent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so the caller blocks until the service
                    // has written its reply.
                    mRemote.transact(TRANSACTION_getSetupIntent, data, reply, 0);
                    // Consumes the exception header and throws if the reply carries an exception
                    // in its place.
                    reply.readException();
                    Intent i = null;
                    // A 0 flag means the service returned null, so no Intent is read.
                    if (reply.readInt() != 0)
                        i = Intent.CREATOR.createFromParcel(reply);
                    return i;
                } finally {
                    // Both pooled parcels are returned even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isReady, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connect(IInputDeviceClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null client is sent as a null binder, and the service side turns that back
                    // into a null client.
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // One-way: this returns before the service handles connect, so the caller
                    // learns nothing about whether it worked.
                    mRemote.transact(TRANSACTION_connect, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void disconnect(IInputDeviceClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // Synchronous, unlike connect: once this returns without throwing, the
                    // service's disconnect has finished.
                    mRemote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProperty(String key, String val) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(val);
                    // One-way, so setProperty neither waits for the service nor reports its
                    // failures to this caller.
                    mRemote.transact(TRANSACTION_setProperty, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
