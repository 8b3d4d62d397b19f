package com.evrivex.takePicture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briderel.app.Application_hnszjc;
import com.evrivex.util.FileUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the system camera for one capture at a time. bBusy blocks a second request until
 * request_process has handled the result.
 */
public class TakePicture_Helper
{
    boolean bBusy = false;
    Uri m_uriTakePicture = null;
    Activity m_context = null;

    String m_strFilePath = null;
    Map<String, String> mapFileID2Path = new HashMap<>();


    public TakePicture_Helper(Activity context)
    {
        m_context = context;
        init();
    }


    public void takePicture(String strFileID)
    {
        if (bBusy == true)
        {
            Toast.makeText(m_context, "上次请求未处理完！", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The output file is "<strFileID>.jpg" in the module's tmp directory. A null strFileID
            // gives "takePicture.jpg", so those captures overwrite each other.
            m_strFilePath = get_takepicture_path(strFileID);
            File outImage = new File(m_strFilePath);
            // Any old file is deleted first, so the exists-and-non-empty check in request_process
            // only passes for a new capture.
            if (outImage.exists()) outImage.delete();

            //Android 7.0以上uri不再是原来的文件路径
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                m_uriTakePicture = FileProvider.getUriForFile(m_context, Application_hnszjc.getHelper().getApplicationID()+".provider", outImage);
            }else
                {
                m_uriTakePicture = Uri.fromFile(outImage);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriTakePicture);

            m_context.startActivityForResult(intent, CR_RESULT_PICTURE);

            // bBusy is set only after startActivityForResult returns. If any earlier step throws,
            // the flag stays false and a new request is accepted.
            bBusy = true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    //会调用这里来进行拍照[请求][处理]
    public static final int CR_RESULT_PICTURE = 567;
    public void request_process(int requestCode, int resultCode, Intent data)
    {
        // Any non-OK result clears bBusy, whatever the requestCode.
        if (resultCode != Activity.RESULT_OK)
        {
            bBusy = false;
            return;
        }

        if (requestCode == CR_RESULT_PICTURE)
        {
            try
            {
                File outImage = new File(m_strFilePath);
                if (outImage.exists() && outImage.length() > 0)
                {
                    Toast.makeText(m_context, "OK！", Toast.LENGTH_SHORT).show();
                }else
                    {
                        Toast.makeText(m_context, "文件不存在！", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        bBusy = false;
    }


    public void init()
    {
        m_uriTakePicture = null;
    }


    static String get_dir_tmp()
    {
        String strDir = FileUtilities.PathConcat(Application_hnszjc.getHelper().getHome_module_private(), "tmp");
        FileUtilities.Dir_CreateFromDirName(strDir);
        return strDir;
    }

    String get_takepicture_path(String strFileID)
    {
        String strFileName = "takePicture.jpg";
        if (strFileID != null)
        {
            strFileName = strFileID + ".jpg";
        }

        String strFilePath = FileUtilities.PathConcat(get_dir_tmp(), strFileName);
        // A null strFileID is stored under a null key, which HashMap permits.
        mapFileID2Path.put(strFileID, strFilePath);
        return strFilePath;
    }





}
