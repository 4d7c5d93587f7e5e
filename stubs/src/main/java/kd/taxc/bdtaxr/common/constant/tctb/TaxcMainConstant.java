// Replacement of the base tax module: codes used on tax-main records.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {
    /** The tax type code of enterprise income tax on a tax-main record's category rows. */
    public static final String TAXTYPE_QYSDS = "qysds";
}
