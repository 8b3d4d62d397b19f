/*
 * Holds two independent string lists for asynchronous data and asynchronous actions; both start
 * empty.
 */
package com.briderel.app;

import java.util.ArrayList;

public class AppInterface_Return {
  public ArrayList<String> arrayAsyncData = new ArrayList<String>();
  public ArrayList<String> arrayAsyncAction = new ArrayList<String>();
}
