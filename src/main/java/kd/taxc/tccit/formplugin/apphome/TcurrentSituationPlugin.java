/*
 * When this form opens inside a parent view, it takes the org id from the parent's page cache and
 * asks DeadlineService whether the org files by quarter or by month. It then picks the last
 * finished period and the one before it. refreshSituationLabel finds each period's filing id in
 * tcvat_nsrxx and reads chosen columns from the matching tccit_qysds_zb row. Based on the declare
 * company type, it fills the labels "sfl", "depre_amount11" and "depre_amount111". A missing
 * filing or row counts as zero, and a label is set only when its value is zero or more; otherwise
 * it keeps its old text.
 */
package kd.taxc.tccit.formplugin.apphome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DeadlineService;

/**
 * 当前情况插件
 */
public class TcurrentSituationPlugin extends AbstractFormPlugin {
    private static final String INCOME = "income";
    private static final String TAXLIMIT = "taxlimit";
    private static final String YBTSDSE = "ybtsdse";
    private static final String FZJGBQFTYBTSDSE = "fzjgbqftybtsdse";
    private static final String BQFSE = "bqfse";
    private static final String MSSR = "mssr";
    private static final String GDZCJSZJKCTJE = "gdzcjszjkctje";
    private static final String SJLRE = "sjlre";
    private static final String YNSDSE = "ynsdse";
    private static final String JMSDSE = "jmsdse";
    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    private static final String QYSDS_ZB = "tccit_qysds_zb";
    private static final String PROFIT_SUMMARY = "tccit_profit_summary";
    private static final String SEASON = "season";
    private static final String MONTH = "month";

    /**
     * 监听createNewData的事件
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        //获取父页面
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            //获取组织id, 可能出现null的情况
            String orgId = pageCache.get("org") != null ? pageCache.get("org") : "0";

            // True selects quarterly periods and SEASON, false selects monthly periods and MONTH;
            // the matching string is later compared with the taxlimit column.
            Boolean isAjflag = DeadlineService.getDeadline(orgId);
            Date now = new Date();
            if (isAjflag) {
                //上一季时间
                Date lastSeason = DateUtils.addMonth(now, -3);
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(lastSeason);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);
                //上上一季时间
                Date ssSeason = DateUtils.addMonth(firstDateOfSeason, -3);
                Date ssFirstDateOfSeason = DateUtils.getFirstDateOfSeason(ssSeason);
                Date ssLastDateOfSeason = DateUtils.getLastDateOfSeason(ssSeason);
                // 查询申报企业类型
                String declareType = DeclareCompanyTypeService.getDeclareCompanyType(orgId, DateUtils.format(lastDateOfSeason));
                refreshSituationLabel(declareType, firstDateOfSeason, lastDateOfSeason, ssFirstDateOfSeason, ssLastDateOfSeason, orgId, SEASON);
            } else {
                //上一月时间
                Date lastMonth = DateUtils.addMonth(now, -1);
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(lastMonth);
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(lastMonth);
                //上上一月时间
                Date ssMonth = DateUtils.addMonth(firstDateOfMonth, -1);
                Date ssFirstDate = DateUtils.getFirstDateOfMonth(ssMonth);
                Date ssLastDate = DateUtils.getLastDateOfMonth(ssMonth);
                // 查询申报企业类型
                String declareType = DeclareCompanyTypeService.getDeclareCompanyType(orgId, DateUtils.format(lastDateOfMonth));
                refreshSituationLabel(declareType, firstDateOfMonth, lastDateOfMonth, ssFirstDate, ssLastDate, orgId, MONTH);
            }
        }
    }

    /**
     * 季/月申报更新控件
     *
     * @param declareType 申报企业类型
     * @param skssqq      所属期起
     * @param skssqz      所属期止
     * @param lastSkssqq  上期所属期起
     * @param lastSkssqz  上期所属期止
     * @param orgId       当前组织
     * @param type        季/月
     */
    private void refreshSituationLabel(String declareType, Date skssqq, Date skssqz, Date lastSkssqq, Date lastSkssqz, String orgId, String type) {
        // With a null type no label is touched, but the view is still refreshed.
        if (null != declareType) {
            //获取当前申报表的id字符串
            String sSbbid = getSbbidStr(skssqq, skssqz, orgId, type);
            // nowData is null when no filing id or no tccit_qysds_zb row exists;
            // getBigDecimalOrElseZero then turns each amount into zero.
            DynamicObject nowData = queryQysdsZb(sSbbid, YBTSDSE, FZJGBQFTYBTSDSE, MSSR, GDZCJSZJKCTJE, SJLRE, YNSDSE, JMSDSE);
            // Types 100, 210, 220 and 230 use ybtsdse and also show the change from the previous
            // period. Type 311 uses fzjgbqftybtsdse and leaves depre_amount111 alone. Type 312 and
            // any other type update nothing.
            switch (declareType) {
                case "100":
                case "210":
                case "220":
                case "230":
                    // 实缴率
                    refreshSflLabel(skssqq, skssqz, orgId, getBigDecimalOrElseZero(nowData, YBTSDSE));
                    //应纳所得税额
                    refreshDepreAmount11Label(getBigDecimalOrElseZero(nowData, YBTSDSE));
                    // 查询上期所属期
                    String sqSbbid = getSbbidStr(lastSkssqq, lastSkssqz, orgId, type);
                    // 显示当期与上期的差额
                    refreshDepreAmount111Label(sqSbbid, nowData);
                    break;
                case "311":
                    refreshSflLabel(skssqq, skssqz, orgId, getBigDecimalOrElseZero(nowData, FZJGBQFTYBTSDSE));
                    //应纳所得税额
                    refreshDepreAmount11Label(getBigDecimalOrElseZero(nowData, FZJGBQFTYBTSDSE));
                    break;
                case "312":
                default:
                    break;
            }
        }
        // Runs on every path, so label text set above reaches the page.
        this.getView().updateView();
    }

