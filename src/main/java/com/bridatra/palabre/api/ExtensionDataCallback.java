/*
 * Defines the binder contract the app uses to drive an extension, together with its client-side
 * Proxy. asInterface returns the binder's local implementation when there is one, and otherwise
 * wraps the binder in a Proxy. Each Proxy call starts a parcel with the interface token, writes
 * its arguments in a fixed order, and sends it one-way under its transaction code. The receiving
 * side must read the token, then the arguments, in the same order, and use the same codes.
 */
package com.bridatra.palabre.api;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * What the app asks of an extension, over the binder of the extension's service (bound with the action
 * com.bridatra.palabre.extension.action.BIND_SERVICE). The calls are one-way: the app does not wait for the extension.
 */
public interface ExtensionDataCallback extends IInterface {

    /**
     * Written as the interface token of every parcel, and used as the key for finding a local
     * implementation.
     */
    String DESCRIPTOR = "com.bridatra.palabre.api.ExtensionDataCallback";
    /**
     * The codes run consecutively from FIRST_CALL_TRANSACTION; changing or reordering them breaks
     * extensions that decode by these values.
     */
    int TRANSACTION_REFRESH = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_SET_READ = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_SET_SAVED = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_SET_READ_AS_OF = IBinder.FIRST_CALL_TRANSACTION + 3;

    /** Fetch new articles into the extension's content provider. */
    void refresh() throws RemoteException;

    /**
     * Marks the articles with these unique ids read or unread in one transaction.
     */
    void setRead(List<String> uniqueIds, boolean read) throws RemoteException;

    void setSaved(List<String> uniqueIds, boolean saved) throws RemoteException;

    /** Mark read what is older than timestamp: type "all" (id empty), "categories" or a source type with its id. */
    void setReadAsOf(String type, String id, long timestamp) throws RemoteException;

    class Proxy implements ExtensionDataCallback {
        private final IBinder remote;

        private Proxy(IBinder remote) {
            this.remote = remote;
        }

        /**
         * A null binder gives null; a binder in the same process gives its own implementation
         * directly, with no parcelling.
         */
        public static ExtensionDataCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ExtensionDataCallback ? (ExtensionDataCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void refresh() throws RemoteException {
            send(TRANSACTION_REFRESH, obtain());
        }

        @Override
        public void setRead(List<String> uniqueIds, boolean read) throws RemoteException {
            sendIds(TRANSACTION_SET_READ, uniqueIds, read);
        }

        @Override
        public void setSaved(List<String> uniqueIds, boolean saved) throws RemoteException {
            sendIds(TRANSACTION_SET_SAVED, uniqueIds, saved);
        }

        @Override
        public void setReadAsOf(String type, String id, long timestamp) throws RemoteException {
            // Written as type, id, then timestamp; the extension must read them in that order.
            Parcel data = obtain();
            data.writeString(type);
            data.writeString(id);
            data.writeLong(timestamp);
            send(TRANSACTION_SET_READ_AS_OF, data);
        }

        /**
         * Every parcel starts with the descriptor token, so the receiving side can check that the
         * parcel is meant for this interface.
         */
        private static Parcel obtain() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        private void sendIds(int code, List<String> uniqueIds, boolean value) throws RemoteException {
            Parcel data = obtain();
            // The id list comes first, then the flag as an int, 1 for true and 0 for false.
            data.writeStringList(uniqueIds);
            data.writeInt(value ? 1 : 0);
            send(code, data);
        }

        private void send(int code, Parcel data) throws RemoteException {
            try {
                // One-way with no reply parcel: transact returns without waiting, and the
                // extension's errors never reach the app.
                remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                // The parcel goes back to the pool even when transact throws a RemoteException.
                data.recycle();
            }
        }
    }
}
