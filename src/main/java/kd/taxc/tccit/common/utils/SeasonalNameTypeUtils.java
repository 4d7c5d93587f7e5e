/*
 * Builds three lookup tables that map declaration row numbers to localized row labels: one for
 * branch rows, one for the head-office sheet and one for the assessed-collection sheet. Keys are
 * strings such as "6a", "12(1)" or "19(2)". Each label is loaded through ResManager.loadKDString
 * with a resource key and the "taxc-tccit" project, so the text follows the current language. All
 * maps are filled in the private constructor, and getInstance returns a new object on each call,
 * so each caller gets its own maps. The two Jt getters rewrite some entries in place and return
 * the same map objects as the plain getters, so on one instance the order of calls decides which
 * wording a caller sees.
 */
package kd.taxc.tccit.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 获取对应的名称以及类型
 *
 */
public class SeasonalNameTypeUtils {
    /**
     * Branch row labels keyed "1" to "5"; getJtBranchNameMap overwrites keys "2" and "5" in this
     * same map.
     */
    private Map<String, String> branchNameMap;
    /**
     * Head-office sheet labels, including sub-rows such as "6a" and "19(1)"; getJtHeadNameMap
     * overwrites seven of these keys in place.
     */
    private Map<String, String> headNameMap;
    /**
     * Assessed-collection labels keyed "1" to "14"; no method here changes them after
     * construction.
     */
    private Map<String, String> hdzsNameMap;
    private SeasonalNameTypeUtils() {
        // The sizes given to HashMap are only starting capacities, and the maps grow as needed, so
        // adding rows here needs no change to them.
        branchNameMap = new HashMap<>(16);
        headNameMap = new HashMap<>(32);
        hdzsNameMap = new HashMap<>(16);
        //分支机构
        //固定行
        branchNameMap.put("1", ResManager.loadKDString("分支机构本期分摊比例", "SeasonalNameTypeUtils_0", "taxc-tccit",
                new Object[0]));
        branchNameMap.put("2", ResManager.loadKDString("分支机构本期应补（退）所得税额", "SeasonalNameTypeUtils_1", "taxc-tccit",
                new Object[0]));
        // The label holds a newline followed by an indented note, so it shows as two lines
        // wherever the newline is honoured.
        branchNameMap.put("3", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减征幅度(%)\n" +
                " 注：当减征幅度为100%时即为免征", "SeasonalNameTypeUtils_2", "taxc-tccit",
                new Object[0]));
        branchNameMap.put("4", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减免税额", "SeasonalNameTypeUtils_3", "taxc-tccit",
                new Object[0]));
        branchNameMap.put("5", ResManager.loadKDString("实际应补（退）所得税额", "SeasonalNameTypeUtils_4", "taxc-tccit",
                new Object[0]));
        //列表（行）
        headNameMap.put("1", ResManager.loadKDString("营业收入", "SeasonalNameTypeUtils_5", "taxc-tccit",
                new Object[0]));
        headNameMap.put("2", ResManager.loadKDString("营业成本", "SeasonalNameTypeUtils_6", "taxc-tccit",
                new Object[0]));
        headNameMap.put("3", ResManager.loadKDString("利润总额", "SeasonalNameTypeUtils_7", "taxc-tccit",
                new Object[0]));
        headNameMap.put("4", ResManager.loadKDString("加：特定业务计算的应纳税所得额", "SeasonalNameTypeUtils_8", "taxc-tccit",
                new Object[0]));
        headNameMap.put("5", ResManager.loadKDString("减：不征税收入", "SeasonalNameTypeUtils_9", "taxc-tccit",
                new Object[0]));
        headNameMap.put("6", ResManager.loadKDString("减：免税收入、减计收入、所得减免等优惠金额", "SeasonalNameTypeUtils_10", "taxc-tccit",
                new Object[0]));
        // Sub-keys such as "6a" to "6e(3)" are plain strings and HashMap keeps no order, so a
        // caller that lists rows in sheet order must sort the keys itself.
        headNameMap.put("6a", ResManager.loadKDString("免税收入", "SeasonalNameTypeUtils_11", "taxc-tccit",
                new Object[0]));
        headNameMap.put("6b", ResManager.loadKDString("减计收入", "SeasonalNameTypeUtils_12", "taxc-tccit",
                new Object[0]));
        headNameMap.put("6c", ResManager.loadKDString("所得减免", "SeasonalNameTypeUtils_13", "taxc-tccit",
                new Object[0]));
        headNameMap.put("6d", ResManager.loadKDString("技术转让所得减免", "SeasonalNameTypeUtils_14", "taxc-tccit",
                new Object[0]));
        headNameMap.put("7", ResManager.loadKDString("减：资产加速折旧、摊销（扣除）调减额", "SeasonalNameTypeUtils_15", "taxc-tccit",
                new Object[0]));
        headNameMap.put("8", ResManager.loadKDString("减：弥补以前年度亏损", "SeasonalNameTypeUtils_16", "taxc-tccit",
                new Object[0]));
        headNameMap.put("9", ResManager.loadKDString("实际利润额", "SeasonalNameTypeUtils_17", "taxc-tccit",
                new Object[0]));
        headNameMap.put("10", ResManager.loadKDString("税率(25%)", "SeasonalNameTypeUtils_18", "taxc-tccit",
                new Object[0]));
        headNameMap.put("11", ResManager.loadKDString("应纳所得税额", "SeasonalNameTypeUtils_19", "taxc-tccit",
                new Object[0]));
        headNameMap.put("12", ResManager.loadKDString("减：减免所得税额", "SeasonalNameTypeUtils_20", "taxc-tccit",
                new Object[0]));
        headNameMap.put("12(1)", ResManager.loadKDString("符合条件的小型微利企业减免企业所得税", "SeasonalNameTypeUtils_21", "taxc-tccit",
                new Object[0]));
        headNameMap.put("13", ResManager.loadKDString("减：实际已缴纳所得税额", "SeasonalNameTypeUtils_22", "taxc-tccit",
                new Object[0]));
        headNameMap.put("14", ResManager.loadKDString("减：特定业务预缴（征）所得税额", "SeasonalNameTypeUtils_23", "taxc-tccit",
                new Object[0]));
        headNameMap.put("15", ResManager.loadKDString("本期应补（退）所得税额", "SeasonalNameTypeUtils_24", "taxc-tccit",
                new Object[0]));
        // The formula in the label names keys "17", "18" and "19" of this same map; this class
        // only stores the text and does no arithmetic.
        headNameMap.put("16", ResManager.loadKDString("总机构本期分摊应补（退）所得税额（17+18+19）", "SeasonalNameTypeUtils_25", "taxc-tccit",
                new Object[0]));
        headNameMap.put("17", ResManager.loadKDString("其中：总机构分摊应补（退）所得税额（15×总机构分摊比例）", "SeasonalNameTypeUtils_26", "taxc-tccit",
                new Object[0]));
        headNameMap.put("17(1)", ResManager.loadKDString("总机构分摊比例", "SeasonalNameTypeUtils_27", "taxc-tccit",
                new Object[0]));
        headNameMap.put("18", ResManager.loadKDString("财政集中分配应补（退）所得税额（15×财政集中分配比例）", "SeasonalNameTypeUtils_28", "taxc-tccit",
                new Object[0]));
        headNameMap.put("18(1)", ResManager.loadKDString("财政集中分配比例", "SeasonalNameTypeUtils_29", "taxc-tccit",
                new Object[0]));
        headNameMap.put("19", ResManager.loadKDString("总机构具有主体生产经营职能的部门分摊所得税额（15×19（1）×19（2））", "SeasonalNameTypeUtils_30", "taxc-tccit",
                new Object[0]));
        headNameMap.put("19(1)", ResManager.loadKDString("其中：（1）全部分支机构分配比例", "SeasonalNameTypeUtils_31", "taxc-tccit",
                new Object[0]));
        // The leading tab and spaces in the text indent this line beneath "19(1)" when it is
        // displayed.
        headNameMap.put("19(2)", ResManager.loadKDString("\t   （2）总机构具有主体生产经营职能部门分摊比例", "SeasonalNameTypeUtils_32", "taxc-tccit",
                new Object[0]));
        // The "6e" group is put after "19(2)", but in a HashMap the order of the puts has no
        // effect on lookup.
        headNameMap.put("6e", ResManager.loadKDString("加计扣除", "SeasonalNameTypeUtils_33", "taxc-tccit",
                new Object[0]));

        headNameMap.put("6e(1)", ResManager.loadKDString("开发新技术、新产品、新工艺发生的研究开发费用加计扣除", "SeasonalNameTypeUtils_34", "taxc-tccit",
                new Object[0]));

        headNameMap.put("6e(2)", ResManager.loadKDString("企业为获得创新性、创意性、突破性的产品进行创意设计活动而发生的相关费用加计扣除", "SeasonalNameTypeUtils_35", "taxc-tccit",
                new Object[0]));

        headNameMap.put("6e(3)", ResManager.loadKDString("科技型中小企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除", "SeasonalNameTypeUtils_36", "taxc-tccit",
                new Object[0]));

        headNameMap.put("20", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减征幅度\n" +
                " 注：当减征幅度为100%时即为免征", "SeasonalNameTypeUtils_37", "taxc-tccit",
                new Object[0]));
        // Keys "21" and "22" reuse resource keys SeasonalNameTypeUtils_3 and _4 from branch rows
        // "4" and "5", and hdzs rows "13" and "14" reuse them too, so editing those resources
        // changes all three tables.
        headNameMap.put("21", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减免税额", "SeasonalNameTypeUtils_3", "taxc-tccit",
                new Object[0]));
        headNameMap.put("22", ResManager.loadKDString("实际应补（退）所得税额", "SeasonalNameTypeUtils_4", "taxc-tccit",
                new Object[0]));
        //核定征收
        hdzsNameMap.put("1", ResManager.loadKDString("收入总额", "SeasonalNameTypeUtils_38", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("2", ResManager.loadKDString("不征税收入", "SeasonalNameTypeUtils_39", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("3", ResManager.loadKDString("免税收入", "SeasonalNameTypeUtils_11", "taxc-tccit",
                new Object[0]));
        // The doubled backslash in the literal yields a single backslash character in the label,
        // placed between its two parts.
        hdzsNameMap.put("4", ResManager.loadKDString("应税收入额（1-2-3）\\成本费用总额", "SeasonalNameTypeUtils_40", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("5", ResManager.loadKDString("税务机关核定的应税所得率（%）", "SeasonalNameTypeUtils_41", "taxc-tccit",
                new Object[0]));
        // Here too the literal gives one backslash, before the bracketed second formula.
        hdzsNameMap.put("6", ResManager.loadKDString("应纳税所得额（第4×5行）\\[第4行÷（1-第5行）×第5行]", "SeasonalNameTypeUtils_42", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("7", ResManager.loadKDString("税率（25%）", "SeasonalNameTypeUtils_43", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("8", ResManager.loadKDString("应纳所得税额（6×7）", "SeasonalNameTypeUtils_44", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("9", ResManager.loadKDString("减：符合条件的小型微利企业减免企业所得税", "SeasonalNameTypeUtils_45", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("10", ResManager.loadKDString("减：实际已缴纳所得税额", "SeasonalNameTypeUtils_22", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("11", ResManager.loadKDString("本期应补（退）所得税额（8-9-10）", "SeasonalNameTypeUtils_46", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("12", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减征幅度\n" +
                " 注：当减征幅度为100%时即为免征", "SeasonalNameTypeUtils_37", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("13", ResManager.loadKDString("民族自治地区企业所得税地方分享部分减免税额", "SeasonalNameTypeUtils_3", "taxc-tccit",
                new Object[0]));
        hdzsNameMap.put("14", ResManager.loadKDString("实际应补（退）所得税额", "SeasonalNameTypeUtils_4", "taxc-tccit",
                new Object[0]));
    }


    /**
     * Returns the live map, not a copy, so a caller's changes, and any earlier getJtBranchNameMap
     * call on this instance, show up for later callers.
     */
    public Map<String, String> getBranchNameMap() {
        return branchNameMap;
    }

    /**
     * Returns the live map; after getJtHeadNameMap has run on this instance it holds the accrual
     * labels.
     */
    public Map<String, String> getHeadNameMap() {
        return headNameMap;
    }

    /**
     * 核定征收
     * @return 核定征收名称集合
     */
    public Map<String, String> getHdzsNameMap() {
        // Returns the live map; its entries are set only in the constructor.
        return hdzsNameMap;
    }



    /**
     * Every call runs the constructor again and reloads all labels into new maps, so changes that
     * the Jt getters make on one instance never reach another.
     */
    public static SeasonalNameTypeUtils getInstance(){
        return new SeasonalNameTypeUtils();
    }

    /**
     * 获取计提头名称集合
     * @return 计提头名称集合
     */
    public Map<String, String> getJtHeadNameMap() {
        // Overwrites keys "11", "13", "15", "16", "17", "18" and "22" with accrual wording, and
        // all other keys keep the payable wording. For example, after
        // getInstance().getJtHeadNameMap(), get("15") gives the accrual label while get("14") is
        // unchanged. Repeat calls write the same values, but this instance cannot get back its
        // plain wording.
        headNameMap.put("11", ResManager.loadKDString("应计提所得税额", "SeasonalNameTypeUtils_47", "taxc-tccit",
                new Object[0]));
        headNameMap.put("13", ResManager.loadKDString("减：实际已计提所得税额", "SeasonalNameTypeUtils_48", "taxc-tccit",
                new Object[0]));
        headNameMap.put("15", ResManager.loadKDString("本期应计提所得税额", "SeasonalNameTypeUtils_49", "taxc-tccit",
                new Object[0]));
        headNameMap.put("16", ResManager.loadKDString("总机构本期分摊应计提所得税额（17+18+19）", "SeasonalNameTypeUtils_50", "taxc-tccit",
                new Object[0]));
        headNameMap.put("17", ResManager.loadKDString("其中：总机构分摊应计提所得税额（15×总机构分摊比例）", "SeasonalNameTypeUtils_51", "taxc-tccit",
                new Object[0]));
        headNameMap.put("18", ResManager.loadKDString("财政集中分配应计提所得税额（15×财政集中分配比例）", "SeasonalNameTypeUtils_52", "taxc-tccit",
                new Object[0]));
        headNameMap.put("22", ResManager.loadKDString("实际应计提所得税额", "SeasonalNameTypeUtils_53", "taxc-tccit",
                new Object[0]));
        // Returns the same object that getHeadNameMap returns, now holding the accrual labels.
        return headNameMap;
    }

    /**
     * 获取计提分支信息名称
     * @return 分支信息名称集合
     */
    public Map<String, String> getJtBranchNameMap() {
        // Only keys "2" and "5" change; rows "1", "3" and "4" keep their text.
        branchNameMap.put("2", ResManager.loadKDString("分支机构本期应计提税额", "SeasonalNameTypeUtils_54", "taxc-tccit",
                new Object[0]));
        // Resource key SeasonalNameTypeUtils_53 is also used for head key "22" in
        // getJtHeadNameMap, so both rows show the same text.
        branchNameMap.put("5", ResManager.loadKDString("实际应计提所得税额", "SeasonalNameTypeUtils_53", "taxc-tccit",
                new Object[0]));
        return branchNameMap;
    }
}
