/*
 * Records a reading position for an item: page, time, a private sequence number and a done flag.
 * equals and hashCode use page, time, sequence and the item, but not progressDone, so marking a
 * position done does not change its identity.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class Progress implements Serializable {
    public int progressPage;
    public long progressTime;
    /**
     * Written only by the constructor; no code shown reads it outside equals and hashCode.
     */
    private int progressSeq;
    public BaseItem progressItem;
    public boolean progressDone;

    public Progress(int progressPage, long progressTime,
                    int progressSeq, BaseItem progressItem,
                    boolean progressDone) {

        this.progressPage = progressPage;
        this.progressTime = progressTime;
        this.progressSeq = progressSeq;
        this.progressItem = progressItem;
        this.progressDone = progressDone;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Progress progress = (Progress) object;
            if (this.progressPage == progress.progressPage && this.progressTime == progress.progressTime
                    && this.progressSeq == progress.progressSeq) {
                // Delegates to the item's own equals, which for BookItem or Series compares fields
                // and for a plain BaseItem compares references.
                result = this.progressItem != null ? this.progressItem.equals(progress.progressItem)
                        : progress.progressItem == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Starts from the item's hash, or 0 for a null item, then adds page, the folded time and
        // the sequence.
        int result = this.progressItem != null ? this.progressItem.hashCode() : 0;
        result = result * 31 + this.progressPage;
        result = result * 31 + (int) (this.progressTime ^ this.progressTime >>> 32);
        result = result * 31 + this.progressSeq;
        return result;
    }
}
