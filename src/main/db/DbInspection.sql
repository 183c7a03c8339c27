-- DbInspection: every table the inspection DAOs read and write, in the shape DbSchemaUpgrader
-- leaves them (its CREATE statements, with the columns its ALTERs add).
CREATE TABLE vehicles (
    vehicle_id          INTEGER       NOT NULL PRIMARY KEY,
    veh_vin             VARCHAR2 (20),
    veh_asset_tag_1     VARCHAR (64) default null,
    veh_asset_number    VARCHAR (64) default null,
    veh_plate_number    VARCHAR2 (20),
    veh_plate_state     VARCHAR2 (2),
    veh_reg_status_abbr VARCHAR (32),
    veh_ops_status_abbr VARCHAR (32),
    veh_model_year      INTEGER,
    veh_make_name       VARCHAR2 (64),
    veh_model_name      VARCHAR2 (64),
    xref_1              TEXT,
    xref_2              TEXT,
    xref_3              TEXT,
    last_odo_reading    INTEGER       DEFAULT ( -1),
    expected_low_odo    INTEGER       DEFAULT ( -1),
    expected_high_odo   INTEGER       DEFAULT ( -1),
    last_update_ts      VARCHAR (20),
    record_version_num  TEXT default (-1),
    transitlock_status_code TEXT default (1)
);
CREATE UNIQUE INDEX IDX_VEH_ASSET_TAG ON vehicles (veh_asset_number);
CREATE UNIQUE INDEX IDX_VEH_ASSET_VIN ON vehicles (veh_vin);

CREATE TABLE veh_module (
    vehicle_id              NUMERIC REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,
    module_id               INTEGER UNIQUE,
    module_mac_address      TEXT,
    module_type_code        INTEGER,
    module_firmware_version TEXT
);
CREATE TABLE veh_insptype (
    vehicle_id             NUMERIC      REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,
    inspection_type_code   INTEGER,
    inspection_template_id INTEGER,
    inspection_type_abbr   VARCHAR (32)
);
CREATE TABLE veh_flags (
    vehicle_id            INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE ON UPDATE NO ACTION NOT NULL,
    veh_config_flag_code  INTEGER        NOT NULL,
    veh_config_flag_abbr  VARCHAR (128)  NOT NULL,
    veh_config_flag_value INTEGER        NOT NULL
);
CREATE TABLE veh_flags_individual (
    vehicle_id     INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE ON UPDATE NO ACTION NOT NULL,
    veh_flag_code  INTEGER        NOT NULL,
    veh_flag_abbr  VARCHAR (128)  NOT NULL,
    veh_flag_value INTEGER        NOT NULL
);
CREATE TABLE veh_maint_items (
    maint_request_id          INTEGER PRIMARY KEY ON CONFLICT REPLACE,
    vehicle_id                INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,
    item_id                   INTEGER,
    item_name                 STRING,
    item_observed_val         STRING,
    item_timestamp            STRING,
    item_notes                STRING,
    insp_template_id          INTEGER,
    insp_template_name        STRING,
    insp_id                   INTEGER,
    criteria_outcome_code     INTEGER,
    location_name             STRING,
    location_id               INTEGER,
    last_update_Ts            STRING,
    item_portal_state         INTEGER,
    item_media_picture_urls   TEXT default (''),
    item_media_video_urls     TEXT default (''),
    comment_by                TEXT default "",
    comment_date              TEXT default "",
    comment_note              TEXT default "",
    repair_inspection_by      TEXT default "",
    repair_inspection_comment TEXT default "",
    repair_inspection_date    TEXT default "",
    repair_inspection_id      TEXT default (-1)
);

