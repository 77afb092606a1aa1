package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to allvideos, bound to one fragment; get and set read and write that
 * fragment's field directly.
 */
internal class AllVideosProperty(
    fragment: TrendingFragment,
) :
    MutablePropertyReference0(fragment) {
    override val name: String
        get() = "allvideos"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(TrendingFragment::class.java)

    override fun getSignature(): String = "getAllvideos()Ljava/util/ArrayList;"

    override fun get(): Any? = (receiver as TrendingFragment).allvideos

    /**
     * A value that is not an ArrayList throws ClassCastException; the element type is not checked.
     */
    override fun set(value: Any?) {
        (receiver as TrendingFragment).allvideos = value as ArrayList<VideoModel>
    }
}
