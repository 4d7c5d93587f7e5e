package kd.taxc.tccit.common.enums;

import java.util.Arrays;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

/**
 * Tips shown next to the fetch-rule panels of the annual rule bill. TIP1 to TIP5 belong to the
 * interest-expense rules and are found by the rule's project type; TIP6 and TIP7 are the two asset
 * tips the rule bill picks by item (they have no project type).
 */
public enum RuleTipEnum {

    /**
     * The first argument is matched exactly against the rule's project type by get(). The title
     * key RuleTipEnum_0 is shared by every tip.
     */
    TIP1("zmjt",
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("取账面计提的向非金融企业借款的利息支出金额。", "RuleTipEnum_1", "taxc-tccit")),
    TIP2("sjzffjr",
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("取本年实际支付的向非金融企业借款的利息金额。", "RuleTipEnum_2", "taxc-tccit")),
    TIP3("cgjrqydk",
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("取超过按金融企业同期同类贷款利率计算的数额的利息支出。", "RuleTipEnum_3", "taxc-tccit")),
    TIP4("tzwdw",
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("取投资者投资未到位期间，按未缴足资本额计算的不得扣除的借款利息。", "RuleTipEnum_4", "taxc-tccit")),
    TIP5("zbrhbkkc",
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("取关联方债权性投资与权益性投资比例超过规定标准而发生的不得扣除的利息支出。", "RuleTipEnum_5", "taxc-tccit")),
    /**
     * A null project type keeps TIP6 and TIP7 out of get(). They are reached only by naming the
     * constant.
     */
    TIP6(null,
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("资产原值取资产的计税基础；累计税务折旧摊销取已税前扣除的折旧、摊销额；非正常损失进项转出取应转出的进项税额。", "RuleTipEnum_6", "taxc-tccit")),
    TIP7(null,
            new MultiLangEnumBridge("取数说明", "RuleTipEnum_0", "taxc-tccit"),
            new MultiLangEnumBridge("资产原值取资产的账面余额（计税基础）；该类资产一般无税务折旧摊销，非正常损失进项转出按实际转出的进项税额取数。", "RuleTipEnum_7", "taxc-tccit"));

    private String projectType;
    private MultiLangEnumBridge title;
    private MultiLangEnumBridge content;

    RuleTipEnum(String projectType, MultiLangEnumBridge title, MultiLangEnumBridge content) {
        this.projectType = projectType;
        this.title = title;
        this.content = content;
    }

    /**
     * Loaded on each call, so the text follows the current user's language.
     */
    public String getTitle() {
        return title.loadKDString();
    }

    public String getContent() {
        return content.loadKDString();
    }

    /**
     * The tip of the rule with the given project type, or null.
     */
    public static RuleTipEnum get(String projectType) {
        // First match in declaration order. A null or unknown project type gives null.
        return Arrays.stream(values()).filter(e -> e.projectType != null && e.projectType.equals(projectType)).findFirst().orElse(null);
    }
}
