/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoButtonOption {
    public int idleCircleColor;
    public int pressedCircleColor;
    public int pressedRingColor;

    public static class Builder {
        private final RecordVideoButtonOption option = new RecordVideoButtonOption();

        public Builder setIdleCircleColor(int color) { option.idleCircleColor = color; return this; }
        public Builder setPressedCircleColor(int color) { option.pressedCircleColor = color; return this; }
        public Builder setPressedRingColor(int color) { option.pressedRingColor = color; return this; }
        public RecordVideoButtonOption build() { return option; }
    }
}
