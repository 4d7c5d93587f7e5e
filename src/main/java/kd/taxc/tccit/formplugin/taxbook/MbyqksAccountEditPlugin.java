/*
 * Keeps a loss-offset account bill's derived fields consistent while it is edited and blocks
 * saving bad offset years. ljmbzcksje is the sum of the entry rows' mbzcksje, jydmbje is lossmoney
 * plus ljmbzcksje, and ksdqnd is the happenyear year plus yjjznx. Every entry's mbnd must fall
 * between the happenyear and ksdqnd years; this is checked when the values change, again before
 * Save, and the totals are rebuilt after the deleteentry1 operation. The ljmbzcksje branch in
 * propertyChanged covers the value the mbzcksje branch sets.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MbyqksAccountEditPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    private static final String LOSS_QIYE_TYPE = "lossqiyetype";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only lossqiyetype gets this F7 listener, so beforeF7Select fires just for that field.
        BasedataEdit lossqiyetype = this.getView().getControl(LOSS_QIYE_TYPE);
        lossqiyetype.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        if (LOSS_QIYE_TYPE.equals(key)) {
            // Sets the caption of the lookup dialog opened for the loss enterprise type.
            event.getFormShowParameter().setCustomParam("caption", ResManager.loadKDString("亏损企业类型", "MbyqksAccountEditPlugin_0", "taxc-tccit", new Object[0]));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("mbzcksje".equals(name)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Resums every row, not just the changed one, so the total stays right whichever row
            // is edited.
            BigDecimal amount = entryentity.stream().map(s -> s.getBigDecimal("mbzcksje")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("ljmbzcksje", amount);
        }
        // Only the first change in the set is read; a null new value stops all later branches, but
        // the mbzcksje total above has already run.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if ("ljmbzcksje".equals(name)) {
            Object lossmoney = this.getModel().getValue("lossmoney");
            if (lossmoney != null) {
                // For example, lossmoney -500 and a new ljmbzcksje of 200 give jydmbje -300.
                this.getModel().setValue("jydmbje", ((BigDecimal) lossmoney).add((BigDecimal) newValue));
            }
        }
        if ("lossmoney".equals(name)) {
            BigDecimal ljmbzcksje = (BigDecimal) this.getModel().getValue("ljmbzcksje");
            if (ljmbzcksje != null) {
                this.getModel().setValue("jydmbje", ljmbzcksje.add((BigDecimal) newValue));
            }
        }
        if ("happenyear".equals(name)) {
            Object yjjznx = this.getModel().getValue("yjjznx");
            if (yjjznx != null) {
                // 发生年度加上向后弥补年限
                int yearOfDate = DateUtils.getYearOfDate((Date) newValue);
                // For example, happenyear 2020 and yjjznx 5 give 2025, stored through the "yyyy"
                // parse as the start of 2025.
                int result = yearOfDate + (Integer) yjjznx;
                this.getModel().setValue("ksdqnd", DateUtils.stringToDate(result + "", "yyyy"));
            }
        }
        if ("yjjznx".equals(name)) {
            Object happenyear = this.getModel().getValue("happenyear");
            if (happenyear != null) {
                // 发生年度加上向后弥补年限
                int result = (Integer) newValue + DateUtils.getYearOfDate((Date) happenyear);
                this.getModel().setValue("ksdqnd", DateUtils.stringToDate(result + "", "yyyy"));
            }
        }
        if ("mbnd".equals(name)) {
            // Checks just the edited row against the current bounds.
            validateMbnd(newValue, this.getModel().getValue("happenyear"), this.getModel().getValue("ksdqnd"));
        }
        // A change to either bound rechecks every row, and each failing row shows its own
        // notification.
        if ("happenyear".equals(name) || "ksdqnd".equals(name)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            Object happenyear = this.getModel().getValue("happenyear");
            Object ksdqnd = this.getModel().getValue("ksdqnd");
            for (DynamicObject object : entryEntity) {
                validateMbnd(object.getDate("mbnd"), happenyear, ksdqnd);
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save is cancelled at the first row that fails; later rows are not checked.
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            Object happenyear = this.getModel().getValue("happenyear");
            Object ksdqnd = this.getModel().getValue("ksdqnd");
            for (DynamicObject object : entryEntity) {
                if (!validateMbnd(object.getDate("mbnd"), happenyear, ksdqnd)) {
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deleteentry1".equals(operateKey)) {
            // Row deletion does not trigger propertyChanged on mbzcksje, so the total and the
            // balance are recomputed here. A missing lossmoney counts as zero.
            BigDecimal lossmoney = Optional.ofNullable((BigDecimal) this.getModel().getValue("lossmoney")).orElseGet(() -> BigDecimal.ZERO);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            BigDecimal mbzcksje = entryentity.stream().map(s -> s.getBigDecimal("mbzcksje")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("ljmbzcksje", mbzcksje);
            this.getModel().setValue("jydmbje", lossmoney.add(mbzcksje));
        }
    }

    /**
     * Compares by year only, since mbnd and both bounds are reduced to January 1. It returns true
     * when mbnd is null or in range, and the happenyear check comes first, so at most one message
     * shows. For example, happenyear 2020, ksdqnd 2025 and mbnd 2026-06-01 become 2026-01-01
     * against 2025-01-01 and fail. The message starts with the billno and ": " when a bill number
     * exists.
     */
    private boolean validateMbnd(Object mbnd, Object happenyear, Object ksdqnd) {
        if (mbnd != null) {
            mbnd = DateUtils.getFirstDateOfYear((Date) mbnd);
            String msg = "";
            String billno = StringUtil.isNotEmpty((String) this.getModel().getValue("billno")) ? this.getModel().getValue("billno") + ": " : "";
            if (happenyear != null && ((Date) mbnd).compareTo(DateUtils.getFirstDateOfYear((Date) happenyear)) < 0) {
                msg = String.format(ResManager.loadKDString("%s弥补亏损年度应不早于亏损的发生年度", "MbyqksAccountEditPlugin_1",
                        "taxc-tccit", new Object[]{}), billno);
            } else if (ksdqnd != null && ((Date) mbnd).compareTo(DateUtils.getFirstDateOfYear((Date) ksdqnd)) > 0) {
                msg = String.format(ResManager.loadKDString("%s弥补年度应不晚于亏损到期年度", "MbyqksAccountEditPlugin_2",
                        "taxc-tccit", new Object[]{}), billno);
            }
            if (StringUtil.isNotEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                return false;
            }
        }
        return true;
    }

}
