/*
 * Wraps one history tab's list of CallListHistory day groups so it can go into a Bundle as a
 * Parcelable.
 */
package com.fenvidex.phone2crm.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The day groups of one history tab. The page and its tab share one instance (a Bundle keeps the
 * object itself within the process), so a reload by the page is seen by the tab.
 */
public class CallsList implements Parcelable {
    public List<CallListHistory> callListHistories;

    public CallsList(List<CallListHistory> callListHistories) {
        this.callListHistories = callListHistories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the list is written. createFromParcel must read it back in the same typed form with
        // CallListHistory.CREATOR, which gives a new list and a new CallsList.
        dest.writeTypedList(callListHistories);
    }

    public static final Parcelable.Creator<CallsList> CREATOR = new Parcelable.Creator<CallsList>() {
        public CallsList createFromParcel(Parcel in) {
            List<CallListHistory> list = new ArrayList<>();
            in.readTypedList(list, CallListHistory.CREATOR);
            return new CallsList(list);
        }

        public CallsList[] newArray(int size) {
            return new CallsList[size];
        }
    };
}
