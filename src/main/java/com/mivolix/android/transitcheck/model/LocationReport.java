/*
 * Builds a location report from an inspection's identifiers and device details. The latest GPS fix
 * is set later through updateLocation, and toJson serializes everything into a JSON string keyed
 * by InspectionKeys. Until updateLocation runs, the coordinates are 0.0 and the GPS timestamp is
 * 0.
 */
package com.mivolix.android.transitcheck.model;

import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.inspection.Inspection;

import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.InspectionKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationReport {
  private final String deviceModel;
  private final String osVersion;
  private final String appVersion;

  private final int userId;
  private final int sessionId;
  private final int batteryLevel;
  private final int networkType;
  private final String recordedAt;

  private double latitude;
  private double longitude;
  private long locationAgeMillis;
  private long createdAtMillis;

  /**
   * The fields hold what the code assigns, whatever their names: the Android ID, the device serial
   * number, the vehicle ID, the inspection type and the template ID. createdAtMillis is fixed here
   * at construction.
   */
  public LocationReport(Inspection inspection) {
    deviceModel = DeviceInfo.getAndroidId();
    osVersion = DeviceInfo.getSerialNumber();
    appVersion = DeviceInfo.getAppVersion();

    userId = inspection.getUserId();
    sessionId = inspection.getVehicleId();
    batteryLevel = inspection.getInspectionType();
    networkType = inspection.getTemplateId();
    recordedAt = DateUtils.formatWith(inspection.getStartTimestamp(), "yyyyMMddHHmmss");

    latitude = 0.0;
    longitude = 0.0;
    locationAgeMillis = 0L;
    createdAtMillis = System.currentTimeMillis();
  }

  /**
   * A null location throws at getLatitude, before any field changes.
   */
  public void updateLocation(Location lastLocation) {
    long millis = System.currentTimeMillis();

    latitude = lastLocation.getLatitude();
    longitude = lastLocation.getLongitude();
    // Stores the current time minus the value DateUtils.getTimeZoneOffset returns for this fix.
    locationAgeMillis = millis - DateUtils.getTimeZoneOffset(lastLocation, millis);
  }

  public String toJson() {
    JSONObject json = new JSONObject();
    // If a put throws, the exception is recorded and the JSON built so far is still returned.
    try {
      InspectionKeys.Companion ik = InspectionKeys.Companion;
      json.put(ik.getDeviceAndroidIdKey(), deviceModel);
      json.put(ik.getDeviceSerialNoKey(), osVersion);
      json.put(ik.getDeviceSoftwareVersionKey(), appVersion);
      json.put(ik.getStaffIdKey(), userId);
      // The "" prefix sends these values as JSON strings, while userId and the coordinates stay
      // numbers.
      json.put(ik.getVehicleIdKey(), "" + sessionId);
      json.put(ik.getInspectionTypeCodeKey(), "" + batteryLevel);
      json.put(ik.getInspectionTemplateIdKey(), "" + networkType);
      json.put(ik.getInspectionBeginTsKey(), "" + recordedAt);
      json.put(ik.getGpsLatitudeKey(), latitude);
      json.put(ik.getGpsLongitudeKey(), longitude);
      json.put(ik.getGpsTsKey(), "" + locationAgeMillis);
      json.put(ik.getTabletTsKey(), "" + createdAtMillis);
    }  catch (JSONException ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
    }
    return json.toString();
  }
}
