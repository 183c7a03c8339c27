/*
 * Maps rows of the SQLite table staff to Staff objects and back, and fills a Staff from a JSON
 * record whose keys are the upper-case column names. The static methods either take a database or
 * fetch the backup database from the application, and they return lists, maps, counts or ids.
 * Instances keep the database given to the constructor: loadRowById and loadByLogin copy one row
 * into the fields, loadFromJson copies a JSON record into them, and store writes them back.
 * Encrypted password and PIN pairs are kept as stored and decrypted with AesCipher only when a
 * getter asks for them. Every database or decrypt failure is caught and logged, so callers see
 * null, false or -1 rather than an exception.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.TransitCheckApplication;
import app.util.AesCipher;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Staff {
    /**
     * Prefix for every log tag in this class, for example " Staff getAll" becomes "d Staff
     * getAll".
     */
    private final static String TAG = "d";

    /**
     * Set once by the constructor; store, loadRowById and loadByLogin run against it, while the
     * static methods use the database they are given or the backup database.
     */
    private final SQLiteDatabase database;

    /**
     * Null until a row or JSON record is loaded; store uses it as the staff_id value and in the
     * update's where clause.
     */
    private Integer id = null;
    private String login = null;
    private String employeeId = null;
    private String firstName = null;
    private String middleName = null;
    private String lastName = null;
    private String displayName = null;
    private String statusAbbr = null;
    private String phone = null;
    private String xref1 = null;
    private String xref2 = null;
    private String xref3 = null;
    private String passHash = null;
    private String passCk = null;
    private String pinHash = null;
    private String pinCk = null;
    /**
     * Kept as the text read from the row or JSON and written back unchanged; nothing here parses
     * it.
     */
    private String updateTs = null;
    /**
     * Boxed so an unloaded object holds null; loadFromJson sets -1 when the JSON has no
     * RECORD_VERSION_NUM.
     */
    private Integer versionNum = null;
    private String secondaryPinHash = null;
    private String secondaryPinCk = null;

    // Static Methods

    public static List<Staff> getAll(SQLiteDatabase database) {
        // Short column aliases keep the getColumnIndex lookups below brief; each alias must match
        // its lookup exactly, or getColumnIndex returns -1 and the read throws into the catch.
        String selectSql = "select staff_id as ID, staff_login as login, " +
                "customer_employee_id as emp," +
                " first_name as f, middle_name as m, last_name as l," +
                " display_name as d, staff_status_abbr as s, notify_telephone as phone," +
                " xref_1 as xref1, xref_2 as xref2, xref_3 as xref3," +
                " pass_hash as ph, pass_ck as pc," +
                " pin_hash as hash, record_version_num as version, pin_ck as ck, " +
                "secondary_pin_ck as secondary_pin_ck, secondary_pin_hash as secondary_pin_hash, record_update_ts as updt from staff";
        // Stays null unless at least one row is read, so callers get null, not an empty list, for
        // an empty table, a closed or read-only database, or a failed query.
        List<Staff> allStaff = null;
        Cursor cursor = null;
        // A read-only database is refused here even though this method only reads; that case logs
        // and returns null.
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(selectSql, null);
                if (cursor != null && !cursor.isClosed()) {
                    // The do-while below reads the first row before testing moveToNext, so it must
                    // only run when the count is above zero.
                    if (cursor.getCount() > 0) {
                        allStaff = new ArrayList<>();
                        cursor.moveToFirst();
                        int i = 0;
                        do {
                            // i always equals the list size, so add(i, ...) appends, and get(i)
                            // then fills the new element.
                            allStaff.add(i, new Staff(database));
                            allStaff.get(i).setId(cursor.getInt(cursor.getColumnIndex("ID")));
                            allStaff.get(i).setLogin(cursor.getString(cursor.getColumnIndex("login")));
                            allStaff.get(i).setEmployeeId(cursor.getString(cursor.getColumnIndex("emp")));
                            allStaff.get(i).setFirstName(cursor.getString(cursor.getColumnIndex("f")));
                            allStaff.get(i).setMiddleName(cursor.getString(cursor.getColumnIndex("m")));
                            allStaff.get(i).setLastName(cursor.getString(cursor.getColumnIndex("l")));
                            allStaff.get(i).setDisplayName(cursor.getString(cursor.getColumnIndex("d")));
                            allStaff.get(i).setStatusAbbr(cursor.getString(cursor.getColumnIndex("s")));
                            allStaff.get(i).setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                            allStaff.get(i).setXref1(cursor.getString(cursor.getColumnIndex("xref1")));
                            allStaff.get(i).setXref2(cursor.getString(cursor.getColumnIndex("xref2")));
                            allStaff.get(i).setXref3(cursor.getString(cursor.getColumnIndex("xref3")));
                            allStaff.get(i).setPassCk(cursor.getString(cursor.getColumnIndex("pc")));
                            allStaff.get(i).setPassHash(cursor.getString(cursor.getColumnIndex("ph")));
                            allStaff.get(i).setPinHash(cursor.getString(cursor.getColumnIndex("hash")));
                            allStaff.get(i).setPinCk(cursor.getString(cursor.getColumnIndex("ck")));
                            allStaff.get(i).setUpdateTs(cursor.getString(cursor.getColumnIndex("updt")));
                            allStaff.get(i).setVersionNum(cursor.getInt(cursor.getColumnIndex("version")));
                            allStaff.get(i).setSecondaryPinCk(cursor.getString(cursor.getColumnIndex("secondary_pin_ck")));
                            allStaff.get(i).setSecondaryPinHash(cursor.getString(cursor.getColumnIndex("secondary_pin_hash")));
                            i++;
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {
                // Recording the exception in Crashlytics as well as the local log; the partly
                // built list, if any, is still returned.
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Staff getAll", ex.getMessage());
            } finally {
                // Runs on success and failure alike, so the cursor is closed even when a read
                // throws halfway through the rows.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " Staff getAll", "DB is closed or Read-Only.");
        }
        return allStaff;
    }

    /**
     * Same query and field mapping as getAll, but keyed by staff_id for lookup; if two rows share
     * an ID, the later row replaces the earlier entry.
     */
    public static HashMap<Integer, Staff> getAllMap(SQLiteDatabase database) {
        String selectSql = "select staff_id as ID, staff_login as login, " +
                "customer_employee_id as emp," +
                " first_name as f, middle_name as m, last_name as l," +
                " display_name as d, staff_status_abbr as s, notify_telephone as phone," +
                " xref_1 as xref1, xref_2 as xref2, xref_3 as xref3," +
                " pass_hash as ph, pass_ck as pc," +
                " pin_hash as hash, record_version_num as version, pin_ck as ck, " +
                "secondary_pin_ck as secondary_pin_ck, secondary_pin_hash as secondary_pin_hash, record_update_ts as updt from staff";
        // Null rather than empty on no rows, a closed or read-only database, or an exception, as
        // in getAll.
        HashMap<Integer, Staff> allStaff = null;
        Cursor cursor = null;
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(selectSql, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        allStaff = new HashMap<Integer, Staff>();
                        cursor.moveToFirst();
                        do {
                            // The ID column is read once for the map key and again for setId; both
                            // reads give the same value for the row.
                            Integer staffId = cursor.getInt(cursor.getColumnIndex("ID"));
                            Staff staff = new Staff(database);
                            staff.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                            staff.setLogin(cursor.getString(cursor.getColumnIndex("login")));
                            staff.setEmployeeId(cursor.getString(cursor.getColumnIndex("emp")));
                            staff.setFirstName(cursor.getString(cursor.getColumnIndex("f")));
                            staff.setMiddleName(cursor.getString(cursor.getColumnIndex("m")));
                            staff.setLastName(cursor.getString(cursor.getColumnIndex("l")));
                            staff.setDisplayName(cursor.getString(cursor.getColumnIndex("d")));
                            staff.setStatusAbbr(cursor.getString(cursor.getColumnIndex("s")));
                            staff.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                            staff.setXref1(cursor.getString(cursor.getColumnIndex("xref1")));
                            staff.setXref2(cursor.getString(cursor.getColumnIndex("xref2")));
                            staff.setXref3(cursor.getString(cursor.getColumnIndex("xref3")));
                            staff.setPinHash(cursor.getString(cursor.getColumnIndex("hash")));
                            staff.setPinCk(cursor.getString(cursor.getColumnIndex("ck")));
                            staff.setUpdateTs(cursor.getString(cursor.getColumnIndex("updt")));
                            staff.setPassCk(cursor.getString(cursor.getColumnIndex("pc")));
                            staff.setPassHash(cursor.getString(cursor.getColumnIndex("ph")));
                            staff.setVersionNum(cursor.getInt(cursor.getColumnIndex("version")));
                            staff.setSecondaryPinCk(cursor.getString(cursor.getColumnIndex("secondary_pin_ck")));
                            staff.setSecondaryPinHash(cursor.getString(cursor.getColumnIndex("secondary_pin_hash")));
                            allStaff.put(staffId, staff);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // The log tag says getAll, so failures from both methods share one tag.
                Logger.logFatal(TAG + " Staff getAll", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " Staff getAll", "DB is closed or Read-Only.");
        }
        return allStaff;
    }

    /**
     * Builds the where clause by string concatenation of the Long, so staffId must not be null; a
     * null here throws before the try and reaches the caller.
     */
    public static boolean deleteById(SQLiteDatabase database, Long staffId) {
        String whereClause = "staff_id=" + staffId.toString();
        boolean result = false;
        try {
            int affected = database.delete("staff", whereClause, null);
            // delete returns the number of rows removed, never below zero, so this is true
            // whenever the statement ran, including when no row had that id; only an exception
            // gives false.
            if (affected >= 0) {
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff delete", ex.getMessage());
        }
        return result;
    }

    /**
     * Passing a null where clause deletes every row in staff; true means the statement ran, even
     * on an already empty table.
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean result = false;
        try {
            int affected = database.delete("staff", null, null);
            if (affected >= 0) {
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff clearAll", ex.getMessage());
        }
        return result;
    }

    /**
     * Reads from the application's backup database, not a database given by the caller, and
     * returns -1 when that database is closed or the query fails.
     */
    public static int getRowCount() {
        SQLiteDatabase database = TransitCheckApplication.getInstance().getBackupDatabase();
        int count = -1;
        Cursor cursor = null;
        if (database.isOpen()) {
            try {
                cursor = database.rawQuery("select count(*) as cnt from staff", null);
                if (cursor != null && !cursor.isClosed()) {
                    // count(*) always yields one row, so this check only guards against an
                    // unusable cursor.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Staff getRowCount", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Returns -1 when there is no match or the lookup fails; if several rows share the employee
     * id, only the first row's staff_id is returned.
     */
    public static Long getIdFromEmpId(String empId) {
        SQLiteDatabase database = TransitCheckApplication.getInstance().getBackupDatabase();
        String selectSql = "select staff_id from staff where customer_employee_id=?";
        Long staffId = -1L;
        Cursor cursor = null;
        if (database.isOpen()) {
            try {
                // String.valueOf turns a null empId into the text "null", so a null argument
                // searches for that literal value rather than for SQL NULL.
                cursor = database.rawQuery(selectSql, new String[]{String.valueOf(empId)});
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        staffId = cursor.getLong(cursor.getColumnIndex("staff_id"));
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Staff getIdFromEmpId", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return staffId;
    }

    /**
     * The database may be null; store then logs that the database is closed and returns false,
     * while the load methods throw and catch an exception and return false.
     */
    public Staff(SQLiteDatabase db) {
        database = db;
    }

    // Instance Methods
    public Boolean store() {
        boolean result = false;
        // Captured before the write so the same id is used in the update clause and in the final
        // store log.
        final Integer id = this.id;
        // A null, closed or read-only database skips the write and still reaches the store-result
        // log with result false.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                // Rows missing a first name, last name, status, PIN hash or PIN ck are not
                // written, and store returns false; the middle name must be non-null but may be
                // empty.
                if (firstName != null && !firstName.isEmpty() && middleName != null
                        && lastName != null && !lastName.isEmpty()
                        && statusAbbr != null && !statusAbbr.isEmpty()
                        && pinHash != null && !pinHash.isEmpty()
                        && pinCk != null && !pinCk.isEmpty()) {
                    // A null id puts SQL NULL into staff_id; if the insert is then ignored,
                    // id.toString() on the update line throws and the catch leaves result false.
                    values.put("staff_id", this.id);
                    values.put("staff_login", this.login);
                    values.put("customer_employee_id", this.employeeId);
                    values.put("first_name", this.firstName);
                    values.put("middle_name", this.middleName);
                    values.put("last_name", this.lastName);
                    values.put("display_name", this.displayName);
                    values.put("staff_status_abbr", this.statusAbbr);
                    values.put("notify_telephone", this.phone);
                    values.put("xref_1", this.xref1);
                    values.put("xref_2", this.xref2);
                    values.put("xref_3", this.xref3);
                    values.put("pass_hash", this.passHash);
                    values.put("pass_ck", this.passCk);
                    values.put("pin_hash", this.pinHash);
                    values.put("pin_ck", this.pinCk);
                    values.put("record_update_ts", this.updateTs);
                    values.put("record_version_num", this.versionNum);
                    values.put("secondary_pin_ck", this.secondaryPinCk);
                    values.put("secondary_pin_hash", this.secondaryPinHash);
                    // Insert a new row; if it already exists, update it instead
                    long rowId = database.insertWithOnConflict("staff", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    // The update runs only when the insert was ignored (rowId -1), so a new row is
                    // inserted once and an existing row with the same staff_id is overwritten;
                    // true means a row was inserted or at least one was updated.
                    if (-1 != rowId || database.update("staff", values, "staff_id=" + id.toString(), null) > 0) {
                        result = true;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Staff storeRow", ex.getMessage());
            }
        } else {
            Logger.logFatal(TAG + " Staff storeRow", "DB is closed or Read-Only.");
        }
        // Logged on every path, including validation failure and a closed database, with the id
        // captured at entry.
        Logger.logStoreResult(TAG + " Staff", result, id);
        return result;
    }

    /**
     * Widens the Integer to a Long; a null staffId throws on unboxing before loadRowById runs.
     */
    public Boolean loadById(Integer staffId) {
        return loadRowById((long) staffId);
    }

    /**
     * Unlike the static readers, this does not check that the database is open or writable; a
     * closed database surfaces as a caught exception and a false result.
     */
    public Boolean loadRowById(Long staffId) {
        String selectSql = "select staff_id as ID, staff_login as login, customer_employee_id as emp," +
                " first_name as first, middle_name as middle, last_name as last," +
                " display_name as display, staff_status_abbr as status, notify_telephone as phone," +
                " xref_1 as xref1, xref_2 as xref2, xref_3 as xref3," +
                " pass_hash as ph, pass_ck as pc," +
                " pin_hash as hash, record_version_num as version, pin_ck as ck, " +
                "secondary_pin_ck as secondary_pin_ck, secondary_pin_hash as secondary_pin_hash, record_update_ts as updt from staff where staff_id=" + staffId.toString();
        // Stays false when no row matches; the fields then keep whatever values they had before
        // the call.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectSql, null);
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    // Only the first row is read; staff_id is expected to select at most one row.
                    cursor.moveToFirst();
                    this.id = cursor.getInt(cursor.getColumnIndex("ID"));
                    this.login = cursor.getString(cursor.getColumnIndex("login"));
                    this.employeeId = cursor.getString(cursor.getColumnIndex("emp"));
                    this.firstName = cursor.getString(cursor.getColumnIndex("first"));
                    this.middleName = cursor.getString(cursor.getColumnIndex("middle"));
                    this.lastName = cursor.getString(cursor.getColumnIndex("last"));
                    this.displayName = cursor.getString(cursor.getColumnIndex("display"));
                    this.statusAbbr = cursor.getString(cursor.getColumnIndex("status"));
                    this.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    this.xref1 = cursor.getString(cursor.getColumnIndex("xref1"));
                    this.xref2 = cursor.getString(cursor.getColumnIndex("xref2"));
                    this.xref3 = cursor.getString(cursor.getColumnIndex("xref3"));
                    this.passHash = cursor.getString(cursor.getColumnIndex("ph"));
                    this.passCk = cursor.getString(cursor.getColumnIndex("pc"));
                    this.pinHash = cursor.getString(cursor.getColumnIndex("hash"));
                    this.pinCk = cursor.getString(cursor.getColumnIndex("ck"));
                    this.updateTs = cursor.getString(cursor.getColumnIndex("updt"));
                    // versionNum is read as an int and boxed, so this object always holds a
                    // non-null version after a successful load.
                    this.versionNum = cursor.getInt(cursor.getColumnIndex("version"));
                    this.secondaryPinCk = cursor.getString(cursor.getColumnIndex("secondary_pin_ck"));
                    this.secondaryPinHash = cursor.getString(cursor.getColumnIndex("secondary_pin_hash"));
                    result = true;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff loadUserById", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * COLLATE NOCASE makes the match ignore case for ASCII letters, so "ABC" finds a row stored as
     * "abc"; if several logins match that way, only the first row loads.
     */
    public Boolean loadByLogin(String staffLogin) {
        String selectSql = "select staff_id as ID, staff_login as login, customer_employee_id as emp," +
                " first_name as first, middle_name as middle, last_name as last," +
                " display_name as display, staff_status_abbr as status, notify_telephone as phone," +
                " xref_1 as xref1, xref_2 as xref2, xref_3 as xref3," +
                " pass_hash as ph, pass_ck as pc," +
                " pin_hash as hash, record_version_num as version, secondary_pin_ck as secondary_pin_ck, secondary_pin_hash as secondary_pin_hash, pin_ck as ck, record_update_ts as updt from staff where staff_login=? COLLATE NOCASE";
        boolean result = false;
        Cursor cursor = null;
        try {
            // Bound as a parameter rather than concatenated, so quotes in the login cannot change
            // the SQL; a null login becomes the text "null" through String.valueOf.
            cursor = database.rawQuery(selectSql, new String[]{String.valueOf(staffLogin)});
            if (cursor != null && !cursor.isClosed()) {
                // With no match the fields keep their prior values and the method returns false.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    this.id = cursor.getInt(cursor.getColumnIndex("ID"));
                    this.login = cursor.getString(cursor.getColumnIndex("login"));
                    this.employeeId = cursor.getString(cursor.getColumnIndex("emp"));
                    this.firstName = cursor.getString(cursor.getColumnIndex("first"));
                    this.middleName = cursor.getString(cursor.getColumnIndex("middle"));
                    this.lastName = cursor.getString(cursor.getColumnIndex("last"));
                    this.displayName = cursor.getString(cursor.getColumnIndex("display"));
                    this.statusAbbr = cursor.getString(cursor.getColumnIndex("status"));
                    this.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    this.xref1 = cursor.getString(cursor.getColumnIndex("xref1"));
                    this.xref2 = cursor.getString(cursor.getColumnIndex("xref2"));
                    this.xref3 = cursor.getString(cursor.getColumnIndex("xref3"));
                    this.passHash = cursor.getString(cursor.getColumnIndex("ph"));
                    this.passCk = cursor.getString(cursor.getColumnIndex("pc"));
                    this.pinHash = cursor.getString(cursor.getColumnIndex("hash"));
                    this.pinCk = cursor.getString(cursor.getColumnIndex("ck"));
                    this.updateTs = cursor.getString(cursor.getColumnIndex("updt"));
                    this.versionNum = cursor.getInt(cursor.getColumnIndex("version"));
                    this.secondaryPinCk = cursor.getString(cursor.getColumnIndex("secondary_pin_ck"));
                    this.secondaryPinHash = cursor.getString(cursor.getColumnIndex("secondary_pin_hash"));
                    result = true;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff loadUserByLogin", ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void loadFromJson(JSONObject staffJson) {
        // Each decryptNested call receives the CK value first and the HASH value second, the same
        // order the getters use.
        try {
            // The decrypted values are not kept here
            AesCipher aesCipher = new AesCipher();
            String salt = staffJson.optString("PASS_HASH");
            String secret = staffJson.optString("PASS_CK");
            aesCipher.decryptNested(secret, salt);
            salt = staffJson.optString("PIN_HASH");
            secret = staffJson.optString("PIN_CK");
            aesCipher.decryptNested(secret, salt);

            salt = staffJson.optString("PRIMARY_PIN_HASH");
            secret = staffJson.optString("PRIMARY_PIN_CK");
            aesCipher.decryptNested(secret, salt);

            salt = staffJson.optString("SECONDARY_PIN_HASH");
            secret = staffJson.optString("SECONDARY_PIN_CK");
            aesCipher.decryptNested(secret, salt);
        } catch (Exception ex) {
            // A decrypt failure is only printed; it does not stop the field copying below, which
            // runs in every case.
            ex.printStackTrace();
        }
        // Keys are upper-cased with Locale.US so "staff_id" always becomes "STAFF_ID"; a locale
        // such as Turkish would otherwise map the letter i to a different capital and miss the
        // key.
        this.id = staffJson.optInt("staff_id".toUpperCase(Locale.US), -1);
        this.login = staffJson.optString("staff_login".toUpperCase(Locale.US), "");
        // -1 marks a missing or non-numeric version, the same default the id gets above.
        this.versionNum = staffJson.optInt("record_version_num".toUpperCase(Locale.US), -1);
        // isNull is checked first because optString would return the text "null" for an explicit
        // JSON null; both a missing key and a JSON null leave an empty string.
        if (staffJson.isNull("customer_employee_id".toUpperCase(Locale.US))) {
            this.employeeId = "";
        } else {
            this.employeeId = staffJson.optString("customer_employee_id".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("first_name".toUpperCase(Locale.US))) {
            this.firstName = "";
        } else {
            this.firstName = staffJson.optString("first_name".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("middle_name".toUpperCase(Locale.US))) {
            this.middleName = "";
        } else {
            this.middleName = staffJson.optString("middle_name".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("last_name".toUpperCase(Locale.US))) {
            this.lastName = "";
        } else {
            this.lastName = staffJson.optString("last_name".toUpperCase(Locale.US), "");
        }

        if (staffJson.isNull("display_name".toUpperCase(Locale.US))) {
            // Built from the names already copied above, so it must follow them; first name "X"
            // and last name "Y" give "X Y", and two empty names give a single space.
            this.displayName = this.firstName + " " + this.lastName;
        } else {
            this.displayName = staffJson.optString("display_name".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("staff_status_abbr".toUpperCase(Locale.US))) {
            this.statusAbbr = "";
        } else {
            this.statusAbbr = staffJson.optString("staff_status_abbr".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("notify_telephone".toUpperCase(Locale.US))) {
            this.phone = "";
        } else {
            this.phone = staffJson.optString("notify_telephone".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("pass_hash".toUpperCase(Locale.US))) {
            this.passHash = "";
        } else {
            this.passHash = staffJson.optString("pass_hash".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("pass_ck".toUpperCase(Locale.US))) {
            this.passCk = "";
        } else {
            this.passCk = staffJson.optString("pass_ck".toUpperCase(Locale.US), "");
        }
        // The PIN pair comes from the PRIMARY_PIN_ keys, not from PIN_HASH and PIN_CK, which are
        // only passed to the decrypt calls above.
        if (staffJson.isNull("PRIMARY_PIN_HASH")) {
            this.pinHash = "";
        } else {
            this.pinHash = staffJson.optString("PRIMARY_PIN_HASH", "");
        }
        if (staffJson.isNull("PRIMARY_PIN_CK")) {
            this.pinCk = "";
        } else {
            this.pinCk = staffJson.optString("PRIMARY_PIN_CK", "");
        }

        if (staffJson.isNull("secondary_pin_ck".toUpperCase(Locale.US))) {
            this.secondaryPinCk = "";
        } else {
            this.secondaryPinCk = staffJson.optString("secondary_pin_ck".toUpperCase(Locale.US), "");
        }
        if (staffJson.isNull("secondary_pin_hash".toUpperCase(Locale.US))) {
            this.secondaryPinHash = "";
        } else {
            this.secondaryPinHash = staffJson.optString("secondary_pin_hash".toUpperCase(Locale.US), "");
        }
        // No isNull check here, so an explicit JSON null becomes the text "null".
        this.updateTs = staffJson.optString("record_update_ts".toUpperCase(Locale.US), "");
        // trim removes surrounding spaces, so " 123 " is stored as "123"; an explicit JSON null
        // here also becomes "null".
        this.xref1 = staffJson.optString("xref_1".toUpperCase(Locale.US), "").trim();
        this.xref2 = staffJson.optString("xref_2".toUpperCase(Locale.US), "").trim();
        this.xref3 = staffJson.optString("xref_3".toUpperCase(Locale.US), "").trim();

        // When XREFS has an object, its XREF_VALUE_ fields replace all three top-level xref
        // values, even with empty strings; only the first array element is read.
        JSONArray staffXrefs = staffJson.optJSONArray("XREFS");
        if (staffXrefs != null && staffXrefs.length() > 0) {
            JSONObject xrefJson = staffXrefs.optJSONObject(0);
            if (xrefJson != null) {
                if (xrefJson.isNull("XREF_VALUE_1")) {
                    this.xref1 = "";
                } else {
                    this.xref1 = xrefJson.optString("XREF_VALUE_1", "").trim();
                }
                if (xrefJson.isNull("XREF_VALUE_2")) {
                    this.xref2 = "";
                } else {
                    this.xref2 = xrefJson.optString("XREF_VALUE_2", "").trim();
                }
                if (xrefJson.isNull("XREF_VALUE_3")) {
                    this.xref3 = "";
                } else {
                    this.xref3 = xrefJson.optString("XREF_VALUE_3", "").trim();
                }
            }
        }

        // Runs after the XREFS override, so an empty employee id takes the final xref1 value,
        // which may itself be empty.
        if (this.employeeId.isEmpty()) {
            this.employeeId = this.xref1;
        }

        // The first rule with event code 1 replaces the phone taken from NOTIFY_TELEPHONE, and the
        // loop stops; rules with other codes or non-object entries are skipped.
        JSONArray notifyRulesJson = staffJson.optJSONArray("STAFF_NOTIFY_RULES");
        if (notifyRulesJson != null) {
            for (int i = 0; i < notifyRulesJson.length(); i++) {
                JSONObject ruleJson = notifyRulesJson.optJSONObject(i);
                if (ruleJson != null) {
                    int eventCode = ruleJson.optInt("NOTIFY_EVENT_CODE", -1);
                    if (eventCode == 1) {
                        String callBackPhone = ruleJson.optString("NOTIFY_VALUE", "");
                        // replaceAll takes a regex, so the dot is escaped to match a literal
                        // period; "555-123.4567" becomes "5551234567", while spaces and
                        // parentheses stay.
                        callBackPhone = callBackPhone.replaceAll("-", "");
                        callBackPhone = callBackPhone.replaceAll("\\.", "");
                        this.phone = callBackPhone;
                        break;
                    }
                }
            }
        }
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public synchronized String getFirstName() {
        return firstName;
    }

    public synchronized void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public synchronized Integer getId() {
        return id;
    }

    public synchronized void setId(Integer id) {
        this.id = id;
    }

    public synchronized String getLastName() {
        return lastName;
    }

    public synchronized void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Returns null when either stored value is null or empty, or when decryption fails; that
     * failure is logged at info level only and not sent to Crashlytics, unlike the PIN getters.
     */
    public synchronized String getPassword() {
        String clearPass = null;
        try {
            if (passCk != null && !passCk.isEmpty() && passHash != null && !passHash.isEmpty()) {
                AesCipher aesCipher = new AesCipher();
                // Decrypts on each call and keeps no clear text in the object, so every call
                // repeats the work.
                clearPass = aesCipher.decryptNested(passCk, passHash);
            }
        } catch (Exception ex) {
            Logger.logInfo(TAG + " Staff ss for id " + id, ex.getMessage());
        }
        return clearPass;
    }

    public void setPassHash(String passHash) {
        this.passHash = passHash;
    }

    /**
     * Returns null unless both PIN values are non-empty and decrypt; failures go to Crashlytics
     * and the fatal log with the staff id.
     */
    public synchronized String getPin() {
        String clearPin = null;
        try {
            if (pinCk != null && !pinCk.isEmpty() && pinHash != null && !pinHash.isEmpty()) {
                AesCipher aesCipher = new AesCipher();
                clearPin = aesCipher.decryptNested(pinCk, pinHash);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff getPin for id " + id, ex.getMessage());
        }
        return clearPin;
    }

    public void setPassCk(String passCk) {
        this.passCk = passCk;
    }

    /**
     * Same steps as getPin but on the secondary pair, which loadFromJson fills from
     * SECONDARY_PIN_CK and SECONDARY_PIN_HASH.
     */
    public synchronized String getSecondaryPin() {
        String clearSecondaryPin = null;
        try {
            if (secondaryPinCk != null && !secondaryPinCk.isEmpty() && secondaryPinHash != null && !secondaryPinHash.isEmpty()) {
                AesCipher aesCipher = new AesCipher();
                clearSecondaryPin = aesCipher.decryptNested(secondaryPinCk, secondaryPinHash);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Staff getSecondaryPin for id " + id, ex.getMessage());
        }
        return clearSecondaryPin;
    }

    public synchronized String getStatusAbbr() {
        return statusAbbr;
    }

    public synchronized void setStatusAbbr(String statusAbbr) {
        this.statusAbbr = statusAbbr;
    }

    public synchronized void setPinHash(String pinHash) {
        this.pinHash = pinHash;
    }

    /**
     * May return null on an object that was never loaded, or -1 after loadFromJson without a
     * version key.
     */
    public synchronized Integer getVersionNum() {
        return versionNum;
    }

    public synchronized void setVersionNum(Integer versionNum) {
        this.versionNum = versionNum;
    }

    public synchronized void setPinCk(String pinCk) {
        this.pinCk = pinCk;
    }

    public synchronized void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public synchronized void setPhone(String phone) {
        this.phone = phone;
    }

    public void setXref1(String xref1) {
        this.xref1 = xref1;
    }

    public void setXref2(String xref2) {
        this.xref2 = xref2;
    }

    public void setXref3(String xref3) {
        this.xref3 = xref3;
    }

    public synchronized void setSecondaryPinHash(String secondaryPinHash) {
        this.secondaryPinHash = secondaryPinHash;
    }

    public synchronized void setSecondaryPinCk(String secondaryPinCk) {
        this.secondaryPinCk = secondaryPinCk;
    }

    public synchronized void setUpdateTs(String updateTs) {
        this.updateTs = updateTs;
    }

    public synchronized void setMiddleName(String middleName) {
        this.middleName = middleName;
    }
}
