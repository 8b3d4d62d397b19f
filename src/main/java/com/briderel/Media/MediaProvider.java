/*
 * Launches a system camera, video or sound-recorder screen that writes into a given file, and
 * reports the outcome through a listener. start turns the path into a Uri through FileProvider7
 * and puts it in the intent as the output target with write permission. It then hands everything
 * to a ResultFragment that has no view. Adding that fragment attaches it, which starts the
 * capture; its onActivityResult reports success or failure and then removes the fragment, so each
 * capture gets its own fragment.
 */
package com.briderel.Media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.evrivex.util.FileProvider7;

import java.io.File;

/**
 * 拍照、录像、录音：打开系统界面，结果写到给定路径后回调。
 */
class MediaProvider {

    interface OnMediaListener {
        void onSuccess(File file, Uri uri);

        void onFailure(Exception exception);
    }

    interface OnImageCapturedListener extends OnMediaListener {
    }

    interface OnVideoRecordedListener extends OnMediaListener {
    }

    interface OnAudioRecordedListener extends OnMediaListener {
    }

    static void captureImage(Activity activity, OnImageCapturedListener listener, String path) {
        start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), listener, path);
    }

    static void recordVideo(Activity activity, OnVideoRecordedListener listener, String path) {
        start(activity, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), listener, path);
    }

    static void recordAudio(Activity activity, OnAudioRecordedListener listener, String path) {
        start(activity, new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), listener, path);
    }

    static void start(Activity activity, Intent intent, OnMediaListener listener, String path) {
        ResultFragment fragment = new ResultFragment();
        fragment.file = new File(path);
        fragment.listener = listener;
        // The same Uri given to the capturing app is the one passed to onSuccess.
        fragment.uri = FileProvider7.getUriForFile(activity, fragment.file);
        // putExtra returns the same intent object, so the caller's intent is changed and then
        // stored.
        fragment.intent = intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // commitAllowingStateLoss lets the capture start even when the activity has already saved
        // its state.
        activity.getFragmentManager().beginTransaction().add(fragment, "MediaProvider").commitAllowingStateLoss();
    }

    /** Starts the capture once attached and reports the file when the result comes back. */
    public static class ResultFragment extends Fragment {
        File file;
        Uri uri;
        Intent intent;
        OnMediaListener listener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // A fragment that the framework recreates has a null intent, so attaching it again
            // does not start a second capture.
            if (intent != null) {
                try {
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    // startActivityForResult throws, for example, when no app handles the action;
                    // the fragment stays added in that case.
                    listener.onFailure(e);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Success needs both RESULT_OK and a non-empty file. A cancel gives "resultCode:0",
            // and an app that returns OK without writing also ends in onFailure.
            if (resultCode == Activity.RESULT_OK && file.length() > 0) {
                listener.onSuccess(file, uri);
            } else {
                listener.onFailure(new Exception("resultCode:" + resultCode));
            }
            // Runs after either outcome, so the fragment does not linger after one result.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
