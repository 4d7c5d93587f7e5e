/*
 * Maps each draft type to its engine list: TCCIT_SEASONAL holds the builder's shared seasonal
 * list, fetched when the enum loads, while TCCIT_YEARLY leaves engines null.
 */
package kd.taxc.tccit.business.engine.refactoring.factory;

import java.util.List;

import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;

public enum DraftEngineEnum {
    TCCIT_SEASONAL(DraftEngineBuilder.getDraftEngines("tccit_seasonal")),
    TCCIT_YEARLY
    ;

    public List<DraftEngine> engines;

    DraftEngineEnum(){

    }

    DraftEngineEnum(List<DraftEngine> engines){
        this.engines = engines;
    }


}
