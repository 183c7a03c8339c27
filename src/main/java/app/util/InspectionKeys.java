/*
 * Holds twelve fixed string keys, each a private constant returned by a static getter. The nested
 * Companion offers the same getters as instance methods that forward to the static ones. So
 * InspectionKeys.getStaffIdKey() and InspectionKeys.Companion.getStaffIdKey() return the same
 * string.
 */
package app.util;

public final class InspectionKeys {
    /**
     * These values are the literal strings callers receive, so changing one changes every key
     * written or looked up with it.
     */
    private static final String deviceAndroidIdKey = "DEVICE_ANDROID_ID";
    private static final String deviceSerialNoKey = "DEVICE_SERIAL_NO";
    private static final String deviceSoftwareVersionKey = "DEVICE_SOFTWARE_VERSION";
    private static final String staffIdKey = "STAFF_ID";
    private static final String vehicleIdKey = "VEHICLE_ID";
    private static final String inspectionTypeCodeKey = "INSPECTION_TYPE_CODE";
    private static final String inspectionTemplateIdKey = "INSPECTION_TEMPLATE_ID";
    private static final String inspectionBeginTsKey = "INSPECTION_BEGIN_TS";
    private static final String gpsLatitudeKey = "GPS_LATITUDE";
    private static final String gpsLongitudeKey = "GPS_LONGITUDE";
    private static final String gpsTsKey = "GPS_TS";
    private static final String tabletTsKey = "TABLET_TS";
    /**
     * The single Companion instance; its constructor is private, so this field is the only way to
     * reach one from outside.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Each Companion getter only forwards to the static getter of the same name, so a constant
         * changed below is seen through both access paths.
         */
        public final String getDeviceAndroidIdKey() {
            return InspectionKeys.getDeviceAndroidIdKey();
        }

        public final String getDeviceSerialNoKey() {
            return InspectionKeys.getDeviceSerialNoKey();
        }

        public final String getDeviceSoftwareVersionKey() {
            return InspectionKeys.getDeviceSoftwareVersionKey();
        }

        public final String getGpsLatitudeKey() {
            return InspectionKeys.getGpsLatitudeKey();
        }

        public final String getGpsLongitudeKey() {
            return InspectionKeys.getGpsLongitudeKey();
        }

        public final String getGpsTsKey() {
            return InspectionKeys.getGpsTsKey();
        }

        public final String getInspectionBeginTsKey() {
            return InspectionKeys.getInspectionBeginTsKey();
        }

        public final String getInspectionTemplateIdKey() {
            return InspectionKeys.getInspectionTemplateIdKey();
        }

        public final String getInspectionTypeCodeKey() {
            return InspectionKeys.getInspectionTypeCodeKey();
        }

        public final String getStaffIdKey() {
            return InspectionKeys.getStaffIdKey();
        }

        public final String getTabletTsKey() {
            return InspectionKeys.getTabletTsKey();
        }

        public final String getVehicleIdKey() {
            return InspectionKeys.getVehicleIdKey();
        }
    }

    /**
     * The static getters return the constants unchanged, and the Companion methods above call
     * these.
     */
    public static final String getDeviceAndroidIdKey() {
        return deviceAndroidIdKey;
    }

    public static final String getDeviceSerialNoKey() {
        return deviceSerialNoKey;
    }

    public static final String getDeviceSoftwareVersionKey() {
        return deviceSoftwareVersionKey;
    }

    public static final String getGpsLatitudeKey() {
        return gpsLatitudeKey;
    }

    public static final String getGpsLongitudeKey() {
        return gpsLongitudeKey;
    }

    public static final String getGpsTsKey() {
        return gpsTsKey;
    }

    public static final String getInspectionBeginTsKey() {
        return inspectionBeginTsKey;
    }

    public static final String getInspectionTemplateIdKey() {
        return inspectionTemplateIdKey;
    }

    public static final String getInspectionTypeCodeKey() {
        return inspectionTypeCodeKey;
    }

    public static final String getStaffIdKey() {
        return staffIdKey;
    }

    public static final String getTabletTsKey() {
        return tabletTsKey;
    }

    /**
     * Last of the twelve getters; a new key needs a constant, a static getter and a Companion
     * forwarder to be reachable both ways.
     */
    public static final String getVehicleIdKey() {
        return vehicleIdKey;
    }
}
