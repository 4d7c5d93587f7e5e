// Replacement of the base tax module: ids of the base tax categories (tax kinds).
package kd.taxc.bdtaxr.common.constant;

/** The id of enterprise income tax among the tax categories; chosen here, the same id as the tax kind id of enterprise income tax elsewhere in this module. */
public class BaseTaxCategory {
    public static final Long QYSDS = 2L;
}
