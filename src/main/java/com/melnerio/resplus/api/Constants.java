/*
 * Holds only compile-time int constants, so callers get the values inlined and never need an
 * instance.
 */
package com.melnerio.resplus.api;

/**
 * Drawing modes of the car finder overlay. The overlay starts in MODE_HIDDEN (0) and draws only in
 * CAMERA_MODE.
 */
public final class Constants {

    public static final int MODE_HIDDEN = 0;
    public static final int CAMERA_MODE = 1;
    public static final int MODE_SEARCH = 2;
}
