/*
 * Stand-in for the RecorderManager library (com.mingyuechunqiu.recordermanager), which no registry
 * serves here: a video recorder device. Only the members that this app calls.
 */
package com.mingyuechunqiu.recordermanager.feature.record;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoResultInfo;
import com.mingyuechunqiu.recordermanager.data.bean.RecorderOption;
import com.mingyuechunqiu.recordermanager.data.exception.RecorderManagerException;
import com.mingyuechunqiu.recordermanager.framework.RMRecordVideoResultCallback;

/**
 * Records with MediaRecorder as soon as it is called, with no recording screen, and ignores the
 * activity argument, whereas the library uses the activity to open its own recording screen. The
 * clip always lasts max(1, minDuration) seconds, so a minDuration of 0 gives a one-second clip,
 * and that figure is reported as the duration.
 */
public final class RecorderManagerProvider {
    private static final RecordVideoRequester REQUESTER = new RecordVideoRequester();

    public static RecordVideoRequester getRecordVideoRequester() {
        return REQUESTER;
    }

    /** Records the shortest clip that the options allow with MediaRecorder, then reports it. */
    public static final class RecordVideoRequester {
        public void startRecordVideo(Activity activity, RecordVideoRequestOption request, final RMRecordVideoResultCallback callback) {
            final RecorderOption o = request.recordVideoOption.recorderOption;
            final int seconds = Math.max(1, request.recordVideoOption.minDuration);
            final MediaRecorder recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(o.audioSource);
                recorder.setVideoSource(o.videoSource);
                recorder.setOutputFormat(o.outputFormat);
                recorder.setAudioEncoder(o.audioEncoder);
                recorder.setVideoEncoder(o.videoEncoder);
                recorder.setVideoSize(o.videoWidth, o.videoHeight);
                recorder.setVideoEncodingBitRate(o.bitRate);
                recorder.setVideoFrameRate(o.frameRate);
                recorder.setOrientationHint(o.orientationHint);
                recorder.setOutputFile(o.filePath);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                recorder.release();
                callback.onFailure(new RecorderManagerException(-1, String.valueOf(e.getMessage())));
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recorder.stop();
                        callback.onResponseRecordVideoResult(new RecordVideoResultInfo(o.filePath, seconds));
                    } catch (RuntimeException e) {
                        callback.onFailure(new RecorderManagerException(-2, String.valueOf(e.getMessage())));
                    } finally {
                        recorder.release();
                    }
                }
            }, seconds * 1000L);
        }
    }
}
