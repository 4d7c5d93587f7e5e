/*
 * Defines a fixed catalog of rule constants for dynamic-year data fetching. Each constant bundles
 * a project type code, a metadata suffix, a resource title key, a default title wrapped in a
 * MultiLangEnumBridge, an optional tip key and an optional mapper value. The constructor stores
 * all six values once. The getters hand them back unchanged, except getTitledefault, which
 * resolves its text through the bridge on every call. Callers pick constants by name, by the
 * implicit values()/valueOf, or by matching a getter's result. Beyond each constant's own fields,
 * no state is shared.
 */
package kd.taxc.tccit.common.enums;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

/**
 * Constant arguments follow the constructor order: projecttype, metadatasuffix, titlekey,
 * titledefault, tipKey, mapperValue. In every constant shown, the bridge's second argument repeats
 * titlekey and its third argument is "taxc-tccit".
 */
public enum DynamicYearRuleEnum {

    /**
     * Suffix values restart at "1" many times in the list below, so "1" through "7" each belong to
     * several constants. A suffix only narrows a match when it is paired with projecttype or with
     * a specific constant.
     */
    ZZJERULE("zzje","1",
            "DynamicYearRuleEnum_0",
            new MultiLangEnumBridge("账载金额取数配置", "DynamicYearRuleEnum_0", "taxc-tccit"),
            null,
            null),
    SJJERULE("sjje","2",
            "DynamicYearRuleEnum_1",
            new MultiLangEnumBridge("实际金额取数配置", "DynamicYearRuleEnum_1", "taxc-tccit"),
            null,
            null),
    BKSQLZJERULE("bksqlzje","3",
            "DynamicYearRuleEnum_2",
            new MultiLangEnumBridge("不可税前列支金额取数配置", "DynamicYearRuleEnum_2", "taxc-tccit"),
            null,
            null),
    /**
     * The projecttype here contains an underscore ("stxs_sr"), unlike most codes. Code that builds
     * identifiers by joining projecttype with other text gets the underscore as part of the
     * result.
     */
    STXSSRRULE("stxs_sr", "4",
            "DynamicYearRuleEnum_3",
            new MultiLangEnumBridge("视同销售收入取数配置", "DynamicYearRuleEnum_3", "taxc-tccit"),
            null,
            null),
    STXSCBRULE("stxs_cb", "5",
            "DynamicYearRuleEnum_4",
            new MultiLangEnumBridge("视同销售成本取数配置", "DynamicYearRuleEnum_4", "taxc-tccit"),
            null,
            null),
    /**
     * The suffix jumps back to "2" after ZZJERULE through STXSCBRULE used "1"–"5". Declaration
     * order therefore does not imply increasing suffixes. Code that depends on ordinal() or on
     * values() order should not assume the suffixes are sorted.
     */
    SWKJJERULE("swkjje", "2",
            "DynamicYearRuleEnum_5",
            new MultiLangEnumBridge("税务口径金额取数配置", "DynamicYearRuleEnum_5", "taxc-tccit"),
            null,
            null),
    BYXGXFRULE("byxkcdgxfje","3",
            "DynamicYearRuleEnum_6",
            new MultiLangEnumBridge("不允许扣除的广宣费金额取数配置", "DynamicYearRuleEnum_6", "taxc-tccit"),
            null,
            null),
    GJQTGXFRULE("gjzqtglfdgxfje", "4",
            "DynamicYearRuleEnum_7",
            new MultiLangEnumBridge("归集至其他关联方的广宣费金额取数配置", "DynamicYearRuleEnum_7", "taxc-tccit"),
            null,
            null),
    QTGLGXFRULE("qtglfgjzbqydgxfje", "5",
            "DynamicYearRuleEnum_8",
            new MultiLangEnumBridge("其他关联方归集至本企业的广宣费金额取数配置", "DynamicYearRuleEnum_8", "taxc-tccit"),
            null,
            null),
    /**
     * Another run begins at suffix "1". BNSSJERULE through LJZZJERULE use "1"–"4", and SSJERULE
     * then reuses "2".
     */
    BNSSJERULE("bnssje", "1",
            "DynamicYearRuleEnum_9",
            new MultiLangEnumBridge("本年税收金额取数配置", "DynamicYearRuleEnum_9", "taxc-tccit"),
            null,
            null),
    LJSSJERULE("ljssje", "2",
            "DynamicYearRuleEnum_10",
            new MultiLangEnumBridge("累计税收金额取数配置", "DynamicYearRuleEnum_10", "taxc-tccit"),
            null,
            null),
    BNZZJERULE("bnzzje", "3",
            "DynamicYearRuleEnum_11",
            new MultiLangEnumBridge("本年账载金额取数配置", "DynamicYearRuleEnum_11", "taxc-tccit"),
            null,
            null),
    LJZZJERULE("ljzzje", "4",
            "DynamicYearRuleEnum_12",
            new MultiLangEnumBridge("累计账载金额取数配置", "DynamicYearRuleEnum_12", "taxc-tccit"),
            null,
            null),
    /**
     * SSJERULE and SSJERULE3 share projecttype "ssje" and titlekey "DynamicYearRuleEnum_13". They
     * differ only in suffix ("2" here, "3" there). A lookup that stops at the first projecttype
     * match returns whichever of the two appears first in values(), which is this one.
     */
    SSJERULE("ssje", "2",
            "DynamicYearRuleEnum_13",
            new MultiLangEnumBridge("税收金额取数配置", "DynamicYearRuleEnum_13", "taxc-tccit"),
            null,
            null),
    /**
     * This pair carries suffixes "1" and "2" and has no tip or mapper value. Their titles are the
     * longest of this early block, which matters for any fixed-width display of getTitledefault.
     */
    CQGQTZRULE("cqgqtz", "1",
            "DynamicYearRuleEnum_14",
            new MultiLangEnumBridge("按权益法核算长期股权投资对初始投资成本调整确认收益取数配置", "DynamicYearRuleEnum_14", "taxc-tccit"),
            null,
            null),
    JRZCCSTZRULE("jrzccstz", "2",
            "DynamicYearRuleEnum_15",
            new MultiLangEnumBridge("交易性金融资产初始投资调整取数配置", "DynamicYearRuleEnum_15", "taxc-tccit"),
            null,
            null),

