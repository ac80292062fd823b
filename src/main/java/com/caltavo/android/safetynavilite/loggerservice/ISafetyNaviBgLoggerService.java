/*
 * Defines the binder contract between clients and the background logger service. A caller gets an
 * ISafetyNaviBgLoggerService that is either the service's own Stub object, when the binder lives
 * in the same process, or a Proxy wrapped around a remote IBinder. Each Proxy method writes the
 * interface token and its arguments into a Parcel, sends them under a transaction code, then reads
 * back an exception marker and any result. Stub.onTransact reads the same values in the same
 * order, calls the abstract method a service subclass implements, and writes the reply. The two
 * sides share only DESCRIPTOR and the TRANSACTION_ constants, so a Proxy method's write order and
 * the read order in its matching case must always change together.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * システムとしてのバックグランドロガーのbindインターフェース
 */
public interface ISafetyNaviBgLoggerService extends IInterface {
    /**
     * Server-side base class: a service subclasses Stub, implements the interface methods, and
     * hands the Stub out as its IBinder, so incoming transactions are decoded by onTransact and
     * routed to those methods.
     */
    abstract class Stub extends Binder implements ISafetyNaviBgLoggerService {
        /**
         * Token written at the start of every request and checked by enforceInterface when the
         * request arrives; asInterface also uses it to look up a local implementation, so both
         * sides must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one per method, offsets 0 through 11.
         * Proxy sends these constants and onTransact switches on them, so each value must stay
         * unique. A code that no case matches goes to Binder's own handling in the default branch.
         */
        static final int TRANSACTION_setEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setBLEEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isLoggingNow =(IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_idlingLogger = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_restartLogger = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stopLogger = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_isConnectedToCarTomo = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getTripId = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getMoveMode = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getComLogName = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setMoveMode = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setEventTypeToNotify = (IBinder.FIRST_CALL_TRANSACTION + 11);

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on this binder
            // return the Stub itself, which is what lets asInterface skip the Proxy inside the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder belongs to
         * this process and implements this interface. In every other case it returns a new Proxy
         * that marshals each call across the binder.
         */
        public static ISafetyNaviBgLoggerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ISafetyNaviBgLoggerService)) {
                return new Proxy(binder);
            }
            return (ISafetyNaviBgLoggerService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled case checks the interface token first, reads arguments in the exact order
         * the matching Proxy method wrote them, calls the implementation, and writes the
         * no-exception marker before any result. Every case returns true, so only the default
         * branch can return false, and only through Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // None of the method cases changes handled, so it is still false inside them; the
            // isLoggingNow, restartLogger and isConnectedToCarTomo cases use it as a false
            // starting value.
            boolean handled = false;
            switch (code) {
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                // A null binder from the caller reaches setEventListener as whatever the callback
                // Stub's asInterface makes of it. The int result is passed back unchanged.
                case TRANSACTION_setEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ISafetyNaviBgLoggerServiceCallbackListener listener = com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerServiceCallbackListener.Stub.asInterface(data.readStrongBinder());
                    int result = setEventListener(listener);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                // Same sequence as setEventListener, using the BLE callback type and its own code.
                case TRANSACTION_setBLEEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    ISafetyNaviBgLoggerServiceBLECallbackListener bleListener = com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerServiceBLECallbackListener.Stub.asInterface(data.readStrongBinder());
                    int bleResult = setBLEEventListener(bleListener);
                    reply.writeNoException();
                    reply.writeInt(bleResult);
                    return true;
                }

                case TRANSACTION_isLoggingNow: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean loggingNow = isLoggingNow();
                    reply.writeNoException();
                    // Because handled is false here, value starts at 0 and becomes 1 only when
                    // isLoggingNow returned true. For example, true is written as 1, and the Proxy
                    // turns any non-zero int back into true.
                    int value = ((handled) ? 1 : 0);
                    if (loggingNow)
                        value = 1;
                    reply.writeInt(value);
                    return true;
                }

