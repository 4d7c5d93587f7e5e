/*
 * Answers questions about records of the custom data source entity tctb_custom_datasource. It
 * returns the ids that match given filters, checks whether one record's entity name and report
 * type or sub-entry name equal fixed values, finds the id of the entry row for a field name, and
 * hands out a fixed default field mapping for two data source numbers. Every method is static and
 * runs its own query by id or filter. The only shared state is the three maps built when the class
 * loads.
 */
package kd.taxc.tccit.business.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 自定义数据源服务类
 */
public class CustomDataSourceService {

    /**
     * 数据源中默认字段映射
     */
    private static Map<String, String> DEFAULT_FIELD_MAPPING1 = new HashMap<String, String>() {
        {
            // The keys table1 to table4 map to data source field names; the map is registered
            // below under number 8010501.
            put("table1", "salenofinishincome");
            put("table2", "nofinishprofit");
            put("table3", "salefinishincome");
            put("table4", "finishprofit");
        }
    };

    /**
     * 数据源中默认字段映射
     */
    private static Map<String, String> DEFAULT_FIELD_MAPPING2 = new HashMap<String, String>() {
        {
            // Holds two keys only and is registered below under number 8010502.
            put("table1", "sjfsdtaxincome");
            put("table2", "zhsjfsdtaxincome");
        }
    };

    /**
     * 数据源编码所对应的默认字段映射
     */
    private static Map<String, Map<String, String>> mappingOfNumber = new HashMap<String, Map<String, String>>() {
        {
            // Keyed by data source number; each value is one of the two maps above, stored as the
            // same instance.
            put("8010501", DEFAULT_FIELD_MAPPING1);
            put("8010502", DEFAULT_FIELD_MAPPING2);
        }
    };

    private static final String DATASOURCE = "tctb_custom_datasource";

    /**
     * Gives back the stored map instance itself, not a copy, and null for any number other than
     * the two registered.
     */
    public static Map<String, String> getDatasourceOfDefaultFieldMapping(String number) {
        return mappingOfNumber.get(number);
    }

    public static List<Long> query(QFilter[] filters) {
        // Only the id column is read. A null or empty result gives a new empty list rather than
        // null, so callers can iterate without a check.
        DynamicObjectCollection collection = QueryServiceHelper.query(DATASOURCE, "id", filters);

        if (CollectionUtils.isNotEmpty(collection)) {
            return collection.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        }

        return new ArrayList<>(16);
    }

    /**
     * 是否为 tpo_declare_main_tsd 中报表类型 rdesd_yhmx 的数据源
     */
    public static boolean isRdesdyhmx(Long id) {
        // Reads just the entity name and the number of the linked bblx record for one id; if no
        // record is found, the method returns false.
        DynamicObject object =
                QueryServiceHelper.queryOne(DATASOURCE, "entityname,bblx.number", new QFilter[] {new QFilter("id", "=", id)});

        return object != null && "tpo_declare_main_tsd".equals(object.getString("entityname"))
                && "rdesd_yhmx".equals(object.getString("bblx.number"));
    }

    /**
     * 是否为 tpo_declare_main_tsd 中报表类型 rdesd_gxqyyhmx 的数据源
     */
    public static boolean isRdesdGxqyyhmx(Long id) {
        // Same check as isRdesdyhmx, differing only in the report type number compared.
        DynamicObject object =
                QueryServiceHelper.queryOne(DATASOURCE, "entityname,bblx.number", new QFilter[] {new QFilter("id", "=", id)});

        return object != null && "tpo_declare_main_tsd".equals(object.getString("entityname"))
                && "rdesd_gxqyyhmx".equals(object.getString("bblx.number"));
    }

    /**
     * 获取字段分录的id
     */
    public static Long getAmountFieldOfValueWithId(Long id, String fieldname) {
        // Both filters must hold together, the header id and the entry field name, so the query
        // can only match an entry row of that one data source.
        QFilter[] filters =
                {new QFilter("id", "=", id), new QFilter("entryentity.fieldname", "=", fieldname)};
        DynamicObject object = QueryServiceHelper.queryOne(DATASOURCE, "entryentity.id", filters);
        return object.getLong("entryentity.id");
    }

    /**
     * 获取数据源
     */
    public static DynamicObject getDataSource(Long id) {
        // Unlike the query calls above, this loads the full object with all its fields; isXswwg
        // and iszhdXswwg build their checks on it.
        return BusinessDataServiceHelper.loadSingle(id, DATASOURCE);
    }

    /**
     * 是否为 tccit_spec_bus_real_dev 的 entryentity 分录数据源
     */
    public static boolean isXswwg(Long id) {
        DynamicObject dataSource = getDataSource(id);
        return dataSource != null && dataSource.getString("entityname")
                .equals("tccit_spec_bus_real_dev") && "entryentity".equals(dataSource.getString("subname"));
    }

    /**
     * 是否为 tccit_spec_bus_real_dev 的 entryentity1 分录数据源
     */
    public static boolean iszhdXswwg(Long id) {
        // Differs from isXswwg only in the subname compared, entryentity1 instead of entryentity.
        DynamicObject dataSource = getDataSource(id);
        return dataSource != null && dataSource.getString("entityname")
                .equals("tccit_spec_bus_real_dev") && "entryentity1".equals(dataSource.getString("subname"));
    }
}