    /**** 预提费用对应指标取数规则 *****/
    ZMJTFJRJKRULE("zmjt", "1",
            "DynamicYearRuleEnum_16",
            new MultiLangEnumBridge("账面计提的非金融机构借款利息取数规则配置", "DynamicYearRuleEnum_16", "taxc-tccit"),
            "ruletip1",
            null),
    /**
     * This run is the first to use tipKey. Suffixes "1"–"5" carry "ruletip1" to "ruletip5" in
     * step, so the tip number equals the suffix for these five constants.
     */
    SJZFFJRJKRULE("sjzffjr", "2",
            "DynamicYearRuleEnum_17",
            new MultiLangEnumBridge("实际支付的非金融机构借款利息取数规则配置", "DynamicYearRuleEnum_17", "taxc-tccit"),
            "ruletip2",
            null),
    CGJRQYDKRULE("cgjrqydk", "3",
            "DynamicYearRuleEnum_18",
            new MultiLangEnumBridge("超过金融企业同期同类贷款利率的利息支出取数规则配置", "DynamicYearRuleEnum_18", "taxc-tccit"),
            "ruletip3",
            null),
    TZWDWRULE("tzwdw", "4",
            "DynamicYearRuleEnum_19",
            new MultiLangEnumBridge("投资未到位而发生的利息支出取数规则配置", "DynamicYearRuleEnum_19", "taxc-tccit"),
            "ruletip4",
            null),
    ZBRHBKKCRULE("zbrhbkkc", "5",
            "DynamicYearRuleEnum_20",
            new MultiLangEnumBridge("资本弱化不可扣除的利息支出取数规则配置", "DynamicYearRuleEnum_20", "taxc-tccit"),
            "ruletip5",
            null),
    /**
     * The sixth member of the run passes null for tipKey. getTipKey returns null here, so callers
     * that show tips must handle a missing key even inside a group where the others have one.
     */
    QTBKKCRULE("qtbkkc", "6",
            "DynamicYearRuleEnum_21",
            new MultiLangEnumBridge("其他不可扣除的利息支出取数规则配置", "DynamicYearRuleEnum_21", "taxc-tccit"),
            null,
            null),

    /**
     * A fresh run numbered "1"–"5" starts here. Its projecttype codes end in "qs" or are new
     * codes, so they do not collide with the earlier "zzje" or "ssje" codes despite similar
     * titles.
     */
    ZZJEQSRULE("zzjeqs","1",
            "DynamicYearRuleEnum_22",
            new MultiLangEnumBridge("账载金额取数规则配置", "DynamicYearRuleEnum_22", "taxc-tccit"),
            null,
            null),
    BYXKCJERULE("byxkcje","2",
            "DynamicYearRuleEnum_23",
            new MultiLangEnumBridge("不允许扣除的金额取数规则配置", "DynamicYearRuleEnum_23", "taxc-tccit"),
            null,
            null),
    XEKCJSRULE("xekcjs", "3",
            "DynamicYearRuleEnum_24",
            new MultiLangEnumBridge("限额扣除基数取数规则配置", "DynamicYearRuleEnum_24", "taxc-tccit"),
            null,
            null),
    BFSRJERULE("bfsr", "4",
            "DynamicYearRuleEnum_25",
            new MultiLangEnumBridge("保费收入取数规则配置", "DynamicYearRuleEnum_25", "taxc-tccit"),
            null,
            null),
    TBJERULE("tbje", "5",
            "DynamicYearRuleEnum_26",
            new MultiLangEnumBridge("退保金额取数规则配置", "DynamicYearRuleEnum_26", "taxc-tccit"),
            null,
            null),

    /**
     * A two-member run with suffixes "1" and "2", with no tip and no mapper.
     */
    NSTZJERULE("nstzje","1",
            "DynamicYearRuleEnum_27",
            new MultiLangEnumBridge("纳税调整金额取数规则配置", "DynamicYearRuleEnum_27", "taxc-tccit"),
            null,
            null),
    /**
     * The title key number jumps to "DynamicYearRuleEnum_113" instead of following _27. Title keys
     * are plain identifiers matched to the bridge's key, not positions. Adding a constant means
     * choosing a key not already in use; _113 is already taken here.
     */
    SSJEQSRULE("ssjeqs", "2",
            "DynamicYearRuleEnum_113",
            new MultiLangEnumBridge("税收金额取数规则配置", "DynamicYearRuleEnum_113", "taxc-tccit"),
            null,
            null),