                // The four file names arrive as separate strings in the Proxy's write order:
                // location, fused location, BLE, then communication log. Parcel carries null
                // strings, so any of them may be null.
                case TRANSACTION_idlingLogger: {
                    data.enforceInterface(DESCRIPTOR);
                    String location_log_file_name = data.readString();
                    String fused_location_log_file_name = data.readString();
                    String ble_log_file_name = data.readString();
                    String com_log_file_name = data.readString();
                    int idlingResult = idlingLogger(location_log_file_name, fused_location_log_file_name, ble_log_file_name, com_log_file_name);
                    reply.writeNoException();
                    reply.writeInt(idlingResult);
                    return true;
                }

                // Thirteen values are decoded in the order restartLogger in the Proxy writes them.
                // String arrays use createStringArray, which yields null for an array that was
                // written as null.
                case TRANSACTION_restartLogger: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] metatag = data.createStringArray();
                    String id = data.readString();
                    String fix_ibeacon_uuid[] = data.createStringArray();
                    String move_ibeacon_uuid[] = data.createStringArray();
                    int ibeacon_scan_interval = data.readInt();
                    String server_name = data.readString();
                    String server_v2_url = data.readString();
                    String server_most_url = data.readString();
                    // gpsOnly starts false because handled is false. Each flag is an int where any
                    // non-zero value means true. For example, gps_only true and use_mapmatching
                    // false arrive as 1 then 0, giving gpsOnly true and useMapMatching false. All
                    // four flags are plain ints, so swapping two reads would silently swap their
                    // meanings.
                    boolean gpsOnly = handled;
                    if (data.readInt() != 0)
                        gpsOnly = true;
                    boolean useMapMatching = false;
                    if (data.readInt() != 0)
                        useMapMatching = true;
                    boolean matchingIsBleOnly = false;
                    if (data.readInt() != 0)
                        matchingIsBleOnly = true;
                    boolean useTextToSpeech = false;
                    if (data.readInt() != 0)
                        useTextToSpeech = true;
                    // api_version is the final value; it must be read after the four flags, or
                    // every field read after a misplaced read would be shifted.
                    int api_version = data.readInt();
                    int restartResult = restartLogger(metatag, id, fix_ibeacon_uuid, move_ibeacon_uuid, ibeacon_scan_interval, server_name, server_v2_url, server_most_url, gpsOnly, useMapMatching, matchingIsBleOnly, useTextToSpeech, api_version);
                    reply.writeNoException();
                    reply.writeInt(restartResult);
                    return true;
                }

                case TRANSACTION_stopLogger: {
                    data.enforceInterface(DESCRIPTOR);
                    int stopResult = stopLogger();
                    reply.writeNoException();
                    reply.writeInt(stopResult);
                    return true;
                }

                // Boolean reply encoded the same way as in isLoggingNow: 1 for true, 0 for false.
                case TRANSACTION_isConnectedToCarTomo: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isConnectedToCarTomo();
                    reply.writeNoException();
                    int value = ((handled) ? 1 : 0);
                    if (connected)
                        value = 1;
                    reply.writeInt(value);
                    return true;
                }
                // A null trip id is sent back as a null string and read as null by the Proxy.
                case TRANSACTION_getTripId: {
                    data.enforceInterface(DESCRIPTOR);
                    String trip_id = getTripId();
                    reply.writeNoException();
                    reply.writeString(trip_id);
                    return true;
                }
                case TRANSACTION_getMoveMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int moveMode = getMoveMode();
                    reply.writeNoException();
                    reply.writeInt(moveMode);
                    return true;
                }
                case TRANSACTION_getComLogName: {
                    data.enforceInterface(DESCRIPTOR);
                    String com_log_name = getComLogName();
                    reply.writeNoException();
                    reply.writeString(com_log_name);
                    return true;
                }
                // The mode arrives as a raw int and is passed on as is; the service's int result
                // is returned.
                case TRANSACTION_setMoveMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int move_mode = data.readInt();
                    int result = setMoveMode(move_mode);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // The method returns void, so the reply carries only the no-exception marker,
                // which is all the Proxy reads.
                case TRANSACTION_setEventTypeToNotify: {
                    data.enforceInterface(DESCRIPTOR);
                    int event_type = data.readInt();
                    // The interval travels as a long written with writeLong, so it takes eight
                    // bytes. Reading it as an int would shift the two strings that follow.
                    long notify_interval_msec = data.readLong();
                    String object_name_for_list = data.readString();
                    String giatag_id = data.readString();
                    setEventTypeToNotify(event_type, notify_interval_msec, object_name_for_list, giatag_id);
                    reply.writeNoException();
                    return true;
                }
                // Binder's built-in descriptor query is answered by writing DESCRIPTOR alone, with
                // no token check and no exception marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Reached only from the default branch, through its break, with the value Binder's own
            // handling returned.
            return handled;

        }

        /**
         * Client-side implementation: it holds the remote binder and turns each interface call
         * into one blocking transaction.
         */
        private static class Proxy implements com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService {
            /**
             * Set once by the constructor; every transaction goes through this binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder rather than the Proxy, so sending this object across
             * binder again passes the underlying service reference.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token the Stub registers and checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * A null listener is sent as a null binder; otherwise the listener's own binder is
             * sent so the service side can call back into it. The int result is read after
             * readException, which rethrows any exception the service side reported.
             */
            public int setEventListener(ISafetyNaviBgLoggerServiceCallbackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IBinder binder = null;
                    if (listener != null)
                        binder = listener.asBinder();
                    data.writeStrongBinder(binder);
                    // Flags 0 make this a two-way call: this thread waits until onTransact has
                    // filled in the reply. If transact throws RemoteException, the finally block
                    // still recycles both parcels.
                    mRemote.transact(TRANSACTION_setEventListener, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Recycling returns both parcels to Parcel's pool, so neither may be used
                    // after this point.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Same sequence as setEventListener, with the BLE listener type and its own code.
             */
            public int setBLEEventListener(ISafetyNaviBgLoggerServiceBLECallbackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IBinder binder = null;
                    if (listener != null)
                        binder = listener.asBinder();
                    data.writeStrongBinder(binder);
                    mRemote.transact(TRANSACTION_setBLEEventListener, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * result defaults to false and becomes true for any non-zero int in the reply. If
             * readException throws, the exception propagates and no value is returned.
             */
            public boolean isLoggingNow() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int value;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isLoggingNow, data, reply, 0);
                    reply.readException();
                    value = reply.readInt();
                    if (value != 0)
                        result = true;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * The four strings are written in the order the idlingLogger case reads them;
             * reordering them on only one side would hand each file name to the wrong parameter.
             */
            public int idlingLogger(String location_log_file_name, String fused_location_log_file_name, String ble_log_file_name, String com_log_file_name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(location_log_file_name);
                    data.writeString(fused_location_log_file_name);
                    data.writeString(ble_log_file_name);
                    data.writeString(com_log_file_name);
                    mRemote.transact(TRANSACTION_idlingLogger, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Writes thirteen values in the order the restartLogger case reads them; the boolean
             * flags are encoded as 1 or 0.
             */
            @Override
            public int restartLogger(String[] metatag, String id, String[] fix_ibeacon_uuid, String[] move_ibeacon_uuid, int ibeacon_scan_interval,
                                     String server_name, String server_v2_url, String server_most_url, boolean gps_only, boolean use_mapmatching,
                                     boolean use_mapmatching_bleonly, boolean use_tts, int api_version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(metatag);
                    data.writeString(id);
                    data.writeStringArray(fix_ibeacon_uuid);
                    data.writeStringArray(move_ibeacon_uuid);
                    data.writeInt(ibeacon_scan_interval);
                    data.writeString(server_name);
                    data.writeString(server_v2_url);
                    data.writeString(server_most_url);
                    // For example, gps_only true writes 1, which the Stub reads back as gpsOnly
                    // true.
                    data.writeInt(gps_only ? 1 : 0);
                    data.writeInt(use_mapmatching ? 1 : 0);
                    data.writeInt(use_mapmatching_bleonly ? 1 : 0);
                    data.writeInt(use_tts ? 1 : 0);
                    data.writeInt(api_version);
                    mRemote.transact(TRANSACTION_restartLogger, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;

            }

            /**
             * Sends only the token and returns the int the service's stopLogger produced.
             */
            public int stopLogger() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopLogger, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Same encoding as isLoggingNow: any non-zero reply means connected.
             */
            public boolean isConnectedToCarTomo() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int value;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isConnectedToCarTomo, data, reply, 0);
                    reply.readException();
                    value = reply.readInt();
                    if (value != 0)
                        result = true;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
            /**
             * Returns the service's trip id string, which may be null.
             */
            public String getTripId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String trip_id;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTripId, data, reply, 0);
                    reply.readException();
                    trip_id = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return trip_id;

            }

            /**
             * Returns the service's move mode int as received, with no range check on this side.
             */
            public int getMoveMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int move_mode;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMoveMode, data, reply, 0);
                    reply.readException();
                    move_mode = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return move_mode;

            }
            /**
             * Returns the service's communication log name string, which may be null.
             */
            public String getComLogName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String com_log_name;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getComLogName, data, reply, 0);
                    reply.readException();
                    com_log_name = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return com_log_name;

            }
            /**
             * Writes the mode as a single int and returns the int the service's setMoveMode
             * produced.
             */
            public int setMoveMode(int move_mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(move_mode);
                    mRemote.transact(TRANSACTION_setMoveMode, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;

            }
            /**
             * Although the method returns void, it still waits for the reply and calls
             * readException, so an exception the service side reported reaches the caller.
             */
            public void setEventTypeToNotify(int event_type, long notify_interval_msec, String object_name_for_list, String giatag_id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(event_type);
                    data.writeLong(notify_interval_msec);
                    data.writeString(object_name_for_list);
                    data.writeString(giatag_id);
                    mRemote.transact(TRANSACTION_setEventTypeToNotify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    /**
     * Returns the int the implementation produces. Through a Proxy, a transport failure surfaces
     * as RemoteException; a local Stub implementation is called directly, with no Parcel involved.
     */
    public int setEventListener(ISafetyNaviBgLoggerServiceCallbackListener safetyNaviBgLoggerServiceCallbackListener) throws RemoteException;
    public int setBLEEventListener(ISafetyNaviBgLoggerServiceBLECallbackListener safetyNaviBgLoggerServiceBLECallbackListener) throws RemoteException;
    /**
     * True while the implementation reports that logging is active; it crosses binder as 1 or 0.
     */
    public boolean isLoggingNow() throws RemoteException;
    public int idlingLogger(String location_log_file_name, String fused_location_log_file_name, String ble_log_file_name, String com_log_file_name) throws RemoteException;
    /**
     * The parameter order here fixes the order that both the Proxy and onTransact use for the
     * thirteen values.
     */
    public int restartLogger(String[] meta_tag, String unique_id, String[] fix_ibeacon_uuid, String[] move_ibeacon_uuid, int ibeacon_scan_interval, String server_name, String server_v2_url, String server_most_url, boolean gps_only, boolean use_mapmatching, boolean matching_is_bleonly, boolean use_tts, int api_version) throws RemoteException;
    public int stopLogger() throws RemoteException;
    public boolean isConnectedToCarTomo() throws RemoteException;
    public String getTripId() throws RemoteException;
    public int getMoveMode() throws RemoteException;
    public String getComLogName() throws RemoteException;
    public int setMoveMode(int move_mode) throws RemoteException;
    /**
     * The only method with no return value; its reply carries just the exception marker.
     */
    public void setEventTypeToNotify(int event_type,long notify_interval_msec, String object_name_for_list, String giatag_id) throws RemoteException;

}
