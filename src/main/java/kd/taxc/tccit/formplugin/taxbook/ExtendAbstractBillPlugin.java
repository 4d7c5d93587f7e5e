package kd.taxc.tccit.formplugin.taxbook;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class ExtendAbstractBillPlugin extends AbstractBillPlugIn {
}
