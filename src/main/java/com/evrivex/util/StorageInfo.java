/*
 * Holds the description of one storage volume; only isMounted computes anything.
 */
package com.evrivex.util;

import android.os.Environment;

/** 一个存储卷：路径、状态、是否可移除与容量（MB）。 */
public class StorageInfo
{
	public String path;
	public String state;
	public boolean isRemoveable;
	public long sizeAvailable_MB;
	public long sizeTotal_MB;

	public StorageInfo(String path)
	{
		this.path = path;
	}

	public boolean isMounted()
	{
		// A state that was never set stays null and counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
