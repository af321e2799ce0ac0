/*
 * Application subclass that, on creation, initializes the dcLoader Utils SDK with a pay-result
 * listener that ignores every result, and calls Helper.install right after the base context is
 * attached.
 */
package com.k7k7.goujihd;

import android.app.Application;
import android.content.Context;

import com.secneo.mmb.Helper;
import com.unicom.dcLoader.Utils;

public class MainApplication extends Application
{
	public void onCreate() 
	{
		super.onCreate();

		Utils.getInstances().initSDK(this, new Utils.UnipayPayResultListener()
		{
			public void PayResult(String payCode, int result,
					int type, String error)
			{
			
			}
		});
	};
	
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		
		Helper.install(MainApplication.this);
	};
}
