/*
 * Supplies the Room machinery behind MainDatabase. Room uses createOpenHelper and
 * createInvalidationTracker while it sets the database up. The open helper's delegate creates or
 * drops download_tasks and Room's master table, and the tracker watches download_tasks.
 * clearAllTables empties that table in a transaction, and downloadTaskDao creates on first use one
 * DAO that every caller shares.
 */
package melrovik.com;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import melrovik.com.dao.DownloadTaskDao;
import melrovik.com.dao.DownloadTaskDao_Impl;

/**
 * Written by hand in the form that Room's annotation processor gives, since the processor can't
 * run in this build. Room.databaseBuilder finds it by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MainDatabase_Impl extends MainDatabase {
  // volatile so that a DAO stored inside the synchronized block is seen by threads reading it on
  // the unlocked path.
  private volatile DownloadTaskDao _downloadTaskDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate version 1 must match the @Database version, and the two strings passed after the
    // delegate are compared with the row stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // id is AUTOINCREMENT, so new rows get ids above any used before and later rows sort after
        // earlier ones; the byte counts and times are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `targetId` TEXT, `url` TEXT, `name` TEXT, `currentBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `state` TEXT, `createTime` INTEGER NOT NULL, `lastReadTime` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row holding the string that later opens
        // check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f1c0e3a2d4b5c8e9f7a1b2c3d4e5f60')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only download_tasks; room_master_table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `download_tasks`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Hands the open database to RoomDatabase and attaches the invalidation tracker to it
        // before any query runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "6f1c0e3a2d4b5c8e9f7a1b2c3d4e5f60", "6f1c0e3a2d4b5c8e9f7a1b2c3d4e5f60");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views, so only writes to download_tasks notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_tasks");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE keeps the table and its schema, and the transaction makes the emptying all or
      // nothing.
      _db.execSQL("DELETE FROM `download_tasks`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public DownloadTaskDao downloadTaskDao() {
    // Double-checked locking: the unlocked read serves later calls, and the second check inside
    // the lock stops two threads from each creating a DAO.
    if (_downloadTaskDao != null) {
      return _downloadTaskDao;
    } else {
      synchronized(this) {
        if(_downloadTaskDao == null) {
          _downloadTaskDao = new DownloadTaskDao_Impl(this);
        }
        return _downloadTaskDao;
      }
    }
  }
}
