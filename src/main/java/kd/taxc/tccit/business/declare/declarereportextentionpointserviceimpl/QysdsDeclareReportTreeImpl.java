/*
 * Builds the sheet navigation tree for the annual return from the tpo_qysds_types rows of type
 * sbb, taken in their stored order. loadTree leaves out the sheets recorded as not declared
 * (tabname "0") in tccit_qysds_tab for the request's return id. loadTreeByCurrentData leaves out
 * the sheets whose selection checkbox is "0" in the unsaved currentData. Both turn each remaining
 * row into a TreeNode, link the nodes by parent id through TreeUtils, and return a map holding
 * treeData plus, when a node was requested, the selected value. The static show method holds a
 * separate visibility rule based on the caller's list of selected reports.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;

/**
 * 居民企业（查账征收）扩展点
 *
 */
public class QysdsDeclareReportTreeImpl implements DeclareReportTreeService {

    /**
     * Together with TAB_NUMBER_ORIGIN, these sheet numbers are exempt from the selection filter in
     * show.
     */
    private static String TAB_NUMBER = "A199998";

    private static String TAB_NUMBER_ORIGIN = "A199999";

    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {
        QFilter qFilter = new QFilter("type", "=", "sbb");
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types",
                "id,name,title,number,parent", new QFilter[]{qFilter}, "order");
        // Without any sbb rows there is no tree, and null is returned instead of an empty map.
        if (dcs == null || dcs.isEmpty()) {
            return null;
        }
        // 查询底稿中为非申报表
        DynamicObjectCollection notDeclaredSheetObjs = QueryServiceHelper.query("tccit_qysds_tab",
                "ewblxh", new QFilter[]{
                        new QFilter("sbbid", "=", String.valueOf(requestModel.getId())),
                        new QFilter("tabname", "=", "0")
                });
        // The ewblxh values read here are compared against the type rows' number field; no rows
        // means nothing is excluded.
        List<String> notDeclaredSheets = CollectionUtils.isEmpty(notDeclaredSheetObjs) ?
                new ArrayList<String>() : notDeclaredSheetObjs.stream().map(d -> d.getString("ewblxh")).collect(Collectors.toList());
        // The default selected value is the localized title text. It is replaced by a sheet number
        // only when selectNode matches a kept row ignoring case, so "a107010" selects "A107010".
        String selectNumber = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "QysdsDeclareReportTreeImpl_0", "taxc-tccit", new Object[0]);
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            String id = obj.getString("id");
            String number = obj.getString("number");
            // An excluded sheet never becomes a node, and it also cannot become the selected
            // value.
            if (notDeclaredSheets.contains(number)) {
                continue;
            }
            if (selectNode != null && selectNode.equalsIgnoreCase(number)) {
                selectNumber = number;
            }
            String name = obj.getString("name");
            // A blank name falls back to the title column.
            if (StringUtils.isEmpty(name)) {
                name = obj.getString("title");
            }
            // The parent column is the id of another type row, which is what buildWithChildren
            // uses to nest the nodes.
            String parentid = obj.getString("parent");
            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);
        // The selected key is set only when a node was requested; if that node was not found, it
        // carries the default title text.
        if (StringUtils.isNotEmpty(selectNode)) {
            data.put("selected", selectNumber);
        }
        return data;
    }

    /**
     * 返回节点是否显示
     *
     * @param sourceFrom    流程来源
     * @param declareidList 选择的报表 前端传参
     * @param id            tree节点id
     * @return 返回节点是否显示
     */
    static Boolean show(String sourceFrom, List<String> declareidList, String id, String number, Boolean showCard) {
        // 填报表 测算表单 始终显示
        List<String> whiteList = Lists.newArrayList(TAB_NUMBER, TAB_NUMBER_ORIGIN);
        // An empty list counts as no selection, just like source "2".
        Boolean notSelect = StringUtils.equals(sourceFrom, "2") || declareidList.size() == 0;
        // 需展示卡片时，A107041 始终显示
        if (showCard && "A107041".equals(number)) {
            return true;
        }
        // 来源为 2 或未选择报表时不做过滤
        if (notSelect) {
            return true;
        }
        // 根据选择的报表过滤
        if (!declareidList.contains(id) && !whiteList.contains(number)) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> loadTreeByCurrentData(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
                                                     String selectNode, String sourceFrom, Map<String, String> currentData) {
        // 排除未勾选的表单
        List<String> notDeclaredSheets = new ArrayList<>();
        // Each checkbox key is split on "#" and its second segment is taken as the sheet number;
        // for a key shaped like tccit_qysds_tab#A107010#tabname, that is A107010.
        YearReportPreSelectService.cellKeyList.stream().forEach(e -> {
            // Only a value of exactly "0" excludes the sheet; a missing key or any other value
            // keeps it in the tree.
            if ("0".equals(currentData.get(e))) {
                notDeclaredSheets.add(e.split("#")[1]);
            }
        });
        QFilter qFilter = new QFilter("type", "=", "sbb");
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types",
                "id,name,title,number,parent", new QFilter[]{qFilter}, "order");
        if (dcs == null || dcs.isEmpty()) {
            return null;
        }
        String selectNumber = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "QysdsDeclareReportTreeImpl_0", "taxc-tccit", new Object[0]);
        List<TreeNode> nodeList = new ArrayList<>();
        // From here on, node building and selection follow loadTree, with the checkbox-based
        // exclusion list in place of the stored one.
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            String id = obj.getString("id");
            String number = obj.getString("number");
            if (notDeclaredSheets.contains(number)) {
                continue;
            }
            if (selectNode != null && selectNode.equalsIgnoreCase(number)) {
                selectNumber = number;
            }
            String name = obj.getString("name");
            if (StringUtils.isEmpty(name)) {
                name = obj.getString("title");
            }
            String parentid = obj.getString("parent");
            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);
        if (StringUtils.isNotEmpty(selectNode)) {
            data.put("selected", selectNumber);
        }
        return data;
    }
}
