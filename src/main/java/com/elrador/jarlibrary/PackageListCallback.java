/*
 * Receives the raw reply strings of the book-info and book-right requests on the handler's thread.
 */
package com.elrador.jarlibrary;

public interface PackageListCallback {
	
	public void getPackageList(String retJson);
	
	public void checkeBookRight(String retJosn);

}
