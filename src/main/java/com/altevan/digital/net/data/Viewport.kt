/*
 * Parcelable, serializable record of an external URL with a position, size and sort order;
 * position and size default to zero.
 */
package com.altevan.digital.net.data

import android.os.Parcelable
import java.io.Serializable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Viewport(
    val extUrl: String,
    var posX: Int = 0,
    var posY: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var sortOrder: Int,
) : Parcelable, Serializable
