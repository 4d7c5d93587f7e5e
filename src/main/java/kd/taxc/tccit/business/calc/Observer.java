package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * A node of the annual calculation: recomputes and saves its own summary for the org and period
 * in the custom parameters (orgid, skssqq, skssqz as strings, optionally the policy), without
 * touching any form.
 */
public interface Observer {

    /**
     * Called once per node by CalcSummery.notifyObservers, in the order of that list, with the
     * same map for every node.
     */
    void calcSummery(Map<String, Object> customParams);
}
