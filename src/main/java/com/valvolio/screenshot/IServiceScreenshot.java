/*
 * Defines a Binder IPC contract for a screenshot service and hand-writes both ends of it. Stub
 * runs in the service: onTransact checks the interface token, maps each numeric code to one method
 * and writes the reply. ServiceProxy runs in the client: each method writes the same token and its
 * arguments, calls transact with the matching code and rethrows any remote exception. asInterface
 * picks between the two, so in-process callers reach the Stub directly. Both ends must agree on
 * the descriptor string, every code and the argument order.
 */
package com.valvolio.screenshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceScreenshot extends IInterface {

  /**
   * Subclassed by the service, which supplies the method bodies; onTransact here only unpacks
   * arguments and packs results.
   */
  public abstract class Stub extends Binder implements IServiceScreenshot {

    public Stub() {
      // Registers this object under the descriptor; asInterface relies on this to find the local
      // object and skip marshalling when client and service share a process.
      this.attachInterface(this, "com.valvolio.screenshot.Iservicescreenshot");
    }

    /**
     * Returns null for a null binder and the local Stub when the binder lives in this process.
     * Otherwise it wraps the remote binder in a new ServiceProxy, building a fresh proxy on each
     * call.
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
     * Returns true for every code handled below. Any other code goes to Binder's own handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {

        case 1:
          // enforceInterface throws if the caller's token is not this descriptor, so a mismatched
          // client never reaches startCapture.
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          startCapture();
          // The status header is written even for void methods, because the proxy's readException
          // always reads it.
          reply.writeNoException();
          break;

        case 3:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setNormalColor();
          reply.writeNoException();
          break;

        case 8:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          requestShot();
          reply.writeNoException();
          break;

        case 9:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          initSensor();
          reply.writeNoException();
          break;

        case 10:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          disableShake();
          reply.writeNoException();
          break;

        case 5:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setFlip();
          reply.writeNoException();
          break;

        case 6:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setNoFlip();
          reply.writeNoException();
          break;

        case 4:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setInvertColor();
          reply.writeNoException();
          break;

        case 2:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          // Booleans travel as ints: the proxy writes 1 or 0, and any nonzero value reads as true
          // here.
          setShakeEnabled(data.readInt() != 0);
          reply.writeNoException();
          break;

        case 7:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          // Read as a long, so the proxy must write it with writeLong, as takeShotAfter does.
          takeShotAfter(data.readLong());
          reply.writeNoException();
          break;

        case 11:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          // The method runs first, then the status header, then the result, which matches the
          // order the proxy reads them in.
          boolean result = isShakeEnabled();
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          break;

        case 14:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          boolean result2 = hasOverlay();
          reply.writeNoException();
          reply.writeInt(result2 ? 1 : 0);
          break;

        case 12:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          showOverlay(data.readInt() != 0);
          reply.writeNoException();
          break;

        case 13:
          data.enforceInterface("com.valvolio.screenshot.Iservicescreenshot");
          setForceFrameBuffer(data.readInt() != 0);
          reply.writeNoException();
          break;


        // The framework's descriptor query, answered with the descriptor string alone and no
        // status header.
        case INTERFACE_TRANSACTION:
          reply.writeString("com.valvolio.screenshot.Iservicescreenshot");
          break;

        default:
          // Codes not listed above are left to Binder.
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }

    /**
     * Client-side implementation that turns each call into a pair of Parcels and sends it through
     * the remote binder.
     */
    private static class ServiceProxy implements IServiceScreenshot {

      private IBinder remote;

      ServiceProxy(IBinder iBinder) {
        remote = iBinder;
      }

      /**
       * Returns the wrapped remote binder, not this proxy object.
       */
      public IBinder asBinder() {
        return remote;
      }


      public void startCapture() throws RemoteException {
        // Both parcels come from the framework pool, and the finally block returns them on every
        // path, including when transact or readException throws.
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Flag 0 makes the call synchronous: transact blocks until the service's onTransact has
          // returned and filled the reply.
          remote.transact(1, parcel, parcel1, 0);
          // Rethrows an exception the service wrote into the reply; if there was none, it just
          // consumes the status header.
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setShakeEnabled(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Sent as 1 or 0 to match readInt() != 0 in case 2 of onTransact.
          parcel.writeInt(flag ? 1 : 0);
          remote.transact(2, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setNormalColor() throws RemoteException {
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

      public void setInvertColor() throws RemoteException {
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

      public void setFlip() throws RemoteException {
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

      public void setNoFlip() throws RemoteException {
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

      public void takeShotAfter(long delay) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Written after the token, where case 7 expects to read its long.
          parcel.writeLong(delay);
          remote.transact(7, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void requestShot() throws RemoteException {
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

      public void initSensor() throws RemoteException {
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

      public void disableShake() throws RemoteException {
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

      public boolean isShakeEnabled() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          remote.transact(11, parcel, parcel1, 0);
          parcel1.readException();
          // The int follows the status header, and nonzero means true.
          return parcel1.readInt() != 0;
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public boolean hasOverlay() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Codes do not follow declaration order: hasOverlay is 14. A new method needs an unused
          // code on both sides.
          remote.transact(14, parcel, parcel1, 0);
          parcel1.readException();
          return parcel1.readInt() != 0;
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void showOverlay(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Same int encoding as setShakeEnabled, read by case 12.
          parcel.writeInt(flag ? 1 : 0);
          remote.transact(12, parcel, parcel1, 0);
          parcel1.readException();
        } finally {
          parcel1.recycle();
          parcel.recycle();
        }
      }

      public void setForceFrameBuffer(boolean flag) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.valvolio.screenshot.Iservicescreenshot");
          // Read by case 13 with the same nonzero-is-true rule.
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
   * Each method below is reached through one transaction code. Only isShakeEnabled and hasOverlay
   * send a value back, as an int-encoded boolean.
   */
  void startCapture() throws RemoteException;

  void setShakeEnabled(boolean enabled) throws RemoteException;

  void setNormalColor() throws RemoteException;

  void setInvertColor() throws RemoteException;

  void setFlip() throws RemoteException;

  void setNoFlip() throws RemoteException;

  void takeShotAfter(long delay) throws RemoteException;

  void requestShot() throws RemoteException;

  void initSensor() throws RemoteException;

  void disableShake() throws RemoteException;

  boolean isShakeEnabled() throws android.os.RemoteException;
  
  void showOverlay(boolean show) throws RemoteException;

  void setForceFrameBuffer(boolean enabled) throws RemoteException;

  boolean hasOverlay() throws RemoteException;

}
