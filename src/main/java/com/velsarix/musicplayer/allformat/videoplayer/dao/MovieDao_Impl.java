/*
 * Implements MovieDao over the movies table with SQL written out against Room's runtime classes.
 * The constructor builds three statement adapters and one shared DELETE statement once. Each write
 * method wraps its adapter call in a transaction that commits only if the call returns. Reads
 * acquire a pooled RoomSQLiteQuery, run it through DBUtil and map each cursor row to a Movie,
 * looking up the column indexes by name. Cursor and query are released in finally blocks, so a
 * read that throws still returns them.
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

import com.velsarix.musicplayer.allformat.videoplayer.model.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MovieDao_Impl implements MovieDao {
  /**
   * Owns the connection and transaction state; every adapter and statement below is bound to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Movie> __insertionAdapterOfMovie;

  private final EntityDeletionOrUpdateAdapter<Movie> __deletionAdapterOfMovie;

  private final EntityDeletionOrUpdateAdapter<Movie> __updateAdapterOfMovie;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MovieDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMovie = new EntityInsertionAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        // id is autoGenerate: 0 binds as NULL so SQLite picks the key. REPLACE as @Insert says.
        return "INSERT OR REPLACE INTO `movies` (`id`,`videoid`,`title`) VALUES (nullif(?, 0),?,?)";
      }

      // Positions follow the column list: 1 id, 2 videoid, 3 title. The movies table declares
      // videoid and title NOT NULL, so they are bound with bindString and no null branch.
      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getVideoid());
        stmt.bindString(3, value.getTitle());
      }
    };
    this.__deletionAdapterOfMovie = new EntityDeletionOrUpdateAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `movies` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Binds id twice, as the new value and in WHERE, so the row keeps its key. OR REPLACE makes
    // SQLite resolve a constraint clash by removing the conflicting row instead of failing.
    this.__updateAdapterOfMovie = new EntityDeletionOrUpdateAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `movies` SET `id` = ?,`videoid` = ?,`title` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getVideoid());
        stmt.bindString(3, value.getTitle());
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM movies";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Movie... movies) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // a batch of movies is stored entirely or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMovie.insert(movies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Movie movie) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMovie.handle(movie);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Movie... movies) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMovie.handleMultiple(movies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released only after it ends, in
    // the finally block.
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
  public List<Movie> getAll() {
    final String _sql = "SELECT * FROM movies";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoid = CursorUtil.getColumnIndexOrThrow(_cursor, "videoid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<Movie> _result = new ArrayList<Movie>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Movie _item;
        _item = new Movie(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfVideoid), _cursor.getString(_cursorIndexOfTitle));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Movie findByTitle(final String title) {
    final String _sql = "SELECT * FROM movies WHERE title = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null title binds NULL. Since title = NULL is never true in SQL, the query finds no row and
    // the method returns null.
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoid = CursorUtil.getColumnIndexOrThrow(_cursor, "videoid");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final Movie _result;
      // With no ORDER BY, SQLite decides which of several rows sharing a title comes first.
      if (_cursor.moveToFirst()) {
        _result = new Movie(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfVideoid), _cursor.getString(_cursorIndexOfTitle));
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
   * This DAO uses no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
