/*
 * Writes a readable crash summary to the Android error log under the TestinAgent tag. The summary
 * holds the report kind, the reason, the trimmed stack trace, device details and machine
 * statistics. The type and category pick the label and, for crashes, how the first lines of the
 * stack trace are split off to serve as the reason. Machine statistics come from a JSON object
 * whose keys each hold a one-element array of numeric strings. Any exception stops the output
 * silently, so only part of the banner may reach the log.
 */
package com.testin.agent.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.data.DeviceInfo;
import com.testin.agent.util.DeviceUtils;

import org.json.JSONObject;

public class CrashLogger
{

	/**
	 * Type 10 is handled as a crash and type 11 as a handled exception, and any other type blanks
	 * the message. ReportBuilder.createReport calls this when debug mode is on, passing
	 * machineinfo built by buildSystemInfo.
	 */
	public static void logCrashDetails(Context context, int category, int type, String message, String stackTrace, DeviceInfo deviceInfo,
			JSONObject machineinfo)
	{
		try
		{
			String errorTypeString = "";
			String logInfo = "";
			String crashLocation = "";

			switch (type)
			{
			case 10:
				switch (category)
				{
				case 0:
					errorTypeString = "Java crash";
					// The first line of a Java trace becomes the crash location, and the rest
					// keeps its leading newline. If the trace has no newline, indexOf returns -1,
					// substring throws, and the outer catch ends the method.
					int index = stackTrace.indexOf("\n");
					crashLocation = stackTrace.substring(0, index);
					stackTrace = stackTrace.substring(index, stackTrace.length());
					break;
				case 1:
					errorTypeString = "NDK crash";
					// Native traces are parsed by fixed offsets. The first 15 characters are
					// dropped and the next line becomes the location. Then 7 more characters are
					// dropped and the following line is appended, so the location spans two lines.
					index = 15;
					stackTrace = stackTrace.substring(index, stackTrace.length());
					int sublen = stackTrace.indexOf("\n");
					crashLocation = stackTrace.substring(0, sublen);
					stackTrace = stackTrace.substring(sublen, stackTrace.length());
					index = 7;
					stackTrace = stackTrace.substring(index, stackTrace.length());
					sublen = stackTrace.indexOf("\n");
					crashLocation += ("\n" + stackTrace.substring(0, sublen));
					stackTrace = stackTrace.substring(sublen, stackTrace.length());
					// Only native crashes read a stored uuidInfo string, which is printed as an
					// extra line near the end when it is non-empty.
					SharedPreferences prefs = AgentConfig.appContext.getSharedPreferences("TestinCrash", Context.MODE_PRIVATE);
					logInfo = prefs.getString("uuidInfo", "");
					break;
				}
				// For crashes, the printed reason is the extracted location, which replaces the
				// message passed in. For a category other than 0 or 1 the location is empty, so
				// the reason is empty too.
				message = crashLocation;
				break;
			case 11:
				switch (category)
				{
				case 0:
					errorTypeString = "user-handled exception";
					break;
				case 3:
					errorTypeString = "Lua exception";
					break;
				case 4:
					errorTypeString = "JavaScript exception";
					break;
				case 5:
					errorTypeString = "C# exception";
					break;
				}
				break;
			default:
				message = "";
				break;
			}

			String package_name = deviceInfo.getPackageName();
			String model = deviceInfo.getModel();
			String OS = Build.VERSION.RELEASE;
			String version_name = deviceInfo.getAppVersion();
			String activity_info = DeviceUtils.getCurrentActivity(context);
			long total_disk_space = 0;
			long a_disk_space = 0;
			long total_sd_card_space = 0;
			long a_sd_card_space = 0;
			float cpu_usage = 0;
			long memory_usage = 0;

			// Each statistic is the first array element, parsed and divided by 1048576 to print
			// bytes as whole megabytes, so 2147483648 becomes 2048. CPU is multiplied by 100, so
			// 0.25 prints as 25.0 %. A missing key or a non-numeric string throws here, before any
			// log line is written.
			total_disk_space = Long.parseLong(machineinfo.getJSONArray("tssd").getString(0)) / 1048576;
			a_disk_space = Long.parseLong(machineinfo.getJSONArray("assd").getString(0)) / 1048576;
			total_sd_card_space = Long.parseLong(machineinfo.getJSONArray("tsd").getString(0)) / 1048576;
			a_sd_card_space = Long.parseLong(machineinfo.getJSONArray("asd").getString(0)) / 1048576;
			cpu_usage = Float.parseFloat(machineinfo.getJSONArray("cpu").getString(0)) * 100;
			memory_usage = Long.parseLong(machineinfo.getJSONArray("mem").getString(0)) / 1048576;
			
			Log.e("TestinAgent", "****************************************\n");
			Log.e("TestinAgent", "A " + errorTypeString + " caught by TestinAgent, pkg=" + package_name + " \n");
			Log.e("TestinAgent", "----------------------------------------\n");
			Log.e("TestinAgent", "reason: " + message + " \n");
			Log.e("TestinAgent", "----------------------------------------\n");
			Log.e("TestinAgent", "stacktrace: \n" + stackTrace);
			Log.e("TestinAgent", "----------------------------------------\n");

			Log.e("TestinAgent", "deviceinfo: \n\tDevice: " + model + "\n\tOS: " + OS + "\n\tAppVersion: "
					+ version_name + "\n\tPackageName: " + package_name + "\n\tActivity: " + activity_info
					+ "\n\tTotal Disk Space: " + total_disk_space + " MB ; Free Disk Space: " + a_disk_space + " MB \n"
					+ "\tTotal SD Space: " + total_sd_card_space + " MB ; Free SD Space: " + a_sd_card_space + " MB \n"
					+ "\tCPU Usage: " + cpu_usage + " % \n\tMemory Usage: " + memory_usage + " MB\n"
					+ "\tUserinfo: " + AgentConfig.appConfig.getUserInfo() + " \n");
			if (!TextUtils.isEmpty(logInfo))
			{
				Log.e("TestinAgent", "\tUUIDinfo: " + logInfo + "\n");
			}
			Log.e("TestinAgent", "****************************************\n");
		} catch (Exception ex) {
		}

	}

	public static void logInfo(String message)
	{
		Log.i("TestinAgent", message);
	}

	/**
	 * Debug messages are discarded; only logInfo writes anything.
	 */
	public static void logDebug(String message)
	{
	}
}
