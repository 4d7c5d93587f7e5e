// Replacement of the base tax module: the tax types of declarations, with their base tax category ids.
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public enum DeclareTaxType {
    /** Corporate income tax. */
    QYSDS(BaseTaxCategory.QYSDS);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
