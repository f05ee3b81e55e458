/*
 * Holds one process-wide listener for characteristic-change notifications and passes each
 * notification straight to it. If no listener is registered, the data is logged and dropped.
 * Registering replaces any earlier listener rather than adding a second one.
 */
package com.inuker.bluetooth.library.connect;

import com.inuker.bluetooth.library.connect.listener.ICharacterChangeCallback;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.UUID;

public class CharacterChangeCallbackManager {

    private static final String TAG = "CharacterChangeCallbackManager";
    /**
     * Volatile so that a register or unregister on one thread is seen by a notification arriving
     * on another.
     */
    private volatile ICharacterChangeCallback mCallback;
    private static volatile CharacterChangeCallbackManager sInstance;

    private CharacterChangeCallbackManager() {

    }

    public static CharacterChangeCallbackManager getInstance() {
        // Double-checked locking: the volatile sInstance makes the unlocked first check see only a
        // fully built instance, and the locked second check stops two threads from each creating
        // one.
        if (null == sInstance) {
            synchronized (CharacterChangeCallbackManager.class) {
                if (null == sInstance) {
                    sInstance = new CharacterChangeCallbackManager();
                }
            }
        }
        return sInstance;
    }

    public void onCharacterChanged(String mac, UUID service, UUID character, byte[] value) {
        // Copied to a local so an unregisterCallback between the null check and the call cannot
        // cause a NullPointerException.
        ICharacterChangeCallback callback = mCallback;
        if (callback != null) {
            callback.onCharacterChanged(mac, service, character, value);
        } else {
            BluetoothLog.w(TAG + " callback is null, data notification dropped for " + mac);
        }
    }

    public void registerCallback(ICharacterChangeCallback characterChangeCallback) {
        BluetoothLog.v(TAG + " registerCallback");
        mCallback = characterChangeCallback;
    }

    public void unregisterCallback() {
        BluetoothLog.v(TAG + " unregisterCallback");
        mCallback = null;
    }
}
