/*
 * Round 416x416 layout of type ROUND_JL_416_416; preview 249x249, border 416/30 truncated to 13.
 */
package com.evmero.protocol.customui;

import com.evmero.protocol.model.enums.EWatchUIType;

public class JLRound416WatchUIType extends ScaledWatchUIType {
    public JLRound416WatchUIType() {
        super(EWatchUIType.ROUND_JL_416_416, 416, 416, true);
    }
}
