// Replacement of the base tax module: the declaration templates and the draft type of each.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    QYSDSJB("qysdsjb", "draft_qysdsjb"),
    QYSDSNB("qysdsnb", "draft_qysdsnb");

    private final String declareType;
    private final String draftType;

    TemplateEnum(String declareType, String draftType) {
        this.declareType = declareType;
        this.draftType = draftType;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDraftType() {
        return draftType;
    }

    /**
     * The template of a declare type. Both draft purposes (declaration "nssb", provision "sjjt") use
     * the same draft type; the purpose is kept apart on the draft record.
     */
    public static TemplateEnum getEnumByDeclareType(String declareType, String draftPurpose) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }

    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum e : values()) {
            if (e.draftType.equals(draftType)) {
                return e;
            }
        }
        return null;
    }
}
