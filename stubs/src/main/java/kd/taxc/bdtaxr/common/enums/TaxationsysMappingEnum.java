// Replacement of the base tax module: the taxation systems a tax-main record (tctb_tax_main.taxationsys) belongs to.
package kd.taxc.bdtaxr.common.enums;

/** Ids chosen here: 1 for the Chinese taxation system. */
public enum TaxationsysMappingEnum {
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
