/*
 * Carries the outcome of reading a scanned code. The constructor stores rawCode and fills every
 * id, type and kind with -1, every string with an empty value and both flags with false, and later
 * code fills in the matched item or company.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class QRResult implements Serializable {
    public int itemType;
    public String itemIdentifier;
    public int itemId;
    public int rawCode;
    /**
     * Not set by the constructor, so it starts false along with resultValid.
     */
    public boolean hasResult;
    public String companyIdentifier;
    public BookTag resultItem;
    public int resultKind;
    public boolean resultValid;
    public String resultText;
    public int openType;
    public int companyId;

    public QRResult(int rawCode) {
        this.rawCode = rawCode;
        this.itemId = -1;
        this.itemType = -1;
        this.itemIdentifier = "";
        this.companyId = -1;
        this.companyIdentifier = "";
        this.openType = -1;
        this.resultText = "";
        this.resultKind = -1;
        this.resultItem = null;
        this.resultValid = false;
    }

    @Override
    public String toString() {
        // Prints only the item and company fields and openType; rawCode, the result fields and
        // both flags are left out.
        return "QRResult{itemId=" + this.itemId + ", itemType=" + this.itemType + ", itemIdentifier=\'" + this.itemIdentifier + '\'' + ", companyId=" + this.companyId + ", companyIdentifier=\'" + this.companyIdentifier + '\'' + ", openType=" + this.openType + '}';
    }
}
