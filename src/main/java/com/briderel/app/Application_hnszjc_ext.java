/*
 * Holds the owning Application so the main class can route ebook setup and download-path calls
 * through one object.
 */
package com.briderel.app;

import android.app.Application;
import android.content.Context;

public class Application_hnszjc_ext {

	Application app;
	Application_hnszjc_ext(Application app) {
		this.app = app;
	}
	
    boolean bEbookInited = false;

	public void ebook_image_init(Context context) {
		
	}
	public void init_ebook() {
		
	}
	public String xebook_getDownFileStorePath(String url) {
		return "";
	}
}
