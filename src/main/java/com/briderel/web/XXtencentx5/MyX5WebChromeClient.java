/*
 * Connects a web view's page events to the hosting activity: fullscreen video, loading progress,
 * page title, media permissions and file uploads. For uploads, a chooser entry point stores the
 * page's callback and starts a picker or capture activity; when the result comes back, the
 * activity must call mUploadMessage or mUploadMessageForAndroid5, which hand the URIs to the page
 * and clear the callback. Capture requests record a save path and content URI that the result
 * handler reuses. Entering fullscreen saves the window's system UI flags so that leaving
 * fullscreen can restore them.
 */
package com.briderel.web.XXtencentx5;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.briderel.R;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.web.Activity_WebView;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.evrivex.util.FileProvider7;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyX5WebChromeClient extends WebChromeClient {

	/**
	 * Pending callback for the single-URI chooser; it is non-null only between opening a chooser
	 * and delivering its result.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending callback for the URI-array chooser; it is cleared after each delivery so a later
	 * result cannot reach a page that has already been answered.
	 */
	private ValueCallback<Uri[]> mUploadMessageForAndroid5;

	static public int FILECHOOSER_RESULTCODE = 1;
	static public int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

	private View mXCustomView;
	private IX5WebChromeClient.CustomViewCallback mXCustomViewCallback;
	private View mXProgressVideo;

	private IX5WebPageView mIWebPageView;

	private Activity_WebView mActivity;
	/**
	 * System UI flags saved when fullscreen starts, so onHideCustomView can put them back.
	 */
	int SystemUiVisibility = 0;

	public MyX5WebChromeClient(IX5WebPageView iWebPageView) {
		super();
		mIWebPageView = iWebPageView;
		// The cast means the page view passed in must be an Activity_WebView, or construction
		// throws ClassCastException.
		mActivity = (Activity_WebView) mIWebPageView;
	}

	@Override
	public void onShowCustomView(View view,
			IX5WebChromeClient.CustomViewCallback callback) {

		mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mIWebPageView.hindWebView();
		// Only one fullscreen view at a time: a second request is dismissed through its own
		// callback. The orientation and hidden web view from the lines above stay in effect.
		if (mXCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}

		mIWebPageView.fullViewAddView(view);
		this.mXCustomView = view;
		this.mXCustomViewCallback = callback;
		mIWebPageView.showVideoFullView();

		// Must be read before the next statement replaces the flags, or the original state is
		// lost.
		SystemUiVisibility = mActivity.getWindow().getDecorView()
				.getSystemUiVisibility();

		mActivity.getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE
								| View.SYSTEM_UI_FLAG_FULLSCREEN);
		mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public void onHideCustomView() {
		// With no fullscreen view there is nothing to undo, and mXCustomViewCallback may not
		// belong to a live view.
		if (mXCustomView == null)
			return;

		mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mXCustomView.setVisibility(View.GONE);

		if (mIWebPageView.getVideoFullView() != null)
			mIWebPageView.getVideoFullView().removeView(mXCustomView);

		mXCustomView = null;

		mIWebPageView.hindVideoFullView();

		mXCustomViewCallback.onCustomViewHidden();

		mIWebPageView.showWebView();

		mActivity.getWindow().getDecorView()
				.setSystemUiVisibility(SystemUiVisibility);

		mIWebPageView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public View getVideoLoadingProgressView() {

		// Fetched from the page view once and then cached for later calls.
		if (mXProgressVideo == null) {
			mXProgressVideo = mIWebPageView.getVideoLoadingProgressView();
		}

		return mXProgressVideo;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		mIWebPageView.startProgress(progress);
	}

	public boolean inCustomView() {
		return (mXCustomView != null);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		mIWebPageView.onReceivedTitle(view, title);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		openFileChooserImpl(uploadMsg, acceptType, capture);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooserImpl(uploadMsg, null, null);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooserImpl(uploadMsg, acceptType, null);
	}

	private List<String> extractValidMimeTypes(String[] accept) {

		List<String> validTypes = new ArrayList<String>();

		List<String> acceptTypes = Arrays.asList(accept);

		// Handles a single comma-joined string. For example, {"image/png,.jpg"} becomes
		// "image/png" and ".jpg".
		if (accept.length == 1 && accept[0].contains(",")) {
			// 传来的只有一个类型，并且是用逗号隔开的。
			acceptTypes = Arrays.asList(accept[0].split(","));
		}

		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String type;
		for (String acceptType : acceptTypes) {
			// An entry starting with a dot is an extension, so it is mapped to its MIME type. Any
			// other entry is kept as given only if the map knows an extension for it. Unknown
			// entries and duplicates are dropped.
			if (acceptType != null && acceptType.trim().startsWith(".")) {
				type = mimeTypeMap.getMimeTypeFromExtension(acceptType.trim()
						.substring(1, acceptType.trim().length()));
				if (type != null && !validTypes.contains(type)) {
					validTypes.add(type);
				}
			} else {
				type = mimeTypeMap.getExtensionFromMimeType(acceptType);
				if (type != null && !validTypes.contains(acceptType)) {
					validTypes.add(acceptType);
				}
			}
		}
		return validTypes;
	}

	@Override
	public boolean onShowFileChooser(WebView webView,
			final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {

		super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		openFileChooserImplForAndroid5(filePathCallback, fileChooserParams);
		// Returning true tells the web view that this client will deliver the result through
		// filePathCallback.
		return true;
	}

	private void openFileChooserImpl(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		if (acceptType != null && acceptType.length() > 0) {
			i.setType(acceptType);
		} else {
			i.setType("*/*");
		}

		mIWebPageView.startFileChooserForResult(
				Intent.createChooser(i, "文件选择"), Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE);

	}

	/**
	 * Creates the temporary directory if needed on every call, so callers always get a usable
	 * directory.
	 */
	public static String get_home_tmp_save() {
		String home_tmp_save = Application_hnszjc.getHelper()
				.getHome_tmp_save();

		FileUtilities.Dir_CreateFromDirName(home_tmp_save);
		return home_tmp_save;
	}

	String m_pathSave;
	Uri m_pathSave_URI;

	/**
	 * Type 1 gives an .amr file and type 2 an .mp4 file; any other value gives a .jpg file. At
	 * millis 12345, type 2 yields "video12345.mp4". The path is stored in m_pathSave for the
	 * result handler.
	 */
	private File createSaveFile(int type) {
		String fileName;
		switch (type) {
		default:
			fileName = "img" + System.currentTimeMillis() + ".jpg";
			break;
		case 1:
			fileName = "audio" + System.currentTimeMillis() + ".amr";
			break;
		case 2:
			fileName = "video" + System.currentTimeMillis() + ".mp4";
			break;
		}

		m_pathSave = FileUtilities.PathConcat(get_home_tmp_save(), fileName);

		File outputFile = new File(m_pathSave);

		// Removes any leftover file with the same name so the capture app writes a fresh one.
		if (outputFile.exists())
			outputFile.delete();

		Log2.d(Log2.tag, "保存路径：" + m_pathSave);
		outputFile.setWritable(true);
		return outputFile;
	}

	private void LaunchActivity(int type) {

		Intent intent = null;
		File outputFile = createSaveFile(type);

		// This content URI is both the capture target and the value reported to the page when the
		// capture app returns no data.
		m_pathSave_URI = FileProvider7.getUriForFile(mActivity, outputFile);

		switch (type) {
		default:// 照片
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());// 保存的格式

			break;
		case 1:// 音频录制
			intent = new Intent();
			intent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

			break;
		case 2:// 视频录制
			String VIDEO_SIZE_LIMIT = Application_helper.getProfileString(
					mActivity, "VIDEO_SIZE_LIMIT", "300");
			String VIDEO_DURATION_LIMIT = Application_helper.getProfileString(
					mActivity, "VIDEO_DURATION_LIMIT", "300");
			String VIDEO_QUALITY = Application_helper.getProfileString(
					mActivity, "VIDEO_QUALITY", "0");

			// The limits come from profile strings that default to "300", "300" and "0". A
			// non-numeric value makes parseInt throw.
			int VIDEO_SIZE_LIMIT_INT = Integer.parseInt(VIDEO_SIZE_LIMIT);
			int VIDEO_DURATION_LIMIT_INT = Integer
					.parseInt(VIDEO_DURATION_LIMIT);
			int VIDEO_QUALITY_INT = Integer.parseInt(VIDEO_QUALITY);

			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, VIDEO_QUALITY_INT); // 画质
			// A limit of 300 gives 300 * 1024 * 1024L = 314572800 bytes. The first multiplication
			// is done in int, and only the last one is long.
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_SIZE_LIMIT_INT
					* 1024 * 1024L); // 视频大小(?M)
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
					VIDEO_DURATION_LIMIT_INT); // 视频录制时间
			break;
		}

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // 添加这一句表示对目标应用临时授权该Uri所代表的文件
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_pathSave_URI);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);

		// Started with the file-save request code, which mUploadMessageForAndroid5 checks to take
		// its capture branch.
		mActivity.startActivityForResult(intent, Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5);

	}

	private void openFileChooserImplForAndroid5(
			ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {

		mUploadMessageForAndroid5 = uploadMsg;

		if (fileChooserParams.isCaptureEnabled()) {

			String[] mimeTypes_Arr = fileChooserParams.getAcceptTypes();
			int media_type = 0;
			if (mimeTypes_Arr.length > 0) {
				if (mimeTypes_Arr[0].indexOf("video") >= 0) {
					media_type = 2;
				} else if (mimeTypes_Arr[0].indexOf("audio") >= 0) {
					media_type = 1;
				} else {
					// 如果既不是生成录音，也不是生成视频，则识别为生成相片
					media_type = 0;
				}
			} else {
				// 如果既不是生成录音，也不是生成视频，则识别为生成相片
				media_type = 0;
			}

			LaunchActivity(media_type);

			return;
		}

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);

		if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String[] acceptTypes = fileChooserParams.getAcceptTypes();
			
			// An empty first entry counts as no filter. One type is set directly; several are
			// passed as EXTRA_MIME_TYPES.
			if (acceptTypes == null || acceptTypes.length == 0 || acceptTypes[0].length() == 0)
				i.setType("*/*");
			else if (acceptTypes.length == 1) {
				i.setType(acceptTypes[0]);
			} else {
				i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
			}
			
		}

		String title = (String) fileChooserParams.getTitle();
		if (title == null || title.length() == 0)
			title = "请选择";
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, title);

		mIWebPageView.startFileChooserForResult(chooserIntent, Application_helper.REQUEST_CODE_FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
	}

	public void mUploadMessage(Intent intent, int resultCode) {

		if (null == mUploadMessage)
			return;
		// A missing intent or any result other than RESULT_OK reports null, so the page sees a
		// cancel.
		Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
				: intent.getData();
		mUploadMessage.onReceiveValue(result);
		mUploadMessage = null;

	}

	public void mUploadMessageForAndroid5(Intent intent, int resultCode,
			int requestCode2) {

		if (null == mUploadMessageForAndroid5)
			return;

		Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null
				: intent.getData();

		// Capture branch. If the app returned no URI, the pre-made output URI is used. Otherwise
		// the returned file is moved to m_pathSave unless it is already there, and the page still
		// gets m_pathSave_URI.
		if (requestCode2 == Application_helper.REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5
				&& resultCode == Activity.RESULT_OK) {
			if (result == null) {
				result = m_pathSave_URI;
			} else {
				// 处理拍摄视频和拍摄图片的缓存
				String path = FileProvider7.getAbsolutePath(mActivity, result);
				if (!path.equals(m_pathSave)) {
					// 如果缓存路径一致，则不必拷贝
					FileUtilities.File_Copy(path, m_pathSave);
					FileUtilities.delete(path);// 删除原来文件路径
				}

				result = m_pathSave_URI;
			}

		}

		// A single data URI wins. Otherwise a multi-select result comes from the clip data, so
		// picking three files gives an array of three. With neither, an empty array signals that
		// nothing was chosen.
		if (result != null) {

			mUploadMessageForAndroid5.onReceiveValue(new Uri[] { result });

		} else {

			if (intent == null || intent.getClipData() == null) {
				mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
			} else {
				Uri[] uris = new Uri[intent.getClipData().getItemCount()];
				for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
					ClipData.Item item = intent.getClipData().getItemAt(i);
					uris[i] = item.getUri();
				}
				mUploadMessageForAndroid5.onReceiveValue(uris);
			}

		}
		mUploadMessageForAndroid5 = null;

	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		// Falls back to the bundled video icon when the web view supplies no poster.
		if (super.getDefaultVideoPoster() == null) {
			return BitmapFactory.decodeResource(mActivity.getResources(),
					R.drawable.by_icon_video);

		} else {
			return super.getDefaultVideoPoster();
		}

	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		super.onPermissionRequest(request);
		// only the app's own pages (file:) get camera and microphone
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "file".equals(request.getOrigin().getScheme())) {
			request.grant(request.getResources());
		}
	}
}
