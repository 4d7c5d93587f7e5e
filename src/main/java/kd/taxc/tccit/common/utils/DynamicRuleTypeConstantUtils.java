/*
 * Looks up which dynamic-year rule kinds apply to a report item. A static initializer fills nine
 * item-number maps, one per adjustment group, and registers each one in typeMap under a group
 * code. getRuleTypes picks the group map by that code and passes the item number to getItemList.
 * getItemList tries the exact key first, then progressively shorter keys ending in "*". Many keys
 * share one list instance. Both the rule lists and the panel array are returned as the stored
 * objects, so every caller sees the same instances.
 */
package kd.taxc.tccit.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;

/**
 * All state is static and is filled once in the static block during class initialization, so every
 * map is complete before getRuleTypes can run.
 */
public class DynamicRuleTypeConstantUtils {

    //纳税调整
    private static final Map<String, List<DynamicYearRuleEnum>> nstzMap = new LinkedHashMap<>();

    //视同销售
    private static final Map<String, List<DynamicYearRuleEnum>> stxsMap = new LinkedHashMap<>();


    //资产调整
    private static final Map<String, List<DynamicYearRuleEnum>> zctzMap = new LinkedHashMap<>();

    //收入调整
    private static final Map<String, List<DynamicYearRuleEnum>> srtzMap = new LinkedHashMap<>();

    //特殊事项调整
    private static final Map<String, List<DynamicYearRuleEnum>> tssxMap = new LinkedHashMap<>();

    /**
     * Registered as "other". Its keys 90101 and 90102 point to the same single-rule list that tssx
     * key 80104 uses.
     */
    private static final Map<String, List<DynamicYearRuleEnum>> otherMap = new LinkedHashMap<>();

    /**
     * Registered as "period". Its only key, "201*", is reached only through the wildcard fallback,
     * e.g. item "20101" becomes "201*".
     */
    private static final Map<String, List<DynamicYearRuleEnum>> periodMap = new LinkedHashMap<>();

    /**
     * Registered as "income". It shares its one rule list with periodMap, under key "101*".
     */
    private static final Map<String, List<DynamicYearRuleEnum>> incomeMap = new LinkedHashMap<>();
    // 税收优惠
    private static final Map<String, List<DynamicYearRuleEnum>> ssyhMap = new LinkedHashMap<>();

    /**
     * Maps a group code such as "ajust" or "ssyh" to one of the nine maps above. An unknown code
     * makes getRuleTypes return null.
     */
    private static final Map<String, Map<String, List<DynamicYearRuleEnum>>> typeMap = new LinkedHashMap<>();

    /**
     * getDynamicEntryPanel hands out this very array, so an element written by one caller is seen
     * by every later caller.
     */
    private static final String[] DYNAMIC_ENTRY_PANEL = new String[]{"advconap1", "advconap2", "advconap3", "advconap4",
            "advconap5", "advconap6", "advconap7", "advconap8", "advconap9"};

    static {
        // This one fixed-size list object serves every key it is put under, here and below,
        // including 3010901 and 3010902. A set on it changes the result for all of them, and add
        // or remove throws UnsupportedOperationException.
        List<DynamicYearRuleEnum> list = Arrays.asList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SJJERULE);

        //3010104  3010105  3010108  3010109
        nstzMap.put("3010104", list);
        nstzMap.put("3010105", list);
        nstzMap.put("3010108", list);
        nstzMap.put("3010109", list);

        // This key has no "*", so it matches only the item "30108" itself. For "3010801" the
        // fallback looks for "30108*", not "30108".
        nstzMap.put("30108", list);

