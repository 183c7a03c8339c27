/*
 * Downloads each lookup table named in URL_LIST and rebuilds a local SQLite table with the same
 * name from the RESULTS rows. Each table is dropped, recreated with columns taken from the first
 * row's keys, filled with replace-on-conflict inserts, and recorded once in DbVersion. Column
 * types come from substrings of each key: CODE, ACTIVE or NUM gives INTEGER, ABBR, NAME or DESC
 * gives VARCHAR(128), and any other key is ignored both when creating and when inserting. Codes
 * are handled one after another, and a failure in one is logged without stopping the next.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.DbVersion;

import app.core.TransitCheckApplication;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves lookup tables and stores each into its own database table.
 */
public class LookupUpdateTask extends NetworkTask
{
   private static final String TAG = LookupUpdateTask.class.getSimpleName();
   /**
    * Each lookup code is used both as the URL suffix and as the table name.
    */
   private ArrayList<String> urls;

   public LookupUpdateTask(Bundle bundle)
   {
      super(bundle, 38);
      this.urls = bundle.getStringArrayList("URL_LIST");
   }

   /**
    * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b" and
    * SQLite reads it as one identifier.
    */
   private static String quoteIdentifier(String name)
   {
      return "\"" + name.replace("\"", "\"\"") + "\"";
   }

   private static void createLookupTable(String tableName, JSONObject row)
   {
      SQLiteDatabase db = AppReve.getInstance().getDatabase();

      StringBuilder sql = new StringBuilder(
              "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + "(");

      Iterator<String> iter = row.keys();
      while (iter.hasNext())
      {
         String key = iter.next();
         // The INTEGER group is tested first, so a key that matches both groups, such as
         // NAME_CODE, becomes an INTEGER column.
         if (key.toUpperCase(Locale.US).contains("CODE") ||
                 key.toUpperCase(Locale.US).contains("ACTIVE") ||
                 key.toUpperCase(Locale.US).contains("NUM"))
         {
            sql.append(quoteIdentifier(key)).append(" INTEGER, ");
         }
         else if (key.toUpperCase(Locale.US).contains("ABBR") ||
                 key.toUpperCase(Locale.US).contains("NAME") ||
                 key.toUpperCase(Locale.US).contains("DESC"))
         {
            sql.append(quoteIdentifier(key)).append(" VARCHAR(128), ");
         }
      }
      // closes the column list after the last column taken, whichever key comes last
      sql.setLength(sql.length() - 2);
      sql.append(");");

      try
      {
         // Failure is logged and reported but not rethrown, so the caller goes on to its inserts.
         db.execSQL(sql.toString());
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG + " createLookupTable", e.getMessage());
      }
   }

   private static void dropLookupTable(String tableName)
   {
      SQLiteDatabase db = AppReve.getInstance().getDatabase();

      try
      {
         db.execSQL("drop table if exists " + quoteIdentifier(tableName));
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG + " dropLookupTable", e.getMessage());
      }
   }

   private void loadLookupTable(String lookupCode)
   {
      String url = store.getBaseUrl() +
              TransitCheckApplication.getInstance().getApplicationContext().getString(R.string.URL_LOOKUP) + lookupCode;

      JSONObject json = null;

      try
      {
         // A failed fetch leaves json null, which skips the rebuild and leaves the existing table
         // as it was.
         json = fetchJson(url);
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG, e.getMessage());
      }

      // If there is data, process into the proper lookup database table
      if (json != null)
      {
         try
         {
            SQLiteDatabase db = AppReve.getInstance().getDatabase();
            // The drop comes before RESULTS is checked, so a response with a missing or empty
            // RESULTS array leaves no table for this code.
            dropLookupTable(lookupCode);
            JSONArray results = json.optJSONArray("RESULTS");
            if (results != null && results.length() > 0)
            {
               boolean haveVersion = false;
               for (int i = 0, len = results.length(); i < len; ++i)
               {
                  JSONObject row = results.optJSONObject(i);
                  // Only the first row shapes the table, and the rows after it are inserted
                  // against those columns.
                  if (i == 0)
                     createLookupTable(lookupCode, row);

                  ContentValues values = new ContentValues();
                  Iterator<String> iter = row.keys();
                  while (iter.hasNext())
                  {
                     String key = iter.next();
                     if (key.toUpperCase(Locale.US).contains("CODE") ||
                             key.toUpperCase(Locale.US).contains("ACTIVE") ||
                             key.toUpperCase(Locale.US).contains("NUM"))
                     {
                        // A missing or non-numeric value is stored as -1 in integer columns, and a
                        // missing text value as an empty string.
                        values.put(quoteIdentifier(key), row.optInt(key, -1));
                     }
                     else if (key.toUpperCase(Locale.US).contains("ABBR") ||
                             key.toUpperCase(Locale.US).contains("NAME") ||
                             key.toUpperCase(Locale.US).contains("DESC"))
                     {
                        values.put(quoteIdentifier(key), row.optString(key, ""));
                     }
                  }

                  // A negative result marks a failed insert, which is logged with its row while
                  // the loop goes on.
                  long result = db.insertWithOnConflict(quoteIdentifier(lookupCode), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                  if (result < 0)
                     Logger.logError(TAG, "Unable to insert: " + row.toString());
                  else if (!haveVersion)
                  {
                     // The version is written after the first successful insert, under the
                     // upper-cased code and with the full RESULTS length as its count. If storing
                     // it fails, the next successful insert tries again.
                     DbVersion version = new DbVersion(db, lookupCode.toUpperCase(Locale.US),
                             DateUtils.now(), results.length());
                     if (version.storeRow())
                        haveVersion = true;
                     else
                        Logger.logError(TAG + " DbLookup", "Unable to store look up table");
                  }
               }
            }
         }
         catch (Exception e)
         {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
         }
      }
   }

   @Override
   protected void runNetworkTask()
   {
      if (this.urls != null)
      {
         for (int i = 0; i < urls.size(); ++i)
         {
            loadLookupTable(urls.get(i));
         }
      }
   }
}
