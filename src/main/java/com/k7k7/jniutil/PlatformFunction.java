/*
 * Gives native game code static access to Android and Umeng services: battery level, feedback,
 * social sharing, launching other apps or links, and the clipboard. init must run first with the
 * activity; it registers a battery receiver, starts feedback, and registers share handlers using
 * app ids fetched from native code, and destroy releases all of it. share and shareImage load
 * platform-specific content into the shared social service, then postShare posts it on the UI
 * thread and returns success to native onShareFinish on the GL thread. The activity must forward
 * onActivityResult so single-sign-on logins can complete.
 */
package com.k7k7.jniutil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;

import com.k7k7.gouji.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PlatformFunction {

	/**
	 * Set by init and cleared by destroy; methods that dereference it need init to have run and
	 * destroy not yet.
	 */
	private static Cocos2dxActivity thisActivity	= null;
	private static BroadcastReceiver batteryChangedReceiver = null;
	/**
	 * Fraction from 0 to 1, left at 0 until the first battery broadcast arrives.
	 */
	private static float batteryLevel = 0;
	private static FeedbackAgent feedback = null;
	private static UMSocialService social = null;
	
	public static void init(Cocos2dxActivity act) {
		thisActivity = act;
		batteryChangedReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				// Skips broadcasts missing either extra (default -1) and avoids dividing by zero;
				// for example level 45 with scale 100 stores 0.45.
				if (level >= 0 && scale > 0) {
					batteryLevel = (float)level / (float)scale;
				}
			}
		};
		// The battery-changed broadcast is sticky, so registering also delivers the current level
		// immediately.
		thisActivity.registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		feedback = new FeedbackAgent(act);
		feedback.sync();
		// The same service instance is later used by share, shareImage, postShare and
		// onActivityResult.
		social = UMServiceFactory.getUMSocialService("com.umeng.share");
		social.getConfig().closeToast();
		// Ids come from native methods, so the native library must be loaded before init runs.
		String wxappId = PlatformFunction.getWXAppId();
		String wxappSecret = PlatformFunction.getWXAppSecret();
		UMWXHandler wxHandler = new UMWXHandler(thisActivity, wxappId, wxappSecret);
		wxHandler.addToSocialSDK();
		// A second handler with the same ids, flagged for circle posting, serves the timeline
		// platform code.
		UMWXHandler wxCircleHandler = new UMWXHandler(thisActivity, wxappId, wxappSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		String tencentId = PlatformFunction.getQQZoneAppId();
		String tencentKey = PlatformFunction.getQQZoneAppKey();
		// The QQ and QZone handlers share one id and key pair.
		UMQQSsoHandler tencentHandler = new UMQQSsoHandler(thisActivity, tencentId, tencentKey);
		tencentHandler.addToSocialSDK();
		QZoneSsoHandler qqzoneHandler = new QZoneSsoHandler(thisActivity, tencentId, tencentKey);
		qqzoneHandler.addToSocialSDK();
		social.getConfig().setSsoHandler(new SinaSsoHandler());
	}
	
	/**
	 * Must follow init, because it unregisters the receiver init registered; afterwards init is
	 * needed again before any other call.
	 */
	public static void destroy() {
		thisActivity.unregisterReceiver(batteryChangedReceiver);
		batteryChangedReceiver = null;
		feedback = null;
		social = null;
		thisActivity = null;
	}
	
	public static native String getTencentShareLink();
	public static native String getUmengShareLink();
	public static native void onShareFinish(boolean successed);
	
	public static native String getWXAppId();
	public static native String getWXAppSecret();
	public static native String getQQZoneAppId();
	public static native String getQQZoneAppKey();
	
	/**
	 * Platform codes passed in from native code to share and shareImage; both sides must agree on
	 * these numbers.
	 */
	private static final int SOCIAL_PLATFORM_UNKNOWN = 0;
	private static final int SOCIAL_PLATFORM_WECHATSESSION = 1;
	private static final int SOCIAL_PLATFORM_WECHATTIMELINE = 2;
	private static final int SOCIAL_PLATFORM_QQ = 3;
	private static final int SOCIAL_PLATFORM_QZONE = 4;
	private static final int SOCIAL_PLATFORM_SINA = 5;
	
	/**
	 * Runs on the UI thread; the url goes to whichever activity handles ACTION_VIEW for it.
	 */
	public static void openURL(final String url) {
		thisActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				thisActivity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Scans launcher activities, sorted by display name, for the first whose package name equals
	 * packageName exactly; that ordering decides which activity starts when a package has several.
	 */
	public static void openApplication(final String packageName, final String sDownLoadLink) {
		thisActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				boolean bSuccess = false;
				PackageManager packageManager = thisActivity.getPackageManager();      
		        Intent intent=new Intent(Intent.ACTION_MAIN,null);      
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);      
		        List<ResolveInfo> resolveinfoList = packageManager.queryIntentActivities(intent, 0);
		        Collections.sort(resolveinfoList, new ResolveInfo.DisplayNameComparator(packageManager));
		        if(resolveinfoList == null) {
		        	bSuccess = false;
		        }
		        for (ResolveInfo reInfo : resolveinfoList) {
		        	String pkgName = reInfo.activityInfo.packageName;
		        	if (pkgName.contentEquals(packageName)) {
		        		final String className = reInfo.activityInfo.name;	            
		        		Intent launchIntent = new Intent();
		        		launchIntent.setComponent(new ComponentName(packageName, className));
		        		thisActivity.startActivity(launchIntent);
		        		// After handing off, this activity finishes and the process ends, so
		        		// nothing else in this app keeps running.
		        		thisActivity.finish();
		        		Cocos2dxHelper.terminateProcess();
		        		bSuccess = true;
		        		break;
		        	}
		        }
		        // When no launcher activity matched, the download link is opened as a url instead.
		        if (!bSuccess) {
		        	openURL(sDownLoadLink);
		        }
			}
		});
	}
	
	/**
	 * Same launcher scan as openApplication without launching anything; true if any launcher
	 * activity belongs to the package. It runs on the caller's thread, not the UI thread.
	 */
	public static boolean canOpenApplication(String packageName) {
		boolean bRet = false;
		PackageManager packageManager = thisActivity.getPackageManager();      
        Intent intent=new Intent(Intent.ACTION_MAIN,null);      
        intent.addCategory(Intent.CATEGORY_LAUNCHER);      
        List<ResolveInfo> resolveinfoList = packageManager.queryIntentActivities(intent, 0);
        Collections.sort(resolveinfoList, new ResolveInfo.DisplayNameComparator(packageManager));
        if(resolveinfoList == null) {
        	bRet = false;
        }
        for (ResolveInfo reInfo : resolveinfoList) {
        	String pkgName = reInfo.activityInfo.packageName;
        	if (pkgName.contentEquals(packageName)) {
        		bRet = true;
        		break;
        	}
        }
		return bRet;
	}
	
	/**
	 * Returns the last value stored by the battery receiver, which can lag the real level until
	 * the next broadcast.
	 */
	public static float getBatteryLevel() {
		return batteryLevel;
	}
	
	/**
	 * Needs the agent created and synced in init; it is not posted to the UI thread.
	 */
	public static void showFeedback() {
		feedback.startFeedbackActivity();
	}
	
	/**
	 * Does nothing for the unknown platform or empty text; an empty subject becomes the app name.
	 * Any code other than 1 to 4, such as 5, takes the default branch.
	 */
	public static void share(final int platform, final String text, String subject) {
		if ((platform == SOCIAL_PLATFORM_UNKNOWN) || text == null || text.equals("")) {
			return;
		}
		
		if (subject == null || subject.equals("")) {
			subject = thisActivity.getString(R.string.app_name);
		}
		
		UMImage image = new UMImage(thisActivity, R.drawable.default_share);
		
		SHARE_MEDIA share_media = SHARE_MEDIA.GENERIC;
		switch (platform) {
		case SOCIAL_PLATFORM_WECHATSESSION: {
			share_media = SHARE_MEDIA.WEIXIN;
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(subject);
			weixinContent.setShareContent(text);
			weixinContent.setShareImage(image);
			weixinContent.setTargetUrl(getTencentShareLink());			
			social.setShareMedia(weixinContent);
		}
			break;
		case SOCIAL_PLATFORM_WECHATTIMELINE: {
			share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
			CircleShareContent circleContent = new CircleShareContent();
			// The timeline content takes text, not subject, as its title.
			circleContent.setTitle(text);
			circleContent.setShareContent(text);
			circleContent.setShareImage(image);
			circleContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(circleContent);
		}
			break;
		case SOCIAL_PLATFORM_QQ: {
			share_media = SHARE_MEDIA.QQ;
			QQShareContent qqContent = new QQShareContent();
			qqContent.setTitle(subject);
			qqContent.setShareContent(text);
			qqContent.setShareImage(image);
			qqContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(qqContent);
		}
			break;
		case SOCIAL_PLATFORM_QZONE: {
			share_media = SHARE_MEDIA.QZONE;
			QZoneShareContent qzoneContent = new QZoneShareContent();
			qzoneContent.setTitle(subject);
			qzoneContent.setShareContent(text);
			qzoneContent.setShareImage(image);
			qzoneContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(qzoneContent);
		}
			break;
		default: {
			share_media = SHARE_MEDIA.SINA;
			SinaShareContent sinaContent = new SinaShareContent();
			sinaContent.setTitle(subject);
			// Only this branch appends the Umeng link to the text itself and also sets it as the
			// target url.
			sinaContent.setShareContent(text + getUmengShareLink());
			sinaContent.setShareImage(image);
			sinaContent.setTargetUrl(getUmengShareLink());
			social.setShareMedia(sinaContent);
		}
			break;
		}
		postShare(share_media);
	}
	
	/**
	 * Same flow as share but with a local image file and no text or title.
	 */
	public static void shareImage(final int platform, final String absoluteImagePath) {
		if ((platform == SOCIAL_PLATFORM_UNKNOWN) || absoluteImagePath == null || absoluteImagePath.equals("")) {
			return;
		}
		
		// QZone image shares return without posting, so onShareFinish is never called for them.
		if (platform == SOCIAL_PLATFORM_QZONE) {
			return;
		}
		
		UMImage image = new UMImage(thisActivity, new File(absoluteImagePath));
		SHARE_MEDIA share_media = SHARE_MEDIA.GENERIC;
		switch (platform) {
		case SOCIAL_PLATFORM_WECHATSESSION: {
			share_media = SHARE_MEDIA.WEIXIN;
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareImage(image);
			weixinContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(weixinContent);
		}
			break;
		case SOCIAL_PLATFORM_WECHATTIMELINE: {
			share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
			CircleShareContent circleContent = new CircleShareContent();
			circleContent.setShareImage(image);
			circleContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(circleContent);
		}
			break;
		case SOCIAL_PLATFORM_QQ: {
			share_media = SHARE_MEDIA.QQ;
			QQShareContent qqContent = new QQShareContent();
			qqContent.setShareImage(image);
			qqContent.setTargetUrl(getTencentShareLink());
			social.setShareMedia(qqContent);
		}
			break;
		default: {
			share_media = SHARE_MEDIA.SINA;
			SinaShareContent sinaContent = new SinaShareContent();
			sinaContent.setShareImage(image);
			sinaContent.setTargetUrl(getUmengShareLink());
			social.setShareMedia(sinaContent);
		}
			break;
		}
		postShare(share_media);
	}
	
	/**
	 * Posts whatever content was last set on social, so it must follow setShareMedia; the result
	 * is passed back on the GL thread, and only response code 200 counts as success, so any other
	 * code reports false.
	 */
	private static void postShare(SHARE_MEDIA platform) {
		final SHARE_MEDIA _platform = platform;
		thisActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				social.postShare(thisActivity, _platform, new SocializeListeners.SnsPostListener() {					
					@Override
					public void onStart() {
						
					}					
					@Override
					public void onComplete(SHARE_MEDIA platform, int responseCode, SocializeEntity data) {
						final int _responseCode = responseCode;
						thisActivity.runOnGLThread(new Runnable() {							
							@Override
							public void run() {
								onShareFinish(_responseCode == 200);
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * The activity must forward its results here; the handler registered for the request code
	 * completes the sign-on, and other request codes are ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMSsoHandler handler = social.getConfig().getSsoHandler(requestCode);
		if (handler != null) {
			handler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Writes through the older android.text ClipboardManager on the UI thread, replacing any
	 * current clip text.
	 */
	public static void copyText(final String sText) {	
		thisActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ClipboardManager cmb = (ClipboardManager) thisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(sText);
				if( cmb.hasText() ) 
				{  
					cmb.getText();
				}
			}
		});
    }
}
