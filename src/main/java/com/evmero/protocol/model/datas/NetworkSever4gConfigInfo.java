package com.evmero.protocol.model.datas;

/**
 * The band's 4G server configuration; no caller takes values from it.
 */
public class NetworkSever4gConfigInfo {
}
