/*
 * Supplies date field definitions for the rows of one dynamic-row table of the annual return, so
 * those cells are typed as dates in yyyy-MM-dd format. Only dynamic-row models whose row number
 * prefix equals the first segment of DYNAMIC_ROW_MATCH_KEY are used. A null or empty list gives an
 * empty map.
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class YearReportDynanicRowDateEntityServiceImpl implements DeclareReportEntityService {

    /**
     * After splitting on "#", only segments 0 and 2 are used; the middle segment is replaced by
     * real row numbers.
     */
    private String DYNAMIC_ROW_MATCH_KEY = "tccit_qysds_a107011_dyn#1#btzlrfpqrjejdsj";
    private String SPLIT_STRING = "#";

    @Override
    public Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, EntityField> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dynList)) {
            //日期处理 （申报表）（初始处理）
            String[] matchKeys = DYNAMIC_ROW_MATCH_KEY.split(SPLIT_STRING);
            for (DynamicRowModel dynModel : dynList) {
                if (Objects.isNull(dynModel)) {
                    continue;
                }
                // Only the text before the first "#" of the model's row number is compared with
                // the key prefix.
                String matchKey = dynModel.getDynRowNo().split(SPLIT_STRING)[0];
                if (matchKeys[0].equals(matchKey) && CollectionUtils.isNotEmpty(dynModel.getRowList())) {
                    int startRowNo = Integer.parseInt(String.valueOf(dynModel.getStartRow()));
                    int size = dynModel.getRowList().size();
                    for (int i = 0; i < size; i++) {
                        // Keys run over consecutive rows from the start row: a start row of 3 with
                        // two rows yields first#3#third and first#4#third, where first and third
                        // are the key's outer segments.
                        StringBuilder key = new StringBuilder(matchKeys[0]).append(SPLIT_STRING).append(startRowNo + i)
                                .append(SPLIT_STRING).append(matchKeys[2]);
                        //初始化实体
                        EntityField entityField = new EntityField();
                        entityField.setFieldId(key.toString());
                        entityField.setFieldType("date");
                        entityField.setComboItems(new ArrayList<>());
                        entityField.setFormatStr("yyyy-MM-dd");
                        result.put(key.toString(), entityField);
                    }
                }
            }
        }
        return result;
    }
}
