/*
 * Defines the preferential tax items used by the middle table. Each constant holds a parent code
 * for its group, an item code, a short keyword text and a full message text. The groups are
 * RJJCDLQY, GXJSQYLX, JSXJXFWQY, QTZZQYLX, SSYHQYLX and ISXXWLQY. Both texts are held as
 * MultiLangEnumBridge objects and are loaded through loadKDString each time a getter is called.
 * filterByCode returns every constant that matches a parent code and item code pair. It returns a
 * list because several pairs appear twice, as an ORIGINAL and a NEW constant.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

/**
 * 常用优惠事项，中间表使用到的优惠事项常量类
 *
 */
public enum ApitudeMiddEnum {

    /**
     * The constructor takes parentCode, code, keyword, msg in that order. So the third argument
     * here (the short text) is stored as keyword, and the fourth (the full description) is stored
     * as msg.
     */
    RJJCDLQY_110("RJJCDLQY", "110", new MultiLangEnumBridge("小于0.8微米", "ApitudeMiddEnum_0", "taxc-tccit"), new MultiLangEnumBridge("线宽小于 0.8 微米（含）的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_1", "taxc-tccit")),
    RJJCDLQY_120("RJJCDLQY", "120", new MultiLangEnumBridge("小于0.25微米", "ApitudeMiddEnum_2", "taxc-tccit"), new MultiLangEnumBridge("线宽小于 0.25 微米的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_3", "taxc-tccit")),
    RJJCDLQY_130("RJJCDLQY", "130", new MultiLangEnumBridge("超过80亿元", "ApitudeMiddEnum_4", "taxc-tccit"), new MultiLangEnumBridge("投资额超过 80 亿元的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_5", "taxc-tccit")),
    RJJCDLQY_131("RJJCDLQY", "131", new MultiLangEnumBridge("超过150亿元", "ApitudeMiddEnum_6", "taxc-tccit"), new MultiLangEnumBridge("投资额超过 150 亿元的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_7", "taxc-tccit")),
    /**
     * 原有事项发布的常量值
     */
    RJJCDLQY_400_ORIGINAL("RJJCDLQY", "400", new MultiLangEnumBridge("国家鼓励的集成电路封装、测试企业减免企业所得税", "ApitudeMiddEnum_8", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路封装、测试企业减免企业所得税", "ApitudeMiddEnum_8", "taxc-tccit")),
    /**
     * The ORIGINAL and NEW constants share parent code and code. For example,
     * RJJCDLQY_500_ORIGINAL and RJJCDLQY_500_NEW are both ("RJJCDLQY", "500"), so a lookup by
     * codes alone cannot tell them apart. For ORIGINAL 400, 500, 600 and 330, keyword and msg use
     * the same resource key, so both getters return the same text.
     */
    RJJCDLQY_500_ORIGINAL("RJJCDLQY", "500", new MultiLangEnumBridge("国家鼓励的集成电路材料企业减免企业所得税", "ApitudeMiddEnum_9", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路材料企业减免企业所得税", "ApitudeMiddEnum_9", "taxc-tccit")),
    RJJCDLQY_600_ORIGINAL("RJJCDLQY", "600", new MultiLangEnumBridge("国家鼓励的集成电路装备企业减免企业所得税", "ApitudeMiddEnum_10", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路装备企业减免企业所得税", "ApitudeMiddEnum_10", "taxc-tccit")),
    /**
     * For ORIGINAL 140, 151 and 240, the keyword has its own key and is a shorter form of the
     * message.
     */
    RJJCDLQY_140_ORIGINAL("RJJCDLQY", "140", new MultiLangEnumBridge("线宽小于130纳米（含）的集成电路生产企业", "ApitudeMiddEnum_11", "taxc-tccit"), new MultiLangEnumBridge("线宽小于 130 纳米（含）的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_12", "taxc-tccit")),
    RJJCDLQY_151_ORIGINAL("RJJCDLQY", "151", new MultiLangEnumBridge("线宽小于65纳米（含）的集成电路生产企业", "ApitudeMiddEnum_13", "taxc-tccit"), new MultiLangEnumBridge("线宽小于 65 纳米（含）的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_14", "taxc-tccit")),
    RJJCDLQY_240_ORIGINAL("RJJCDLQY", "240", new MultiLangEnumBridge("国家鼓励的集成电路设计企业", "ApitudeMiddEnum_15", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路设计企业减免企业所得税", "ApitudeMiddEnum_16", "taxc-tccit")),
    RJJCDLQY_330_ORIGINAL("RJJCDLQY", "330", new MultiLangEnumBridge("国家鼓励的软件企业减免企业所得税", "ApitudeMiddEnum_17", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的软件企业减免企业所得税", "ApitudeMiddEnum_17", "taxc-tccit")),


    /**
     * RJJCDLQY_160 has no ORIGINAL counterpart, so filterByCode("RJJCDLQY", "160") returns a
     * single element.
     */
    RJJCDLQY_160("RJJCDLQY", "160", new MultiLangEnumBridge("小于28纳米", "ApitudeMiddEnum_18", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的线宽小于 28 纳米（含）集成电路生产企业减免企业所得税", "ApitudeMiddEnum_19", "taxc-tccit")),
    /**
     * This constant reuses msg key ApitudeMiddEnum_14 from RJJCDLQY_151_ORIGINAL, so both
     * constants return the same message and differ only in keyword. filterByCode("RJJCDLQY",
     * "151") returns [RJJCDLQY_151_ORIGINAL, RJJCDLQY_151_NEW] in that order.
     */
    RJJCDLQY_151_NEW("RJJCDLQY", "151", new MultiLangEnumBridge("小于65纳米", "ApitudeMiddEnum_20", "taxc-tccit"), new MultiLangEnumBridge("线宽小于 65 纳米（含）的集成电路生产企业减免企业所得税", "ApitudeMiddEnum_14", "taxc-tccit")),
    /**
     * Unlike 151_NEW, this constant takes a new msg key (_22) instead of the ORIGINAL's _12, so
     * the two 140 constants return different messages.
     */
    RJJCDLQY_140_NEW("RJJCDLQY", "140", new MultiLangEnumBridge("小于130纳米", "ApitudeMiddEnum_21", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的线宽小于 130 纳米（含）集成电路生产企业减免企业所得税", "ApitudeMiddEnum_22", "taxc-tccit")),
    RJJCDLQY_240_NEW("RJJCDLQY", "240", new MultiLangEnumBridge("国家鼓励的集成电路设计", "ApitudeMiddEnum_23", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路设计企业减免企业所得税", "ApitudeMiddEnum_16", "taxc-tccit")),

    /**
     * RJJCDLQY_250 and RJJCDLQY_340 have no ORIGINAL counterpart, so each is the only match for
     * its code.
     */
    RJJCDLQY_250("RJJCDLQY", "250", new MultiLangEnumBridge("国家鼓励的重点集成电路设计", "ApitudeMiddEnum_24", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的重点集成电路设计企业减免企业所得税", "ApitudeMiddEnum_25", "taxc-tccit")),

    /**
     * The msg key _17 is shared with RJJCDLQY_330_ORIGINAL, where it is also that constant's
     * keyword key.
     */
    RJJCDLQY_330_NEW("RJJCDLQY", "330", new MultiLangEnumBridge("国家鼓励的软件企业", "ApitudeMiddEnum_26", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的软件企业减免企业所得税", "ApitudeMiddEnum_17", "taxc-tccit")),
    RJJCDLQY_340("RJJCDLQY", "340", new MultiLangEnumBridge("国家鼓励的重点软件企业", "ApitudeMiddEnum_27", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的重点软件企业减免企业所得税", "ApitudeMiddEnum_28", "taxc-tccit")),
    /**
     * The NEW 600, 500 and 400 constants reuse the ORIGINAL msg keys _10, _9 and _8, and give
     * their keywords new keys.
     */
    RJJCDLQY_600_NEW("RJJCDLQY", "600", new MultiLangEnumBridge("集成电路装备企业", "ApitudeMiddEnum_29", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路装备企业减免企业所得税", "ApitudeMiddEnum_10", "taxc-tccit")),
    RJJCDLQY_500_NEW("RJJCDLQY", "500", new MultiLangEnumBridge("集成电路材料企业", "ApitudeMiddEnum_30", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路材料企业减免企业所得税", "ApitudeMiddEnum_9", "taxc-tccit")),
    RJJCDLQY_400_NEW("RJJCDLQY", "400", new MultiLangEnumBridge("集成电路封装、测试企业", "ApitudeMiddEnum_31", "taxc-tccit"), new MultiLangEnumBridge("国家鼓励的集成电路封装、测试企业减免企业所得税", "ApitudeMiddEnum_8", "taxc-tccit")),

    GXJSQYLX_HT001("GXJSQYLX", "HT001", new MultiLangEnumBridge("高新技术企业减按15%的税率征收企业所得税", "ApitudeMiddEnum_32", "taxc-tccit"), new MultiLangEnumBridge("国家需要重点扶持的高新技术企业减按15%的税率征收企业所得税", "ApitudeMiddEnum_33", "taxc-tccit")),
    GXJSQYLX_HT002("GXJSQYLX", "HT002", new MultiLangEnumBridge("经济特区和上海浦东新区", "ApitudeMiddEnum_34", "taxc-tccit"), new MultiLangEnumBridge("经济特区和上海浦东新区新设立的高新技术企业在区内取得的所得定期减免企业所得税", "ApitudeMiddEnum_35", "taxc-tccit")),

    /**
     * Codes 110, 120 and 130 carry identical keyword and msg keys (_36 and _37), so only the code
     * distinguishes them. JSXJXFWQY_110 and RJJCDLQY_110 share the code "110" but differ in parent
     * code, so filterByCode keeps them apart.
     */
    JSXJXFWQY_110("JSXJXFWQY", "110", new MultiLangEnumBridge("服务外包类", "ApitudeMiddEnum_36", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务外包类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_37", "taxc-tccit")),
    JSXJXFWQY_120("JSXJXFWQY", "120", new MultiLangEnumBridge("服务外包类", "ApitudeMiddEnum_36", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务外包类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_37", "taxc-tccit")),
    JSXJXFWQY_130("JSXJXFWQY", "130", new MultiLangEnumBridge("服务外包类", "ApitudeMiddEnum_36", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务外包类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_37", "taxc-tccit")),

    /**
     * Codes 210 to 240 likewise share keys _38 and _39, so all four return the same texts.
     */
    JSXJXFWQY_210("JSXJXFWQY", "210", new MultiLangEnumBridge("服务贸易类", "ApitudeMiddEnum_38", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务贸易类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_39", "taxc-tccit")),
    JSXJXFWQY_220("JSXJXFWQY", "220", new MultiLangEnumBridge("服务贸易类", "ApitudeMiddEnum_38", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务贸易类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_39", "taxc-tccit")),
    JSXJXFWQY_230("JSXJXFWQY", "230", new MultiLangEnumBridge("服务贸易类", "ApitudeMiddEnum_38", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务贸易类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_39", "taxc-tccit")),
    JSXJXFWQY_240("JSXJXFWQY", "240", new MultiLangEnumBridge("服务贸易类", "ApitudeMiddEnum_38", "taxc-tccit"), new MultiLangEnumBridge("技术先进型服务企业（服务贸易类）减按15%的税率征收企业所得税", "ApitudeMiddEnum_39", "taxc-tccit")),

    QTZZQYLX_ETC001("QTZZQYLX","ETC001", new MultiLangEnumBridge("动漫企业", "ApitudeMiddEnum_40", "taxc-tccit"), new MultiLangEnumBridge("动漫企业自主开发、生产动漫产品定期减免企业所得税", "ApitudeMiddEnum_41", "taxc-tccit")),
    QTZZQYLX_ETC002("QTZZQYLX","ETC002", new MultiLangEnumBridge("经营性文化", "ApitudeMiddEnum_42", "taxc-tccit"), new MultiLangEnumBridge("经营性文化事业单位转制为企业的免征企业所得税", "ApitudeMiddEnum_43", "taxc-tccit")),
    QTZZQYLX_ETC003("QTZZQYLX","ETC003", new MultiLangEnumBridge("伤残人员", "ApitudeMiddEnum_44", "taxc-tccit"), new MultiLangEnumBridge("符合条件的生产和装配伤残人员专门用品企业免征企业所得税", "ApitudeMiddEnum_45", "taxc-tccit")),
    QTZZQYLX_ETC004("QTZZQYLX","ETC004", new MultiLangEnumBridge("从事污染防治", "ApitudeMiddEnum_46", "taxc-tccit"), new MultiLangEnumBridge("从事污染防治的第三方企业减按15%的税率征收企业所得税", "ApitudeMiddEnum_47", "taxc-tccit")),
    QTZZQYLX_ETC009("QTZZQYLX","ETC009", new MultiLangEnumBridge("北京冬奥组委", "ApitudeMiddEnum_48", "taxc-tccit"), new MultiLangEnumBridge("北京冬奥组委、北京冬奥会测试赛赛事组委会免征企业所得税", "ApitudeMiddEnum_49", "taxc-tccit")),

    SSYHQYLX_FTA001("SSYHQYLX", "FTA001", new MultiLangEnumBridge("设在西部地区的鼓励类产业企业减按", "ApitudeMiddEnum_50", "taxc-tccit"), new MultiLangEnumBridge("设在西部地区的鼓励类产业企业减按15%的税率征收企业所得税", "ApitudeMiddEnum_51", "taxc-tccit")),
    SSYHQYLX_FTA002("SSYHQYLX", "FTA002", new MultiLangEnumBridge("新疆困难地区", "ApitudeMiddEnum_52", "taxc-tccit"), new MultiLangEnumBridge("新疆困难地区新办企业定期减免企业所得税", "ApitudeMiddEnum_53", "taxc-tccit")),
    SSYHQYLX_FTA003("SSYHQYLX", "FTA003", new MultiLangEnumBridge("新疆喀什、霍尔果斯特殊经济开发区", "ApitudeMiddEnum_54", "taxc-tccit"), new MultiLangEnumBridge("新疆喀什、霍尔果斯特殊经济开发区新办企业定期免征企业所得税", "ApitudeMiddEnum_55", "taxc-tccit")),
    SSYHQYLX_FTA004("SSYHQYLX", "FTA004", new MultiLangEnumBridge("广东横琴、福建平潭、深圳前海", "ApitudeMiddEnum_56", "taxc-tccit"), new MultiLangEnumBridge("广东横琴、福建平潭、深圳前海等地区的鼓励类产业企业减按15%税率征收企业所得税", "ApitudeMiddEnum_57", "taxc-tccit")),
    SSYHQYLX_FTA005("SSYHQYLX", "FTA005", new MultiLangEnumBridge("上海自贸", "ApitudeMiddEnum_58", "taxc-tccit"), new MultiLangEnumBridge("上海自贸试验区临港新片区的重点产业企业减按15%的税率征收企业所得税", "ApitudeMiddEnum_59", "taxc-tccit")),
    SSYHQYLX_FTA006("SSYHQYLX", "FTA006", new MultiLangEnumBridge("海南自由贸易港", "ApitudeMiddEnum_60", "taxc-tccit"), new MultiLangEnumBridge("海南自由贸易港鼓励类企业减按15%税率征收企业所得税", "ApitudeMiddEnum_61", "taxc-tccit")),
    /**
     * FTA007 to FTA009 pass one key for both keyword and msg, so getKeyword and getMsg return the
     * same text for each.
     */
    SSYHQYLX_FTA007("SSYHQYLX", "FTA007", new MultiLangEnumBridge("福建平潭综合实验区企业", "ApitudeMiddEnum_62", "taxc-tccit"), new MultiLangEnumBridge("福建平潭综合实验区企业", "ApitudeMiddEnum_62", "taxc-tccit")),
    SSYHQYLX_FTA008("SSYHQYLX", "FTA008", new MultiLangEnumBridge("深圳前海深港现代服务业合作区企业", "ApitudeMiddEnum_63", "taxc-tccit"), new MultiLangEnumBridge("深圳前海深港现代服务业合作区企业", "ApitudeMiddEnum_63", "taxc-tccit")),
    SSYHQYLX_FTA009("SSYHQYLX", "FTA009", new MultiLangEnumBridge("横琴粤澳深度合作区企业", "ApitudeMiddEnum_64", "taxc-tccit"), new MultiLangEnumBridge("横琴粤澳深度合作区企业", "ApitudeMiddEnum_64", "taxc-tccit")),

    /**
     * This is the last constant, so it ends with a semicolon. Its parent code and code are the
     * same string.
     */
    ISXXWLQY_ISXXWLQY("ISXXWLQY", "ISXXWLQY", new MultiLangEnumBridge("符合条件的小型微利企业减免企业所得税", "ApitudeMiddEnum_65", "taxc-tccit"), new MultiLangEnumBridge("符合条件的小型微利企业减免企业所得税", "ApitudeMiddEnum_65", "taxc-tccit"));

    /**
     * Every constant passes a literal here, so this field is never null and filterByCode can call
     * equals on it directly.
     */
    private String parentCode;
    /**
     * The item code is unique only within a parent group, and not even there, because of the
     * ORIGINAL/NEW pairs.
     */
    private String code;
    /**
     * Holds the full description, taken from the fourth constructor argument.
     */
    private MultiLangEnumBridge msg;
    /**
     * Holds the short text, taken from the third constructor argument.
     */
    private MultiLangEnumBridge keyword;

    /**
     * The parameter order puts keyword before msg. Swapping the last two arguments in a constant
     * would swap what getKeyword and getMsg return.
     */
    private ApitudeMiddEnum(String parentCode, String code, MultiLangEnumBridge keyword, MultiLangEnumBridge msg) {
        this.parentCode = parentCode;
        this.code = code;
        this.msg = msg;
        this.keyword = keyword;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the text anew on every call instead of caching a string. There is no null check
     * because every constant passes a bridge for msg.
     */
    public String getMsg() {
        return msg.loadKDString();
    }

    /**
     * Returns null only when the keyword bridge itself is null; otherwise it returns the loaded
     * text.
     */
    public String getKeyword() {
        if (keyword == null) {
            return null;
        }
        return keyword.loadKDString();
    }

    /**
     * Scans values() in declaration order and keeps every match, so ORIGINAL constants come before
     * their NEW twins. The call is s.parentCode.equals(argument), so a null argument matches
     * nothing and gives an empty list rather than an exception. No match also gives an empty list,
     * never null.
     */
    public static List<ApitudeMiddEnum> filterByCode(String parentCode, String code) {
        return Arrays.stream(values()).filter(s -> s.parentCode.equals(parentCode) && s.code.equals(code)).collect(Collectors.toList());

    }
}
