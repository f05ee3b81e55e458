/*
 * Snapshot of a BT link: a status enum plus four boolean flags, all mutable after construction.
 */
package com.evmero.protocol.model.datas

class BTInfo(
    /**
     * BT设备状态
     */
    var status: BTStatus,
    /**
     * BT开关是否打开
     */
    var isBTOpen: Boolean,
    /**
     * 是否自动回连
     */
    var isAutoCon: Boolean,
    /**
     * 多媒体是否打开
     */
    var isAudioOpen: Boolean,
    /**
     * 设备是否有配对信息
     */
    var isHavePairInfo: Boolean
) {
    /**
     * Each status carries the raw code it is matched against: 0, 1 or 2.
     */
    enum class BTStatus(var value: Int) {
        /**
         * 未连接
         */
        DISCONNECTED(0),

        /**
         * 已连接
         */
        CONNECTED(1),

        /**
         * 广播中
         */
        BROADCASTING(2);

        companion object {
            /**
             * Scans entries in order and returns the first status whose code matches. Any other
             * code, for example 5 or -1, falls back to DISCONNECTED instead of failing.
             */
            fun getBTStatusByValue(value: Int): BTStatus {
                for (status in entries) {
                    if (status.value == value) {
                        return status
                    }
                }

                return DISCONNECTED
            }
        }
    }

    /**
     * Embeds line breaks after the status and after the auto-reconnect flag, so the text spans
     * three lines.
     */
    override fun toString(): String {
        return "BTInfo(" +
                "BT状态=" + status +
                ",\n BT开关是否打开=" + isBTOpen +
                ", 是否自动回连=" + isAutoCon +
                ",\n多媒体是否打开=" + isAudioOpen +
                ", 设备是否有配对信息=" + isHavePairInfo +
                ")"
    }
}
