package com.mb.android.media.Display;

/**
 * Holds the display mode type that DisplayHelper and UhdHelper pass around.
 */
public class Display {

    /**
     * One display mode: size in pixels and refresh rate in hertz.
     */
    public static class Mode {

        private final int modeId;
        private final int physicalWidth;
        private final int physicalHeight;
        private final float refreshRate;

        public Mode(int modeId, int physicalWidth, int physicalHeight, float refreshRate) {
            this.modeId = modeId;
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
            this.refreshRate = refreshRate;
        }

        public int getModeId() {
            return modeId;
        }

        public int getPhysicalWidth() {
            return physicalWidth;
        }

        public int getPhysicalHeight() {
            return physicalHeight;
        }

        public float getRefreshRate() {
            return refreshRate;
        }
    }
}
