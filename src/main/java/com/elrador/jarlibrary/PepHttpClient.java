/*
 * Sends JSON requests to a web service host over HttpURLConnection and returns the response body
 * as a string. Each public method puts its arguments in a JSON object, builds the URL with
 * ApiPaths and calls sendRequest. sendRequest writes the JSON as the request body and reads the
 * reply only on HTTP 200.
 */
package com.elrador.jarlibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PepHttpClient {
	
	private String host;

	private String os = "android" ;
	/**
	 * Login goes to bookService; the book-info and book-right calls go to accountService.
	 */
	String accountService = "ZZNAccount.asmx";
	String bookService = "ANAService.asmx";

	public PepHttpClient(String ahost){
		this.host = ahost;
	}

	/**
	 * Posts token, source and os to LoginMyPepToken; PepPackage reads the session out of the
	 * reply.
	 */
	public String requestLogin(String token, String source) {
		String result = null;
		try {
			JSONObject jobj = new JSONObject(); 
			try {
				jobj.put("token", token);
				jobj.put("source", source);
				jobj.put("os", os);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String jsonArg = String.valueOf(jobj);
			String path = ApiPaths.loginTokenUrl(host, bookService);
			result = sendRequest(path, null, jsonArg, "POST");
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * Sends session, platform and bookid with method GET to getebookpackagelist.
	 */
	public String fetchBookInfo(String session, String bookid) {
		String result = null;
		try {
			JSONObject jobj = new JSONObject(); 
			try {
				jobj.put("session", session);
				jobj.put("platform", "android");
				jobj.put("bookid", bookid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String jsonArg = String.valueOf(jobj);
			String path = ApiPaths.packageListUrl(host, accountService) ;
			result = sendRequest(path, null, jsonArg, "GET");
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same as fetchBookInfo, but it sends os instead of platform and targets checkebookright.
	 */
	public String checkBookRight(String session, String bookid) {
		String result = null;
		try {
			JSONObject jobj = new JSONObject(); 
			try {
				jobj.put("session", session);
				jobj.put("os", "android");
				jobj.put("bookid", bookid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String jsonArg = String.valueOf(jobj);
			
			String path = ApiPaths.checkRightUrl(host, accountService);
			result = sendRequest(path, null, jsonArg, "GET");
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns an empty string when any step throws or the status is not 200.
	 */
	private String sendRequest(String url, List<NameValuePair> params, String json, String method) {
		String result = "";
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
			// Waits up to 5 s to connect and 15 s for each read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(15*1000);
			connection.setDoOutput(true);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "application/json");
			// Each pair becomes a request header; the callers here pass null, so none are added.
			if(params != null && !params.isEmpty()) {
				for(NameValuePair param : params) {
					connection.addRequestProperty(param.getName(), param.getValue());
				}
			}
			OutputStream os = connection.getOutputStream();
			// The body is encoded with the platform default charset.
			os.write(json.getBytes());
			os.flush();
			os.close();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {   
				InputStream inStr = connection.getInputStream();
				if(null != inStr){
					result = StreamUtils.readString(inStr);
					inStr.close();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	
	public static class StreamUtils {

		/**
		 * Copies the stream in 1024-byte chunks until end of stream; returns null if a read
		 * throws.
		 */
		public static byte[] readBytes(InputStream is) {
			try {
				byte[] buf = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				baos.close();
				return baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		public static String readString(InputStream is) {
			// Decodes with the default charset; a null from readBytes makes the String constructor
			// throw, which sendRequest catches.
			return new String(readBytes(is));
		}

	}
	

}
