package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * A page of the quarterly calculation that can recompute and save its summary for the org and
 * period in the custom parameters, without touching its form.
 */
public interface SeasonCalcObserver {

    /**
     * Works from the custom parameters alone, so it can run with no page of the quarterly draft
     * open.
     */
    void calcSummery(Map<String, Object> customParams);
}
