/*
 * Handles ebook requests on behalf of the web view activity. book_init starts the ebook subsystem
 * when storage permission is held; otherwise it asks for permission and marks the message as
 * failed so the reply carries the error. BRIDEREL_ebook always marks the message as failed.
 */
package com.briderel.app;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.briderel.web.Activity_WebView;
import com.evrivex.FileDownload.FileDownloadTaskManager;

public class BRIDEREL_MessageProcess_ext {
    public FileDownloadTaskManager m_FileDownloadTaskManager;
    /**
     * The activity must be set before book_init, which uses it for the permission check.
     */
    public BRIDEREL_MessageProcess_ext(FileDownloadTaskManager m_FileDownloadTaskManager,Activity_WebView context) {
        this.m_FileDownloadTaskManager = m_FileDownloadTaskManager;
        this.context=context;
    }
    Activity_WebView context=null;

    public void BRIDEREL_ebook_BroadcastReceiver(String strAction)
    {
    }
    public boolean book_init(BRIDEREL_Message.briderel_message briderel_message)
    {
        if(XXPermissions.isHasPermission(context, Permission.Group.STORAGE)) {
            Application_hnszjc.getInstance().init_ebook();
            return true;
        }
        else
        {
            context.m_handleMessage.getPermissions();
            briderel_message.strStatus = BRIDEREL_Message.tag_status_ERR;
            briderel_message.strError = BRIDEREL_MessageProcess.strExternalStorageError ;
            // Writes into args, which is non-null whenever the message came from
            // JSONTStringToMessage.
            briderel_message.args.put(BRIDEREL_Message.tag_args_event,BRIDEREL_Message.tag_args_event_value_error );
            briderel_message.args.put(BRIDEREL_Message.tag_message, BRIDEREL_MessageProcess.strExternalStorageError);
            return false;
        }
    }

    public boolean BRIDEREL_ebook(BRIDEREL_Message.briderel_message briderel_message)
    {
        briderel_message.strStatus = BRIDEREL_Message.tag_status_ERR;
        briderel_message.strError = "未实现的方法";
        return false;
    }

}
