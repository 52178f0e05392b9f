/*
 * Binder client proxy that writes the interface token and a name into a Parcel, sends them as
 * transaction 2, and returns the string list from the reply.
 */
package app.liquid.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public final class LiquidApiProxy implements LiquidApi {
    public IBinder remote;

    @Override
    public android.os.IBinder asBinder() {
        return remote;
    }


    public ArrayList queryDownloadList(String name) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ArrayList<String> _result;
        try {
            _data.writeInterfaceToken("com.heytap.mcs.liquid.service.download.ILiquidApiService");
            _data.writeString(name);
            boolean _status = remote.transact(2, _data, _reply, 0);
            if (!_status) {
                // only reads the stub's static field when the call was not handled
                int marker = Stub.marker;
            }
            // Surfaces any exception the remote side wrote before the list is read.
            _reply.readException();
            _result = _reply.createStringArrayList();
        } finally {
            // Runs even when transact or reading throws, so both parcels go back to the pool.
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
}
