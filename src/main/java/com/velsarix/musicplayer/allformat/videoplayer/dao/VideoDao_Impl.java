/*
 * Implements VideoDao over the videos table, whose eight text columns are all nullable. The
 * constructor builds three statement adapters and a shared DELETE once. insertAll, delete and
 * update each run their adapter inside a transaction that rolls back if it throws, and deleteAll
 * runs the shared statement the same way. The three reads acquire a pooled RoomSQLiteQuery,
 * resolve column indexes by name and build Video objects field by field in table order, returning
 * either a list or the first row. Each cursor and query is released in finally, whatever the
 * outcome.
 */
package com.velsarix.musicplayer.allformat.videoplayer.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velsarix.musicplayer.allformat.videoplayer.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoDao_Impl implements VideoDao {
  /**
   * Connection and transaction owner shared by all the adapters and queries here.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Video> __insertionAdapterOfVideo;

  private final EntityDeletionOrUpdateAdapter<Video> __deletionAdapterOfVideo;

  private final EntityDeletionOrUpdateAdapter<Video> __updateAdapterOfVideo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO instance; the adapter keeps its compiled statement and reuses it across
    // inserts.
    this.__insertionAdapterOfVideo = new EntityInsertionAdapter<Video>(__db) {
      @Override
      public String createQuery() {
        // Callers insert with id 0: nullif binds it as NULL so SQLite picks the key. REPLACE as
        // @Insert says.
        return "INSERT OR REPLACE INTO `videos` (`id`,`title`,`videoDuration`,`videoUri`,`videoUrl`,`dateTaken`,`resolution`,`destination`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      // Nine placeholders in column order, with each missing string bound through bindNull so it
      // is stored as SQL NULL. For example, a Video with id 0 and no resolution binds NULL at 1,
      // so SQLite picks the key (with AUTOINCREMENT, one above the largest id the table has ever
      // held), and NULL at 7.
      @Override
      public void bind(SupportSQLiteStatement stmt, Video value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoDuration());
        }
        if (value.getVideoUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoUri());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUrl());
        }
        if (value.getDateTaken() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDateTaken());
        }
        if (value.getResolution() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getResolution());
        }
        if (value.getDestination() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDestination());
        }
        if (value.getSize() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSize());
        }
      }
    };
    // Only id is bound, so a Video whose id matches is deleted whatever its other fields hold. An
    // id with no row deletes nothing and does not throw.
    this.__deletionAdapterOfVideo = new EntityDeletionOrUpdateAdapter<Video>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `videos` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Video value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfVideo = new EntityDeletionOrUpdateAdapter<Video>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `videos` SET `id` = ?,`title` = ?,`videoDuration` = ?,`videoUri` = ?,`videoUrl` = ?,`dateTaken` = ?,`resolution` = ?,`destination` = ?,`size` = ? WHERE `id` = ?";
      }

      // Positions 1 to 9 match the insert binding, and 10 is id again for the WHERE clause. A
      // Video whose id is not in the table updates no row and is not inserted.
      @Override
      public void bind(SupportSQLiteStatement stmt, Video value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoDuration());
        }
        if (value.getVideoUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoUri());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUrl());
        }
        if (value.getDateTaken() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDateTaken());
        }
        if (value.getResolution() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getResolution());
        }
        if (value.getDestination() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDestination());
        }
        if (value.getSize() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSize());
        }
        stmt.bindLong(10, value.getId());
      }
    };
    // Kept as a SharedSQLiteStatement, so the compiled DELETE is reused across calls instead of
    // being prepared each time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM videos";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Video... videos) {
    // Room's check that this blocking call is not made from a suspending transaction context;
    // every method here makes it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert walks the varargs in order inside the one transaction; an empty array writes
      // nothing and still commits.
      __insertionAdapterOfVideo.insert(videos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Video video) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfVideo.handle(video);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Video... videos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per video; a failure on any of them also rolls back
      // the ones before it.
      __updateAdapterOfVideo.handleMultiple(videos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquire and release bracket the transaction, so the pooled statement is returned even when
    // the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row. Because the table uses AUTOINCREMENT, ids already assigned are not
      // reused by later inserts.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Video> getAll() {
    final String _sql = "SELECT * FROM videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails fast if a column is absent. Resolving the indexes once keeps
      // the per-row loop to plain lookups by position.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      // Capacity equals the row count; with no rows the loop never runs and an empty list is
      // returned.
      final List<Video> _result = new ArrayList<Video>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Video _item;
        // Constructor arguments follow the table order id, title, videoDuration, videoUri,
        // videoUrl, dateTaken, resolution, destination, size. getString returns null for NULL
        // cells, matching the nullable fields.
        _item = new Video(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTitle), _cursor.getString(_cursorIndexOfVideoDuration), _cursor.getString(_cursorIndexOfVideoUri), _cursor.getString(_cursorIndexOfVideoUrl), _cursor.getString(_cursorIndexOfDateTaken), _cursor.getString(_cursorIndexOfResolution), _cursor.getString(_cursorIndexOfDestination), _cursor.getString(_cursorIndexOfSize));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Video findById(final int id) {
    final String _sql = "SELECT * FROM videos WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is bound as an SQLite integer. With no such row the method returns null, for
    // example findById(0) on a table whose keys SQLite assigned from 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final Video _result;
      // moveToFirst is false on an empty result, and that is what selects the null return.
      if (_cursor.moveToFirst()) {
        _result = new Video(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTitle), _cursor.getString(_cursorIndexOfVideoDuration), _cursor.getString(_cursorIndexOfVideoUri), _cursor.getString(_cursorIndexOfVideoUrl), _cursor.getString(_cursorIndexOfDateTaken), _cursor.getString(_cursorIndexOfResolution), _cursor.getString(_cursorIndexOfDestination), _cursor.getString(_cursorIndexOfSize));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, so the query object goes back to
      // Room's pool only after nothing reads from it.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Video findByTitle(final String title) {
    // LIMIT 1 with no ORDER BY: among rows sharing a title, SQLite decides which one comes back.
    final String _sql = "SELECT * FROM videos WHERE title = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null title binds NULL. Since title = NULL is never true, even rows whose title is NULL are
    // not found and the result is null.
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final Video _result;
      if (_cursor.moveToFirst()) {
        _result = new Video(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTitle), _cursor.getString(_cursorIndexOfVideoDuration), _cursor.getString(_cursorIndexOfVideoUri), _cursor.getString(_cursorIndexOfVideoUrl), _cursor.getString(_cursorIndexOfDateTaken), _cursor.getString(_cursorIndexOfResolution), _cursor.getString(_cursorIndexOfDestination), _cursor.getString(_cursorIndexOfSize));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * These columns need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