    /**
     * Suffixes "1" and "2" here, then "3" and "4" for the two constants after the blank line.
     * Those four suffixes run in order even though blank lines split them visually.
     */
    CJQRCZ("cjqrcz", "1",
            "DynamicYearRuleEnum_28",
            new MultiLangEnumBridge("会计确认的处置收入取数规则配置", "DynamicYearRuleEnum_28", "taxc-tccit"),
            null,
            null),
    SWQRCZ("swqrcz", "2",
            "DynamicYearRuleEnum_29",
            new MultiLangEnumBridge("税务确认的处置收入取数规则配置", "DynamicYearRuleEnum_29", "taxc-tccit"),
            null,
            null),

    TZZCZMJZ("tzzczmjz", "3",
            "DynamicYearRuleEnum_30",
            new MultiLangEnumBridge("投资资产账面价值取数规则配置", "DynamicYearRuleEnum_30", "taxc-tccit"),
            null,
            null),

    TZZCJSJC("tzzcjsjc", "4",
            "DynamicYearRuleEnum_31",
            new MultiLangEnumBridge("投资资产计税基础取数规则配置", "DynamicYearRuleEnum_31", "taxc-tccit"),
            null,
            null),

    /**
     * From here to LJSSZJTXJERULE the suffixes run "1"–"6". The default titles are short noun
     * phrases rather than the "…取数配置" form used above. getTitledefault returns that text as given,
     * with no suffix appended.
     */
    ZCZZYZKRULE("zczzyz","1",
            "DynamicYearRuleEnum_32",
            new MultiLangEnumBridge("会计资产原值", "DynamicYearRuleEnum_32", "taxc-tccit"),
            null,
            null),
    BNZJTXZZJERULE("bnzjtxzzje", "2",
            "DynamicYearRuleEnum_33",
            new MultiLangEnumBridge("本年会计折旧摊销", "DynamicYearRuleEnum_33", "taxc-tccit"),
            null,
            null),
    LJZJTXZZJERULE("ljzjtxzzje", "3",
            "DynamicYearRuleEnum_34",
            new MultiLangEnumBridge("累计会计折旧摊销", "DynamicYearRuleEnum_34", "taxc-tccit"),
            null,
            null),
    ZCJSJCRULE("zcjsjc", "4",
            "DynamicYearRuleEnum_35",
            new MultiLangEnumBridge("计税基础", "DynamicYearRuleEnum_35", "taxc-tccit"),
            null,
            null),
    BNSSZJTXZERULE("bnsszjtxze", "5",
            "DynamicYearRuleEnum_36",
            new MultiLangEnumBridge("本年税务折旧摊销", "DynamicYearRuleEnum_36", "taxc-tccit"),
            null,
            null),
    LJSSZJTXJERULE("ljsszjtxje", "6",
            "DynamicYearRuleEnum_37",
            new MultiLangEnumBridge("累计税务折旧摊销", "DynamicYearRuleEnum_37", "taxc-tccit"),
            null,
            null),

    /**
     * This run reuses suffixes "5", "6" and adds "7", which overlap the "5" and "6" of
     * BNSSZJTXZERULE and LJSSZJTXJERULE just above. The projecttype codes differ, so matching on
     * projecttype separates them.
     */
    BNJSZJTXJERULE("bnjszjtxje", "5",
            "DynamicYearRuleEnum_38",
            new MultiLangEnumBridge("本年加速折旧摊销金额", "DynamicYearRuleEnum_38", "taxc-tccit"),
            null,
            null),
    BNXSJSZCRULE("bnxsjszc", "6",
            "DynamicYearRuleEnum_39",
            new MultiLangEnumBridge("享受加速折旧政策的资产按税收一般规定计算的折旧、摊销额", "DynamicYearRuleEnum_39", "taxc-tccit"),
            null,
            null),
    LJJSZJTXJERULE("ljjszjtxje", "7",
            "DynamicYearRuleEnum_40",
            new MultiLangEnumBridge("累计加速折旧摊销金额", "DynamicYearRuleEnum_40", "taxc-tccit"),
            null,
            null),

    /**
     * PROFITRULE is a single-member run at suffix "1" with the generic title key _41.
     */
    PROFITRULE("profit", "1",
            "DynamicYearRuleEnum_41",
            new MultiLangEnumBridge("取数规则配置", "DynamicYearRuleEnum_41", "taxc-tccit"),
            null,
            null),

    /* 资产类取数规则 */
    ASSETSLOSSRULE("assetsloss", "1",
            "DynamicYearRuleEnum_42",
            new MultiLangEnumBridge("资产损失直接计入本年损益金额", "DynamicYearRuleEnum_42", "taxc-tccit"),
            null,
            null),

