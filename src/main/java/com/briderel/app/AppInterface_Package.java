/*
 * Holds the JSON keys, book operation names and field names for the app's request and report
 * messages, and parses and builds those messages. ParseAppInterfaceJSON copies every top-level key
 * of a request, as a string, into mapJsonItem, and GetKey and its shortcuts read from that map
 * afterwards, so parsing has to happen first. CreateAppInterfaceReturnJSON echoes a request object
 * back with a status and message added. get_bookOperate_inttype turns a book operation name into a
 * small integer code.
 */
package com.briderel.app;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppInterface_Package {
  /**
   * Names the two message directions; the keys below name the fields inside a message.
   */
  public static final String m_tagRequest = "Request";
  public static final String m_tagReport = "Report";
   
  public static final String m_tagFunction = "Function";
  public static final String m_tagUID = "UID";
  public static final String m_tagPasswordMD = "PasswordMD";
  public static final String m_tagSessionID = "SessionID";
  public static final String m_tagData = "Data";
  public static final String m_tagID = "ID";
  public static final String m_tagStatus = "Status";
  public static final String m_tagMessage = "Message";
  public static final String m_tagReturn = "Return";
  public static final String m_tagPara = "Para";
  public static final String m_tagDataset = "Dataset";
  public static final String m_tagColumns = "Columns";
  public static final String m_tagColumnName = "ColumnName";
  public static final String m_tagType = "Type";
  public static final String m_tagRows = "Rows";
  public static final String m_tagCallback = "Callback";
  public static final String m_tagCondition = "Condition";
  public static final String m_tagConditionName = "ConditionName";

  /**
   * Menu and bookshelf action names, kept separate from the field keys above.
   */
  public static final String m_tagMenuBookshelf = "MenuBookshelf";
  public static final String m_tagLogin = "Login";
  /** 退出 */
  public static final String m_tagMenuLogout = "MenuLogout";
  public static final String m_tagMenuOrder = "MenuOrder";
  public static final String m_tagMenuBuy = "MenuBuy"; /** 书店 */
  public static final String m_tagMenuExchange = "MenuExchange";

  public static final String m_tagBookshelf = "Bookshelf";
  public static final String m_tagBookshelfSelection = "BookshelfSelection";
  public static final String m_tagBookDownload = "BookDownload";

  /** 回弹 */
  public static final String m_tagBounce = "Bounce";

  /**
   * Field names written in lower camel case, unlike the capitalised keys above.
   */
  public static final String m_tagabbr = "abbr";
  public static final String m_tagbaseImage = "baseImage";
  public static final String m_tagbookMD5 = "bookMD5";
  public static final String m_tagbookPath = "bookPath";
  public static final String m_tagbsid = "bsid";
  public static final String m_taggid = "gid";
  public static final String m_tagwxPayEnd = "wxPayEnd";

  /**
   * Keys for a locally installed book's record.
   */
  public static final String m_tag_localbook_baseimage_localrelativeurl = "imagelocalpath";
  public static final String m_tag_localbook_baseimage_wwwpath = "imagewwwurl";
  public static final String m_tag_localbook_bookdesc = "bookdesc";
  public static final String m_tag_localbook_bookid = "bookid";
  public static final String m_tag_localbook_bookinstallfolder = "bookinstallfolder";
  public static final String m_tag_localbook_bookpackagefile = "bookpackagefile";
  public static final String m_tag_localbook_bookpackagepath = "bookpackagepath";
  public static final String m_tag_localbook_downloadurl = "downloadurl";
  public static final String m_tag_localbook_mainfile = "mainfile";
  public static final String m_tag_localbook_server = "server";
  public static final String m_tag_localbook_wwwrelativeuri_folder = "datawwwfolder";

  /**
   * Error text for a request package whose format is wrong.
   */
  public static final String m_errPackegeFormat = "请求包格式有错误";

  /**
   * Filled by ParseAppInterfaceJSON and never cleared, so keys from an earlier parse stay and a
   * repeated key is overwritten by the newest value.
   */
  Map<String, String> mapJsonItem = new HashMap<String, String>();
  /** 按键名取已解析的值，没有则返回空串 */
  public String GetKey(String keyname) {
    // A missing key and an empty value both come back as the empty string, so callers cannot tell
    // them apart.
    if ( mapJsonItem.containsKey(keyname) ) {
      return mapJsonItem.get(keyname);
    }
    return Application_Constants.const_string_0_len;
  }
   
  public String GetKey_Function() {
    return GetKey(m_tagFunction);
  }

  public String GetKey_UID() {
    return GetKey(m_tagUID);

  }

  /**
   * Looks one level down into the "Para" object, e.g. for {"Para":{"para1":"12"}}, "para1" gives
   * "12". The result is the empty string when "Para" is absent, when it is not an object, or when
   * the key is missing, because those lookups throw and the exception is swallowed.
   */
  public String GetParaKey(JSONObject objReq, String keyname) {
    if (!objReq.has(m_tagPara)) {
      return Application_Constants.const_string_0_len;
    }
    try {
      JSONObject objPara = objReq.getJSONObject(m_tagPara);
      return objPara.getString(keyname);
    }
    catch (Exception e) {
    }
    return Application_Constants.const_string_0_len;
  }
  
  //解析JSON，抽取所有标签放入map
  JSONObject ParseAppInterfaceJSON(String sJSON) {
    // Any exception, such as malformed text, makes the method return null, but entries already put
    // into mapJsonItem before the failure stay there.
    try {
      JSONObject objReq = new JSONObject(sJSON);
      Iterator<?> itK = objReq.keys();
      while (itK.hasNext()) {
         String s = itK.next().toString();
         String o = objReq.getString(s);
         if ( o== null )
           o = Application_Constants.const_string_0_len;
         // Only top-level keys are stored; nested objects such as "Para" are read again from the
         // returned JSONObject by GetParaKey.
         mapJsonItem.put(s, o);
      }
      return objReq;
    }
    catch (Exception e) {
    }
    return null;
  }
  
  /** 返回格式化的字符串
   * {"UID":"1234","SessionID":"asdfqwer","Para":{"para1":"12","para2":"要的"},"Data":{"key":123,"key2":456}}
   * @param objJson 原始JSON
   * @param nStatus 0成功，其他失败原因码（可指定范围）
   * @param sMessage 错误信息
   * @return 返回的JSON字符串，出错时为null
   */
  static public String CreateAppInterfaceReturnJSON(JSONObject objJson, int nStatus, String sMessage) {
    // Every top-level value is copied as a string, then Message, Return and Status are written
    // last, so they replace any same-named keys from the request. A null objJson or any other
    // exception yields null instead of a string.
    try {
      JSONObject objReturn = new JSONObject();
      Iterator<?> itK = objJson.keys();
      while (itK.hasNext()) {
         String s = itK.next().toString();
         objReturn.put(s, objJson.getString(s));
      }
      objReturn.put(m_tagMessage, sMessage);
      // Return keeps the exact code, e.g. 2000105 becomes "2000105", while Status only records
      // success ("0") or failure ("1").
      objReturn.put(m_tagReturn, Integer.toString(nStatus));
      objReturn.put(m_tagStatus,  (nStatus==0)?"0":"1");
      return objReturn.toString();
    }
    catch (Exception e) {
    }
    return null;
  }
  
  /** 图书操作 */
  public static final String s_tag_bookOperate = "bookOperate";
  /**
   * Each operation name has a matching integer code from 1 to 7, and get_bookOperate_inttype maps
   * one to the other.
   */
  public static final int s_tag_int_bookOperate = 1;
  public static final String s_tag_bookOperate_upgrade = "upgrade";
  public static final int s_tag_int_bookOperate_upgrade = 2;
  public static final String s_tag_bookOperate_download = "download";
  public static final int s_tag_int_bookOperate_download = 3;
  public static final String s_tag_bookOperate_uninstall = "uninstall",
      s_tag_bookOperate_bookUninstall = "bookUninstall";
  public static final int s_tag_int_bookOperate_uninstall = 4;
  public static final String s_tag_bookOperate_stopDownload = "stopDownload";
  public static final int s_tag_int_bookOperate_stopDownload = 5;
  public static final String s_tag_bookOperate_open = "open";
  public static final int s_tag_int_bookOperate_open = 6;
  public static final String s_tag_bookOperate_click = "click";
  public static final int s_tag_int_bookOperate_click = 7;

  /** 图书操作名转为对应的整数编号，未知返回0 */
  public static int get_bookOperate_inttype(String sOperate) {
    // Compares against each name in turn, e.g. "download" returns 3. An unknown name returns 0,
    // and so does "bookUninstall", because only "uninstall" is checked. A null argument throws,
    // since equals is called on it.
    if (sOperate.equals(s_tag_bookOperate)) {
      return s_tag_int_bookOperate;
    }
    if (sOperate.equals(s_tag_bookOperate_upgrade)) {
      return s_tag_int_bookOperate_upgrade;
    }
    if (sOperate.equals(s_tag_bookOperate_download)) {
      return s_tag_int_bookOperate_download;
    }
    if (sOperate.equals(s_tag_bookOperate_uninstall)) {
      return s_tag_int_bookOperate_uninstall;
    }
    if (sOperate.equals(s_tag_bookOperate_stopDownload)) {
      return s_tag_int_bookOperate_stopDownload;
    }
    if (sOperate.equals(s_tag_bookOperate_open)) {
      return s_tag_int_bookOperate_open;
    }
    if (sOperate.equals(s_tag_bookOperate_click)) {
      return s_tag_int_bookOperate_click;
    }
    return 0;
  }

  /** 書籍中json格式的数据解析 */
    public static final String  s_INF_IID = "IID",//书籍的ID
            s_INF_bookID = "bookID",
            s_INF_title = "bookTitle",
            s_INF_imageURL = "imageURL",
            s_INF_dataURL = "bookURL",
            s_INF_dataSize = "bookSize",
            s_INF_downloadedSize = "downloadedSize",
            s_INF_bookStatus = "bookStatus",
            s_INF_version = "version",
            s_INF_editionName = "editionName",
            s_INF_editionDesc = "editionDesc",
            s_INF_editionTime = "editionTime",
            s_INF_bookPackageID = "bookPackageID",
            s_INF_bookMD5 = "bookMD5",
    //是否已安装，已安装的，版本号
            s_INF_last_bookPackageID = "last_bookPackageID",
            s_INF_last_bookMD5 = "last_bookMD5",
    //正在下载的信息
            s_INF_downloading_bookPackageID = "downloading_bookPackageID",
            s_INF_downloading_bookMD5 = "downloading_bookMD5",
            s_INF_downloading_bookSize = "downloading_bookSize",
            s_INF_downloading_downloadedSize = "downloading_downloadedSize",
    //可运包信息
            s_INF_bookPackage = "bookPackage",
            s_INF_localBookDirInstall = "bookInstallDir",
            s_INF_reader = "bookReader",//阅读器标识
            s_INF_GID= "gid";

}
