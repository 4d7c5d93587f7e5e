// Replacement of the base tax module: the rows of a dynamic (growing) block of a declaration sheet.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@code dynRowNo} names the block ({@code entity#block}, e.g. "tccit_qysds_a107011_dyn#1");
 * {@code rowList} holds its rows (field -> value), the first being row number {@code startRow}.
 */
public class DynamicRowModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dynRowNo;
    private Integer startRow;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
