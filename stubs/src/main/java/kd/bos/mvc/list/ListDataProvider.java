// Stand-in of the host platform: gives a list its rows: the stored objects of its entity that pass
// its filters, a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<ListField> listFields = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** Rows from start, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, "id", getQFilters().toArray(new QFilter[0]), "id");
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        for (int i = Math.max(0, start); i < all.length && (limit < 0 || rows.size() < limit); i++) {
            rows.add(all[i]);
        }
        return rows;
    }
}
