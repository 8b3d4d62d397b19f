/*
 * Starts image, video and audio capture through MediaProvider, passing the stored activity and a
 * target path, and reports each outcome as a short Toast. The methods share no state beyond the
 * activity; each request gets its own listener, which receives the resulting file on success or an
 * exception on failure.
 */
package com.briderel.Media;

import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

class MediaCapture {

    /**
     * Must be set before any capture method runs: it is both the context handed to MediaProvider
     * and the context every Toast uses.
     */
    AppCompatActivity activity;

    /**
     * The path argument is passed straight through as MediaProvider's last argument; its meaning
     * is decided there.
     */
    void captureImage(String path) {
        // Fire a Image Capture Intent
        MediaProvider.captureImage(activity, new MediaProvider.OnImageCapturedListener() {
            @Override
            public void onSuccess(File file, Uri uri) {
                // Shows the absolute path of the captured file so the save location can be
                // checked.
                Toast.makeText(activity, "Image Captured Success: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception exception) {
                // Only the exception message is shown, so an exception without a message appears
                // as "null".
                Toast.makeText(activity, "Image Captured Failed: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, path);
    }

    /**
     * Works exactly like captureImage, but uses the video entry point and listener type.
     */
    void RecordVideo(String path) {
        MediaProvider.recordVideo(activity, new MediaProvider.OnVideoRecordedListener() {
            @Override
            public void onSuccess(File file, Uri uri) {
                Toast.makeText(activity, "Video Recorded Success: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(activity, "Video Recorded Failed: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, path);

    }

    void RecordAudio(String path) {
        MediaProvider.recordAudio(activity, new MediaProvider.OnAudioRecordedListener() {
            @Override
            public void onSuccess(File file, Uri uri) {
                Toast.makeText(activity, "Audio Record Success: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(activity, "Audio Record Failed: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, path);
    }
}
