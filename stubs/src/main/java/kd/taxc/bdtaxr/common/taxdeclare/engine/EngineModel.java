// Replacement of the base tax module: the model an engine runs on (org, tax period, declare type, custom params).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * What an engine computes for: the tax org id, the period start and end as yyyy-MM-dd text, the
 * declare type (e.g. "qysdsjb") and free custom parameters.
 */
public class EngineModel implements Cloneable {
    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    private Map<String, Object> custom = new HashMap<>(16);

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** A copy with its own custom map, so engines running side by side do not share one. */
    public static EngineModel clone(EngineModel model) throws CloneNotSupportedException {
        EngineModel copy = (EngineModel) model.clone();
        copy.custom = new HashMap<>(model.custom);
        return copy;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Object getCustomValue(String key) {
        return custom.get(key);
    }
}
