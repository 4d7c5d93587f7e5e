/*
 * Decides whether an organisation may generate its declaration for a period and, when it heads a
 * group, which 311 organisations join it. Declarations themselves are computed and saved through
 * the template's QueryOrSaveDeclareHandler. isGenerateDeclare first reads the organisation's row
 * in the latest effective group, then loads the whole group to inspect its other rows. When the
 * zero-declaration parameter is on, the group checks are skipped.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class YjBatchDeclareService implements IBatchDeclareService {

    @Override
    public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareModel) {
        QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(declareModel.getTemplateId());
        DeclareResponseModel responseModel = handler.query(declareModel);
        // The query result map is passed as both data arguments, and the same map is returned.
        handler.save(declareModel, responseModel.getData(), responseModel.getData(), responseModel.getMetaDataMap());
        handler.savePost(declareModel, responseModel);
        return responseModel.getData();
    }

    @Override
    public DataResultVo isGenerateDeclare(long orgid, String templateType, Date startDate, Date endDate) {

        // The result always starts with the requested organisation under an empty name.
        // LinkedHashMap keeps it first, ahead of any organisations added later.
        Map<Long, String> orgidAndNameMap = new LinkedHashMap<>();
        orgidAndNameMap.put(orgid,"");
        DynamicObject dynamicObject = getGroupInfo(orgid, endDate);

        //零申报参数，开启时直接可生成
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", orgid);

        // An organisation outside any group, or with zero declaration switched on, may generate,
        // and the result holds only that organisation.
        if(dynamicObject == null || zerodeclare){
            return DataResultVo.success("",orgidAndNameMap);
        }
        // Organisations of type 312 are refused with the message shown.
        if("312".equals(dynamicObject.getString("kdqjyqylx"))){
            return DataResultVo.fail(ResManager.loadKDString("分支机构（须进行完整年度申报但不就地缴纳）无需生成申报表", "YjBatchDeclareService_0", "taxc-tccit"));
        }

        DynamicObject group = getGroupInfoById(dynamicObject.getLong("id"));
        DynamicObjectCollection orgrow = group.getDynamicObjectCollection("orgrow");
        if("311".equals(dynamicObject.getString("kdqjyqylx"))){
            // For a 311 organisation, the first group row with declaration 2 is taken as the head
            // organisation. If there is no such row, 0 is passed to the lookup.
            Optional<Long> zjgOrgid = orgrow.stream().filter(e -> "2".equals(e.getString("declaration")))
                    .map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .findFirst();
            // Generation is allowed only when a declaration for the head organisation already
            // exists for the same template and period.
            boolean existZjgDeclare = existZjgDeclare(zjgOrgid.orElse(0L), templateType, startDate, endDate);
            if(existZjgDeclare){
                return DataResultVo.success("",orgidAndNameMap);
            }else {
                return DataResultVo.fail(ResManager.loadKDString("总机构申报表未编制，请先编制总机构申报表", "YjBatchDeclareService_1", "taxc-tccit"));
            }

        }else if("2".equals(dynamicObject.getString("declaration"))){//当前机构是集团母组织
            // When this organisation's own row has declaration 2, every 311 row in its group is
            // added with its organisation name, so a single run covers them too.
            Map<Long, String> idToNameMap = orgrow.stream().filter(e -> "311".equals(e.getString("kdqjyqylx")))
                    .collect(Collectors.toMap(k -> k.getDynamicObject("orgid").getLong("id"), v -> v.getDynamicObject("orgid").getString("name")));
            orgidAndNameMap.putAll(idToNameMap);
        }
        return DataResultVo.success("",orgidAndNameMap);
    }

    private DynamicObject getGroupInfoById(long fid){
        // Loads the full group record with its orgrow entries, which the flat query in
        // getGroupInfo does not return.
        return BusinessDataServiceHelper.loadSingle("tctb_org_group_latest",
                new QFilter[]{new QFilter("id", "=", fid)});
    }

    private boolean existZjgDeclare(long orgid, String templateType, Date startDate, Date endDate){
        // Returns true when YbnsrService finds a record for the organisation, the template and the
        // formatted period.
        DynamicObject dyo = YbnsrService.queryYbnsr(String.valueOf(orgid), templateType,
                DateUtils.format(startDate), DateUtils.format(endDate), null);
        if(dyo == null){
            return false;
        }
        return true;
    }

    private DynamicObject getGroupInfo(Long orgid, Date endDate) {

        // Returns one row: the group id plus this organisation's own orgrow fields. It is limited
        // to qysds groups with status 2 and billstatus C that are effective at the end date.
        return QueryServiceHelper.queryOne("tctb_org_group_latest",
                "id,orgrow.orgid orgid, orgrow.kdqjyqylx kdqjyqylx, orgrow.declaration declaration",
                new QFilter[]{new QFilter("orgrow.orgid", "=", orgid),
                        new QFilter("taxtype", "=", "qysds"),
                        new QFilter("status", "=", "2"),
                        new QFilter("billstatus", "=", "C"),
                        OrgUtils.getQFilter(endDate)});
    }

}
