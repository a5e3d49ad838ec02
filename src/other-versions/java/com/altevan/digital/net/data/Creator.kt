/*
 * A person credited with a role, with an optional book uuid and sort order that the setters can
 * change after construction. It travels through a Parcel as four strings in declaration order, but
 * only name and role go into ContentValues.
 */
package com.altevan.digital.net.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Creator(
	private val name : String,
	private val role : String,
	@SerializedName(value = "creator_book_uuid") private var creatorBookUuid : String?,
	@SerializedName(value = "sort_order") private var sortOrder : String?
) : Parcelable, Serializable {
	fun setCreatorBookUuid(creatorBookUuid : String?) {
		this.creatorBookUuid = creatorBookUuid
	}

	fun setSortOrder(sortOrder : String?) {
		this.sortOrder = sortOrder
	}

	/**
	 * Only name and role are put; creatorBookUuid and sortOrder are not stored in the row.
	 */
	fun toContentValues() : ContentValues {
		val mValues = ContentValues()

		mValues.put("name", name)
		mValues.put("role", role)

		return mValues
	}

	override fun describeContents() = 0

	override fun writeToParcel(out : Parcel, flags : Int) {
		out.writeString(name)
		out.writeString(role)
		out.writeString(creatorBookUuid)
		out.writeString(sortOrder)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<Creator> {
			override fun newArray(size : Int) : Array<Creator?> {
				return arrayOfNulls(size)
			}

			// name and role are read with `!!`, so a null in either slot throws
			// NullPointerException; the last two may be null.
			override fun createFromParcel(parcel : Parcel) : Creator? {
				return Creator(
					name = parcel.readString()!!,
					role = parcel.readString()!!,
					creatorBookUuid = parcel.readString(),
					sortOrder = parcel.readString()
				)
			}
		}
	}
}
