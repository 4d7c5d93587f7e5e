package kd.taxc.tccit.common.enums;

import java.util.Arrays;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

/**
 * Texts shown in the adjustment dialog of the small low-profit enterprise draft (小型微利企业优惠
 * 底稿): by message type ("jslj" 计算逻辑), row (1 从业人数, 2 资产总额) and quarter column. A quarter
 * is the mean of the quarter's opening and closing values on the year's last quarterly return.
 */
public enum XwqyyhDgMsgEnum {

    /**
     * One text per row type and quarter, e.g. an opening head count of 100 and a closing count of
     * 120 give a quarter value of (100 + 120) ÷ 2 = 110.
     */
    JSLJ_1_QUARTER1("jslj", "1", "quarter1", new MultiLangEnumBridge("（第一季度季初从业人数+第一季度季末从业人数）÷2", "XwqyyhDgMsgEnum_0", "taxc-tccit")),
    JSLJ_1_QUARTER2("jslj", "1", "quarter2", new MultiLangEnumBridge("（第二季度季初从业人数+第二季度季末从业人数）÷2", "XwqyyhDgMsgEnum_1", "taxc-tccit")),
    JSLJ_1_QUARTER3("jslj", "1", "quarter3", new MultiLangEnumBridge("（第三季度季初从业人数+第三季度季末从业人数）÷2", "XwqyyhDgMsgEnum_2", "taxc-tccit")),
    JSLJ_1_QUARTER4("jslj", "1", "quarter4", new MultiLangEnumBridge("（第四季度季初从业人数+第四季度季末从业人数）÷2", "XwqyyhDgMsgEnum_3", "taxc-tccit")),
    /**
     * Row 2 applies the same mean to total assets, e.g. 4,000,000 and 5,000,000 give 4,500,000.
     */
    JSLJ_2_QUARTER1("jslj", "2", "quarter1", new MultiLangEnumBridge("（第一季度季初资产总额+第一季度季末资产总额）÷2", "XwqyyhDgMsgEnum_4", "taxc-tccit")),
    JSLJ_2_QUARTER2("jslj", "2", "quarter2", new MultiLangEnumBridge("（第二季度季初资产总额+第二季度季末资产总额）÷2", "XwqyyhDgMsgEnum_5", "taxc-tccit")),
    JSLJ_2_QUARTER3("jslj", "2", "quarter3", new MultiLangEnumBridge("（第三季度季初资产总额+第三季度季末资产总额）÷2", "XwqyyhDgMsgEnum_6", "taxc-tccit")),
    JSLJ_2_QUARTER4("jslj", "2", "quarter4", new MultiLangEnumBridge("（第四季度季初资产总额+第四季度季末资产总额）÷2", "XwqyyhDgMsgEnum_7", "taxc-tccit"));

    /**
     * Only "jslj" exists as a message type. Any other type finds no text.
     */
    private String type;
    private String itemType;
    private String column;
    private MultiLangEnumBridge msg;

    XwqyyhDgMsgEnum(String type, String itemType, String column, MultiLangEnumBridge msg) {
        this.type = type;
        this.itemType = itemType;
        this.column = column;
        this.msg = msg;
    }

    /**
     * The text for the cell, or "" when there is none.
     */
    public static String getMsg(String type, String itemType, String column) {
        // All three keys must match. Null or unknown keys give "" rather than null, so callers can
        // show the result directly.
        return Arrays.stream(values())
                .filter(e -> e.type.equals(type) && e.itemType.equals(itemType) && e.column.equals(column))
                .map(e -> e.msg.loadKDString()).findFirst().orElse("");
    }
}
