// Replacement of the base tax module: the request for cell values of a declaration (report id and cell keys).
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.List;

public class DeclareCellDataParamsDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sbbId;
    private List<String> cellKeys;

    public Long getSbbId() {
        return sbbId;
    }

    public void setSbbId(Long sbbId) {
        this.sbbId = sbbId;
    }

    public List<String> getCellKeys() {
        return cellKeys;
    }

    public void setCellKeys(List<String> cellKeys) {
        this.cellKeys = cellKeys;
    }
}
