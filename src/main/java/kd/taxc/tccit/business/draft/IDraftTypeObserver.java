package kd.taxc.tccit.business.draft;

import java.util.Map;
import java.util.function.Function;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.pojo.DraftTypeVo;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;

/**
 * For the pages and engines of the quarterly draft: the tables of the draft purpose they work for.
 * The accrual purpose ("sjjt") keeps its drafts in its own tables; every other purpose uses the
 * tax-declaration tables ("nssb").
 */
public interface IDraftTypeObserver {

    /**
     * The tables of the draft purpose in the custom parameters, "nssb" when none is given.
     */
    default DraftTypeObjectVo getDraftTypeObjectVo(Map<String, Object> customParams) {
        // A missing key means "nssb". A key mapped to null also falls through to the nssb tables,
        // and a value that is not a String fails the cast.
        return getDraftTypeObjectVo((String) customParams.getOrDefault("draftpurpose", "nssb"));
    }

    default DraftTypeObjectVo getDraftTypeObjectVo(String draftpurpose) {
        // Only the exact, case-sensitive "sjjt" selects the accrual tables; any other value,
        // including null, gets the nssb tables.
        if ("sjjt".equals(draftpurpose)) {
            return new SjjtDraftTypeService().getDraftTypeObjectVo();
        }
        // Each field pairs the enum's number table with its detail table.
        Function<NssbDraftTypeEnum, DraftTypeVo> vo = e -> new DraftTypeVo(e.getNumber(), e.getDetail());
        // The nssb branch builds a new object on every call, so a caller may change it freely.
        DraftTypeObjectVo object = new DraftTypeObjectVo();
        object.setApportion(vo.apply(NssbDraftTypeEnum.APPORTION_SUMMARY));
        object.setRecoupDeficit(vo.apply(NssbDraftTypeEnum.RECOUP_DEFICIT));
        object.setQyyh(vo.apply(NssbDraftTypeEnum.QYYH_SUMMARY));
        object.setZeroratingin(vo.apply(NssbDraftTypeEnum.ZERORATINGIN_SUM));
        object.setYjAssets(vo.apply(NssbDraftTypeEnum.YJ_ASSETS));
        object.setYjProfits(vo.apply(NssbDraftTypeEnum.YJ_PROFITS));
        object.setFdctdywNstz(vo.apply(NssbDraftTypeEnum.FDCTDYW_NSTZ));
        object.setFdctdywMle(vo.apply(NssbDraftTypeEnum.FDCTDYW_MLE));
        object.setYjNontax(vo.apply(NssbDraftTypeEnum.YJ_NONTAX));
        object.setYjTreduced(vo.apply(NssbDraftTypeEnum.YJ_TREDUCED));
        object.setYjAddDuduction(vo.apply(NssbDraftTypeEnum.YJ_ADD_DEDUCTION));
        object.setYjIncred(vo.apply(NssbDraftTypeEnum.YJ_INCRED));
        object.setYjTechtrans(vo.apply(NssbDraftTypeEnum.YJ_TECHTRANS));
        object.setAssertAcce(vo.apply(NssbDraftTypeEnum.ASSERT_ACCE));
        object.setAdjustDetail(vo.apply(NssbDraftTypeEnum.ADJUST_DETAIL));
        object.setSeasonalCalcDet(vo.apply(NssbDraftTypeEnum.SEASONAL_CALC_DET));
        object.setSeasonalCalcSplit(vo.apply(NssbDraftTypeEnum.SEASONAL_CALC_SPLIT));
        object.setJmsdMiddApitude(vo.apply(NssbDraftTypeEnum.JMSD_MIDD_APITUDE));
        object.setNontaxSummaryM(vo.apply(NssbDraftTypeEnum.NONTAX_SUMMARY_M));
        object.setAdjustRecord(vo.apply(NssbDraftTypeEnum.ADJUST_RECORD));
        return object;
    }
}
