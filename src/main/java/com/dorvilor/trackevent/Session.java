/*
 * Holds one session's id, creation time, end time, index and sequence number, and is serializable
 * by Java and by Gson, which uses the annotated names for id and creation date.
 */
package com.dorvilor.trackevent;

import com.google.gson.annotations.SerializedName;
import com.dorvilor.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class Session implements Serializable {

    private static final long serialVersionUID = -5056561995671282268L;

    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("createdDate")
    private long createdDate;

    /**
     * Zero or below means no end time; getEndDateText then returns null.
     */
    private long endDate = 0;

    private int sequence = 1;

    public Session() {
    }

    /**
     * Stamps creation with the current epoch milliseconds, while the no-argument constructor
     * leaves createdDate at 0.
     */
    public Session(String sessionId) {
        this.sessionId = sessionId;
        this.createdDate = System.currentTimeMillis();
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final long getCreatedDate() {
        return createdDate;
    }

    public final void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String toString() {
        return "Session ID: " + sessionId;
    }

    public final long getEndDate() {
        return endDate;
    }

    public final String getEndDateText() {
        String endDateText = null;
        if (endDate > 0) {
            endDateText = DateUtils.format(new Date(endDate));
        }
        return endDateText;
    }

    /**
     * Returns the sequence as decimal text, "1" for a session whose sequence was never set.
     */
    public final String getSequenceText() {
        return sequence + "";
    }

    public final void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
