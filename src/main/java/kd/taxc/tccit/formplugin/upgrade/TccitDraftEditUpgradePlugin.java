/*
 * Copies every row of t_tccit_dkynssde_ajust into t_tccit_adjust_detail as a manually entered
 * adjustment detail. The rule id, entry type, title, item name, tax org and explanation are fixed
 * values. beforeExecuteSqlWithResult calls update and then reads the upgradeFailed field that
 * update sets. A rerun is detected only by an exception message containing "already exists", which
 * is reported with a success flag.
 */
package kd.taxc.tccit.formplugin.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class TccitDraftEditUpgradePlugin implements IUpgradeService {

    private boolean upgradeFailed;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The already-upgraded case is reported as success in the log text; any other error marks
        // the result unsuccessful.
        result.setLog(ResManager.loadKDString(update(),"TccitDraftEditUpgradePlugin", "TccitDraftEditUpgradePlugin",new Object[0]));
        result.setSuccess(!upgradeFailed);
        return result;
    }

    /**
     * Public, so it can be called directly, but any caller of the result's success flag has to go
     * through beforeExecuteSqlWithResult.
     */
    public String update(){
        upgradeFailed = false;
        try {
            // There is no WHERE clause, so every source row is read and inserted on each run.
            String selectSql = "select fid,foriginal,fadjust,fresult,forgid,fskssqq,fskssqz,fajustnum from t_tccit_dkynssde_ajust";
            // The placeholders bind fid, then famount, fadjustamount and ftotalamount, then
            // forgid, fskssqq, fskssqz and fitemnumber. Everything else is a constant.
            String insertSql = "INSERT INTO t_tccit_adjust_detail(fid, fruleid, fentrytype, ftitlename, fitemname, famount, fadjustamount, ftotalamount, forgid, fskssqq, fskssqz, fitemnumber, ftaxorgid, fadjustexplain)" +
                    "VALUES(?, 0, 'bnxzdkdktze', '手工录入调整金额', ' ', ?, ?, ?, ?, ?, ?, ?, 0, ' ');";
            //fid,foriginal,fadjust,fresult,forgid,fskssqq,fskssqz,fajustnum
            List<Map<String, Object>> adjustData = DBUtils.query("taxc",selectSql);
            if (!CollectionUtils.isEmpty(adjustData)){
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : adjustData){
                    // fid
                    Object fid = row.get("FID");
                    // foriginal
                    Object foriginal = row.get("FORIGINAL");
                    // fadjust
                    Object fadjust = row.get("FADJUST");
                    // fresult
                    Object fresult = row.get("FRESULT");
                    // forgid
                    Object forgid = row.get("FORGID");
                    // fskssqq
                    Object fskssqq = row.get("FSKSSQQ");
                    // fskssqz
                    Object fskssqz = row.get("FSKSSQZ");
                    // fajustnum
                    Object fajustnum = row.get("FAJUSTNUM");
                    // Built by string concatenation. For example, 3 becomes "3_", and a null
                    // fajustnum becomes "null_".
                    String fitemnumber = fajustnum + "_";
                    // foriginal, fadjust and fresult fill famount, fadjustamount and ftotalamount
                    // in that order. The source fid is reused as the detail row's fid.
                    Object[] param = new Object[]{fid, foriginal,fadjust,fresult,forgid,fskssqq,fskssqz,fitemnumber};
                    paramList.add(param);
                }
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc",insertSql, paramList);
                }
            }
            return  ResManager.loadKDString("年报抵扣应纳税所得额底稿下钻数据升级完成","TccitDraftEditUpgradePlugin_0","taxc-tccit");
        }
        catch (Exception e){
            String localizedMessage = e.getLocalizedMessage();
            // Only this substring counts as "already upgraded". The flag stays false, so the
            // result reports success. A null message skips the check and is treated as a failure.
            if (localizedMessage != null && localizedMessage.contains("already exists")) {
                return ResManager.loadKDString("年报抵扣应纳税所得额底稿下钻数据已升级过无需再次升级","TccitDraftEditUpgradePlugin_1","taxc-tccit");
            }
            upgradeFailed = true;
            return localizedMessage;
        }
    }
}
