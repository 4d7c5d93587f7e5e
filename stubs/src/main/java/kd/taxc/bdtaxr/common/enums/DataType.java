// Replacement of the base tax module: how a rule row turns the fetched amount into its value.
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public enum DataType {
    /** The amount as fetched. */
    ZJQS("zjqs", "直接取数"),
    /** The amount with the tax separated out (amount / (1 + rate)). */
    JSFLQS("jsflqs", "价税分离取数"),
    /** The amount times the tax rate. */
    CYSLDSQS("cysldsqs", "乘以税率得税取数");

    private final String code;
    private final String name;

    DataType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** Combo items (caption, code) for the given data types, in order. */
    public static List<ComboItem> buildDataType(List<DataType> types) {
        List<ComboItem> items = new ArrayList<>(types.size());
        for (DataType t : types) {
            items.add(new ComboItem(new LocaleString(t.name), t.code));
        }
        return items;
    }
}
