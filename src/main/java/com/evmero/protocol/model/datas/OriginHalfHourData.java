package com.evmero.protocol.model.datas;

/**
 * Half-hour summary of the five-minute records; the app takes no values from it.
 */
public class OriginHalfHourData {
}
