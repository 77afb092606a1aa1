package com.velsarix.musicplayer.allformat.videoplayer

import com.velsarix.musicplayer.allformat.videoplayer.model.MusicModel
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("RemoveExplicitSuperQualifier")
internal class MusicPlayerActivityOnCreate21(receiver: MusicPlayerActivity) : MutablePropertyReference0(receiver) {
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

    override fun set(value: Any?) {
        (this.receiver as MusicPlayerActivity).model = (value as MusicModel)
    }
}
