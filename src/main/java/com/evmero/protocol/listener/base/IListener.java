package com.evmero.protocol.listener.base;

/**
 * Common type of the listeners an operate hands its parsed notifications to.
 */
public interface IListener {
}
