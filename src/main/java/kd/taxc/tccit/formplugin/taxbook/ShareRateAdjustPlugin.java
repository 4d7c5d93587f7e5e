/*
 * Dialog that adjusts the share rate of one branch share bill: on open it shows the rate and
 * calculated rate the caller passed, and on OK it saves the typed rate to the bill whose id the
 * caller passed, sums the rates of the usable bills in the same scheme and tax year, hands that
 * sum back to the parent and closes.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 分配比例调整弹出框插件
 */
public class ShareRateAdjustPlugin extends AbstractFormPlugin {

    /**
     * 实体编码
     */
    private static final String ENTITY_NAME = "tccit_branch_share_bill";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click would never see the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The list passes the bill's current rate and its calculated rate.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.getModel().setValue("sharerate", fsp.getCustomParam("sharerate"));
        this.getModel().setValue("initsharerate", fsp.getCustomParam("initsharerate"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // 保存调整后的分配比例
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("id"), ENTITY_NAME);
            bill.set("sharerate", this.getModel().getValue("sharerate"));
            // Saved before the query below so the sum already includes the adjusted rate.
            SaveServiceHelper.update(bill);
            // The sum covers the usable bills of the bill's scheme in the tax year of its period,
            // as BranchSharePlugin.checkShareRate sums them; the list checks it against 1.
            Date period = bill.getDate("period");
            // Covers the whole calendar year of the bill's period; a period in June 2024 gives
            // 2024-01-01 to 2024-12-31.
            QFilter periodFilter = new QFilter("period", ">=", DateUtils.getFirstDateOfYear(period)).and("period", "<=", DateUtils.getLastDateOfYear1(period));
            QFilter usableFilter = new QFilter("usable", "=", "1");
            QFilter sumschemeFilter = new QFilter("sumscheme", "=", bill.getDynamicObject("sumscheme").getLong("id"));
            DynamicObjectCollection rateList = QueryServiceHelper.query(ENTITY_NAME, "sharerate", new QFilter[]{sumschemeFilter, periodFilter, usableFilter});
            // Starts from zero, so no matching bills return 0; rates 0.4 and 0.6 return 1.
            BigDecimal sumrate = rateList.stream().map(r -> r.getBigDecimal("sharerate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Returned before the view closes so the parent gets the sum.
            this.getView().returnDataToParent(sumrate);
            this.getView().close();
        }
    }
}
