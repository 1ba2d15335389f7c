// Stand-in for the platform's user service: users are the bos_user rows of the in-memory store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject row : ORM.select("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds)}, false)) {
            Map<String, Object> user = new HashMap<>(row.getValues());
            users.add(user);
        }
        return users;
    }
}
