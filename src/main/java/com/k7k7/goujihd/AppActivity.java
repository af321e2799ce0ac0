/*
 * Hands the running activity to PlatformFunction and CheckUpdate once it is created, passes
 * activity results on to PlatformFunction, and tears PlatformFunction down before the activity
 * itself is destroyed.
 */
package com.k7k7.goujihd;

import android.content.Intent;
import android.os.Bundle;

import com.k7k7.jniutil.CheckUpdate;
import com.k7k7.jniutil.PlatformFunction;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PlatformFunction.init(this);
		CheckUpdate.init(this);
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		PlatformFunction.onActivityResult(requestCode, resultCode, data);
	};

	protected void onDestroy()
	{
		// Runs before super.onDestroy, so PlatformFunction is released while the activity is not
		// yet destroyed.
		PlatformFunction.destroy();
		super.onDestroy();
	};
}
