/*
 * Implements DownloadTaskDao against the download_tasks table of the given RoomDatabase. Writes
 * use statements built in the constructor and run inside a transaction that commits only when the
 * statement returns normally. Reads acquire a pooled query, bind arguments in placeholder order,
 * walk a cursor and copy each column into a new object. Every method checks that no suspending
 * transaction is open before touching the database, and every read closes its cursor and releases
 * its query in a finally block, so both are returned even when mapping throws.
 */
package melrovik.com.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadTaskDao_Impl implements DownloadTaskDao {
  // Database handle shared by the adapters, the shared statement and every query; each method's
  // transaction calls go through it.
  private final RoomDatabase __db;

  // Binds a DownloadTask to the INSERT OR REPLACE statement; only insert uses it.
  private final EntityInsertionAdapter<DownloadTask> __insertionAdapterOfDownloadTask;

  private final EntityDeletionOrUpdateAdapter<DownloadTask> __updateAdapterOfDownloadTask;

  // Reusable DELETE statement; each acquire must be paired with a release so it can be handed out
  // again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTargetId;

  public DownloadTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadTask = new EntityInsertionAdapter<DownloadTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick the next row id; any
        // other id is written as given and, through OR REPLACE, overwrites an existing row with
        // that id. For example, a fresh DownloadTask with id 0 is appended, while one read back
        // with id 7 and inserted again replaces row 7.
        return "INSERT OR REPLACE INTO `download_tasks` (`id`,`targetId`,`url`,`name`,`currentBytes`,`totalBytes`,`state`,`createTime`,`lastReadTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadTask value) {
        // Parameter positions 1 to 9 follow the column list in the query above, so reordering
        // either side needs the same change on the other.
        statement.bindLong(1, value.id);
        // String fields may be null despite their empty-string defaults, because the read methods
        // copy NULL columns through as null; they are written back as SQL NULL.
        if (value.targetId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.targetId);
        }
        if (value.url == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.url);
        }
        if (value.name == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.name);
        }
        statement.bindLong(5, value.currentBytes);
        statement.bindLong(6, value.totalBytes);
        if (value.state == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.state);
        }
        statement.bindLong(8, value.createTime);
        statement.bindLong(9, value.lastReadTime);
      }
    };
    this.__updateAdapterOfDownloadTask = new EntityDeletionOrUpdateAdapter<DownloadTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rows are matched on the id bound at position 10, so the object's id picks the row and
        // position 1 rewrites it to the same value. OR ABORT rolls back this statement on a
        // constraint violation, while an id with no row simply changes nothing.
        return "UPDATE OR ABORT `download_tasks` SET `id` = ?,`targetId` = ?,`url` = ?,`name` = ?,`currentBytes` = ?,`totalBytes` = ?,`state` = ?,`createTime` = ?,`lastReadTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadTask value) {
        statement.bindLong(1, value.id);
        if (value.targetId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.targetId);
        }
        if (value.url == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.url);
        }
        if (value.name == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.name);
        }
        statement.bindLong(5, value.currentBytes);
        statement.bindLong(6, value.totalBytes);
        if (value.state == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.state);
        }
        statement.bindLong(8, value.createTime);
        statement.bindLong(9, value.lastReadTime);
        // Binding the same field again means the WHERE clause always targets the row whose id is
        // currently on the object.
        statement.bindLong(10, value.id);
      }
    };
    // Compiled once and shared; deleteByTargetId borrows it and hands it back after each call.
    this.__preparedStmtOfDeleteByTargetId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM download_tasks WHERE targetId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final DownloadTask task) {
    // Guards against use inside a suspending Room transaction; every method here makes the same
    // check first.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id; when an existing id is replaced, that same id comes back.
      final long _result = __insertionAdapterOfDownloadTask.insertAndReturnId(task);
      // Marked successful only after the insert returns; if it throws, endTransaction in the
      // finally rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DownloadTask task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A missing id updates zero rows and returns normally; the changed-row count from handle is
      // not passed on.
      __updateAdapterOfDownloadTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTargetId(final String targetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTargetId.acquire();
    int _argIndex = 1;
    // A null targetId binds SQL NULL, and targetId = NULL matches no row, so nothing is deleted.
    if (targetId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, targetId);
    }
    try {
      __db.beginTransaction();
      try {
        // Removes every row carrying this targetId, since nothing here limits the delete to one
        // row.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the statement goes back to the shared holder even if the
      // transaction throws.
      __preparedStmtOfDeleteByTargetId.release(_stmt);
    }
  }

  @Override
  public List<DownloadTask> getFirstPage(final int limit) {
    final String _sql = "SELECT * FROM download_tasks ORDER BY id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A limit of 0 gives an empty list; in SQLite a negative limit means no limit, so every row is
    // returned.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
      final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTime");
      // Presized to the cursor's row count, which is at most limit.
      final List<DownloadTask> _result = new ArrayList<DownloadTask>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DownloadTask _item;
        _item = new DownloadTask();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // NULL columns stay null here instead of falling back to the entity's empty-string
        // defaults.
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _item.targetId = null;
        } else {
          _item.targetId = _cursor.getString(_cursorIndexOfTargetId);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.currentBytes = _cursor.getLong(_cursorIndexOfCurrentBytes);
        _item.totalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.lastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
        _result.add(_item);
      }
      // Rows arrive in descending id order, and the last item's id is what getNextPage expects as
      // its offset.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadTask> getNextPage(final long offset, final int limit) {
    // Keyset paging: offset is the smallest id already shown, not a row count. For example, if the
    // first page of 3 held ids 10, 9 and 8, passing 8 returns 7, 6 and 5, and passing
    // Long.MAX_VALUE behaves like getFirstPage.
    final String _sql = "SELECT * FROM download_tasks WHERE id < ? ORDER BY id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Bound in placeholder order: position 1 is the id in WHERE, position 2 the LIMIT.
    _statement.bindLong(_argIndex, offset);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
      final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTime");
      final List<DownloadTask> _result = new ArrayList<DownloadTask>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DownloadTask _item;
        _item = new DownloadTask();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _item.targetId = null;
        } else {
          _item.targetId = _cursor.getString(_cursorIndexOfTargetId);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.currentBytes = _cursor.getLong(_cursorIndexOfCurrentBytes);
        _item.totalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getString(_cursorIndexOfState);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.lastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
        _result.add(_item);
      }
      // An empty list means no rows are older than offset, which ends paging.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DownloadTask getTaskByTargetId(final String targetId) {
    final String _sql = "SELECT * FROM download_tasks WHERE targetId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
      final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTime");
      final DownloadTask _result;
      // Only the first matching row is mapped; when several rows share a targetId, which one comes
      // first is not fixed, because the query has no ORDER BY.
      if (_cursor.moveToFirst()) {
        _result = new DownloadTask();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _result.targetId = null;
        } else {
          _result.targetId = _cursor.getString(_cursorIndexOfTargetId);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        _result.currentBytes = _cursor.getLong(_cursorIndexOfCurrentBytes);
        _result.totalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
        if (_cursor.isNull(_cursorIndexOfState)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getString(_cursorIndexOfState);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.lastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
      } else {
        // No match returns null rather than an empty object.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadTaskStatus> getStatesByTargetIds(final List<String> targetIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT targetId, state FROM download_tasks WHERE targetId IN (");
    // Builds one placeholder per list element, so ["a", "b"] produces IN (?,?) and binds positions
    // 1 and 2. A null list still gets one placeholder, bound to NULL, so the query stays valid and
    // matches nothing.
    final int _inputSize = targetIds == null ? 1 : targetIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    if (targetIds == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Null elements bind NULL and so never match; duplicates in the list still return each
      // matching row once, since IN only tests membership.
      for (String _item : targetIds) {
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindString(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DownloadTaskStatus> _result = new ArrayList<DownloadTaskStatus>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DownloadTaskStatus _item_1;
        final String _tmpTargetId;
        // Columns are read by position 0 and 1, matching the order targetId, state in the SELECT.
        if (_cursor.isNull(0)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getString(0);
        }
        final String _tmpState;
        if (_cursor.isNull(1)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(1);
        }
        _item_1 = new DownloadTaskStatus(_tmpTargetId,_tmpState);
        _result.add(_item_1);
      }
      // Ids with no row are simply absent, and the result order is not tied to the order of the
      // input list.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getCountLong() {
    final String _sql = "SELECT COUNT(*) FROM download_tasks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) yields one row, so the 0 fallback covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every DownloadTask field is a long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
