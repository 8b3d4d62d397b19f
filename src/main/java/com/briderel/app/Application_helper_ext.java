/*
 * Keeps the Application_helper given to its constructor; init takes a Context but has an empty
 * body here.
 */
package com.briderel.app;

import android.content.Context;

public class Application_helper_ext {
  Application_helper helper = null;
  Application_helper_ext(Application_helper helper) {
    this.helper = helper;
  }
  protected void init(Context c) {
  }
}
