/*
 * Builds crash and exception reports for the agent. createReport gathers device, machine, thread,
 * log and session data into a ReportBean and stores the stack trace and message URL-encoded.
 * buildUploadPayload and buildOfflineJson later decode these into JSON payloads under the keys
 * pro, dei, mach, nwt and data. Static state in AgentConfig supplies the context, configuration,
 * excluded thread ids and traffic samplers, so it must be initialised before these methods run.
 * Most methods log and swallow exceptions and return whatever they built up to that point.
 */
package com.testin.agent.e;

import android.content.Context;
import android.os.Build;

import com.testin.agent.core.AgentConfig;
import com.testin.agent.core.AgentLogger;
import com.testin.agent.b.ReportBean;
import com.testin.agent.b.ReportStore;
import com.testin.agent.data.DeviceInfo;
import com.testin.agent.data.IdGenerator;
import com.testin.agent.data.ReportPayload;
import com.testin.agent.data.TimedSample;
import com.testin.agent.util.DeviceUtils;
import com.testin.agent.util.LocationProvider;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder
{

	/**
	 * All fields are set in order inside one try block. If a step throws, the returned report
	 * keeps only the fields set before it, and the failure is logged. The timestamp is stored in
	 * seconds, while the full millisecond value bounds the session traffic samples.
	 */
	public static ReportBean createReport(Context context, int category, int type, String message, String stackTrace, String tag)
	{
		ReportBean report = new ReportBean();
		String logInfo = "";
		try
		{
			DeviceInfo deviceInfo = DeviceInfo.getInstance(AgentConfig.appContext);
			JSONObject machineinfo = buildSystemInfo(context);
			IdGenerator idGenerator = new IdGenerator();
			report.setCategory(String.valueOf(category));
			long datetime = System.currentTimeMillis();
			report.setTimestamp(String.valueOf(datetime / 1000));
			report.setType(String.valueOf(type));
			report.setProtocolVersion("5.1.1");
			report.setDeviceInfo(deviceInfo.toJson());
			report.setMachineInfo(machineinfo.toString());

			// Available heap is max minus total plus free. For example, max 64000000, total
			// 62000000 and free 1000000 leave 3000000, which is under the limit. A crash then gets
			// an empty thread array and no app log.
			Runtime rt = Runtime.getRuntime();
			long maxMemory = rt.maxMemory();
			long totalMemory = rt.totalMemory();
			long freeMemory = rt.freeMemory();
			// thread dumps and app logs are skipped when little heap is left
			long minFreeMemory = 3200000L;

			switch (type)
			{
			case 10:
				if( maxMemory - totalMemory + freeMemory < minFreeMemory){
					report.setThreads(new JSONArray().toString());
				}else{
					report.setThreads(collectThreadStacks().toString());
					if (AgentConfig.appConfig.isAppLogPermission())
					{
						logInfo  = DeviceUtils.getAppLog(context);
					}
				}
				break;

			// Handled exceptions get no thread dump here. Only the app log, when permitted, is
			// collected, and only if enough heap remains.
			case 11:
				if( maxMemory - totalMemory + freeMemory >= minFreeMemory){
					if (AgentConfig.appConfig.isAppLogPermission())
					{
						logInfo  = DeviceUtils.getAppLog(context);
					}
				}
				break;
			}
			report.setAppLog(logInfo);
			
			// The readable summary is logged before the stack trace and message are URL-encoded,
			// so it shows the raw text.
			if(AgentConfig.appConfig.isDebug())
			    CrashLogger.logCrashDetails(context, category, type, message, stackTrace, deviceInfo, machineinfo);
			report.setNetworkInfo(idGenerator.generate());
			report.setActivity(DeviceUtils.getCurrentActivity(context));
			// URLEncoder.encode throws on a null string. A null stack trace or message therefore
			// ends the build here, leaving the message, session data, status, tag and report mode
			// unset.
			report.setStackTrace(URLEncoder.encode(stackTrace, "utf-8"));
			report.setMessage(URLEncoder.encode(message, "utf-8"));
			report.setSessionData(buildSessionData(datetime).toString());
			report.setStatus(0);
			report.setTag(tag);
			report.setReportMode(ReportSettings.getReportMode(context));
		}
		catch (Exception e)
		{
			AgentLogger.logException(e);
		}
		return report;
	}
	
	/**
	 * Returns "{}" when AgentConfig.appConfig is null. On an exception it returns the keys added so
	 * far.
	 */
	public static String buildAppInfo(Context context)
	{
		JSONObject json = new JSONObject();
		if (AgentConfig.appConfig != null)
		{
			try
			{
				json.put("und", DeviceUtils.getDeviceId(context));
				json.put("av", DeviceUtils.getAppVersion(context));
				json.put("on", "1");
				json.put("ov", Build.VERSION.RELEASE);
				json.put("pgn", context.getPackageName());
				json.put("mt", Build.BRAND + "/" + Build.MODEL);
				json.put("sv", "2.0.6");
				json.put("chid", AgentConfig.appConfig.getAppChannel());

				// Time is in whole seconds since the epoch, stored as a string.
				json.put("tm", String.valueOf(System.currentTimeMillis() / 1000));

				JSONObject locJson = new JSONObject();
				locJson.put("lot", LocationProvider.getInstance(context).longitude());
				locJson.put("lat", LocationProvider.getInstance(context).latitude());
				json.put("loc", locJson);
			}
			catch (Exception e)
			{
				AgentLogger.logException(e);
			}
		}
		return json.toString();
	}
	
	/**
	 * Reverses createReport's encoding: the stack trace is URL-decoded and the stored JSON strings
	 * are parsed back into objects and arrays. Threads and status are included but the message is
	 * not. If a parse fails, main keeps only the keys put before the failure, and data, being put
	 * last, is missing.
	 */
	public static String buildUploadPayload(ReportBean report)
	{
		JSONObject main = new JSONObject();
		try
		{
			ReportPayload data = new ReportPayload();
			data.setActivity(report.getActivity());
			data.setStackTrace(URLDecoder.decode(report.getStackTrace(), "utf-8"));
			data.setAppLog(report.getAppLog());
			data.setCategory(report.getCategory());
			data.setSessionData(new JSONArray(report.getSessionData()));
			data.setThreads(new JSONArray(report.getThreads()));
			data.setTimestamp(report.getTimestamp());
			data.setStatus(report.getStatus());
			data.setReportMode(report.getReportMode());

			main.put("pro", report.getProtocolVersion());
			main.put("dei", new JSONObject(report.getDeviceInfo()));
			main.put("mach", new JSONObject(report.getMachineInfo()));
			main.put("nwt", new JSONObject(report.getNetworkInfo()));
			main.put("data", data.toUploadJson());
		}
		catch (Exception e)
		{
			AgentLogger.logException(e);
		}
		return main.toString();
	}
	
	/**
	 * Only JSONException is caught, so any other exception raised while reading appConfig reaches
	 * the caller.
	 */
	public static String buildAccessInfo(String appCode)
	{
		JSONObject json = new JSONObject();
		if (AgentConfig.appConfig != null)
		{
			try
			{
				json.put("ak", AgentConfig.appConfig.getAppKey());
				json.put("ty", "0");
				json.put("pro", "5.1.1");
				json.put("tm", String.valueOf(System.currentTimeMillis() / 1000));
				json.put("ac", appCode);
			}
			catch (JSONException e)
			{
				AgentLogger.logException(e);
			}
		}
		return json.toString();
	}
	
	/**
	 * Takes a snapshot of every live thread's stack from Thread.getAllStackTraces and skips ids
	 * listed in excludedThreadIds. Each frame array goes through JSONArray's collection
	 * constructor. If an error occurs, the threads gathered before it are returned.
	 */
	public static JSONArray collectThreadStacks()
	{
		JSONArray jsonary = new JSONArray();
		try
		{
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
			{
				Thread thread = entry.getKey();
				if (AgentConfig.getInstance().excludedThreadIds.contains(thread.getId()))
				{
					continue;
				}
				JSONObject jsonthd = new JSONObject();
				jsonthd.putOpt("id", String.valueOf(thread.getId()));
				jsonthd.putOpt("nm", thread.getName());
				jsonthd.putOpt("state", thread.getState().name());
				jsonthd.putOpt("stacktrace", new JSONArray(Arrays.asList(entry.getValue())));
				jsonary.put(jsonthd);
			}
		}
		catch (Exception e)
		{
			AgentLogger.logException(e);
		}
		return jsonary;
	}
	
	/**
	 * Produces a three-element array: user info, the bbs list as JSON, and traffic samples
	 * collected since end. A TimedSample covering everything since startTime is inserted at index
	 * 0 only for serialisation and removed right after, so bbsList is left as it was unless toJson
	 * throws between the add and the remove.
	 */
	private static JSONArray buildSessionData(long end)
	{

		JSONArray session = null;

		try
		{
			session = new JSONArray();

			JSONObject userInfo = new JSONObject().put("une", AgentConfig.appConfig.getUserInfo());
			session.put(userInfo);

			AgentConfig.bbsList.add(0, new TimedSample(AgentConfig.startTime, "tm", AgentConfig.tacsProvider.collectSince(AgentConfig.startTime), AgentConfig.iacsProvider.collectSince(AgentConfig.startTime)));

			JSONObject bytes = new JSONObject().put("bbs", AgentConfig.bbsList.toJson());
			session.put(bytes);
			AgentConfig.bbsList.remove(0);

			JSONObject traffic = new JSONObject();
			traffic.put("iacs", new JSONArray(AgentConfig.iacsProvider.collectSince(end)));
			traffic.put("tacs", new JSONArray(AgentConfig.tacsProvider.collectSince(end)));
			session.put(traffic);
		}
		catch (Exception e)
		{
			AgentLogger.logException(e);
		}
		return session;
	}
	
	/**
	 * A new ReportStore is created on each call.
	 */
	public static void saveReport(Context context, ReportBean report)
	{
		ReportStore store = new ReportStore(context);
		store.saveReport(report);
	}
	
	/**
	 * Like buildUploadPayload, but it decodes and includes the message, omits threads and status,
	 * and serialises through toOfflineJson.
	 */
	public static String buildOfflineJson(ReportBean report)
	{
		JSONObject main = new JSONObject();
		try
		{
			ReportPayload data = new ReportPayload();
			data.setActivity(report.getActivity());
			data.setStackTrace(URLDecoder.decode(report.getStackTrace(), "utf-8"));
			data.setAppLog(report.getAppLog());
			data.setCategory(report.getCategory());
			data.setSessionData(new JSONArray(report.getSessionData()));
			data.setMessage(URLDecoder.decode(report.getMessage(), "utf-8"));
			data.setTimestamp(report.getTimestamp());
			data.setReportMode(report.getReportMode());

			main.put("pro", report.getProtocolVersion());
			main.put("dei", new JSONObject(report.getDeviceInfo()));
			main.put("mach", new JSONObject(report.getMachineInfo()));
			main.put("nwt", new JSONObject(report.getNetworkInfo()));
			main.put("data", data.toOfflineJson());
		}
		catch (Exception e)
		{
			AgentLogger.logException(e);
		}
		return main.toString();
	}
	
	/**
	 * Each statistic is stored as a one-element array of the string DeviceUtils returns, under the
	 * keys logCrashDetails reads. A JSONException leaves every later key absent.
	 */
	public static JSONObject buildSystemInfo(Context context)
	{
		JSONObject sysinfo = new JSONObject();
		try
		{
			List<String> cpu_usage = new LinkedList<String>();
			cpu_usage.add(DeviceUtils.getCpuUsage());
			sysinfo.put("cpu", new JSONArray(cpu_usage));

			List<String> mem_usage = new LinkedList<String>();
			mem_usage.add(DeviceUtils.getMemoryUsage());
			sysinfo.put("mem", new JSONArray(mem_usage));

			List<String> cur_power = new LinkedList<String>();
			cur_power.add(DeviceUtils.getBatteryLevel(context));
			sysinfo.put("pow", new JSONArray(cur_power));

			List<String> totalSD = new LinkedList<String>();
			totalSD.add(DeviceUtils.getTotalSdSpace());
			sysinfo.put("tsd", new JSONArray(totalSD));

			List<String> avSD = new LinkedList<String>();
			avSD.add(DeviceUtils.getAvailableSdSpace());
			sysinfo.put("asd", new JSONArray(avSD));

			List<String> totalDisk = new LinkedList<String>();
			totalDisk.add(DeviceUtils.getTotalDiskSpace());
			sysinfo.put("tssd", new JSONArray(totalDisk));

			List<String> availableDisk = new LinkedList<String>();
			availableDisk.add(DeviceUtils.getAvailableDiskSpace());
			sysinfo.put("assd", new JSONArray(availableDisk));

		}
		catch (JSONException e)
		{
			AgentLogger.logException(e);
		}
		return sysinfo;
	}
	
	/**
	 * Saves the report first, then compares the stored count with the configured maximum, so the
	 * count includes this report. With a limit of 10, saving the tenth report returns true.
	 */
	public static boolean isCacheFull(Context context, ReportBean report){
		ReportStore store = new ReportStore(context);
		store.saveReport(report);
		return (store.getReportCount() >= ReportSettings.getMaxCachedReports(context));
	}
}
