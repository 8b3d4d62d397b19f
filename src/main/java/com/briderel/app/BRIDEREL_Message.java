/*
 * Converts between JSON text and the briderel_message holder, and defines the key and value
 * strings those messages use. JSONTStringToMessage parses incoming text of the form {"scene",
 * "args", "context"} into a message, and the arg helpers then read values from it with fixed
 * fallbacks. JSONStringFromMessage writes a message back out, nesting its fields under "message"
 * (adding status and error) or under "args". JSONStringFromValue and JSONStringFromError build
 * outgoing text directly without a holder. Failures are caught in every method and turned into
 * null, "" or "null" instead of being thrown.
 */
package com.briderel.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BRIDEREL_Message {
    /**
     * Thumbnail bounds in pixels. The size limit below is in KB, so 20 allows about 20 × 1024 =
     * 20480 bytes.
     */
    public static int thumbnailMaxWidth = 100;
    public static int thumbnailMaxHeight = 100;
    public static int thumbnailMaxSize = 20;      //kb 单位

    /**
     * Scan image bounds in pixels. The size limit of 2048 KB is 2 × 1024 KB, which is 2 MB.
     */
    public static int scanFileMaxWidth = 2000;
    public static int scanFileMaxHeight = 3000;
    public static int scanFileMaxSize = 2048;      //kb 单位
    /**
     * One named list of strings. JSONStringFromMessage writes it inside the args block as a JSON
     * array under its name, for example name "apps" with values a and b becomes "apps":["a","b"].
     */
    public static class briderel_message_arrayItem
    {
        public String name;
        public ArrayList<String> values=new ArrayList<String>();
    }
    /**
     * Mutable holder shared by the parser and the serializer. Every field is public and is set
     * directly by callers.
     */
    public static class briderel_message
    {
        public String scene = null;
        /**
         * String values of the "args" object. JSONTStringToMessage always creates this map, even
         * when the input has no "args", so callers that put reply values into it need no null
         * check.
         */
        public Map<String, String> args = null;
        /**
         * Filled only when "args" contains a nested "para" object; otherwise it stays null.
         */
        public Map<String, String> args_para = null;
        public String context = null;
        /**
         * Set only by callers; the parser never fills this field or args_jsonarray_map. Both are
         * written out by JSONStringFromMessage.
         */
        public ArrayList<briderel_message_arrayItem> arrayValue = null;
        public Map<String,JSONArray> args_jsonarray_map = null;
        /**
         * The parser stores the raw input text both here and in source_json.
         */
        public String originJSONString=null;
        /**
         * When this is null, JSONStringFromMessage writes "OK"; strError is written only when it
         * is non-null.
         */
        public String strStatus =null;
        public String strError = null;
        public String source_json = null;

        public long tmp_long = 0;
        public long tmp_int = 0;
        public String tmp_string = "";
        public Date tmp_date=new Date();
    }
    /**
     * Builds {"scene":..., "args" or "message": {"action":..., ...value}, "context":...}. The
     * action is put first, so a "value" entry keyed "action" replaces it. Example: scene
     * "download", action "progress", value {transferred:"10"}, bMessage true gives
     * {"scene":"download","message":{"action":"progress","transferred":"10"}}. Returns null if
     * anything throws.
     */
    public static String JSONStringFromValue(String scene,String action, Map<String, String> value,String context,boolean bMessage)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(tag_scene, scene);

            JSONObject json_args = new JSONObject();
            json_args.put(tag_args_action, action);
            // With a null map, the inner object holds only the action.
            if(value!=null) {
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    json_args.put(entry.getKey(), entry.getValue());
                }
            }
            // bMessage selects the outer key. JSONTStringToMessage reads only "args", so text
            // built with "message" is not read back into args by that parser.
            if(bMessage)
                json.put(tag_message, json_args);
            else
                json.put(tag_args, json_args);
            // A null context leaves the key out. JSONStringFromMessage also drops an empty
            // context.
            if(context!=null)
                json.put(tag_context, context);
            return json.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds {"scene":"system","status":"ERR","error":error} and adds "data" only when data is
     * non-null. If building fails, it returns the four-letter text "null", not a null reference.
     */
    public static String JSONStringFromError(String error, String data)
    {
        try {
            JSONObject json = new JSONObject();
            json.put(tag_scene, tag_scene_system);
            json.put(tag_status, tag_status_ERR);
            json.put(tag_error, error);
            if(data!=null)
                json.put(tag_data, data);
            return json.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "null";
        }
    }
    /**
     * Never returns null. A missing args map, a missing key, or any exception (such as a null
     * message) all give "". As a result, callers cannot tell an absent value from an empty one.
     */
    public static String argValueFromMessage(briderel_message message, String tag)
    {
        try {
            if(message.args == null)
                return "";
            String value = message.args.get(tag);
            if (value == null)
                return "";
            else
                return value;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * The args value at tag is itself JSON text. The method parses it and returns the string at
     * subTag. Example: args {"para":"{\"path\":\"/a\"}"}, tag "para", subTag "path" gives "/a".
     * Bad JSON or a missing subTag throws inside the try and yields "".
     */
    public static String argSubValueFromMessage(briderel_message message, String tag,String subTag)
    {
        try {
            if(message.args == null)
                return "";
            String jsonString = message.args.get(tag);
            if (jsonString == null)
                return "";
            JSONObject para = new JSONObject(jsonString);
            String value = para.getString(subTag);
            if (value == null)
                return "";
            else
                return value;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Parses the args value at tag as a JSON object and copies every key into a new map. Unlike
     * argValueFromMessage, it returns null, not an empty map, when the key is missing, the JSON is
     * bad, or any single value cannot be read as a string.
     */
    public static HashMap<String, String> argSubValueMapFromMessage(briderel_message message, String tag)
    {
        try {
            if(message.args == null)
                return null;
            String jsonString = message.args.get(tag);
            if (jsonString == null)
                return null;
            HashMap<String, String> subMap = new HashMap<String, String>();
            JSONObject para = new JSONObject(jsonString);
            // If one getString throws, the whole partly built map is dropped and the method
            // returns null.
            Iterator<String> keys = para.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String value = para.getString(key);
                subMap.put(key, value);
            }
            return subMap;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reads from args_para, which only the nested "para" object fills during parsing. Missing data
     * gives null here, where argValueFromMessage would give "".
     */
    public static String argParaValueFromMessage(briderel_message message, String tag)
    {
        try {
            if(message.args_para == null)
                return null;
            String value = message.args_para.get(tag);
            if (value == null)
                return null;
            else
                return value;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    /**
     * Writes a message out as JSON, the reverse of JSONTStringToMessage. Inner keys are added in
     * this order: args, then arrayValue lists, then args_jsonarray_map. A later put replaces an
     * earlier one, so an array under a name that also exists in args wins. Returns null on any
     * exception, for example a null message or an array item with a null name.
     */
    public static String JSONStringFromMessage(briderel_message message, boolean bMessage)
    {
        try {
            JSONObject json = new JSONObject();
            json.put(tag_scene, message.scene );
            // Status and error are added only for the "message" form. The "args" form carries
            // neither.
            if(bMessage) {
                // Only a null status becomes "OK"; any other value, even an empty one, is copied
                // as it is.
                if (message.strStatus == null)
                    json.put(tag_status, tag_status_OK);
                else
                    json.put(tag_status, message.strStatus);
                if (message.strError != null)
                    json.put(tag_error, message.strError);
            }

            JSONObject json_args = new JSONObject();
            if( message.args != null)
            {
                for (Map.Entry<String, String> entry : message.args.entrySet()) {
                    json_args.put(entry.getKey(), entry.getValue());
                }
            }
            if(message.arrayValue != null)
            {
                // Each item turns into a new JSONArray of its strings, in list order.
                for (int index = 0; index < message.arrayValue.size(); index++)
                {
                    BRIDEREL_Message.briderel_message_arrayItem values = message.arrayValue.get(index);
                    JSONArray json_array = new JSONArray();
                    for (int i = 0; i < values.values.size(); i++) {
                        json_array.put(values.values.get(i));
                    }
                    json_args.put(values.name, json_array);
                }
            }

            // These arrays are put as they are, after the arrayValue lists, so they override
            // same-named entries from both earlier steps.
            if( message.args_jsonarray_map != null)
            {
                for (Map.Entry<String, JSONArray> entry : message.args_jsonarray_map.entrySet()) {
                    json_args.put(entry.getKey(), entry.getValue());
                }
            }
            if(bMessage)
                json.put(tag_message, json_args);
            else
                json.put(tag_args, json_args);
            // Unlike JSONStringFromValue, this also skips an empty context.
            if(message.context!=null && message.context.length()>0)
                json.put(tag_context, message.context);
            return json.toString();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Turns a flat JSON object into a string map. Any exception, such as bad or null input or a
     * value getString rejects, prints a stack trace and returns null, so no partial map is ever
     * returned.
     */
    public static Map<String, String> JSONTStringToMap(String JSONString)
    {
        try {
            JSONObject json = new JSONObject(JSONString);
            Map<String, String> value = new HashMap<String, String>();
            String key;
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                key = keys.next();
                value.put(key, json.getString(key));
            }
            return value;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses incoming text. A missing "scene" makes getString throw, so the method returns null.
     * Every value under "args" is read with getString, so one value that getString rejects also
     * makes the whole parse return null.
     */
    public static briderel_message JSONTStringToMessage(String JSONString)
    {
        try {
            JSONObject json = new JSONObject(JSONString);
            briderel_message message = new briderel_message();
            message.source_json = JSONString;
            message.scene = json.getString(tag_scene);

            // A new message always has null args at this point, so this always creates the map.
            // This guarantees a non-null args for callers such as book_init.
            if(message.args==null)
                message.args = new HashMap<String, String>();
            //传递的参数 为 键值对 类型
            if(json.has(tag_args)) {
                JSONObject json_args = json.getJSONObject(tag_args);
                String key;
                Iterator<String> keys = json_args.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    String value = json_args.getString(key);
                    message.args.put(key, value);
                }

                // Only the "para" key is expanded into a separate map; any other nested object
                // stays as whatever getString returned for it above.
                if (json_args.has(tag_args_para)) {
                    if(message.args_para==null)
                        message.args_para = new HashMap<String, String>();
                    JSONObject json_args_para = json_args.getJSONObject(tag_args_para);
                    Iterator<String> keys_para = json_args_para.keys();
                    while (keys_para.hasNext()) {
                        String key_para = keys_para.next();
                        String value_para = json_args_para.getString(key_para);
                        message.args_para.put(key_para, value_para);
                    }
                }
            }

            // When the key is absent, context is cleared to null.
            if (json.has(tag_context))
            {
                message.context = json.getString(tag_context);
            }
            else
            {
                message.context = null;
            }
            message.originJSONString = JSONString;

            return message;
        }
        catch(Exception e)
        {
            return null;
        }
    }


    /**
     * Keys at the top level of a message. "args" and "message" are the two possible names for the
     * inner block; which one is used depends on bMessage.
     */
    public static final String tag_scene = "scene";          //场景类别
    public static final String tag_status = "status";        //状态
    public static final String tag_error = "error";          //错误
    public static final String tag_warn = "warn";          //提示
    public static final String tag_errormessge = "errormessage";          //错误
    public static final String tag_message = "message";          //消息
    public static final String tag_args = "args";
    /**
     * Key under which JSONStringFromValue puts the action, inside the inner block.
     */
    public static final String tag_args_action = "action";
    public static final String tag_data = "data";
    public static final String tag_args_value = "value";
    public static final String tag_context = "context";
    //在args_action	loadfinish,表示页面加载完成

    public static final String error_global_string_noimpaction = "未实现的action";
    public static final String error_global_string_nofound = "no found";           //要请求actionId没有找到

    public final static String error_wechat_string_noinit = "微信API未初始化";
    public final static String error_wechat_string_noinstall = "您的设备未安装微信客户端";
    public final static String error_wechat_string_authdenied = "拒绝授权";
    public final static String error_wechat_string_cancel = "用户取消";
    public final static String error_wechat_string_sendreq = "发送请求出错";
    public final static String error_wechat_string_unknown = "未知错误";

    /**
     * Each code pairs by name with a string above, numbered 1 to 6.
     */
    public final static int error_wechat_code_noinit = 1;
    public final static int error_wechat_code_noinstall = 2;
    public final static int error_wechat_code_authdenied= 3;
    public final static int error_wechat_code_cancel= 4;
    public final static int error_wechat_code_sendreq= 5;
    public final static int error_wechat_code_unknown= 6;

    public static final String error_global_string_writeerror = "写入错误";
    public static final String error_global_string_success = "成功";


    /**
     * Status values. JSONStringFromMessage writes "OK" when a message has no status, and
     * JSONStringFromError always writes "ERR".
     */
    public static final String tag_status_ERR = "ERR";
    public static final String tag_status_OK = "OK";



    /**
     * Scene used by JSONStringFromError.
     */
    public static final String tag_scene_system = "system";         //场景类别

    public static final String tag_scene_download = "download";    //下载
    public static final String tag_scene_update = "update";        //更新检测
    public static final String tag_scene_qrscan = "qrscan";        //二维码扫描
    public static final String tag_scene_avatar = "avatar";        //图像选择

    public static final String tag_scene_textbook = "textbook";    //教材

    public static final String tag_scene_takepicture = "takepicture";    //拍照
    public static final String tag_scene_testpaper = "testpaper";  //试卷
    public static final String tag_scene_wechat = "wechat";    //微信分享

    public static final String tag_args_action_launch="launch";
    public static final String tag_args_action_getSharedPreferences="getSharedPreferences";
    public static final String tag_args_action_setSharedPreferences="setSharedPreferences";
    public static final String tag_args_action_orientation="orientation";
    public static final String tag_args_action_pagereadyapp="page-ready-app";
    public static final String tag_args_action_pagereadystarting="page-ready-starting";
    public static final String tag_args_action_progress = "progress"; //进度


    /**
     * Same text as tag_status, but used as a key inside the inner block rather than at the top
     * level.
     */
    public static final String tag_args_status = "status";

    public static final String tag_args_action_loadfinish="loadfinish";
    public static final String tag_args_action_style = "style";

    /**
     * Same text as tag_message. Used inside args, it sits one level below the outer "message" key,
     * so the two do not collide.
     */
    public static final String tag_args_message="message";
    public static final String tag_args_description="description";
    public static final String tag_args_event_value_success = "success";

    public static final String tag_args_event_value_deny = "deny";
    public static final String tag_args_event_value_denyAlways = "denyAlways";
    public static final String tag_args_event = "event";

    public static final String tag_args_statusBar = "statusBar";
    public static final String tag_args_navigationBar = "navigationBar";
    public static final String tag_args_autoplay = "autoplay";
    public static final String tag_args_backgroundColor = "backgroundColor";
    public static final String tag_args_statusBar_TextColor = "color";


    public static final String tag_args_action_scan = "scan";
    public static final String tag_args_action_scanFile="scanFile";
    public static final String tag_args_action_scanFiles="scanFiles";
    public static final String tag_args_action_scanDel="scanDel";
    public static final String tag_args_action_scanDelAll="scanDelAll";

    public static final String tag_args_action_scanQr="scanQr";
    public static final String tag_args_readerUrl="readerUrl";
    public static final String tag_args_readerMd5Url="readerMd5Url";
    public static final String tag_args_action_bookInstallPdf="bookInstallPdf";
    public static final String tag_args_action_bookInstall = "bookInstall";
    public static final String tag_args_bookExe = "bookExe";
    public static final String tag_args_action_bookUninstall = "bookUninstall";
    public static final String tag_args_action_scanUpload = "scanUpload";

    public static final String tag_args_bookUrl = "bookUrl";
    public static final String tag_args_bookMd5 = "bookMd5";
    public static final String tag_args_bookId = "bookId";


    public static final String tag_args_action_scanStart="scanStart";

    public static final String tag_args_data="data";
    public static final String tag_args_fileName="fileName";
    public static final String tag_args_filePath="filePath";
    public static final String tag_args_file="file";

    public static final String tag_args_canFile="canFile";
    public static final String tag_args_fileCount="fileCount";

    public static final String tag_args_action_badgeCount = "badgeCount";

    public static final String tag_args_action_volumeList="volumeList";
    public static final String tag_args_action_fileReader="fileReader";
    public static final String tag_args_action_list="list";
    public static final String tag_args_dir="dir";
    public static final String tag_args_date="date";
    public static final String tag_args_size="size";
    public static final String tag_args_type="type";
    public static final String tag_args_name="name";
    public static final String tag_args_title="title";
    public static final String tag_args_subject="subject";

    public static final String tag_args_action_takepicture = "takepicture";


    public static final String tag_args_action_getAndroidAppIcon="getAndroidAppIcon";
    public static final String tag_args_applist="applist";
    public static final String tag_args_packageName="packageName";
    public static final String tag_args_apps = "apps";
    public static final String tag_args_filePrefix = "filePrefix";
    public static final String tag_args_MIMEType = "MIMEType";
    public static final String tag_args_PKGNameOrUri = "PKGNameOrUri";
    public static final String tag_args_authority = "authority";



    /**
     * Read together with maxwidth and maxheight as size limits passed in arguments.
     */
    public static final String tag_args_maxsizeKB = "maxsizeKB"; //400 表示400 kb
    public static final String tag_args_maxwidth = "maxwidth";
    public static final String tag_args_maxheight = "maxheight";


    public static final String tag_args_action_download = "download";
    public static final String tag_args_action_clearcache = "clearcache";
    public static final String tag_args_action_clearcacheAndDiskFile = "clearcacheAndDiskFile";
    public static final String tag_args_action_cacheClear = "cacheClear";
    public static final String tag_args_action_cacheSize = "cacheSize";
    public static final String tag_args_overwrite = "overwrite";
    public static final String tag_args_headers = "headers";

    public static final String tag_args_action_back = "back";
    public static final String tag_args_action_loadURL = "loadURL";
    public static final String tag_args_action_openURL = "openURL";

    public static final String tag_args_action_delete = "delete";
    public static final String tag_args_action_bookOpen = "bookOpen";

    public static final String tag_args_action_avatar = "avatar";

    public static final String tag_args_share_type_WXTextObject = "WXTextObject";

    public static final String tag_args_share_type_WXFileObject = "WXFileObject";
    public static final String tag_args_share_type_WXAppExtendObject = "WXAppExtendObject";
    public static final String tag_args_share_type_WXMiniProgramObject = "WXMiniProgramObject";
    public static final String tag_args_share_type_WXWebpageObject = "WXWebpageObject";
    public static final String tag_args_url_thumb = "url_thumb";

    /**
     * Same text as tag_args_action_result further down; either constant reads or writes the same
     * key.
     */
    public static final String tag_args_result = "result";

    public static final String tag_args_share_type = "share_type";
    public static final String tag_args_share_para = "share_para";
    public static final String tag_args_action_share = "share";
    public static final String tag_args_action_shareApps = "shareApps";
    public static final String tag_args_action_login = "login";
    /**
     * Same text as tag_scene, but used inside the inner block.
     */
    public static final String tag_args_scene = "scene";
    /**
     * Nested object key that JSONTStringToMessage copies into args_para, and that
     * argParaValueFromMessage then reads.
     */
    public static final String tag_args_para = "para";

    public static final String tag_args_spaceFreeMB = "spaceFreeMB";
    public static final String tag_args_spaceTotalMB = "spaceTotalMB";

    /**
     * Same text as tag_status and tag_args_status, so all three refer to one key name.
     */
    public static final String tag_args_action_status = "status";
    public static final String tag_args_value_success = "success";
    public static final String tag_args_value_fail = "fail";


    public static final String tag_args_installed = "installed";
    public static final String tag_args_action_PKGInfo = "PKGInfo";
    public static final String tag_args_uri = "uri";
    public static final String tag_args_action_install = "install";



    public static final String tag_args_modifytime = "modifytime";
    public static final String tag_args_versioncode = "versioncode";
    public static final String tag_args_versionname = "versionname";
    public static final String tag_args_action_PKGInstall = "PKGInstall";
    public static final String tag_args_action_bookList = "bookList";
    public static final String tag_args_remove = "remove";

    public static final String tag_args_event_value_installing = "installing";
    public static final String tag_args_event_value_downloaded = "downloaded";
    public static final String tag_args_event_value_progress = "progress";
    public static final String tag_args_event_value_complete = "complete";
    /**
     * Same text as tag_error and tag_args_action_error. As an event value it goes inside args,
     * while strError goes at the top level.
     */
    public static final String tag_args_event_value_error = "error";
    public static final String tag_args_transferred = "transferred";
    public static final String tag_args_total = "total";
    public static final String tag_args_para_userName = "userName";
    public static final String tag_args_para_miniprogramType = "miniprogramType";
    public static final String tag_args_para_path = "path";
    public static final String tag_args_para_webpageUrl = "webpageUrl";
    public static final String tag_args_para_extInfo = "extInfo";
    public static final String tag_args_para_text = "text";
    public static final String tag_args_para_filePath = "filePath";
    public static final String tag_args_para_imageData = "imageData";
    public static final String tag_args_para_imagePath = "imagePath";

    public static final String tag_args_para_musicDataUrl = "musicDataUrl";
    public static final String tag_args_para_musicUrl = "musicUrl";
    public static final String tag_args_para_musicLowBandDataUrl = "musicLowBandDataUrl";
    public static final String tag_args_para_musicLowBandUrl = "musicLowBandUrl";

    public static final String tag_args_para_videoUrl = "videoUrl";

    public static final String tag_args_para_videoLowBandUrl = "videoLowBandUrl";

    public static final String tag_args_para_withShareTicket = "withShareTicket";
    public static final String tag_args_action_play = "play";

    /**
     * Same text as tag_args_para_path, so both name the same key.
     */
    public static final String tag_args_path = "path";
    public static final String tag_args_query = "query";
    public static final String tag_args_scheme = "scheme";
    public static final String tag_args_extraParams = "extraParams";

    public static final String tag_args_id = "id";
    public static final String tag_args_action_permission = "permission";

    public static final String tag_args_key = "key";



    public static final String tag_args_pressCode = "pressCode";
    public static final String tag_args_action_error = "error";
    public static final String tag_args_action_result = "result";
    public static final String tag_args_btnFlag = "btnFlag";
    public static final String tag_args_btnName = "btnName";


    public static final String tag_args_height = "height";
    public static final String tag_args_width = "width";
    public static final String tag_args_left = "left";
    public static final String tag_args_top = "top";



    public static final String tag_args_action_clearDatabase = "clearDatabase";
    public static final String tag_args_action_clearCacheDir = "clearCacheDir";
    public static final String tag_args_action_clearFormData = "clearFormData";
    public static final String tag_args_action_clearHistory = "clearHistory";

    /**
     * Key for a single URL, separate from bookUrl and readerUrl.
     */
    public static final String tag_args_url = "url";


    /**
     * Identity and host keys read from args.
     */
    public static final String tag_args_userId="userId";
    public static final String tag_args_inviteId="inviteId";
    public static final String tag_args_host="host";

}
