/*
 * Defines a Binder interface with two badge broadcast requests: one for all badge counts and one
 * for a single component named by package and class. Stub receives incoming transactions and sends
 * each code to the matching method of a local implementation. Proxy turns each call into a parcel
 * and sends it to a remote binder. asInterface joins the two: it returns the local object when the
 * binder lives in the same process, or wraps the binder in a Proxy. Both sides must agree on the
 * descriptor, the transaction codes and the order in which the string arguments are written.
 */
package com.prinedex.badge;

public interface IBadgeService extends android.os.IInterface
{
	public void requestBroadcastAllBadgeCount() throws android.os.RemoteException;
	public void requestBroadcastBadgeCount( String packageName, String className ) throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements com.prinedex.badge.IBadgeService
	{
        /**
         * Proxy writes this token into every request and Stub checks it with enforceInterface, so
         * both ends must hold the identical string.
         */
        private static final java.lang.String DESCRIPTOR = "com.prinedex.badge.IBadgeService";
        
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, 0 for the all-badges request and 1 for
         * the per-component one; Proxy and Stub must number them the same way.
         */
        static final int TRANSACTION_requestBroadcastAllBadgeCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestBroadcastBadgeCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in the same process hand back
            // this object itself.
            this.attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * Cast an IBinder object into an com.prinedex.badge.IBadgeService
         * interface, generating a proxy if needed.
         */
        public static com.prinedex.badge.IBadgeService asInterface( android.os.IBinder obj )
        {
            if( (obj==null) )
                return null;
            
            // A non-null result means the binder is local, so calls go straight to the object with
            // no parceling; a null result leads to a Proxy.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface( DESCRIPTOR );
            
            if( ((iin!=null) && (iin instanceof com.prinedex.badge.IBadgeService)))
                return ((com.prinedex.badge.IBadgeService)iin);
            
            return new com.prinedex.badge.IBadgeService.Stub.Proxy( obj );
        }
        
        public android.os.IBinder asBinder()
        {
            return this;
        }
        
        public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException
        {
            switch( code )
            {
                // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            	case TRANSACTION_requestBroadcastAllBadgeCount:
                {
                    // enforceInterface throws a SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a mismatched request never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    this.requestBroadcastAllBadgeCount();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestBroadcastBadgeCount:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Reads follow the order Proxy writes them: packageName first, then className.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.requestBroadcastBadgeCount( _arg0, _arg1 );
                    reply.writeNoException();
                    return true;
                }
            }
            
            // Codes not handled above go to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }
        
        private static final class Proxy implements com.prinedex.badge.IBadgeService
        {

            /**
             * Every method call becomes a transact on this binder.
             */
            private android.os.IBinder remote;
            
            /** Construct a remote proxy object to be called. */
            Proxy( android.os.IBinder remote )
            {
                this.remote = remote;
            }
            
            /** Return the binder for this object. */
            public android.os.IBinder asBinder()
            {
                return this.remote;
            }
            
            private static java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            public void requestBroadcastAllBadgeCount() throws android.os.RemoteException
            {
                // Parcels come from the platform pool and go back in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // Flags of 0 make the call synchronous, so transact blocks until the remote
                    // onTransact has filled the reply.
                    remote.transact( TRANSACTION_requestBroadcastAllBadgeCount, _data, _reply, 0 );
                    // Rethrows here any exception that the remote side recorded in the reply.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void requestBroadcastBadgeCount( java.lang.String packageName, java.lang.String className ) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // Write order must match the two readString calls in onTransact.
                    _data.writeString( packageName );
                    _data.writeString( className );
                    remote.transact( TRANSACTION_requestBroadcastBadgeCount, _data, _reply, 0 );
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
        }
	}
}
