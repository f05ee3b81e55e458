/*
 * An abstract class with no fields or methods to inherit.
 */
package com.evmero.protocol.util.ai;

public abstract class AiPreviewSenderBase {
}
