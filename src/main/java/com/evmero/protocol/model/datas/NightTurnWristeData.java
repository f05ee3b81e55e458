/*
 * Carries the band's raise-to-wake setting as one immutable value. Every field is final and set
 * once by the constructor, and the getters hand back exactly what was passed in. The two TimeData
 * window ends are shared references, and a caller can still change their public fields.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.ENightTurnWristeStatus;

/**
 * The band's raise-to-wake setting: the result of the operation, whether it is on, whether the
 * band takes a custom time window, the window and the sensitivity level.
 */
public class NightTurnWristeData {
    private final ENightTurnWristeStatus oprateStauts;
    private final boolean nightTureWirsteStatusOpen;
    private final boolean supportCustomSettingTime;
    /**
     * The start and end of the custom window are kept even when supportCustomSettingTime is false,
     * and nothing here checks that start comes before end.
     */
    private final TimeData startTime;
    private final TimeData endTime;
    private final int level;

    public NightTurnWristeData(ENightTurnWristeStatus oprateStauts, boolean nightTureWirsteStatusOpen,
                               boolean supportCustomSettingTime, TimeData startTime, TimeData endTime, int level) {
        this.oprateStauts = oprateStauts;
        this.nightTureWirsteStatusOpen = nightTureWirsteStatusOpen;
        this.supportCustomSettingTime = supportCustomSettingTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
    }

    public ENightTurnWristeStatus getOprateStauts() {
        return oprateStauts;
    }

    public boolean isNightTureWirsteStatusOpen() {
        return nightTureWirsteStatusOpen;
    }

    public boolean isSupportCustomSettingTime() {
        return supportCustomSettingTime;
    }

    public TimeData getStartTime() {
        return startTime;
    }

    public TimeData getEndTime() {
        return endTime;
    }

    public int getLevel() {
        return level;
    }
}
