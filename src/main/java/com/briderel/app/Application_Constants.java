/*
 * Collects shared constants for the app: the empty-string result, external reader ids, book
 * statuses, a user tip and error, player, media and event codes. It extends Constants, so those
 * inherited members can be reached through this class as well. The book statuses and ebook events
 * are powers of two, which lets them act as bit flags.
 */
package com.briderel.app;

import com.evrivex.util.Constants;

public class Application_Constants extends Constants {
  /**
   * The value AppInterface_Package returns when a key or parameter is missing or cannot be read.
   */
  public static final String const_string_0_len = "";
  /**
   * The three external readers have ids 1 to 3, and 0 matches none of them.
   */
  public static final int ExternalReader_RJ = 1;
	public static final int ExternalReader_WYS = 2;
	public static final int ExternalReader_BSD = 3;
  public static final String ExternalReader_MD5 = "none";

  
  // 书籍的状态
  /** 没有安装 */
  public static final int BOOKSTATUS_NOINSTALL = 0x00;
  /** 等待下载 */
  public static final int BOOKSTATUS_WAITDOWNLOAD = 0x01;
  /** 正在下载 */
  public static final int BOOKSTATUS_DOWNLOADING = 0x02;
  /** 下载完成 */
  public static final int BOOKSTATUS_DOWNLOADED = 0x04;
  /** 正在安装 */
  public static final int BOOKSTATUS_INSTALLING = 0x08;
  /** 已安装 */
  public static final int BOOKSTATUS_INSTALLED = 0x10;

  /**
   * User-facing tip explaining how to upgrade by hand through the app's menu when automatic
   * upgrade fails.
   */
  public static final String UpgradeTip =
      "如App自动升级不成功，可手工升级，菜单：我->检查更新";

  public static final int ERR_EBOOK_BOOKID = 400102, ERR_EBOOK_MD5_DOWNLOAD = 400100, ERR_EBOOK_MD5_VERIFY = 400101, ERR_EBOOK_MAINFILE = 400000;
  /**
   * Player kinds numbered in sequence from 0 to 6.
   */
  public static final int PLAYER_TEXT = 0, PLAYER_IMAGE = 1, PLAYER_AUDIO = 2, PLAYER_VIDEO = 3, PLAYER_FLASH = 4, PLAYER_HTML = 5, PLAYER_DOCUMENT = 6;
  /**
   * MEDIA_IMG__BEG (20) and MEDIA_IMG__END (40) bracket the image formats, which run from BMP = 21
   * to CUR = 27, so a code n is an image format when 20 < n < 40.
   */
  public static final int MEDIA_RAW = 1, MEDIA_TXT_PLAIN = 11, MEDIA_TXT_HTML = 12, MEDIA_IMG__BEG = 20, MEDIA_IMG_BMP = MEDIA_IMG__BEG + 1, MEDIA_IMG_JPG = MEDIA_IMG__BEG + 2, MEDIA_IMG_PNG = MEDIA_IMG__BEG + 3, MEDIA_IMG_GIF = MEDIA_IMG__BEG + 4, MEDIA_IMG_TIF = MEDIA_IMG__BEG + 5, MEDIA_IMG_ICO = MEDIA_IMG__BEG + 6, MEDIA_IMG_CUR = MEDIA_IMG__BEG + 7, MEDIA_IMG__END = 40, MEDIA_AUD_WAV = 41, MEDIA_AUD_PCM = 42, MEDIA_AUD_MP3 = 43, MEDIA_VID_MP4 = 51, MEDIA_VID_AVI = 52, MEDIA_ANI_HTML5 = 61, MEDIA_ANI_SWF = 62, MEDIA_DOCUMENT = 71, MEDIA_BOOKMARKER = 90;

  /**
   * Two save types for ebook data, 0 and 1.
   */
  public static final int EBOOK_SAVETYPE_CONTENT = 0, EBOOK_SAVETYPE_FILE = 1;

  /**
   * The event values are distinct bits, so they can be ORed together, e.g. EBOOK_EVENT_CLICK |
   * EBOOK_EVENT_OPEN = 65, and tested with a bitwise AND.
   */
  public static final int EBOOK_EVENT_CLICK = 1;
  public static final int EBOOK_EVENT_CLICK_LEFT = 2;
  public static final int EBOOK_EVENT_CLICK_RIGHT = 4;
  public static final int EBOOK_EVENT_DBCLICK_LEFT = 8;
  public static final int EBOOK_EVENT_DBCLICK_RIGHT = 16;
  public static final int EBOOK_EVENT_OVER = 32;
  public static final int EBOOK_EVENT_OPEN = 64;
  public static final int REQUESTCODE_ACTIVITY_EBOOK_PAGELIST = 10000;
  /**
   * These error codes are consecutive, from 2000100 to 2000113, and each carries its meaning in
   * the comment beside it.
   */
  public static final int ERR_GAB_JS_NOTLOGIN = 2000100/*上传信息要先登陆*/, ERR_GAB_JS_LOGGING = 2000101/*登陆时其他用户正在登陆*/, ERR_GAB_JS_FUNCTION = 2000102/*不支持的功能*/, ERR_GAB_JS_NODATA = 2000103/*没有数据*/;
  public static final int ERR_GAB_JS_HTMLPAGE = 2000104/*网页未解析*/, ERR_GAB_JS_TIMEOUT = 2000105/*超时*/, ERR_GAB_JS_JSONFORMAT = 2000106/*发送JSON错误*/, ERR_GAB_JS_STATUSSET = 2000107/*状态设置错误*/;
  public static final int ERR_GAB_JS_COMMIT = 2000108/*未登陆或者上传的数据错误*/, ERR_GAB_JS_UPLOADIMG = 2000109/*上传照片出错*/, ERR_GAB_JS_DATANOTCOMPLETE = 2000110/*上传数据不完整*/, ERR_GAB_JS_WAIT = 2000111/*数据正在上传，请稍候*/;
  public static final int ERR_GAB_JS_WEBPAGEPARSE = 2000112/*网页解析错误*/, ERR_GAB_JS_TASKEND = 2000113/*任务已结束*/;

}
