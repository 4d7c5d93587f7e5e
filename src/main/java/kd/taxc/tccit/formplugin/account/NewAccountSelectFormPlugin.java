/*
 * Builds a navigation tree of account pages and loads the page for the chosen node into the
 * "data_flex" container. After new data is created, constructorData reads the custom params to
 * choose the node types. Those params are the declare type, the levy type, the org's rules and the
 * add-deduction scene. It adds one child per enum under a root "0", focuses the first child and
 * opens its page. A tree click goes through matchNode, which turns the node name back into the
 * enum and shows that enum's list form inside the container. The new page id is kept in the page
 * cache.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.YjAccountSelectEnum;

public class NewAccountSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Key of the tree control; it is used both to fetch the control and to keep treeNodeClick to
     * events from this tree.
     */
    private static final String TREEVIEW = "treeviewap";
    public static final String DECLARETYPE = "declaretype";


    @Override
    public void initialize() {
        super.initialize();
        String parentformid = this.getView().getFormShowParameter().getParentFormId();
        // When the parent form is "tccit_declare_show", the "data_flex" container that holds the
        // node pages is disabled.
        if ("tccit_declare_show".equals(parentformid)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"data_flex"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        // Without this registration treeNodeClick is never called, and only the first page, opened
        // by constructorData, is ever shown.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        constructorData(treeView);
    }



    /**
     * Fills the tree once per new data; an empty node list leaves the tree with no root at all.
     */
    private void constructorData(TreeView treeView){
        String rootid = "0";
        // Every child is created with parent id "0", so the root id and the children's parent id
        // must stay equal.
        TreeNode rootNode = new TreeNode(null, rootid, rootid, true);
        rootNode.setIsOpened(true);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // getDeclaretype() runs even when the param is present, because getOrDefault takes its
        // default argument already evaluated.
        String declaretype = String.valueOf(customParams.getOrDefault(DECLARETYPE, getDeclaretype()));
        ArrayList<YjAccountSelectEnum> nodelist =  getYjAccountSelectEnums(declaretype, customParams);
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        // For levy type "hdzs" only ASSETSDATA, TAXPAYDETAIL, ZERORATINGIN and NONTAX survive. For
        // example, a "100" list keeps at most those four, in their sorted order; the default
        // "czzs" keeps the full list.
        if ("hdzs".equals(levytype)) {
            nodelist.removeIf(s -> {
                return !Lists.newArrayList(YjAccountSelectEnum.ASSETSDATA,
                        YjAccountSelectEnum.TAXPAYDETAIL,
                        YjAccountSelectEnum.ZERORATINGIN,
                        YjAccountSelectEnum.NONTAX).contains(s);
            });
        }
        // This guard is needed because nodelist.get(0) below would throw on an empty list.
        if (nodelist.isEmpty()) {
            return;
        }
        for (YjAccountSelectEnum singlenode : nodelist) {
            // Node id and text are both the enum name, so the id that treeNodeClick receives can
            // be passed to YjAccountSelectEnum.getEnum.
            TreeNode tn = new TreeNode("0",singlenode.getName(), singlenode.getName() ,false);
            rootNode.addChild(tn);
        }
        treeView.addNode(rootNode);
        // The first node after sorting is focused and its page is opened directly, so the
        // container shows content as soon as the form opens.
        treeView.focusNode(rootNode.getTreeNode(nodelist.get(0).getName(), 1));
        matchNode(nodelist.get(0).getName());
    }


    /**
     * Declare type "100" takes the single-org list and "210", "220" and "230" take the summary
     * list that includes subsidiaries; both then add ASSETSDATA and YJQYYH. "311" gets only
     * APPORTION, and any other type starts empty. ADD_DEDUCTION is added unless the scene check
     * returns nodisplay_noclac. The final sort by getOrder fixes the display order whatever the
     * insertion order.
     */
    private ArrayList<YjAccountSelectEnum> getYjAccountSelectEnums(String declaretype, Map<String, Object> customParams) {
        ArrayList<YjAccountSelectEnum> nodelist = new ArrayList<>(16);
        String endDate = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        Boolean isAjsb = DeadlineService.getDeadline(orgid);
        if ("100".equals(declaretype)) {
            nodelist = excuteNodeAdd(Boolean.FALSE);
            nodelist.add(YjAccountSelectEnum.ASSETSDATA);
            nodelist.add(YjAccountSelectEnum.YJQYYH);
        } else if ("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)) {
            nodelist = excuteNodeAdd(Boolean.TRUE);
            nodelist.add(YjAccountSelectEnum.ASSETSDATA);
            nodelist.add(YjAccountSelectEnum.YJQYYH);
        } else if ("311".equals(declaretype)) {
            nodelist.add(YjAccountSelectEnum.APPORTION);
        }
        // draftpurpose defaults to "nssb" when absent, and the "skssqz" param is parsed as the
        // period end date for this check.
        if (AddDeductionScene.nodisplay_noclac != AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(endDate))) {
            nodelist.add(YjAccountSelectEnum.ADD_DEDUCTION);
        }
        nodelist.sort(Comparator.comparing(YjAccountSelectEnum::getOrder));
        return nodelist;
    }

    /**
     * Collects the org id plus, when issummary is true, every org whose group row has it as
     * parent. It then decides the nodes from the rules found across all those orgs. TAXPAYDETAIL,
     * ZERORATINGIN and RECOUP_DEFICIT are always added; the other nodes depend on rules existing,
     * and APPORTION depends only on issummary.
     */
    private ArrayList<YjAccountSelectEnum> excuteNodeAdd(Boolean issummary) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The "orgid" param must be present and numeric, or this line throws.
        Long orgid = Long.parseLong(customParams.get("orgid").toString());
        ArrayList<Long> allorg = new ArrayList<>();
        allorg.add(orgid);
        if (issummary) {
            // 母公司需要添加所属子公司
            QFilter parentFilter = new QFilter("orgrow.parentid", "=", orgid);
            DynamicObjectCollection orglist = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid",
                    new QFilter[] { parentFilter });
            for (DynamicObject org : orglist) {
                allorg.add(org.getLong("orgid"));
            }
        }

        // Any YJ_OTHER rule for these orgs adds HOUSEPROJECT.
        boolean ishouseexists = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.YJ_OTHER).size()>0;
        List<DynamicObject> yhxmAllRules = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.INCOME);
        boolean isnotaxexists = false;
        boolean istreducedexists = false;
        boolean istechtransexists = false;
        boolean isincredexists = false;
        if (yhxmAllRules.size() > 0) {
            // Each INCOME rule is sorted by its item number: "MSSR…" sets NONTAX, "JJSR…" sets
            // TREDUCED, and exactly "SD041"/"SD042" sets TECH_TRANS. Anything else sets INCRED.
            // For example, numbers "MSSR01" and "SD041" give NONTAX and TECH_TRANS but no INCRED.
            for (DynamicObject rule : yhxmAllRules) {
                String rulenumber = (String) rule.getDynamicObject("itemchoicename").get("number");
                if (rulenumber.startsWith("MSSR")) {
                    isnotaxexists = true;
                } else if (rulenumber.startsWith("JJSR")) {
                    istreducedexists = true;
                } else if (rulenumber.equals("SD041") || rulenumber.equals("SD042")) {
                    istechtransexists = true;
                } else {
                    isincredexists = true;
                }
            }
        }
        // Any DEPRECIATE rule adds ASSERT_ACCE_DEPRE.
        boolean isassertexists = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.DEPRECIATE).size()>0;
        ArrayList<YjAccountSelectEnum> nodelist = new ArrayList<>();
        nodelist.add(YjAccountSelectEnum.TAXPAYDETAIL);
        if (ishouseexists) {
            nodelist.add(YjAccountSelectEnum.HOUSEPROJECT);
        }
        nodelist.add(YjAccountSelectEnum.ZERORATINGIN);
        if (isnotaxexists) {
            nodelist.add(YjAccountSelectEnum.NONTAX);
        }
        if (istreducedexists) {
            nodelist.add(YjAccountSelectEnum.TREDUCED);
        }
        if (isincredexists) {
            nodelist.add(YjAccountSelectEnum.INCRED);
        }
        if (istechtransexists) {
            nodelist.add(YjAccountSelectEnum.TECH_TRANS);
        }
        if (issummary) {
            nodelist.add(YjAccountSelectEnum.APPORTION);
        }
        if (isassertexists) {
            nodelist.add(YjAccountSelectEnum.ASSERT_ACCE_DEPRE);
        }
        nodelist.add(YjAccountSelectEnum.RECOUP_DEFICIT);
        return nodelist;
    }

    /**
     * 显示表单
     * 
     * @param pageName
     * @param nodename
     */
    private void showFormInnerTabPage(String pageName, String nodename) {
        // Each call opens a new form in "data_flex" with the parent's custom params and records
        // its page id under "loadtb-<node name>".
        String flag = "loadtb-" + nodename;
        FormShowParameter parameter = new FormShowParameter();
        // The page id is read from the parameter before it is shown; that same id is the one
        // stored in the cache afterwards.
        String pageId = parameter.getPageId();
        parameter.setFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("data_flex");
        parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(parameter);
        this.getPageCache().put(flag, pageId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        // Only clicks from the tree control are routed; the node id is the enum name set in
        // constructorData.
        if (StringUtils.equals(source.getKey(), TREEVIEW)) {
            String nodeId = (String) evt.getNodeId();
            matchNode(nodeId);
        }
    }

    private void matchNode(String selectNodename) {
        // Maps the node name back to its enum and opens the enum's list tab form, for both the
        // initial focus and later clicks.
        YjAccountSelectEnum yjAccountSelectEnum = YjAccountSelectEnum.getEnum(selectNodename);
        showFormInnerTabPage(yjAccountSelectEnum.getListTab(), selectNodename);
    }

    /**
     * 计算申报表类型
     *
     * @return String
     */
    private String getDeclaretype() {
        // Reads org and period end from the page cache, not from the custom params that
        // constructorData uses.
        String orgId = this.getPageCache().get("orgid");
        String enddate = this.getPageCache().get("skssqz");
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);
        return declaretype;
    }
}
