/*
 * Serves the web view's file-upload requests. When capture is requested it records audio, video or
 * a photo into a fresh file under the home temp directory; otherwise it opens the system content
 * chooser. Launch code stores the target path and its content Uri in m_pathSave and
 * m_pathSave_URI, and mUploadMessageForAndroid5 later reads them. A launch must therefore precede
 * its result, and only one capture can be outstanding. Video goes through the recorder library by
 * default, and its callback feeds the same result method. The result method always hands the page
 * a Uri array through webInterface, then clears the pending callback.
 */
package com.briderel.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoButtonOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoResultInfo;
import com.mingyuechunqiu.recordermanager.data.bean.RecorderOption;
import com.mingyuechunqiu.recordermanager.data.exception.RecorderManagerException;
import com.mingyuechunqiu.recordermanager.feature.record.RecorderManagerProvider;
import com.mingyuechunqiu.recordermanager.framework.RMRecordVideoResultCallback;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.webinterface.Activity_WebView__WI;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.evrivex.util.FileProvider7;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Activity_WebView_WebChromeClientMethod
{
    private Activity_WebView context;
    private Activity_WebView__WI webInterface;

    public Activity_WebView_WebChromeClientMethod(Activity_WebView context, Activity_WebView__WI webInterface)
    {
    	this.webInterface = webInterface;
    	this.context = context;
    }

    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;

    /**
     * True routes video capture through RecorderManager; false falls back to the system
     * ACTION_VIDEO_CAPTURE intent.
     */
    boolean bUseExternalRecord = true;

    // 录音/拍照/摄像 保存路径临时存放

    public static String get_home_tmp_save()
    {
        // Creates the temp directory if missing on every call, so callers may write into the
        // returned path at once.
        String str_tmp = Application_hnszjc.getHelper().getHome_tmp_save();
        FileUtilities.Dir_CreateFromDirName(str_tmp);
        return str_tmp;
    }
    /**
     * Overwritten by every createSaveFile call, including the placeholder path made when a result
     * has no data.
     */
    String m_pathSave;
    Uri m_pathSave_URI;
    /**
     * Type codes: 1 audio .amr, 2 video .mp4, 4 placeholder .txt, and anything else (0 included) a
     * .jpg image. The suffix is the current millisecond count, so with 12345 a type 2 name is
     * "video12345.mp4".
     */
    private File createSaveFile(int i)
	{
		String fileName = "empty";
		switch (i)
		{
			case 1:
                fileName = "audio" + System.currentTimeMillis() + ".amr";
				break;
			case 2:
                fileName = "video" + System.currentTimeMillis() + ".mp4";
				break;
			case 4:
				fileName = "empty." + System.currentTimeMillis() + ".txt";
				break;
			default:
                fileName = "img" + System.currentTimeMillis() + ".jpg";
				break;
		}

        m_pathSave = FileUtilities.PathConcat(get_home_tmp_save(), fileName);
        File file = new File(m_pathSave);
        // A leftover file with the same name is removed. The new file is not created here; only
        // its path is reserved for the capturing app to write.
        if (file.exists())
        {
            file.delete();
        }
        Log2.d(Log2.tag, "保存路径：" + m_pathSave);
        file.setWritable(true);
		return file;
	}

    private void LaunchActivity(int type)
    {
    	File file = createSaveFile(type);
		// A content Uri is needed so another app can write to the file through the EXTRA_OUTPUT
		// extra.
		m_pathSave_URI = FileProvider7.getUriForFile(context, file);

        Intent intent = null;
        switch (type)
        {
            case 1:
                intent = new Intent();
                intent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                break;
            case 2:
                    // Profile values are strings with defaults: sizes in megabytes, durations in
                    // seconds. They go through Integer.parseInt and Color.parseColor, so a
                    // non-numeric number or a malformed color throws before anything launches.
                    String video_size_limit = Application_helper.getProfileString(context, "VIDEO_SIZE_LIMIT", "300");
                    String video_duration_limit = Application_helper.getProfileString(context, "VIDEO_DURATION_LIMIT", "300");
                    String VIDEO_DURATION_MIN_LIMIT = Application_helper.getProfileString(context, "VIDEO_DURATION_MIN_LIMIT", "1");

                    String VIDEO_WIDTH = Application_helper.getProfileString(context, "VIDEO_WIDTH", "640");
                    String VIDEO_HEIGHT = Application_helper.getProfileString(context, "VIDEO_HEIGHT", "480");
                    String VIDEO_BITRATE = Application_helper.getProfileString(context, "VIDEO_BITRATE", "3145728"); // 3Mbits/s
                    String VIDEO_FRAMERATE = Application_helper.getProfileString(context, "VIDEO_FRAMERATE", "30");

                    String BUTTON_COLOR_IDLE = Application_helper.getProfileString(context, "BUTTON_COLOR_IDLE", "#FFFC8B09");
                    String BUTTON_COLOR_PRESSED = Application_helper.getProfileString(context, "BUTTON_COLOR_PRESSED", "#FFff0000");

                    String RING_COLOR_PRESSED = Application_helper.getProfileString(context, "RING_COLOR_PRESSED", "#FF00ff00");

                    String TIP_RECORD = Application_helper.getProfileString(context, "TIP_RECORD", "按住按钮录像");
                    // $MIN is replaced with the minimum duration, so the default becomes
                    // "录制时长过短,至少 1 秒".
                    String TIP_DURATION_MIN_LIMIT = Application_helper.getProfileString(context, "TIP_DURATION_MIN_LIMIT", "录制时长过短,至少 $MIN 秒").replace("$MIN", VIDEO_DURATION_MIN_LIMIT);

            if (bUseExternalRecord)
		    {
                // The recorder writes straight to m_pathSave with a fixed 270-degree orientation
                // hint. The maximum duration is set on both the request and the video option.
                RecorderManagerProvider.getRecordVideoRequester().startRecordVideo(context, new RecordVideoRequestOption.Builder()
                                .setMaxDuration(Integer.parseInt(video_duration_limit))
                                .setRecordVideoOption(new RecordVideoOption.Builder()
                                        .setRecorderOption(new RecorderOption.Builder()
                                                .setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                                                .setVideoSource(MediaRecorder.VideoSource.CAMERA)
                                                .setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                                .setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                                .setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                                                .setVideoWidth(Integer.parseInt(VIDEO_WIDTH))
                                                .setVideoHeight(Integer.parseInt(VIDEO_HEIGHT))
                                                .setBitRate(Integer.parseInt(VIDEO_BITRATE))
                                                .setFrameRate(Integer.parseInt(VIDEO_FRAMERATE))
                                                .setOrientationHint(270)
                                                .setFilePath(m_pathSave)
                                        .build())
                                        .setMinDuration(Integer.parseInt(VIDEO_DURATION_MIN_LIMIT))
                                        .setMaxDuration(Integer.parseInt(video_duration_limit))
                                        .setRecordVideoButtonOption(new RecordVideoButtonOption.Builder()
                                                .setIdleCircleColor(Color.parseColor(BUTTON_COLOR_IDLE))
                                                .setPressedCircleColor(Color.parseColor(BUTTON_COLOR_PRESSED))
                                                .setPressedRingColor(Color.parseColor(RING_COLOR_PRESSED))
                                        .build())
                                        .setTimingHint(TIP_RECORD)
                                        .setErrorToastMsg(TIP_DURATION_MIN_LIMIT)
                                .build())
                        .build(), new RMRecordVideoResultCallback(){
                    @Override
                    public void onResponseRecordVideoResult(RecordVideoResultInfo result)
                    {
                        Intent intent = new Intent();
                        // The recorder's path becomes a content Uri in the intent data. The result
                        // method then takes its copy branch and finally reports m_pathSave_URI.
                        intent.setData(FileProvider7.getUriForFile(context, result.getFilePath()));
                        mUploadMessageForAndroid5(intent, Activity.RESULT_OK, Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5);
                        Log2.e(Log2.tag, "onActivityResult: " + result.getDuration() + " " + result.getFilePath());
                    }
                    @Override
                    public void onFailure(RecorderManagerException exception)
                    {
                       // A failure reports cancel with no intent. The result method then hands the
                       // page a placeholder .txt Uri rather than nothing.
                       mUploadMessageForAndroid5(null, Activity.RESULT_CANCELED, Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5);
                       Log2.e(Log2.tag, "onActivityResult: " + exception.getErrorCode() + " " + exception.getMessage());
                    }
                });
                // Returning here skips the shared intent setup below, which only the system
                // capture apps need.
                return;
            }

                    String video_quality = Application_helper.getProfileString(context, "VIDEO_QUALITY", "0");

                    // The size limit is converted from megabytes to bytes. The default 300 gives
                    // 300*1024*1024 = 314572800.
                    int videoSizeLimit = Integer.parseInt(video_size_limit);
                    int videoDuriationLimit = Integer.parseInt(video_duration_limit);
                    int videoQuality = Integer.parseInt(video_quality);

				    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // 1.设置量度：0低清 1高清
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
                    // 2.设置视频大小（M）
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, videoSizeLimit * 1024 * 1024L);
                    // 3.设置录制时间（s）
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoDuriationLimit);
                break;
            default:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                break;
        }
        // All intent-based captures share these extras, and the write-grant flag lets the
        // capturing app write to m_pathSave_URI. The FILESAVE request code is the one
        // mUploadMessageForAndroid5 checks before applying the reserved path.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 4.设置保存路径(视频,图片,录音都有)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_pathSave_URI);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        context.startActivityForResult(intent, Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5);
    }
    
    // Android 5.0+
    public void openFileChooserImplForAndroid5(boolean captureEnabled, String[] acceptType, int requestCode, String capture2)
    {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (captureEnabled)
            {
                // 0: 拍照, 1: 录音, 2: 摄像
                int type = 0;
                if (acceptType != null && acceptType.length > 0)
                {
                	type = (acceptType[0].indexOf("audio") >= 0) ? 1 : 0;
                    type = (acceptType[0].indexOf("video") >= 0) ? 2 : type;
                }
                LaunchActivity(type);
                return;
            }
            else
            {
                // Request code 1 enables multiple selection, whose Uris come back as clip data.
                if (requestCode == 1)
                    contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (acceptType == null || acceptType.length == 0 || acceptType[0].length() == 0) {
                        contentIntent.setType("*/*");
                    } else if (acceptType.length == 1) {
                        contentIntent.setType(acceptType[0]);
                    } else {
                        contentIntent.setType("*/*");
                    }
                }
            }
        }
        else
        {
        	// Below Lollipop the page's title is dropped and the content intent gets no MIME type.
        	capture2 = null;
        }

        String title = capture2;
        if (title == null || title.length() == 0)
        	title = "请选择";

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, contentIntent);
        chooser.putExtra(Intent.EXTRA_TITLE, title);

        // Uses the FILECHOOSER request code, not FILESAVE, so a chosen Uri is delivered without
        // being copied into m_pathSave.
        webInterface.startFileChooserForResult(chooser, Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    /**
     * Picks the result in this order: the intent's data Uri (or the reserved capture Uri for a
     * successful capture), then every clip-data Uri, then a placeholder file Uri. The page
     * therefore always gets a non-empty array.
     */
    public void mUploadMessageForAndroid5(Intent intent, int resultCode, int requestCode)
    {
        // With no pending page callback, nothing is delivered and no files are touched.
        if (webInterface.mUploadMessageForAndroid5_isNull()) {
            return;
        }
        
        // Any result other than RESULT_OK is treated as having no data, even if the intent carries
        // one.
        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
        if (requestCode == Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5 && resultCode == Activity.RESULT_OK)
        {
          	if (result == null) // starActivityForResult 发起
          	{
          		result = m_pathSave_URI;
          	}
          	else
          	{
    			String path = FileProvider7.getAbsolutePath(context.getApplicationContext(), result);
    			// A capture written elsewhere is moved onto m_pathSave, so the page always
    			// receives the reserved Uri.
    			if (path != null && path.equals(m_pathSave) != true)
    			{
    				FileUtilities.File_Copy(path, m_pathSave);
    				FileUtilities.delete(path);
    			}
            	result = m_pathSave_URI;
          	}
		}
		
        if (result != null)
        {
        	webInterface.mUploadMessageForAndroid5_onReceiveValue(new Uri[]{ result });
        }
        else if (intent != null && intent.getClipData() != null)
        {
            // Multiple selections arrive as clip data, and one Uri is copied per item.
            Uri[] mUriList=new Uri[intent.getClipData().getItemCount()];
            for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                mUriList[i] = intent.getClipData().getItemAt(i).getUri();
        	webInterface.mUploadMessageForAndroid5_onReceiveValue(mUriList);
		}
        else
        {
    		// With no Uri at all, a new placeholder path is reserved and its Uri delivered. This
    		// also replaces m_pathSave and m_pathSave_URI.
    		File file = createSaveFile(4);
    		Uri fileUri = FileProvider7.getUriForFile(context, file);
        	webInterface.mUploadMessageForAndroid5_onReceiveValue(new Uri[]{ fileUri });
        }
        // Clearing the callback makes any later call return early, so each request is answered
        // once.
        webInterface.mUploadMessageForAndroid5_setNull();
    }
    
    class MyFileObserver extends FileObserver
    {
    	public String mPath;
    	public String mPathEvent;
    	public boolean bEventOK = false;
    	
    	public MyFileObserver(String path, int mask)
    	{
    		super(path, mask);
    		mPath = path;
    	}
      @Override
    public void onEvent(int event, String path) {
    	  // Masking with ALL_EVENTS strips flag bits such as IN_ISDIR, so a directory close still
    	  // matches.
    	  int m = event & FileObserver.ALL_EVENTS;
          if (m == FileObserver.CLOSE_WRITE)
          {
        	  // Both close-after-write and close-without-write count as done. mPathEvent holds the
        	  // path FileObserver reports, relative to the watched path.
        	  bEventOK = true;
        	  mPathEvent = path;
          }
          else if (m == FileObserver.CLOSE_NOWRITE)
          {
        	  bEventOK = true;
        	  mPathEvent = path;
          }
      }
    }
    MyFileObserver  fileObserver;

    /**
     * Turns accept types into known MIME types without duplicates. A single comma-separated entry
     * is split first, and ".ext" entries are trimmed and mapped by extension. Other entries are
     * kept only if the map knows an extension for them, and they are not trimmed. For example,
     * [".jpg,image/png"] can give ["image/jpeg","image/png"], while an empty array gives an empty
     * list.
     */
    private List<String> extractValidMimeTypes(String[] acceptTypes) {

        List<String> validTypes = new ArrayList<>();
        List<String> acceptedTypes = acceptTypes.length == 1 && acceptTypes[0].contains(",")
                ? Arrays.asList(acceptTypes[0].split(","))
                : Arrays.asList(acceptTypes);

        MimeTypeMap mtm = MimeTypeMap.getSingleton();

        for (String acceptedType : acceptedTypes)
        {
            if (acceptedType != null && acceptedType.trim().startsWith(".")) {
                String mimeType = mtm.getMimeTypeFromExtension(acceptedType.trim().substring(1, acceptedType.trim().length()));
                if (mimeType != null && !validTypes.contains(mimeType)) {
                    validTypes.add(mimeType);
                }
            } else if (mtm.getExtensionFromMimeType(acceptedType) != null && !validTypes.contains(acceptedType)) {
                validTypes.add(acceptedType);
            }
        }

        return validTypes;
    }

}
