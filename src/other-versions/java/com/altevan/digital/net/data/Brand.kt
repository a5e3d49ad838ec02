/*
 * A brand that groups Series children, filled from JSON under the Gson names shown, stored as
 * ContentValues rows, and passed through a Parcel. The three book counts are not passed in. Each
 * is summed from the children on first read and then kept in its backing field.
 */
package com.altevan.digital.net.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Brand(
	override val uuid : String?,
	override val name : String?,
	@SerializedName(value = "cover_image") override val coverImage : String?,
	override val typePath : String = "brands",
	@SerializedName(value = "series") override var children : List<Series>?,
	@SerializedName(value = "sort_key") val sortKey : String?,
	var etag : String?,
	@SerializedName(value = "owned_books_count") var ownedBooksCount : Int = 0
) : Stack, Parcelable {
	// The counts are summed from the series once and then kept in the backing field
	var booksCount : Int = 0
		get() {
			// A stored value of zero or less means the count is not yet computed. For example,
			// series holding 3 and 4 books give 7, which later reads return directly. If children
			// is null or empty, the stored value is returned unchanged, and if the sum is 0, it is
			// computed again on every read.
			if (field <= 0) {
				val children = this.children
				if (!children.isNullOrEmpty()) {
					for (child in children) field += child.countBooks()
					return field
				}
			}
			return field
		}
		private set

	var freeBooksCount : Int = 0
		get() {
			// Same lazy sum as booksCount, using each series' countFreeBooks.
			if (field <= 0) {
				val children = this.children
				if (!children.isNullOrEmpty()) {
					for (child in children) field += child.countFreeBooks()
					return field
				}
			}
			return field
		}
		private set

	var newBooksCount : Int = 0
		get() {
			// Same lazy sum as booksCount, using each series' countNewBooks.
			if (field <= 0) {
				val children = this.children
				if (!children.isNullOrEmpty()) {
					for (child in children) field += child.countNewBooks()
					return field
				}
			}
			return field
		}
		private set

	override fun describeContents() = 0

	/**
	 * sort_key falls back to name when absent. Cover image and etag are left out when null instead
	 * of being stored as null. Each count goes in only when positive, and reading it here can
	 * trigger the sum from the children.
	 */
	fun toContentValues() : ContentValues {
		val contentValues = ContentValues()

		contentValues.put("brand_uuid", uuid)
		contentValues.put("brand_name", name)
		contentValues.put("brand_sort_key", sortKey ?: name)
		coverImage?.let { contentValues.put("brand_cover_image", it) }
		etag?.let { contentValues.put("brand_etag", etag) }

		if (booksCount > 0) contentValues.put("brand_books_count", booksCount)
		if (freeBooksCount > 0) contentValues.put("brand_free_books_count", freeBooksCount)
		if (newBooksCount > 0) contentValues.put("brand_new_books_count", newBooksCount)
		if (ownedBooksCount > 0) contentValues.put("brand_owned_books_count", ownedBooksCount)

		return contentValues
	}

	/**
	 * A null children list is written as a 0 flag; otherwise a 1 flag is followed by the size and
	 * each series. The derived counts are not written, because the copy recomputes them from its
	 * children.
	 */
	override fun writeToParcel(out : Parcel, flags : Int) {
		out.writeString(uuid)
		out.writeString(name)
		out.writeString(coverImage)
		out.writeString(typePath)
		val children = this.children
		if (children == null) {
			out.writeInt(0)
		} else {
			out.writeInt(1)
			out.writeInt(children.size)
			children.forEach { it.writeToParcel(out, flags) }
		}
		out.writeString(sortKey)
		out.writeString(etag)
		out.writeInt(ownedBooksCount)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<Brand> {
			override fun newArray(size : Int) : Array<Brand?> {
				return arrayOfNulls(size)
			}

			// Reads in the same order as writeToParcel. typePath is asserted non-null and throws
			// if a null was written. children stays null when the flag is 0.
			override fun createFromParcel(parcel : Parcel) : Brand? {
				return Brand(
					uuid = parcel.readString(),
					name = parcel.readString(),
					coverImage = parcel.readString(),
					typePath = parcel.readString()!!,
					children =
					if (parcel.readInt() == 0) null else {
						List(parcel.readInt()) { Series.CREATOR.createFromParcel(parcel) }
					},
					sortKey = parcel.readString(),
					etag = parcel.readString(),
					ownedBooksCount = parcel.readInt()
				)
			}
		}
	}
}
