/*
 * Serves two requests from the H5 page: listing a download directory and starting a file download,
 * and it also relays download events back to the page. Both requests read a "type" argument, where
 * "cache" selects the temporary download directory and anything else selects the main one. Both
 * keep paths inside that directory through isPathInsideDir. download hands the incoming message to
 * FileDownloadTaskManager as the callback parameter. The FileDownloadInterface callbacks later
 * take that same message back from the task, fill in event fields and post it again, so one
 * message object carries a download from start to finish.
 */
package com.briderel.app;

import android.app.Activity;

import com.evrivex.FileDownload.FileDownloadInterface;
import com.evrivex.FileDownload.FileDownloadTask;
import com.evrivex.FileDownload.FileDownloadTaskManager;
import com.evrivex.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BRIDEREL_System_Helper implements FileDownloadInterface {

    FileDownloadTaskManager m_FileDownloadTaskManager;
    Activity m_context = null;

    public BRIDEREL_System_Helper(Activity context, FileDownloadTaskManager FileDownloadTaskManager)
    {
        m_context = context;
        m_FileDownloadTaskManager = FileDownloadTaskManager;
    }

    /**
     * Replies by posting the listing to H5 and always returns true. A missing or empty "dir" falls
     * back to the chosen base directory, and so does one whose canonical path leaves that
     * directory; a request for "../.." therefore lists the download directory itself.
     */
    public boolean dirlist(BRIDEREL_Message.briderel_message briderel_message)
    {
        String strDir = "";
        if(briderel_message.args.containsKey("dir"))
        {
            strDir = briderel_message.args.get("dir");
        }

        // 路径类型
        int nPathType = 1;
        if(briderel_message.args.containsKey("type"))
        {
            String strType = briderel_message.args.get("type");
            if(strType != null && strType.equals("cache"))
            {
                nPathType = 2;
            }
        }

        // 处理当前路径：只列下载目录之内的路径
        if(strDir.length() <= 0 || !isPathInsideDir(get_download_dir(nPathType), strDir))
        {
            strDir = get_download_dir(nPathType);
        }

        // 获取列表
        ArrayList<File> fileList = new ArrayList<>();
        FileUtilities.FileList(fileList,strDir,null, true, true,false);

        // 生成参数
        JSONArray args = new JSONArray();
        // One Calendar and one formatter serve every entry; modifytime comes out as local time in
        // yyyy-MM-dd HH:mm:ss form.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(int nFile = 0;nFile<fileList.size();nFile++)
        {
            // An entry whose JSON put throws is dropped silently, and the rest of the listing
            // still goes out.
            try {
                JSONObject obj = new JSONObject();
                obj.put("path", fileList.get(nFile).getAbsolutePath());
                obj.put("size", fileList.get(nFile).length());
                calendar.setTimeInMillis(fileList.get(nFile).lastModified());
                obj.put("modifytime", sdf.format(calendar.getTime()));
                // Directories are marked "2" and everything else "1".
                obj.put("type",fileList.get(nFile).isDirectory()?"2":"1");
                args.put(obj);
            }
            catch(Exception ex)
            {
            }
        }

        // The array goes under "data" in a fresh map, which replaces any map the message already
        // held.
        Map<String, JSONArray> args_jsonarray_map = new HashMap<String, JSONArray>();
        args_jsonarray_map.put("data",args);
        briderel_message.args_jsonarray_map = args_jsonarray_map;

        // 返回结果
        BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromMessage(briderel_message, true));

        return true;
    }

    /**
     * Only "overwrite" equal to "1" forces overwrite; any other value or a missing key keeps the
     * default. The reply here covers only task creation; progress and completion arrive later
     * through the callbacks below.
     */
    public boolean download(BRIDEREL_Message.briderel_message briderel_message)
    {
        Map<String, String> headers = new HashMap<String, String>();

        // 下载选项
        boolean bForce = false;
        if(briderel_message.args.containsKey("overwrite"))
        {
            String strValue = briderel_message.args.get("overwrite");
            bForce = "1".equals(strValue);
        }

        String strFileName = "";
        if(briderel_message.args.containsKey("fileName"))
        {
            strFileName = briderel_message.args.get("fileName");
        }

        // 路径类型
        int nPathType = 1;
        if(briderel_message.args.containsKey("type"))
        {
            String strType = briderel_message.args.get("type");
            if(strType != null && strType.equals("cache"))
            {
                nPathType = 2;
            }
        }

        // If "headers" is missing or is not a JSON object, the JSONObject constructor throws and
        // the exception is swallowed. The header map then stays empty, so timeoutzoom is added
        // only when parsing succeeds.
        try
        {
            String strHeaders = briderel_message.args.get("headers");
            JSONObject jsonHeaders = new JSONObject(strHeaders);
            for (Iterator it = jsonHeaders.keys(); it.hasNext();)
            {
                String key = String.valueOf(it.next());
                headers.put(key,jsonHeaders.getString(key));
            }
            headers.put("timeoutzoom","3");
        }
        catch (Exception err)
        {
        }

        String url = BRIDEREL_Message.argValueFromMessage(briderel_message, "url");
        String filePath = get_download_pathFromUrl(url,strFileName,nPathType);

        // Without an "id", the URL itself identifies the task, so two requests for the same URL
        // without ids use the same task ID.
        String strTaskID = BRIDEREL_Message.argValueFromMessage(briderel_message, "id");
        if (strTaskID == null || strTaskID.length() == 0)
            strTaskID = url;

        // 确定保存路径
        if (!bForce)
            filePath = FileUtilities.Path_loopGetFromtPath(filePath);

        // 添加下载任务
        int nResult = m_FileDownloadTaskManager.AddTask("system",strTaskID,url,filePath,0L,-1L,headers,this,briderel_message);

        // 处理结果
        String error_msg = null;
        // Result 1 reports that the download is already running and 2 that adding the task failed;
        // any other result posts nothing here.
        if (nResult == 1)
            error_msg = "正在下载";
        else if (nResult == 2)
            error_msg = "添加下载任务出错！";

        // Errors go out as a separate "system"/"error" message of type "h5" that reuses the
        // request's context, rather than as a reply on the request message.
        if (error_msg != null) {
            Map<String, String> data_params = new HashMap();
            data_params.put("type", "h5");
            data_params.put("message", error_msg);

            BRIDEREL_MessageProcess.PostMessageToH5(BRIDEREL_Message.JSONStringFromValue("system", "error", data_params, briderel_message.context, true));
        }

        return true;
    }

    String m_url = null;
    String m_strPath = null;

    /**
     * Shared by all instances. It starts at 1 and grows by one per generated name, so two names
     * made within the same second still differ.
     */
    static int sno = 1;

    // 获取下载基础路径
    static public String get_download_dir(int nPathType)
    {
        // 2 selects the temporary directory; every other value, including 0 or a negative number,
        // selects the main one.
        if(nPathType == 2)
            return get_home_download_tmp();
        else
            return get_home_download();
    }

    // 获取下载存放基础路径
    static public String get_home_download()
    {
        String strPath = FileUtilities.PathConcat(Application_hnszjc.getHelper().getHome_download(),"com.lantenia");
        FileUtilities.Dir_CreateFromDirName(strPath);
        return strPath;
    }

    // 获取临时下载存放路径
    static public String get_home_download_tmp()
    {
        String strPath = Application_hnszjc.getHelper().getHome_tmp_dwnload();
        FileUtilities.Dir_CreateFromDirName(strPath);
        return strPath;
    }

    /**
     * Builds a name from the current local time to the second (14 digits), an underscore and the
     * counter; the third call yields the timestamp followed by "_3". No extension is added here.
     */
    static public String get_download_fileName()
    {
        // 生成文件名
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss_");
        Date curDate = new Date();
        String fileName = formatter.format(curDate);
        fileName += sno;
        sno++;

        return fileName;
    }

    /**
     * A null name gets a generated one. The path always lies in the main directory, never the
     * temporary one.
     */
    static public String get_download_path(String fileName)
    {
        if(fileName == null)
            fileName = get_download_fileName();
        return FileUtilities.PathConcat(get_home_download(),fileName);
    }

    /**
     * An explicit file name wins. Otherwise the name comes from the URL, or is generated when the
     * URL is null too.
     */
    static public String get_download_pathFromUrl(String url,String fileName,int nPathType)
    {
        // 处理文件名
        if (fileName == null || fileName.length() <= 0)
        {
            if (url == null)
            {
                fileName = get_download_fileName();
            }
            else
            {
                fileName = FileUtilities.Name_FromPath(url);
            }
        }

        // 没有扩展名时补充 .dat
        int nP = fileName.indexOf('.');
        // Any dot counts, even a leading one: "report" becomes "report.dat", while ".profile" and
        // "a.tar.gz" stay as they are.
        if(nP < 0)
        {
            fileName += ".dat";
        }

        // 处理路径
        return get_download_pathFromFilename(fileName,nPathType);
    }

    /**
     * Keeps names from climbing out of the directory. "../../x.jpg" resolves outside it, so only
     * "x.jpg" is kept. A name such as ".." whose last part is empty, "." or ".." is replaced by a
     * generated name, which carries no ".dat".
     */
    static public String get_download_pathFromFilename(String fileName,int nPathType)
    {
        String strDir;
        if(nPathType == 2)
            strDir = get_home_download_tmp();
        else
            strDir = get_home_download();
        String strPath = FileUtilities.PathConcat(strDir,fileName);
        if (!isPathInsideDir(strDir, strPath))
        {
            // 文件名超出下载目录时只保留最后一级名称
            String strName = new File(fileName).getName();
            if (strName.length() == 0 || strName.equals(".") || strName.equals(".."))
                strName = get_download_fileName();
            strPath = FileUtilities.PathConcat(strDir, strName);
        }
        return strPath;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is appended before the prefix test so that base "/d/dl" does not accept "/d/dl2/f", while
     * the base itself counts as inside. If canonicalisation throws, the path is treated as
     * outside.
     */
    private static boolean isPathInsideDir(String strDir, String strPath)
    {
        try
        {
            String strBase = new File(strDir).getCanonicalPath();
            String strTarget = new File(strPath).getCanonicalPath();
            return strTarget.equals(strBase) || strTarget.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The message given to AddTask comes back as m_callbackPara. Because the same object is
     * reused, each progress post overwrites the previous event, file, total and transferred values
     * in its args.
     */
    @Override
    public void onFileDownloadDownloading(FileDownloadTask task) {
        BRIDEREL_Message.briderel_message briderel_message = (BRIDEREL_Message.briderel_message)task.m_callbackPara;
        FileDownloadTask.TaskStatus status = task.GetTaskStatus();

        briderel_message.args.put("event","progress");
        briderel_message.args.put("file",task.m_filePath);
        briderel_message.args.put("total",""+status.m_sizeFile);
        briderel_message.args.put("transferred",""+status.m_sizeDownloaded);
        BRIDEREL_MessageProcess.PostMessageToH5(briderel_message);
    }

    @Override
    public void onFileDownloadConnecting(FileDownloadTask task) {

    }

    /**
     * On finish, transferred is set to the file size rather than the downloaded count, so the page
     * always sees a complete transfer.
     */
    @Override
    public void onFileDownloadFinish(FileDownloadTask task) {

        BRIDEREL_Message.briderel_message briderel_message = (BRIDEREL_Message.briderel_message)task.m_callbackPara;
        FileDownloadTask.TaskStatus status = task.GetTaskStatus();

        briderel_message.args.put("event","downloaded");
        briderel_message.args.put("file",task.m_filePath);
        briderel_message.args.put("total",""+status.m_sizeFile);
        briderel_message.args.put("transferred",""+status.m_sizeFile);
        BRIDEREL_MessageProcess.PostMessageToH5(briderel_message);
    }

    /**
     * A stop reaches the page as an "error" event with a fixed message, the same event name used
     * for a real error.
     */
    @Override
    public void onFileDownloadStoped(FileDownloadTask task) {
        BRIDEREL_Message.briderel_message briderel_message = (BRIDEREL_Message.briderel_message)task.m_callbackPara;

        briderel_message.args.put("event","error");
        briderel_message.args.put("message","下载被终止");
        BRIDEREL_MessageProcess.PostMessageToH5(briderel_message);
    }

    @Override
    public void onFileDownloadTip(FileDownloadTask task, String msg, int TipType) {

    }

    /**
     * The message text is whatever the task recorded as its last error.
     */
    @Override
    public void onFileDownloadError(FileDownloadTask task) {
        BRIDEREL_Message.briderel_message briderel_message = (BRIDEREL_Message.briderel_message)task.m_callbackPara;

        briderel_message.args.put("event","error");
        briderel_message.args.put("message",task.m_lastError);
        BRIDEREL_MessageProcess.PostMessageToH5(briderel_message);
    }

    /**
     * This helper never asks for a running task to stop.
     */
    @Override
    public boolean OnIsStopRequired(FileDownloadTask task) {
        return false;
    }
}
