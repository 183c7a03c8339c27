/*
 * Builds a plain-text summary of the device and its last inspection. buildSummary reads settings
 * from ConfigStore, looks up the last inspection type and vehicle in the backup database, and
 * takes the serial number and app version from DeviceInfo. formatReport then joins these as
 * labelled lines separated by blank lines. A lookup that finds nothing yields "N/A".
 */
package com.mivolix.android.transitcheck.support;

import android.database.sqlite.SQLiteDatabase;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import app.database.ConfigStore;
import app.database.LogEntry;
import app.util.DeviceInfo;

import java.util.Locale;

public class InspectionReport {

    /**
     * The first two parameters are the inspection type name and the vehicle text, in that order.
     * Serial, vehicle and type are uppercased with Locale.US so the output does not depend on the
     * device language; name and id stay as they are.
     */
    private static String formatReport(String typeName, String vehicleYear,
                                        String serial, String version,
                                        String id, String name) {
        String nl = "\n\n";
        String content =
            "APPLICATION VERSION: " + version + nl +
            "SERIAL NUMBER: " + serial.toUpperCase(Locale.US) + nl +
            "ENTITY NAME: " + name + nl +
            "ENTITY ID: " + id + nl +
            "LAST VEHICLE INSPECTED: " + vehicleYear.toUpperCase(Locale.US) + nl +
            "LAST INSPECTION TYPE: " + typeName.toUpperCase(Locale.US);
        return content;
    }

    public static String buildSummary() {
        SQLiteDatabase db = AppReve.getInstance2().getBackupDatabase();
        ConfigStore cfg = new ConfigStore();
        // These lookups run but their results are not part of the report.
        String naStr = notAvailable();
        String inspType = lookupInspectionType(cfg, db);
        String inspVehicle = lookupVehicle(cfg, db);
        String poll = readingText(cfg);
        // Reads the temp database, unlike the other lookups, which use the backup database.
        String queue = lookupPendingCount(AppReve.getInstance2().getTempDatabase());
        return formatReport(
            inspType, inspVehicle,
            DeviceInfo.getSerialNumber(),
            DeviceInfo.getAppVersion(),
            entityId(cfg),
            entityName(cfg)
        );
    }

    // --- helpers ---

    private static String entityId(ConfigStore cfg) {
        return String.valueOf(
            cfg.getEntity());
    }

    private static String entityName(ConfigStore cfg) {
        return String.valueOf(
            cfg.getEntityDesc());
    }

    private static String readingText(ConfigStore cfg) {
        return String.valueOf(
            cfg.getGpsInterval());
    }

    private static String notAvailable() {
        return "N/A";
    }

    /**
     * Gives "N/A" when no last type id is stored or the type row fails to load.
     */
    private static String lookupInspectionType(ConfigStore cfg, SQLiteDatabase db) {
        String result = "N/A";
        Integer typeId = cfg.getLastInspType();
        if (typeId != null) {
            InspectionTypeDao dao = new InspectionTypeDao(db);
            if (dao.loadType(typeId)) {
                result = dao.getTypeName();
            }
        }
        return result;
    }

    private static String lookupVehicle(ConfigStore cfg, SQLiteDatabase db) {
        String result = "N/A";
        Integer vehicleId = cfg.getLastInspVehicle();
        if (vehicleId != null) {
            Vehicle v = new Vehicle(db);
            // Produces "year make model", for example "2019 MAKE MODEL", which formatReport then
            // uppercases.
            if (v.loadById(vehicleId)) {
                result = v.getModelYear()
                        + " " + v.getMakeName()
                        + " " + v.getModelName();
            }
        }
        return result;
    }

    private static String lookupPendingCount(SQLiteDatabase db) {
        String display = "N/A";
        int count = LogEntry.getLogCount(db);
        // A negative count is treated as a failed read and shown as "N/A"; zero is shown as "0".
        if (count > -1) {
            display = String.valueOf(count);
        }
        return display;
    }

}
