// Stand-in of the host platform: the orgs a user may act for. The stand-in's one user has every
// org: the result says so and lists every org in the store (entity bos_org).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs = new ArrayList<>();

    public HasPermOrgResult() {
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            hasPermOrgs.add(org.getLong("id"));
        }
    }

    public boolean hasAllOrgPerm() {
        return true;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