    /**
     * 更新实缴率控件
     *
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param orgId  组织
     */
    private void refreshSflLabel(Date skssqq, Date skssqz, String orgId, BigDecimal yb) {

        // Only the first income row whose period lies between skssqq and the day-end of skssqz is
        // read; further matching rows are not added.
        DynamicObjectCollection bqfse = QueryServiceHelper.query(PROFIT_SUMMARY, BQFSE,
                new QFilter[]{new QFilter("type", "=", INCOME),
                        new QFilter("skssqq", ">=", skssqq),
                        new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)), new QFilter("org", "=", Long.parseLong(orgId))});
        BigDecimal bq = BigDecimal.ZERO;
        // 将未找到 本期发生额 默认为0
        if (bqfse != null && !bqfse.isEmpty()) {
            bq = bqfse.get(0).getBigDecimal(BQFSE);
        }
        BigDecimal sfl = BigDecimal.ZERO;
        // Example: yb 25,000 and bq 1,000,000 give 0.0250 at four places, times 100 gives 2.5000,
        // shown with pattern "0.00#" plus "%". When bq is zero or below, sfl stays 0.
        if (bq.compareTo(BigDecimal.ZERO) > 0) {
            sfl = yb.divide(bq, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
        }
        // A negative ratio, which comes from a negative yb, leaves the label's old text.
        if (sfl.compareTo(BigDecimal.ZERO) >= 0) {

            String sflStr = BigDecimalUtil.format(sfl, "0.00#") + "%";
            //实缴率
            Label sflLabel = this.getControl("sfl");
            sflLabel.setText(sflStr);
        }
    }

    /**
     * 更新应纳税所得额控件
     *
     * @param ybtsdse 应补(退)所得税额
     */
    private void refreshDepreAmount11Label(BigDecimal ybtsdse) {
        // Converts to units of ten thousand at two places: 123,456 becomes 12.3456, rounded half
        // up to 12.35. A negative result leaves the label unchanged.
        BigDecimal depreAmount11 = ybtsdse.divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_UP);
        String depreAmount11Str = BigDecimalUtil.format(depreAmount11, "0.00#");
        if (depreAmount11.compareTo(BigDecimal.ZERO) >= 0) {

            //应纳所得税额
            Label sflLabel = this.getControl("depre_amount11");
            sflLabel.setText(depreAmount11Str);
        }
    }

    /**
     * 更新当期与上期减免税额差额控件
     */
    private void refreshDepreAmount111Label(String sSbbid, DynamicObject nowData) {
        BigDecimal dqjmse = BigDecimal.ZERO;
        BigDecimal sqjmse = BigDecimal.ZERO;
        // 当期减免税额
        if (nowData != null) {
            // Current relief is (mssr + gdzcjszjkctje + sjlre) × 0.25 − ynsdse + jmsdse. Example:
            // (100,000 + 0 + 400,000) × 0.25 = 125,000, minus 120,000, plus 3,000 gives 8,000.
            dqjmse = nowData.getBigDecimal(MSSR).add(nowData.getBigDecimal(GDZCJSZJKCTJE))
                    .add(nowData.getBigDecimal(SJLRE)).multiply(BigDecimal.valueOf(0.25))
                    .subtract(nowData.getBigDecimal(YNSDSE)).add(nowData.getBigDecimal(JMSDSE));
        }

        // 上期减免税额根据id查询，若没有则为0。
        if (sSbbid != null) {
            // sSbbid here is the previous period's filing id, passed in by refreshSituationLabel.
            DynamicObject lastData = queryQysdsZb(sSbbid, MSSR, GDZCJSZJKCTJE, SJLRE, YNSDSE, JMSDSE);
            if (lastData != null) {
                sqjmse = lastData.getBigDecimal(MSSR).add(lastData.getBigDecimal(GDZCJSZJKCTJE))
                        .add(lastData.getBigDecimal(SJLRE)).multiply(BigDecimal.valueOf(0.25))
                        .subtract(lastData.getBigDecimal(YNSDSE)).add(lastData.getBigDecimal(JMSDSE));
            }

        }
        // Example: current 8,000 minus previous 5,000 is 3,000, giving 0.30 in ten-thousand units.
        // A drop below the previous period gives a negative value, which is not shown.
        BigDecimal depreAmount111 = dqjmse.subtract(sqjmse).divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_UP);
        if (depreAmount111.compareTo(BigDecimal.ZERO) >= 0) {
            String depreAmount111Str = BigDecimalUtil.format(depreAmount111, "0.00#");
            Label sflLabel = this.getControl("depre_amount111");
            sflLabel.setText(depreAmount111Str);
        }
    }

    /**
     * 根据组织和所属期获取报表id字符串
     *
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param orgId  组织
     * @return 申报表的id字符串
     */
    private String getSbbidStr(Date skssqq, Date skssqz, String orgId, String type) {
        String sSbbid = null;
        // Looks for a "qysdsjb" filing whose taxlimit matches season or month and whose period
        // lies inside the given range; only the first match's id is used.
        DynamicObjectCollection sbbid = QueryServiceHelper.query(TCVAT_NSRXX, "id",
                new QFilter[]{new QFilter(TAXLIMIT, "=", type),
                        new QFilter("type", "=", "qysdsjb"),
                        new QFilter("skssqq", ">=", skssqq),
                        new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)),
                        new QFilter("org", "=", Long.parseLong(orgId)),});
        // 报表id
        if (null != sbbid && !sbbid.isEmpty()) {
            sSbbid = String.valueOf(sbbid.get(0).getLong("id"));
        }
        // Null when no filing matches, which makes queryQysdsZb return null as well.
        return sSbbid;
    }

    /**
     * 查询纳税申报表
     *
     * @param sbbidStr     申报表的id字符串
     * @param queryColumns 需要查询的列
     */
    private DynamicObject queryQysdsZb(String sbbidStr, String... queryColumns) {
        if (sbbidStr != null) {
            // Joins the column names with commas, e.g. ("mssr", "jmsdse") gives "mssr,jmsdse".
            // With no names the result is null and no query runs.
            String selectFields = Stream.of(queryColumns)
                    .reduce((s1, s2) -> s1 + "," + s2).orElse(null);
            if (selectFields != null) {
                DynamicObjectCollection ybtsdse = QueryServiceHelper.query(QYSDS_ZB, selectFields,
                        new QFilter[]{new QFilter("sbbid", "=", sbbidStr)});
                if (ybtsdse != null && !ybtsdse.isEmpty()) {
                    // Only the first row with this sbbid is returned.
                    return ybtsdse.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Returns zero only when the whole object is absent; otherwise it returns the column value as
     * read.
     */
    private BigDecimal getBigDecimalOrElseZero(DynamicObject dyObj, String name) {
        BigDecimal bd = BigDecimal.ZERO;
        if (dyObj != null) {
            bd = dyObj.getBigDecimal(name);
        }
        return bd;
    }
}
