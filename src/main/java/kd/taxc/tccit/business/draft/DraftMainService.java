/*
 * Supports the draft list page by querying an organization's draft headers that overlap a date
 * range. These come from tctb_draft_main, or for purpose sjjt from tpo_declare_main_tsd, with the
 * period and document number columns renamed to the same names. The result is used to reject a new
 * draft whose period or levy type conflicts with existing ones. It also unlinks a provision list
 * record from its generated business document and deletes that document.
 */
package kd.taxc.tccit.business.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 采集底稿列表页 帮助类
 */
public class DraftMainService {

    /**
     * 主表标识
     */
    public static final String ENTITY = "tctb_draft_main";
    /**
     * Header entity read instead of ENTITY when the purpose is sjjt.
     */
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";

    /**
     * 查询所有底稿主表数据
     * nssb 企业所得税申报
     * sjjt 所得税分摊
     * @param templatetype  底稿模板类型
     * @param orgid      查询组织/法人
     * @param startdate  查询日期开始
     * @param enddate    查询日期结束
     * @return 底稿主表数据
     */
    public static DynamicObjectCollection query(String templatetype, String orgid,String startdate,String enddate,String draftpurpose) {
        if ("sjjt".equals(draftpurpose)){
            List<QFilter> list = buildRangeQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
            // The aliases let isSamePeriod and other callers read startdate, enddate and jtnumber
            // whichever entity the rows came from.
            return QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD, "id,billno,status,type,skssqq as startdate,skssqz as enddate,billstatus,businessdocno as jtnumber", list.toArray(new QFilter[0]));
        }
        List<QFilter> list = buildRangeQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        return QueryServiceHelper.query(ENTITY, "id,billno,status,type,startdate,enddate,billstatus,jtnumber", list.toArray(new QFilter[0]));
    }

    /**
     * 必须的查询 Fitlter
     * @param templatetype
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    private static List<QFilter> buildRangeQFilters(String templatetype, String orgid, String startdate, String enddate,String draftpurpose) {
        // An empty purpose is filtered as nssb, which also sends query to ENTITY.
        String draftpurposePros = StringUtils.isEmpty(draftpurpose)?"nssb":draftpurpose;
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", QCP.equals, templatetype));
        if ("sjjt".equals(draftpurpose)){
            // Overlap test: a record matches when it starts on or before the range end and ends on
            // or after the range start. E.g. a range of April to June matches a January–December
            // record but not a January–March one.
            list.add(new QFilter("skssqq", QCP.less_equals, DateUtils.stringToDate(enddate)));
            list.add(new QFilter("skssqz", QCP.large_equals, DateUtils.stringToDate(startdate)));
        }else{
            list.add(new QFilter("startdate", QCP.less_equals, DateUtils.stringToDate(enddate)));
            list.add(new QFilter("enddate", QCP.large_equals, DateUtils.stringToDate(startdate)));
        }
        // A blank orgid is filtered as org 0.
        list.add(new QFilter("org", QCP.equals,  Long.parseLong(StringUtil.isNotBlank(orgid) ? orgid : "0")));
        list.add(new QFilter("draftpurpose", QCP.equals,  draftpurposePros));
        return list;
    }

    /**
     * 判断 征收方式是否相同
     *  征收方式：企业所得税底稿（WP11：查账征收,WP13：核定征收）
     * @param query
     * @param levyType
     * @return
     */
    public static boolean isSameLevyType(DynamicObjectCollection query, String levyType) {
        List<String> collect = query.stream().map(s -> {
            // WP11 maps to czzs and WP13 to hdzs; any other type maps to an empty string. The
            // result is true when at least one record has the given levy type.
            if ("WP11".equals(s.getString("type"))) {
                return "czzs";
            } else if ("WP13".equals(s.getString("type"))) {
                return "hdzs";
            } else {
                return "";
            }
        }).collect(Collectors.toList());
        return collect.contains(levyType);
    }

    /**
     * 判断所属期是否一样   true:一样  false 不一样
     * @param query
     * @param startDate
     * @param endDate
     * @return
     */
    public static boolean isSamePeriod(DynamicObjectCollection query, Date startDate, Date endDate) {
        // True when at least one record's formatted start and end equal the target pair exactly;
        // an overlapping but different period does not count.
        String target = DateUtils.format(startDate) + DateUtils.format(endDate);
        List<String> collect = query.stream().map(s -> DateUtils.format(s.getDate("startdate")) + DateUtils.format(s.getDate("enddate"))).collect(Collectors.toList());
        return collect.contains(target);
    }

    /**
     * 判断已有底稿与当前所属期、征收方式是否冲突
     *  存在所属期或征收方式不同的底稿时返回失败
     * @return
     */
    public static DataResultVo hasIntersection(String orgId, String startDate, String endDate,String draftpurpose) {
        DataResultVo dataResultVo = DataResultVo.ok();
        DynamicObjectCollection query = query("draft_qysdsjb", orgId, startDate, endDate,draftpurpose);
        String levyType = OrgGroupService.getLevyType(Long.parseLong(orgId));
        // Fails when records exist and none has exactly this period, or none has the org's levy
        // type; with no records it passes. The template type is fixed to draft_qysdsjb.
        Boolean hasIntersection = CollectionUtils.isNotEmpty(query) && (
                !isSamePeriod(query, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate))
                || !isSameLevyType(query, levyType)
        );
        if (hasIntersection) {
            // The message lists the bill numbers of all overlapping records, separated by commas.
            String billnos = query.stream().map(s -> s.getString("billno")).collect(Collectors.joining(","));
            String msg =
                    String.format(ResManager.loadKDString("当前属期已经存在底稿【%s】，请先删除已有的底稿再新增",
                            "DraftMainService_0", "taxc-tccit", new Object[0]), billnos);
            return DataResultVo.fail(msg);
        }
        return dataResultVo;
    }


    /**
     * 通过底稿单据编号查询业务单据
     * @param entitynumber
     * @return
     */
    public static DynamicObject queryJtd(String entitynumber) {
        QFilter billNoQ = new QFilter("entitynumber", "=", entitynumber);
        // Reads a single itp_proviston_taxes record whose entitynumber equals the given number,
        // with only billno, billstatus and entitynumber loaded.
        DynamicObject jtdCollection = QueryServiceHelper.queryOne("itp_proviston_taxes", "billno,billstatus,entitynumber", new QFilter[]{billNoQ});
        return jtdCollection;
    }

    /**
     * 查询到后删除
     * @param dynamicObject
     */
    public static void deleteJtd(DynamicObject dynamicObject) {

        // The passed object's id must be a tccit_sjjt_list id and its billno the entitynumber of
        // the business document. The list record is unlinked and saved before the document is
        // deleted.
        DynamicObject jtdObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tccit_sjjt_list");
        jtdObject.set("generatebusinessdoc",Boolean.FALSE);
        jtdObject.set("businessdocno","");
        SaveServiceHelper.save(new DynamicObject[]{jtdObject});

        QFilter billNoQ = new QFilter("entitynumber", "=", dynamicObject.getString("billno"));
        DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{billNoQ});
    }
}