CREATE TABLE staff (
    staff_id             INTEGER CONSTRAINT PK_USER_ID PRIMARY KEY ASC ON CONFLICT ROLLBACK,
    staff_login          VARCHAR (64),
    customer_employee_id VARCHAR (64),
    first_name           VARCHAR2 (64),
    middle_name          VARCHAR2 (64),
    last_name            VARCHAR2 (64),
    display_name         VARCHAR (64),
    staff_status_abbr    VARCHAR (10),
    notify_telephone     VARCHAR (16),
    pass_hash            TEXT,
    pass_ck              TEXT,
    pin_hash             TEXT,
    pin_ck               TEXT,
    xref_1               TEXT,
    xref_2               TEXT,
    xref_3               TEXT,
    record_update_ts     VARCHAR (20),
    record_version_num   TEXT default (-1),
    secondary_pin_ck     TEXT default "",
    secondary_pin_hash   TEXT default ""
);
CREATE INDEX IDX_EMP_ID ON staff ( customer_employee_id );
CREATE TABLE staff_facilities (staff_id INTEGER, facility_id INTEGER, facility_abbr TEXT, staff_status_code INTEGER, staff_status_abbr TEXT);
CREATE TABLE staff_flags (staff_id INTEGER, flag_code INTEGER, flag_abbr TEXT, flag_value INTEGER);
CREATE TABLE staff_menus (staff_id INTEGER, menu_item_abbr TEXT, menu_item_enabled INTEGER);
CREATE TABLE staff_roles (staff_id INTEGER, role_abbr TEXT, role_code INTEGER);
CREATE TABLE staff_agreements (agreement_id INTEGER, agreement_type_code INTEGER UNIQUE, agreement TEXT);
CREATE TABLE staff_agreements_info (
    staff_id               INTEGER,
    agreement_id           INTEGER,
    agreement_type_code    INTEGER,
    agreement_version      INTEGER,
    agreement_acknowledged INTEGER,
    agreement_needs_update INTEGER,
    ack_ts                 INTEGER
);

CREATE TABLE templates (
    inspection_template_id   INTEGER PRIMARY KEY,
    inspection_template_name TEXT,
    inspection               TEXT,
    record_version_num       TEXT default (-1)
);
CREATE TABLE template_flags (template_id INTEGER, flag_code INTEGER, flag_abbr TEXT, flag_value INTEGER);
CREATE UNIQUE INDEX IDX_UNIQUE_TEMPLATE_FLAGS ON template_flags (template_id, flag_code);
CREATE TABLE templates_alt_images (
    inspection_template_id   INT     REFERENCES templates (inspection_template_id) ON DELETE CASCADE ON UPDATE NO ACTION NOT NULL,
    vehicle_id               INTEGER NOT NULL,
    inspection               TEXT    NOT NULL,
    inspection_template_name TEXT    NOT NULL
);
CREATE TABLE template_images (
    _id        INTEGER PRIMARY KEY AUTOINCREMENT,
    image_id   INTEGER,
    path       TEXT,
    updated_ts INTEGER
);
CREATE UNIQUE INDEX IDX_TIMAGE_PORTALID ON template_images (image_id);
CREATE TABLE mde_inspection_types (
    inspection_type_code INTEGER,
    inspection_type_abbr VARCHAR(128),
    inspection_type_name VARCHAR(128),
    RECORD_VERSION_NUM   INTEGER default (-1)
);
CREATE TABLE db_versions (object_name TEXT PRIMARY KEY, object_date TEXT, object_count INTEGER);

