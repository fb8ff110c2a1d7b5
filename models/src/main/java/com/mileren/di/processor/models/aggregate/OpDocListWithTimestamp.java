/*
 * Holds a mutable list of OpDoc entries tagged with a transaction identifier and a long timestamp,
 * with equality based on all three field values. The list starts empty, and the getter returns it
 * directly, so callers can add to it in place. equals and hashCode use the same three fields, so
 * an instance should not be changed while it is held in a hash-based collection.
 */
package com.mileren.di.processor.models.aggregate;

import com.mileren.di.processor.models.task.OpDoc;

import java.util.ArrayList;
import java.util.List;

public class OpDocListWithTimestamp {
    /**
     * Starts empty rather than null, but setOpDocList can replace it with null, which equals and
     * hashCode both tolerate.
     */
    private List<OpDoc> opDocList = new ArrayList<>();
    private String transactionId;
    /**
     * Stays 0 until setLastModified is called; this class applies no unit or range.
     */
    private long lastModified;

    /**
     * Sets only the transaction id; the list stays empty and the timestamp stays 0.
     */
    public OpDocListWithTimestamp(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return "OpDocListWithTimestamp(" +
                "opDocList=" + getOpDocList() +
                ", transactionId=" + getTransactionId() +
                ", lastModified=" + getLastModified() +
                ")";
    }

    public List<OpDoc> getOpDocList() {
        return opDocList;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setOpDocList(List<OpDoc> opDocList) {
        this.opDocList = opDocList;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OpDocListWithTimestamp)) return false;
        final OpDocListWithTimestamp other = (OpDocListWithTimestamp) o;
        // Lets a subclass that overrides canEqual refuse equality with a base instance, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getLastModified() != other.getLastModified()) return false;
        final Object thisOpDocList = this.getOpDocList();
        final Object otherOpDocList = other.getOpDocList();
        if (thisOpDocList == null ? otherOpDocList != null : !thisOpDocList.equals(otherOpDocList)) return false;
        final Object thisTransactionId = this.getTransactionId();
        final Object otherTransactionId = other.getTransactionId();
        if (thisTransactionId == null ? otherTransactionId != null : !thisTransactionId.equals(otherTransactionId))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof OpDocListWithTimestamp;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long lastModifiedValue = this.getLastModified();
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, e.g. (1L <<
        // 32) | 1 hashes to 0.
        result = result * PRIME + (int) (lastModifiedValue >>> 32 ^ lastModifiedValue);
        final Object opDocListValue = this.getOpDocList();
        // A null field contributes the constant 43 instead of throwing.
        result = result * PRIME + (opDocListValue == null ? 43 : opDocListValue.hashCode());
        final Object transactionIdValue = this.getTransactionId();
        result = result * PRIME + (transactionIdValue == null ? 43 : transactionIdValue.hashCode());
        return result;
    }
}
