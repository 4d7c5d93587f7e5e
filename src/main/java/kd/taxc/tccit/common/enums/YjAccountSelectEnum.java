package kd.taxc.tccit.common.enums;

import java.util.Arrays;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

/**
 * Nodes of the quarterly account tree (预缴台账): the node caption (also the node id), the form
 * shown for the node and its place in the tree, which follows the lines of the quarterly return.
 * The form ids are plain choices named after the account pages.
 */
public enum YjAccountSelectEnum {

    /**
     * order follows the lines of the quarterly return, 1 to 13, matching declaration order. A new
     * node needs the numbers after it shifted.
     */
    TAXPAYDETAIL(new MultiLangEnumBridge("利润总额", "YjAccountSelectEnum_0", "taxc-tccit"), "tccit_taxpay_account", 1),
    HOUSEPROJECT(new MultiLangEnumBridge("特定业务计算的应纳税所得额", "YjAccountSelectEnum_1", "taxc-tccit"), "tccit_fdctdyw_account", 2),
    ZERORATINGIN(new MultiLangEnumBridge("不征税收入", "YjAccountSelectEnum_2", "taxc-tccit"), "tccit_zeroratingin_account", 3),
    ASSERT_ACCE_DEPRE(new MultiLangEnumBridge("资产加速折旧、摊销（扣除）调减额", "YjAccountSelectEnum_3", "taxc-tccit"), "tccit_assert_acce_account", 4),
    NONTAX(new MultiLangEnumBridge("免税收入", "YjAccountSelectEnum_4", "taxc-tccit"), "tccit_nontax_account", 5),
    TREDUCED(new MultiLangEnumBridge("减计收入", "YjAccountSelectEnum_5", "taxc-tccit"), "tccit_treduced_account", 6),
    ADD_DEDUCTION(new MultiLangEnumBridge("加计扣除", "YjAccountSelectEnum_6", "taxc-tccit"), "tccit_add_deduct_account", 7),
    INCRED(new MultiLangEnumBridge("所得减免", "YjAccountSelectEnum_7", "taxc-tccit"), "tccit_incred_account", 8),
    TECH_TRANS(new MultiLangEnumBridge("技术转让所得减免", "YjAccountSelectEnum_8", "taxc-tccit"), "tccit_techtrans_account", 9),
    RECOUP_DEFICIT(new MultiLangEnumBridge("弥补以前年度亏损", "YjAccountSelectEnum_9", "taxc-tccit"), "tccit_recoup_account", 10),
    YJQYYH(new MultiLangEnumBridge("减免所得税额", "YjAccountSelectEnum_10", "taxc-tccit"), "tccit_yjqyyh_account", 11),
    APPORTION(new MultiLangEnumBridge("总分机构分摊", "YjAccountSelectEnum_11", "taxc-tccit"), "tccit_apportion_account", 12),
    ASSETSDATA(new MultiLangEnumBridge("资产总额及从业人数", "YjAccountSelectEnum_12", "taxc-tccit"), "tccit_yj_assets_account", 13);

    /**
     * The caption is also the node id, so the id depends on the current language.
     */
    private MultiLangEnumBridge name;
    private String listTab;
    private int order;

    YjAccountSelectEnum(MultiLangEnumBridge name, String listTab, int order) {
        this.name = name;
        this.listTab = listTab;
        this.order = order;
    }

    /**
     * Loaded on each call in the current user's language.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getListTab() {
        return listTab;
    }

    public int getOrder() {
        return order;
    }

    /**
     * The node with the given caption, or null.
     */
    public static YjAccountSelectEnum getEnum(String name) {
        // Compares with the caption in the current language. A caption saved in another language,
        // or a null name, gives null.
        return Arrays.stream(values()).filter(e -> e.getName().equals(name)).findFirst().orElse(null);
    }
}
