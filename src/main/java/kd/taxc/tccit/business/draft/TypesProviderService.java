/*
 * Selects the declaration module types to show for a policy confirmation record. getFilters turns
 * the policy's org kind, industry code, declare type, qualification, software or IC status and
 * ticked boolean fields into a list of tags. getTypes matches those tags with like-conditions on
 * the filter field of tpo_qysds_types. It always adds rows tagged mustshow and narrows the result
 * by type and, when given, by category.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.org.OrgWithFinanceService;

public class TypesProviderService {
    /**
     * Each field named in these lists is read from the policy as a boolean, and a true one is
     * added as a tag with the same name. The five lists are joined into one list in getFilters.
     */
    private static final String FIELDS_INCOME = "income1,income2,income3,income5,income6,income7,income8,income9";
    private static final String FIELDS_DEDUCT =
            "incomeother,deduct2,deduct3,deduct5,deduct6,deduct9,deduct10,deduct11,deduct12,deduct16,assetexpense";
    private static final String FIELDS_ASSET = "asset1,asset2,asset3";
    private static final String FIELDS_TSSX =
            "other1,income4,other2,deduct4,dksszbjtz,tssx1,spectz,other4";
    private static final String FIELDS_YHSX =
            "yhsx1,yhsx2,yhsx3,yhsx4,other5,yhsx5,taxcredit,other8";

    /**
     * Builds (filter = mustshow OR like tag1 OR like tag2 ...) AND type = type, plus category =
     * category when category is given. getFilters always adds the declaretype tag, so filter is
     * never null at the or-step. Returns id, title, number and parent ordered by orderBys.
     */
    public static DynamicObjectCollection getTypes(
            DynamicObject policy, Object category, String type, String orderBys) {
        List<String> filters = getFilters(policy);
        QFilter filter = null;
        for (String f : filters) {
            if (filter == null) {
                filter = QFilter.like("filter", f);
            } else {
                filter = filter.or(QFilter.like("filter", f));
            }
        }
        // 必填模块类型
        QFilter mustFilter = new QFilter("filter", "=", "mustshow");
        List<QFilter> list = new ArrayList<>();
        list.add(mustFilter.or(filter));
        QFilter typeFilter = new QFilter("type", "=", type);
        list.add(typeFilter);
        // A null category drops this condition, so types of every category are returned.
        if (category != null) {
            QFilter categoryFilter = new QFilter("category", "=", category);
            list.add(categoryFilter);
        }
        return QueryServiceHelper.query(
                "tpo_qysds_types",
                "id,title,number,parent",
                list.toArray(new QFilter[0]),
                orderBys);
    }

    /**
     * policy must be non-null. When softtype is blank it must also have an orgid reference. The
     * org-kind tags exclude each other: the first check that passes, in the order nonbizunit,
     * finance, general, adds its tag, and none is added if all fail.
     */
    private static List<String> getFilters(DynamicObject policy) {
        List<String> filters = new ArrayList<>();
        if (OrgWithFinanceService.isSydw(policy)) {
            // 事业单位
            filters.add("nonbizunit");
        } else if (OrgWithFinanceService.isFinance(policy)) {
            // 金融行业
            filters.add("finance");
        } else if (OrgWithFinanceService.isYbqy(policy)) {
            // 普通企业
            filters.add("general");
        }
        // Industry tag is added only when deduct6 is true and an industry code is set. It is
        // codeandname-68 when the loaded record's long number starts with the given prefix.
        // Otherwise, including when longnumber is null, it is codeandname-!68.
        if (policy.getBoolean("deduct6") && policy.getDynamicObject("codeandname") != null) {
            DynamicObject codeandname =
                    BusinessDataServiceHelper.loadSingle(
                            policy.getDynamicObject("codeandname").getLong("id"),
                            "tpo_tcvat_industrycode");
            // 按行业代码长编码区分
            String longnumber1 = codeandname.getString("longnumber");
            if (longnumber1 != null && longnumber1.startsWith("322.364")) {
                filters.add("codeandname-68");
            } else {
                filters.add("codeandname-!68");
            }
        }
        String declaretype = policy.getString("declaretype");
        // For example declaretype "1" gives the tag declaretype-1, and a null declaretype gives
        // declaretype-null.
        filters.add("declaretype-" + declaretype);
        DynamicObjectCollection apitudeentryentity =
                policy.getDynamicObjectCollection("apitudeentryentity");
        Boolean show =
                ApitudeService.show(
                        apitudeentryentity,
                        policy.getDate("startdate"),
                        policy.getDate("enddate"));
        // high-tech is added when ApitudeService.show accepts the qualification entries for the
        // policy's start and end dates.
        if (show) {
            filters.add("high-tech");
        }
        // 软件企业有softype，但是集成电路从A109011中获取（soft type没数据）
        if (StringUtils.isNotBlank(policy.getString("softtype"))) {
            filters.add("soft-ic");
        } else {
            // 看集成电路有没有
            QFilter orgFilter =
                    new QFilter(
                            "orgid", "=", policy.getDynamicObject("orgid").getLong("id"));
            // The period must equal the policy's start and end dates exactly, not merely overlap
            // them.
            QFilter dateFilter =
                    new QFilter("skssqq", "=", policy.getDate("startdate"))
                            .and(new QFilter("skssqz", "=", policy.getDate("enddate")));
            QFilter sheetFilter =
                    new QFilter(
                            "reducename",
                            "in",
                            Lists.newArrayList(
                                    1119507313238005760L,
                                    1119510373058271232L,
                                    1119510373058271233L,
                                    1119522899774986240L
                                    ));
            // When softtype is blank, soft-ic is still added if tccit_getredu_sum has a row for
            // the same org and period whose reducename is one of the listed ids. Either branch
            // adds soft-ic at most once.
            if (QueryServiceHelper.exists(
                    "tccit_getredu_sum", new QFilter[] {orgFilter, dateFilter, sheetFilter})) {
                filters.add("soft-ic");
            }
        }

        // Uses a hyphenated tag, unlike the plain field-name tags added below; deduct1 is not in
        // those field lists.
        if (policy.getBoolean("deduct1")) {
            filters.add("deduct-1");
        }
        String fields =
                String.join(
                        ",",
                        FIELDS_INCOME,
                        FIELDS_DEDUCT,
                        FIELDS_ASSET,
                        FIELDS_TSSX,
                        FIELDS_YHSX);
        // For example income1 true and income2 false adds only the tag income1.
        for (String field : fields.split(",")) {
            if (policy.getBoolean(field)) {
                filters.add(field);
            }
        }
        return filters;
    }
}
