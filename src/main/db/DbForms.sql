-- DbForms: the form tables as FormsDatabase and DbSchemaUpgrader leave them.
CREATE TABLE form_templates (
 template_id         INTEGER PRIMARY KEY,
 form_name           TEXT,
 form_desc           TEXT,
 form_json           TEXT,
 form_last_update_ts TEXT,
 record_version_num  TEXT default (-1)
);
CREATE TABLE form_completed (
 form_id              INTEGER UNIQUE ON CONFLICT REPLACE,
 form_name            TEXT,
 form_completed_by    STRING,
 form_completed_date  INTEGER,
 form_json            TEXT,
 form_completed_by_id INTEGER default (0)
);
CREATE TABLE form_edit (
 form_id            INTEGER UNIQUE ON CONFLICT REPLACE,
 form_name          STRING  NOT NULL ON CONFLICT FAIL,
 form_started_by    STRING  NOT NULL ON CONFLICT FAIL,
 form_started_date  INTEGER NOT NULL ON CONFLICT FAIL,
 form_json          STRING  NOT NULL ON CONFLICT FAIL,
 template_id        INTEGER NOT NULL ON CONFLICT FAIL
                    REFERENCES form_templates (template_id) ON DELETE CASCADE,
 form_started_by_id INTEGER default (0)
);
CREATE TABLE post_form (
 form_id             INTEGER UNIQUE ON CONFLICT REPLACE,
 form_json           STRING,
 is_form_posted      INTEGER,
 is_pictures_posted  INTEGER,
 is_signature_posted INTEGER,
 form_portal_id      INTEGER
);
CREATE TABLE post_pictures (
 form_id           INTEGER REFERENCES post_form (form_id) ON DELETE CASCADE ON UPDATE NO ACTION,
 picture_path      STRING,
 is_picture_posted INTEGER
);
CREATE TABLE post_signature (
 form_id             INTEGER REFERENCES post_form (form_id) ON DELETE CASCADE ON UPDATE NO ACTION,
 signature_path      STRING,
 is_signature_posted INTEGER
);
CREATE TABLE form_gps (
    id         INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,
    form_id    INTEGER NOT NULL ON CONFLICT IGNORE,
    section_id INTEGER NOT NULL ON CONFLICT IGNORE,
    gps_source STRING,
    ts         BIGINT  NOT NULL ON CONFLICT IGNORE,
    longitude  DOUBLE  NOT NULL ON CONFLICT IGNORE,
    latitude   DOUBLE  NOT NULL ON CONFLICT IGNORE,
    altitude   DOUBLE  NOT NULL ON CONFLICT IGNORE,
    accuracy   REAL    NOT NULL ON CONFLICT IGNORE,
    speed      REAL    NOT NULL ON CONFLICT IGNORE,
    bearing    REAL    NOT NULL ON CONFLICT IGNORE
);
CREATE UNIQUE INDEX unqiue_form_section ON form_gps(form_id, section_id);
