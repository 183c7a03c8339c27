/*
 * Persists and loads inspection history reports for vehicles in the SQLite table
 * insp_history_veh_reports, with one instance per row. The static loaders build a SQL string, run
 * it on a database that must be open and writable, and copy each row's aliased columns into a new
 * instance through its setters. Each new instance is given the same database handle. An instance
 * changed through setters writes itself back with store, which inserts or else overwrites the row
 * by portal id, or with update, which overwrites the row picked by a given id. Failures go to
 * Crashlytics and the logger instead of being thrown, so callers see false, true or null results.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class InspectionHistoryReport {
	/**
	 * Prefix for every log tag; each method appends its own name, giving tags such as "h
	 * clearAll".
	 */
	private final static String logTag = "h";
	/**
	 * These values are stored in insp_file_state, and the loaders below select rows by them, so
	 * changing one changes which rows each query returns.
	 */
	public static final Integer FILE_STATE_NEW = 0;
	public static final Integer FILE_STATE_READY = 1;
	public static final Integer FILE_STATE_STORED = 2;
	public static final Integer FILE_STATE_UPLOADING = 3;

	/**
	 * Added to an offline id by getReportByOfflineOrPortalId to form the second portal id it
	 * matches; for offline id 5 that is 999116.
	 */
	public static final Integer PORTAL_ID_OFFSET = 999111;
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	public static final Long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Deletes every row of the history table. delete returns the number of removed rows, so the
	 * result is true whenever the call does not throw, including when the table was already empty.
	 * Any exception, including one from a null db, is recorded and yields false.
	 */
	public static boolean clearAll(SQLiteDatabase db) {
		boolean result = false;
		try {
			int rowsAffected = 0;
			rowsAffected = db.delete("insp_history_veh_reports", null, null);
			if (rowsAffected >= 0) {
				result = true;
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(logTag + " clearAll", ex.getMessage());
		}
		return result;
	}

	/**
	 * Deletes the rows whose portal_insp_id equals pid. Zero matches still return true. A null pid
	 * throws inside the try and so returns false.
	 */
	public static boolean clearReportByPortalId(SQLiteDatabase db, Integer pid) {
		boolean result = false;
		try {
			int rowsAffected = 0;
			rowsAffected = db.delete("insp_history_veh_reports", "portal_insp_id=" + pid.toString(), null);
			if (rowsAffected >= 0) {
				result = true;
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(logTag + " clearReportByPortalId", ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns reports of vehicle vid that are ready or stored for any user, plus uploading ones
	 * only when their insp_user_id is uid, highest portal id first. The list is null if the
	 * database is closed or read-only, or if the query throws before the list is made. It is empty
	 * when nothing matches, and holds the rows read so far if a later row throws.
	 */
	public static ArrayList<InspectionHistoryReport> getAvailableReportsForUser(SQLiteDatabase db, Integer vid, Integer uid) {
		ArrayList<InspectionHistoryReport> allReports = null;
		Cursor cursor = null;

		// SQL binds AND tighter than OR, so the filter reads (state 3 and user uid) or state 2 or
		// state 1. With uid 5, an uploading row of user 7 is left out while a ready row of user 7
		// is kept. vid and uid are turned into text before the try, so a null one throws
		// NullPointerException to the caller.
		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where vehicle_id="
				+ vid.toString()
				+ " and"
				+ " ( insp_file_state="+FILE_STATE_UPLOADING.toString()+" and insp_user_id="+uid.toString()+" or insp_file_state="+FILE_STATE_STORED.toString()+" or insp_file_state="+FILE_STATE_READY.toString()+" ) order by portal_insp_id desc;";
		// Even this read needs a writable handle; with a closed or read-only one the method logs
		// and returns null.
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					allReports = new ArrayList<InspectionHistoryReport>();
					// moveToFirst is only reached when rows exist, so the do-while body never runs
					// on an empty cursor.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							// Each report keeps db so that a later store or update on it writes
							// through the same handle.
							InspectionHistoryReport ir = new InspectionHistoryReport(db);
							ir.setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							ir.setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							ir.setPath(cursor.getString(cursor.getColumnIndex("path")));
							ir.setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							ir.setUser(cursor.getString(cursor.getColumnIndex("user")));
							ir.setResult(cursor.getString(cursor.getColumnIndex("result")));
							ir.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							ir.setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							ir.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							ir.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							ir.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							ir.setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
							allReports.add(ir);
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getAllAvailableReportsList", ex.getMessage());
			} finally {
				// The cursor is closed on every path, including after a caught exception.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllAvailableReportsList", "DB is closed or Read-Only.");
		}
		return allReports;
	}

	/**
	 * Works like getAvailableReportsForUser but has no user condition: it returns rows in states
	 * 1, 2 and 3 for vehicle vid from any user, highest portal id first. Its null, empty and
	 * partial-list results follow the same rules.
	 */
	public static ArrayList<InspectionHistoryReport> getAvailableReportsForVehicle(SQLiteDatabase db, Integer vid) {
		ArrayList<InspectionHistoryReport> allReports = null;
		Cursor cursor = null;
		
		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where vehicle_id="
				+ vid.toString()
				+ " and"
				+ " ( insp_file_state=" + FILE_STATE_UPLOADING.toString() + " or insp_file_state="
				+ FILE_STATE_STORED.toString() + " or insp_file_state="
				+ FILE_STATE_READY.toString() + " ) order by portal_insp_id desc;";
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					allReports = new ArrayList<InspectionHistoryReport>();
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							InspectionHistoryReport ir = new InspectionHistoryReport(db);
							ir.setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							ir.setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							ir.setPath(cursor.getString(cursor.getColumnIndex("path")));
							ir.setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							ir.setUser(cursor.getString(cursor.getColumnIndex("user")));
							ir.setResult(cursor.getString(cursor.getColumnIndex("result")));
							ir.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							ir.setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							ir.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							ir.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							ir.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							ir.setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
							allReports.add(ir);
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getAllAvailableReportsList", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllAvailableReportsList", "DB is closed or Read-Only.");
		}
		return allReports;
	}

	/**
	 * Returns all rows of vehicle vid whatever their file state, highest portal id first. The
	 * result is null when the database is closed or read-only or the query throws, and a
	 * zero-length array when nothing matches.
	 */
	public static InspectionHistoryReport[] getAllReportsForVehicle(SQLiteDatabase db, Integer vid) {
		InspectionHistoryReport[] allReports = null;
		Cursor cursor = null;

		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where vehicle_id="
				+ vid.toString()
				+ " order by portal_insp_id desc;";
		
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					allReports = new InspectionHistoryReport[0];
					if (cursor.getCount() > 0) {
						// The array is sized before the loop, so if reading a row throws, the
						// returned array keeps null slots after the filled ones. For example, a
						// failure on the third of five rows leaves slots 2 to 4 null.
						allReports = new InspectionHistoryReport[cursor.getCount()];
						cursor.moveToFirst();
						int x = 0;
						do {
							allReports[x] = new InspectionHistoryReport(db);
							allReports[x].setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							allReports[x].setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							allReports[x].setPath(cursor.getString(cursor.getColumnIndex("path")));
							allReports[x].setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							allReports[x].setUser(cursor.getString(cursor.getColumnIndex("user")));
							allReports[x].setResult(cursor.getString(cursor.getColumnIndex("result")));
							allReports[x].setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							allReports[x].setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							allReports[x].setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							allReports[x].setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							allReports[x].setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							allReports[x].setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
							x++;
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getAllReports", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllReports", "DB is closed or Read-Only.");
		}
		return allReports;
	}

	/**
	 * Returns rows of vehicle vid whose file state is new, which the available-report queries
	 * never return, or stored. Null, empty and partially filled results follow the rules of
	 * getAllReportsForVehicle.
	 */
	public static InspectionHistoryReport[] getNonStoredReportsForVehicle(SQLiteDatabase db, Integer vid) {
		InspectionHistoryReport[] allReports = null;
		Cursor cursor = null;

		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where vehicle_id="
				+ vid.toString()
				+ " and"
				+ " ( insp_file_state=" + FILE_STATE_NEW.toString() + " or insp_file_state="
				+ FILE_STATE_STORED.toString() + ""
				+ " ) order by portal_insp_id desc;";
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					allReports = new InspectionHistoryReport[0];
					if (cursor.getCount() > 0) {
						allReports = new InspectionHistoryReport[cursor.getCount()];
						cursor.moveToFirst();
						int x = 0;
						do {
							allReports[x] = new InspectionHistoryReport(db);
							allReports[x].setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							allReports[x].setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							allReports[x].setPath(cursor.getString(cursor.getColumnIndex("path")));
							allReports[x].setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							allReports[x].setUser(cursor.getString(cursor.getColumnIndex("user")));
							allReports[x].setResult(cursor.getString(cursor.getColumnIndex("result")));
							allReports[x].setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							allReports[x].setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							allReports[x].setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							allReports[x].setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							allReports[x].setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							allReports[x].setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
							x++;
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getAllNonStoredReports", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllNonStoredReports", "DB is closed or Read-Only.");
		}
		return allReports;
	}

	/**
	 * Returns rows of every vehicle whose insp_begin_ts is below time, highest portal id first.
	 * Unlike the other array loaders, it returns null rather than an empty array when nothing
	 * matches, so null means either no rows or a failure. A null time throws before the try.
	 */
	public static InspectionHistoryReport[] getReportsBefore(SQLiteDatabase db, Long time) {
		InspectionHistoryReport[] allReports = null;
		Cursor cursor = null;

		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where insp_begin_ts<"
				+ time.toString()
				+ " order by portal_insp_id desc;";
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.getCount() > 0) {
						allReports = new InspectionHistoryReport[cursor.getCount()];
						cursor.moveToFirst();
						int x = 0;
						do {
							allReports[x] = new InspectionHistoryReport(db);
							allReports[x].setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							allReports[x].setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							allReports[x].setPath(cursor.getString(cursor.getColumnIndex("path")));
							allReports[x].setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							allReports[x].setUser(cursor.getString(cursor.getColumnIndex("user")));
							allReports[x].setResult(cursor.getString(cursor.getColumnIndex("result")));
							allReports[x].setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							allReports[x].setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							allReports[x].setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							allReports[x].setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							allReports[x].setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							allReports[x].setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
							x++;
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getAllReports", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllReports", "DB is closed or Read-Only.");
		}
		return allReports;
	}

	/**
	 * Returns the report with the given portal id, or null when none matches, the database is
	 * unavailable or the query fails. The query has no order by, so if several rows share the id,
	 * SQLite decides which one comes first and is returned.
	 */
	public static InspectionHistoryReport getReportByPortalId(SQLiteDatabase db, Integer portalInspId) {
		InspectionHistoryReport ir = null;
		Cursor cursor = null;

		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where portal_insp_id="
				+ portalInspId.toString();
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.getCount() > 0) {
						ir = new InspectionHistoryReport(db);
						cursor.moveToFirst();
						ir.setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
						ir.setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
						ir.setPath(cursor.getString(cursor.getColumnIndex("path")));
						ir.setStartTs(cursor.getString(cursor.getColumnIndex("start")));
						ir.setUser(cursor.getString(cursor.getColumnIndex("user")));
						ir.setResult(cursor.getString(cursor.getColumnIndex("result")));
						ir.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
						ir.setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
						ir.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
						ir.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
						ir.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
						ir.setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getReport", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getReport", "DB is closed or Read-Only.");
		}
		return ir;
	}

	/**
	 * Looks up a report of vehicle vid by its offline id, or by the portal id formed from it with
	 * PORTAL_ID_OFFSET. Rows are sorted by portal id descending, so when several match, the
	 * returned one has the lowest portal id. Null means no match or a failure.
	 */
	public static InspectionHistoryReport getReportByOfflineOrPortalId(SQLiteDatabase db, Integer vid, Integer oid) {
		InspectionHistoryReport ir = null;
		Cursor cursor = null;

		// Integer addition wraps, so an oid above Integer.MAX_VALUE minus 999111 gives a negative
		// portal id. A null oid throws NullPointerException here, before the try.
		Integer portalId = PORTAL_ID_OFFSET + oid;
		String sql = "select portal_insp_id as portal_id, offline_insp_id as offline_id, insp_path as path, insp_begin_ts as start,"
				+ " insp_user as user, insp_user_id as userID, insp_result as result, insp_url as file_url, insp_file_size as file_size, "
				+ " insp_template_name as template_name, insp_file_state as file_state, vehicle_id as vehicle"
				+ " from insp_history_veh_reports where vehicle_id=" + vid.toString()
				+ " and ( offline_insp_id=" + oid.toString() + " or portal_insp_id=" + portalId.toString()
				+ " ) order by portal_insp_id desc;";
		if (db.isOpen() && !db.isReadOnly()) {
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// the last matching row wins
						do {
							ir = new InspectionHistoryReport(db);
							ir.setPortalId(cursor.getInt(cursor.getColumnIndex("portal_id")));
							ir.setOfflineId(cursor.getInt(cursor.getColumnIndex("offline_id")));
							ir.setPath(cursor.getString(cursor.getColumnIndex("path")));
							ir.setStartTs(cursor.getString(cursor.getColumnIndex("start")));
							ir.setUser(cursor.getString(cursor.getColumnIndex("user")));
							ir.setResult(cursor.getString(cursor.getColumnIndex("result")));
							ir.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
							ir.setTemplateName(cursor.getString(cursor.getColumnIndex("template_name")));
							ir.setFileState(cursor.getInt(cursor.getColumnIndex("file_state")));
							ir.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle")));
							ir.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
							ir.setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " getReport", ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Logger.logFatal(logTag + " getAllReports", "DB is closed or Read-Only.");
		}
		return ir;
	}

	/**
	 * Handle used by store and update. If it is null, store reports false and update reports true.
	 */
	private SQLiteDatabase database = null;
	private Integer portalId;
	private Integer offlineId;
	private String path;
	/**
	 * Written to insp_begin_ts, the column getReportsBefore compares against its Long argument,
	 * yet held here as text.
	 */
	private String startTs;
	private String user;
	private String result;
	private Integer vehicleId;
	/**
	 * fileSize and path default to null, and store writes them as SQL NULL until they are set.
	 */
	private Integer fileSize;
	private String fileUrl;
	private String templateName;
	private Integer fileState;
	private Integer userId;

	/**
	 * Defaults are -1 for ids and state and empty strings for text. Because store and update write
	 * only when portalId is positive, a fresh object writes nothing until setPortalId gives it a
	 * positive id.
	 */
	public InspectionHistoryReport(SQLiteDatabase db) {
		super();
		this.database = db;
		portalId = -1;
		offlineId = -1;
		path = null;
		startTs = "";
		user = "";
		result = "";
		vehicleId = -1;
		fileSize = null;
		fileUrl = "";
		templateName = "";
		fileState = -1;
		userId = -1;
	}

	public void setPortalId(Integer portalId) {
		this.portalId = portalId;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setFileSize(Integer fileSize) {
		this.fileSize = fileSize;
	}

	public void setStartTs(String startTs) {
		this.startTs = startTs;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	/**
	 * Writes this report as a row, and does nothing unless portalId is positive. insert returns -1
	 * instead of throwing when it fails, and in that case the code overwrites the row whose
	 * portal_insp_id equals portalId, so storing an existing report updates it in place. The
	 * result is true if either step wrote a row; a non-positive portal id or any exception gives
	 * false.
	 */
	public Boolean store() {
		boolean result = false;
		if (this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
			try {
				ContentValues content = new ContentValues();
				if (portalId != null && portalId > 0) {
					// Every column is written on each call, so fields left at their defaults also
					// overwrite stored values in the update fallback.
					content.put("portal_insp_id", portalId);
					content.put("offline_insp_id", offlineId);
					content.put("insp_path", path);
					content.put("insp_begin_ts", startTs);
					content.put("insp_user", user);
					content.put("insp_result", this.result);
					content.put("vehicle_id", vehicleId);
					content.put("insp_url", fileUrl);
					content.put("insp_file_size", fileSize);
					content.put("insp_file_state", fileState);
					content.put(" insp_template_name", templateName);
					content.put("insp_user_id", userId);
					long r = database.insert("insp_history_veh_reports",null, content);
					if (r != -1) {
						result = true;
					} else {
						// The where clause uses this object's portalId, so the fallback only
						// changes a row that already has that id; otherwise rowsAffected is 0 and
						// the result stays false.
						int rowsAffected = database.update("insp_history_veh_reports", content,"portal_insp_id=" + this.portalId, null);
						if (rowsAffected > 0) {
							result = true;
						}
					}
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " storeRow", ex.getMessage());
			}
		} else {
			// database unavailable: nothing written, report failure
			result = false;
		}
		// Logged on every path together with the portal id, including the failing ones.
		Logger.logStoreResult(logTag + " ReportHistoryReport", result, portalId);
		return result;
	}

	/**
	 * pid selects the row to overwrite; all other values come from this object. The return value
	 * is true when the database is unavailable.
	 */
	public Boolean update(Integer pid) {
		// Unlike store, update tries no insert, and it selects the row by pid while writing
		// portalId into it. So pid 12 with portalId 40 turns row 12 into row 40. Zero matching
		// rows or an exception give false.
		boolean result = false;
		if (this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
			try {
				ContentValues content = new ContentValues();
				if (portalId != null && portalId > 0) {
					content.put("portal_insp_id", portalId);
					content.put("offline_insp_id", offlineId);
					content.put("insp_path", path);
					content.put("insp_begin_ts", startTs);
					content.put("insp_user", user);
					content.put("insp_result", this.result);
					content.put("vehicle_id", vehicleId);
					content.put("insp_url", fileUrl);
					content.put("insp_file_size", fileSize);
					content.put("insp_file_state", fileState);
					content.put(" insp_template_name", templateName);
					content.put("insp_user_id", userId);
					int rowsAffected = database.update("insp_history_veh_reports", content,"portal_insp_id=" + pid, null);
					if (rowsAffected > 0) {
						result = true;
					}
				} else {
					// A non-positive portalId writes nothing and still returns true.
					result = true;
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(logTag + " updateRow", ex.getMessage());
			}
		} else {
			// database unavailable: report success
			result = true;
		}
		Logger.logStoreResult(logTag + " ReportHistoryReport updateRow", result, portalId);
		return result;
	}

	public synchronized Integer getFileState() {
		return fileState;
	}

	public synchronized String getFileUrl() {
		return fileUrl;
	}

	public Integer getUserId() {
		return userId;
	}

	public synchronized Integer getOfflineId() {
		return offlineId;
	}

	public synchronized String getPath() {
		return path;
	}

	public synchronized Integer getPortalId() {
		return portalId;
	}

	public synchronized String getResult() {
		return result;
	}

	public synchronized Integer getFileSize() {
		return fileSize;
	}

	public synchronized String getStartTs() {
		return startTs;
	}

	public synchronized String getTemplateName() {
		return templateName;
	}

	public synchronized String getUser() {
		return user;
	}

	public synchronized Integer getVehicleId() {
		return vehicleId;
	}

	public void setFileState(Integer fileState) {
		this.fileState = fileState;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public void setOfflineId(Integer offlineId) {
		this.offlineId = offlineId;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
