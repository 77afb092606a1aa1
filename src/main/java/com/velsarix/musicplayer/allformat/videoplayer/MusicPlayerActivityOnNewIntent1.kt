package com.velsarix.musicplayer.allformat.videoplayer

import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to the given activity's model property; reads and writes go straight through
 * to it.
 */
@Suppress("RemoveExplicitSuperQualifier")
internal class MusicPlayerActivityOnNewIntent1(receiver: MusicPlayerActivity) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as MusicPlayerActivity).model
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MusicPlayerActivity::class.java)
    }

    override fun getName(): String {
        return "model"
    }

    override fun getSignature(): String {
        return "getModel()Lcom/velsarix/musicplayer/allformat/videoplayer/model/MusicModel;"
    }

    /**
     * Any value that is not a MusicModel, null included, fails this cast.
     */
    override fun set(value: Any?) {
        (this.receiver as MusicPlayerActivity).model = (value as MusicModel)
    }
}
