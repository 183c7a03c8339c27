/*
 * Creates and maintains the SQLite database that stores forms. The constructor makes sure the
 * cache directory exists and, when no DbForms file is there yet, calls copyAssetToFile to create
 * it. checkTables turns off foreign-key enforcement while each table class clears its rows, so
 * rows can be removed whatever the references between tables. updateFormsTable and
 * createFormGpsTable each run their DDL inside one manual transaction with foreign keys off, then
 * commit, turn foreign keys back on and close the connection. On any exception they log the error,
 * record it to Crashlytics and roll back if the connection is still open.
 */
package app.data.forms;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.DatabaseHelper;
import app.util.Logger;

import java.io.File;

public class FormsDatabase extends DatabaseHelper {
    
    private static final String TAG = "h";
    
    public FormsDatabase() {
        
        // The directory is created first so the database file can be written under it. If
        // getCacheDir() returns null, new File(null, name) resolves "DbForms" against the working
        // directory instead.
        File path = DatabaseHelper.getCacheDir();
        if (path != null && !path.exists())
            path.mkdirs();
        
        File database = new File(path, "DbForms");
        // The file is created only when it is absent, so an existing database and its rows survive
        // later constructions.
        if (!DatabaseHelper.fileExists(database.getAbsolutePath())) {
            DatabaseHelper.copyAssetToFile(database.getAbsolutePath());
        }
    }

    /**
     * && short-circuits, so the first clearAll that returns false skips the tables after it and
     * the result is false. Enforcement is still turned back on afterwards.
     */
    public static boolean checkTables(SQLiteDatabase db) {
        
        db.execSQL("PRAGMA foreign_keys = 0");
        
        boolean versionOK = FormCompleted.clearAll(db)
                         && FormEdit.clearAll(db)
                         && FormTemplate.clearAll(db)
                         && PostForm.clearAll(db)
                         && PostPicture.clearAll(db) 
                         && FormGps.clearAll(db)
                         && PostSignature.clearAll(db);
        
        db.execSQL("PRAGMA foreign_keys = 1");
        
        return versionOK;
    }
    
    /**
     * Probes each named table with a one-row SELECT. A missing table makes rawQuery throw
     * SQLException, which yields false. The result is true only when every table answers, and also
     * true for an empty argument list. Names are concatenated straight into the SQL, so they must
     * be plain table identifiers.
     */
    public boolean tableExists(String ... tables) {
        Cursor c = null;
        try {
            SQLiteDatabase db = getFormsDb();
            for (String table : tables) {
                c = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                // A successful SELECT * reports the table's columns even when it returns no rows,
                // so an empty table still counts as existing.
                if (c != null && c.getColumnCount() < 1) {
                    return false;
                }
            }
            
        } catch (SQLException e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return true;
    }
    
    
    /**
     * Drops and recreates form_completed, form_edit, post_form and form_templates, which discards
     * their rows. post_pictures and post_signature are created only if missing, so their rows are
     * kept. Every statement shares one transaction, so a failure part-way leaves the earlier
     * schema in place after the rollback.
     */
    public void updateFormsTable() {
        SQLiteDatabase db = getFormsDb();
        try {
            db.execSQL("PRAGMA foreign_keys = 0");
            db.execSQL("BEGIN TRANSACTION");
            if (tableExists("form_completed")) {
                db.execSQL("DROP TABLE " + "form_completed");
            }
            // form_id is UNIQUE ON CONFLICT REPLACE, so inserting a form_id that already exists
            // replaces the old row instead of failing.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS form_completed (\n" + 
                    " form_id             INTEGER UNIQUE ON CONFLICT REPLACE, \n" + 
                    " form_name           TEXT, \n" + 
                    " form_completed_by   STRING, \n" + 
                    " form_completed_date INTEGER, \n" +
                    " form_json           TEXT  \n)");

            if (tableExists("form_edit")) {
                db.execSQL("DROP TABLE " + "form_edit");
            }
            // An insert that leaves any NOT NULL ON CONFLICT FAIL column empty is rejected. Once
            // foreign keys are on, deleting a template cascades to the form_edit rows that
            // reference it.
            db.execSQL(
                     "CREATE TABLE IF NOT EXISTS form_edit (\n" +
                            " form_id           INTEGER UNIQUE ON CONFLICT REPLACE, \n" + 
                            " form_name         STRING  NOT NULL ON CONFLICT FAIL, \n" + 
                            " form_started_by   STRING  NOT NULL ON CONFLICT FAIL, \n" + 
                            " form_started_date INTEGER NOT NULL ON CONFLICT FAIL, \n" + 
                            " form_json         STRING  NOT NULL ON CONFLICT FAIL, \n" + 
                            " template_id       INTEGER NOT NULL ON CONFLICT FAIL\n" + 
                                "                              REFERENCES form_templates (template_id) ON DELETE CASCADE  \n)");        

            if (tableExists("post_form")) {
                db.execSQL("DROP TABLE " + "post_form");
            
            }
            db.execSQL(
            "CREATE TABLE IF NOT EXISTS post_form (\n" +
                    " form_id             INTEGER UNIQUE ON CONFLICT REPLACE, \n" + 
                    " form_json           STRING, \n" +
                    " is_form_posted      INTEGER, \n" +
                    " is_pictures_posted  INTEGER, \n" +
                    " is_signature_posted INTEGER, \n" +
                    " form_portal_id      INTEGER \n)");
            
            if (tableExists("form_templates")) {
                db.execSQL("DROP TABLE " + "form_templates");
            }
            // form_edit can be created before form_templates because SQLite checks foreign-key
            // targets only when rows change, not when the table is created.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS form_templates (\n" +
                            " template_id         INTEGER PRIMARY KEY, \n" + 
                            " form_name           TEXT, \n" + 
                            " form_desc           TEXT, \n" + 
                            " form_json           TEXT, \n" +
                            " form_last_update_ts TEXT \n)");
            
            // When a post_form row is deleted with enforcement on, the picture and signature rows
            // that share its form_id are deleted with it.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS post_pictures (\n" +
                    " form_id           INTEGER REFERENCES post_form (form_id) ON DELETE CASCADE\n" + 
                    "                                                             ON UPDATE NO ACTION, \n" +
                    " picture_path      STRING, \n" +
                    " is_picture_posted INTEGER \n)");
            
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS post_signature (\n" +
                    " form_id             INTEGER REFERENCES post_form (form_id) ON DELETE CASCADE\n" + 
                    "                                                               ON UPDATE NO ACTION, \n" +
                    " signature_path      STRING, \n" +
                    " is_signature_posted INTEGER \n)");
            

