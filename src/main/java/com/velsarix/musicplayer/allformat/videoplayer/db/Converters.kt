package com.velsarix.musicplayer.allformat.videoplayer.db

/**
 * Named by AppDatabase's @TypeConverters. Every column maps straight to an SQLite integer or
 * text, so there is nothing to convert.
 */
class Converters
