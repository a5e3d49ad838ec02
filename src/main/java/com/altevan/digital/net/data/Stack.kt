/*
 * Shared contract for parcelable, serializable nodes with an id, type path, optional cover and
 * children.
 */
package com.altevan.digital.net.data

import android.os.Parcelable
import java.io.Serializable

interface Stack : Parcelable, Serializable {
    val uuid: String
    val name: String?
    val typePath: String
    val coverImage: String?
    val children: List<*>?
}
