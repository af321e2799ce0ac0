/*
 * Keeps crash reports in one SQLite table, with one column per ReportBean field plus an
 * autoincrement _id. saveReport and getReportCount each open the database, run one statement and
 * close it again, so no connection is held between calls.
 */
package com.testin.agent.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crash reports kept in the app's database until they are sent.
 */
public class ReportStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "testin_reports.db";
    private static final String TABLE = "reports";

    public ReportStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising this number would leave the
        // existing table as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The column names must match the keys
        // saveReport puts, or the insert fails and returns -1.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, timestamp TEXT,"
                + " type TEXT, protocolVersion TEXT, deviceInfo TEXT, machineInfo TEXT, threads TEXT, appLog TEXT,"
                + " networkInfo TEXT, activity TEXT, stackTrace TEXT, message TEXT, sessionData TEXT, status INTEGER,"
                + " tag TEXT, reportMode INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the report; the values go in as parameters. */
    public void saveReport(ReportBean report) {
        // Each ReportBean field goes into the column of the same name, so quote characters in a
        // stack trace or message need no escaping.
        ContentValues values = new ContentValues();
        values.put("category", report.getCategory());
        values.put("timestamp", report.getTimestamp());
        values.put("type", report.getType());
        values.put("protocolVersion", report.getProtocolVersion());
        values.put("deviceInfo", report.getDeviceInfo());
        values.put("machineInfo", report.getMachineInfo());
        values.put("threads", report.getThreads());
        values.put("appLog", report.getAppLog());
        values.put("networkInfo", report.getNetworkInfo());
        values.put("activity", report.getActivity());
        values.put("stackTrace", report.getStackTrace());
        values.put("message", report.getMessage());
        values.put("sessionData", report.getSessionData());
        values.put("status", report.getStatus());
        values.put("tag", report.getTag());
        values.put("reportMode", report.getReportMode());
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insert(TABLE, null, values);
        } finally {
            // Closed in finally, so the handle is released even when the insert throws.
            db.close();
        }
    }

    public long getReportCount() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Counts every row in the table, whatever its status.
            return DatabaseUtils.queryNumEntries(db, TABLE);
        } finally {
            db.close();
        }
    }
}
