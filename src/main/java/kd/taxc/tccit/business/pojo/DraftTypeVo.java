package kd.taxc.tccit.business.pojo;

/**
 * The tables of one draft type: the entity number of its summary table and, where it has one, of
 * its rule-fetched detail table ("" when it has none).
 */
public class DraftTypeVo {

    private String number;
    private String detail;

    /**
     * detail is "" rather than null for a type without a rule-fetched detail table. Both values
     * are fixed once built.
     */
    public DraftTypeVo(String number, String detail) {
        this.number = number;
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public String getDetail() {
        return detail;
    }
}
