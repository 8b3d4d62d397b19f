/*
 * Builds request URLs by joining a host, a service name and a fixed method name with the platform
 * file separator, and keeps the session ID that later requests reuse.
 */
package com.elrador.jarlibrary;

import java.io.File;

public class ApiPaths {

	/**
	 * 存放session的ID
	 */
	public static String session = "";
	
	public static String packageListUrl(String host, String service) {
		StringBuffer path = new StringBuffer();
		path.append(host);
		path.append(File.separator);
		path.append(service);
		path.append(File.separator);
		path.append("getebookpackagelist");
		return path.toString();
	}
	
	public static String loginTokenUrl(String host, String service) {
		StringBuffer path = new StringBuffer();
		path.append(host);
		path.append(File.separator);
		path.append(service);
		path.append(File.separator);
		path.append("LoginMyPepToken");
		return path.toString();
	}
	
	public static String checkRightUrl(String host, String service) {
		StringBuffer path = new StringBuffer();
		path.append(host);
		path.append(File.separator);
		path.append(service);
		path.append(File.separator);
		path.append("checkebookright");
		return path.toString();
	}
}
