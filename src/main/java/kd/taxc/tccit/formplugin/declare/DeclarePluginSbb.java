/*
 * Builds the left-hand tree of annual enterprise income tax return sheets and opens the matching
 * declaration page, then recalculates summary cells when the client calls back. afterCreateNewData
 * feeds the requested sheet number and the parent view's data type into loadTree. loadTree filters
 * the sheet types through show(), using the period's policy declare list and the qualification
 * check. loadTree then hands the tree to the custom control and opens the selected sheet.
 * clientCallBack runs calStaticData, which reads A100000 values through getBqybtse, writes them
 * and a distribution ratio into the model, and saves the reduced amount to the declare main
 * record.
 */
package kd.taxc.tccit.formplugin.declare;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.PageIdUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.OpenDeclareUtils;

public class DeclarePluginSbb extends AbstractFormPlugin {

    /**
     * Cover and filling-sheet node numbers; customEvent and loadTree swap these two for the
     * localized names below before opening a page, while any other number is opened as it is.
     */
    private static String TAB_NUMBER= "A199998";

    private static String TAB_NUMBER_ORIGIN= "A199999";

    private String TAB_NAME = ResManager.loadKDString("企业所得税年度纳税申报表封面", "DeclarePluginSbb_0", "taxc-tccit",
            new Object[0]);

