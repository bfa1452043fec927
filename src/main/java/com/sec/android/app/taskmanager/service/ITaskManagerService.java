/*
 * Receives Binder calls for the task-manager service and routes each transaction code to one of
 * ten abstract methods, which a subclass implements. For each known code, onTransact checks the
 * caller's interface token, calls the method, writes the no-exception header and then any result
 * into the reply. Booleans go back as ints and strings as strings. killPackage is the only call
 * that reads an argument from the request.
 */
package com.sec.android.app.taskmanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The methods line up with transaction codes in the order they are declared:
 * getRunningApplicationCount is 1 and killPackage is 10. A caller must use the same numbering, or
 * its calls will reach the wrong method.
 */
public interface ITaskManagerService extends IInterface {
    public static abstract class Stub extends Binder implements ITaskManagerService {
        
        public Stub() {
            // Registering the descriptor lets queryLocalInterface with this name return this
            // object itself when it is asked from the same process.
            attachInterface(this, "com.sec.android.app.taskmanager.service.ITaskManagerService");
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Stays true for every code handled here, and only unknown codes take the superclass's
        // result.
        boolean bResult = true;
        switch (code) {
            // Descriptor queries are answered with no token check, because the caller is asking
            // which interface this is.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.sec.android.app.taskmanager.service.ITaskManagerService");
                break;
            
            case 1: {
                // enforceInterface reads the token the caller wrote first and throws
                // SecurityException if it differs from this descriptor, so the method is never
                // called.
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                int result = getRunningApplicationCount();
                // The success header must come before the result, because the reading side checks
                // for an exception before it reads the int.
                reply.writeNoException();
                reply.writeInt(result);
            }
            break;

            case 2: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                updateRunningApplicationListInfo();
                reply.writeNoException();
            }
            break;

            case 3: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                boolean result = isUpdateRunningApplicationListOnProgress();
                reply.writeNoException();
                // A boolean travels as 1 for true and 0 for false.
                reply.writeInt(result ? 1 : 0);
            }
            break;
            
            case 4: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                initCPUUsage();
                reply.writeNoException();
            }
            break;

            case 5: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                updateCPUUsage();
                reply.writeNoException();
            }
            break;

            case 6: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                boolean result = isCPUWarning();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
            }
            break;
            
            case 7: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                String result = getCPUWarningLevel();
                reply.writeNoException();
                reply.writeString(result);
            }
            break;

            case 8: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                String result = getCPUWarningMessage();
                reply.writeNoException();
                reply.writeString(result);
            }
            break;

            case 9: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                killAll();
                reply.writeNoException();
            }
            break;

            case 10: {
                data.enforceInterface("com.sec.android.app.taskmanager.service.ITaskManagerService");
                // The package name is read after the token, in the order the caller wrote them,
                // and a null string arrives as null.
                String packageName = data.readString();
                killPackage(packageName);
                reply.writeNoException();
            }
            break;
            
            // Unknown codes go to Binder.onTransact, which handles the standard system codes and
            // returns false for anything else.
            default:
                bResult = super.onTransact(code, data, reply, flags);
            }
            return bResult;
        }
    }
    
    int getRunningApplicationCount() throws RemoteException;
    
    void updateRunningApplicationListInfo() throws RemoteException;
    
    boolean isUpdateRunningApplicationListOnProgress() throws RemoteException;
    
    void initCPUUsage() throws RemoteException;
    
    void updateCPUUsage() throws RemoteException;
    
    boolean isCPUWarning() throws RemoteException;
    
    String getCPUWarningLevel() throws RemoteException;
    
    String getCPUWarningMessage() throws RemoteException;

    void killAll() throws RemoteException;
    
    void killPackage(String packageName) throws RemoteException;
}
