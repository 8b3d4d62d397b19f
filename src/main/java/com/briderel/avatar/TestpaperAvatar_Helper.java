/*
 * Lets the H5 page obtain a square avatar image. It offers a choice between the photo album and
 * the camera, runs the chosen activity and passes the picture through the system crop activity. It
 * then returns the cropped picture as a base64 data URI inside the original request message. start
 * stores the request and shows the choice, and start_selectPicture or start_takePicture launch an
 * activity for a result. request_process must receive each activity result and either chains into
 * avatar_startCutPicture, returning null, or produces the final JSON reply. bBusy and
 * m_briderel_message are shared across these calls, so only one request is served at a time.
 */
package com.briderel.avatar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.view.AlertView;
import com.briderel.view.callback.OnItemClickListener;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.ImageUtils;

import java.io.File;
import java.io.IOException;

public class TestpaperAvatar_Helper {

    /**
     * The request being served; every reply, success or error, is written into this object.
     */
    BRIDEREL_Message.briderel_message m_briderel_message;

    public Uri m_uriCutPicture = null;
    Uri m_uriTakePicture;
    String m_strPath;
    /**
     * Set once a picker or camera activity is launched. It is cleared when request_process reaches
     * its end or when the crop launch fails, and while it is true, start refuses new requests.
     */
    boolean bBusy = false;

    Activity m_context = null;
    public TestpaperAvatar_Helper(Activity context)
    {
        m_context = context;
        init();
    }

    // 请求处理
    public String request_process(int requestCode, int resultCode, Intent data)
    {
        // Returns null while the flow continues (a crop was launched), and also when the request
        // code matches no branch. Otherwise it returns the request message as JSON, with strStatus
        // "ERR" and strError set on failure.
        String strResult = null;
        // Any non-OK result, such as the user cancelling, ends the flow whatever step it came
        // from; the result code appears both in a toast and in the error.
        if ( resultCode != Activity.RESULT_OK )
        {
            String strMessage = "resultCode:"+resultCode;
            Toast.makeText(m_context, strMessage, Toast.LENGTH_SHORT).show();
            m_briderel_message.strStatus = "ERR";
            m_briderel_message.strError = strMessage;
            strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);

        }
        else if (requestCode == Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_TAKE_PICTURE) // 拍照
        {
            // start_takePicture deleted any earlier file at this path before launching, so its
            // existence here means the camera wrote a new photo.
            File file = new File(avatar_get_takepicture_path());

            if(file.exists())
            {
                // Crops through the same URI the camera was given, which is a FileProvider URI on
                // Android 7 and later.
                avatar_startCutPicture(m_uriTakePicture);
                return null;
            }
            m_briderel_message.strStatus = "ERR";
            m_briderel_message.strError = "文件不存在！";
            strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
        }
        else if (requestCode == Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_LOAD_IMAGE) // 相册选图
        {
            Uri uriLoadPicture = null;
            File file;
            m_strPath = null;
            if (data != null)
            {
                // Content URIs are resolved to a file path through the media store; anything else
                // is treated as a file URI with its scheme stripped.
                if(data.getDataString().contains("content"))
                    m_strPath = getRealPathFromURI(data.getData());
                else
                    m_strPath = data.getDataString().replace("file://","");

                file = new File(m_strPath);

                //图片分享
                uriLoadPicture = null;
                //7.0以上版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android 7, the file is wrapped in a FileProvider URI under the
                    // application ID plus ".provider" authority, so the crop activity can read it.
                    uriLoadPicture = FileProvider.getUriForFile(m_context,
                            Application_hnszjc.getHelper().getApplicationID() + ".provider", file);
                } else {
                    uriLoadPicture = Uri.fromFile(file);
                }
            }

