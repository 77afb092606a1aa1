/*
 * Reads and writes `Recent` rows in the SQLite table `recent` through Room, and maps each row's
 * ten columns to and from a `Recent` object. The constructor builds four reusable statement
 * helpers on one `RoomDatabase`, which every method shares. Each write method runs its helper
 * between beginTransaction, setTransactionSuccessful and endTransaction, so a throwing call leaves
 * no partial change. The two read methods bind a pooled query, turn cursor rows into `Recent`
 * objects, and always close the cursor and release the query in a finally block. Each method first
 * asserts that it is not running inside a suspending transaction.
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

import com.velsarix.musicplayer.allformat.videoplayer.model.Recent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecentDao_Impl implements RecentDao {
  /**
   * Database shared by every adapter and method here; all transactions and queries go through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Recent> __insertionAdapterOfRecent;

  private final EntityDeletionOrUpdateAdapter<Recent> __deletionAdapterOfRecent;

  private final EntityDeletionOrUpdateAdapter<Recent> __updateAdapterOfRecent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RecentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecent = new EntityInsertionAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a Recent built with id 0 gets its key from
        // SQLite when id is the integer primary key, while id 5 is stored as 5. OR REPLACE makes a
        // duplicate id replace the existing row.
        return "INSERT OR REPLACE INTO `recent` (`id`,`title`,`videoDuration`,`videoUri`,`videoUrl`,`dateTaken`,`resolution`,`destination`,`size`,`recent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
        // The id is a primitive long bind, so it is never NULL here; only the nullif in the INSERT
        // turns a value of 0 into NULL.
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
        // The nullable Boolean is stored as 1 or 0, and null stays NULL, so all three states
        // survive a round trip: true is stored as 1 and read back as true.
        final Integer _tmp;
        if (value.getRecent() == null) {
          _tmp = null;
        } else {
          _tmp = value.getRecent() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
      }
    };
    // The delete matches on id alone, so the other fields of the passed Recent are ignored. A
    // Recent whose id matches no row deletes nothing and raises no error.
    this.__deletionAdapterOfRecent = new EntityDeletionOrUpdateAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        // Column names in this SQL must match the table schema exactly, because the statement is
        // compiled lazily by Room and a mismatch only fails at run time.
        return "DELETE FROM `recent` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update writes every column, including id, but the WHERE clause binds the same id, so a
    // row's key never changes. OR ABORT makes a constraint failure throw and end that statement.
    this.__updateAdapterOfRecent = new EntityDeletionOrUpdateAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `recent` SET `id` = ?,`title` = ?,`videoDuration` = ?,`videoUri` = ?,`videoUrl` = ?,`dateTaken` = ?,`resolution` = ?,`destination` = ?,`size` = ?,`recent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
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
        final Integer _tmp;
        if (value.getRecent() == null) {
          _tmp = null;
        } else {
          _tmp = value.getRecent() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        // The eleventh parameter is the WHERE id and repeats the value bound to parameter 1, so it
        // selects the row being rewritten.
        stmt.bindLong(11, value.getId());
      }
    };
    // The statement is compiled once and reused, so each acquire must be matched by a release;
    // deleteAll does this in its finally block.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM recent";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Recent... recents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If any row in recents aborts, the exception skips setTransactionSuccessful, so endTransaction
    // rolls back the whole batch. For example, insertAll(a, b) with b reusing a stored id leaves
    // neither row saved.
    try {
      __insertionAdapterOfRecent.insert(recents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the one row whose id equals recent's id, inside its own transaction.
   */
  @Override
  public void delete(final Recent recent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRecent.handle(recent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All given objects are updated in a single transaction, so one failing update rolls back the
   * others. Objects whose ids match no row change nothing.
   */
  @Override
  public void updateRecent(final Recent... recents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRecent.handleMultiple(recents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in the finally block
    // after endTransaction, so it goes back to the shared helper even when executeUpdateDelete
    // throws.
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
  public List<Recent> getAll() {
    // ORDER BY id DESC returns the highest id first; stored ids 1, 2 and 3 come back as 3, 2, 1.
    final String _sql = "SELECT * FROM recent ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the result does not
      // depend on the order of columns that SELECT * returns. A missing column throws here, before
      // any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDuration");
      final int _cursorIndexOfVideoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUri");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
      // The list is presized to the cursor's row count. An empty table gives an empty list, never
      // null.
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Recent _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpTitle;
        // The String columns are read with getString, which returns null for a NULL column, so
        // those fields can be null in the built Recent.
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
        final Boolean _tmpRecent;
        final Integer _tmp;
        // isNull is checked first because getInt reads NULL as 0, which would wrongly turn a null
        // flag into false.
        if (_cursor.isNull(_cursorIndexOfRecent)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfRecent);
        }
        // Any nonzero value maps to true; a stored 2 gives true and a stored 0 gives false.
        _tmpRecent = _tmp == null ? null : _tmp != 0;
        _item = new Recent(_tmpId,_tmpTitle,_tmpVideoDuration,_tmpVideoUri,_tmpVideoUrl,_tmpDateTaken,_tmpResolution,_tmpDestination,_tmpSize,_tmpRecent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when the mapping throws, so the
      // query object can be reused.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Recent findByTitle(final String title) {
    // LIKE compares by pattern rather than by exact equality, so % or _ in title act as wildcards,
    // and SQLite's default LIKE ignores case for ASCII letters. A null title binds NULL, which
    // matches no row.
    final String _sql = "SELECT * FROM recent WHERE title LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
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
      final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
      final Recent _result;
      // Only the first matching row is used; with no ORDER BY, which row that is among several
      // matches is left to SQLite.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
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
        final Boolean _tmpRecent;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfRecent)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfRecent);
        }
        _tmpRecent = _tmp == null ? null : _tmp != 0;
        _result = new Recent(_tmpId,_tmpTitle,_tmpVideoDuration,_tmpVideoUri,_tmpVideoUrl,_tmpDateTaken,_tmpResolution,_tmpDestination,_tmpSize,_tmpRecent);
      } else {
        // The method returns null rather than throwing when no title matches.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because every column maps to a String, an int or a Boolean that
   * is converted inline.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
