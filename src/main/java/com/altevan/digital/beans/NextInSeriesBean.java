/*
 * Mutable holder pairing a book UUID with a profile URL; its string form is just the UUID, which
 * is null until set.
 */
package com.altevan.digital.beans;

public class NextInSeriesBean {

	private String mBookUuid;
	private String mProfileUrl;

	public String toString() {
		return getBookUuid();
	}

	public String getBookUuid() {
		return mBookUuid;
	}

	public void setBookUuid(String bookUuid) {
		this.mBookUuid = bookUuid;
	}

	public String getProfileUrl() {
		return mProfileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.mProfileUrl = profileUrl;
	}

}
