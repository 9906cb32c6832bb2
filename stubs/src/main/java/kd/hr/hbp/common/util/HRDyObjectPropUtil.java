// Stand-in for the HR platform's dynamic object property utilities, for running here.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}