CREATE TABLE current_inspections (
    _id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    user_id             INTEGER,
    vehicle_id          INTEGER,
    start_timestamp     INTEGER,
    end_timestamp       INTEGER,
    insp_type           INTEGER,
    insp_template       INTEGER,
    insp_state          INTEGER,
    observed_fuel_pct   INTEGER,
    observed_odo        INTEGER,
    inspection_id       INTEGER,
    showRepairItemsOnly INTEGER default (0),
    gps_timestamp       INTEGER default (-1),
    tablet_timestamp    INTEGER default (-1),
    template_ver_num    TEXT default (-1)
);
CREATE TABLE inspection_items (
    _id                 INTEGER,
    item_id             INTEGER,
    inspection_order    INTEGER,
    item_json           TEXT,
    item_notes          TEXT,
    item_extra          TEXT default "",
    completed_timestamp INTEGER,
    item_value          TEXT,
    item_outcome_code   INTEGER,
    item_latitude       REAL,
    item_longitude      REAL
);
CREATE TABLE images (
    _id                INTEGER,
    item_location_code INTEGER,
    item_code          INTEGER,
    inspection_id      INTEGER,
    media_id           INTEGER,
    path               TEXT
);
CREATE TABLE obd (
    _id                      INTEGER PRIMARY KEY,
    OBD_ODOMETER_MILES       INTEGER,
    OBD_EVIN                 TEXT,
    OBD_FUEL_LEVEL           INTEGER,
    OBD_MIL_COMMANDED_ON     INTEGER,
    OBD_BATTERY_VOLTAGE      REAL,
    OBD_FUEL_CONSUMPTION_GPH REAL,
    OBD_PID_COUNT            INTEGER,
    OBD_PCM_ID               INTEGER,
    OBD_DTCS_STORED_COUNT    INTEGER,
    OBD_COMM_PROTOCOL        TEXT,
    OBD_FIRMWARE             TEXT,
    OBD_READINESS_ORD_1 TEXT, OBD_READINESS_ORD_2 TEXT, OBD_READINESS_ORD_3 TEXT, OBD_READINESS_ORD_4 TEXT,
    OBD_READINESS_ORD_5 TEXT, OBD_READINESS_ORD_6 TEXT, OBD_READINESS_ORD_7 TEXT, OBD_READINESS_ORD_8 TEXT,
    OBD_READINESS_ORD_9 TEXT, OBD_READINESS_ORD_10 TEXT, OBD_READINESS_ORD_11 TEXT,
    OBD_DTC_1 TEXT, OBD_DTC_2 TEXT, OBD_DTC_3 TEXT, OBD_DTC_4 TEXT, OBD_DTC_5 TEXT
);
CREATE TABLE staff_metrics (
    staff_id                  TEXT    REFERENCES staff (staff_id) ON DELETE CASCADE,
    vehicle_id                INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,
    inspection_id             INTEGER REFERENCES current_inspections (_ID) ON DELETE CASCADE,
    obd_retrieve_ts           INTEGER,
    obd_idle_time             INTEGER,
    obd_max_speed_mph         INTEGER,
    obd_max_deceleration_rate REAL,
    obd_max_acceleration_rate REAL,
    obd_pct_time_gt_75_tps    INTEGER,
    obd_trip_fuel             REAL,
    obd_trip_distance         REAL
);
CREATE TABLE gps (
    _id            INTEGER PRIMARY KEY AUTOINCREMENT,
    gps_source     TEXT,
    datetime_stamp INTEGER,
    longitude      REAL,
    latitude       REAL,
    altitude       REAL,
    accuracy       REAL,
    speed          REAL,
    bearing        REAL
);
CREATE TABLE commands (
    _id              INTEGER PRIMARY KEY AUTOINCREMENT,
    command_queue_id INTEGER,
    command_state    INTEGER,
    verb_code        INTEGER,
    noun_code        INTEGER,
    adj_code         INTEGER,
    value            TEXT,
    json             TEXT,
    message          TEXT
);
CREATE TABLE TasksRecurring (QUEUE_ID INTEGER, TASK_ID INTEGER, PERIOD INTEGER, DATETIME_STAMP INTEGER);

CREATE TABLE insp_history_veh (
    vehicle_id         INTEGER PRIMARY KEY ON CONFLICT IGNORE,
    insp_history_state INTEGER NOT NULL ON CONFLICT FAIL,
    last_update_ts     TEXT
);
CREATE TABLE insp_history_veh_reports (
    portal_insp_id     PRIMARY KEY ON CONFLICT IGNORE,
    vehicle_id         INTEGER NOT NULL ON CONFLICT FAIL
                       REFERENCES insp_history_veh (vehicle_id) ON DELETE CASCADE,
    offline_insp_id    INTEGER NOT NULL,
    insp_file_state    INTEGER NOT NULL,
    insp_result        STRING  NOT NULL,
    insp_path          STRING,
    insp_begin_ts      STRING  NOT NULL,
    insp_template_name STRING  NOT NULL,
    insp_file_size     INTEGER,
    insp_user          STRING  NOT NULL,
    insp_url           STRING  NOT NULL,
    insp_user_id       TEXT default (-1)
);
CREATE TABLE insp_history_offline (
    offline_inspection_id INTEGER NOT NULL ON CONFLICT FAIL,
    offline_report        STRING  NOT NULL ON CONFLICT FAIL
);
