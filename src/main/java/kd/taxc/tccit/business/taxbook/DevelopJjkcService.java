/*
 * Builds filters and lookups for the R&D expense super-deduction ledger, reading deduction types
 * under the "YJ-JJKC2021" branch of "tpo_discount_tree", deduction method codes from
 * "tpo_tccit_bizdef_entry" and existing ledgers from "tccit_develop_jjkc".
 * createYjdeductionTypeFilter is reused by existsValidData, while initList applies the same branch
 * and exclusions without any date check. All methods are static and keep no state.
 */
package kd.taxc.tccit.business.taxbook;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description : 研发费用加计扣除台账业务类
 */
public class DevelopJjkcService {

    /**
     * @return 研发加计扣除类型在指定年度有效的过滤条件
     **/
    public static QFilter createYjdeductionTypeFilter(Date year) {
        // Both bounds use the year's last day: a type counts for the year if it starts by then and
        // ends on or after it or has no end, so a type ending mid-year is excluded.
        QFilter q1 = new QFilter("start", "<=",DateUtils.getLastDateOfYear(year) ).
                and(new QFilter("end", ">=", DateUtils.getLastDateOfYear(year)).or(new QFilter("end", "is null", null)));
        QFilter q2 = new QFilter("number", "not in", Lists.newArrayList("JJKC031","JJKC025"));
        // With % on both sides the match accepts any long number containing the branch code.
        QFilter q3 = new QFilter("longnumber", "like", "%YJ-JJKC2021%");
        return q1.and(q2).and(q3);
    }

    /**
     * @return java.util.Boolean
     * @description 数据字典是否有数据
     **/
    public static Boolean existsValidData(Date year, String number) {
        // A null year or blank number returns false without querying.
        if (year == null || StringUtil.isBlank(number)) {
            return false;
        }
        QFilter typeFilter = createYjdeductionTypeFilter(year);
        QFilter numberFilter= new QFilter("number","=",number);
        return  QueryServiceHelper.exists("tpo_discount_tree", new QFilter[]{typeFilter,numberFilter});

    }

    /**
     * @description 构造研发加计扣除类型的下拉选项
     **/
    public static List<ComboItem> initList( Function<DynamicObject, String> id) {
        // Unlike the year filter, this also excludes the branch root YJ-JJKC2021 so it does not
        // appear as an option, and no validity dates are checked.
        QFilter q1 = new QFilter("number", "not in", Lists.newArrayList("YJ-JJKC2021","JJKC031","JJKC025"));
        QFilter q2 = new QFilter("longnumber", "like", "%YJ-JJKC2021%");

        DynamicObjectCollection query =
                QueryServiceHelper.query("tpo_discount_tree","id,name,number",new QFilter[]{q1,q2});
        if (CollectionUtils.isEmpty(query)) {
            return new ArrayList<>();
        }
        return query.stream().map(s -> {
            // The label is the type name, while the caller's function decides the option value.
            return new ComboItem(new LocaleString(s.getString("name")), id.apply(s));
        }).collect(Collectors.toList());

    }
    /**
     * @return List<String>
     * @description 查询指定日期有效的研发加计扣除业务定义编码
     **/
    public static List<String> queryjjkcMethod(Date year) {
        // Limited to codes 110, 121 and 122 under business definition CIT-YFJJKC that are valid on
        // the given date, an empty expiry counting as open-ended.
        QFilter listFilter = new QFilter("number", "in", new String[]{"110", "121", "122"});
        listFilter.and(new QFilter("bizdef.number", "=", "CIT-YFJJKC"));
        listFilter.and(new QFilter("validfrom", "<=", year).
                and(new QFilter("expired", ">=", year).or(new QFilter("expired", "is null", null))));
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "number", new QFilter[]{listFilter});
        if(CollectionUtils.isEmpty(objects)){
            return new ArrayList<>();
        }
        return objects.stream().map(s -> s.getString("number")).collect(Collectors.toList());
    }

    /**
     * @param  number 组织number
     * @param  year 税款所属年度
     * @param  declaretype 发生类型
     * @param  deductiontype 研发企标准
     * @return boolean
     * @description 判断同一组织、年度、发生类型下是否已存在加计扣除台账，扣除类型1与2视为同类
     **/
   public static boolean isExists(String number,Date year,String declaretype,String deductiontype) {
       QFilter q1 = new QFilter("org.number", "=", number);
       // The year is normalised to its first day, so any date inside a year matches the ledger
       // stored for that year.
       QFilter q2 = new QFilter("year", "=", DateUtils.getFirstDateOfYear(year));
       QFilter q3 = new QFilter("declaretype", "=", declaretype);
       QFilter q4 = new QFilter("deductiontype", "=", deductiontype);
       // Types "1" and "2" match each other, so asking for "1" also finds a ledger of type "2" and
       // vice versa; any other type matches only itself.
       if("1".equals(deductiontype)){
           q4.or(new QFilter("deductiontype", "=", "2"));
       }
       if("2".equals(deductiontype)){
           q4.or(new QFilter("deductiontype", "=", "1"));
       }
       return QueryServiceHelper.exists("tccit_develop_jjkc",new QFilter[]{q1,q2,q3,q4});

   }
}