    /**
     * "ruletip2" through "ruletip4" are reused here after first appearing on SJZFFJRJKRULE through
     * TZWDWRULE. A tip key is a shared resource name, so editing the text behind it affects both
     * groups.
     */
    ASSETSORIGINALRULE("assetsoriginal", "2",
            "DynamicYearRuleEnum_43",
            new MultiLangEnumBridge("资产原值", "DynamicYearRuleEnum_43", "taxc-tccit"),
            "ruletip2",
            null),
    ASSETSSUMDEPRECIATERULE("assetssumdepreciate", "3",
            "DynamicYearRuleEnum_44",
            new MultiLangEnumBridge("资产累计税务折旧摊销", "DynamicYearRuleEnum_44", "taxc-tccit"),
            "ruletip3",
            null),
    ASSETSABNORMALINCOMERULE("assetsabnormalincome", "4",
            "DynamicYearRuleEnum_45",
            new MultiLangEnumBridge("非正常损失进项转出", "DynamicYearRuleEnum_45", "taxc-tccit"),
            "ruletip4",
            null),
    /**
     * The last three asset constants, at suffixes "5" to "7", have null tipKey, while suffixes "2"
     * to "4" carry tips. ASSETSLOSSRULE at "1" also has none.
     */
    ASSETSDISPOSALINCOMERULE("assetsdisposalincome", "5",
            "DynamicYearRuleEnum_46",
            new MultiLangEnumBridge("资产处置收入", "DynamicYearRuleEnum_46", "taxc-tccit"),
            null,
            null),
    ASSETSDAMAGESINCOMERULE("assetsdamagesincome", "6",
            "DynamicYearRuleEnum_47",
            new MultiLangEnumBridge("资产赔偿收入", "DynamicYearRuleEnum_47", "taxc-tccit"),
            null,
            null),
    ASSETSRESERVEVERIFYRULE("assetsreserveverify", "7",
            "DynamicYearRuleEnum_48",
            new MultiLangEnumBridge("资产损失准备金核销金额", "DynamicYearRuleEnum_48", "taxc-tccit"),
            null,
            null),

    /**
     * SJFSJERULE, SSJERULE3, SJZCJE and WQDHGPJ mix suffixes "2", "3", "2", "3". Two constants
     * with the same suffix sit side by side and are told apart by projecttype.
     */
    SJFSJERULE("sjfsje", "2",
            "DynamicYearRuleEnum_49",
            new MultiLangEnumBridge("实际发生金额取数配置", "DynamicYearRuleEnum_49", "taxc-tccit"),
            null,
            null),
    /**
     * This constant reuses both the projecttype and the title key of SSJERULE. getTitledefault
     * therefore returns the same text for both, and only the constant name or the suffix tells
     * them apart.
     */
    SSJERULE3("ssje", "3",
            "DynamicYearRuleEnum_13",
            new MultiLangEnumBridge("税收金额取数配置", "DynamicYearRuleEnum_13", "taxc-tccit"),
            null,
            null),
    SJZCJE("sjzcje", "2",
            "DynamicYearRuleEnum_50",
            new MultiLangEnumBridge("实际支出金额取数规则配置", "DynamicYearRuleEnum_50", "taxc-tccit"),
            null,
            null),
    WQDHGPJ("wqdhgpj", "3",
            "DynamicYearRuleEnum_51",
            new MultiLangEnumBridge("未取得合规票据金额取数规则配置", "DynamicYearRuleEnum_51", "taxc-tccit"),
            null,
            null),

    /**
     * A four-member run at "1"–"4" with distinct "ybswcl…" and "tsswcl…" codes.
     */
    YBSWCLZZJERULE("ybswclzzje", "1",
            "DynamicYearRuleEnum_52",
            new MultiLangEnumBridge("一般税务处理的账载金额", "DynamicYearRuleEnum_52", "taxc-tccit"),
            null,
            null),
    YBSWCLSSJERULE("ybswclssje", "2",
            "DynamicYearRuleEnum_53",
            new MultiLangEnumBridge("一般税务处理的税收金额", "DynamicYearRuleEnum_53", "taxc-tccit"),
            null,
            null),
    TSSWCLZZJERULE("tsswclzzje", "3",
            "DynamicYearRuleEnum_54",
            new MultiLangEnumBridge("特殊税务处理的账载金额", "DynamicYearRuleEnum_54", "taxc-tccit"),
            null,
            null),
    TSSWCLSSJERULE("tsswclssje", "4",
            "DynamicYearRuleEnum_55",
            new MultiLangEnumBridge("特殊税务处理的税收金额", "DynamicYearRuleEnum_55", "taxc-tccit"),
            null,
            null),


    /**
     * Six constants with suffixes "1"–"6", whose codes start with "snm" or "bnm". Each "snm" entry
     * is directly followed by its "bnm" counterpart.
     */
    SNM_DKZCYE("snmdkzcye","1",
            "DynamicYearRuleEnum_56",
            new MultiLangEnumBridge("上年末贷款资产余额", "DynamicYearRuleEnum_56", "taxc-tccit"),
            null,
            null),
    BNM_DKZCYE("bnmdkzcye","2",
            "DynamicYearRuleEnum_57",
            new MultiLangEnumBridge("本年末贷款资产余额", "DynamicYearRuleEnum_57", "taxc-tccit"),
            null,
            null),
    SNM_DKSSZBJYE("snmdksszbjye","3",
            "DynamicYearRuleEnum_58",
            new MultiLangEnumBridge("上年末贷款损失准备金余额", "DynamicYearRuleEnum_58", "taxc-tccit"),
            null,
            null),
    BNM_DKSSZBJYE("bnmdksszbjye","4",
            "DynamicYearRuleEnum_59",
            new MultiLangEnumBridge("本年末贷款损失准备金余额", "DynamicYearRuleEnum_59", "taxc-tccit"),
            null,
            null),
    SNM_ZYTQDKSSZBJDDKZCYE("snmzytqdksszbjddkzcye","5",
            "DynamicYearRuleEnum_60",
            new MultiLangEnumBridge("上年末准予提取贷款损失准备金的贷款资产余额", "DynamicYearRuleEnum_60", "taxc-tccit"),
            null,
            null),
    BNM_ZYTQDKSSZBJDDKZCYE("bnmzytqdksszbjddkzcye","6",
            "DynamicYearRuleEnum_61",
            new MultiLangEnumBridge("本年末准予提取贷款损失准备金的贷款资产余额", "DynamicYearRuleEnum_61", "taxc-tccit"),
            null,
            null),
    /**企业归属于研发费用的支出的取数规则**/
    ZJCSYFHDRYGZXJ ("zjcsyfhdrygzxj", "1",
            "DynamicYearRuleEnum_62",
            new MultiLangEnumBridge("直接从事研发活动人员工资薪金", "DynamicYearRuleEnum_62", "taxc-tccit"),
            null,
            "yhmxb_zjcsyfhdrygzxj"),

