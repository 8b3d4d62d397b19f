/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoResultInfo {
    private final String filePath;
    private final int duration;

    public RecordVideoResultInfo(String filePath, int duration) {
        this.filePath = filePath;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getDuration() {
        return duration;
    }
}
