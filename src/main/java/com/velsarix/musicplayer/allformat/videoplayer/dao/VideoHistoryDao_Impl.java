/*
 * Stores and reads `VideoHistory` rows in the `video_history` table of a Room database. Inserts,
 * updates and deletes of whole entities go through Room adapters, and delete-by-title and
 * delete-all go through reusable shared statements. Each write asserts it is not inside a
 * suspending transaction, then runs in its own transaction, which is committed only when
 * `setTransactionSuccessful` is reached before `endTransaction`. The three reads turn cursor rows
 * into `VideoHistory` objects in the same way. `getAllLive` differs from the others by re-running
 * its query whenever the table is invalidated.
 */
package com.velsarix.musicplayer.allformat.videoplayer.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velsarix.musicplayer.allformat.videoplayer.model.VideoHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements `VideoHistoryDao` over the single `RoomDatabase` passed to the constructor; every
 * adapter and statement below is bound to that database and built once per instance.
 */
public final class VideoHistoryDao_Impl implements VideoHistoryDao {
  /**
   * Used for transactions, blocking queries and the invalidation tracker that drives `getAllLive`.
   */
  private final RoomDatabase __db;

  /**
   * Builds the INSERT statement and fills its ten parameter slots from one entity per row
   * inserted.
   */
  private final EntityInsertionAdapter<VideoHistory> __insertionAdapterOfVideoHistory;

  /**
   * Deletes by primary key only; the other fields of the entity passed in play no part.
   */
  private final EntityDeletionOrUpdateAdapter<VideoHistory> __deletionAdapterOfVideoHistory;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<VideoHistory> __updateAdapterOfVideoHistory;

