/*
 * Stores and reads Music objects in a Room-managed SQLite table named music, with one column per
 * object field. The constructor builds the statement adapters once, and each write method reuses
 * them. insertAll, update, delete and deleteAll each run their statement inside a transaction that
 * commits only if setTransactionSuccessful is reached; otherwise endTransaction in the finally
 * block rolls it back. getAll and findByTitle take a pooled query, look up every column by name,
 * build Music objects from the rows, and close the cursor and release the query in finally. Bind
 * positions in each write must follow the column list of its SQL string, while reads find columns
 * by name.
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

import com.velsarix.musicplayer.allformat.videoplayer.model.Music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MusicDao_Impl implements MusicDao {
   /**
    * The one database behind every transaction and query in this class, so all reads and writes
    * here share its connection and transaction state.
    */
   private final RoomDatabase __db;
   private final EntityInsertionAdapter<Music> __insertionAdapterOfMusic;
   private final EntityDeletionOrUpdateAdapter<Music> __deletionAdapterOfMusic;
   private final EntityDeletionOrUpdateAdapter<Music> __updateAdapterOfMusic;
   /**
    * Room hands this statement out through acquire and takes it back through release, so deleteAll
    * reuses one compiled DELETE instead of compiling a new one on each call.
    */
   private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

   public MusicDao_Impl(RoomDatabase database) {
      this.__db = database;
      this.__insertionAdapterOfMusic = new EntityInsertionAdapter<Music>(database) {
         @Override
         public String createQuery() {
            // An id of 0 binds as NULL through nullif, so the database picks the key instead of
            // storing 0. OR REPLACE makes a row with a taken id replace the stored one.
            return "INSERT OR REPLACE INTO `music` (`id`,`audioId`,`title`,`Duration`,`Uri`,`Url`,`artist`,`album`,`favourite`,`lastPlayed`,`size`,`resourceUri`,`position`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         // Positions 1 to 13 follow the INSERT column list in order. Each nullable text field is
         // checked first, so a null becomes SQL NULL and is never passed to bindString.
         @Override
         public void bind(SupportSQLiteStatement statement, Music music) {
            // Worked case: a Music with id 7 replaces stored row 7 in place, while two objects
            // with id 0 each become a new row with its own generated key.
            statement.bindLong(1, music.getId());
            statement.bindLong(2, music.getAudioId());
            if (music.getTitle() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, music.getTitle());
            }

            if (music.getDuration() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, music.getDuration());
            }

            if (music.getUri() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, music.getUri());
            }

            if (music.getUrl() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, music.getUrl());
            }

            if (music.getArtist() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, music.getArtist());
            }

            if (music.getAlbum() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, music.getAlbum());
            }

            // The boolean is stored as 1 or 0. The reads turn any nonzero value back into true.
            statement.bindLong(9, music.getFavourite() ? 1 : 0);
            if (music.getLastPlayed() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, music.getLastPlayed());
            }

            if (music.getSize() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, music.getSize());
            }

            if (music.getResourceUri() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, music.getResourceUri());
            }

            // position is a primitive int, so it is bound directly with no null branch.
            statement.bindLong(13, music.getPosition());
         }
      };
      // Rows are matched by id alone, so the other fields of the object are ignored. If no row has
      // that id, nothing is deleted and no error is raised.
      this.__deletionAdapterOfMusic = new EntityDeletionOrUpdateAdapter<Music>(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM `music` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Music music) {
            statement.bindLong(1, music.getId());
         }
      };
      // Every column is rewritten, id included. OR ABORT makes a constraint failure throw and undo
      // this statement.
      this.__updateAdapterOfMusic = new EntityDeletionOrUpdateAdapter<Music>(database) {
         @Override
         public String createQuery() {
            return "UPDATE OR ABORT `music` SET `id` = ?,`audioId` = ?,`title` = ?,`Duration` = ?,`Uri` = ?,`Url` = ?,`artist` = ?,`album` = ?,`favourite` = ?,`lastPlayed` = ?,`size` = ?,`resourceUri` = ?,`position` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Music music) {
            // The SET id value is the same id bound again at position 14 for the WHERE clause, so
            // the key is rewritten to itself. To change a row's id, delete the row and insert it
            // again.
            statement.bindLong(1, music.getId());
            statement.bindLong(2, music.getAudioId());
            if (music.getTitle() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, music.getTitle());
            }

            if (music.getDuration() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, music.getDuration());
            }

            if (music.getUri() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, music.getUri());
            }

            if (music.getUrl() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, music.getUrl());
            }

            if (music.getArtist() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, music.getArtist());
            }

            if (music.getAlbum() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, music.getAlbum());
            }

            statement.bindLong(9, music.getFavourite() ? 1 : 0);
            if (music.getLastPlayed() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, music.getLastPlayed());
            }

            if (music.getSize() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, music.getSize());
            }

            if (music.getResourceUri() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, music.getResourceUri());
            }

            statement.bindLong(13, music.getPosition());
            // A Music whose id matches no stored row updates nothing and does not fail.
            statement.bindLong(14, music.getId());
         }
      };
      // This statement has no WHERE clause, so it empties the whole table.
      this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM music";
         }
      };
   }

   @Override
   public void insertAll(Music... musics) {
      // Room checks here that this blocking call is not made from inside a suspending transaction
      // before it opens its own transaction.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // All elements are inserted in one transaction. If any insert throws,
         // setTransactionSuccessful is skipped and rows inserted earlier in the call are rolled
         // back too. An empty array commits an empty transaction.
         this.__insertionAdapterOfMusic.insert(musics);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public void delete(Music music) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // The DELETE runs once, with this object's id bound as its only parameter.
         this.__deletionAdapterOfMusic.handle(music);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public void update(Music... musics) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // The UPDATE runs once per element in array order, and the whole batch commits or rolls
         // back together.
         this.__updateAdapterOfMusic.handleMultiple(musics);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public void deleteAll() {
      this.__db.assertNotSuspendingTransaction();
      // The statement is acquired before the transaction begins. It is released in finally after
      // endTransaction, so it goes back to the shared slot even when the delete throws.
      SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAll.acquire();
      this.__db.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfDeleteAll.release(statement);
      }

   }

   @Override
   public List<Music> getAll() {
      // The query has no parameters, so it asks for zero bind slots. With no ORDER BY, rows come
      // back in whatever order SQLite returns them.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM music", 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, query, false, null);

      List<Music> list;
      try {
         // Each lookup throws if the column is missing, so a schema mismatch fails before any row
         // is read. The mixed-case names such as Duration and Uri must match the table exactly.
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int audioIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioId");
         int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
         int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Duration");
         int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Uri");
         int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Url");
         int artistIndex = CursorUtil.getColumnIndexOrThrow(cursor, "artist");
         int albumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album");
         int favouriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favourite");
         int lastPlayedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastPlayed");
         int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
         int resourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceUri");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         // The list is sized to the row count up front. An empty table yields an empty list, never
         // null.
         list = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            // The arguments follow the Music constructor order. id and position are read as int
            // and audioId as long, and getString returns null for NULL text columns.
            Music music = new Music(cursor.getInt(idIndex), cursor.getLong(audioIdIndex), cursor.getString(titleIndex), cursor.getString(durationIndex), cursor.getString(uriIndex), cursor.getString(urlIndex), cursor.getString(artistIndex), cursor.getString(albumIndex), cursor.getInt(favouriteIndex) != 0, cursor.getString(lastPlayedIndex), cursor.getString(sizeIndex), cursor.getString(resourceUriIndex), cursor.getInt(positionIndex));
            list.add(music);
         }
      } finally {
         // Closing the cursor and releasing the query happen even if mapping a row throws, so the
         // pooled query is always returned.
         cursor.close();
         query.release();
      }

      return list;
   }

   @Override
   public Music findByTitle(String title) {
      // An exact, case-sensitive match of the whole title.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM music WHERE title = ?", 1);
      // A null title binds NULL. = NULL matches no row, so the method returns null.
      if (title == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, title);
      }

      // Room checks here that this blocking read is not made from inside a suspending transaction
      // before it runs the query.
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, query, false, null);

      Music music;
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int audioIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioId");
         int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
         int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Duration");
         int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Uri");
         int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Url");
         int artistIndex = CursorUtil.getColumnIndexOrThrow(cursor, "artist");
         int albumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album");
         int favouriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favourite");
         int lastPlayedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastPlayed");
         int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
         int resourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceUri");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         // Only the first row is used. When several rows share the title, the query has no ORDER
         // BY, so which one is returned is not fixed.
         if (cursor.moveToFirst()) {
            music = new Music(cursor.getInt(idIndex), cursor.getLong(audioIdIndex), cursor.getString(titleIndex), cursor.getString(durationIndex), cursor.getString(uriIndex), cursor.getString(urlIndex), cursor.getString(artistIndex), cursor.getString(albumIndex), cursor.getInt(favouriteIndex) != 0, cursor.getString(lastPlayedIndex), cursor.getString(sizeIndex), cursor.getString(resourceUriIndex), cursor.getInt(positionIndex));
         } else {
            // Without a match the method returns null rather than throwing, so callers must check
            // for null.
            music = null;
         }
      } finally {
         cursor.close();
         query.release();
      }

      return music;
   }

   /**
    * Room asks for this list of type converters. It is empty because every field maps to a
    * primitive or String column.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