    /**
     * From the constant above this one through YQNDXCWXZCBNTXE, mapperValue is set, always with
     * the "yhmxb_" prefix. Earlier constants pass null, so getMapperValue is null for every rule
     * before this block.
     */
    ZJCSYFHDRYWXYJ("zjcsyfhdrywxyj","2",
            "DynamicYearRuleEnum_63",
            new MultiLangEnumBridge("直接从事研发活动人员五险一金", "DynamicYearRuleEnum_63", "taxc-tccit"),
            null,
            "yhmxb_zjcsyfhdrywxyj"),

    WPYFRYDLWFY ("wpyfrydlwfy", "3",
            "DynamicYearRuleEnum_64",
            new MultiLangEnumBridge("外聘研发人员的劳务费用", "DynamicYearRuleEnum_64", "taxc-tccit"),
            null,
            "yhmxb_wpyfrydlwfy"),

    /**
     * The mapper value is not always "yhmxb_" plus projecttype. Here "ryrgfy" maps to
     * "yhmxb_yrrgfy", and similar differences occur for ZJFY and WXZCTX. Read the stored value
     * instead of deriving it.
     */
    RYRGFY ("ryrgfy", "4",
            "DynamicYearRuleEnum_65",
            new MultiLangEnumBridge("人员人工费用合计", "DynamicYearRuleEnum_65", "taxc-tccit"),
            null,
            "yhmxb_yrrgfy"),

    /**用于研发活动直接消耗材料、燃料、动力费用页面**/
    YFHDZJXHCLFY("yfhdzjxhclfy", "1",
            "DynamicYearRuleEnum_66",
            new MultiLangEnumBridge("研发活动直接消耗材料费用", "DynamicYearRuleEnum_66", "taxc-tccit"),
            null,
            "yhmxb_yfhdzjxhclfy"),

    YFHDZJXHRLFY ("yfhdzjxhrlfy", "2",
            "DynamicYearRuleEnum_67",
            new MultiLangEnumBridge("研发活动直接消耗燃料费用", "DynamicYearRuleEnum_67", "taxc-tccit"),
            null,
            "yhmxb_yfhdzjxhrlfy"),

    YFHDZJXHDLFY ("yfhdzjxhdlfy", "3",
            "DynamicYearRuleEnum_68",
            new MultiLangEnumBridge("研发活动直接消耗动力费用", "DynamicYearRuleEnum_68", "taxc-tccit"),
            null,
            "yhmxb_yfhdzjxhdlfy"),

    /**
     * Constant names in this block join parts with underscores, while their projecttype codes are
     * shorter forms. Both the name and the code are used as given.
     */
    YYZJSYHCPSZDMJ_GYZBKFJZZF ("mjgyzbkfzzf", "4",
            "DynamicYearRuleEnum_69",
            new MultiLangEnumBridge("用于中间试验和产品试制的模具、工艺装备开发及制造费", "DynamicYearRuleEnum_69", "taxc-tccit"),
            null,
            "yhmxb_yyzjsyhcpszdmjgyzb"),

    YYBGCGDZCDYP_YJJYBCSSDGZF ("bgczcypyjybcssdgzf", "5",
            "DynamicYearRuleEnum_70",
            new MultiLangEnumBridge("用于不构成固定资产的样品、样机及一般测试手段购置费", "DynamicYearRuleEnum_70", "taxc-tccit"),
            null,
            "yhmxb_yybgcgdzcdypyj"),

    YYSZCPDJYF ("yyszcpdjyf", "6",
            "DynamicYearRuleEnum_71",
            new MultiLangEnumBridge("用于试制产品的检验费", "DynamicYearRuleEnum_71", "taxc-tccit"),
            null,
            "yhmxb_yyszcpdjyf"),

