-- DbConfig: one row per setting (ConfigStore). Shipped empty; no previous_version row, so the
-- first start takes DbSchemaUpgrader's install branch.
CREATE TABLE config (
    config TEXT PRIMARY KEY,
    data   TEXT
);
