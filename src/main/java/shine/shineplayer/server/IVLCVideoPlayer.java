/*
 * Defines a Binder IPC contract with three calls: start an RTSP URL, stop an RTSP URL, and ask the
 * service to end itself. On the service side, Stub.onTransact matches each transaction code,
 * checks the interface token, reads the argument and calls the abstract method. On the client
 * side, Proxy writes the token and argument into a Parcel, makes a blocking transact, and rethrows
 * any exception the service reported. asInterface returns the local object for same-process
 * callers and a Proxy otherwise. Proxy and Stub must agree on the codes and on the order in which
 * values are written and read.
 */
package shine.shineplayer.server;

public interface IVLCVideoPlayer extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements shine.shineplayer.server.IVLCVideoPlayer
  {
    /**
     * The proxy writes this token first and enforceInterface checks it, so both ends must use the
     * same string or calls are rejected.
     */
    private static final java.lang.String DESCRIPTOR = "shine.shineplayer.server.IVLCVideoPlayer";
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface in asInterface return this object
      // directly to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an shine.shineplayer.server.IVLCVideoPlayer interface,
     * generating a proxy if needed.
     */
    public static shine.shineplayer.server.IVLCVideoPlayer asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder that lives in this process yields the real implementation, so calls skip
      // parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof shine.shineplayer.server.IVLCVideoPlayer))) {
        return ((shine.shineplayer.server.IVLCVideoPlayer)iin);
      }
      // A binder from another process is wrapped, so each call becomes a transact on it.
      return new shine.shineplayer.server.IVLCVideoPlayer.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // Descriptor queries are answered without an interface-token check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_playRTSP:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          // writeNoException after a normal return writes the success marker that
          // Proxy.readException consumes.
          this.playRTSP(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopRTSP:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.stopRTSP(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_killSelf:
        {
          data.enforceInterface(DESCRIPTOR);
          this.killSelf();
          reply.writeNoException();
          return true;
        }
      }
      // Codes not listed here go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements shine.shineplayer.server.IVLCVideoPlayer
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void playRTSP(java.lang.String url) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token goes before the URL, the same order in which onTransact reads them.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(url);
          mRemote.transact(Stub.TRANSACTION_playRTSP, _data, _reply, 0);
          // Rethrows on this side an exception that the service wrote into the reply.
          _reply.readException();
        }
        finally {
          // The finally block returns both pooled Parcels even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopRTSP(java.lang.String url) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(url);
          mRemote.transact(Stub.TRANSACTION_stopRTSP, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void killSelf() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_killSelf, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, so reordering them changes the numbers, and
     * both ends must be built from the same definition.
     */
    static final int TRANSACTION_playRTSP = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stopRTSP = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_killSelf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  public void playRTSP(java.lang.String url) throws android.os.RemoteException;
  public void stopRTSP(java.lang.String url) throws android.os.RemoteException;
  public void killSelf() throws android.os.RemoteException;
}
