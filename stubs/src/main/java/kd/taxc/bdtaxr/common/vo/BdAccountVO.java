// Replacement of the base tax module: an accounting-ledger account (id, number, name) as the ledger balance helpers hand it on.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

public class BdAccountVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public BdAccountVO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
