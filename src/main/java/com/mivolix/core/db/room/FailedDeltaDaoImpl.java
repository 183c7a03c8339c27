package com.mivolix.core.db.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FailedDeltaDaoImpl implements FailedDeltaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeltaRequest> __insertionAdapterOfDeltaRequest;

  private final EntityDeletionOrUpdateAdapter<DeltaRequest> __deletionAdapterOfDeltaRequest;

  private final EntityDeletionOrUpdateAdapter<DeltaRequest> __updateAdapterOfDeltaRequest;

  private final EntityDeletionOrUpdateAdapter<DeltaRequest> __updateAttemptsAdapterOfDeltaRequest;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FailedDeltaDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeltaRequest = new EntityInsertionAdapter<DeltaRequest>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `failedDeltas` (`id`,`type`,`staff_id`,`vehicle_id`,`template_id`,`image_id`,`form_id`,`failed_attempts`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement stmt, DeltaRequest value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        __bindColumns(stmt, value, 2);
      }
    };
    this.__deletionAdapterOfDeltaRequest = new EntityDeletionOrUpdateAdapter<DeltaRequest>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `failedDeltas` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement stmt, DeltaRequest value) {
        __bindId(stmt, value, 1);
      }
    };
    this.__updateAdapterOfDeltaRequest = new EntityDeletionOrUpdateAdapter<DeltaRequest>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `failedDeltas` SET `type` = ?,`staff_id` = ?,`vehicle_id` = ?,`template_id` = ?,`image_id` = ?,`form_id` = ?,`failed_attempts` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement stmt, DeltaRequest value) {
        __bindColumns(stmt, value, 1);
        __bindId(stmt, value, 8);
      }
    };
    this.__updateAttemptsAdapterOfDeltaRequest = new EntityDeletionOrUpdateAdapter<DeltaRequest>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `failedDeltas` SET `failed_attempts` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement stmt, DeltaRequest value) {
        stmt.bindLong(1, value.attempts);
        __bindId(stmt, value, 2);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM failedDeltas";
      }
    };
  }

  private static void __bindColumns(SupportSQLiteStatement stmt, DeltaRequest value, int first) {
    stmt.bindLong(first, value.type);
    stmt.bindLong(first + 1, value.staffId);
    stmt.bindLong(first + 2, value.vehicleId);
    stmt.bindLong(first + 3, value.templateId);
    stmt.bindLong(first + 4, value.imageId);
    stmt.bindLong(first + 5, value.formTemplateId);
    stmt.bindLong(first + 6, value.attempts);
  }

  private static void __bindId(SupportSQLiteStatement stmt, DeltaRequest value, int index) {
    if (value.id == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value.id);
    }
  }

  @Override
  public long insert(final DeltaRequest failedDelta) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDeltaRequest.insertAndReturnId(failedDelta);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final DeltaRequest deletedElement) {
    return __handle(__deletionAdapterOfDeltaRequest, deletedElement);
  }

  @Override
  public int update(final DeltaRequest failedDelta) {
    return __handle(__updateAdapterOfDeltaRequest, failedDelta);
  }

  @Override
  public int updateAttempts(final DeltaRequest failedDelta) {
    return __handle(__updateAttemptsAdapterOfDeltaRequest, failedDelta);
  }

  private int __handle(EntityDeletionOrUpdateAdapter<DeltaRequest> adapter, DeltaRequest value) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += adapter.handle(value);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<DeltaRequest> getAll() {
    return __query("SELECT * FROM failedDeltas");
  }

  @Override
  public List<DeltaRequest> findAllByType(final int type) {
    return __query("SELECT * FROM failedDeltas WHERE type = ?", type);
  }

  @Override
  public DeltaRequest findById(final int id) {
    return __first(__query("SELECT * FROM failedDeltas WHERE id = ? LIMIT 1", id));
  }

  @Override
  public DeltaRequest findOldest(final int type) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = ? ORDER BY id ASC LIMIT 1", type));
  }

  @Override
  public DeltaRequest findLatest(final int type) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = ? ORDER BY id DESC LIMIT 1", type));
  }

  @Override
  public DeltaRequest findByTypeAndStaff(final int type, final int staffId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = ? AND staff_id = ? LIMIT 1", type, staffId));
  }

  @Override
  public DeltaRequest findByStaffId(final int staffId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 1 AND staff_id = ? LIMIT 1", staffId));
  }

  @Override
  public DeltaRequest findByVehicleId(final int vehicleId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 0 AND vehicle_id = ? LIMIT 1", vehicleId));
  }

  @Override
  public DeltaRequest findByTemplateId(final int templateId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 2 AND template_id = ? LIMIT 1", templateId));
  }

  @Override
  public DeltaRequest findByImageId(final int imageId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 3 AND image_id = ? LIMIT 1", imageId));
  }

  @Override
  public DeltaRequest findByFormTemplateId(final int formTemplateId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 4 AND form_id = ? LIMIT 1", formTemplateId));
  }

  @Override
  public DeltaRequest findByVehicleAndTemplateId(final int vehicleId, final int templateId) {
    return __first(__query("SELECT * FROM failedDeltas WHERE type = 5 AND vehicle_id = ? AND template_id = ? LIMIT 1", vehicleId, templateId));
  }

  @Override
  public int countAll() {
    return executeRaw(RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM failedDeltas", 0));
  }

  @Override
  public int executeRaw(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      if (query instanceof RoomSQLiteQuery) {
        ((RoomSQLiteQuery) query).release();
      }
    }
  }

  private static DeltaRequest __first(List<DeltaRequest> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  private List<DeltaRequest> __query(final String _sql, final int... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, args.length);
    for (int _i = 0; _i < args.length; _i++) {
      _statement.bindLong(_i + 1, args[_i]);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staff_id");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle_id");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
      final int _cursorIndexOfFormTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_attempts");
      final List<DeltaRequest> _result = new ArrayList<DeltaRequest>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeltaRequest _item = new DeltaRequest();
        _item.id = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.staffId = _cursor.getInt(_cursorIndexOfStaffId);
        _item.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
        _item.templateId = _cursor.getInt(_cursorIndexOfTemplateId);
        _item.imageId = _cursor.getInt(_cursorIndexOfImageId);
        _item.formTemplateId = _cursor.getInt(_cursorIndexOfFormTemplateId);
        _item.attempts = _cursor.getInt(_cursorIndexOfAttempts);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
