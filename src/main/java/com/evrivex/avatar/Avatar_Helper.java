/*
 * Keeps the old method name avator_request_process by forwarding activity results to the inherited
 * request_process.
 */
package com.evrivex.avatar;

import android.app.Activity;
import android.content.Intent;

import com.briderel.avatar.TestpaperAvatar_Helper;

/**
 * 旧的头像接口，交给 TestpaperAvatar_Helper 处理。
 */
public class Avatar_Helper extends TestpaperAvatar_Helper
{
	public Avatar_Helper(Activity context)
	{
		super(context);
	}

	public String avator_request_process(int requestCode, int resultCode, Intent data)
	{
		return request_process(requestCode, resultCode, data);
	}
}
