/*
 * Builds and opens the database holding two tables, failedDeltas and timeProcessed.
 * createOpenHelper hands Room a delegate that creates, drops and checks those tables, then asks
 * the configured factory for the SQLite helper. The two DAO getters each build one shared instance
 * on first use, with a lock on the database object. clearAllTables empties both tables in a single
 * transaction, then flushes the write-ahead log and compacts the file. The invalidation tracker
 * watches the same two tables.
 */
package com.mivolix.core.db.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Stays null until the first getFailedDeltaDao call. It is volatile so the unlocked read in that
   * getter sees a fully built instance.
   */
  private volatile FailedDeltaDao _failedDeltaDao;

  private volatile TimeProcessedDao _timeProcessedDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built with schema version 2. The first hash string passed with it is the
    // same value createAllTables writes to room_master_table, so the two must change together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `failedDeltas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `staff_id` INTEGER NOT NULL, `vehicle_id` INTEGER NOT NULL, `template_id` INTEGER NOT NULL, `image_id` INTEGER NOT NULL, `form_id` INTEGER NOT NULL, `failed_attempts` INTEGER NOT NULL)");
        // This unique index allows at most one row for each combination of type and the five id
        // columns.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_failedDeltas_type_staff_id_vehicle_id_template_id_image_id_form_id` ON `failedDeltas` (`type`, `staff_id`, `vehicle_id`, `template_id`, `image_id`, `form_id`)");
        // time may be NULL. The unique index on type below allows at most one row for each type
        // value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `timeProcessed` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `time` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_timeProcessed_type` ON `timeProcessed` (`type`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed id of 42 with INSERT OR REPLACE keeps room_master_table at a single row however
        // often the tables are created.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e50411333c43fea55bc73bea69de0227')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `failedDeltas`");
        db.execSQL("DROP TABLE IF EXISTS `timeProcessed`");
        // Callbacks are told about the destructive migration only after both tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker starts and before the callbacks run, so code running
        // in either step can already reach the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Any FTS sync triggers left after a migration are dropped here; neither table in this
        // schema is FTS.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // This rebuilds the expected failedDeltas schema column by column. id is the only key
        // column, at position 1, and is nullable, which matches its CREATE statement lacking NOT
        // NULL. Every other column is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsFailedDeltas = new HashMap<String, TableInfo.Column>(8);
        _columnsFailedDeltas.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("template_id", new TableInfo.Column("template_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("image_id", new TableInfo.Column("image_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("form_id", new TableInfo.Column("form_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFailedDeltas.put("failed_attempts", new TableInfo.Column("failed_attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFailedDeltas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFailedDeltas = new HashSet<TableInfo.Index>(1);
        _indicesFailedDeltas.add(new TableInfo.Index("index_failedDeltas_type_staff_id_vehicle_id_template_id_image_id_form_id", true, Arrays.asList("type", "staff_id", "vehicle_id", "template_id", "image_id", "form_id")));
        final TableInfo _infoFailedDeltas = new TableInfo("failedDeltas", _columnsFailedDeltas, _foreignKeysFailedDeltas, _indicesFailedDeltas);
        final TableInfo _existingFailedDeltas = TableInfo.read(db, "failedDeltas");
        // TableInfo equality covers columns, types, nullability, keys and indices. Any difference
        // returns a failed result that shows both the expected and the found schema, and opening
        // the database then fails.
        if (! _infoFailedDeltas.equals(_existingFailedDeltas)) {
          return new RoomOpenHelper.ValidationResult(false, "failedDeltas(com.mivolix.core.db.room.FailedDelta).\n"
                  + " Expected:\n" + _infoFailedDeltas + "\n"
                  + " Found:\n" + _existingFailedDeltas);
        }
        final HashMap<String, TableInfo.Column> _columnsTimeProcessed = new HashMap<String, TableInfo.Column>(3);
        _columnsTimeProcessed.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimeProcessed.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // time is marked nullable here to match the CREATE statement; if the two disagree,
        // validation fails.
        _columnsTimeProcessed.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimeProcessed = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimeProcessed = new HashSet<TableInfo.Index>(1);
        _indicesTimeProcessed.add(new TableInfo.Index("index_timeProcessed_type", true, Arrays.asList("type")));
        final TableInfo _infoTimeProcessed = new TableInfo("timeProcessed", _columnsTimeProcessed, _foreignKeysTimeProcessed, _indicesTimeProcessed);
        final TableInfo _existingTimeProcessed = TableInfo.read(db, "timeProcessed");
        if (! _infoTimeProcessed.equals(_existingTimeProcessed)) {
          return new RoomOpenHelper.ValidationResult(false, "timeProcessed(com.mivolix.core.db.room.TimeProcessed).\n"
                  + " Expected:\n" + _infoTimeProcessed + "\n"
                  + " Found:\n" + _existingTimeProcessed);
        }
        // This point is reached only when both tables match their expected schemas.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e50411333c43fea55bc73bea69de0227", "6280576cfe811f2cf3130974d5e1e6cd");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The helper gets the configured database name, and _openCallback receives its create, open
    // and migrate events.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // This rejects a call made on the main thread, unless the database configuration allows
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, if one delete
      // throws, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `failedDeltas`");
      _db.execSQL("DELETE FROM `timeProcessed`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even after a failed delete. The checkpoint moves
      // logged pages into the main file. VACUUM cannot run inside a transaction, so it is skipped
      // while an outer transaction opened by the caller is still active.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Neither map has entries because this schema has no FTS shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "failedDeltas","timeProcessed");
  }

  @Override
  public FailedDeltaDao getFailedDeltaDao() {
    // Fast path without the lock. The second null check inside the lock makes concurrent first
    // callers share one FailedDeltaDaoImpl instead of each building its own.
    if (_failedDeltaDao != null) {
      return _failedDeltaDao;
    } else {
      synchronized(this) {
        if(_failedDeltaDao == null) {
          _failedDeltaDao = new FailedDeltaDaoImpl(this);
        }
        return _failedDeltaDao;
      }
    }
  }

  @Override
  public TimeProcessedDao getTimeProcessedDao() {
    // This uses the same double-checked pattern as getFailedDeltaDao, giving one
    // TimeProcessedDaoImpl per database.
    if (_timeProcessedDao != null) {
      return _timeProcessedDao;
    } else {
      synchronized(this) {
        if(_timeProcessedDao == null) {
          _timeProcessedDao = new TimeProcessedDaoImpl(this);
        }
        return _timeProcessedDao;
      }
    }
  }
}
