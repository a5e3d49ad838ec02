package com.altevan.digital.beans;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One creator of a book (name and role, e.g. "Writer"), read from the book manifest by Jackson.
 */
public class CreatorBean implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mRole;

    public CreatorBean() {
    }

    private CreatorBean(Parcel in) {
        mName = in.readString();
        mRole = in.readString();
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRole(String role) {
        mRole = role;
    }

    /**
     * Keys are the creators table's columns. The book uuid and sort order are added by
     * BookBean.getCreatorContentValues.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", mName);
        values.put("role", mRole);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mRole);
    }

    public static final Parcelable.Creator<CreatorBean> CREATOR = new Parcelable.Creator<CreatorBean>() {
        @Override
        public CreatorBean createFromParcel(Parcel source) {
            return new CreatorBean(source);
        }

        @Override
        public CreatorBean[] newArray(int size) {
            return new CreatorBean[size];
        }
    };
}
