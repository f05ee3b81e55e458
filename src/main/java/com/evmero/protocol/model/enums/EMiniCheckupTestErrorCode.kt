package com.evmero.protocol.model.enums

enum class EMiniCheckupTestErrorCode(val errorCode: Int) {
    FUNCTION_NOT_SUPPORT(0x00), // 不支持此功能
    TEST_COMPLETE_NO_RESULT(0x02), // 测试完成但无结果
    DEVICE_BUSY(0x03), // 设备忙
    LOW_POWER(0x04), // 低电量
    WEARING_ABNORMALITY(0x06), // 佩戴异常
    ECG_LEAD_DETACHMENT(0x07) // 心电导联脱落
}
