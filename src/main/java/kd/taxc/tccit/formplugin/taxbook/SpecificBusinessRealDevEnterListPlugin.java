/*
 * Trims the list page's filter panel for this bill. The common filters lose the creation-time
 * field, and the scheme filters lose the status and audit date fields and the creator, modifier
 * and auditor fields.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class SpecificBusinessRealDevEnterListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        commonFilterColumns.removeIf(s -> "createtime".equals(s.getFieldName()));
        schemeFilterColumns.removeIf(s -> Lists.newArrayList("billstatus", "auditdate", "creator.number", "modifier.number", "auditor.number", "auditor.name").contains(s.getFieldName()));
    }
}
