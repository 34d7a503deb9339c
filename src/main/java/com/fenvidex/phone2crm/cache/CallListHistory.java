/*
 * Holds a group label together with its list of ContactListInfo entries and makes the pair
 * Parcelable, so it can be passed through an Android Parcel; writeToParcel writes the label and
 * then the list, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.fenvidex.phone2crm.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvidex.phone2crm.structure.ContactListInfo;

import java.util.ArrayList;
import java.util.List;

public class CallListHistory implements Parcelable {

    private String groupName; //название группировки/дата, счет
    private List<ContactListInfo> contactListInfo; //детали групп

    public CallListHistory(List<ContactListInfo> contactListInfo, String name) {
        this.contactListInfo = contactListInfo;
        groupName = name;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the list is rebuilt as a
     * new ArrayList, and its items are loaded with ContactListInfo's class loader.
     */
    public CallListHistory(Parcel in) {
        groupName = in.readString();
        contactListInfo = new ArrayList<ContactListInfo>();
        in.readList(contactListInfo, ContactListInfo.class.getClassLoader());
    }

    public List<ContactListInfo> getContactListInfo() {
        return contactListInfo;
    }

    public void setContactListInfo(List<ContactListInfo> contactListInfo) {
        this.contactListInfo = contactListInfo;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public static final Parcelable.Creator<CallListHistory> CREATOR
            = new Parcelable.Creator<CallListHistory>() {
        public CallListHistory createFromParcel(Parcel in) {
            return new CallListHistory(in);
        }

        public CallListHistory[] newArray(int size) {
            return new CallListHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        // Each list element must be a type Parcel.writeList can marshal, or this call throws at
        // runtime.
        dest.writeList(contactListInfo);
    }
}
