// Replacement of the base tax module: what a declaration query gives: the values by cell key and the template's facts.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeclareResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> data = new HashMap<>();
    private Map<String, Object> metaDataMap = new HashMap<>();

    public DeclareResponseModel() {
    }

    public DeclareResponseModel(Map<String, String> data, Map<String, Object> metaDataMap) {
        this.data = data;
        this.metaDataMap = metaDataMap;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, Object> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, Object> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }
}
