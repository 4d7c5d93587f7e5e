/*
 * Supplies the drop-down choices for the hightechscope column of a downloaded import template.
 * Before base data is set, it queries the tpo_tccit_bizdef definition numbered gxjsqy001 for the
 * detail subnumbers that pass the filters, and offers them as that column's values.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class HighTechAccountImportListenerPlugin  implements ImportTemplateListener {

    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt){

        // 查询gxjsqy001下状态为C、已启用、处于有效期内（当前时间在entry_detail.validfrom与entry_detail.expired之间，或expired为空）且为明细的entry_detail.subnumber
        Date now = new Date();
        QFilter q1 = new QFilter("number", "=", "gxjsqy001");
        QFilter q2 = new QFilter("entry_detail.entrystatus", "=", "C");
        QFilter q3 = new QFilter("entry_detail.entryenable", "=", "1");
        QFilter q4
                = new QFilter("entry_detail.validfrom", "<=", now).and(new QFilter("entry_detail.expired", ">=", now).or(new QFilter("entry_detail.expired", "is null", null)));
        QFilter q5 = new QFilter("entry_detail.isleaf", "=", "1");

        // One subnumber is returned for each detail row that passes all five filters.
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_bizdef", "entry_detail.subnumber", new QFilter[]{q1, q2,q3,q4,q5});

        // When nothing matches, no hightechscope entry is added to the drop-down map.
        if (!CollectionUtils.isEmpty(objects)){
            // 作为 hightechscope 字段的下拉值
            evt.getBaseDataDropDownValues().put("hightechscope", objects.stream().map(s->s.getString("entry_detail.subnumber")).collect(Collectors.toList()));
        }

    }

}
