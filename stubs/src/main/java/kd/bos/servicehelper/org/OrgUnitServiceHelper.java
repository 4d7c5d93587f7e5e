// Stand-in of the host platform: the org structure, from the store's orgs (entity bos_org, each
// with its superior org in the field "parent"). The stand-in has one org view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The orgs below the given ones, at any depth; with includeSelf the given orgs too. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,parent.id", null);
        Set<Long> found = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs) {
                long id = org.getLong("id");
                if (level.contains(org.getLong("parent.id")) && !orgIds.contains(id) && found.add(id)) {
                    next.add(id);
                }
            }
            level = next;
        }
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        result.addAll(found);
        return result;
    }
}
