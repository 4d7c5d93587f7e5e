package kd.taxc.tccit.business.draft;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * Names the tables of one draft purpose: one number/detail pair per draft type.
 */
public interface IDraftType {

    /**
     * Gives the number and detail tables for each draft type of the purpose.
     */
    DraftTypeObjectVo getDraftTypeObjectVo();
}
