/*
 * Batch import plugin for branch tax-share bills that only updates existing bills matched by id.
 * save rejects the whole batch unless the import type is "override". Otherwise each row is
 * validated: its org must resolve to a tax main record, a bill must exist for that tax org and
 * period, the period must be the first day of a year, salary must not be negative, and the bill
 * must not belong to a non-participating head office. Rows that collect any message are logged as
 * failed and removed. Rows are stamped with source, status, operator and time before super.save
 * runs.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class BranchShareImportPlugin extends BatchImportPlugin {

    private static Log logger = LogFactory.getLog(BranchShareImportPlugin.class);

    private static final String ENTITY_NAME = "tccit_branch_share_bill";

    /**
     * 税款所属期
     */
    private static final String PERIOD = "period";

    /**
     * 纳税组织
     */
    private static final String ORG = "org";


    /**
     * 本月（季）实际对应收入
     */
    private static final String INCOME = "income";

    /**
     * 本月（季）实际对应工资薪金支出
     */
    private static final String SALARY = "salary";

    /**
     * 本月（季）拥有所有资产
     */
    private static final String ASSET = "asset";
    /**
     * 组织编码
     */
    private static final String NUMBER = "number";

    /**
     * Maps a field key to its negative-amount message; only salary has an entry, which is the one
     * key passed to checkAmount.
     */
    private final Map<String, String> AMOUNT_CHECK = new HashMap() {
        {
            put(SALARY,
                    ResManager.loadKDString("职工薪酬：金额不可为负数", "BranchShareImportPlugin_1", "taxc-tccit"));
        }
    };


    @Override
    public String getDefaultImportType() {
        // The default import type is the same "override" value that save insists on.
        return "override";
    }

    @Override
    public String getDefaultKeyFields() {
        return "id";
    }


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        // Any other import type fails the batch before any row is read.
        if (!option.get("importtype").toString().equals("override")) {
            return mockResult(ResManager.loadKDString("不允许添加新数据，请选择更新已有数据。", "BranchShareImportPlugin_3", "taxc-tccit"));
        }
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data, message);
            // A non-blank message fails the row at its start index and removes it from rowdatas,
            // so super.save never sees it.
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                it.remove();
            }
            // 数据来源：导入
            data.getData().put("datasource","3");
            // 数据状态
            data.getData().put("datastatus","1");
            // 操作人和操作时间
            RequestContext context = RequestContext.get();
            data.getData().put("operator",context.getUserName());
            // The operate time is stored as a formatted string, not a Date.
            data.getData().put("operatetime",DateUtils.formatHMS(new Date()));
        }
        return super.save(rowdatas, logger);
    }

    private void validBillData(ImportBillData data, StringBuilder message) {
        // A null row or one with empty data is not checked and stays in the batch.
        if (data == null || CollectionUtils.isEmpty(data.getData())) {
            return;
        }
        //校验纳税组织、所属期是否存在，不存在则不能导入
        checkOrgAndPeriod(data, message);
        //非负校验
        checkAmount(data, message, SALARY);
    }

    /**
     * 对数据进行非负校验
     *
     * @param data
     * @param message
     * @param key
     */
    private void checkAmount(ImportBillData data, StringBuilder message, String key) {
        BigDecimal amount = data.getData().getBigDecimal(key);
        // An empty salary cell has no amount to compare, so only present amounts are checked.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
            appendMsg(message, AMOUNT_CHECK.get(key));
        }

        // The tax main lookup is repeated here; a failed or empty lookup returns quietly because
        // checkOrgAndPeriod has already reported it.
        Date period = data.getData().getDate(PERIOD);
        JSONObject org = data.getData().getJSONObject(ORG);
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }
        DynamicObject taxMain = result.getData();
        // 查询税款分摊数据
        QFilter orgFilter = new QFilter("org", QCP.equals, taxMain.getLong("taxorg.id"));
        QFilter periodFilter = new QFilter(PERIOD, QCP.equals, period);
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY_NAME,"billstatus,declaration,participation", new QFilter[]{orgFilter, periodFilter});
        if (obj == null) {
            return;
        }
        // 总机构无需引入数据
        if ("2".equals(obj.getString("declaration")) && "false".equals(obj.getString("participation"))) {
            appendMsg(message, String.format(
                    ResManager.loadKDString("税务组织%s为总机构，无需引入数据", "BranchShareImportPlugin_4", "taxc-tccit"),
                    org.get(NUMBER)));
        }
    }

    /**
     * 校验组织及所属期
     *
     * @param data
     * @param message
     */
    private void checkOrgAndPeriod(ImportBillData data, StringBuilder message) {
        JSONObject org = data.getData().getJSONObject(ORG);
        Date period = data.getData().getDate(PERIOD);
        // The org's number from the imported org JSON is used to look up the tax main record, and
        // a failed lookup adds the service's own message.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        if (!result.isSuccess()) {
            appendMsg(message, result.getMessage());
            return;
        }
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            appendMsg(message, String.format(
                    ResManager.loadKDString("税务组织数据不存在,编码%s", "BranchShareImportPlugin_5", "taxc-tccit"), org.get(NUMBER)));
            return;
        }
        DynamicObject taxMain = result.getData();
        // 查询税款分摊数据
        QFilter orgFilter = new QFilter("org", QCP.equals, taxMain.getLong("taxorg.id"));
        QFilter periodFilter = new QFilter(PERIOD, QCP.equals, period);
        // A missing bill adds a message but the period check still runs, so one row can collect
        // several reasons.
        if (!QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{orgFilter,  periodFilter})) {
            appendMsg(message,
                    String.format(ResManager.loadKDString("税务组织%1$s，所属税期%2$s，在分支机构税款分摊因素台账中不存在，请先查询台账生成组织和税期数据",
                            "BranchShareImportPlugin_6","taxc-tccit"), org.get(NUMBER), period));
        }
        // The period must equal the first date of its own year; any other day of that year fails.
        if (!period.equals(DateUtils.getFirstDateOfYear(period))) {
            appendMsg(message, ResManager.loadKDString("请填列每年的1月1日", "BranchShareImportPlugin_7", "taxc-tccit"));
        }
    }


    private static void appendMsg(StringBuilder errors, String msg) {
        // Each message ends with a newline, so several reasons join into one log text.
        errors.append(msg).append("\n");
    }

    //模拟一个错误，导入失败
    private ApiResult mockResult(String resultData) {
        // A failed result carrying only the message, so nothing from the batch is saved.
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }
}
