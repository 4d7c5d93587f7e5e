// Stand-in of the host platform: user information by id, from the store's users (entity bos_user:
// id, number, name). The signed-in user is known even when no bos_user row is seeded.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
            Map<String, Object> user = new LinkedHashMap<>();
            if (row != null) {
                user.put("id", row.getLong("id"));
                user.put("number", row.get("number"));
                user.put("name", row.get("name"));
            } else if (id != null && id == RequestContext.get().getCurrUserId()) {
                user.put("id", id);
                user.put("number", RequestContext.get().getUserName());
                user.put("name", RequestContext.get().getUserName());
            } else {
                continue;
            }
            users.add(user);
        }
        return users;
    }
}
