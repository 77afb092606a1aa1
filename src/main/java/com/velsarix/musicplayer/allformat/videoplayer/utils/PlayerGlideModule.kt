package com.velsarix.musicplayer.allformat.videoplayer.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Lets Glide's annotation processor generate GlideApp, which the lists use to load thumbnails.
 */
@GlideModule
class PlayerGlideModule : AppGlideModule()
