/*
 * Describes one page image of a book: its source, MIME type, size, sort position, preview and skip
 * flags, and its viewports with the index of the current one. It can be passed through an Android
 * Parcel, and writeToParcel and CREATOR must keep the same field order.
 */
package com.altevan.digital.net.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import kotlinx.parcelize.parcelableCreator

data class BookPage (
	var srcImage : String,
	private var mimeType : String,
	var width : Int,
	var height : Int,
	private var sortOrder : Int,
	var currentViewportIndex : Int,
	private var isPreview : Boolean = false,
	private var isSkip : Boolean = false,
	var viewports : List<Viewport>
) : Parcelable, Serializable {
	override fun describeContents() = 0

	/**
	 * Each Boolean is written as an int, 1 or 0. Viewports go as a count followed by each entry,
	 * so the reader knows how many Viewport records to read back.
	 */
	override fun writeToParcel(out : Parcel, flags : Int) {
		out.writeString(srcImage)
		out.writeString(mimeType)
		out.writeInt(width)
		out.writeInt(height)
		out.writeInt(sortOrder)
		out.writeInt(currentViewportIndex)
		out.writeInt(if (isPreview) 1 else 0)
		out.writeInt(if (isSkip) 1 else 0)
		out.writeInt(viewports.size)
		viewports.forEach { it.writeToParcel(out, flags) }
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<BookPage> {
			override fun newArray(size : Int) : Array<BookPage?> {
				return arrayOfNulls(size)
			}

			// The two `readString()!!` calls throw if a null string was written. List(n) reads
			// exactly n viewports; for example, a count of 2 reads two Viewport records, and a
			// count of 0 gives an empty list.
			override fun createFromParcel(parcel : Parcel) : BookPage? {
				return BookPage(
					srcImage = parcel.readString()!!,
					mimeType = parcel.readString()!!,
					width = parcel.readInt(),
					height = parcel.readInt(),
					sortOrder = parcel.readInt(),
					currentViewportIndex = parcel.readInt(),
					isPreview = parcel.readInt() != 0,
					isSkip = parcel.readInt() != 0,
					viewports = List(parcel.readInt()) { parcelableCreator<Viewport>().createFromParcel(parcel) }
				)
			}
		}
	}
}
