/*
 * A binder stub for the OpenSSH internal interface. It checks the interface token on call
 * transactions, answers the descriptor query, and on transaction 1 stops the tunnel of the owning
 * service.
 */
package com.welrovio.openssh.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import unnamed.OpenSSHBinder;

public abstract class IOpenSSHServiceInternalStub extends Binder implements IInterface {

    public IOpenSSHServiceInternalStub() {
        this.attachInterface(this, "com.welrovio.openssh.aidl.IOpenSSHServiceInternal");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.welrovio.openssh.aidl.IOpenSSHServiceInternal");
        }
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.welrovio.openssh.aidl.IOpenSSHServiceInternal");
                return true;
            }
            // Transaction 1 requires this binder to be an OpenSSHBinder and stops the tunnel of
            // its service. Unknown codes fall through to the default Binder handling.
            case 1: {
                ((OpenSSHBinder) this).service.stopTunnel();
                reply.writeNoException();
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }
}