            // Null only when the picker returned no Intent.
            if (uriLoadPicture != null)
            {
                avatar_startCutPicture(uriLoadPicture);
                return null;
            }
            else
            {
                m_briderel_message.strStatus = "ERR";
                m_briderel_message.strError = "AVATAR_LOAD_IMAGE error："+m_strPath;
                strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
            }
        }
        else if (requestCode == Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_CUT_PICTURE && data != null) { // 裁剪
            try {
                //获得切图后的文件
                m_strPath = avatar_get_cutpicture_path();
                // The crop activity was told to write here through EXTRA_OUTPUT. The file was
                // created empty before the crop, so the length check below treats a crop that
                // wrote nothing as missing.
                File file = new File(m_strPath);

                //显示头像
                if( file.exists() && file.length() > 0)
                {
                    Toast.makeText(m_context,"OK！",Toast.LENGTH_SHORT).show();

                    String filename = FileUtilities.Name_FromPath(m_strPath);
                    m_briderel_message.args.put("file",filename);
                    BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);

                    String strThumbnailPath = m_strPath;
                    String strMaxHeight = BRIDEREL_Message.argValueFromMessage(m_briderel_message, "maxheight");
                    String strMaxWidth = BRIDEREL_Message.argValueFromMessage(m_briderel_message, "maxwidth");
                    String strMaxSizeKB = BRIDEREL_Message.argValueFromMessage(m_briderel_message, "maxsizeKB");

                    // Defaults come from BRIDEREL_Message, and each argument overrides one of
                    // them. A non-numeric value throws NumberFormatException, which the catch
                    // below turns into an ERR reply.
                    int nMaxWidth = BRIDEREL_Message.thumbnailMaxWidth;
                    int nMaxHeight = BRIDEREL_Message.thumbnailMaxHeight;
                    int nMaxSizeKB = BRIDEREL_Message.thumbnailMaxSize;

                    // 处理缩略图参数
                    if(strMaxWidth != null && strMaxWidth.length() > 0)
                    {
                        nMaxWidth = Integer.parseInt(strMaxWidth);
                    }
                    if(strMaxHeight != null && strMaxHeight.length() > 0)
                    {
                        nMaxHeight = Integer.parseInt(strMaxHeight);
                    }
                    if(strMaxSizeKB != null && strMaxSizeKB.length() > 0)
                    {
                        nMaxSizeKB = Integer.parseInt(strMaxSizeKB);
                    }

                    // 生成缩略图
                    String strImage = null;
                    // Only "maxwidth" switches to a thumbnail; maxheight or maxsizeKB alone are
                    // parsed, but the full file is read. With maxwidth "200" and no other limits,
                    // the thumbnail call gets 200 plus the default height and size.
                    if(strMaxWidth == null || strMaxWidth.length() <= 0)
                    {
                        strImage = ImageUtils.readBase64FromFile(strThumbnailPath);
                    }
                    else
                    {
                        strImage = ImageUtils.readThumbnailBase64FromFile(strThumbnailPath,nMaxWidth,nMaxHeight,nMaxSizeKB);
                    }
                    if(strImage == null)
                    {
                        m_briderel_message.strStatus = "ERR";
                        m_briderel_message.strError = "获取缩略图失败："+strThumbnailPath;
                    }
                    else
                    {
                        // The prefix names JPEG because the crop asked for JPEG output.
                        m_briderel_message.args.put("result","data:image/jpeg;base64,"+strImage);
                    }
                    strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
                }
                else
                {
                    Toast.makeText(m_context,"文件不存在！",Toast.LENGTH_SHORT).show();

                    m_briderel_message.strStatus = "ERR";
                    m_briderel_message.strError = "文件不存在！";
                    strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
                }
            } catch (Exception e) {
                e.printStackTrace();

                m_briderel_message.strStatus = "ERR";
                m_briderel_message.strError = e.toString();
                strResult = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
            }
        }

        // Paths that returned null above skip this line, so the flag stays set while a crop is
        // pending.
        bBusy = false;
        return strResult;
    }

    /**
     * Falls back to the URI's own path when the resolver returns no cursor; otherwise it reads the
     * media DATA column of the first row.
     */
    public String getRealPathFromURI(Uri uri)
    {
        ContentResolver contentResolver = m_context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null)
            return uri.getPath();
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String strPath = cursor.getString(idx);
        cursor.close();
        return strPath;
    }

    /**
     * The busy flag is set only after the launch succeeds; a launch failure is swallowed and
     * leaves the helper free.
     */
    public void start_selectPicture()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_LOAD_IMAGE);
            bBusy = true;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Any previous photo is deleted first, so request_process can tell from the file's existence
     * whether this capture produced one.
     */
    public void start_takePicture(){
        try {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            m_strPath = avatar_get_takepicture_path();
            File file = new File(m_strPath);

            //如果存在则删除
            if (file.exists())
            {
                file.delete();
            }

            //指定照片的保存路径
            Uri imageUri = Uri.fromFile(file);

            //图片分享
            //7.0以上版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7, a FileProvider URI replaces the file URI built above. This URI
                // is kept in m_uriTakePicture for the crop step.
                imageUri = FileProvider.getUriForFile(m_context,
                        Application_hnszjc.getHelper().getApplicationID() + ".provider", file);
            }

            m_uriTakePicture = imageUri;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//指定名称和目录

            m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_TAKE_PICTURE);
            bBusy = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false without storing the request when an earlier one is still in progress. In that
     * case the error is set on the new message and only shown in a toast, not posted. Otherwise it
     * returns true at once, before the user picks anything.
     */
    public boolean start(BRIDEREL_Message.briderel_message briderel_message)
    {
        if(bBusy)
        {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "上次请求未处理完";
            Toast.makeText(m_context,briderel_message.strError,Toast.LENGTH_SHORT).show();
            return false;
        }

        m_briderel_message = briderel_message;
        new AlertView(null, null, "取消", null,
                new String[]{"从手机相册选择", "拍照"},
                m_context,
                AlertView.Style.ActionSheet, new OnItemClickListener(){
            @Override
            public void onItemClick(Object o,int position){
                // Position 0 is the album and 1 the camera, matching the order of the item array;
                // any other position launches nothing and leaves bBusy false.
                if (position == 0)
                {
                    start_selectPicture();
                }
                else if (position == 1)
                {
                    start_takePicture();
                }
            }
        }).show();

        return true;
    }

    /**
     * Called by the constructor; it clears both picture URIs but not bBusy or the stored request.
     */
    public void init()
    {
        m_uriCutPicture = null;
        m_uriTakePicture = null;
    }

    /**
     * 裁剪图片
     *
     * @param data 原始图片
     */
    private void avatar_startCutPicture(Uri data) {
        // Output goes to a fresh empty file at a fixed path, replacing the previous crop. A plain
        // file URI is used for it, even on Android 7 and later.
        try {

            //输出文件
            File file = new File(avatar_get_cutpicture_path());

            //删除原有
            if (file.exists())
                file.delete();

            //创建文件
            file.createNewFile();

            //文件路径
            m_uriCutPicture = Uri.fromFile(file);

            Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(data, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Asks for a 1:1 crop scaled to 480 by 480 pixels, written as JPEG to the output file
            // rather than returned in the Intent.
            intent.putExtra("crop", "true");

            // aspectX aspectY 是宽高的比例，这里设置正方形
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            //设置要裁剪的宽高
            intent.putExtra("outputX", 480);
            intent.putExtra("outputY", 480);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriCutPicture);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", false); // no face detection 返回true不需要人脸识别
            intent.putExtra("return-data", false);

            m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_AVATAR_CUT_PICTURE);
        } catch (Exception e) {
            // On failure the busy flag is cleared, but request_process has already returned null
            // for this step, so the request gets no reply.
            e.printStackTrace();
            bBusy = false;
        }
    }

    /**
     * A temporary folder under the module's private home. The photo and crop paths below are fixed
     * names in it, so each request overwrites the files of the one before.
     */
    String avatar_get_dir_tmp()
    {
        String strPath = FileUtilities.PathConcat(Application_hnszjc.getHelper().getHome_module_private(), "tmp");
        FileUtilities.Dir_CreateFromDirName(strPath);
        return strPath;
    }

    String avatar_get_takepicture_path()
    {
        return FileUtilities.PathConcat(avatar_get_dir_tmp(),"avatar_TP.jpg");
    }
    String avatar_get_cutpicture_path()
    {
        return FileUtilities.PathConcat(avatar_get_dir_tmp(),"avatar_CUT.jpg");
    }
}
