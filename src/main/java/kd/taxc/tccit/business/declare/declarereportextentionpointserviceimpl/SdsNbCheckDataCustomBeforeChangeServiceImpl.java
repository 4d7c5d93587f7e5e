/*
 * Extension hooks that run around an edit to a declaration cell. Before the change, unchecking a
 * sheet's selection checkbox (a key in YearReportPreSelectService.cellKeyList) is refused while
 * that sheet still holds data, where blank values, zero decimals and "0" basedata values all count
 * as empty. After the change, nodeMap keeps parent and child sheet checkboxes consistent:
 * unchecking a parent unchecks its children, and checking a child checks its parent. The current
 * data map is changed in place and returned.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;

/**
 * 申报数据变更前置校验及变更后联动处理
 */
public class SdsNbCheckDataCustomBeforeChangeServiceImpl implements DeclareReportChangeDataService {
    /**
     * Checkbox cells hold the strings "1" and "0" rather than booleans.
     */
    private static String CHECK_BOX_YES = "1";

    private static String CHECK_BOX_NO = "0";

    /**
     * Maps a parent sheet's selection-checkbox key to its child sheets' keys. The keys use the
     * same "table#sheet#field" form as the changed cell id.
     */
    private static Map<String, List<String>> nodeMap;

    static {
        nodeMap = new HashMap<>(16);
        nodeMap.put("tccit_qysds_tab#A107010#tabname",
                Arrays.asList("tccit_qysds_tab#A107011#tabname", "tccit_qysds_tab#A107012#tabname"));
        nodeMap.put("tccit_qysds_tab#A107040#tabname",
                Arrays.asList("tccit_qysds_tab#A107041#tabname", "tccit_qysds_tab#A107042#tabname"));
    }

    /**
     * 数据变更前，校验已有数据清除
     **/
    @Override
    public CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo) {
        String resultMsg = "";
        String changeCellKey = declareChangeDataCheckCustomVo.getChangeCellId();
        String changeCellValue = declareChangeDataCheckCustomVo.getChangeCellValue();
        // Only unchecking a selection checkbox is validated. Checking it, or editing any other
        // cell, passes with an empty message.
        if (YearReportPreSelectService.cellKeyList.contains(changeCellKey)
                && changeCellValue.equals(CHECK_BOX_NO)) {
            Map<String, String> sheetIdNames = declareChangeDataCheckCustomVo.getSheetIdNames();
            Map<String, Map<String, String>> sheetCellMap = declareChangeDataCheckCustomVo.getSheetCellMap();
            Map<String, String> currentSheetCells = null;
            // The second "#" segment is the sheet number, and it is matched against the sheet
            // names below.
            String sheetName = changeCellKey.split("#")[1];
            // The first sheet whose name equals that number supplies the cells to inspect.
            for (Map.Entry<String, String> entry : sheetIdNames.entrySet()) {
                if (entry.getValue().equals(sheetName)) {
                    String sheetId = entry.getKey();
                    currentSheetCells = sheetCellMap.get(sheetId);
                    break;
                }
            }
            // If no sheet matches, or that sheet has no cell map, the change is refused as a
            // template error.
            if (currentSheetCells == null) {
                resultMsg = ResManager.loadKDString("模板数据异常。", "SdsNbCheckDataCustomBeforeChangeServiceImpl_0", "taxc-tccit", new Object[0]);
                return new CheckResult(resultMsg, false);
            }
            // 当前表单中的所有单元格的数据
            Map<String, String> currentDatas = declareChangeDataCheckCustomVo.getCurrentMap();
            // 单元格的字段类型
            Map<String, EntityField> typeMap = declareChangeDataCheckCustomVo.getTypeMap();
            if (currentDatas == null || typeMap == null) {
                resultMsg = ResManager.loadKDString("数据异常。", "SdsNbCheckDataCustomBeforeChangeServiceImpl_1", "taxc-tccit", new Object[0]);
                return new CheckResult(resultMsg, false);
            }
            // 校验表单是否存在数据
            for (String key : currentSheetCells.keySet()) {
                // 判断数据是否为空
                if (!checkEmpty(currentDatas.get(key), typeMap.get(key))) {
                    // The first cell that holds data stops the scan, and the message names the
                    // sheet.
                    resultMsg = String.format(ResManager.loadKDString("表单【%s】存在数据，请先清空后再选择", "SdsNbCheckDataCustomBeforeChangeServiceImpl_2", "taxc-tccit", new Object[0]), sheetName);
                    return new CheckResult(resultMsg, false);
                }
            }
        }
        return new CheckResult(resultMsg, true);
    }

    /**
     * Returns true when a cell counts as having no data.
     */
    private boolean checkEmpty(String value, EntityField type) {
        if (StringUtil.isBlank(value)) {
            return true;
        }
        // A non-blank value whose field type is unknown counts as data.
        if (type == null) {
            return false;
        }
        // 数值型为0也认为没有数据
        if ("decimal".equalsIgnoreCase(type.getFieldType())) {
            // For a decimal field, "0.00" compares equal to zero and counts as empty, while "0.01"
            // counts as data. A non-numeric value makes the BigDecimal constructor throw
            // NumberFormatException.
            BigDecimal valueDecimal = new BigDecimal(value);
            if (valueDecimal.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
        }
        // For a basedata field, the id "0" means nothing is selected.
        if ("Basedata".equalsIgnoreCase(type.getFieldType()) && "0".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }


    /**
     * 数据变更后，同步更新数据处理
     **/
    @Override
    public Map<String, String> afterChangeData(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo) {
        if (declareChangeDataCheckCustomVo == null) {
            return null;
        }
        String cellKey = declareChangeDataCheckCustomVo.getChangeCellId();
        String value = declareChangeDataCheckCustomVo.getChangeCellValue();
        // This map is modified in place and is also the map that is returned.
        Map<String, String> currentData = declareChangeDataCheckCustomVo.getCurrentMap();

        // Every parent entry is checked against both rules, so a single edit can touch both
        // directions.
        for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
            String parent = entry.getKey();
            List<String> children = entry.getValue();
            // 父表取消勾选时，自动取消子表的勾选状态
            if (parent.equals(cellKey) && CHECK_BOX_NO.equals(value)) {
                // Only children that are currently "1" are switched to "0"; children with no value
                // stay absent.
                children.forEach(e -> {
                    if (CHECK_BOX_YES.equals(currentData.get(e))) {
                        currentData.put(e, CHECK_BOX_NO);
                    }
                });
            }
            // 任一子表被勾选时，自动勾选父表
            if (children.contains(cellKey) && CHECK_BOX_YES.equals(value) && CHECK_BOX_NO.equals(currentData.get(parent))) {
                // The parent is switched on only when it is exactly "0". For example, setting
                // A107011 to "1" while A107010 is "0" makes A107010 "1", but a parent with no
                // value is left unset.
                currentData.put(parent, CHECK_BOX_YES);
            }
        }
        return currentData;
    }
}
