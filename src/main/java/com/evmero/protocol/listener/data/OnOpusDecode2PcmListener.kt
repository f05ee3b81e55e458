/*
 * Signals the outcome of an Opus-to-PCM decode, naming the file by its path in both cases.
 */
package com.evmero.protocol.listener.data

interface OnOpusDecode2PcmListener {
    fun onDecodeFailed(filePath: String)
    fun onDecodeComplete(filePath: String)
}
