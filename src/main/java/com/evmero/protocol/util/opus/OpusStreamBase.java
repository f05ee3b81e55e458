/*
 * Declares an abstract class left without any members.
 */
package com.evmero.protocol.util.opus;

public abstract class OpusStreamBase {
}
