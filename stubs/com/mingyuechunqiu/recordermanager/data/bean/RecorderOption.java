/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecorderOption {
    public int audioSource;
    public int videoSource;
    public int outputFormat;
    public int audioEncoder;
    public int videoEncoder;
    public int videoWidth;
    public int videoHeight;
    public int bitRate;
    public int frameRate;
    public int orientationHint;
    public String filePath;

    public static class Builder {
        private final RecorderOption option = new RecorderOption();

        public Builder setAudioSource(int v) { option.audioSource = v; return this; }
        public Builder setVideoSource(int v) { option.videoSource = v; return this; }
        public Builder setOutputFormat(int v) { option.outputFormat = v; return this; }
        public Builder setAudioEncoder(int v) { option.audioEncoder = v; return this; }
        public Builder setVideoEncoder(int v) { option.videoEncoder = v; return this; }
        public Builder setVideoWidth(int v) { option.videoWidth = v; return this; }
        public Builder setVideoHeight(int v) { option.videoHeight = v; return this; }
        public Builder setBitRate(int v) { option.bitRate = v; return this; }
        public Builder setFrameRate(int v) { option.frameRate = v; return this; }
        public Builder setOrientationHint(int v) { option.orientationHint = v; return this; }
        public Builder setFilePath(String v) { option.filePath = v; return this; }
        public RecorderOption build() { return option; }
    }
}
