package com.mileren.di.processor.models.aggregate;

import com.mileren.di.processor.models.task.OpDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups OpDocs under one transaction id with a last-modified time. Equality and hash cover all
 * three fields, so changing the list or time changes hashCode; don't mutate an instance while it
 * is a key in a hash-based collection.
 */
public class OpDocListWithTimestamp {
    private List<OpDoc> opDocList = new ArrayList<>();
    private String transactionId;
    private long lastModified;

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

    /**
     * Returns the live list, not a copy, so callers can add OpDocs in place.
     */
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
        // A subclass can override canEqual to refuse base instances, which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        if (this.getLastModified() != other.getLastModified()) return false;
        final Object this$opDocList = this.getOpDocList();
        final Object other$opDocList = other.getOpDocList();
        if (this$opDocList == null ? other$opDocList != null : !this$opDocList.equals(other$opDocList)) return false;
        final Object this$transactionId = this.getTransactionId();
        final Object other$transactionId = other.getTransactionId();
        if (this$transactionId == null ? other$transactionId != null : !this$transactionId.equals(other$transactionId))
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
        final long $lastModified = this.getLastModified();
        // Folds the long into an int by XORing its halves. For example, 0x100000001 gives 1 ^ 1 =
        // 0.
        result = result * PRIME + (int) ($lastModified >>> 32 ^ $lastModified);
        final Object $opDocList = this.getOpDocList();
        result = result * PRIME + ($opDocList == null ? 43 : $opDocList.hashCode());
        final Object $transactionId = this.getTransactionId();
        result = result * PRIME + ($transactionId == null ? 43 : $transactionId.hashCode());
        return result;
    }
}
