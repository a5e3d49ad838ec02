/*
 * A publisher's name and uuid, passed through a Parcel as two strings in that order.
 */
package com.altevan.digital.net.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class Publisher(
	private val name : String,
	private val uuid : String
) : Parcelable, Serializable {
	override fun describeContents() = 0

	override fun writeToParcel(out : Parcel, flags : Int) {
		out.writeString(name)
		out.writeString(uuid)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<Publisher> {
			override fun newArray(size : Int) : Array<Publisher?> {
				return arrayOfNulls(size)
			}

			// Both strings are asserted non-null, so a parcel holding null for either throws
			// NullPointerException.
			override fun createFromParcel(parcel : Parcel) : Publisher? {
				return Publisher(
					name = parcel.readString()!!,
					uuid = parcel.readString()!!
				)
			}
		}
	}
}
