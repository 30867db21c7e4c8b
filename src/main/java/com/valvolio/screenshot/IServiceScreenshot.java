package com.valvolio.screenshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the screenshot service. The transaction codes and the descriptor string
 * must match exactly between Stub.onTransact and ServiceProxy, or calls are rejected or reach the
 * wrong method.
 */
public interface IServiceScreenshot extends IInterface {

  public abstract class Stub extends Binder implements IServiceScreenshot {

    public Stub() {
      // Registering the descriptor lets queryLocalInterface in the same process return this object
      // rather than a proxy.
      this.attachInterface(this, "com.valvolio.screenshot.Iservicescreenshot");
    }

    /**
     * A null binder gives null. A same-process binder returns the service object itself, so calls
     * run directly without parceling. Otherwise calls go through ServiceProxy.
     */
    public static IServiceScreenshot asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iface = binder.queryLocalInterface("com.valvolio.screenshot.Iservicescreenshot");
      if (iface != null && iface instanceof IServiceScreenshot) {
        return (IServiceScreenshot)iface;
      }
      return new ServiceProxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case checks the interface token first and writes the no-exception header before any
     * return value. The proxy calls readException before readInt, so this order must match.
     */
    public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int i1) throws RemoteException {
      switch (i) {

        case 1:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          startCapture();
          parcel1.writeNoException();
          break;

        case 3:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          stopCapture();
          parcel1.writeNoException();
          break;

        case 8:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          cancelCapture();
          parcel1.writeNoException();
          break;

        case 9:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          release();
          parcel1.writeNoException();
          break;

        case 10:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          reset();
          parcel1.writeNoException();
          break;

        case 5:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          pause();
          parcel1.writeNoException();
          break;

        case 6:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          resume();
          parcel1.writeNoException();
          break;

        case 4:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          takeScreenshot();
          parcel1.writeNoException();
          break;

        case 2:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          // Booleans travel as int 1/0, and any nonzero value reads as true.
          setAutoSave(parcel.readInt() != 0 ? true : false);
          parcel1.writeNoException();
          break;

        case 7:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          // Arguments must be read in the same order and types the proxy wrote them.
          setInterval(parcel.readLong());
          parcel1.writeNoException();
          break;

        case 11:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          boolean result = isCapturing();
          parcel1.writeNoException();
          // Reply layout is the no-exception header, then 1 or 0.
          parcel1.writeInt(result ? 1 : 0);
          break;

        case 14:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          boolean result2 = isRunning();
          parcel1.writeNoException();
          parcel1.writeInt(result2 ? 1 : 0);
          break;

        case 12:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setSilent(parcel.readInt() != 0 ? true : false);
          parcel1.writeNoException();
          break;

        case 13:
          parcel.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setNotify(parcel.readInt() != 0 ? true : false);
          parcel1.writeNoException();
          break;


        case 1598968902:
          // INTERFACE_TRANSACTION: reply with the interface descriptor
          parcel1.writeString("com.valvolio.screenshot.Iservicescreenshot");
          break;

        default:
          // Unknown codes, including the standard binder ones, are left to Binder.
          return super.onTransact(i, parcel, parcel1, i1);
      }
      return true;
    }

    /**
     * Used when the service lives in another process. Every method writes the token, then its
     * arguments, then makes a blocking call (flags 0), and rethrows any exception the service
     * reported.
     */
    private static class ServiceProxy implements IServiceScreenshot {

      private IBinder remote;

      ServiceProxy(IBinder iBinder) {
        remote = iBinder;
      }

      public IBinder asBinder() {
        return remote;
      }


      public void startCapture() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Both parcels are recycled in the finally block even if transact throws. Neither is
          // used after recycling.
          remote.transact(1, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setAutoSave(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          parcel.writeInt(flag ? 1 : 0);
          remote.transact(2, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void stopCapture() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(3, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void takeScreenshot() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(4, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void pause() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(5, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void resume() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(6, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setInterval(long l) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // The interval is passed through unchanged; no unit or range is checked here.
          parcel.writeLong(l);
          remote.transact(7, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void cancelCapture() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(8, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void release() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(9, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void reset() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(10, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public boolean isCapturing() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(11, parcel, parcel1, 0);
          parcel1.readException();
          // Nonzero means true, matching the stub's 1/0 encoding.
          return parcel1.readInt() != 0;
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public boolean isRunning() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Codes do not follow declaration order: isRunning is 14. A new method needs an unused
          // code on both sides.
          remote.transact(14, parcel, parcel1, 0);
          parcel1.readException();
          return parcel1.readInt() != 0;
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setSilent(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          parcel.writeInt(flag ? 1 : 0);
          remote.transact(12, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setNotify(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          parcel.writeInt(flag ? 1 : 0);
          remote.transact(13, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }


    }
  }

  /**
   * Every method can throw RemoteException when the call cannot be delivered or the service
   * reports a failure.
   */
  void startCapture() throws RemoteException;

  void setAutoSave(boolean autoSave) throws RemoteException;

  void stopCapture() throws RemoteException;

  void takeScreenshot() throws RemoteException;

  void pause() throws RemoteException;

  void resume() throws RemoteException;

  void setInterval(long interval) throws RemoteException;

  void cancelCapture() throws RemoteException;

  void release() throws RemoteException;

  void reset() throws RemoteException;

  boolean isCapturing() throws android.os.RemoteException;
  
  void setSilent(boolean silent) throws RemoteException;

  void setNotify(boolean notify) throws RemoteException;

  boolean isRunning() throws RemoteException;

}