        //3010106  3010107
        List<DynamicYearRuleEnum> edu = Arrays.asList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SJFSJERULE);
        nstzMap.put("3010106", edu);
        nstzMap.put("3010107", edu);

        List<DynamicYearRuleEnum> qtSalary = Arrays.asList(DynamicYearRuleEnum.ZZJERULE,
                DynamicYearRuleEnum.SJFSJERULE,
                DynamicYearRuleEnum.SSJERULE3);
        nstzMap.put("3010111", qtSalary);


        List<DynamicYearRuleEnum> interest = Arrays.asList(DynamicYearRuleEnum.ZMJTFJRJKRULE,
                DynamicYearRuleEnum.SJZFFJRJKRULE,
                DynamicYearRuleEnum.CGJRQYDKRULE,
                DynamicYearRuleEnum.TZWDWRULE,
                DynamicYearRuleEnum.ZBRHBKKCRULE,
                DynamicYearRuleEnum.QTBKKCRULE);
        nstzMap.put("30105", interest);
        //3010101, 3010102, 3010103, 3010110
        List<DynamicYearRuleEnum> value = Arrays.asList(DynamicYearRuleEnum.ZZJERULE,
                DynamicYearRuleEnum.SJJERULE,
                DynamicYearRuleEnum.BKSQLZJERULE);
        nstzMap.put("3010101", value);
        nstzMap.put("3010102", value);
        nstzMap.put("3010103", value);
        nstzMap.put("3010110", value);
        // These keys reuse list rather than value, so they get two rules instead of three.
        nstzMap.put("3010901", list);
        nstzMap.put("3010902", list);

        //30102
        nstzMap.put("30102", Arrays.asList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SWKJJERULE));
        //30103
        nstzMap.put("30103"
                , Arrays.asList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SWKJJERULE,
                        DynamicYearRuleEnum.BYXGXFRULE, DynamicYearRuleEnum.GJQTGXFRULE, DynamicYearRuleEnum.QTGLGXFRULE));
        //3010601
        nstzMap.put("3010601", Arrays.asList(DynamicYearRuleEnum.ZZJEQSRULE, DynamicYearRuleEnum.BYXKCJERULE, DynamicYearRuleEnum.BFSRJERULE, DynamicYearRuleEnum.TBJERULE));
        // 3010602 and 3010603 each get their own list with equal contents, so unlike the shared
        // lists above they are separate objects.
        nstzMap.put("3010602", Arrays.asList(DynamicYearRuleEnum.ZZJEQSRULE, DynamicYearRuleEnum.SSJEQSRULE));
        nstzMap.put("3010603", Arrays.asList(DynamicYearRuleEnum.ZZJEQSRULE, DynamicYearRuleEnum.SSJEQSRULE));
        nstzMap.put("30110", Arrays.asList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SSJERULE));


        //视同销售
        //501
        List<DynamicYearRuleEnum> dsale = Arrays.asList(DynamicYearRuleEnum.STXSSRRULE, DynamicYearRuleEnum.STXSCBRULE);
        // Two keys cover 501. The plain one matches only "501". The starred one matches items like
        // "50101", whose first cut gives "501*".
        stxsMap.put("501", dsale);
        stxsMap.put("501*", dsale);
        // This key is reached only by an exact lookup with this literal item number.
        stxsMap.put("dsale_default", dsale);

        //资产调整

        zctzMap.put("70101", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE));

        //70104、70105*
        zctzMap.put("70104", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE,DynamicYearRuleEnum.SSJERULE));
        // This key is starred, so "7010501" resolves here through the cut to "70105*". "70104"
        // matches only itself.
        zctzMap.put("70105*", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE,DynamicYearRuleEnum.SSJERULE));

        //7010201* - 7010205*
        List<DynamicYearRuleEnum> zjtx = Lists.newArrayList(DynamicYearRuleEnum.ZCZZYZKRULE,
                DynamicYearRuleEnum.BNZJTXZZJERULE,
                DynamicYearRuleEnum.LJZJTXZZJERULE,
                DynamicYearRuleEnum.ZCJSJCRULE,
                DynamicYearRuleEnum.BNSSZJTXZERULE,
                DynamicYearRuleEnum.LJSSZJTXJERULE);
        // Five keys share zjtx. Lists from Lists.newArrayList are mutable, so an add or remove on
        // a returned list shows up under all five keys.
        zctzMap.put("7010201*", zjtx);
        zctzMap.put("7010202*", zjtx);
        zctzMap.put("7010203*", zjtx);
        zctzMap.put("7010204*", zjtx);
        zctzMap.put("7010205*", zjtx);
		//加速折旧资产（行业）
		List<DynamicYearRuleEnum> zjjstx = Lists.newArrayList(DynamicYearRuleEnum.ZCZZYZKRULE,
				DynamicYearRuleEnum.BNZJTXZZJERULE,
				DynamicYearRuleEnum.LJZJTXZZJERULE,
				DynamicYearRuleEnum.ZCJSJCRULE,
				DynamicYearRuleEnum.BNJSZJTXJERULE,
				DynamicYearRuleEnum.BNXSJSZCRULE,
				DynamicYearRuleEnum.LJJSZJTXJERULE);
		// This is a separate list from zjtx. It shares zjtx's first four rules and then has three
		// others.
		zctzMap.put("7010206*", zjjstx);
        //7010304*、7010305*、 7010307*、 7010311、 7010312
        List<DynamicYearRuleEnum> one = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSSUMDEPRECIATERULE,
                DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE,
                DynamicYearRuleEnum.ASSETSRESERVEVERIFYRULE);

        // The exact keys 7010311 and 7010312 do not cover their children. For "701031101" the
        // fallback tries "7010311*", "70103*", "701*" and "7*", finds none and returns null.
        zctzMap.put("7010304*", one);
        zctzMap.put("7010305*", one);
        zctzMap.put("7010307*", one);
        zctzMap.put("7010311", one);
        zctzMap.put("7010312", one);

        //7010301
        List<DynamicYearRuleEnum> two = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE);
        zctzMap.put("7010301", two);

        //7010309*、7010310
        List<DynamicYearRuleEnum> two2 = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE,
                DynamicYearRuleEnum.ASSETSRESERVEVERIFYRULE);

        zctzMap.put("7010309*", two2);
        zctzMap.put("7010310", two2);

        //7010303*
        List<DynamicYearRuleEnum> three = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE,
                DynamicYearRuleEnum.ASSETSRESERVEVERIFYRULE);

        zctzMap.put("7010303*", three);

        // Same rules as three without its last one, ASSETSRESERVEVERIFYRULE.
        List<DynamicYearRuleEnum> three2 = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE);

        zctzMap.put("7010306*", three2);


        // 7010308*、7010302*
        List<DynamicYearRuleEnum> four = Lists.newArrayList(DynamicYearRuleEnum.ASSETSLOSSRULE,
                DynamicYearRuleEnum.ASSETSRESERVEVERIFYRULE,
                DynamicYearRuleEnum.ASSETSORIGINALRULE,
                DynamicYearRuleEnum.ASSETSDISPOSALINCOMERULE,
                DynamicYearRuleEnum.ASSETSDAMAGESINCOMERULE);
        // four holds the same rules as two2 in another order. The returned list keeps that order,
        // so 7010308* and 7010302* list ASSETSRESERVEVERIFYRULE second, while 7010309* and 7010310
        // list it last.
        zctzMap.put("7010308*", four);

        zctzMap.put("7010302*", four);

        //收入调整
        ArrayList<DynamicYearRuleEnum> value1 = Lists.newArrayList(DynamicYearRuleEnum.BNSSJERULE,
                DynamicYearRuleEnum.LJSSJERULE,
                DynamicYearRuleEnum.BNZZJERULE,
                DynamicYearRuleEnum.LJZZJERULE);
        //60104*
        List<DynamicYearRuleEnum> sstzzc = Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE,
                DynamicYearRuleEnum.SSJERULE);
        // value1 is shared by 60102* and 60101*. sstzzc is used only for 60104*.
        srtzMap.put("60102*", value1);
        //60103
        srtzMap.put("60103", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE,
                DynamicYearRuleEnum.SWKJJERULE));

        srtzMap.put("60101*", value1);
        srtzMap.put("60104*", sstzzc);
        //60107、80101
        List<DynamicYearRuleEnum> tssxList = Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SSJERULE);
        srtzMap.put("60105", Lists.newArrayList(DynamicYearRuleEnum.CQGQTZRULE, DynamicYearRuleEnum.JRZCCSTZRULE));
        // This single-element list is immutable, so any add, remove or set by a caller throws
        // UnsupportedOperationException.
        srtzMap.put("60106", Collections.singletonList(DynamicYearRuleEnum.ZZJERULE));

        srtzMap.put("60107", tssxList);

        //60108*
        ArrayList<DynamicYearRuleEnum> tzzcczsytz = Lists.newArrayList(DynamicYearRuleEnum.CJQRCZ, DynamicYearRuleEnum.SWQRCZ,
                DynamicYearRuleEnum.TZZCZMJZ, DynamicYearRuleEnum.TZZCJSJC);
        srtzMap.put("60108*", tzzcczsytz);


        //特殊事项调整
        List<DynamicYearRuleEnum> nstzRuleEnums = Collections.singletonList(DynamicYearRuleEnum.NSTZJERULE);
        // This is the same list object as srajust key 60107, so two groups return one instance.
        tssxMap.put("80101", tssxList);
        // nstzRuleEnums also backs the other-group keys 90101 and 90102.
        tssxMap.put("80104", nstzRuleEnums);
        tssxMap.put("8010501", Lists.newArrayList(DynamicYearRuleEnum.XSWSGCPSR, DynamicYearRuleEnum.XSWSGCPZWGCPQRXSSR, DynamicYearRuleEnum.XSWWGCPYJMLE, DynamicYearRuleEnum.ZHDXSWWGCPYJMLE));
        tssxMap.put("8010502", Lists.newArrayList(DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS, DynamicYearRuleEnum.ZHSJFSDYYSJJFJTDZZS));
        ArrayList<DynamicYearRuleEnum> tssx_jry = Lists.newArrayList(DynamicYearRuleEnum.SNM_DKSSZBJYE,DynamicYearRuleEnum.BNM_DKSSZBJYE);
        ArrayList<DynamicYearRuleEnum> tssx_zxqy = Lists.newArrayList(DynamicYearRuleEnum.SNM_DKZCYE,DynamicYearRuleEnum.BNM_DKZCYE,DynamicYearRuleEnum.SNM_ZYTQDKSSZBJDDKZCYE,DynamicYearRuleEnum.BNM_ZYTQDKSSZBJDDKZCYE);
        ArrayList<DynamicYearRuleEnum> tssx_xedk = Lists.newArrayList(DynamicYearRuleEnum.SNM_DKZCYE,DynamicYearRuleEnum.BNM_DKZCYE,DynamicYearRuleEnum.SNM_DKSSZBJYE,DynamicYearRuleEnum.BNM_DKSSZBJYE,DynamicYearRuleEnum.SNM_ZYTQDKSSZBJDDKZCYE,DynamicYearRuleEnum.BNM_ZYTQDKSSZBJDDKZCYE);
        tssxMap.put("801020101", tssx_jry);
        tssxMap.put("80102010101", tssx_zxqy);
        // This is the starred sibling of 80102010101. An item such as "8010201010201" (13
        // characters) reaches it by cutting two characters.
        tssxMap.put("80102010102*", tssx_zxqy);
        // tssx_xedk, shared by 801020102 and 801020103, contains every rule of tssx_zxqy and
        // tssx_jry.
        tssxMap.put("801020102", tssx_xedk);
        tssxMap.put("801020103", tssx_xedk);

        //其他
        otherMap.put("90101", nstzRuleEnums);
        otherMap.put("90102", nstzRuleEnums);

        List<DynamicYearRuleEnum> qyczjdynstz = Lists.newArrayList(DynamicYearRuleEnum.YBSWCLZZJERULE,
                DynamicYearRuleEnum.YBSWCLSSJERULE,
                DynamicYearRuleEnum.TSSWCLZZJERULE,
                DynamicYearRuleEnum.TSSWCLSSJERULE);
        // These five keys go into tssxMap even though they sit after the other-group entries, so
        // they resolve only under the "tssx" code. They all hold one list, so "8010301xx" and
        // "80103xx" get the same rules through either wildcard.
        tssxMap.put("80103*", qyczjdynstz);
        tssxMap.put("8010301*", qyczjdynstz);
        tssxMap.put("8010302*", qyczjdynstz);
        tssxMap.put("8010303*", qyczjdynstz);
        tssxMap.put("8010304*", qyczjdynstz);


        // One immutable list is shared by periodMap and incomeMap.
        List<DynamicYearRuleEnum> periodAndIncomeRules = Collections.singletonList(DynamicYearRuleEnum.PROFITRULE);

        periodMap.put("201*", periodAndIncomeRules);
        incomeMap.put("101*", periodAndIncomeRules);


        //纳税调整 3010401
        nstzMap.put("3010401", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE, DynamicYearRuleEnum.SJZCJE, DynamicYearRuleEnum.WQDHGPJ));

        // 3010402* covers child items through the fallback, while 3010403 is an exact key only,
        // although both carry the same single rule.
        nstzMap.put("3010402*", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE));
        //3010403 遵照 3010402规则
        nstzMap.put("3010403", Lists.newArrayList(DynamicYearRuleEnum.ZZJERULE));


        // 5*  6*
        ssyhMap.put("5*", Collections.singletonList(DynamicYearRuleEnum.ZZJERULE));
        // Single-digit wildcards end the fallback chain. "50101" tries "50101", then "501*", then
        // "5*". A two-character item such as "5x" gets no fallback at all, because the loop needs
        // the length to exceed the cut.
        ssyhMap.put("6*", Collections.singletonList(DynamicYearRuleEnum.ZZJERULE));
        //801* 本年新增可扣除固定资产加速折旧额
        ssyhMap.put("801*", Collections.singletonList(DynamicYearRuleEnum.BNXZDKDKTZE));
        //802*
        ssyhMap.put("802*", Lists.newArrayList(DynamicYearRuleEnum.BNCYXHHCTQY, DynamicYearRuleEnum.BNXZDKDKTZE));
        //9*
        ssyhMap.put("9*", Collections.singletonList(DynamicYearRuleEnum.BNYXDMDTZE));
        // 7030101

        ssyhMap.put("7030101", Arrays.asList(DynamicYearRuleEnum.ZJCSYFHDRYGZXJ,
                DynamicYearRuleEnum.ZJCSYFHDRYWXYJ,
                DynamicYearRuleEnum.WPYFRYDLWFY,
                DynamicYearRuleEnum.RYRGFY));

        //7030102
        ssyhMap.put("7030102", Arrays.asList(DynamicYearRuleEnum.YFHDZJXHCLFY,
                DynamicYearRuleEnum.YFHDZJXHRLFY,
                DynamicYearRuleEnum.YFHDZJXHDLFY,
                DynamicYearRuleEnum.YYZJSYHCPSZDMJ_GYZBKFJZZF,
                DynamicYearRuleEnum.YYBGCGDZCDYP_YJJYBCSSDGZF,
                DynamicYearRuleEnum.YYSZCPDJYF,
                DynamicYearRuleEnum.YYYFHDDYQ_SBDYXWH_TZ_JY_WXDFY,
                DynamicYearRuleEnum.TGJYZLFSZRDYYYFHDDYQ_SBZLF,
                DynamicYearRuleEnum.ZJTRFY));
        //7030103
        ssyhMap.put("7030103", Arrays.asList(DynamicYearRuleEnum.YYYFHDDYQDZJF,
                DynamicYearRuleEnum.YYYFHDDSBDZJF,
                DynamicYearRuleEnum.ZJFY));
        //7030104
        ssyhMap.put("7030104", Arrays.asList(DynamicYearRuleEnum.YYYFHDDRJDTXFY,
                DynamicYearRuleEnum.YYYFHDDZLQDTXFY,
                DynamicYearRuleEnum.YYYFHDDFZLJSDTXFY,
                DynamicYearRuleEnum.WXZCTX));

        //7030105
        ssyhMap.put("7030105", Arrays.asList(DynamicYearRuleEnum.XCPSJF,
                DynamicYearRuleEnum.XGYGCZDF,
                DynamicYearRuleEnum.XYYZDLCSYF,
                DynamicYearRuleEnum.KTKFJSDXCSYF,
                DynamicYearRuleEnum.XCPSJFHJ));

        //7030106
        ssyhMap.put("7030106", Arrays.asList(DynamicYearRuleEnum.JSTSZLF_ZLFYF_ZJZXF_GXKJYFBXF,
                DynamicYearRuleEnum.YFCGDJS_FX_PY_LZ_JD_PS_PG_YSFY,
                DynamicYearRuleEnum.ZSCQDSQF_ZCF_DLF,
                DynamicYearRuleEnum.ZGFLF_BCYLBXF_BCYLBXF,
                DynamicYearRuleEnum.CLF_HYF,
                DynamicYearRuleEnum.QTXGFYHE));
        //7030107
        ssyhMap.put("7030107", Collections.singletonList(DynamicYearRuleEnum.XETZHQTFY));

        // 70302 and 70303 are exact keys only. "7030201" tries "70302*", "703*" and "7*" and gets
        // null.
        ssyhMap.put("70302", Arrays.asList(DynamicYearRuleEnum.WTJNJGHGRJXYFHDSFSDFY,
                DynamicYearRuleEnum.WTJWJGYFFSDFY,
                DynamicYearRuleEnum.YXJJKCDJWJGYFFY,
                DynamicYearRuleEnum.WTJWGRYFFSDFY));

        ssyhMap.put("70303", Arrays.asList(DynamicYearRuleEnum.BNFYHJE,
                DynamicYearRuleEnum.BNZBHJE,
                DynamicYearRuleEnum.BNXCWXZCTXE,
                DynamicYearRuleEnum.YQNDXCWXZCBNTXE,
				DynamicYearRuleEnum.XKCDTSSR, DynamicYearRuleEnum.DNXSYFHDZJXCCPDYDCLBF));

        // Registration runs after all group maps are filled. These codes are the values
        // getRuleTypes accepts as type.
        typeMap.put("ajust", nstzMap);
        typeMap.put("dsale", stxsMap);
        typeMap.put("zcajust", zctzMap);
        typeMap.put("srajust", srtzMap);
        typeMap.put("tssx", tssxMap);
        typeMap.put("other", otherMap);
        typeMap.put("period", periodMap);
        typeMap.put("income", incomeMap);
        typeMap.put("ssyh", ssyhMap);
    }

    /**
     * Returns the stored rule list for the item in the given group. It returns null when
     * StringUtil.isEmpty reports the item number empty, when the group code is unknown, or when no
     * exact or wildcard key matches. Example: ("zcajust", "701020101") misses the exact key, then
     * finds "7010201*" and returns zjtx.
     */
    public static List<DynamicYearRuleEnum> getRuleTypes(String type, String itemNumber, String orgId) {
        if (StringUtil.isEmpty(itemNumber)) {
            return null;
        }
        // A null or unknown type reaches LinkedHashMap.get, which returns null for an absent key,
        // so it ends in the null return below.
        Map<String, List<DynamicYearRuleEnum>> stringMap = typeMap.get(type);
        if (stringMap != null) {
            List<DynamicYearRuleEnum> dynamicYearRuleEnums = getItemList(stringMap, itemNumber);
            return dynamicYearRuleEnums;

        }
        return null;
    }

    // Falls back to wildcard keys by cutting two more trailing characters each round, e.g. "7010201xx" -> "70102*"
    private static List<DynamicYearRuleEnum> getItemList(Map<String, List<DynamicYearRuleEnum>> stringMap, String itemNumber) {

        // The exact key is checked first, so a plain key such as "70104" wins before any wildcard
        // is tried.
        List<DynamicYearRuleEnum> dynamicYearRuleEnums = stringMap.get(itemNumber);
        int splitLength = 2;
        int length = itemNumber.length();
        String substring;
        // splitLength grows by two each round while length stays fixed, so the cuts are 2, 4, 6
        // and so on, always below the item's length. The key is never cut to a bare "*". Every
        // stored list is non-empty, so the loop stops at the first key present, which is the
        // longest matching prefix.
        while (CollectionUtils.isEmpty(dynamicYearRuleEnums) && length > splitLength) {
            // Odd and even prefix lengths never mix. A 7-character item can reach only prefixes of
            // 5, 3 and 1 characters plus "*".
            substring = itemNumber.substring(0, length - splitLength) + "*";
            dynamicYearRuleEnums = stringMap.get(substring);
            splitLength += 2;
        }
        // Null here means no key matched, because the maps hold no null or empty values.
        return dynamicYearRuleEnums;
    }

    public static String[] getDynamicEntryPanel() {
        // This is the shared array itself, not a copy.
        return DYNAMIC_ENTRY_PANEL;
    }
}
