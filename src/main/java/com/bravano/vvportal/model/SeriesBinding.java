/*
 * Links a Series to a position and a string key, with an extra flag. equals and hashCode use the
 * series, bindingIndex and bindingKey but not bindingFlag, and the series is compared deeply
 * through Series.equals.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class SeriesBinding implements Serializable {
    public int bindingFlag;
    public Series series;
    public int bindingIndex;
    public String bindingKey;

    public SeriesBinding(Series series, int bindingIndex, String bindingKey, int bindingFlag) {
        // The flag is stored first although it is the last parameter; the assignments are
        // independent, so their order has no effect.
        this.bindingFlag = bindingFlag;
        this.series = series;
        this.bindingIndex = bindingIndex;
        this.bindingKey = bindingKey;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && this.getClass() == object.getClass()) {
            SeriesBinding seriesBinding = (SeriesBinding) object;
            // The cheap index check runs before the deep Series comparison, which can walk the
            // whole book list.
            if (this.bindingIndex == seriesBinding.bindingIndex
                    && (this.series != null ? this.series.equals(seriesBinding.series) : seriesBinding.series == null)) {
                result = this.bindingKey != null ? this.bindingKey.equals(seriesBinding.bindingKey)
                        : seriesBinding.bindingKey == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Example: with a null series, bindingIndex 2 and a null key, the hash is 0*31+2 = 2, then
        // 2*31+0 = 62.
        int result = this.series != null ? this.series.hashCode() : 0;
        result = result * 31 + this.bindingIndex;
        result = result * 31 + (this.bindingKey != null ? this.bindingKey.hashCode() : 0);
        return result;
    }
}
