// Replacement of the base tax module: a changed declaration cell with the report's sheets, cells, values and field types.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareChangeDataCheckCustomVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String changeCellId;
    private String changeCellValue;
    /** Sheet id to sheet name. */
    private Map<String, String> sheetIdNames;
    /** Sheet id to the sheet's cells (cell key to cell text). */
    private Map<String, Map<String, String>> sheetCellMap;
    /** Cell key to the cell's current value. */
    private Map<String, String> currentMap;
    /** Cell key to the cell's field type. */
    private Map<String, EntityField> typeMap;

    public String getChangeCellId() {
        return changeCellId;
    }

    public void setChangeCellId(String changeCellId) {
        this.changeCellId = changeCellId;
    }

    public String getChangeCellValue() {
        return changeCellValue;
    }

    public void setChangeCellValue(String changeCellValue) {
        this.changeCellValue = changeCellValue;
    }

    public Map<String, String> getSheetIdNames() {
        return sheetIdNames;
    }

    public void setSheetIdNames(Map<String, String> sheetIdNames) {
        this.sheetIdNames = sheetIdNames;
    }

    public Map<String, Map<String, String>> getSheetCellMap() {
        return sheetCellMap;
    }

    public void setSheetCellMap(Map<String, Map<String, String>> sheetCellMap) {
        this.sheetCellMap = sheetCellMap;
    }

    public Map<String, String> getCurrentMap() {
        return currentMap;
    }

    public void setCurrentMap(Map<String, String> currentMap) {
        this.currentMap = currentMap;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }
}
