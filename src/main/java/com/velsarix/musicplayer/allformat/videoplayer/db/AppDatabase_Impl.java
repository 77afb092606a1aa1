/*
 * Defines the schema at version 3, opens it through the configured open-helper factory and lazily
 * supplies one DAO implementation per table. RoomOpenHelper calls back into the delegate:
 * createAllTables on a fresh file, dropAllTables when a destructive migration is taken, and onOpen
 * each time the database opens. Each DAO accessor builds its Impl at most once per database object
 * under a lock on this, and every Impl shares this object's connection and transactions. The
 * invalidation tracker watches all five tables, and clearAllTables empties them in one transaction
 * before compacting the file.
 */
package com.velsarix.musicplayer.allformat.videoplayer.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.velsarix.musicplayer.allformat.videoplayer.dao.RecentDao;
import com.velsarix.musicplayer.allformat.videoplayer.dao.RecentDao_Impl;
import com.velsarix.musicplayer.allformat.videoplayer.dao.MusicDao;
import com.velsarix.musicplayer.allformat.videoplayer.dao.MusicDao_Impl;
import com.velsarix.musicplayer.allformat.videoplayer.dao.MovieDao;
import com.velsarix.musicplayer.allformat.videoplayer.dao.MovieDao_Impl;
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoHistoryDao;
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoHistoryDao_Impl;
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoDao;
import com.velsarix.musicplayer.allformat.videoplayer.dao.VideoDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * What Room's annotation processor would generate for AppDatabase (Room.databaseBuilder finds it
 * by name): the five tables the DAO SQL uses, with the columns the DAO Impls bind and read.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile, so a thread that skips the lock in the accessor still sees a fully built DAO once
   * another thread has published it; the other four fields follow the same rule.
   */
  private volatile RecentDao _recentDao;

  private volatile MusicDao _musicDao;

  private volatile MovieDao _movieDao;

  private volatile VideoHistoryDao _videoHistoryDao;

  private volatile VideoDao _videoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // 3 is the schema version. RoomOpenHelper checks the two identical hash strings passed below
    // against the one stored in room_master_table when an existing file opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `recent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `videoDuration` TEXT, `videoUri` TEXT, `videoUrl` TEXT, `dateTaken` TEXT, `resolution` TEXT, `destination` TEXT, `size` TEXT, `recent` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `movies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoid` TEXT NOT NULL, `title` TEXT NOT NULL)");
        // favourite, lastPlayed, audioId and position are NOT NULL here, so music inserts must
        // supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `music` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audioId` INTEGER NOT NULL, `title` TEXT, `Duration` TEXT, `Uri` TEXT, `Url` TEXT, `artist` TEXT, `album` TEXT, `favourite` INTEGER NOT NULL, `lastPlayed` TEXT NOT NULL, `size` TEXT, `resourceUri` TEXT, `position` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `VideoId` INTEGER, `title` TEXT NOT NULL, `videoDuration` TEXT NOT NULL, `videoUri` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `dateTaken` TEXT NOT NULL, `resolution` TEXT NOT NULL, `destination` TEXT NOT NULL, `size` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `videoDuration` TEXT, `videoUri` TEXT, `videoUrl` TEXT, `dateTaken` TEXT, `resolution` TEXT, `destination` TEXT, `size` TEXT)");
        // Written last so the stored identity hash matches the schema just created; INSERT OR
        // REPLACE keeps it to a single row.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ffd20c2bfa8854a61ea160bdcb6967d6')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `recent`");
        db.execSQL("DROP TABLE IF EXISTS `movies`");
        db.execSQL("DROP TABLE IF EXISTS `music`");
        db.execSQL("DROP TABLE IF EXISTS `video_history`");
        db.execSQL("DROP TABLE IF EXISTS `videos`");
        // Callbacks are read once into a local and notified only after all five tables are gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before user callbacks run, so an onOpen
        // callback can already query through this database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }
    }, "ffd20c2bfa8854a61ea160bdcb6967d6", "ffd20c2bfa8854a61ea160bdcb6967d6");
    // The helper is created with the builder's name, factory and this callback; the file itself
    // opens on first use.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps: the schema has no shadow tables and no views, so only the five named tables are
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recent","movies","music","video_history","videos");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes commit together. Their order does not matter because no foreign keys are
      // declared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recent`");
      _db.execSQL("DELETE FROM `movies`");
      _db.execSQL("DELETE FROM `music`");
      _db.execSQL("DELETE FROM `video_history`");
      _db.execSQL("DELETE FROM `videos`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint first moves WAL content into the main file, and VACUUM then rebuilds the
      // file. SQLite refuses VACUUM inside a transaction, hence the inTransaction check for a
      // caller's outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecentDao recentdao() {
    // Double-checked: the unlocked read serves every call after the first, and the locked re-check
    // stops two threads from each building a RecentDao_Impl.
    if (_recentDao != null) {
      return _recentDao;
    } else {
      synchronized(this) {
        if(_recentDao == null) {
          _recentDao = new RecentDao_Impl(this);
        }
        return _recentDao;
      }
    }
  }

  @Override
  public MusicDao musicdao() {
    if (_musicDao != null) {
      return _musicDao;
    } else {
      synchronized(this) {
        if(_musicDao == null) {
          _musicDao = new MusicDao_Impl(this);
        }
        return _musicDao;
      }
    }
  }

  @Override
  public MovieDao moviedao() {
    if (_movieDao != null) {
      return _movieDao;
    } else {
      synchronized(this) {
        if(_movieDao == null) {
          _movieDao = new MovieDao_Impl(this);
        }
        return _movieDao;
      }
    }
  }

  @Override
  public VideoHistoryDao videoHistorydao() {
    if (_videoHistoryDao != null) {
      return _videoHistoryDao;
    } else {
      synchronized(this) {
        if(_videoHistoryDao == null) {
          _videoHistoryDao = new VideoHistoryDao_Impl(this);
        }
        return _videoHistoryDao;
      }
    }
  }

  @Override
  public VideoDao videodao() {
    // Same pattern as the other accessors, so repeated videodao() calls return one instance for
    // this database.
    if (_videoDao != null) {
      return _videoDao;
    } else {
      synchronized(this) {
        if(_videoDao == null) {
          _videoDao = new VideoDao_Impl(this);
        }
        return _videoDao;
      }
    }
  }
}
