/*
 * Backs a web page's test-paper scanning requests: it captures photos with the camera, keeps them
 * in one directory per paper name, and lists, reads, deletes, QR-decodes and uploads them. Every
 * handler takes a briderel_message and writes its status, error and args back into it. Synchronous
 * handlers fill the message in place. The camera, QR and upload handlers finish later and report
 * through request_process, a background task, or the FileUploadInterface callbacks, which post to
 * the page with PostMessageToH5. All paths from the page go through get_dir_testpaper and
 * isInsideDir, so each file stays inside the testpaper home directory.
 */
package com.briderel.testpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.briderel.R;
import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_Message.briderel_message;
import com.briderel.app.BRIDEREL_Message.briderel_message_arrayItem;
import com.evrivex.FileUpload.FileUploadInterface;
import com.evrivex.FileUpload.FileUploadTask;
import com.evrivex.FileUpload.FileUploadTaskManager;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Log2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import static com.briderel.app.Application_helper.m_taguzuz;
import static com.briderel.app.BRIDEREL_Message.JSONStringFromMessage;
import static com.briderel.app.BRIDEREL_Message.JSONStringFromValue;
import static com.briderel.app.BRIDEREL_Message.argValueFromMessage;
import static com.briderel.app.BRIDEREL_MessageProcess.PostMessageToH5;
import static com.evrivex.util.FileUtilities.Dir_FromPath;
import static com.evrivex.util.FileUtilities.FileList_Get;
import static com.evrivex.util.FileUtilities.Name_FromPath;
import static com.evrivex.util.FileUtilities.PathConcat;
import static com.evrivex.util.ImageUtils.compressImageToKB;
import static com.evrivex.util.ImageUtils.readBase64FromFile;
import static com.evrivex.util.ImageUtils.readFromFile;
import static com.evrivex.util.ImageUtils.readThumbnailBase64FromFile;
import static com.evrivex.util.ImageUtils.saveJPGE_After;
import static com.evrivex.util.ImageUtils.zoomBitmap_maxWH;

/**
 * One instance serves one Activity. It holds the in-flight camera request in fields, and it acts
 * as the upload callback for every task it adds to the shared FileUploadTaskManager.
 */
public class TestpaperScan_Helper implements FileUploadInterface {
    /**
     * Set true only once the camera activity has been started, and cleared in request_process
     * whatever the outcome, so only one capture runs at a time.
     */
    boolean bBusy = false;
    /**
     * Message of the pending camera request; request_process writes into it, so takePicture must
     * have run first.
     */
    briderel_message m_briderel_message;
    Uri m_uriTakePicture= null;
    Activity m_context;
    /**
     * Target file for the pending capture, shared between takePicture and request_process.
     */
    String m_strFilePath=null;
    Map<String, String> m_mapFileID2Path = new HashMap<>();
    FileUploadTaskManager m_FileUploadTaskManager;
    public TestpaperScan_Helper(Activity context, FileUploadTaskManager fileUploadTaskManager){
        m_FileUploadTaskManager = fileUploadTaskManager;
        m_context =context;
        init();
    }
    //拍照
    public boolean takePicture(briderel_message briderel_message)
    {
        // A second request while a capture is pending is rejected and reported to the user, and
        // the earlier message stays untouched.
        if (bBusy)
        {
            briderel_message.strStatus = "ERR";
            briderel_message.strError ="上次请求未处理完";
            Toast.makeText(m_context,briderel_message.strError, Toast.LENGTH_SHORT).show();
            return false;
        }
        m_briderel_message = briderel_message;
        String filePrefix = argValueFromMessage(m_briderel_message, "filePrefix");
        // The page's "name" picks the paper's subdirectory and "filePrefix" starts the file name.
        // Null means the name resolved outside the testpaper home.
        String strFilePath = get_takepicture_path(argValueFromMessage(m_briderel_message, "name"),filePrefix);
        if (strFilePath == null) {
            m_briderel_message.strStatus = "ERR";
            m_briderel_message.strError = "路径无效";
            return false;
        }
        Log2.w(m_taguzuz,"开始扫描：" + strFilePath);

        Intent intent;
        try {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            m_strFilePath = strFilePath;
            File f=new File(strFilePath);
            // An old file at this path is removed so that the existence and length check in
            // request_process reflects only what the camera writes now.
            if(f.exists())
                f.delete();
            Uri uriTakePicture = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uriTakePicture = FileProvider.getUriForFile(m_context,Application_hnszjc.getHelper().getApplicationID() +".provider", f);
            } else {
                uriTakePicture = Uri.fromFile(f);
            }
            m_uriTakePicture = uriTakePicture;
            // The camera writes the full image to this Uri, which is why request_process reads the
            // file from m_strFilePath and never uses the returned Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriTakePicture);
            m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_SCAN);

