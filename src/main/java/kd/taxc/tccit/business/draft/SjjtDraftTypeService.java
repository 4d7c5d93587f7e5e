/*
 * Builds a DraftTypeObjectVo in which each property holds the number and detail of one
 * SjjtDraftTypeEnum constant, as this IDraftType implementation. Every call creates new objects,
 * and no state is kept between calls.
 */
package kd.taxc.tccit.business.draft;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.pojo.DraftTypeVo;
import kd.taxc.tccit.common.enums.SjjtDraftTypeEnum;

public class SjjtDraftTypeService implements IDraftType {

    /**
     * Sets twenty properties, one per listed enum constant, each through its own setter. An enum
     * constant that is not listed here does not appear in the result.
     */
    @Override
    public DraftTypeObjectVo getDraftTypeObjectVo(){
        DraftTypeObjectVo object = new DraftTypeObjectVo();
        object.setApportion(getDraftTypeVo(SjjtDraftTypeEnum.APPORTION_SUMMARY));
        object.setRecoupDeficit(getDraftTypeVo(SjjtDraftTypeEnum.RECOUP_DEFICIT));
        object.setQyyh(getDraftTypeVo(SjjtDraftTypeEnum.QYYH_SUMMARY));
        object.setZeroratingin(getDraftTypeVo(SjjtDraftTypeEnum.ZERORATINGIN_SUM));
        object.setYjAssets(getDraftTypeVo(SjjtDraftTypeEnum.YJ_ASSETS));
        object.setYjProfits(getDraftTypeVo(SjjtDraftTypeEnum.YJ_PROFITS));
        object.setFdctdywNstz(getDraftTypeVo(SjjtDraftTypeEnum.FDCTDYW_NSTZ));
        object.setFdctdywMle(getDraftTypeVo(SjjtDraftTypeEnum.FDCTDYW_MLE));
        object.setYjNontax(getDraftTypeVo(SjjtDraftTypeEnum.YJ_NONTAX));
        object.setYjTreduced(getDraftTypeVo(SjjtDraftTypeEnum.YJ_TREDUCED));
        object.setYjAddDuduction(getDraftTypeVo(SjjtDraftTypeEnum.YJ_ADD_DEDUCTION));
        object.setYjIncred(getDraftTypeVo(SjjtDraftTypeEnum.YJ_INCRED));
        object.setYjTechtrans(getDraftTypeVo(SjjtDraftTypeEnum.YJ_TECHTRANS));
        object.setAssertAcce(getDraftTypeVo(SjjtDraftTypeEnum.ASSERT_ACCE));
        object.setAdjustDetail(getDraftTypeVo(SjjtDraftTypeEnum.ADJUST_DETAIL));
        object.setSeasonalCalcDet(getDraftTypeVo(SjjtDraftTypeEnum.SEASONAL_CALC_DET));
        object.setSeasonalCalcSplit(getDraftTypeVo(SjjtDraftTypeEnum.SEASONAL_CALC_SPLIT));
        object.setJmsdMiddApitude(getDraftTypeVo(SjjtDraftTypeEnum.JMSD_MIDD_APITUDE));
        object.setNontaxSummaryM(getDraftTypeVo(SjjtDraftTypeEnum.NONTAX_SUMMARY_M));
        object.setAdjustRecord(getDraftTypeVo(SjjtDraftTypeEnum.ADJUST_RECORD));
        return object;
    }


    /**
     * Copies only the constant's number and detail, in that constructor order.
     */
    private DraftTypeVo getDraftTypeVo(SjjtDraftTypeEnum sjjtDraftTypeEnum){
        return new DraftTypeVo(sjjtDraftTypeEnum.getNumber(),sjjtDraftTypeEnum.getDetail());
    }

}
