/*
 * Wraps one history row so it can be parcelled between components. The ContactInfo is written as a
 * JSON string and rebuilt with ContactInfo.getContactInfoWithStr; the photo URI and the marked
 * flag follow it.
 */
package com.fenvidex.phone2crm.structure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a history page: the call or message (its ContactInfo), the contact's photo and whether
 * the row is marked. ContactInfo is not Parcelable, so it travels as its JSON.
 */
public class ContactListInfo implements Parcelable {
    public ContactInfo contactInfo;
    public String photoUri;
    public boolean marked;

    public ContactListInfo(ContactInfo contactInfo, String photoUri, boolean marked) {
        this.contactInfo = contactInfo;
        this.photoUri = photoUri;
        this.marked = marked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null contactInfo is written as a null string, and getContactInfoWithStr receives that
        // null on the way back.
        dest.writeString(contactInfo == null ? null : contactInfo.getJson().toString());
        dest.writeString(photoUri);
        dest.writeInt(marked ? 1 : 0);
    }

    public static final Parcelable.Creator<ContactListInfo> CREATOR = new Parcelable.Creator<ContactListInfo>() {
        public ContactListInfo createFromParcel(Parcel in) {
            // Reads must follow the write order: contact JSON, photo URI, then marked as 1 or 0.
            return new ContactListInfo(ContactInfo.getContactInfoWithStr(in.readString()), in.readString(), in.readInt() == 1);
        }

        public ContactListInfo[] newArray(int size) {
            return new ContactListInfo[size];
        }
    };
}
