/*
 * Launches the camera to save a photo into a file under a per-name folder of a temporary
 * "testpaper" directory, then checks that file when the activity result arrives. It returns the
 * pending message as JSON, carrying either the file name or an error. start stores the message and
 * target path and sets a busy flag; request_process reads them and clears the flag, so each start
 * must be followed by one request_process. Static helpers build the directory and a timestamped
 * file name from a shared counter.
 */
package com.briderel.takePicture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briderel.app.Application_helper;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.evrivex.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TestpaperTakePicture_Helper {
	/**
	 * Shared by all instances and incremented for each generated name, so two photos taken in the
	 * same second still get distinct file names.
	 */
	static int sno = 1;
	BRIDEREL_Message.briderel_message m_briderel_message ;
	/**
	 * Set only after the camera activity is launched and cleared in request_process; while set,
	 * start rejects new requests and keeps the earlier message.
	 */
	boolean bBusy = false;
	
	Uri m_uriTakePicture = null;
	Activity m_context = null;
	String m_strPath = null;

	public TestpaperTakePicture_Helper(Activity context)
	{
		m_context = context;
		
		init();
	}
	
	public void init()
	{
		m_uriTakePicture = null;
	}

	/**
     * 打开相机拍照，照片输出到临时文件，结果在request_process中处理
     * @param msg 请求消息
     * @return 是否成功打开相机
     */
    public boolean  start (BRIDEREL_Message.briderel_message msg)
    {
    		if(bBusy){
    			msg.strStatus = "ERR";
     	    	msg.strError = "上次请求未处理完";
     	    	
     	    	Toast.makeText(m_context,msg.strError ,Toast.LENGTH_SHORT).show();
     	    	return false;
    		}
    	
    		this.m_briderel_message = msg;
    	
			try {
            	//调用相机
            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	
            	/*创建拍照的临时文件*/
            	String name = BRIDEREL_Message.argValueFromMessage(msg,"name");
            	// A null name puts the photo directly in the testpaper home directory.
            	m_strPath = TestpaperTakePicture_Helper.get_takepicture_path(name);
            	
                File file = new File(m_strPath);
      		  	// Removes any old file so that the existence and length check in request_process
      		  	// reflects only this capture.
      		  	if (file.exists()) {
      		  		file.delete();
      		 	}
                
                
                Uri mOutPutFileUri = null;
                /*兼容7.0下的Provider处理*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    mOutPutFileUri = FileProvider.getUriForFile(m_context, Application_hnszjc.getHelper().getApplicationID()+".provider", file);
                } else {
                    mOutPutFileUri = Uri.fromFile(file);
                }
                m_uriTakePicture = mOutPutFileUri;
                /*设置拍照后图片输出*/
                intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriTakePicture);

                m_context.startActivityForResult(intent, Application_helper.REQUEST_CODE_TESTPAPER_TAKEPICTURE);   

                // Reached only after a successful launch, so a failure caught below leaves the
                // helper free for another request.
                bBusy = true;
                return true;
           } catch (Exception e) {
        	   e.printStackTrace();   
     	    	msg.strStatus = "ERR";
     	    	msg.strError = e.toString();
     	    	
               return false;            
           }
        
       
    }

	public String request_process(int requestCode, int resultCode, Intent data) {

        /*结果码不是RESULT_OK*/
        String jsonstring = null;
        // A cancelled capture (RESULT_CANCELED, 0) is reported as "resultCode:0"; the request code
        // is not checked on this branch.
        if (resultCode != Activity.RESULT_OK) {
        	String strErrorExt = "resultCode:"+resultCode;
        	Toast.makeText(m_context,strErrorExt,Toast.LENGTH_SHORT).show();

        	m_briderel_message.strStatus = "ERR";
 	    	m_briderel_message.strError = strErrorExt;
 	    	jsonstring = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
        }else if(requestCode == Application_helper.REQUEST_CODE_TESTPAPER_TAKEPICTURE){
        	try {
                /*判断照片文件是否存在*/
                File newFile = new File(m_strPath);
                // A zero-length file is treated as missing.
                if ( newFile.exists() && newFile.length()>0){
                	Toast.makeText(m_context,"OK！",Toast.LENGTH_SHORT).show();
                	String strName = FileUtilities.Name_FromPath(m_strPath);
                	 // Only the file name is returned, not the full path.
                	 m_briderel_message.args.put("file",strName);
                	 jsonstring = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
                }else{
                	Toast.makeText(m_context,"文件不存在！",Toast.LENGTH_SHORT).show();
              	    	
                	m_briderel_message.strStatus = "ERR";
         	    	m_briderel_message.strError = "文件不存在！";
         	    	jsonstring = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
                }						    
	     } catch (Exception e) {
	            e.printStackTrace();
           	 	m_briderel_message.strStatus = "ERR";
           	 	m_briderel_message.strError = e.toString();
           	 	jsonstring = BRIDEREL_Message.JSONStringFromMessage(m_briderel_message,true);
	  		}
        }

        
        // Cleared on every path, including the null-result case.
        bBusy = false;
		return jsonstring;
	}
   
    public static String  get_home_testpaper()
    {
    	String  home_tmp = Application_hnszjc.getHelper().getHome_tmp();
    	String  path_testpaper = FileUtilities.PathConcat(home_tmp,"testpaper");
    	FileUtilities.Dir_CreateFromDirName(path_testpaper);
    	return path_testpaper;
    }
    
    public static String  get_dir_testpaper(String sID)
    {
    	String  home_tmp = get_home_testpaper();
    	
    	String  pathID = home_tmp;
    	// Creates and returns the home directory itself when no ID is given.
    	if(sID != null){
    		pathID = FileUtilities.PathConcat(home_tmp,sID);
    		// Rejects IDs such as "../x" whose resolved path leaves the testpaper home; start
    		// catches this exception and reports it as an error.
    		if(!isWithinDir(home_tmp, pathID)){
    			throw new IllegalArgumentException("invalid name: " + sID);
    		}
    	}
    		
    	FileUtilities.Dir_CreateFromDirName(pathID);
    	return pathID;
    }

    private static boolean isWithinDir(String base, String path)
    {
    	try {
    		String sBase = new File(base).getCanonicalPath();
    		String sPath = new File(path).getCanonicalPath();
    		// The separator is appended so a sibling such as "testpaper2" does not pass the prefix
    		// test; a canonicalisation failure counts as outside.
    		return sPath.equals(sBase) || sPath.startsWith(sBase + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }

    Map<String,String> mapFileID2Path = new HashMap<String,String>();

    public static String  get_takepicture_fileid()
    {
    	Date nowTime = new Date();
    	// Produces 14 digits plus "_", then the counter and ".jpg"; with counter 3 the name ends
    	// in "_3.jpg".
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss_");
    	String sDate = sdf.format(nowTime);
    	
    	int no = sno++;
    	sDate += no;
    	sDate += ".jpg";
    	
    	return sDate;
    }
    
    public static String  get_takepicture_path(String sID)
    {
    	String sFileID = get_takepicture_fileid();
    	String sDir = get_dir_testpaper(sID);
    	
    	// The result is <tmp>/testpaper/<sID>/<timestamp>_<n>.jpg.
    	String path = FileUtilities.PathConcat(sDir,sFileID);
    	
    	return path;
    }


}
