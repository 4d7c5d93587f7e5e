package kd.taxc.tccit.formplugin.taxbook;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the tax-book bill edit forms. Everything they call or override comes from the host's
 * bill plug-in base.
 */
public abstract class ExtendAbstractBillPlugin extends AbstractBillPlugIn {
}
