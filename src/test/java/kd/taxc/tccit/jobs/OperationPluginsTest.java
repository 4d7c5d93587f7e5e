package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Job 11: the tax books' save and delete operation plug-ins, run by the bills' save and the
 * list's delete.
 */
public class OperationPluginsTest {

    /**
     * The report is read by JSON paths; where a path matches several values they are joined with
     * spaces in document order, so "false true" means the first save was refused and the second
     * passed.
     */
    @Test
    public void saveChecksAndDeleteLog() {
        Map<String, Object> r = runWithoutError("jobs/operation-plugins.json");
        // other deductions: bill 700 already has project 500 in 2024, so a second 2024 bill with it
        // is refused; with project 600 it is saved
        assertEquals("已存在相同优惠项目，请修改。", at(r, "$.forms[0].messages[*].text"));
        // The order of the results follows the order of the saves in the script: refused with
        // project 500, then saved with 600.
        assertEquals("false true", at(r, "$.forms[0].messages[*].success"));
        assertEquals("600", at(r, "$.store.saved.tccit_other_deductions[0].entryentity[0].project.number"));
        // real-estate bill: row 1 with both amounts 0 is refused; filled in, FC-002 is saved;
        // FC-003 takes the name of FC-001 under another number and is refused
        assertEquals("销售未完工开发产品特定业务台账\n第1行：销售未完工产品的收入、实际发生的税金及附加数据不能为空，请录入\t\n",
                at(r, "$.forms[1].messages[*].text"));
        assertEquals("false true", at(r, "$.forms[1].messages[*].success"));
        assertEquals("同一房产项目名称下已存在不同房产项目编号，请核对信息。", at(r, "$.forms[2].messages[*].text"));
        assertEquals("FC-002", at(r, "$.store.saved.tccit_spec_bus_real_dev[*].itemno"));
        // the list deletes the two selected rows and logs each, the third stays listed
        assertEquals("601 602", at(r, "$.store.deleted.tccit_tax_acce_diff"));
        assertEquals("组织为总机构,资产编码为ZC-001,资产名称为机床的台账删除成功 组织为总机构,资产编码为ZC-002,资产名称为货车的台账删除成功",
                at(r, "$.store.saved.bos_operationlog[*].opdescription"));
        // Only the unselected row is left in the list after the delete.
        assertEquals("603", at(r, "$.forms[3].controls.billlistap.rows"));
    }

    @Test
    public void otherDeductionsRefuseOneProjectTwiceInALedger() {
        Map<String, Object> r = runWithoutError("jobs/operation-other-deductions.json");
        // project 600 on both rows is refused; with 500 on row 2 the ledger is saved
        assertEquals("已存在相同优惠项目，请修改。", at(r, "$.forms[0].messages[0].text"));
        // The first save, with 600 on both rows, is refused; the second, with row 2 changed to
        // 500, is saved.
        assertEquals("false true", at(r, "$.forms[0].messages[*].success"));
        assertEquals("600 500", at(r, "$.store.saved.tccit_other_deductions[0].entryentity[*].project.number"));
    }
}
