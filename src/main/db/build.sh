#!/bin/sh
# Makes the database assets DatabaseHelper/DbSchemaUpgrader copy on first start from the schema files here.
cd "$(dirname "$0")"
for db in DbConfig DbInspection DbForms DbLogs; do
    rm -f ../assets/$db && sqlite3 ../assets/$db < $db.sql || exit 1
done
