/*
 * Bridges the Umeng update agent and native game code through shared static state. init must store
 * the activity first; the check entry points set a mode flag and force a check on the UI thread,
 * and updateLisenter reads that flag to pick the native callback. Automatic checks start a silent
 * download when nothing is downloaded yet; manual checks keep the update info for doManualUpdate,
 * which installs or downloads with progress reports.
 */
package com.k7k7.jniutil;

import android.util.Log;
import android.widget.Toast;

import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CheckUpdate
{
	/**
	 * Codes sent to native onDownLoadStatus from OnDownloadEnd; the native side must read the same
	 * numbers.
	 */
	private static final int DOWNLOAD_STATUS_START = 1;
	private static final int DOWNLOAD_STATUS_SUCCESS = 2;
	private static final int DOWNLOAD_STATUS_FAILED = 3;
	private static final int DOWNLOAD_STATUS_NEED_RESTART = 4;
	
	/**
	 * Mode flags set by the check entry points and cleared in onUpdateReturned once the result is
	 * reported.
	 */
	private static boolean bAutoCheckUpdate = false;
	private static boolean bManualCheckUpdate = false;
	/**
	 * True from doManualUpdate starting a download until the next OnDownloadEnd; gates progress
	 * and status reports to native code.
	 */
	private static boolean bManualDownload = false;
	private static boolean	bDownLoading = false;
	/**
	 * Downloaded package for the latest update, or null when it must still be downloaded;
	 * doManualUpdate and installFile branch on it.
	 */
	private static File		apkFile = null;	
	private static String	newVersion = null;
	private static String	sLog = null;
	private static UpdateResponse _updateInfo = null;
	private static Cocos2dxActivity thisActivity = null;
	private static int nProgress = 0;
	
	public static void init(Cocos2dxActivity act)
	{
		thisActivity = act;
	};
	
	public static void doAutoCheckUpdate()
	{
		bAutoCheckUpdate = true;
		doCheckUpdate();
	};
	
	public static void doManualCheckUpdate()
	{
		bManualCheckUpdate = true;
		doCheckUpdate();
	};
	
	/**
	 * Auto popup is turned off so the check result reaches only updateLisenter, which decides what
	 * to tell native code.
	 */
	public static void doCheckUpdate()
	{
		thisActivity.runOnUiThread(new Runnable() 
		{	
			@Override
			public void run()
			{
				UmengUpdateAgent.setDefault();
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(updateLisenter);
				UmengUpdateAgent.forceUpdate(thisActivity);
			};
		});
	};
	
	/**
	 * Called by the listener for automatic checks; it is not posted to the UI thread, so it runs
	 * on the caller's thread.
	 */
	public static void doSilentUpdate()
	{
		UmengUpdateAgent.setDefault(); 
		UmengUpdateAgent.setDownloadListener(downLoadListener);
		UmengUpdateAgent.setUpdateListener(updateLisenter);
		UmengUpdateAgent.silentUpdate(thisActivity);
	};
	
	public static void doManualUpdate()
	{
		thisActivity.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{				
				if (apkFile != null)
				{
					UmengUpdateAgent.startInstall(thisActivity, apkFile);
				}
				else			
				{
					bManualDownload = true;
					UmengUpdateAgent.setDownloadListener(downLoadListener);
					UmengUpdateAgent.startDownload(thisActivity, _updateInfo);
				};					
			};
		});
	};
	
	public static void installFile()
	{
		thisActivity.runOnUiThread(new Runnable()
		{				
			@Override
			public void run()
			{
				if (apkFile != null)
				{
					UmengUpdateAgent.startInstall(thisActivity, apkFile);
				}
				else
				{
					Log.e("installFile", "apkFile != null");
				};				
			};
		});
	};
	
	/**
	 * These wrappers post to the Cocos2d-x GL thread so native callbacks run on the game thread,
	 * not the UI or SDK thread.
	 */
	private static void onSilentUpdateResult(final String sLog, final String sVersion, final boolean bDownLoad)
	{
		thisActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onSilentUpdate(sLog, sVersion, bDownLoad);
			}
		});
	};
	
	private static void onCheckUpdateResult(final String sLog, final boolean bUpdate, final String sVersion, final boolean bSuccessed)
	{
		thisActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onCheckUpdate(sLog, bUpdate, sVersion, bSuccessed);
			}
		});
	};
	
	private static void onShowProgressResult(final int nProgress)
	{
		thisActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				showUpdateProgress(nProgress);
			}
		});
	};
	
	private static void onStatusDownLoad(final int status)
	{
		thisActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onDownLoadStatus(status);
			}
		});
	};
	
	private static UmengDownloadListener downLoadListener = new UmengDownloadListener() {
		
		@Override
		public void OnDownloadUpdate(int progress) {
			// Progress is recorded for silent downloads too, but only forwarded to native code for
			// a manual download.
			nProgress = progress;
			bDownLoading = true;
			if (bManualDownload) {
				onShowProgressResult(progress);
			}
		}
		
		@Override
		public void OnDownloadStart() {
		}
		
		@Override
		public void OnDownloadEnd(int result, String sfile) {
			bDownLoading = false;
			
			switch(result) {
			case 0:																// 下载失败
				if (bManualDownload) {
					Toast.makeText(thisActivity, "下载失败", Toast.LENGTH_SHORT).show();
					onStatusDownLoad(DOWNLOAD_STATUS_FAILED);				
				}
				break;
			case 1:																//下载成功
				if (bManualDownload) {
					onStatusDownLoad(DOWNLOAD_STATUS_SUCCESS);
					// The path is kept so a later doManualUpdate or installFile can install
					// without downloading again.
					apkFile = new File(sfile);
					UmengUpdateAgent.startInstall(thisActivity, apkFile);
				}
				break;
			// Result 3 is reported to native code as needing a restart; any other unlisted result
			// is ignored.
			case 3:
				if (bManualDownload) {
					onStatusDownLoad(DOWNLOAD_STATUS_NEED_RESTART);				
				}
				break;
			default:
				
			}
			
			// Cleared after every end, whatever the result, so a later silent download sends no
			// progress or status.
			bManualDownload = false;
		}
	};
	
	private  static UmengUpdateListener updateLisenter = new UmengUpdateListener()
	{		
		@Override
		public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
		{
			switch(updateStatus)
			{
			case 0: // has update				
				Log.v("updateInfo.updateLog", "" + updateInfo.updateLog);
				newVersion	= updateInfo.version;
				sLog = updateInfo.updateLog;
				apkFile = UmengUpdateAgent.downloadedFile(thisActivity, updateInfo);
				Log.v("updateInfo.path", "" + updateInfo.path);
				if (bAutoCheckUpdate)
				{					
					// For an automatic check, native code learns whether the package is ready
					// (true) or a silent download has just been started (false).
					if (apkFile != null)
					{
						onSilentUpdateResult(sLog, newVersion, true);					
					}
					else
					{
						doSilentUpdate();
						onSilentUpdateResult(sLog, newVersion, false);					
					};
						
					bAutoCheckUpdate = false;
				};
				
				// Both flags may be set if both check kinds were requested; each block answers its
				// own request for the same result.
				if (bManualCheckUpdate)
				{
					_updateInfo	= updateInfo;
					onCheckUpdateResult(sLog, true, newVersion, true);
					bManualCheckUpdate = false;
				};				
				break;
			case 1: // has no update
				if (bManualCheckUpdate) {
					onCheckUpdateResult("", false, "", true);
					bManualCheckUpdate = false;
				}
				break;
			case 3: // time out
				if (bManualCheckUpdate)
				{
					Toast.makeText(thisActivity, "更新超时，请稍后再试。", Toast.LENGTH_SHORT).show();
					onCheckUpdateResult("", false, "", false);
					bManualCheckUpdate = false;
				}
				break;
			// Status 4 and any other unlisted status are reported as a failed manual check;
			// automatic checks report nothing on failure.
			case 4:
				if (bManualCheckUpdate)
				{
					onCheckUpdateResult("", false, "", false);
					bManualCheckUpdate = false;
				}
				break;
			default:
				if (bManualCheckUpdate)
				{
					onCheckUpdateResult("", false, "", false);
					bManualCheckUpdate = false;
				}
			}
			// Cleared for every status, so a failed automatic check cannot make a later manual
			// check run the automatic branch too.
			bAutoCheckUpdate = false;
		}
	};
    
    private static native void onSilentUpdate(String sLog, String sVersion, boolean bDownLoad);
    private static native void onCheckUpdate(String sLog, boolean bUpdate, String sVersion, boolean bSuccessed);
    private static native void onManualUpdate();
    private static native void showUpdateProgress(int nProgress);
    private static native void onDownLoadStatus(int status);
};