            db.execSQL("COMMIT");
            db.execSQL("PRAGMA foreign_keys = 1");
            
            db.close();
            
        } catch (Exception e) {
            
            Logger.logFatal(TAG + " updateFormsTable", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            
            // ROLLBACK undoes every drop and create issued since BEGIN, restoring the tables as
            // they were.
            if (db != null && db.isOpen())
                db.execSQL("ROLLBACK");
            
        }
    }
    
    
    /**
     * Creates form_gps plus a unique index on (form_id, section_id), so a form section holds at
     * most one GPS row. The index statement has no IF NOT EXISTS, so a repeat call fails there,
     * gets logged and rolls back.
     */
    public void createFormGpsTable() {
        SQLiteDatabase db = getFormsDb();
        try {
            db.execSQL("PRAGMA foreign_keys = 0");
            db.execSQL("BEGIN TRANSACTION");
            // NOT NULL ON CONFLICT IGNORE makes an insert with a null in any of these columns skip
            // the row silently instead of raising an error.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS form_gps (\n" +
                    "    id         INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,\n" +
                    "    form_id    INTEGER NOT NULL ON CONFLICT IGNORE,\n" +
                    "    section_id INTEGER NOT NULL ON CONFLICT IGNORE,\n" +
                    "    gps_source STRING,\n" +
                    "    ts         BIGINT  NOT NULL ON CONFLICT IGNORE,\n" +
                    "    longitude  DOUBLE  NOT NULL ON CONFLICT IGNORE,\n" +
                    "    latitude   DOUBLE  NOT NULL ON CONFLICT IGNORE,\n" +
                    "    altitude   DOUBLE  NOT NULL ON CONFLICT IGNORE,\n" +
                    "    accuracy   REAL    NOT NULL ON CONFLICT IGNORE,\n" +
                    "    speed      REAL    NOT NULL ON CONFLICT IGNORE,\n" +
                    "    bearing    REAL    NOT NULL ON CONFLICT IGNORE\n" +
                    ");"
            );
            
            // The index uses the statement's default conflict handling, so a plain INSERT that
            // repeats a (form_id, section_id) pair fails.
            db.execSQL("CREATE UNIQUE INDEX unqiue_form_section ON form_gps(form_id," +
                    " section_id)");
            db.execSQL("COMMIT");
            db.execSQL("PRAGMA foreign_keys = 1");
            
            db.close();
            
        } catch (Exception e) {
            
            Logger.logFatal(TAG + " updateFormsTable", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            
            if (db != null && db.isOpen())
                db.execSQL("ROLLBACK");
            
        }
    }
    
    
    /**
     * Adds an INTEGER column with default 0, so existing rows read 0 for it. Failures, such as a
     * column that already exists, are recorded and swallowed instead of being thrown.
     */
    public void addColumn(String table, String column) {
        try {
            SQLiteDatabase db = getFormsDb();
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column +" INTEGER default (0)");
        } catch (Exception e) {
            
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCurrentInspectionsTable", e.getMessage());
        }
    }
}
