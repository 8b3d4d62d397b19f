/*
 * Holds the app's shared state and helpers: it sets up storage directories, copies bundled assets,
 * loads configuration into Config_EF and a local parameter map, and builds local paths and remote
 * URLs for books, external reader packages and updates. init must run before the rest, and the
 * getHome_ accessors call the application's init before reading the directory fields it fills.
 * init ends by starting two background threads: one picks a working server list, the other starts
 * the program upgrade. The upgrade thread also starts Thread_updateHotData, which downloads
 * notices and data files into a temporary mirror and copies them into the public root. Preference
 * wrappers, per-book info files guarded by a lock, and a handler for JSON request envelopes from
 * the web page complete the class.
 */
package com.briderel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import com.briderel.web.Activity_WebView;
import com.evrivex.Update.Service_Update;
import com.evrivex.util.Config_EF;
import com.evrivex.util.EncodeDecode;
import com.evrivex.util.FileMD5;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.HttpUtils;
import com.evrivex.util.Log2;
import com.evrivex.util.PackageUtils;
import com.evrivex.util.URLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * The constructor is package-private, so instances are created inside this package, and other code
 * reaches the shared instance through Application_hnszjc.
 */
public class Application_helper {
	/**
	 * Activity request codes; every value in this group is distinct, so one onActivityResult can
	 * tell the avatar, test-paper, file-chooser and QR flows apart.
	 */
	public static final int REQUEST_CODE_AVATAR_TAKE_PICTURE				= 564;
	public static final int REQUEST_CODE_AVATAR_CUT_PICTURE					= 565;
	public static final int REQUEST_CODE_AVATAR_LOAD_IMAGE					= 566;
	public static final int REQUEST_CODE_TAKE_PICTURE						= 567;
	public static final int REQUEST_CODE_QRCODE								= 568;
	public static final int REQUEST_CODE_TESTPAPER_TAKEPICTURE				= 569;
	public static final int REQUEST_CODE_TESTPAPER_SCAN						= 570;
	public static final int REQUEST_CODE_TESTPAPER_QRCODE					= 571;
	public static final int REQUEST_CODE_TESTPAPER_AVATAR					= 572;
	public static final int REQUEST_CODE_TESTPAPER_AVATAR_TAKE_PICTURE		= 573;
	public static final int REQUEST_CODE_TESTPAPER_AVATAR_CUT_PICTURE		= 574;
	public static final int REQUEST_CODE_TESTPAPER_AVATAR_LOAD_IMAGE		= 575;
	public static final int REQUEST_CODE_FILECHOOSER_RESULTCODE				= 580;
	public static final int REQUEST_CODE_FILECHOOSER_RESULTCODE_FOR_ANDROID_5	= 581;
	public static final int REQUEST_CODE_FILESAVE_RESULTCODE_FOR_ANDROID_5	= 582;
	public static final int REQUEST_CODE_H5QRCODE							= 590;
	public static final int REQUEST_CODE_MANAGE_UNKNOWN_APP_SOURCES			= 10086;

	/**
	 * Handler what-codes; each value in this group is distinct, but several reuse numbers from the
	 * request codes above, so the two groups must be kept in separate switches.
	 */
	public static final int msg_idle								= 400;
	public static final int msg_launch_webview_waiting				= 450;
	public static final int msg_launch_webview_ok					= 451;
	public static final int msg_what_install						= 554;
	public static final int msg_what_calljs							= 555;
	public static final int msg_what_downoad						= 556;
	public static final int msg_what_booklaunch						= 557;
	public static final int msg_what_WEIXIN_PAY						= 558;
    public static final int msg_what_upgrade						= 559;
	public static final int msg_briderel_message_fromJS				= 560;
	public static final int msg_briderel_message_toJS				= 561;
	public static final int msg_show_long							= 562;
	public static final int msg_show_short							= 563;
	public static final int msg_toast_long							= 572;
	public static final int msg_toast_short							= 573;
	public static final int msg_permissions_ok						= 564;
	public static final int msg_permissions_denyAlways				= 565;
	public static final int msg_permissions_part					= 566;
	public static final int msg_permissions_error					= 567;
	public static final int msg_permissions_apply					= 568;
	public static final int msg_permissions_installpackage			= 570;
	public static final int msg_close_splash						= 569;
	public static final int msg_briderel_app_upgrade					= 571;
	public static final int msg_KEYCODE_BACK					    = 574;
    public static final int msg_briderel_message_alert               = 575;
	public static final int msg_briderel_app_upgrade_check			= 576;
	public static final int msg_briderel_app_upgrade_request			= 577;
	public static final int msg_briderel_app_upgrade_download		= 578;
	public static final int msg_briderel_app_upgrade_downloadnotify	= 579;
	public static final int msg_page_ready_starting					= 580;
	public static final int msg_wait_webview_init					= 581;
	public static final int msg_mediarecord_delay					= 582;
	public static final int msg_mediarecord_delay2					= 583;
	public static final int msg_what_install_external_downloadnotify	= 2000;
	public static final int msg_what_install_external				= 2001;
	public static final int msg_what_install_external_permission	= 2002;
	public static final int msg_what_install_external_permission_rj_new	= 2003;
	public static final int msg_what_install_external_permission_action_PKGInstall	= 2004;

	public Context ACTIVITY_main;
	/**
	 * Set once by init; the instance preference helpers and getVersionString read it, so they need
	 * init to have run.
	 */
	protected Context context = null;
	/**
	 * Makes init run its directory setup and asset copying only once per instance.
	 */
	protected boolean bInitialized = false;
	protected String m_strHome_system = null;
	protected String m_strHome_data = null;
	protected String m_strHome_interface = null;
	protected String m_strHome_publicroot = null;
	/**
	 * init overwrites this with the public root, so the private and public homes are the same
	 * directory.
	 */
	protected String m_strHome_privateroot = null;
	/**
	 * Created and loaded during init; the URL builders and both upgrade threads read it, so they
	 * depend on init having finished its configuration step.
	 */
	protected Config_EF config_ef = null;
	/**
	 * Local overrides that getString_SystemPara checks before config_ef; setString_SystemPara
	 * writes to both.
	 */
	Map<String, String> mapSystemPara = null;

	/**
	 * getString_SystemPara sends any key that starts with this prefix, in any letter case,
	 * straight to config_ef.
	 */
	String tag_configprefix ="_CONFIG_EF_";
	
	// 用户登录时使用
	public boolean m_bLogin = false;
	public  String m_strUID = "";
	public  String m_str_ConfigEF_developer = "";
	public  String m_str_ConfigEF_startpage = "";
	public  String m_str_ConfigEF_product 	= "";

	public  static String m_tag_CONFIG_EF_tusername			 		= "_CONFIG_EF_tusername";
	/**
	 * systemhome and datahome are preference keys that hold the chosen directories; system also
	 * names the asset folder that init copies into the system home.
	 */
	public	static String m_tagsystemhome           				= "systemhome";
	public	static String m_tagsystem               				= "system";
	public	static String m_tagdatahome             				= "datahome";
	// data 这个是用户安装包后第一次运行时，需要解压出来的资源数据。
	public	static String m_tagdata                 				= "data";
	public	static String m_taginterfacehome        				= "interfacehome";
	public	static String m_taginterface            				= "interface";
	public	static String m_tagtmp			   	    				= "tmp";
	public	static String m_tagdownload			    				= "download";
	public	static String m_tagsave			   	    				= "save";
	/**
	 * Used as the log tag by JSCallJava_AppInterface.
	 */
	public	static String m_taguzuz			   	    				= "uzuz";
	
	
	// 当前的课程ID。
	public String m_strSelectedBookID				                = null;
	// 当前APP的sessionid。
	public  String m_strSessionID	    				            = null;

