/*
 * Validates a ledger for specific business of unfinished development products before it is saved.
 * For each document the checks run in a fixed order: both entry tables must have no row where the
 * two amount columns are both zero, the accounting periods within each table must not overlap, and
 * no other ledger of the same organisation may conflict with this one's project number, project
 * name or declaration types. The first check that produces text adds a single fatal error,
 * prefixed with the table's display name where a table is involved, and the later checks are
 * skipped for that document.
 */
package kd.taxc.tccit.opplugin.taxbook;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 *    销售未完工开发产品特定业务台账保存校验
 */
public class SpecificBusinessRealDevEnterSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entryentity1 = entity.getDynamicObjectCollection("entryentity1");
                    // The first table is checked first, so its messages are reported before any
                    // from the second table.
                    String msg1 = valid(entryentity, Lists.newArrayList("salenofinishincome", "sjfsdtaxincome"));
                    if (StringUtil.isNotBlank(msg1)){
                        this.addFatalErrorMessage(dataEntity, getEntryentityName() + "\n" + msg1);
                    }else {
                        String msg2 = valid(entryentity1, Lists.newArrayList("salefinishincome", "zhsjfsdtaxincome"));
                        if (StringUtil.isNotBlank(msg2)){
                            this.addFatalErrorMessage(dataEntity, getEntryentity1Name() + "\n" + msg2);
                        }else {
                            // Period overlap is only tested once both tables have passed the
                            // amount checks.
                            String msg3 = hasIntersection(entryentity, "nofinishperiodstart", "nofinishperiodend");
                            if(StringUtil.isNotBlank(msg3)){
                                this.addFatalErrorMessage(dataEntity, getEntryentityName() + "\n" + msg3);
                            }else {
                                String msg4 = hasIntersection(entryentity1, "finishperiodstart", "finishperiodend");
                                if (StringUtil.isNotBlank(msg4)) {
                                    this.addFatalErrorMessage(dataEntity, getEntryentity1Name() + "\n" + msg4);
                                }else {
                                    //校验同一主体下台账信息是否冲突
                                    String msg5 = checkRepeat(dataEntity);
                                    if (StringUtil.isNotBlank(msg5)){
                                        this.addFatalErrorMessage(dataEntity, msg5);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Builds one line per offending row, numbered from 1 in collection order. A row is
            // reported only when both listed columns are zero. In that case the property display
            // names of both columns are joined with "、", taken from the first row's type, which
            // all rows share. For an empty collection the result is an empty string.
            public String valid(DynamicObjectCollection entryentity, List<String> columns){
                StringBuilder builder = new StringBuilder();
                if(!CollectionUtils.isEmpty(entryentity)){
                    int row = 1;
                    for(DynamicObject object : entryentity){
                        // The second filter depends only on the row, not on the property, so each
                        // row yields either both column names or none.
                        String content = entryentity.get(0).getDynamicObjectType().getProperties().stream().filter(s -> columns.contains(s.getName()))
                                .filter(s -> object.getBigDecimal(columns.get(0)).compareTo(BigDecimal.ZERO) == 0 && object.getBigDecimal(columns.get(1)).compareTo(BigDecimal.ZERO) == 0)
                                .map(s -> s.getDisplayName().getLocaleValue()).collect(Collectors.joining("、"));
                        if(StringUtil.isNotBlank(content)){
                            String msg = String.format(ResManager.loadKDString("第%1$s行：%2$s数据不能为空，请录入", "SpecificBusinessRealDevEnterSaveOp_0", "taxc-tccit", new Object[0]), row, content);
                            builder.append(msg).append("\t\n");
                        }
                        // The row number advances for every row, including rows that passed, so
                        // the messages point at the row's real position.
                        row = row + 1;
                    }
                }
                return builder.toString();
            }
        });
    }

    /**
     * 校验同一主体下的台账信息：房产项目编号相同但名称不同、名称相同但编号不同、同一房产项目申报类型重复，均不允许保存
     */
    private String checkRepeat(ExtendedDataEntity dataEntity) {
        StringBuilder builder = new StringBuilder();
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        long id = dynamicObject.getLong("id");//单据id
        long orgId = dynamicObject.getDynamicObject("org").getLong("id");//主体id
        String itemno = dynamicObject.getString("itemno");//房产项目编号
        String itemname = dynamicObject.getString("itemname");//房产项目名称
        String sbtype = dynamicObject.getString("sbtype");//申报类型多选文本
        // Excludes the document being saved, so that re-saving it is not reported as a conflict
        // with itself.
        QFilter idQfilter = new QFilter("id", "!=", id);
        QFilter orgQfilter = new QFilter("org", "=", orgId);
        // Splits the comma-separated multi-select text and drops blank pieces; for example "a,,b"
        // becomes [a, b].
        List<String> collect = Arrays.stream(sbtype.split(",")).filter(s -> StringUtil.isNotBlank(s)).collect(Collectors.toList());
        // Full-text match on the stored sbtype field using the types selected in this document.
        QFilter sbtypeQfilter = QFilter.ftlike(collect.toArray(new String[0]), new String[]{"sbtype"});
        // The three checks are tried in order and only the first match is reported: the same
        // number with a different name, then the same name with a different number, then the same
        // number with an overlapping declaration type.
        if (QueryServiceHelper.exists(billEntityType.getName(), new QFilter[]{idQfilter, orgQfilter, new QFilter("itemno", "=", itemno), new QFilter("itemname", "!=", itemname)})){
            builder.append(ResManager.loadKDString("同一房产项目编号下已存在不同房产项目名称，请核对信息。", "SpecificBusinessRealDevEnterSaveOp_1", "taxc-tccit", new Object[0]));
            return builder.toString();
        }else if (QueryServiceHelper.exists(billEntityType.getName(), new QFilter[]{idQfilter, orgQfilter, new QFilter("itemno", "!=", itemno), new QFilter("itemname", "=", itemname)})){
            builder.append(ResManager.loadKDString("同一房产项目名称下已存在不同房产项目编号，请核对信息。", "SpecificBusinessRealDevEnterSaveOp_2", "taxc-tccit", new Object[0]));
            return builder.toString();
        }else if (QueryServiceHelper.exists(billEntityType.getName(), new QFilter[]{idQfilter, orgQfilter, new QFilter("itemno", "=", itemno), sbtypeQfilter})){
            builder.append(ResManager.loadKDString("该房产项目已存在相同申报类型的台账数据，请核对信息。", "SpecificBusinessRealDevEnterSaveOp_3", "taxc-tccit", new Object[0]));
            return builder.toString();
        }
        return "";
    }

    /**
     * Compares every pair of rows once (i < j). Each row is treated as a closed interval from its
     * start date to its end date. With fewer than two rows there is nothing to compare. Every
     * overlapping pair is reported, not only the first.
     */
    private String hasIntersection(DynamicObjectCollection entryentity, String startkey, String endKey) {
        if(entryentity.size() < 2){
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < entryentity.size(); i++){
            for(int j = i + 1; j < entryentity.size(); j++){
                DynamicObject o1 = entryentity.get(i);
                if(j > entryentity.size() + 1){
                    break;
                }
                DynamicObject o2 = entryentity.get(j);
                Date s1 = o1.getDate(startkey);
                Date s2 = o1.getDate(endKey);
                Date t1 = o2.getDate(startkey);
                Date t2 = o2.getDate(endKey);
                // Two intervals overlap when each one ends on or after the other starts. For
                // example, Jan–Mar and Mar–Jun overlap because they share a boundary day, while
                // Jan–Mar and Apr–Jun do not, since Mar is before Apr.
                boolean b = t2.compareTo(s1) >= 0 && s2.compareTo(t1) >= 0;
                if(b){
                    // Row numbers are shown starting from 1, matching the numbering used in the
                    // amount check.
                    builder.append(String.format(ResManager.loadKDString("第%1$s行和第%2$s行会计期间起止有交叉！", "SpecificBusinessRealDevEnterSaveOp_4", "taxc-tccit", new Object[0]), i + 1 , j + 1)).append("\t\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Used as the heading line of messages that come from the first entry table.
     */
    private String getEntryentityName(){
        return ResManager.loadKDString("销售未完工开发产品特定业务台账", "SpecificBusinessRealDevEnterSaveOp_5", "taxc-tccit", new Object[0]);
    }

    private String getEntryentity1Name(){
        return ResManager.loadKDString("销售的未完工产品转完工产品特定业务台账", "SpecificBusinessRealDevEnterSaveOp_6", "taxc-tccit", new Object[0]);
    }
}
