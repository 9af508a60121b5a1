/*
 * Shared string tables: five tag names and the keys of cached vehicle values.
 */
package com.melnerio.resplus.api;

/**
 * Tag names and the keys of the cached vehicle values.
 */
public final class Constants2 {

    public static final String[] tags = { "tag1", "tag2", "tag3", "tag4", "tag5" };

    /**
     * Helper.clearCachedValues writes an empty string under each key here, so adding a key also
     * clears it.
     */
    public static final String[] keys = {
            "authInfo", "conModuleId", "updateTime", "remainderTime", "engineState",
            "canStopEngine", "ignState", "doorState", "latitude", "longitude", "accuracy",
            "authEngineStart", "authDoorLock", "authDoorUnlock", "authCarLocation", "location",
            "temp_f", "temp_c", "resEcuName", "resEcuMakerName", "resEcuNickName", "engineStart",
            "engineStop", "doorLock", "doorUnlock" };
}
