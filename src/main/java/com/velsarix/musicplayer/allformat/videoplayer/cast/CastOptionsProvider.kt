/*
 * Declares an empty class with no members or behaviour.
 */
package com.velsarix.musicplayer.allformat.videoplayer.cast

class CastOptionsProvider
