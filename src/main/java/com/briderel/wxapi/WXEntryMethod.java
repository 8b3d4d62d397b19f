/*
 * Connects the web page's login and share messages to the WeChat SDK and answers each message back
 * to the page. One pending message is kept in WX_request_message. WX_login_request or
 * WX_share_request stores it and sends a request to WeChat. The answer comes at once when setup,
 * installation, arguments or sending fail, or later through WX_onResp. WX_response is the single
 * exit: it writes status and result into the pending message, posts it to the page and clears it,
 * so each message is answered at most once. WX_login_reg has to run before either request, or the
 * request is answered with the not-initialised error.
 */
package com.briderel.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.briderel.R;
import com.briderel.app.Application_hnszjc;
import com.briderel.app.BRIDEREL_Message;
import com.briderel.app.BRIDEREL_MessageProcess;
import com.briderel.web.Activity_WebView;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evrivex.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WXEntryMethod {
	/**
	 * Activity used as the Android context for toasts, the SDK instance, the FileProvider URI and
	 * the logo resource.
	 */
	Activity_WebView webview;
	String WX_login_APP_ID=WXAPPID.WX_login_APP_ID;
	/**
	 * Thumbnail size target in bytes: 1024 * 32 = 32768.
	 */
	static public final int IMAGE_SIZE = 1024 * 32;
	/**
	 * Stays null until WX_login_reg runs; both request methods check it first.
	 */
	IWXAPI WX_login_api=null;
	String WX_login_mark="";
	/**
	 * Message waiting for its answer; each request method overwrites it on entry and WX_response
	 * clears it after posting.
	 */
	public BRIDEREL_Message.briderel_message WX_request_message=null;

	public WXEntryMethod(Activity_WebView webview_){
	       	 webview=webview_; 
	}
	    /**
	     * Creates the SDK instance with signature checking on and registers the app ID; this must
	     * run before WX_login_request or WX_share_request.
	     */
	    public void WX_login_reg(){
	    	WX_login_api = WXAPIFactory.createWXAPI(webview, WX_login_APP_ID, true);
	    	WX_login_api.registerApp(WX_login_APP_ID);
	    }
	    /**
	     * Starts a WeChat authorisation for user info. Failures before sending answer the message
	     * at once; after a successful send the answer waits for WX_onResp.
	     */
	    public void WX_login_request(BRIDEREL_Message.briderel_message message){
	    	// Stored before the checks so that the error answers below have a message to fill.
	    	WX_request_message=message;
	    	if(WX_login_api==null) {
	    		Toast.makeText(webview, "微信API未初始化", Toast.LENGTH_SHORT).show();
	    		WX_response(BRIDEREL_Message.error_wechat_code_noinit,null);
	    		return;
	    	}
	    	if(!WX_login_api.isWXAppInstalled()){
	    		Toast.makeText(webview, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
	    		WX_response(BRIDEREL_Message.error_wechat_code_noinstall,null);
	    	}else{
	    		SendAuth.Req req = new SendAuth.Req();
	    	     req.scope = "snsapi_userinfo";
	    	     // The request time in milliseconds becomes the state value and is also kept in
	    	     // WX_login_mark.
	    	     WX_login_mark=String.valueOf(System.currentTimeMillis());
	    	     req.state = WX_login_mark;
	    	     // A false return answers with the send error at once; true leaves the message
	    	     // pending until WX_onResp.
	    	     if(!WX_login_api.sendReq(req)){
	    	    	 WX_response(BRIDEREL_Message.error_wechat_code_sendreq,null);
	    	     }
	    	}
	    } 
	    
	    /**
	     * True from a request until WX_response has posted and cleared the message.
	     */
	    public boolean WX_login_isWorking(){
	    	if(WX_request_message!=null) return true;
	    	else return false;
	    }
	    /**
	     * Turns an SDK response for either login or share into a page answer. Cancel and denial
	     * map to their own codes, success maps to status 0, and any other errCode maps to the
	     * unknown code with the raw values as result text.
	     */
	    public void WX_onResp(BaseResp baseResp){
	  	      
	          if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){

	        	  Log2.d(Log2.tag, "微信授权返回：openid=" + baseResp.openId);
	          }
	          else if(baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
	        	  Log2.d(Log2.tag, "微信分享操作返回.....");
	          }
	          Log2.d(Log2.tag, "微信登录返回："+baseResp.toString());
	            
	          switch (baseResp.errCode) {
	          
	          case BaseResp.ErrCode.ERR_USER_CANCEL:
	        	  WX_response(BRIDEREL_Message.error_wechat_code_cancel,null);
	              break;
	          case BaseResp.ErrCode.ERR_AUTH_DENIED:
	        	  WX_response(BRIDEREL_Message.error_wechat_code_authdenied,null);
	              break;
	          case BaseResp.ErrCode.ERR_OK:
	        	  // only an auth response carries a login code
	        	  String code="";
	        	  if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
	        		  SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
	        		  code=sendResp.code; 
	        	  }
	        	  // For a share response code stays "" rather than null, so the page gets an empty
	        	  // result, not "成功".
	        	  WX_response(0,code);
	        	  Log2.d(Log2.tag,"wxlogin,code="+code.toString());
	              break;
	          default:
	        	  WX_response(BRIDEREL_Message.error_wechat_code_unknown,"未知错误:"+baseResp.errCode+","+baseResp.toString());
	      }
	    }
	    // fills the pending message with the result for the given status and posts it to the page
	    public void WX_response(int wx_status,String wx_result_code){
	    	// Without a pending message the request was already answered or none was made;
	    	// returning here keeps a late or second response from posting twice.
	    	if(WX_request_message==null) return;
	    	// A status that matches no case posts the message without filling its result fields.
	    	switch(wx_status){
	    	// For status 0 a null code gives the result "成功", otherwise the code itself (for
	    	// example the login code). Each error case below uses its own default text in the same
	    	// way, and args and strStatus/strError get matching values.
	    	case 0:
	    		WX_request_message.args.put("status","success");
	    		WX_request_message.args.put("result",wx_result_code==null?"成功":wx_result_code);
				WX_request_message.strStatus="success";
				WX_request_message.strError=wx_result_code==null?"成功":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_noinit:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"微信API未初始化":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"微信API未初始化":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_noinstall:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"您的设备未安装微信客户端":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"您的设备未安装微信客户端":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_authdenied:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"拒绝授权":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"拒绝授权":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_cancel:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"用户取消":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"用户取消":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_sendreq:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"发送请求出错":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"发送请求出错":wx_result_code;
	    		break;
	    	case BRIDEREL_Message.error_wechat_code_unknown:
	    		WX_request_message.args.put("status","fail");
	    		WX_request_message.args.put("result", wx_result_code==null?"未知错误":wx_result_code);
				WX_request_message.strStatus="fail";
				WX_request_message.strError=wx_result_code==null?"未知错误":wx_result_code;
	    		break;
	    	}
	    	// Clearing after posting ends the request, so WX_login_isWorking turns false.
	    	BRIDEREL_MessageProcess.PostMessageToH5(WX_request_message);
	    	WX_request_message=null;
	    }
	    
	    /**
	     * Builds the share thumbnail from the app logo, decoded at half width and height
	     * (inSampleSize 2) and JPEG-encoded. If the first encoding at quality 100 exceeds
	     * IMAGE_SIZE, the loop re-encodes at 100, 90, … down to 20 and stops as soon as the output
	     * fits. After quality 20, options_ reaches 10 and the loop ends, so the returned bytes can
	     * still be larger than IMAGE_SIZE.
	     */
	    private byte[] getThumbData() {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inSampleSize=2;
	    	Bitmap thumbBmp = BitmapFactory.decodeResource(webview.getResources(), R.drawable.icon_logo,options);

	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
	        int options_ = 100;
	        int byteCount = 0;
	        byteCount = output.toByteArray().length;
	        // lower the JPEG quality until the thumbnail fits
	        while (byteCount > IMAGE_SIZE && options_ != 10) {
	            // reset empties the stream so each pass measures only its own encoding.
	            output.reset();
	            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options_, output);
	            options_ -= 10;
	            byteCount = output.toByteArray().length;

	        }
	        thumbBmp.recycle();
	        byte[] result = output.toByteArray();
	        try {
	            output.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return result;


	    }
	    
	    /**
	     * Shares to WeChat as the message describes. scene is the target scene number, type picks
	     * the media object, and title and description go on the message. Setup and argument
	     * failures answer at once; a successful send leaves the message for WX_onResp.
	     */
	    public void WX_share_request(BRIDEREL_Message.briderel_message message){
	    	WX_request_message=message;
	    	if(WX_login_api==null) {
	    		Toast.makeText(webview, "微信API未初始化", Toast.LENGTH_SHORT).show();
	    		WX_response(BRIDEREL_Message.error_wechat_code_noinit,null);
	    		return;
	    	}
	    	if(!WX_login_api.isWXAppInstalled()){
	    		Toast.makeText(webview, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
	    		WX_response(BRIDEREL_Message.error_wechat_code_noinstall,null);
	    	}else{
	    		 WXMediaMessage.IMediaObject mediaObj=null;
	    		 String para=null;
	    		 String type=null;
	    		 String strFilePath=null;
	    		 String webpageUrl=null;
	    		 String title=null;
	    		 String text=null;
	    		 String description=null;
	    		 String extInfo=null;
	    		 int scene;
	    		 try {
	    			 scene=Integer.parseInt(BRIDEREL_Message.argValueFromMessage(message,"scene"));
	    		 } catch (NumberFormatException e) {
	    			 // A missing or non-numeric scene is answered as an error.
	    			 WX_response(BRIDEREL_Message.error_wechat_code_unknown, "scene参数错误");
	    			 return;
	    		 }
	    		 type=BRIDEREL_Message.argValueFromMessage(message,"type");
	    		 // A missing type is answered below as an unsupported one.
	    		 if(type==null) type="";
	    		 para=BRIDEREL_Message.argValueFromMessage(message,"para");
	    		 title=BRIDEREL_Message.argValueFromMessage(message,"title");
	    		 description=BRIDEREL_Message.argValueFromMessage(message,"description");
	    		 // Text share: when no description is given, the text itself is used as
	    		 // description.
	    		 if(type.equals("WXTextObject")){
	    			 text=BRIDEREL_Message.argParaValueFromMessage(message,"text");
	    			 WXTextObject textObj = new WXTextObject();
	    			 textObj.text = text;
	    			 mediaObj = textObj;
	    			 if(description==null || description.length()==0) description=text;
	    		 }else if(type.equals("WXFileObject")){
	    			 // File share passes the given path straight to the SDK without turning it
	    			 // into a URI.
	    			 strFilePath=BRIDEREL_Message.argParaValueFromMessage(message, "filePath");
	    			 WXFileObject wxFileObject = new WXFileObject();
	    			 wxFileObject.filePath = strFilePath;
	    			 mediaObj = wxFileObject;
	    		 }else if(type.equals("WXAppExtendObject")){
	    			 strFilePath=BRIDEREL_Message.argParaValueFromMessage(message, "filePath");
	    			 extInfo=BRIDEREL_Message.argParaValueFromMessage(message, "extInfo");
	    			 WXAppExtendObject wXAppExtendObject = new WXAppExtendObject();
	    			 
	    			    Uri apURI = null;
	    			    if(strFilePath!=null&&strFilePath.length()>0){
	    		            File file = new File(strFilePath);
	    		            // From Android N a file: URI cannot be handed to another app, so a
	    		            // FileProvider content URI is built under the authority "<application
	    		            // id>.provider". Read access is then granted to the WeChat package.
	    		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    		                apURI = FileProvider.getUriForFile(webview, Application_hnszjc.getHelper().getApplicationID()+".provider", file);
	    		                webview.grantUriPermission("com.tencent.mm", apURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		            }else{
	    		            	apURI = Uri.fromFile(file);
	    		            }
	    		        }
	    			 // A content URI is passed whole (WeChat reads it with the granted permission), a
	    			 // file URI as its path. It is null when filePath is empty or absent.
	    			 wXAppExtendObject.filePath = apURI==null?null:("content".equals(apURI.getScheme())?apURI.toString():apURI.getPath());
	    			 wXAppExtendObject.extInfo = extInfo;
		    			 mediaObj = wXAppExtendObject;

	    		 }else if(type.equals("WXWebpageObject")){
	    			 webpageUrl=BRIDEREL_Message.argParaValueFromMessage(message, "webpageUrl");
	    			 extInfo=BRIDEREL_Message.argParaValueFromMessage(message, "extInfo");
	    			 WXWebpageObject webpageObj = new WXWebpageObject();
	    			 webpageObj.webpageUrl = webpageUrl;
	    			 webpageObj.extInfo = extInfo ;
	    			 mediaObj = webpageObj;
	    		 }else if(type.equals("WXMiniProgramObject")){
	    			 webpageUrl=BRIDEREL_Message.argParaValueFromMessage(message, "webpageUrl");
	    			 String userName= BRIDEREL_Message.argParaValueFromMessage(message, "userName");
	    			 String path= BRIDEREL_Message.argParaValueFromMessage(message, "path");
	    			 String withShareTicketStr=BRIDEREL_Message.argParaValueFromMessage(message, "withShareTicket");
	    			 String miniprogramTypeStr=BRIDEREL_Message.argParaValueFromMessage(message, "miniprogramType");
	    			 WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
	    			 miniProgramObj.webpageUrl=webpageUrl;
	    			 miniProgramObj.userName=userName;
	    			 miniProgramObj.path=path;
	    			 // Any non-zero integer enables the share ticket; left out, it is off and the
	    			 // type stays the release one. Non-numeric text throws NumberFormatException.
	    			 boolean bWithShareTicket=withShareTicketStr!=null&&Integer.parseInt(withShareTicketStr)!=0;
	    			 miniProgramObj.withShareTicket=bWithShareTicket;
	    			 // miniprogramType is set only when given; otherwise the object keeps its
	    			 // default.
	    			 if(miniprogramTypeStr!=null) miniProgramObj.miniprogramType=Integer.parseInt(miniprogramTypeStr);
	    			 mediaObj = miniProgramObj;
	    		 }else{
	    			 WX_response(BRIDEREL_Message.error_wechat_code_unknown, "不支持的共享类型");
	    			 return;
	    		 }
	    		 // Every share carries the logo thumbnail from getThumbData.
	    		 WXMediaMessage msg = new WXMediaMessage();
	    		 msg.mediaObject = mediaObj;
	    		 msg.title = title;
	    		 msg.description=description;
	    		 msg.thumbData = getThumbData();
	    		 SendMessageToWX.Req req = new SendMessageToWX.Req();
	    		 req.transaction = String.valueOf(System.currentTimeMillis());
	    		 req.message = msg;
	    		 req.scene=scene;
	    		     // A false return answers with the send error at once; true waits for
	    		     // WX_onResp.
	    		     if(!WX_login_api.sendReq(req)){
	    		    	 WX_response(BRIDEREL_Message.error_wechat_code_sendreq,null);
	    		     }
	    		     
	    	}
	    }

	    
}
