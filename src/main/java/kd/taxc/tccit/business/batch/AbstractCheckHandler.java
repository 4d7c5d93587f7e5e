/*
 * Links pre-run checks for batch jobs into a chain. Each subclass's handle runs its own check and,
 * when it passes, calls next. next hands the same arguments to the linked handler or, at the end
 * of the chain, returns success carrying the DTO.
 */
package kd.taxc.tccit.business.batch;

import java.util.Objects;

import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * @Description 校验父类
 */
public abstract class AbstractCheckHandler {

    private AbstractCheckHandler nextHandler;


    public abstract DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableDto);

    DataResultVo next(String orgid, String category, String batchType, TaxableListDto taxableDto) {
        if (Objects.isNull(nextHandler)) {
            return DataResultVo.success("ok", taxableDto);
        }
        return nextHandler.handle(orgid, category, batchType, taxableDto);
    }

    /**
     * Returns the newly linked handler rather than this, so chained calls build A, then B, then C
     * instead of resetting A's link.
     */
    AbstractCheckHandler setNextHandler(AbstractCheckHandler nextHandler) {
        this.nextHandler = nextHandler;
        return nextHandler;
    }

}