            // Busy is set only after the activity starts, so an exception above leaves the helper
            // free for another try.
            bBusy = true;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            m_briderel_message.strStatus="ERR";
            m_briderel_message.strError = ex.toString();
            return false;
        }
    }
    //摄像结果
    public String request_process(int requestCode, int resultCode, Intent data){
        String result = null;
        if (resultCode != Activity.RESULT_OK)
        {
            String strError = "resultCode:" + resultCode;
            Toast.makeText(m_context, strError, Toast.LENGTH_SHORT).show();
            m_briderel_message.strStatus="ERR";
            m_briderel_message.strError=strError;
            result =JSONStringFromMessage(m_briderel_message,true);
        }
        else if (requestCode == Application_helper.REQUEST_CODE_TESTPAPER_SCAN) {
            try {
                File fileResult = new File(m_strFilePath);
                Log2.w(m_taguzuz,"扫描返回：" + m_strFilePath);
                // A missing or zero-length file means the camera app saved nothing to the Uri.
                if(fileResult.exists()==false || fileResult.length()<=0){
                    Toast.makeText(m_context, "文件不存在！", Toast.LENGTH_SHORT).show();
                    m_briderel_message.strStatus="ERR";
                    m_briderel_message.strError="文件不存在！";
                    result =JSONStringFromMessage(m_briderel_message,true);
                }else {
                    Toast.makeText(m_context, "OK！", Toast.LENGTH_SHORT).show();
                    String strName = Name_FromPath(m_strFilePath);

                    //对原文件进行大小缩放
                    String strMaxHeight = argValueFromMessage(m_briderel_message,"maxheight");
                    String strMaxWidth = argValueFromMessage(m_briderel_message,"maxwidth");
                    String strMaxSize = argValueFromMessage(m_briderel_message,"maxsizeKB");
                    // Defaults come from BRIDEREL_Message, and each is replaced only by a
                    // non-empty arg; a non-numeric arg throws and is reported through the catch
                    // below.
                    int maxWidth = BRIDEREL_Message.scanFileMaxWidth;
                    int maxHeight = BRIDEREL_Message.scanFileMaxHeight;
                    int maxSizeKB = BRIDEREL_Message.scanFileMaxSize;
                    if (strMaxWidth != null && strMaxWidth.length() > 0)
                        maxWidth = Integer.parseInt(strMaxWidth);
                    if (strMaxHeight != null && strMaxHeight.length() > 0)
                        maxHeight = Integer.parseInt(strMaxHeight);
                    if (strMaxSize != null && strMaxSize.length() > 0)
                        maxSizeKB = Integer.parseInt(strMaxSize);
                    // Resizing runs only when maxwidth is given; maxheight or maxsizeKB alone
                    // change nothing. For example, maxwidth "1024" scales the image to fit 1024 by
                    // the height limit, compresses it to the KB limit, and overwrites the original
                    // file at the same path.
                    if (strMaxWidth != null && strMaxWidth.length() > 0) {
                        Bitmap bitmap = readFromFile(m_strFilePath);
                        if(bitmap!=null) {
                            bitmap = zoomBitmap_maxWH(bitmap, maxWidth, maxHeight);
                            bitmap = compressImageToKB(bitmap, maxSizeKB);
                            FileUtilities.delete(m_strFilePath);
                            saveJPGE_After(bitmap, m_strFilePath);
                        }
                    }

                    // The page gets the directory and bare file name back, which it later passes
                    // as "name"/"file" to the read, delete, QR and upload handlers.
                    m_briderel_message.args.put("dir",Dir_FromPath(m_strFilePath));
                    m_briderel_message.args.put("file",strName);

                    result =JSONStringFromMessage(m_briderel_message,true);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                m_briderel_message.strStatus="ERR";
                m_briderel_message.strError=ex.toString();
                result =JSONStringFromMessage(m_briderel_message,true);
            }
        }
        // Cleared on every path, including errors, so the next takePicture is accepted.
        bBusy = false;
        Log2.w(m_taguzuz,"扫描返回：" + result);
        return result;
    }
    /**
     * Drops the Uri of any earlier capture; the constructor calls it.
     */
    public void init(){
        m_uriTakePicture = null;
    }
    /**
     * Returns the "testpaper" directory under the app's temp home, creating it if needed; every
     * paper directory sits beneath it.
     */
    public static String get_home_testpaper(){
        String strDir = PathConcat(Application_hnszjc.getHelper().getHome_tmp() , "testpaper");
        FileUtilities.Dir_CreateFromDirName(strDir);
        return strDir;
    }
    /**
     * A null name yields the home itself. Otherwise the name is appended and the result is kept
     * only if it stays under the home, so a name like "../x" returns null. The directory is
     * created as a side effect, even for read-only requests.
     */
    public static String get_dir_testpaper(String strName){
        String strHome = get_home_testpaper();
        String strDir = strHome;
        if (strName != null) {
            strDir = PathConcat(strDir,strName);
            if (!isInsideDir(strHome, strDir))
                return null;
        }
        FileUtilities.Dir_CreateFromDirName(strDir);
        return strDir;
    }
    /**
     * Both paths are resolved with getCanonicalPath, which folds "..", "." and symlinks. A match
     * needs equality or a prefix that ends in a separator, so a sibling such as "testpaper2" is
     * not taken as inside "testpaper". An I/O failure counts as outside.
     */
    private static boolean isInsideDir(String strBase, String strPath){
        if (strBase == null || strPath == null)
            return false;
        try {
            String base = new File(strBase).getCanonicalPath();
            String path = new File(strPath).getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }
    /**
     * Process-wide counter appended to the timestamp so that names taken within the same second
     * still differ.
     */
    static int sno =1;
    /**
     * For prefix "p" and counter 3 the name is "p", the 14-digit yyyyMMddHHmmss time, "_3" and
     * ".jpg"; a null prefix adds nothing.
     */
    public static String get_takepicture_fileid(String filePrexfix){
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss_").format(new Date()) + sno  ;
        sno++;
        if (filePrexfix == null)
            filePrexfix = "";
        return filePrexfix + timeStamp + ".jpg";
    }
    public static String get_takepicture_path(String strName,String filePrexfix){
        String strDir = get_dir_testpaper(strName);
        if (strDir == null)
            return null;
        String strFilePath = get_takepicture_fileid(filePrexfix);
        strFilePath = PathConcat(strDir,strFilePath);
        // Checked again because the prefix comes from the page and could hold separators or "..".
        if (!isInsideDir(strDir, strFilePath))
            return null;
        return strFilePath;
    }
    /**
     * Lists the .jpg files of the named paper and splits them into "scanned" and "uploaded"
     * entries of arrayValue. A file counts as uploaded only when the status saved by the upload
     * callbacks is TASK_STATUS_FINISH; files with no saved status or any other status count as
     * scanned. The return is false on every path, as in the other synchronous handlers; only
     * handlers whose reply comes later return true.
     */
    public boolean testpaper_scanFiles(briderel_message briderel_message){
        String strTetpaperDir = get_dir_testpaper(argValueFromMessage(briderel_message,"name"));
        if (strTetpaperDir == null) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "路径无效";
            return false;
        }
        ArrayList<String> fileL = new ArrayList<>();

        FileList_Get(fileL,strTetpaperDir,"jpg",false,true,false);
        Log2.w(m_taguzuz,"testpaper_scanFiles：" + strTetpaperDir);
        briderel_message.arrayValue = new ArrayList<>();
        briderel_message_arrayItem aiScanned=new briderel_message_arrayItem();
        aiScanned.name="scanned";
        briderel_message_arrayItem aiUploaded=new briderel_message_arrayItem();
        aiUploaded.name="uploaded";
        // Both entries and "dir" are set before the emptiness check, so an empty directory still
        // returns two empty lists.
        briderel_message.args.put("dir",strTetpaperDir);
        briderel_message.arrayValue.add(aiScanned);
        briderel_message.arrayValue.add(aiUploaded);
        if (fileL.size()<=0)
            return false;
        for(int iFile = 0;iFile<fileL.size();iFile++){
            String strFilePath = fileL.get(iFile);
            FileUploadTask.TaskStatus taskStatus = FileUploadTaskManager.LoadTaskStatusFromFilePath(strFilePath);
            if (taskStatus != null) {
                if(taskStatus.m_taskStatus==FileUploadTask.TASK_STATUS_FINISH)
                    aiUploaded.values.add(Name_FromPath(strFilePath));
                else
                    aiScanned.values.add(Name_FromPath(strFilePath));
            } else {
                aiScanned.values.add(Name_FromPath(strFilePath));
            }

        }
        return false;
    }
    /**
     * Resolves the "file" arg inside the paper's directory and returns null when either the name
     * or the file escapes its base; every per-file handler starts here.
     */
    private String testpaper_getScanFilePath(briderel_message briderel_message){
        String strTetpaperDir = get_dir_testpaper(argValueFromMessage(briderel_message,"name"));
        if (strTetpaperDir == null)
            return null;
        String filePath = PathConcat(strTetpaperDir,argValueFromMessage(briderel_message,"file"));
        if (!isInsideDir(strTetpaperDir, filePath))
            return null;
        return filePath;
    }
    //读取扫描文件，指定maxwidth时返回缩略图，否则返回原图
    public boolean testpaper_scanFile(briderel_message briderel_message){
        String scanfilePath = testpaper_getScanFilePath(briderel_message);
        if (scanfilePath == null) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "路径无效";
            return false;
        }

        String strMaxHeight = argValueFromMessage(briderel_message,"maxheight");
        String strMaxWidth = argValueFromMessage(briderel_message,"maxwidth");
        String strMaxSize = argValueFromMessage(briderel_message,"maxsizeKB");
        int maxWidth = BRIDEREL_Message.thumbnailMaxWidth;
        int maxHeight = BRIDEREL_Message.thumbnailMaxHeight;
        int maxSizeKB = BRIDEREL_Message.thumbnailMaxSize;
        if (strMaxWidth != null && strMaxWidth.length() > 0)
            maxWidth = Integer.parseInt(strMaxWidth);
        if (strMaxHeight != null && strMaxHeight.length() > 0)
            maxHeight = Integer.parseInt(strMaxHeight);
        if (strMaxSize != null && strMaxSize.length() > 0)
            maxSizeKB = Integer.parseInt(strMaxSize);
        String strData = null;
        if (strMaxWidth != null && strMaxWidth.length() > 0) {
            strData = readThumbnailBase64FromFile(scanfilePath, maxWidth, maxHeight, maxSizeKB);
        }
        else {
            strData = readBase64FromFile(scanfilePath);
        }
        if(strData==null){
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "获取缩略图失败："  + scanfilePath;
        }else {
            briderel_message.args.put("result", "data:image/jpeg;base64," + strData);
        }
        return false;
    }
    /**
     * Deletes one scanned file after path validation; a file that does not exist is still reported
     * as success.
     */
    public boolean testpaper_scanDel(briderel_message briderel_message) {
        String scanfilePath = testpaper_getScanFilePath(briderel_message);
        if (scanfilePath == null) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "路径无效";
            return false;
        }
        FileUtilities.delete(scanfilePath);
        return false;
    }
    public boolean testpaper_scanDelAll(briderel_message briderel_message) {
        String testpaperName = argValueFromMessage(briderel_message,"name");
        // A null name would make get_dir_testpaper return the testpaper home itself, so clearing
        // would wipe every paper; the name is therefore required.
        if (testpaperName == null || testpaperName.length() == 0) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "危险操作，未指定试卷！";
        } else {
            String strDir = get_dir_testpaper(testpaperName);
            if (strDir == null) {
                briderel_message.strStatus = "ERR";
                briderel_message.strError = "路径无效";
            } else {
                // The directory is removed with its contents and then recreated empty, so later
                // listings still find it.
                FileUtilities.Dir_del(strDir);
                FileUtilities.Dir_Create(strDir);
            }
        }
        return false;
    }
    /**
     * Queues an upload of one scanned file to "url" and returns true, because progress and the
     * result arrive through the callbacks below. The message goes in as the callback parameter and
     * comes back as m_callbackPara.
     */
    public boolean testpaper_scanUpload(briderel_message briderel_message){
        String strName = argValueFromMessage(briderel_message,"name");
        String strURL = argValueFromMessage(briderel_message,"url");
        String filePath = testpaper_getScanFilePath(briderel_message);
        if (filePath == null) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "路径无效";
            return false;
        }

        Map<String, String> mapPara = new HashMap<String, String>();
        try {
            // "headers" is a JSON object string whose keys and string values become request
            // parameters. A missing or malformed value is ignored, and the map keeps whatever keys
            // were read before the failure.
            String headers = briderel_message.args.get("headers");
            JSONObject jsonObject = new JSONObject(headers);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext() ){
                String jsonKey = iterator.next();
                String value = jsonObject.getString(jsonKey);
                mapPara.put(jsonKey, value);
            }
        }
        catch (Exception ex){

        }
        m_FileUploadTaskManager.AddTask(strName,strURL,filePath,mapPara,this,briderel_message,true);
        return true;
    }
    /**
     * Shows a toast whose whole view is the inflated R.layout.toast layout.
     */
    public void showMyTosat() {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        //给toast设置布局
        View toastRoot = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(m_context);
        toast.setView(toastRoot);
        toast.show();
    }
    /**
     * Relies on the default toast view being a LinearLayout and inserts the image at index 1,
     * after its first child.
     */
    public void showToast2(Bitmap bmImage){
        Toast myToast = Toast.makeText(m_context, "这是一个有图片的吐司", Toast.LENGTH_LONG);
        ImageView image = new ImageView(m_context);
        image.setImageBitmap(bmImage);
        LinearLayout toastView = (LinearLayout)(myToast.getView());
        toastView.addView(image,1);
        myToast.show();
    }
    //依次在左上、右上、左下、右下四个角截取正方形区域识别二维码
    String QRCode_From_Image_testpaper(Bitmap bitmap,boolean bSave,String strFilePrefix){
        String sResult = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int border_half_x = width/16;
        int border_half_y = height/16;
        int border_half_x2 = width/9;
        int border_half_y2 = height/9;
        int minSize = width/2;
        int step = border_half_x;
        if(width>height){
            minSize = height/2;
            step = height/4;
        }else{
            minSize = width/2;
            step = width/4;
        }
        int iSave = 1;
        {
            int iTest = 1;

            int iTestMax = 1;
            for (int i = 0; i < iTest; i++) {
                int x = i * step;
                for (int j = 0; j < iTestMax; j++) {
                    int y = j * step;
                    Bitmap bitmap_corner = Bitmap.createBitmap(bitmap, x, y, minSize, minSize, null, false);
                    if(bSave && strFilePrefix != null){
                        // When saving is on, the crops are numbered in order from 1, for example
                        // prefix "_1.jpg" for the top-left crop.
                        String strSaveFile = strFilePrefix + "_" + iSave++ +".jpg";
                        saveJPGE_After(bitmap_corner,strSaveFile);
                    }
                    sResult = QRCode_From_Image(bitmap_corner);
                    if (sResult != null) {
                        return sResult;
                    }
                }
            }
        }
        {
            int iTest = 1;

            int iTestMax = 1;
            for (int i = 0; i < iTest; i++) {
                int x = width - i * step - minSize;
                for (int j = 0; j < iTestMax; j++) {
                    int y = j * step;
                    Bitmap bitmap_corner = Bitmap.createBitmap(bitmap, x, y, minSize, minSize, null, false);
                    if(bSave && strFilePrefix != null){
                        String strSaveFile = strFilePrefix + "_" + iSave++ +".jpg";
                        saveJPGE_After(bitmap_corner,strSaveFile);
                    }
                    sResult = QRCode_From_Image(bitmap_corner);
                    if (sResult != null) {
                        return sResult;
                    }
                }
            }
        }
        {
            int iTest = 1;

            int iTestMax = 1;
            for (int i = 0; i < iTest; i++) {
                int x = i * step;
                for (int j = 0; j < iTestMax; j++) {
                    int y = height - j * step - minSize;
                    Bitmap bitmap_corner = Bitmap.createBitmap(bitmap, x, y, minSize, minSize, null, false);
                    if(bSave && strFilePrefix != null){
                        String strSaveFile = strFilePrefix + "_" + iSave++ +".jpg";
                        saveJPGE_After(bitmap_corner,strSaveFile);
                    }
                    sResult = QRCode_From_Image(bitmap_corner);
                    if (sResult != null) {
                        return sResult;
                    }
                }
            }
        }
        {
            int iTest = 1;
            int iTestMax = 1;
            for (int i = 0; i < iTest; i++) {
                int x = width - i * step - minSize;
                for (int j = 0; j < iTestMax; j++) {
                    int y =  height - j * step - minSize;
                    Bitmap bitmap_corner = Bitmap.createBitmap(bitmap, x, y, minSize, minSize, null, false);
                    if(bSave && strFilePrefix != null){
                        String strSaveFile = strFilePrefix + "_" + iSave++ +".jpg";
                        saveJPGE_After(bitmap_corner,strSaveFile);
                    }
                    sResult = QRCode_From_Image(bitmap_corner);
                    if (sResult != null) {
                        return sResult;
                    }
                }
            }
        }
        return sResult;
    }

    /**
     * Copies the ARGB pixels into a width*height int array, builds a luminance source, binarizes
     * it with HybridBinarizer, and runs ZXing's QRCodeReader. Not-found, checksum and format
     * failures are printed and give null instead of throwing.
     */
    String QRCode_From_Image(Bitmap bitmap)
    {
        String sResult = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            Result result = reader.decode(binaryBitmap);
            sResult = result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return sResult;
    }

    /**
     * Only validates the path here; the decode runs on an AsyncTask, and its result is posted to
     * the page from there, so true means the reply comes later.
     */
    public boolean testpaper_scanQr(briderel_message briderel_message){
        String scanfilePath = testpaper_getScanFilePath(briderel_message);
        if (scanfilePath == null) {
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "路径无效";
            return false;
        }
        try {
            QrCodeAsyncTask task = new QrCodeAsyncTask();
            task.execute(briderel_message);
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
            briderel_message.strStatus = "ERR";
            briderel_message.strError = "失败：" + ex.toString();
            return false;
        }
    }

    /**
     * Decodes off the UI thread. It tries the four corner crops first and falls back to the whole
     * image when none decodes.
     */
    class QrCodeAsyncTask extends AsyncTask<briderel_message,Void,String> {

        @Override
        protected String doInBackground(briderel_message... briderel_messages) {
            briderel_message msg = briderel_messages[0];
            // The path is resolved again from the message, with the same rules as in
            // testpaper_scanQr.
            String filePath = testpaper_getScanFilePath(briderel_messages[0]);
            String result = null;
            try {
                Bitmap mybitmap = readFromFile(filePath);
                String myQr = QRCode_From_Image_testpaper(mybitmap,false,null);
                if(myQr==null)
                    myQr = QRCode_From_Image(mybitmap);
                result = myQr;
            }
            catch (Exception ex){
            }
            if (result == null){
                msg.strStatus = "ERR";
                msg.strError = "没有找到二维码";
            }
            else
            {
                msg.args.put("result",result);
            }
            // The reply is posted from the background thread itself; onPostExecute adds nothing.
            PostMessageToH5(msg);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }

    @Override
    public void onFileUploadConnecting(FileUploadTask fileUploadTask) {

    }

    /**
     * Each progress call posts a new "testpaper"/"progress" JSON with the file name, status and
     * byte counts instead of the original message, so the page can tell progress events from the
     * final reply.
     */
    @Override
    public void onFileUploadUploading(FileUploadTask fileUploadTask) {
        briderel_message briderel_message = (briderel_message)fileUploadTask.m_callbackPara;
        FileUploadTask.TaskStatus taskStatus = fileUploadTask.GetTaskStatus();

        {
            Map<String,String> body = new HashMap<>();
            body.put("name",briderel_message.args.get("name"));
            body.put("file",FileUtilities.Name_FromPath(fileUploadTask.m_filePath));
            body.put("type",""+taskStatus.m_taskStatus);
            body.put("total",""+ taskStatus.m_sizeFile);
            body.put("transferred",""+taskStatus.m_sizeProcessed);
            // The null fourth argument leaves out the context that the error events pass from the
            // original message.
            String strJSON = JSONStringFromValue("testpaper","progress",body,null,true);
            PostMessageToH5(strJSON);

        }
    }

    @Override
    public boolean OnIsStopRequired(FileUploadTask fileUploadTask) {
        return false;
    }

    /**
     * The final reply reuses the original request message with the status and sizes added. Saving
     * the task status afterwards is what lets testpaper_scanFiles list the file as uploaded.
     */
    @Override
    public void onFileUploadFinish(FileUploadTask fileUploadTask) {
        briderel_message briderel_message = (briderel_message)fileUploadTask.m_callbackPara;
        FileUploadTask.TaskStatus taskStatus = fileUploadTask.GetTaskStatus();

        {
            briderel_message.args.put("type",""+taskStatus.m_taskStatus);
            briderel_message.args.put("total",""+ taskStatus.m_sizeFile);
            briderel_message.args.put("transferred",""+taskStatus.m_sizeProcessed);
            PostMessageToH5(briderel_message);
        }
        m_FileUploadTaskManager.saveTaskStatus(fileUploadTask);
    }

    /**
     * A stopped upload is reported as a "testpaper"/"error" event carrying the request's context.
     * Its status is saved too, so the file stays under "scanned".
     */
    @Override
    public void onFileUploadStoped(FileUploadTask fileUploadTask) {
        briderel_message briderel_message = (briderel_message)fileUploadTask.m_callbackPara;
        FileUploadTask.TaskStatus taskStatus = fileUploadTask.GetTaskStatus();
        {
            Map<String,String> body = new HashMap<>();
            body.put("name",briderel_message.args.get("name"));
            body.put("file",FileUtilities.Name_FromPath(fileUploadTask.m_filePath));
            body.put("type",""+taskStatus.m_taskStatus);
            body.put("message","stopped.");
            String strJSON = JSONStringFromValue("testpaper","error",body,briderel_message.context,true);
            PostMessageToH5(strJSON);

        }
        m_FileUploadTaskManager.saveTaskStatus(fileUploadTask);
    }

    /**
     * Same as a stop, but the message is the task's last error as text ("null" when none was
     * recorded); the saved status keeps the file out of "uploaded".
     */
    @Override
    public void onFileUploadError(FileUploadTask fileUploadTask) {
        briderel_message briderel_message = (briderel_message)fileUploadTask.m_callbackPara;
        FileUploadTask.TaskStatus taskStatus = fileUploadTask.GetTaskStatus();
        {
            Map<String,String> body = new HashMap<>();
            body.put("name",briderel_message.args.get("name"));
            body.put("file",FileUtilities.Name_FromPath(fileUploadTask.m_filePath));
            body.put("type",""+taskStatus.m_taskStatus);
            body.put("message",""+fileUploadTask.m_lastError);
            String strJSON = JSONStringFromValue("testpaper","error",body,briderel_message.context,true);
            PostMessageToH5(strJSON);

        }
        m_FileUploadTaskManager.saveTaskStatus(fileUploadTask);
    }

}
