/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoRequestOption {
    public int maxDuration;
    public RecordVideoOption recordVideoOption;

    public static class Builder {
        private final RecordVideoRequestOption option = new RecordVideoRequestOption();

        public Builder setMaxDuration(int v) { option.maxDuration = v; return this; }
        public Builder setRecordVideoOption(RecordVideoOption v) { option.recordVideoOption = v; return this; }
        public RecordVideoRequestOption build() { return option; }
    }
}
