package com.evmero.protocol.listener.data;

/**
 * A package of the voice the band records for the AI assistant, and its length.
 */
public interface IAiRecordListener {
    void onAiRecording(byte[] payload, int length);
}
