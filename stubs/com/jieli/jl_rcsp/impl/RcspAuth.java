// Stand-in for JieLi's jl_rcsp RcspAuth: a challenge sent to the device, whose answer must be the challenge's SHA-256 (first 16 bytes) within 3 s.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RcspAuth {

    public interface IRcspAuthOp {
        boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data);
    }

    public interface OnRcspAuthListener {
        void onInitResult(boolean isUseAuth);

        void onAuthSuccess(BluetoothDevice device);

        void onAuthFailed(BluetoothDevice device, int code, String message);
    }

    private final IRcspAuthOp op;
    private final OnRcspAuthListener listener;
    private static final long TIMEOUT_MS = 3000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, byte[]> challenges = new HashMap<>();

    public RcspAuth(IRcspAuthOp op, OnRcspAuthListener listener) {
        this.op = op;
        this.listener = listener;
        listener.onInitResult(true);
    }

    public void startAuth(BluetoothDevice device) {
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        challenges.put(device.getAddress(), challenge);
        handler.postDelayed(() -> {
            if (challenges.remove(device.getAddress(), challenge)) {
                listener.onAuthFailed(device, 3, "auth timeout");
            }
        }, TIMEOUT_MS);
        op.sendAuthDataToDevice(device, challenge);
    }

    /** Drops the attempt running for the device; its answer, if any comes, is then ignored. */
    public void stopAuth(BluetoothDevice device, boolean isCallback) {
        challenges.remove(device.getAddress());
    }

    public void handleAuthData(BluetoothDevice device, byte[] data) {
        byte[] challenge = challenges.remove(device.getAddress());
        if (challenge == null) return;
        if (Arrays.equals(answer(challenge), data)) {
            listener.onAuthSuccess(device);
        } else {
            listener.onAuthFailed(device, 2, "wrong auth answer");
        }
    }

    /** The answer a device holding the auth secret gives to a challenge. */
    public static byte[] answer(byte[] challenge) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(challenge), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
