package com.bridatra.palabre.service;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridatra.palabre.api.ExtensionAccountInfo;
import com.bridatra.palabre.api.SyncStatus;
import com.bridatra.palabre.core.event.ExtensionLoadedEvent;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.extensions.ExtensionAccountStore;

import org.greenrobot.eventbus.EventBus;

/**
 * What an extension that binds to ExtensionService (action BIND_SERVICE) may tell the app, each call starting with
 * the extension's component name: the account it is signed in with (name, e-mail, avatar URL), kept in
 * ExtensionAccountStore, and the state of its sync (a SyncStatus name and a progress), posted as ExtensionLoadedEvent.
 * Calls from components that the registry doesn't list are refused.
 */
class ExtensionBinder extends Binder {
  static final String DESCRIPTOR = "com.bridatra.palabre.api.ExtensionHost";
  static final int TRANSACTION_SET_ACCOUNT_INFO = FIRST_CALL_TRANSACTION;
  static final int TRANSACTION_SET_SYNC_STATUS = FIRST_CALL_TRANSACTION + 1;

  final ExtensionService service;

  ExtensionBinder(ExtensionService service) {
    this.service = service;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != TRANSACTION_SET_ACCOUNT_INFO && code != TRANSACTION_SET_SYNC_STATUS)
      return super.onTransact(code, data, reply, flags);
    data.enforceInterface(DESCRIPTOR);
    ComponentName component = ComponentName.unflattenFromString(String.valueOf(data.readString()));
    if (component == null || ExtensionRegistry.getInstance(service).getExtension(component) == null)
      throw new SecurityException("Not an extension: " + component);
    if (code == TRANSACTION_SET_ACCOUNT_INFO) {
      ExtensionAccountStore.getInstance(service).setAccount(component.flattenToShortString(),
          new ExtensionAccountInfo(data.readString(), data.readString(), data.readString()));
    } else {
      SyncStatus status = SyncStatus.valueOf(data.readString());
      EventBus.getDefault().post(new ExtensionLoadedEvent(component, status, data.readInt()));
    }
    if (reply != null)
      reply.writeNoException();
    return true;
  }
}