    private String TAB_NAME_ORIGIN = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "DeclarePluginSbb_1", "taxc-tccit",
            new Object[0]);

    protected static final String TEMPLATE_TYPE = "qysdsnb";

    protected static final String ORGID_KEY = "orgid";

    public void afterCreateNewData(EventObject e) {
        // Stays null when there is no parent view, which show() treats the same as any source
        // other than "2".
        String sourceFrom = null;
        if(getView().getParentView() != null){
            sourceFrom = (String) getView().getParentView().getFormShowParameter().getCustomParam("datatype");
        }
        loadTree((String)getView().getFormShowParameter().getCustomParam("sheetname"), sourceFrom);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        // The event arguments are read as a JSON object carrying the clicked node's "number"; if
        // they parse to null nothing opens, and the page is always opened with refresh "false".
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        if (argsMap != null) {
            if(TAB_NUMBER.equals(argsMap.get("number"))){
                OpenDeclareUtils.openDeclarePage(this.getView(), TAB_NAME, "false");
            }else if (TAB_NUMBER_ORIGIN.equals(argsMap.get("number"))){
                OpenDeclareUtils.openDeclarePage(this.getView(), TAB_NAME_ORIGIN, "false");
            } else {
                OpenDeclareUtils.openDeclarePage(this.getView(), argsMap.get("number"), "false");
            }
        }
    }

    /**
     * 加载左侧树结构
     **/
    public void loadTree(String selectNode, String sourceFrom) {
        QFilter qFilter = new QFilter("type","=","sbb");
        // Only types marked "sbb" are loaded, ordered by their "order" column; with none found the
        // method returns before the control gets data and before any page is opened.
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types", "id,name,title,number,parent", new QFilter[]{qFilter},"order");
        if (dcs == null || dcs.isEmpty()) {
            return;
        }

        Map<String,Object> showParameter = getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        String orgId = (String) showParameter.get("orgid");

        // The list stays empty when there is no draft for this org and period or no policy, and an
        // empty list makes show() keep every node.
        List<String> declareidList = new ArrayList<>();
        DynamicObject draft= StatusUtils.queryOne("draft_qysdsnb",orgId, skssqq, skssqz,"nssb");
        if(draft != null) {
            DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgId), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            if (policy != null) {
                declareidList = policy.getDynamicObjectCollection("entryentity").stream()
                        .map(s1 -> s1.getDynamicObject("declareid").getString("id")).collect(Collectors.toList());
            }
        }
        DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(Long.valueOf(orgId));
        Boolean showCard = ApitudeService.show(apitudeEntryEntity, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));

        // Defaults to the filling-sheet name, not a number; since it then equals neither tab
        // number, the final open call passes it unchanged and the filling sheet opens unless a
        // visible node matches selectNode.
        String selectNumber=TAB_NAME_ORIGIN;
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            String id = obj.getString("id");
            String number = obj.getString("number");
            Boolean show = show(sourceFrom, declareidList, id, number, showCard);
            if(!show)continue;
            // Matching ignores case but keeps the stored spelling, e.g. a request for "a100000"
            // selects "A100000" only when that node is visible.
            if (selectNode != null && selectNode.equalsIgnoreCase(number)) selectNumber = number;
            String name = obj.getString("name");
            if (StringUtils.isEmpty(name)) {
                name =  obj.getString("title");
            }
            String parentid = obj.getString("parent");
            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }

        // The flat list is turned into a hierarchy by each node's parentid.
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        CustomControl s = (CustomControl) this.getControl("customcontrolap");

        Map<String, Object> data = new HashMap();
        data.put("treeData", treeNodes);
        data.put("pageid", PageIdUtils.getPageId(getView()));

        // The selection is sent only when a sheet was requested, so plain opening leaves the tree
        // unselected.
        if (StringUtils.isNotEmpty(selectNode)) {
            // 定位到新建报表，需要多带一个参数，节点选中
            data.put("selected", selectNumber);
        }

        s.setData(data);
        // Taken straight from the show parameters and may be null when the caller set none.
        String refresh = (String) showParameter.get("refresh");
        OpenDeclareUtils.openDeclarePage(this.getView(), TAB_NUMBER.equals(selectNumber) ? TAB_NAME
                : TAB_NUMBER_ORIGIN.equals(selectNumber) ? TAB_NAME_ORIGIN : selectNumber, refresh);

    }

    /**
     * 判断树节点是否显示
     * */
    Boolean show(String sourceFrom, List<String> declareidList, String id, String number, Boolean showCard){
        // The checks run in order: A107041 shows whenever the qualification card applies; source
        // "2" or an empty declare list shows everything; otherwise a node needs its id in the list
        // or a tab number, so with list [5] node id 7 numbered A105000 is hidden while A199998
        // stays.
        List<String> whiteList = Lists.newArrayList(TAB_NUMBER,TAB_NUMBER_ORIGIN);
        Boolean notSelect = StringUtils.equals(sourceFrom, "2")||declareidList.size()==0;
        if(showCard && "A107041".equals(number)){
            return true;
        }
        if(notSelect){
            return true;
        }
        if(!declareidList.contains(id) && !whiteList.contains(number)){
            return false;
        }
        return true;
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Every client callback triggers a full recalculation and a write to the declare main
        // record.
        calStaticData();
    }

    protected void calStaticData() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get(ORGID_KEY);
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
        // Cached so that other handlers on the same page can read the type without querying again.
        getPageCache().put("declareCompanyType", declareCompanyType);
        //本期已缴所得税额
        BigDecimal sjynsdse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse");
        // Queried a second time instead of reusing sjynsdse; both calls read the same field.
        getModel().setValue("bqybtse", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse"));
        //本年累计实际已缴所得税额
        getModel().setValue("ynssde", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnljsjyyjsdse"));
        BigDecimal bqjmse = getBqybtse( orgid, skssqq, skssqz, declareCompanyType,"bnybtsdse");
        getModel().setValue("bqjmse", bqjmse);

        // 分配比例
        // 营业收入
        BigDecimal yysr = getBqybtse( orgid, skssqq, skssqz, declareCompanyType,"yysr");

        // 存在零值不用处理，直接赋予零
        if(BigDecimal.ZERO.compareTo(yysr)==0){
            getModel().setValue("fpbl", "0.00%");
        }else {
            // 分配比例 = 本期已缴所得税额 * 100 / 营业收入 精确到0.00
            String s = sjynsdse.multiply(BigDecimal.valueOf(100)).divide(yysr, 2, BigDecimal.ROUND_HALF_UP).toString().concat("%");
            getModel().setValue("fpbl", s);
        }

        // Stores the payable amount read from bnybtsdse, not the ratio.
        SbbQueryService.updateTaxDeclareMain(orgid,skssqq,skssqz,bqjmse);
    }

    private BigDecimal getBqybtse(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String shjynsdse) {
        // The report id is looked up before the type check, with 0 as the last argument.
        String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq, skssqz, 0);
        // Only company types 100, 210, 220 and 230 read the A100000 sheet; every other type yields
        // zero for all fields, which also makes fpbl "0.00%".
        if (!declareCompanyType.equals("100") && !declareCompanyType.equals("220")&& !declareCompanyType.equals("230")&& !declareCompanyType.equals("210")) {
            return BigDecimal.ZERO;
        }
        return SbbQueryService.getQysdsA100000(sbbid, shjynsdse);
    }
}
