/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoOption {
    public RecorderOption recorderOption;
    public RecordVideoButtonOption buttonOption;
    public int minDuration;
    public int maxDuration;
    public String timingHint;
    public String errorToastMsg;

    public static class Builder {
        private final RecordVideoOption option = new RecordVideoOption();

        public Builder setRecorderOption(RecorderOption v) { option.recorderOption = v; return this; }
        public Builder setRecordVideoButtonOption(RecordVideoButtonOption v) { option.buttonOption = v; return this; }
        public Builder setMinDuration(int v) { option.minDuration = v; return this; }
        public Builder setMaxDuration(int v) { option.maxDuration = v; return this; }
        public Builder setTimingHint(String v) { option.timingHint = v; return this; }
        public Builder setErrorToastMsg(String v) { option.errorToastMsg = v; return this; }
        public RecordVideoOption build() { return option; }
    }
}