  /**
   * Shared statement reused across calls to `deleteByTitle`; each call must acquire it and release
   * it when done.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTitle;

  /**
   * Shared statement reused across calls to `deleteAll`, with the same acquire and release rule.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VideoHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoHistory = new EntityInsertionAdapter<VideoHistory>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL. For an INTEGER PRIMARY KEY column, SQLite
        // then picks a fresh row id; for example, id 0 gets a new key while id 7 is stored as 7.
        // OR ABORT makes a constraint conflict, such as a duplicate id, throw and undo this
        // statement.
        return "INSERT OR ABORT INTO `video_history` (`id`,`VideoId`,`title`,`videoDuration`,`videoUri`,`videoUrl`,`dateTaken`,`resolution`,`destination`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoHistory value) {
        // Slots 1 to 10 follow the column order in the query. The id is bound with no null check,
        // while each nullable field below binds NULL when it is absent.
        stmt.bindLong(1, value.getId());
        if (value.getVideoId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getVideoId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoDuration());
        }
        if (value.getVideoUri() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUri());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoUrl());
        }
        if (value.getDateTaken() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDateTaken());
        }
        if (value.getResolution() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getResolution());
        }
        if (value.getDestination() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDestination());
        }
        if (value.getSize() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSize());
        }
      }
    };
    this.__deletionAdapterOfVideoHistory = new EntityDeletionOrUpdateAdapter<VideoHistory>(__db) {
      @Override
      public String createQuery() {
        // The single slot is the entity's id, so an id not present in the table deletes nothing
        // and raises no error.
        return "DELETE FROM `video_history` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoHistory value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfVideoHistory = new EntityDeletionOrUpdateAdapter<VideoHistory>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched. Slots 1 and 11 take the same `getId` value, so the row
        // keeps its key and only the other columns change.
        return "UPDATE OR ABORT `video_history` SET `id` = ?,`VideoId` = ?,`title` = ?,`videoDuration` = ?,`videoUri` = ?,`videoUrl` = ?,`dateTaken` = ?,`resolution` = ?,`destination` = ?,`size` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoHistory value) {
        stmt.bindLong(1, value.getId());
        if (value.getVideoId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getVideoId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoDuration());
        }
        if (value.getVideoUri() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUri());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoUrl());
        }
        if (value.getDateTaken() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDateTaken());
        }
        if (value.getResolution() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getResolution());
        }
        if (value.getDestination() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDestination());
        }
        if (value.getSize() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSize());
        }
        // Slot 11 feeds the WHERE clause. If no row has this id, nothing is updated and no error
        // is raised.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByTitle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // An exact, case-sensitive match of the whole title. A null title binds NULL, which
        // matches no row, so nothing is deleted.
        final String _query = "DELETE FROM video_history WHERE title = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, this removes every row in the table.
        final String _query = "DELETE FROM video_history";
        return _query;
      }
    };
  }

  /**
   * All entities are inserted in one transaction. If any insert throws, for example from an id
   * conflict, the success mark is never set and `endTransaction` rolls back the whole batch. So
   * `insertAll(a, b)` with `b` conflicting keeps neither `a` nor `b`.
   */
  @Override
  public void insertAll(final VideoHistory... histories) {
    // Room check that throws if this blocking call is made from within a suspending transaction's
    // context, before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoHistory.insert(histories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final VideoHistory history) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` returns the number of rows deleted, which is discarded here, so callers cannot
      // tell whether a row was found.
      __deletionAdapterOfVideoHistory.handle(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VideoHistory... histories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated in turn inside the one transaction, so a failure on any entity
      // rolls back the ones before it.
      __updateAdapterOfVideoHistory.handleMultiple(histories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTitle(final String title) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTitle.acquire();
    int _argIndex = 1;
    if (title == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, title);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows is ignored; when several rows share the title, all of them are
      // deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTitle.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, execute and release pattern as `deleteByTitle`, but with nothing to bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<VideoHistory>> getAllLive() {
    // LIMIT 10 with no ORDER BY caps the list at ten rows but leaves open which ten. With 25 rows
    // stored, observers see 10, and which ones is up to SQLite.
    final String _sql = "SELECT * FROM video_history LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs while the LiveData is observed and runs again each time writes through
    // this database invalidate `video_history`. The `false` argument means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"video_history"}, false, new Callable<List<VideoHistory>>() {
      @Override
      public List<VideoHistory> call() throws Exception {
        // The same `_statement` is reused on every re-run, so it is not released here but in
        // `finalize` below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per query; `getColumnIndexOrThrow` throws if the
          // table lacks any named column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
          final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
          final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
          final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
          final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
          final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          // The list is presized to the row count, so an empty table yields an empty list, not
          // null.
          final List<VideoHistory> _result = new ArrayList<VideoHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoHistory _item;
            final int _tmpId;
            // The id is read as an int, so a stored value above the int range would not
            // round-trip.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Long _tmpVideoId;
            // `VideoId` maps to a nullable Long. The `isNull` check keeps a NULL column as null
            // instead of letting `getLong` return 0.
            if (_cursor.isNull(_cursorIndexOfVideoId)) {
              _tmpVideoId = null;
            } else {
              _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            }
            final String _tmpTitle;
            // `getString` gives null for a NULL column, so the string fields need no separate null
            // check.
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpVideoDuration;
            _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
            final String _tmpVideoUri;
            _tmpVideoUri = _cursor.getString(_cursorIndexOfVideoUri);
            final String _tmpVideoUrl;
            _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
            final String _tmpDateTaken;
            _tmpDateTaken = _cursor.getString(_cursorIndexOfDateTaken);
            final String _tmpResolution;
            _tmpResolution = _cursor.getString(_cursorIndexOfResolution);
            final String _tmpDestination;
            _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
            final String _tmpSize;
            _tmpSize = _cursor.getString(_cursorIndexOfSize);
            _item = new VideoHistory(_tmpId,_tmpVideoId,_tmpTitle,_tmpVideoDuration,_tmpVideoUri,_tmpVideoUrl,_tmpDateTaken,_tmpResolution,_tmpDestination,_tmpSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<VideoHistory> getAll() {
    // No limit, so the whole table is read at once on the calling thread.
    final String _sql = "SELECT * FROM video_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs after the statement is acquired but before the query, so a failed check throws without
    // releasing `_statement`.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      // An empty table returns an empty list.
      final List<VideoHistory> _result = new ArrayList<VideoHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VideoHistory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Long _tmpVideoId;
        if (_cursor.isNull(_cursorIndexOfVideoId)) {
          _tmpVideoId = null;
        } else {
          _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpVideoDuration;
        _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
        final String _tmpVideoUri;
        _tmpVideoUri = _cursor.getString(_cursorIndexOfVideoUri);
        final String _tmpVideoUrl;
        _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
        final String _tmpDateTaken;
        _tmpDateTaken = _cursor.getString(_cursorIndexOfDateTaken);
        final String _tmpResolution;
        _tmpResolution = _cursor.getString(_cursorIndexOfResolution);
        final String _tmpDestination;
        _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
        final String _tmpSize;
        _tmpSize = _cursor.getString(_cursorIndexOfSize);
        // Row fields reach the constructor in the same column order the insert adapter binds them.
        _item = new VideoHistory(_tmpId,_tmpVideoId,_tmpTitle,_tmpVideoDuration,_tmpVideoUri,_tmpVideoUrl,_tmpDateTaken,_tmpResolution,_tmpDestination,_tmpSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released only after the cursor is closed, in `finally`, so it goes back
      // to the pool on both success and failure.
      _statement.release();
    }
  }

  @Override
  public VideoHistory findByTitle(final String title) {
    // The same exact match as deleteByTitle; a null title finds nothing.
    final String _sql = "SELECT * FROM video_history WHERE title = ?";
    // One argument slot for the title.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite parameter indexes start at 1, matching the single `?` in the query.
    int _argIndex = 1;
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    // The query blocks on the calling thread and, like the other blocking reads, is not wrapped in
    // a transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final VideoHistory _result;
      // Only the first matching row is used. When several rows have the title, which one is
      // returned is not defined, and no match returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Long _tmpVideoId;
        if (_cursor.isNull(_cursorIndexOfVideoId)) {
          _tmpVideoId = null;
        } else {
          _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
        }
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpVideoDuration;
        _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
        final String _tmpVideoUri;
        _tmpVideoUri = _cursor.getString(_cursorIndexOfVideoUri);
        final String _tmpVideoUrl;
        _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
        final String _tmpDateTaken;
        _tmpDateTaken = _cursor.getString(_cursorIndexOfDateTaken);
        final String _tmpResolution;
        _tmpResolution = _cursor.getString(_cursorIndexOfResolution);
        final String _tmpDestination;
        _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
        final String _tmpSize;
        _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _result = new VideoHistory(_tmpId,_tmpVideoId,_tmpTitle,_tmpVideoDuration,_tmpVideoUri,_tmpVideoUrl,_tmpDateTaken,_tmpResolution,_tmpDestination,_tmpSize);
      } else {
        _result = null;
      }
      // Callers must handle a null result, which means no row matched the title.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list: every column is stored as a plain long or string, so no type converters
   * are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
