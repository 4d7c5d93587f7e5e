// Stand-in of the host platform: serializes an object's bean properties to a map.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public Map<String, Object> serializeToMap(Object value, Object baseValue) {
        return (JSONObject) JSON.toJSON(value);
    }
}
