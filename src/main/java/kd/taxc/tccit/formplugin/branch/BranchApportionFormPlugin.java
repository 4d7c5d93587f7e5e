/*
 * Fills the branch tax apportionment form from the page's custom params "orgid", "skssqq" and
 * "skssqz". It reads one record through SbbQueryService.queryQysdsA109010Fz and, if one is found,
 * appends a single entryentity row with the branch's tax number, name, income, wages, total assets
 * and allocation ratio. afterBindData is overridden with an empty body.
 */
package kd.taxc.tccit.formplugin.branch;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.formplugin.account.AbstractAccountPlugin;

/**
 * 分支机构税款分摊功能
 */
public class BranchApportionFormPlugin extends AbstractAccountPlugin {

    // 根据页面参数初始化数据
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = (String)customParams.get("orgid");
        // Both period bounds arrive as strings and are parsed with DateUtils.stringToDate.
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        DynamicObject dynamicObject = querydynamicObjects(skssqq, skssqz, orgid);
        if (null != dynamicObject) {
            showDynamicObject(dynamicObject);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    private DynamicObject querydynamicObjects(Date skssqq, Date skssqz, String orgid) {
        return SbbQueryService.queryQysdsA109010Fz(skssqq, skssqz, orgid);
    }

    private void showDynamicObject(DynamicObject dynamicObject) {
        // Each field below is written to the newly created row's index, as strings read from the
        // record.
        int row = getModel().createNewEntryRow("entryentity");
        getModel().setValue("unifiedsocialcode", dynamicObject.getString("fzjgnsrsbh"), row);
        getModel().setValue("orgname", dynamicObject.getString("fzjgmc"), row);
        getModel().setValue("income", dynamicObject.getString("fzjgsrze"), row);
        getModel().setValue("emolument", dynamicObject.getString("fzjggzze"), row);
        getModel().setValue("totalassets", dynamicObject.getString("fzjgzcze"), row);
        getModel().setValue("rate", dynamicObject.getString("fpbl"), row);
    }
}