	/**
	 * Filled in by init under the SD card private root.
	 */
	public	String book_pageimage_cachedir			                = null;
	
	// 微信支付的相关的参数。
	public JSONObject WEIXIN_PAY_request_json 				        = null;

	/**
	 * Built together with this helper; its own init runs near the end of init, after configuration
	 * is loaded and the server-list search has started.
	 */
	public Application_helper_ext application_helper_ext = new Application_helper_ext(this);
	
	
	Application_helper()
	{
	}
	
	public Context getContext()
	{
		return context;
	}
	/**
	 * Remote folder for reader packages: the UpgradeURL parameter joined with app_reader. Any
	 * exception returns null, including the one thrown while config_ef is still null before init.
	 */
	public String external_pkg_get_rdir()
	{
		try
		{
	    	return FileUtilities.PathConcat(config_ef.GetSystemPara("UpgradeURL"),"app_reader");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Returns the same file name whatever version code is passed.
	 */
	public String external_pkg_get_name_rj_new(String strVerCode)
	{
		return "rj_new.apk";
	}
    /**
     * Checks run in the same order as UseExternalReader and ExternalReader_type. Codes shorter
     * than 7 characters give rj.apk, codes starting 15 give wys.apk, and codes starting 16 whose
     * next two characters sort below 10 give bsd.apk; anything else gives null. E.g. 1609xxx has
     * prefix 16 and 09 < 10, so it gives bsd.apk, while 1612xxx gives null. A null code throws on
     * length() and also returns null.
     */
    public String external_pkg_get_name(String strVerCode)
    {
    	try
    	{
	    	if(strVerCode.length()<7)
	    		return "rj.apk";

	    	if((strVerCode.substring(0, 2).equals("15"))==true )
	    		return "wys.apk";

	    	if((strVerCode.substring(0, 2).equals("16"))==true && strVerCode.substring(2, 4).compareTo("10")<0 )
	    		return "bsd.apk";

	    	return null;
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    /**
     * Local packages go into the public downloads folder, which getDir_Download_Cache creates if
     * needed.
     */
    public String external_pkg_get_ldir()
    {
    	try
    	{
	    	return getDir_Download_Cache();
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    public String external_pkg_get_url_rj_new(String strVerCode)
    {
    	try
    	{
	    	return FileUtilities.PathConcat(external_pkg_get_rdir(),external_pkg_get_name_rj_new(strVerCode));
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    /**
     * Remote folder plus the chosen package name; the .ver and .md5 variants below add their
     * suffix to this result.
     */
    public String external_pkg_get_url(String strVerCode)
    {
    	try
    	{
	    	return FileUtilities.PathConcat(external_pkg_get_rdir(),external_pkg_get_name(strVerCode));
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    public String external_pkg_get_url_ver(String strVerCode)
    {
    	try
    	{
	    	return external_pkg_get_url(strVerCode) + ".ver";
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
	public String external_pkg_get_url_md5_rj_new(String strVerCode)
	{
		try
		{
			return external_pkg_get_url_rj_new(strVerCode) + ".md5";
		}
		catch(Exception e)
		{
			return null;
		}
	}
    public String external_pkg_get_url_md5(String strVerCode)
    {
    	try
    	{
	    	return external_pkg_get_url(strVerCode) + ".md5";
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    /**
     * The local copy has the same name as the remote package, and its .ver and .md5 sidecar files
     * sit beside it.
     */
    public String external_pkg_get_localpath(String strVerCode)
    {
    	try
    	{
	    	return FileUtilities.PathConcat(external_pkg_get_ldir(),external_pkg_get_name(strVerCode));
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    public String external_pkg_get_localpath_ver(String strVerCode)
    {
    	try
    	{
	    	return FileUtilities.PathConcat(external_pkg_get_ldir(),external_pkg_get_name(strVerCode)) + ".ver";
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    public String external_pkg_get_localpath_md5(String strVerCode)
    {
    	try
    	{
	    	return FileUtilities.PathConcat(external_pkg_get_ldir(),external_pkg_get_name(strVerCode)) + ".md5";
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    /**
     * True for the same codes that external_pkg_get_name maps to a package; null input, or input
     * that makes substring throw, gives false.
     */
    public boolean UseExternalReader(String strVerCode)
    {
    	try
    	{
    		if(strVerCode==null)
    			return false;
	    	if(strVerCode.length()<7)
	    		return true;

	    	if((strVerCode.substring(0, 2).equals("15"))==true )
	    		return true;

	    	if((strVerCode.substring(0, 2).equals("16"))==true && strVerCode.substring(2, 4).compareTo("10")<0 )
	    		return true;

	    	return false;
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Numbers the same cases: 1 for short codes (rj), 2 for the 15 prefix (wys), 3 for the 16
     * prefix below 10 (bsd), and 0 for null or no match.
     */
    public int ExternalReader_type(String strVerCode)
    {
    	try
    	{
    		if(strVerCode==null)
    			return 0;
	    	if(strVerCode.length()<7)
	    		return 1;

	    	if((strVerCode.substring(0, 2).equals("15"))==true )
	    		return 2;

	    	if((strVerCode.substring(0, 2).equals("16"))==true && strVerCode.substring(2, 4).compareTo("10")<0 )
	    		return 3;
	    	return 0;
    	}
    	catch(Exception e)
    	{
    		return 0;
    	}
    }


	/**
	 * Shows a dialog from msg.obj, which must be a String. The text may begin with a header whose
	 * first line is a tag and second line a title, separated from the body by three CRLFs. A tag
	 * of html, in any case, renders the body through Html.fromHtml. E.g.
	 * html\r\nNotice\r\n\r\n\r\n<b>Hi</b> gives the title Notice and a bold Hi.
	 */
	public void Alert_system(Message msg, Activity act)
	{
		String strtag = 		"";
		String strtitle = 		"";
		String source = (String) msg.obj;
		CharSequence alert = source;
		// 头部（标记、标题）与正文之间用三个空行分隔
		int first_pos = source.indexOf("\r\n\r\n\r\n");
		String strparaMarker = "";
		// A separator at index 0 does not count as a header, so the whole text, separator
		// included, becomes the body.
		if(first_pos>0)
		{
			strparaMarker = source.substring(0 , first_pos);
			String strtmp = source.substring(first_pos+6);
			alert = strtmp;
		}
		else
		{
			strparaMarker = "";
			alert = source;
		}
		// Header lines after the second are ignored; an empty header leaves the tag empty and the
		// title null.
		String[] lines = strparaMarker.split("\r\n");
		for(int i=0;i<lines.length;i++)
		{
			if(i==0)
			{
				strtag = lines[i];
			}
			else if(i==1)
			{
				strtitle = lines[i];
			}
		}
		AlertDialog.Builder build =  new AlertDialog.Builder(act).
				setTitle(strtitle.length()<=0?null:strtitle).
				setMessage(strtag.compareToIgnoreCase("html")==0?Html.fromHtml(alert.toString()):alert).
				setPositiveButton("确定", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{ 
					} 
					});
		AlertDialog dialog = build.create();
        // The dialog closes only through its button, whose listener adds nothing to the default
        // dismiss.
        dialog.setCancelable(false);

        dialog.show();

	}
	/* **************************************************
	 * 热更新的一些参数放在这里。
	 * ************************************************** */
	String dataHotUpdate_url;
	/**
	 * Stores the base URL that the update_url_ builders read, then runs the hot update on its own
	 * thread.
	 */
	public void hotupdate_start(String strurl)
	{
		dataHotUpdate_url=strurl;
		(new Thread_updateHotData()).start();
	}
    /**
     * The remote layout is base/hotupdate/<application id>/android, with notice and data
     * subfolders below it.
     */
    public String update_url_hotupdate_home()
    {
    	return FileUtilities.PathConcat(
		    	FileUtilities.PathConcat(
		    			FileUtilities.PathConcat(
		    					dataHotUpdate_url,
		    					"hotupdate"),
		    			getApplicationID()),
			    	"android");
    }
	public String update_url_notice_home()
	{
		return FileUtilities.PathConcat(update_url_hotupdate_home(),"notice");
	}
	public String update_url_notice_versionfile()
	{
		return FileUtilities.PathConcat(update_url_notice_home(),"version.txt");
	}
	/**
	 * Each notice version has its own folder holding notice.txt.
	 */
	public String update_url_notice_data(String strupdate_version)
	{
		return FileUtilities.PathConcat(FileUtilities.PathConcat(update_url_notice_home(),strupdate_version),"notice.txt");
	}
	public String update_url_data_home()
	{
		return FileUtilities.PathConcat(update_url_hotupdate_home(),"data");
	}
	public String update_url_data_version()
	{
		return FileUtilities.PathConcat(update_url_data_home(),"version.txt");
	}
	/**
	 * Each data version folder holds filelist.txt and a file subfolder containing the files that
	 * list names.
	 */
	public String update_url_data_home_file(String strupdate_version)
	{
		return FileUtilities.PathConcat(FileUtilities.PathConcat(update_url_data_home(),strupdate_version),"file");
	}
	public String update_url_data_file(String strupdate_version, String strfilename)
	{
		return FileUtilities.PathConcat(update_url_data_home_file(strupdate_version),strfilename);
	}
	public String update_url_data_filelist(String strupdate_version)
	{
		return FileUtilities.PathConcat(FileUtilities.PathConcat(update_url_data_home(),strupdate_version),"filelist.txt");
	}
	/**
	 * The local mirror sits under the data home; init deletes it on the first run after an install
	 * or update.
	 */
	public String update_local_tmp_home()
	{
		return FileUtilities.PathConcat(getHome_data(),"hotupdate");
	}
	public String update_local_tmp_notice_home()
	{
		return FileUtilities.PathConcat(update_local_tmp_home(),"notice");
	}
	public String update_local_tmp_notice_path_version()
	{
		return FileUtilities.PathConcat(update_local_tmp_notice_home(),"version.txt");
	}
	public String update_local_tmp_notice_path_data()
	{
		return FileUtilities.PathConcat(update_local_tmp_notice_home(),"notice.txt");
	}
	/**
	 * Goes through update_version_process, so only the first non-blank line counts and a missing
	 * file reads as an empty string.
	 */
	public String update_local_tmp_notice_getversion()
	{
		return update_version_process(FileUtilities.readString(update_local_tmp_notice_path_version()));
	}
	/**
	 * The thread stores the raw server response here; the getter trims it back to its first line.
	 */
	public boolean update_local_tmp_notice_putversion(String strversion)
	{
		return FileUtilities.writeString(update_local_tmp_notice_path_version(),strversion);
	}
	public String update_local_tmp_notice_getdata()
	{
		return FileUtilities.readString(update_local_tmp_notice_path_data());
	}
	public boolean update_local_tmp_notice_putdata(String strversion)
	{
		return FileUtilities.writeString(update_local_tmp_notice_path_data(),strversion);
	}


	// 返回第一行非空内容（已去除首尾空白）
	public String update_version_process(String strversion)
	{
		if(strversion==null)
			return "";
		String strline = "";
		// Only CRLF splits lines, and blank lines are skipped. E.g. "  \r\n 12 \r\n13" gives 12; a
		// null input gives an empty string.
		String[] lines = strversion.split("\r\n");
		for(int i=0;i<lines.length;i++)
		{
			String str = lines[i].trim();
			if(str.length() <= 0 )
				continue;
			strline = str;
			break;
		}
		return strline;
	}
	public String update_local_tmp_data_home()
	{
		return FileUtilities.PathConcat(update_local_tmp_home(),"data");
	}
	public String update_local_tmp_data_path_version()
	{
		return FileUtilities.PathConcat(update_local_tmp_data_home(),"version.txt");
	}
	/**
	 * Status values written by the update thread: 1 while downloading, 2 once files are verified
	 * and the version is saved but the copy may be unfinished, 3 after the copy completes. A
	 * missing file reads as empty.
	 */
	public String update_local_tmp_data_path_status()
	{
		return FileUtilities.PathConcat(update_local_tmp_data_home(),"status.txt");
	}
	public String update_local_tmp_data_path_filelist()
	{
		return FileUtilities.PathConcat(update_local_tmp_data_home(),"filelist.txt");
	}
	public String update_local_tmp_data_home_file()
	{
		return FileUtilities.PathConcat(update_local_tmp_data_home(),"file");
	}
	public String update_local_tmp_data_path_file(String strfilename)
	{
		return FileUtilities.PathConcat(update_local_tmp_data_home_file(),strfilename);
	}
	// 判断文件路径是否位于热更新的 file 目录之内
	private boolean update_local_tmp_data_isInHome_file(String strfilename)
	{
		try
		{
			// Canonical paths resolve .. segments, so a list entry such as ../x, which would land
			// outside the file directory, fails the prefix test.
			String strbase = new File(update_local_tmp_data_home_file()).getCanonicalPath();
			String strpath = new File(update_local_tmp_data_path_file(strfilename)).getCanonicalPath();
			// The trailing separator stops a sibling such as fileX from passing, and it also
			// rejects the file directory itself.
			return strpath.startsWith(strbase + File.separator);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public String update_local_tmp_data_getversion()
	{
		return update_version_process(FileUtilities.readString(update_local_tmp_data_path_version()));
	}
	public boolean update_local_tmp_data_putversion(String strversion)
	{
		return FileUtilities.writeString(update_local_tmp_data_path_version(),strversion);
	}
	
	public boolean update_local_tmp_data_putstatus(String strstatus)
	{
		return FileUtilities.writeString(update_local_tmp_data_path_status(),strstatus);
	}
	public String update_local_tmp_data_getstatus()
	{
		return update_version_process(FileUtilities.readString(update_local_tmp_data_path_status()));
	}

	public String update_local_tmp_data_getfilelist()
	{
		return FileUtilities.readString(update_local_tmp_data_path_filelist());
	}
	public boolean update_local_tmp_data_putfilelist(String strversion)
	{
		return FileUtilities.writeString(update_local_tmp_data_path_filelist(),strversion);
	}
	/**
	 * 首次运行时删除热更新的本地临时目录。
	 * @param context
	 */
	public void hotupdate_action_firstRun(Context context)
	{
		FileUtilities.Dir_del(update_local_tmp_home());
	}
	/**
	 * Interface assets may be recopied from the APK only while no hot-update data version is
	 * recorded; after one is recorded, init leaves the interface folder unchanged.
	 */
	public boolean hotupdate_interface_canOverwrite()
	{
		if(update_local_tmp_data_getversion().length()>0)
			return false;
		return true;
	}
	/**
	 * Runs a notice stage and then a data stage. The status file lets an interrupted data update
	 * resume on a later start.
	 */
	public class Thread_updateHotData extends Thread
	{
		
		public Thread_updateHotData()
		{
		}
		
		public void run()
		{
			// Notice stage: if the remote version is non-blank and differs from the stored one,
			// ignoring case, that version's notice is fetched and posted.
			String strupdate_version_local = update_local_tmp_notice_getversion();
			String strbasicupdate_version = HttpUtils.doGet(update_url_notice_versionfile()); 
			String strupdate_version = update_version_process(strbasicupdate_version);
			// 判断是否有更新。
			if(strupdate_version.length()>=1 && strupdate_version_local.compareToIgnoreCase(strupdate_version)!=0)
			{
				String str = HttpUtils.doGet(update_url_notice_data(strupdate_version)); 
				if(str != null && str.length()!=0)
				{
					// The version is saved only after a non-empty notice arrives, so a failed
					// fetch is retried on the next run.
					update_local_tmp_notice_putversion(strbasicupdate_version);
					update_local_tmp_notice_putdata(str);
					String strtmp = str;
					Message msg = new Message();
					// The notice text goes out as a String, the form Alert_system reads from
					// msg.obj, with the same optional header.
					msg.what = msg_briderel_message_alert;
					msg.obj = strtmp;
					// 通知。
					Activity_WebView.sInstance.mHandler.sendMessage(msg);
				}
			}
			// 判断是否有更新，并下载更新
			strupdate_version_local = update_local_tmp_data_getversion();

			// 状态为2时，上次拷贝可能未完成，重新拷贝一次。
			if(update_local_tmp_data_getstatus().compareTo("2")==0 )
			{
				try
				{
					// Status 2 means the last copy into the public root may not have finished, so
					// it is done again and then marked 3. If the copy fails, the local version is
					// cleared so the comparison below triggers a fresh download.
					FileUtilities.Dir_copyTo(new File(update_local_tmp_data_home_file()), new File(getHome_module_public()));
					update_local_tmp_data_putstatus("3");
				}
				catch(Exception e)
				{
					strupdate_version_local = "";
				}
			}
			
			// Data stage. Versions compare as plain strings, so they need equal width to order
			// like numbers, e.g. 0009 before 0010.
			strbasicupdate_version = HttpUtils.doGet(update_url_data_version()); 
			strupdate_version = update_version_process(strbasicupdate_version);

			if(strupdate_version==null || strupdate_version.length()==0)
				return;
			if(strupdate_version.compareTo(strupdate_version_local)<0)
				return ;
			// Equal versions with status 1, 2 or empty fall through and resume, and the MD5 check
			// below skips files that already match.
			if(strupdate_version.compareTo(strupdate_version_local)==0 && update_local_tmp_data_getstatus().compareTo("2")>0)
				return ;
			// Status 1 stays in place if any later step returns early.
			update_local_tmp_data_putstatus("1");
			try
			{
				String strsourcelist = HttpUtils.doGet(update_url_data_filelist(strupdate_version));
				if(strsourcelist == null || strsourcelist.length()==0)
					return ;
				// The list is JSON whose files object maps each relative name to its MD5, e.g.
				// {"files":{"js/a.js":"<md5>"}}.
				JSONObject flist = (new JSONObject(strsourcelist)).getJSONObject("files");
				Iterator<String> i=flist.keys();
				while(i.hasNext())
				{
					String strfilename = i.next();
					// Any name that resolves outside the file directory stops the whole update
					// before anything is written, leaving status 1.
					if(!update_local_tmp_data_isInHome_file(strfilename))
						return ;
					String str_md5 = (String)flist.get(strfilename);
					// A file already present with a matching MD5, compared without case, is kept,
					// so a resumed run fetches only missing or changed files.
					String md5_current = FileMD5.MD5(update_local_tmp_data_path_file(strfilename));
					// 本地已有相同文件则不再下载
					if(md5_current != null && md5_current.compareToIgnoreCase(str_md5) == 0)
					{
						continue;
					}
					// A nonzero download result or an MD5 mismatch ends the run at status 1, and
					// the next run restarts from the list.
					if(HttpUtils.doGet(update_url_data_file(strupdate_version,strfilename) , update_local_tmp_data_path_file(strfilename))!=0)
						return ;
					if(FileMD5.MD5(update_local_tmp_data_path_file(strfilename)).compareTo(str_md5) != 0)
						return ;
				}
				

				// Order matters: version and status 2 are written before the copy so an
				// interrupted copy is redone at the next start, and status 3 is written only after
				// the copy. The downloaded files are then deleted, and later runs rely on status 3
				// rather than on those files.
				update_local_tmp_data_putversion(strupdate_version);
				update_local_tmp_data_putstatus("2");
				FileUtilities.Dir_copyTo(new File(update_local_tmp_data_home_file()), new File(getHome_module_public()));
				update_local_tmp_data_putstatus("3");
				update_local_tmp_data_putfilelist(strsourcelist);
				FileUtilities.Dir_del(update_local_tmp_data_home_file());
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Reads debug_para.txt from the assets; when the file is missing, copying is off.
	 */
	public boolean HTMLCopy_enabled()
	{
		boolean res_copy=false;
		// debug_para.txt 中含有 html_copy 时才拷贝。
		String str=FileUtilities.ResAssets2String(Application_hnszjc.getInstance(),"debug_para.txt");
		if(str == null)
			return false;
		if(str.indexOf("html_copy")>=0)
		{
			res_copy=true;
		}
		return res_copy;
	}
	/**
	 * HTMLCopy()
	 * 将 assets 里面的 copy 目录拷贝到 system 目录。
	 * @return
	 */
	public boolean HTMLCopy()
	{
		// The target comes from getHome_system, which calls the application's init first.
		return FileUtilities.ResAssets2Storage(Application_hnszjc.getInstance(),"copy",getHome_system(),true);
	}

	/**
	 * True when a non-empty Permissions asset exists; otherwise the answer follows
	 * HTMLCopy_enabled.
	 */
	public boolean Permissions_requare()
	{
		String str=FileUtilities.ResAssets2String(Application_hnszjc.getInstance(),"Permissions");
		if(str != null && str.length()>0)
			return true;
		return HTMLCopy_enabled();
	}
	// 这个用于标记是否第一次运行
	public String path_firsTimeRunMarkFile()
	{
		return FileUtilities.PathConcat(getHome_system(),"mark");
	}
	/**
	 * Detects a fresh install or an update by comparing the package's lastUpdateTime with the
	 * value saved in the mark file under the system home. A missing or different mark counts as a
	 * first run and is rewritten. E.g. after an update, lastUpdateTime differs from the stored
	 * value, so the first call returns true and later calls return false.
	 */
	public boolean isFirstRun(Context context)
	{
		long apkfiletime=0;
		long updatetime=0;
		long installtime=0;

		//判断用户是否第一次运行.
		try
		{
			PackageManager pm = context.getPackageManager(); 
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			installtime = pi.firstInstallTime;
			updatetime = pi.lastUpdateTime;
			String installPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
			File apkfile=new File(installPath);
			apkfiletime=apkfile.lastModified();
		} 
		catch (Exception e)
		{
		}
		// If any of the three times could not be read, the run counts as not first, so data assets
		// are not recopied and the hot-update mirror is kept.
		if(installtime==0)
			return false;
		if(updatetime==0)
			return false;
		if(apkfiletime==0)
			return false;

		String mark = Long.toString(updatetime);
		String str;
		str = FileUtilities.readString(path_firsTimeRunMarkFile());
		if(str==null)
        {
			FileUtilities.writeString(path_firsTimeRunMarkFile(),mark);
			return true;
        }
		if(str.compareTo(mark)==0)
			return false;
        FileUtilities.writeString(path_firsTimeRunMarkFile(),mark);
        return true;
	}
	/**
	 * Steps run in a fixed order: directories, first-run detection, version record, asset copies,
	 * configuration, and then the background server-list and upgrade threads.
	 */
	protected void init(Context context)
	{
	    if(bInitialized) { return; }
	    // The flag is set before any work, so a failure partway through is not retried and nested
	    // calls during setup return at once.
	    bInitialized =  true;
		this.context = context;
		//////////////////////////////
		// 初始化
		//////////////////////////////
		book_pageimage_cachedir = FileUtilities.PathConcat(FileUtilities.Dir_SDCard_private_root().getAbsolutePath(),"com.hnszjc/tmp/Cache");
		mapSystemPara = new HashMap<String, String>();

		/* == 1. 初始化目录 == */
		m_strHome_publicroot = 		FileUtilities.PathConcat(FileUtilities.Dir_SDCard_private_root().getAbsolutePath(), "com.lantenia");
		m_strHome_privateroot =     FileUtilities.Dir_internal_Private_root(context) .getAbsolutePath(); 
		// 私有目录与公共目录使用同一个目录
		m_strHome_privateroot =    m_strHome_publicroot;
		// A .nomedia file in the root keeps Android's media scanner from indexing the app's files.
		File file=new File(m_strHome_privateroot,".nomedia");
		try
		{
			if(!file.exists())
			{
					file.createNewFile();
			}
		}
		catch(Exception e)
		{
		}

		// system 目录
		m_strHome_system = getProfileString(m_tagsystemhome, "");
		// A saved system home preference takes priority; that preference is written only after a
		// successful system asset copy further down.
		if(m_strHome_system.length() == 0) m_strHome_system = FileUtilities.PathConcat(m_strHome_privateroot, m_tagsystem);
		// Must come after m_strHome_system is set, because the mark file lives in the system home.
		boolean bFirstRun = isFirstRun(context);
		// datadir
		m_strHome_data = getProfileString(m_tagdatahome, "");
		// On a first run the data home goes back to its default under the public root, even when a
		// preference holds another path.
		if(m_strHome_data.length() == 0 || bFirstRun) {
			m_strHome_data = FileUtilities.PathConcat(m_strHome_publicroot, m_tagdata);
			setProfileString(m_tagdatahome, m_strHome_data);
		}
		// interface
		m_strHome_interface = FileUtilities.PathConcat(m_strHome_privateroot, "interface_"+getApplicationID());
		// Clears the hot-update mirror and its recorded version, so
		// hotupdate_interface_canOverwrite allows the interface assets to be copied again below.
		if(bFirstRun) {
			hotupdate_action_firstRun(context);
		}

        // 当前版本号大于 system 目录中 version.android 记录的版本号时，更新记录。
        try
        {
            // version.android holds JSON such as {"versionCode":"123"} and is rewritten only when
            // the installed code is higher. A missing or unparsable file leaves the old code at 0,
            // so the file is written with the current code.
            int nversion = PackageUtils.getVersionCode(getContext());
            String strfilename = FileUtilities.PathConcat(m_strHome_system,"version.android");
            String str = FileUtilities.readString(strfilename);
            int nversion_old=0;
            String strversionname = "";
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject = new JSONObject(str);
                strversionname=jsonObject.getString("versionCode");
                nversion_old =  Integer.parseInt(strversionname);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if(nversion>nversion_old)
            {
                try
                {
                    jsonObject.put("versionCode",String.valueOf(nversion));
                    FileUtilities.writeString(strfilename,jsonObject.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch(Exception e2)
            {
                e2.printStackTrace();
            }
        }


		// 拷贝系统资源
		if(FileUtilities.ResAssets2Storage(context, m_tagsystem, m_strHome_system, true)) {	// 成功之后记录
			setProfileString(m_tagsystemhome, m_strHome_system);
		}
		// 拷贝系统数据。
		if(bFirstRun) {
			// Data assets are copied only on a first run, which leaves the user files kept under
			// the data home untouched on normal starts.
			FileUtilities.ResAssets2Storage(context, m_tagdata, m_strHome_data, true);
		}
		if(hotupdate_interface_canOverwrite())
		{
			// Copies the asset folder named after the application ID into the interface home, only
			// while no hot-update version is recorded.
			FileUtilities.ResAssets2Storage(context, Application_hnszjc.getHelper().getApplicationID(), m_strHome_interface, true);
		}
		//// 加载配置文件
		if(config_ef == null) {
			config_ef = new Config_EF();
		}
		// 装入配置之后更新一下 server 列表
		LoadConfig();
		// LoadConfig must come first, because the server-list thread reads url_getServerlist from
		// config_ef.
		UpdateServerlist();
		
		application_helper_ext.init(context);
		// Runs last because the upgrade thread reads the upgrade URL from the loaded
		// configuration.
		Upgrade();
	}
	/**
	 * Prefers _CONFIG_EF_UpgradeURL, which getString_SystemPara sends to config_ef, and falls back
	 * to UpgradeURL. A value shorter than 10 characters counts as missing, and if both are missing
	 * the method returns null.
	 */
	public String Upgrade_URL()
	{
		String str = config_ef.GetSystemPara("_CONFIG_EF_UpgradeURL");
		str = Application_hnszjc.getHelper().getString_SystemPara("_CONFIG_EF_UpgradeURL");
		if(null == str || str.length() < 10)
		{
			str = config_ef.GetSystemPara("UpgradeURL");
			if(str == null || str.length() < 10)
				return null;
		}
    	return str;
	}
	/**
	 * The APK name comes from the application object, and the file goes into the public downloads
	 * folder.
	 */
	public String Upgrade_LocalPath()
	{
    	return FileUtilities.PathConcat(Application_hnszjc.getHelper().getDir_Download_Cache(),Application_hnszjc.getInstance().getAPKName());
	}
	public String UpgradeID=null;
	/**
	 * Set by Thread_update once an upgrade has started, so later Upgrade calls stop at the start
	 * of run.
	 */
	public boolean m_bHasUpgraded =false;
	public void Upgrade() 
	{
		new Thread_update().start();
	}
	public class Thread_update extends Thread
	{
		/**
		 * Chooses the URL the same way as Upgrade_URL. With no usable URL it returns before
		 * setting m_bHasUpgraded, so a later Upgrade call can try again.
		 */
		public void run() 
		{
			if(m_bHasUpgraded) {
				return ;
			}
			String strurl = null;
			String str = config_ef.GetSystemPara("_CONFIG_EF_UpgradeURL");
			str = Application_hnszjc.getHelper().getString_SystemPara("_CONFIG_EF_UpgradeURL");
			if(null == str || str.length() < 10)
			{
				str = config_ef.GetSystemPara("UpgradeURL");
				if(str == null || str.length() < 10)
					return ;
			}
			strurl = str;

			// The hot update and the program upgrade share one base URL, and a fresh UUID marks
			// this upgrade request for Service_Update.
			hotupdate_start(strurl);
			m_bHasUpgraded =true;
			UpgradeID = UUID.randomUUID().toString();
			Service_Update.Update_program(context,UpgradeID, strurl, getDir_Download_Cache(), Application_hnszjc.getInstance().getAPKName(), "androidreader_16.pkg");
		}
	}
	/**
	 * Fetches the server time from url_timemark and keeps the text after the first '=', e.g.
	 * t=123456789 gives 123456789, then passes it with strPreToken to the token encoder. It makes
	 * up to three attempts, and a time outside 5 to 11 characters gives null.
	 */
	public String pepToken(String strkey, String strPreToken)
	{
		int i =0;
		String strTime = null;

		String str = null;
		// 获取服务器当前的时间戳，最多尝试3次。
		for(i=0;i<3;i++)
		{
			str = config_ef.GetSystemPara("url_timemark");
			strTime = HttpUtils.doGet_main_thread(str);
			if(strTime==null)
				continue ;
			int offset = strTime.indexOf('=');
			if(offset>=0)
				strTime = strTime.substring(offset+1);
			break ;
		}
		if(strTime==null || strTime.length()<5 || strTime.length()>11  )
			return null;
		return EncodeDecode.Interface_UserToken(strPreToken,strTime);
	}
	// 获取服务器时间戳
	public String getServerTimeMark() {
		String strServiceAddr = null;
		// Makes up to three requests with function=100. A reply of 4 characters or fewer counts as
		// a failure, but the last reply is returned anyway, so the result can be short or null.
		for(int i = 0; i < 3; i++) {
			strServiceAddr = HttpUtils.doGet(config_ef.GetSystemPara("wwwhome_app") + "?function=100");
			if(strServiceAddr != null && strServiceAddr.length() > 4) {
				break;
			}
		}
		return strServiceAddr;
	}
	/**
	 * Each accessor here calls the application's init before returning a field that this class's
	 * init fills.
	 */
	public String getHome_system(){
	    Application_hnszjc.getInstance().init();
	    return m_strHome_system;
	}
	public String getHome_interface(){
	    Application_hnszjc.getInstance().init();
	    return m_strHome_interface;
	}
	// 用于存放用户的文件
	public String getHome_userdata(){
	    Application_hnszjc.getInstance().init();
		return getHome_data()+"/user";
	}

	public String getHome_data(){
	    Application_hnszjc.getInstance().init();
		return m_strHome_data;
	}

	public String getHome_tmp(){
	    Application_hnszjc.getInstance().init();
	    return FileUtilities.PathConcat(m_strHome_publicroot, m_tagtmp);
	}
	public String getHome_tmp_dwnload(){
	    Application_hnszjc.getInstance().init();
		return FileUtilities.PathConcat(getHome_tmp(), m_tagdownload);
	}

	public String getHome_tmp_save(){
	    Application_hnszjc.getInstance().init();
		return FileUtilities.PathConcat(getHome_tmp(), m_tagsave);
	}
	public String getHome_download(){
	    Application_hnszjc.getInstance().init();
		return FileUtilities.Dir_Download();
	}
	public String getHome_module_private(){
	    Application_hnszjc.getInstance().init();
		return m_strHome_privateroot;
	}
	public String getHome_module_public(){
	    Application_hnszjc.getInstance().init();
		return m_strHome_publicroot;
	}

    public String getHome_bookdata(){
	    Application_hnszjc.getInstance().init();
        return m_strHome_data + "/books";
    }
    public String getHome_bookdata_wys(){
	    Application_hnszjc.getInstance().init();
        return m_strHome_data + "/books/wys";
    }
    public String getHome_bookdata_rjs(){
	    Application_hnszjc.getInstance().init();
        return m_strHome_data + "/books/rjs";
    }
	/**
	 * The public downloads directory is created on each call if missing; it does not depend on
	 * init or the module roots.
	 */
	public String getDir_Download_Cache()
	{
		String strPath = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		FileUtilities.Dir_Create(strPath);
		return strPath;
	}
    public String book_getExternalReaderLocalMD5(String strVerCode)
    {
    	return FileUtilities.readString(book_getExternalReaderLocalMD5Path(strVerCode));
    }
    /**
     * The name uses the first two characters of the version code, e.g. 1609xxx gives reader_16.md5
     * in the books folder; a code shorter than 2 characters throws.
     */
    public String book_getExternalReaderLocalMD5Path(String strVerCode)
    {
    	FileUtilities.Dir_Create(getHome_bookdata());
    	return FileUtilities.PathConcat(getHome_bookdata(),"reader_" + strVerCode.substring(0,2) +".md5");
    }
    public String book_getExternalReaderLocalPath(String strVerCode)
    {
    	FileUtilities.Dir_Create(getHome_bookdata());
    	return FileUtilities.PathConcat(getHome_bookdata(),"reader_" + strVerCode.substring(0,2) +".apk");
    }
	public String GetServer_App()
	{
		Application_hnszjc.getInstance().init();
		return config_ef.GetServer_App();
	}
	/**
	 * 功能：提供根据一个BOOKID获取用户信息文件路径的接口。
	 */
	public String bookdata_info_getPath(String bookId)
	{
		// Built from the private root and the data tag, not from m_strHome_data, so it matches the
		// data home only while that home keeps its default value.
		return FileUtilities.PathConcat(FileUtilities.PathConcat(getHome_module_private(),m_tagdata), bookId);
	}
	public String bookdata_info_getPath_Ext(String bookId)
	{
		return FileUtilities.PathConcat(getHome_system(),bookId);
	}
	/**
	 * Writes the MD5 into the book's info file and into a copy under the system home, then writes
	 * the media root into an info file named by the MD5, giving a chain from book ID to MD5 to
	 * media root. Returns 0 on success and the 1002010 error code for empty input or a failed main
	 * write; the result of the copy is ignored.
	 */
	public int bookdata_info_write(String bookId, String strmd5,String strMediaRoot)
	{
		int nRes = 1002010;
	    if(bookId==null || bookId.length()==0 || strmd5==null || strmd5.length()==0 || strMediaRoot==null || strMediaRoot.length()==0)
	        return nRes;
 		String strpath = bookdata_info_getPath(bookId);
		String strpath2 = bookdata_info_getPath(strmd5);
		Log2.w(Log2.tag, "bookdata_info_write:"+bookId+ "---"+strmd5+"---"+strMediaRoot+",path:"+strpath+",path2:"+strpath2);
        String strJSONString = strmd5;
        if(false==FileUtilities.writeString(strpath, strJSONString))
	    	return nRes;
		FileUtilities.writeString(bookdata_info_getPath_Ext(bookId), strJSONString);
        if(false==FileUtilities.writeString(strpath2, strMediaRoot))
        	return nRes;
        return 0;
	}
	/**
	 * Keeps the two-argument write and bookdata_info_get_json from running at the same time.
	 */
	private Lock bookdata_info_lock_readwrite = new ReentrantLock();
	public int bookdata_info_write(String bookId, String strJSONString)
	{
		bookdata_info_lock_readwrite.lock();
		int nRes = 1002010;
		try
		{
		    // Returns inside the try still pass through finally, so the lock is released on every
		    // path.
		    if(bookId==null || bookId.length()==0 || strJSONString==null || strJSONString.length()==0 )
		        return nRes;
	 		String strpath = bookdata_info_getPath(bookId);
			Log2.w(Log2.tag, "bookdata_info_write(String bookid,String jsonstring):"+strpath+":"+strJSONString);
	        if(false==FileUtilities.writeString(strpath, strJSONString))
		    	return nRes;
	        return 0;
		}
		catch(Exception e)
		{
			return nRes;
		}
		finally
		{
			bookdata_info_lock_readwrite.unlock();
		}
	}
	// 这个函数根据 bookid 获取这个 book 的 media 的根目录
	public String book_getMedia_Dir(String bookid)
	{
		// The media folder is <books folder>/<bookid>/Media, built through BookData_dir_install.
		return String.format("%s/Media",Application_hnszjc.getHelper().BookData_dir_install(bookid));
	}
	public String book_getMedia_Path(String bookid,String strmedia)
	{
		return String.format("%s/Media/%s",Application_hnszjc.getHelper().BookData_dir_install(bookid), strmedia);
	}

	/**
	 * 功能：根据bookid查询到这个用户的 info的状态。
	 */
	public  JSONObject bookdata_info_get_json(String bookid)
	{
		JSONObject json = null;
		bookdata_info_lock_readwrite.lock();
		try
		{
			String strpath = bookdata_info_getPath(bookid);
			String strJSONString = FileUtilities.readString(strpath);
			Log2.v(Log2.tag, "bookdata_info_get_json:"+strpath+":"+strJSONString);
			// A missing file or invalid JSON ends up in the catch block and returns null.
			json = new JSONObject(strJSONString);
			return json;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			bookdata_info_lock_readwrite.unlock();
		}
	}
	public String bookdata_getMainFile(String bookid)
	{
		// 获取第一个ebk文件。
		ArrayList<String> filelist = new ArrayList<String>();
		// Takes the first ebk file in the list FileList_Get builds for the book's install folder;
		// with none, it shows a toast and returns an empty string.
		FileUtilities.FileList_Get(filelist,BookData_dir_install(bookid),"ebk",false,true,false);
		if(filelist.size()==0)
		{
			Toast.makeText(getContext(),"无课本", Toast.LENGTH_LONG).show();
			return "";
		}
		return filelist.get(0);
	}
	/**
	 * 功能：加载配置
	 */
	protected void LoadConfig() {
		// Config_EF gets the context before Load. Afterwards developer, startpage, product and uid
		// are cached in fields, and a null uid is stored as an empty string.
		config_ef.context = context;
		config_ef.Load(getHome_system(), mapSystemPara);
		m_str_ConfigEF_developer =   Application_hnszjc.getHelper().getString_config_ef("developer");
		m_str_ConfigEF_startpage =   Application_hnszjc.getHelper().getString_config_ef("startpage");
		m_str_ConfigEF_product =     Application_hnszjc.getHelper().getString_config_ef("product");
		m_strUID =     getString_config_ef("uid");
		if(m_strUID==null)
			m_strUID="";
	}

	/**
	 * These static versions take an explicit context; the instance versions below use the context
	 * stored by init.
	 */
	public static String getProfileString(Context context, String key,String strDefaultValue) 
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, strDefaultValue);
	}
	public static boolean setProfileString(Context context, String key,String value) 
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

/**
 * Picks a server list. The start index comes from the current second modulo the number of URLs in
 * url_getServerlist, which is split on semicolons, and each URL is tried once, wrapping round.
 * E.g. with 3 URLs at second 100 the order is index 1, 2, 0.
 */
public class Thread_serverist extends Thread
{
	public void run() 
	{
		try
		{
			String strServiceList = config_ef.GetSystemPara("url_getServerlist");
			String strServiceAddr; 
			if(strServiceList==null) return ;
			String[] servicelistArray = strServiceList.split(";");
			int len = servicelistArray.length;
			if(len==0)
				return ;
			int i;
			// 按当前时间选择起始的服务器
			int nStartInd = (int)((System.currentTimeMillis()/1000)%len);
			for(i=nStartInd;i<len+nStartInd;i++)
			{
				// Each reply is saved as serverlist straight away, so a reply that fails the
				// checks below stays stored when no later URL succeeds.
				strServiceAddr = HttpUtils.doGet(servicelistArray[i%len]);
				if(strServiceAddr == null )
					continue;
				config_ef.SetSystemPara("serverlist", strServiceAddr);
				String str_url_testServer = config_ef.GetSystemPara("url_testServer");
				// When url_testServer is set, entries are split on #. Entries with fewer than 5
				// fields are dropped, the fifth field replaces $SERVER$ in the test URL, and only
				// entries that answer active within the 1000 timeout are kept, rebuilt from their
				// first five fields, e.g. a#b#c#d#e#f becomes a#b#c#d#e.
				if(str_url_testServer != null && str_url_testServer.length()>0 )
				{
					// 只保留测试为 active 的服务器
					String[] serverArray = strServiceAddr.split(";");
					strServiceAddr = "";
					if(serverArray.length==0)
						continue;
					int j=0;
					for(j=0;j<serverArray.length;j++)
					{
						String str = serverArray[j];
						String[] item = str.split("#");
						if(item == null || item.length < 5 )
							continue;
						String strActiveTmp = str_url_testServer.replace("$SERVER$",item[4] );
						String strActive = HttpUtils.doGet(strActiveTmp, 1000);
						if(strActive == null || strActive.equalsIgnoreCase("active") == false )
							continue;
						str = String.format("%s#%s#%s#%s#%s",item[0],item[1],item[2],item[3],item[4]);
						if(strServiceAddr.length()>0)
						{
							strServiceAddr = strServiceAddr+";";
						}
						strServiceAddr += str;
					}
				}
				// 列表中必须同时有 app 和 dat 服务器。
				if(strServiceAddr.indexOf("app")<0)
					continue;
				if(strServiceAddr.indexOf("dat")<0)
					continue;
				// A list is accepted only if it contains the substrings app and dat somewhere; the
				// filtered list then replaces the raw reply.
				config_ef.SetSystemPara("serverlist", strServiceAddr);
				break;
			}
		}
		catch(Exception e)
		{
		}
    	// Reset after the loop or an exception so UpdateServerlist can start another search.
    	UpdateServerlist_isWorking = false;
	}
}
	public int getProfileInt(String strkey,int defaultValue) 
	{
		// These wrappers use the default shared preferences of the context stored by init.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(strkey, defaultValue);
	}
	public String getProfileString(String strkey,String defaultString) 
	{
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(strkey, defaultString);
	}
	public  boolean setProfileString(String key,String strvalue) 
	{
		return PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, strvalue).commit();
	}
public boolean setProfileInt(String key,int value) 
{
	return PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(key, value).commit();
}
public long getProfileLong(String strkey,long defaultValue) 
{
	return PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(strkey, defaultValue);
}
public boolean setProfileLong(String key,long value) 
{
	return PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(key, value).commit();
}
	String JSCallJava_AppInterface_req_string = null;
	private void JSCallJava_AppInterface_req_put(String strreq) 
	{
		synchronized(JSCallJava_AppInterface_req_string)
		{
		    try
			{
		    	JSCallJava_AppInterface_req_string = strreq;
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Hands back the pending request and clears the slot, so each request is taken only once.
	 */
	private String JSCallJava_AppInterface_req_get() 
	{
		synchronized(JSCallJava_AppInterface_req_string)
		{
			try
			{
		    	String str = JSCallJava_AppInterface_req_string;
		    	JSCallJava_AppInterface_req_string = null;
		    	return str;
			}
			catch(Exception e)
			{
				return null;
			}
		}
	}
	private void JSCallJava_AppInterface_req_process_onbackground() 
	{
	}
	/**
	 * Parses a JSON request envelope from the page and returns a JSON reply built by
	 * AppInterface_Package with a code and a message: 5 when the function key or the Type
	 * parameter is missing, 0 otherwise. Follow-up work is queued in appreturn as matching action
	 * and data lists.
	 */
	public String JSCallJava_AppInterface(Context context, String strreq,AppInterface_Return appreturn)
	{
		Log2.v(m_taguzuz, "JSCallJava_AppInterface:"+strreq);
		
		// 解析包
		AppInterface_Package pkg = new AppInterface_Package();
		JSONObject header = null;
		String strSpecial;
		header = pkg.ParseAppInterfaceJSON(strreq);

		strSpecial = pkg.GetKey_Function();
		// 获取函数
		if(strSpecial==null)
		{
			return AppInterface_Package.CreateAppInterfaceReturnJSON(header, 5,"请求包格式有错误");
		}
		// JS通知后台执行一个核心动作。
		if( strSpecial.equalsIgnoreCase("Bounce") )
		{
			// Bounce queues a javascript: URL built from the Callback key for the caller to run,
			// and it returns before the Type check.
			appreturn.arrayAsyncAction.add("javascript");
			appreturn.arrayAsyncData.add("javascript:"+pkg.GetKey("Callback") );
			return AppInterface_Package.CreateAppInterfaceReturnJSON(header, 0,"");
		}

		// WeChat pay: the unified order in Para goes to WXPayEntryMethod.WXPayReq
		if( strSpecial.equalsIgnoreCase(AppInterface_Package.m_tagwxPayEnd) )
		{
			// The pay action is queued here but still goes through the Type check below; the
			// queued entry stays in appreturn even when code 5 comes back.
			appreturn.arrayAsyncAction.add(AppInterface_Package.m_tagwxPayEnd);
			appreturn.arrayAsyncData.add(pkg.GetKey(AppInterface_Package.m_tagPara));
		}
		String strType = pkg.GetParaKey(header, "Type");
		// 因为后面的函数都需要提供 type 这个字段。
		if(strType == null || strType.length() == 0)
		{
			return AppInterface_Package.CreateAppInterfaceReturnJSON(header, 5,"请求包格式有错误");
		}
		return AppInterface_Package.CreateAppInterfaceReturnJSON(header, 0,"");
	}
	/**
	 * The flag lets only one search thread start at a time until Thread_serverist resets it.
	 */
	public void UpdateServerlist()
	{
		if(UpdateServerlist_isWorking)
			return ;
		UpdateServerlist_isWorking = true;
		(new Thread_serverist()).start();
	}
	boolean UpdateServerlist_isWorking = false;
	public HashMap<String,String> BookidMap_bookid2md5 = new HashMap<String,String>();

	/**
	 * The same fixed ID names the interface folder, the interface asset folder and the hot-update
	 * URL segment.
	 */
	public String getApplicationID()
	{
		return "com.lantenia";
	}

	public String BookData_dir_install(String bookid) 
	{
		String strBookData = bookid;
		return FileUtilities.PathConcat(getHome_bookdata(),strBookData);
	}
	public String BookData_path(String bookid)
	{
		String strBookData = bookid+".zip";
		return FileUtilities.PathConcat(getHome_bookdata(),strBookData);
	}
	public String BookData_url_MD5(String strBookFileURL,String MD5)
	{
		String str = BookData_url(strBookFileURL,MD5);
		if(str == null)
			return str;
		return str + ".md5";
	}
	/**
	 * Builds a book package URL. A relative path gets the wwwhome_data prefix, the file name is
	 * dropped, <md5>.mobile.zip is appended, and the host is swapped for the current data server.
	 * E.g. books/a/x.zip with MD5 abc gives <wwwhome_data>/books/a/abc.mobile.zip on the data
	 * server. With no data server it returns null.
	 */
	public String BookData_url(String strBookFileURL,String strMD5)
	{
		try
		{
			// The scheme check ignores case and matches anywhere in the string, not only at its
			// start.
			if(strBookFileURL.toLowerCase().indexOf("http://")<0 && strBookFileURL.toLowerCase().indexOf("https://")<0)
			{
				strBookFileURL = FileUtilities.URL_PathConcat(Application_hnszjc.getHelper().getString_config_ef("wwwhome_data"),strBookFileURL);
			}
			
			// 去掉文件名，只保留目录部分
			int nInd = strBookFileURL.lastIndexOf('/');
			if(nInd>=0)
			{
				strBookFileURL = strBookFileURL.substring(0, nInd+1);
			}
			strBookFileURL += strMD5;
			String strBookFileURL_Mobile = strBookFileURL + ".mobile.zip";
			// 自动服务器更换和处理
			String strServer = this.config_ef.GetServer_Data();
			if(strServer==null)
				return null;
			strBookFileURL_Mobile = URLUtils.URLServerReplace(strBookFileURL_Mobile, strServer);
			return  strBookFileURL_Mobile;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Same prefixing and server swap as BookData_url, but the file name is kept.
	 */
	public String BookImage_url(String strBookFileURL)
	{
		try
		{
			if(strBookFileURL.toLowerCase().indexOf("http://")<0 && strBookFileURL.toLowerCase().indexOf("https://")<0)
			{
				strBookFileURL = FileUtilities.URL_PathConcat(Application_hnszjc.getHelper().getString_config_ef("wwwhome_data"),strBookFileURL);
			}
			String strBookFileURL_Mobile = strBookFileURL ;
			// 自动服务器更换和处理
			String strServer = this.config_ef.GetServer_Data();
			if(strServer==null)
				return null;
			strBookFileURL_Mobile = URLUtils.URLServerReplace(strBookFileURL_Mobile, strServer);
			return  strBookFileURL_Mobile;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public String BookImage_path(String strpath)
	{
		return FileUtilities.PathConcat(getHome_module_public(),strpath);
	}

	public String getString_config_ef(String str)
	{
		return config_ef.GetSystemPara(str);
	}
	public boolean setString_config_ef(String strkey,String strvalue)
	{
	    return config_ef.SetSystemPara(strkey, strvalue)==0?true:false;
	}
	/**
	 * Lookup order: keys with the config prefix go to config_ef and may return null. A few fixed
	 * keys return directories or the version string. Any other key checks mapSystemPara, then
	 * config_ef, and returns an empty string instead of null. E.g. dir_tmp in any case gives
	 * <public root>/tmp.
	 */
	public String getString_SystemPara(String strKey) 
	{
		Application_hnszjc.getInstance().init();
		if(strKey.length()>=tag_configprefix.length() && strKey.substring(0,tag_configprefix.length()).equalsIgnoreCase(tag_configprefix))
		{
			return config_ef.GetSystemPara(strKey);
		}
		else if (strKey.equalsIgnoreCase("DIR_MODULE"))
		{
			return m_strHome_publicroot;
		}
		else if (strKey.equalsIgnoreCase("DIR_SYSTEM"))
		{
			return m_strHome_system;
		}
		else if (strKey.equalsIgnoreCase("DIR_TMP"))
		{
			return FileUtilities.PathConcat(m_strHome_publicroot, m_tagtmp);
		}
		else if (strKey.equalsIgnoreCase("PATH_MODULE"))
		{
			return m_strHome_privateroot;
		}
		else if(strKey.equalsIgnoreCase("version"))
		{
			// 获取版本号
			return getVersionString();
		}
		String str = null;
		str = mapSystemPara.get(strKey);
		if(str==null)
			str = config_ef.GetSystemPara(strKey);
		if(str == null )
		{
			return "";
		}
		return str;
	}
	// 返回 AndroidManifest 中定义的版本：versionName(versionCode)
	public String getVersionString()
	{
        String packageName = context.getPackageName();
        try
        {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName,0);
            return packInfo.versionName + "("+Integer.toString(packInfo.versionCode)+")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "Unknown";
        }
	}
	/**
	 * Writes to both stores so reads through either path see the value; it always returns true,
	 * whatever config_ef returns.
	 */
	public boolean setString_SystemPara(String strkey, String strvalue) 
	{
		Application_hnszjc.getInstance().init();
		config_ef.SetSystemPara(strkey, strvalue);
		mapSystemPara.put(strkey, strvalue);
		return true;
	}


	/**
	 * Bookshelf files sit in a per-book folder under the data home; unlike the getHome_ accessors,
	 * these read m_strHome_data without calling init.
	 */
	String Path_User_Bookshelf_File(String bookid)
	{
		return m_strHome_data + "/" +bookid + "/bs.dat";
	}
	String Path_User_Bookshelf_bsd_File(String bookid)
	{
		return m_strHome_data + "/" +bookid + "/bsd.dat";
	}
}