    YYYFHDDYQ_SBDYXWH_TZ_JY_WXDFY ("yqsbwhtzjywxdfy", "7",
            "DynamicYearRuleEnum_72",
            new MultiLangEnumBridge("用于研发活动的仪器、设备的运行维护、调整、检验、维修等费用", "DynamicYearRuleEnum_72", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddyqsbdyxwh"),

    TGJYZLFSZRDYYYFHDDYQ_SBZLF ("zrdyfhdyqsbzlf", "8",
            "DynamicYearRuleEnum_73",
            new MultiLangEnumBridge("通过经营租赁方式租入的用于研发活动的仪器、设备租赁费", "DynamicYearRuleEnum_73", "taxc-tccit"),
            null,
            "yhmxb_tgjyzlfszrdyyyfhddyq"),

    /**
     * ZJTRFY closes a run that counts "1" through "9", the only constant here with suffix "9".
     * TGJYZLFS… just above is the only one with "8".
     */
    ZJTRFY ("zjtrfy", "9",
            "DynamicYearRuleEnum_74",
            new MultiLangEnumBridge("直接投入费用合计", "DynamicYearRuleEnum_74", "taxc-tccit"),
            null,
            "yhmxb_zjtrfy"),

    /**
     * Short runs follow, each restarting at "1": two items plus a "合计" total at "3", then three
     * items plus a total at "4". In each run the total comes last and has the highest suffix.
     */
    YYYFHDDYQDZJF ("dyqdzjf", "1",
            "DynamicYearRuleEnum_75",
            new MultiLangEnumBridge("用于研发活动的仪器的折旧费", "DynamicYearRuleEnum_75", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddyqdzjf"),
    YYYFHDDSBDZJF ("dsbdzjf", "2",
            "DynamicYearRuleEnum_76",
            new MultiLangEnumBridge("用于研发活动的设备的折旧费", "DynamicYearRuleEnum_76", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddsbdzjf"),
    ZJFY ("zjfy", "3",
            "DynamicYearRuleEnum_77",
            new MultiLangEnumBridge("折旧费用合计", "DynamicYearRuleEnum_77", "taxc-tccit"),
            null,
            "yhmxb_zzfy"),

    YYYFHDDRJDTXFY ("rjdtxfy", "1",
            "DynamicYearRuleEnum_78",
            new MultiLangEnumBridge("用于研发活动的软件的摊销费用", "DynamicYearRuleEnum_78", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddrjdtxfy"),
    YYYFHDDZLQDTXFY ("zlqdtxfy", "2",
            "DynamicYearRuleEnum_79",
            new MultiLangEnumBridge("用于研发活动的专利权的摊销费用", "DynamicYearRuleEnum_79", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddzlqdtxfy"),
    YYYFHDDFZLJSDTXFY ("fzljsdtxfy", "3",
            "DynamicYearRuleEnum_80",
            new MultiLangEnumBridge("用于研发活动的非专利技术（包含许可证、专有技术、设计和计算方法等）的摊销费用", "DynamicYearRuleEnum_80", "taxc-tccit"),
            null,
            "yhmxb_yyyfhddfzljs"),

    /**
     * WXZCTX's mapper "yhmxb_wxzccx" differs from its projecttype "wxzctx". Keep the literal value
     * when code matches on mapper strings.
     */
    WXZCTX ("wxzctx", "4",
            "DynamicYearRuleEnum_81",
            new MultiLangEnumBridge("无形资产摊销合计", "DynamicYearRuleEnum_81", "taxc-tccit"),
            null,
            "yhmxb_wxzccx"),
    XCPSJF ("xcpsjf", "1",
            "DynamicYearRuleEnum_82",
            new MultiLangEnumBridge("新产品设计费", "DynamicYearRuleEnum_82", "taxc-tccit"),
            null,
            "yhmxb_xcpsjf"),
    XGYGCZDF ("xgygczdf", "2",
            "DynamicYearRuleEnum_83",
            new MultiLangEnumBridge("新工艺规程制定费", "DynamicYearRuleEnum_83", "taxc-tccit"),
            null,
            "yhmxb_xgygczdf"),
    XYYZDLCSYF ("xyyzdlcsyf", "3",
            "DynamicYearRuleEnum_84",
            new MultiLangEnumBridge("新药研制的临床试验费", "DynamicYearRuleEnum_84", "taxc-tccit"),
            null,
            "yhmxb_xyyzdlcsyf"),
    KTKFJSDXCSYF ("ktkfjsdxcsyf", "4",
            "DynamicYearRuleEnum_85",
            new MultiLangEnumBridge("勘探开发技术的现场试验费", "DynamicYearRuleEnum_85", "taxc-tccit"),
            null,
            "yhmxb_ktkfjsdxcsyf"),
    /**
     * XCPSJFHJ is the total at "5" for the four design and trial items before it. Its mapper
     * "yhmxb_xcpsjfd" carries a trailing "d" not present in the projecttype.
     */
    XCPSJFHJ ("xcpsjfhj", "5",
            "DynamicYearRuleEnum_86",
            new MultiLangEnumBridge("新产品设计费合计", "DynamicYearRuleEnum_86", "taxc-tccit"),
            null,
            "yhmxb_xcpsjfd"),

    JSTSZLF_ZLFYF_ZJZXF_GXKJYFBXF ("zlffyfzxfbxf", "1",
            "DynamicYearRuleEnum_87",
            new MultiLangEnumBridge("技术图书资料费、资料翻译费、专家咨询费、高新科技研发保险费", "DynamicYearRuleEnum_87", "taxc-tccit"),
            null,
            "yhmxb_jstszlfzlfyfgxkjyff"),
    YFCGDJS_FX_PY_LZ_JD_PS_PG_YSFY ("yfcgfy", "2",
            "DynamicYearRuleEnum_88",
            new MultiLangEnumBridge("研发成果的检索、分析、评议、论证、鉴定、评审、评估、验收费用", "DynamicYearRuleEnum_88", "taxc-tccit"),
            null,
            "yhmxb_yfcgdjsfxpylz"),
    ZSCQDSQF_ZCF_DLF ("zscqsqzcdlf", "3",
            "DynamicYearRuleEnum_89",
            new MultiLangEnumBridge("知识产权的申请费、注册费、代理费", "DynamicYearRuleEnum_89", "taxc-tccit"),
            null,
            "yhmxb_zscqdsqfzcfdlf"),
    /**
     * These three constants are written with tipKey and mapperValue on one line, which changes
     * only the layout. The argument order is still the constructor's.
     */
    ZGFLF_BCYLBXF_BCYLBXF("zgflbcylbcyl","4",
            "DynamicYearRuleEnum_90",
            new MultiLangEnumBridge("职工福利费、补充养老保险费、补充医疗保险费", "DynamicYearRuleEnum_90", "taxc-tccit"),
            null,"yhmxb_zgflfbcylbxfbcylbxf"),
    CLF_HYF("clfhyf","5",
            "DynamicYearRuleEnum_91",
            new MultiLangEnumBridge("差旅费、会议费", "DynamicYearRuleEnum_91", "taxc-tccit"), null, "yhmxb_clfhyf"),
    QTXGFYHE("qtxgfyhe","6",
            "DynamicYearRuleEnum_92",
            new MultiLangEnumBridge("其他相关费用合计", "DynamicYearRuleEnum_92", "taxc-tccit"),
            null,"yhmxb_qtxgfy"),
    /**
     * XETZHQTFY stands alone at suffix "1" between the "其他相关费用" total and the 委托 run that starts
     * again at "1".
     */
    XETZHQTFY("xetzhqtxgfy","1",
            "DynamicYearRuleEnum_93",
            new MultiLangEnumBridge("经限额调整后其他相关费用", "DynamicYearRuleEnum_93", "taxc-tccit"),
            null,"yhmxb_jxetzhdqtxgfy"),
    /**
     * Four constants with suffixes "1"–"4". YXJJKCDJWJGYFFY at "3" has a title starting with
     * "其中：", a subset of the constant before it, but the code treats it as an independent
     * constant.
     */
    WTJNJGHGRJXYFHDSFSDFY("wtjnjghgryffsfy","1",
            "DynamicYearRuleEnum_94",
            new MultiLangEnumBridge("委托境内机构或个人进行研发活动所发生的费用", "DynamicYearRuleEnum_94", "taxc-tccit"),
            null,"yhmxb_wtjnjghgrjxyfhdsfsdfy"),
    WTJWJGYFFSDFY("wtjwjgyffsdfy","2",
            "DynamicYearRuleEnum_95",
            new MultiLangEnumBridge("委托境外机构进行研发活动发生的费用", "DynamicYearRuleEnum_95", "taxc-tccit"),
            null,"yhmxb_wtjwjgjxyfhdfsdfy"),
    YXJJKCDJWJGYFFY("yxjjkcdjwjgyffy","3",
            "DynamicYearRuleEnum_96",
            new MultiLangEnumBridge("其中：允许加计扣除的委托境外机构进行研发活动发生的费用", "DynamicYearRuleEnum_96", "taxc-tccit"),
            null,"yhmxb_qzyxjjkcdwtjwjg"),
    WTJWGRYFFSDFY("wtjwgryffsdfy","4",
            "DynamicYearRuleEnum_97",
            new MultiLangEnumBridge("委托境外个人进行研发活动发生的费用", "DynamicYearRuleEnum_97", "taxc-tccit"),
            null,"yhmxb_wtjwgrjxyfhdfsdfy"),
    /**
     * The four constants from here to YQNDXCWXZCBNTXE are the last to set mapperValue.
     */
    BNFYHJE("bnfyhje","1",
            "DynamicYearRuleEnum_98",
            new MultiLangEnumBridge("本年费用化金额", "DynamicYearRuleEnum_98", "taxc-tccit"),
            null,"yhmxb_bnfyhje"),
    BNZBHJE("bnzbhje","2",
            "DynamicYearRuleEnum_99",
            new MultiLangEnumBridge("本年资本化金额", "DynamicYearRuleEnum_99", "taxc-tccit"),
            null,"yhmxb_bnzbhje"),
    BNXCWXZCTXE("bnxcwxzctxe","3",
            "DynamicYearRuleEnum_100",
            new MultiLangEnumBridge("本年形成无形资产摊销额", "DynamicYearRuleEnum_100", "taxc-tccit"),
            null, "yhmxb_bnxcwxzctxe"),
    YQNDXCWXZCBNTXE("yqndxcwxzcbntxe","4",
            "DynamicYearRuleEnum_101",
            new MultiLangEnumBridge("以前年度形成无形资产本年摊销额", "DynamicYearRuleEnum_101", "taxc-tccit"),
            null, "yhmxb_yqndxcwxzcbntxe"),

    /**
     * From here on, mapperValue is null again, even though suffixes "5" and "6" continue the
     * "1"–"4" sequence of the mapper-bearing constants just above.
     */
    XKCDTSSR("xkcdtssr","5",
            "DynamicYearRuleEnum_102",
            new MultiLangEnumBridge("需扣除的特殊收入", "DynamicYearRuleEnum_102", "taxc-tccit"),null,
            null),
    DNXSYFHDZJXCCPDYDCLBF("dnxsyfzjxccpdclbf","6",
            "DynamicYearRuleEnum_103",
            new MultiLangEnumBridge("当年销售研发活动直接形成产品对应的材料部分", "DynamicYearRuleEnum_103", "taxc-tccit"),null,
            null),

    /* 资产收益金额设置 - 投资类*/
    BNCYXHHCTQY("bncyxhhctqy", "1",
            "DynamicYearRuleEnum_104",
            new MultiLangEnumBridge("本年从有限合伙创投企业应分得的应纳税所得额", "DynamicYearRuleEnum_104", "taxc-tccit"),
            null,
            null),
    /**
     * BNXZDKDKTZE and BNYXDMDTZE both use suffix "2" after BNCYXHHCTQY at "1". Within this
     * investment block the suffix does not separate the two.
     */
    BNXZDKDKTZE("bnxzdkdktze", "2",
            "DynamicYearRuleEnum_105",
            new MultiLangEnumBridge("本年新增的符合条件的股权投资额", "DynamicYearRuleEnum_105", "taxc-tccit"),
            null,
            null),
    BNYXDMDTZE("bnyxdmdtze", "2",
            "DynamicYearRuleEnum_106",
            new MultiLangEnumBridge("本年允许抵免的投资额", "DynamicYearRuleEnum_106", "taxc-tccit"),
            null,
            null),

    XSWSGCPSR("xswsgcpsr","1",
            "DynamicYearRuleEnum_107",
            new MultiLangEnumBridge("销售未完工产品的收入", "DynamicYearRuleEnum_107", "taxc-tccit"),
            null,
            null),
    /**
     * Declaration order here is suffix "1", "3", "2", "4". Sorting by suffix differs from values()
     * order, and the title key numbers (_107, _108, _111, _112) follow neither.
     */
    XSWSGCPZWGCPQRXSSR("xswsgcpzwgcpqrxssr","3",
            "DynamicYearRuleEnum_108",
            new MultiLangEnumBridge("销售未完工产品转完工产品确认的销售收入", "DynamicYearRuleEnum_108", "taxc-tccit"),
            null,
            null),
    XSWWGCPYJMLE("xswwgcpyjmle","2",
            "DynamicYearRuleEnum_111",
            new MultiLangEnumBridge("销售未完工产品预计毛利额", "DynamicYearRuleEnum_111", "taxc-tccit"), null, null),
    ZHDXSWWGCPYJMLE("zhdxswwgcpyjmle","4",
            "DynamicYearRuleEnum_112",
            new MultiLangEnumBridge("转回的销售未完工产品预计毛利额", "DynamicYearRuleEnum_112", "taxc-tccit"),null, null),

    /**
     * The final pair uses suffixes "1" and "2" with title keys _109 and _110, which sit
     * numerically between the keys of the constants just above.
     */
    SJFSDYYSJJFJTDZZS("sjfsdyysjjfjtdzzs","1",
            "DynamicYearRuleEnum_109",
            new MultiLangEnumBridge("实际发生的营业税金及附加、土地增值税", "DynamicYearRuleEnum_109", "taxc-tccit"),null, null),
    ZHSJFSDYYSJJFJTDZZS("zhsjfsdyysjjfjtdzzs","2",
            "DynamicYearRuleEnum_110",
            new MultiLangEnumBridge("转回实际发生的营业税金及附加、土地增值税", "DynamicYearRuleEnum_110", "taxc-tccit"),null, null),
    /**
     * The lone semicolon ends the constant list, so new constants go above it with a trailing
     * comma.
     */
    ;

    /**
     * Code identifying the rule's category. It is shared by SSJERULE and SSJERULE3 ("ssje"), so it
     * does not on its own pick a single constant.
     */
    private String projecttype;
    /**
     * Numeric-looking string, compared as text, since no method here parses it.
     */
    private String metadatasuffix;
    private String titlekey;
    /**
     * Held as a bridge rather than a String so that getTitledefault can produce text when called
     * instead of at enum initialization.
     */
    private MultiLangEnumBridge titledefault;
    /**
     * Null for most constants. Set only on the eight constants that pass a "ruletipN" value.
     */
    private String tipKey;
    /**
     * Null except for the "yhmxb_" block of research and development expense constants.
     */
    private String mapperValue;

    /**
     * Enum constructors run once per constant during class initialization. The fields are assigned
     * only here, and no setter exists, so each constant's values stay as declared.
     */
    DynamicYearRuleEnum(String projecttype,String metadatasuffix, String titlekey, MultiLangEnumBridge titledefault, String tipKey, String mapperValue) {
        this.projecttype = projecttype;
        this.metadatasuffix = metadatasuffix;
        this.titlekey = titlekey;
        this.titledefault = titledefault;
        this.tipKey = tipKey;
        this.mapperValue = mapperValue;
    }

    public String getProjecttype() {
        return projecttype;
    }

    public String getMetadatasuffix() {
        return metadatasuffix;
    }

    public String getTitlekey() {
        return titlekey;
    }

    /**
     * Calls loadKDString on the stored bridge each time it is called instead of caching a string.
     * Every constant passes a non-null bridge, so this dereference has an object in every case
     * shown.
     */
    public String getTitledefault() {
        return titledefault.loadKDString();
    }


    /**
     * Callers get null for any constant declared with a null tip and must check before using the
     * key.
     */
    public String getTipKey() {
        return tipKey;
    }

    /**
     * Returns null outside the mapper block, for example for XKCDTSSR or any constant before
     * ZJCSYFHDRYGZXJ.
     */
    public String getMapperValue() {
        return mapperValue;
    }
}
