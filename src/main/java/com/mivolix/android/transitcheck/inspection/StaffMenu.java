package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

/**
 * [INTERNAL]: This model helps to handle the menu options and access
 * for the particular user of the application module.
 *
 */
public class StaffMenu {
    private static final String LOG_TAG = "o";
    private Integer staffId = null;
    private String menuItemAbbr = null;
    private Integer menuItemEnabled = null;

    private final SQLiteDatabase database;

    /**
     * [INTERNAL]: Prepares class variables and other objects, etc...
     *
     * @param params SQLiteDatabase
     */
    private StaffMenu(SQLiteDatabase params) {
        this.database = params;
    }

    /**
     * Deletes every staff_menus row for all users. Returns true when the delete completes, even if
     * no rows existed.
     */
    public static boolean clearAll(SQLiteDatabase params) {
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_menus", null, null);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffMenu fromJson", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * A null userId throws NullPointerException before the try block, so the caller sees the
     * exception.
     */
    public static boolean clearUser(SQLiteDatabase params, Integer userId) {
        String qry = "staff_id="+ userId.toString();
        String[] queryParams = null;
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_menus", qry, queryParams);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffMenu clearUser", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * [INTERNAL]: Processes the json array and builds the staff_menus data from
     * the passed in response.
     *
     * @param database SQLiteDatabase
     * @param userId int
     * @param jsonString String
     * @return boolean
     */
    public static boolean fromJson(SQLiteDatabase database, int userId, String jsonString) {
        boolean hasStored = false;
        JSONArray json;
        JSONObject row;

        try {
            json = new JSONArray(jsonString);

            // Non-object entries are skipped and failed stores are only logged. The return value
            // reports that the array parsed, not that every row was stored.
            for (int i=0; i < json.length(); i++) {
                row = json.optJSONObject(i);
                if (null == row) {
                    continue;
                }

                StaffMenu menu = new StaffMenu(database);
                menu.setStaffId(userId);
                // Keys are read upper-cased, e.g. "MENU_ITEM_ABBR". A missing abbreviation becomes
                // "", which store() rejects.
                menu.setMenuItemAbbr(row.optString("menu_item_abbr".toUpperCase(Locale.US), ""));
                menu.setMenuItemEnabled(row.optInt("menu_item_enabled".toUpperCase(Locale.US), 0));


                if (!menu.store()) {
                    Logger.logWarning(LOG_TAG +" StaffMenu", "Unable to store staff menu");
                }
            }

            hasStored = true;

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffMenu fromJson", ex.getMessage());
        }

        return hasStored;
    }

    /**
     * This method returns a list of menu items associated with the user
     * identifier passed in, or all menu items when no identifier is given.
     * When none exist, it returns null.
     *
     * @param database SQLiteDatabase
     * @param userId String
     * @return StaffMenu[]
     */
    public static StaffMenu[] getByStaffId(SQLiteDatabase database, String userId) {
        String sql = "select * from staff_menus";
        Cursor cursor = null;
        StaffMenu[] menuList = null;

        // A null or empty userId leaves the query unfiltered, returning menu rows for every user.
        if (null != userId && !userId.isEmpty()) {
            sql = "select * from staff_menus where staff_id="+ userId;
        }

        // Reading also requires a writable database. A closed or read-only one yields null, the
        // same as when there are no rows.
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(sql, null);

                if (null != cursor && !cursor.isClosed() && 0 < cursor.getCount()) {
                    // The array is sized to the row count, so every slot is filled. Each entry
                    // keeps a reference to this database.
                    menuList = new StaffMenu[cursor.getCount()];

                    int colIndex = 0;
                    cursor.moveToFirst();
                    do {
                        menuList[colIndex] = new StaffMenu(database);
                        menuList[colIndex].setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                        menuList[colIndex].setMenuItemAbbr(cursor.getString(cursor.getColumnIndex("menu_item_abbr")));
                        menuList[colIndex].setMenuItemEnabled(cursor.getInt(cursor.getColumnIndex("menu_item_enabled")));
                        colIndex++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG + "StaffMenu get", ex.getMessage());
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(LOG_TAG + "StaffMenu get", "DB is closed or Read-Only.");
        }

        return menuList;
    }

    private synchronized void setStaffId(Integer paramValue) {
        this.staffId = paramValue;
    }

    private synchronized void setMenuItemAbbr(String paramValue) {
        this.menuItemAbbr = paramValue;
    }

    private synchronized void setMenuItemEnabled(int paramValue) {
        this.menuItemEnabled = paramValue;
    }

    private Boolean store() {
        boolean hasBeenStored = false;

        if (null != this.database && this.database.isOpen() && !this.database.isReadOnly()) {
            try {
                ContentValues row = new ContentValues();

                // Only rows with a positive staff id and a non-empty abbreviation are written.
                if (null != this.staffId && this.staffId > 0 && null != this.menuItemAbbr && !this.menuItemAbbr.isEmpty()) {
                    row.put("staff_id", this.staffId);
                    row.put("menu_item_abbr", this.menuItemAbbr);
                    row.put("menu_item_enabled", this.menuItemEnabled);

                    // A row rejected by a constraint returns -1. The values are then written over
                    // the staff_menus row for this staff_id and menu item abbreviation.
                    long id  = this.database.insertWithOnConflict("staff_menus", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                    if (-1 != id) {
                        hasBeenStored = true;
                    } else {
                        int updateCount = this.database.update("staff_menus", row, "staff_id="+ this.staffId +" and menu_item_abbr=?", new String[]{this.menuItemAbbr});
                        if (updateCount > 0) {
                            hasBeenStored = true;
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG +" StaffMenu storeRow", ex.getMessage());
            }
        } else {
            hasBeenStored = false;
        }

        Logger.logStoreResult(LOG_TAG +" StaffMenu", hasBeenStored, staffId);
        return hasBeenStored;
    }

    /**
     * This method returns the menu item abbreviation (aka: key name) for
     * this model instance.
     *
     * @return String
     */
    public synchronized String getMenuItemAbbr() {
        return menuItemAbbr;
    }

    /**
     * This method returns true when the menu-item-enabled flag of this
     * model instance is set to 1 and false for any other value.
     *
     * @return boolean
     */
    public synchronized boolean isMenuItemEnabled() {
        // Both ways of building an instance set this field, so the comparison always has a value.
        // Only 1 counts as enabled; 0, 2 or -1 do not.
        return (menuItemEnabled == 1);
    }
}
