/*
 * Shows a tree of tax item projects in four groups (profits, yhxm, acce, nstz) and, for the
 * selected node, a grid of the rules that apply to the chosen org, with a rule count in each
 * node's label. On new data the org default is set, and getNodeList walks every top-level project
 * down to its leaves with searchAllLeaf, storing the leaf id lists as JSON in the page cache.
 * Later changes to org or showdisable, or a refresh operation, rebuild the tree from those cached
 * lists through getNodeListCache. refreshRules turns the current node's cached list into grid rows
 * via getrules, and clicking a card control opens the selected rule, or a new one, in its own bill
 * form.
 */
package kd.taxc.tccit.formplugin.rule;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * The page cache is the state shared by all handlers. "currentnode" holds the selected node id,
 * with "0" for the root. "typemap" maps each project id to its group. "profitslist", "yhxmlist",
 * "accelist" and "nstzlist" hold each group's leaves, and each walked project id maps to the JSON
 * list of its leaf ids. getNodeList must have run before any handler reads these keys.
 */
public class NewTccityjRuleQueryPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Keys of the card and image controls inside the grid rows; click goes on only for these keys.
     */
    private static Set<String> profigsKeys = Sets.newHashSet("cardflexpanelap12","cardflexpanelap22","cardentryflexpanelap42","cardentryflexpanelap2","cardflexpanelap4", "image",
            "cardentryflexpanelap32","cardflexpanelap32","cardentryflexpanelap52","flex");
    private static final String SHOWDISABLE = "showdisable";
    private static final String ORG = "org";


    @Override
    public void registerListener(EventObject e) {
        // The toolbar is registered as a click source, but click returns at once for it because
        // its key is not in profigsKeys.
        addClickListeners(new String[]{"toolbarap"});
        addClickListeners(profigsKeys.toArray(new String[]{}));
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        // Clicks on the project tree come back to treeNodeClick on this plugin.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Set before the org is assigned, so code that reads currentnode, such as propertyChanged,
        // finds the root id from the start.
        this.getPageCache().put("currentnode", "0");
        getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
        // Read back from the model as a DynamicObject, since createTree and getrules need the org
        // record and its id.
        DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
        createTree(org, false);
    }

    private void createTree(DynamicObject org, boolean showdisable) {
        // Fills the page cache with leaf lists and typemap as a side effect; refreshRules below
        // depends on those entries.
        List<TreeNode> nodeList = getNodeList(org, showdisable);
        TreeView treeView = this.getView().getControl("treeviewap");
        IPageCache cache = getPageCache();
        TreeUtils.build(treeView, nodeList, cache, false);
        TreeUtils.expand(treeView, cache, 1);
        // getNodeList appends the root last, so this focuses the root node, matching the
        // all-groups rule list loaded next.
        treeView.focusNode(nodeList.get(nodeList.size() - 1));
        // The grid starts on the root view, which loads the rules of every group.
        refreshRules("0");
        // Stored after the grid is filled so later refreshes and clicks reuse the root node.
        this.getPageCache().put("currentnode", "0");
    }

    private void createTreeCache(DynamicObject org, boolean showdisable,String currentnode) {
        TreeView treeView = this.getView().getControl("treeviewap");
        // Unlike createTree, this does not walk the project tree again: counts are recomputed for
        // the current org and showdisable, but the tree shape comes from the leaf lists written by
        // getNodeList.
        List<TreeNode> nodeList = getNodeListCache(org, showdisable);
        // Stays an empty node if no node id equals currentnode; getNodeListCache always adds the
        // root with id "0", so the root is found whenever it is current.
        TreeNode foucsnode = new TreeNode();
        //找到当前节点，重建树后重新聚焦
        for (TreeNode node : nodeList) {
            if (node.getId().equals(currentnode)) {
                foucsnode = node;
            }
        }
        IPageCache cache = getPageCache();
        // The tree is rebuilt before focusing, so the focus targets a node of the new tree.
        TreeUtils.build(treeView, nodeList, cache, false);
        TreeUtils.expand(treeView, cache, 1);
        treeView.focusNode(foucsnode);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        // Only the project tree is handled here. The stored id is what propertyChanged,
        // afterDoOperation and click later read as the current node.
        if (StringUtils.equals(source.getKey(), "treeviewap")) {
            // Node ids are project subtable ids as strings, or "0" for the root.
            String id = (String) evt.getNodeId();
            this.getPageCache().put("currentnode", id);
            refreshRules(id);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
        String name = e.getProperty().getName();
        // Only the org and show-disabled fields trigger a rebuild, because both the tree counts
        // and the grid depend on them. The grid is reloaded for the node that was current, so the
        // selection survives the change.
        if (ORG.equals(name) || SHOWDISABLE.equals(name)) {
            DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
            String currentnode = this.getPageCache().get("currentnode");
            createTreeCache(org, showdisable,currentnode);
            refreshRules(currentnode);
        }
    }



    /**
     * After the "refresh" operation, the tree counts and the current node's rules are reloaded the
     * same way as after an org or showdisable change. Other operations only run the base handling.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(afterDoOperationEventArgs.getOperateKey().equals("refresh")){
            Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
            DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
            String currentnode = this.getPageCache().get("currentnode");
            createTreeCache(org, showdisable,currentnode);
            refreshRules(currentnode);
        }
    }

    /**
     * number is a tree node id. "0" loads all four groups; any other id loads its cached leaf
     * list, with the group type taken from typemap.
     */
    private void refreshRules(String number){
        Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
        // Used only for a non-root node; for "0" the four group lists are read instead.
        String schildlist = this.getPageCache().get(number);
        if(number.equals("0")){
            //全部项目展示：合并利润、加计、优惠、纳税调整四类的叶子项目，查询对应规则
            String profitstjosn =  this.getPageCache().get("profitslist");
            String accelistjosn =  this.getPageCache().get("accelist");
            String yhxmlistjosn = this.getPageCache().get("yhxmlist");
            String nstzlistjosn = this.getPageCache().get("nstzlist");

            // Each list is the JSON written by getNodeList, decoded back to leaf ids.
            List<Long> profitst = SerializationUtils.fromJsonStringToList(profitstjosn,Long.class);
            List<Long> accelist = SerializationUtils.fromJsonStringToList(accelistjosn,Long.class);
            List<Long> yhxmlist = SerializationUtils.fromJsonStringToList(yhxmlistjosn,Long.class);
            List<Long> nstzlist = SerializationUtils.fromJsonStringToList(nstzlistjosn,Long.class);

            loadyjAllCard(profitst,accelist,yhxmlist,nstzlist,showdisable);
        }else{
            String map = this.getPageCache().get("typemap");
            // typemap is filled only from queried project rows in getNodeList. The lookup
            // therefore gives the group of a project node, for example "acce" for an id under the
            // acce top node.
            Map<String, String> currenttypes = SerializationUtils.fromJsonString(map, Map.class);
            String currenttype = currenttypes.get(number);
            // The node's own cached list; for a leaf project this is just its own id.
            List<Long> list = SerializationUtils.fromJsonStringToList(schildlist,Long.class);
            loadCard(list,showdisable,currenttype);
        }
    }

    /**
     * Rows are added in the order profits, yhxm, acce, nstz, which differs from the parameter
     * order. The groups differ only in the field used to look up the project name: item for
     * profits and nstz, itemchoicename for yhxm (looked up in tpo_discount_items), and
     * depreciatetype for acce.
     */
    private void loadyjAllCard(List<Long> profitslist,List<Long> accelist,List<Long> yhxmlist,List<Long> nstzlist,boolean showdisable){
        DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
        DynamicObject query = null;
        // Existing rows are removed first, so each load replaces the grid rather than appending to
        // it.
        getModel().deleteEntryData("entity");
        // When the entry property is missing from the entity type, the grid is left empty.
        if (getModel().getDataEntityType().getProperty("entity") != null) {
            DynamicObjectCollection profitsrules = getrules(profitslist,org,showdisable,"profits");
            // All rows are written between beginInit and endInit; updateView then sends the whole
            // entry to the client once.
            getModel().beginInit();
            for (DynamicObject rule : profitsrules) {
                int row = getModel().createNewEntryRow("entity");
                getModel().setValue("ruleid", rule.get("id"), row);
                getModel().setValue("rulename", rule.get("name"), row);
                getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                // The type column shows the name of the leaf project the rule is bound to, found
                // by matching the rule's item against subtable.id.
                query = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "subtable.projname as projname",
                        new QFilter[]{new QFilter("subtable.id", "=", rule.get("item"))});
                String projname = query.getString("projname");
                getModel().setValue("type", projname, row);
                getModel().setValue("profitsenable", rule.get("enable"), row);
                getModel().setValue("ruletype", rule.get("ruletype"), row);
                // Styling is set per row and depends only on ruletype; see setBackgroundAndImage.
                setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            // yhxm rules come from tccit_preferential_item and name their project in
            // itemchoicename.
            DynamicObjectCollection yhxmrules = getrules(yhxmlist,org,showdisable,"yhxm");
            for (DynamicObject rule : yhxmrules) {
                int row = getModel().createNewEntryRow("entity");
                getModel().setValue("ruleid", rule.get("id"), row);
                getModel().setValue("rulename", rule.get("name"), row);
                getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                query = QueryServiceHelper.queryOne("tpo_discount_items", "subtable.projname as projname",
                        new QFilter[]{new QFilter("subtable.id", "=", rule.get("itemchoicename"))});
                String projname = query.getString("projname");
                getModel().setValue("type", projname, row);
                getModel().setValue("profitsenable", rule.get("enable"), row);
                getModel().setValue("ruletype", rule.get("ruletype"), row);
                setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            // acce rules come from tccit_depreciate_rule and name their project in depreciatetype,
            // which is still resolved in tpo_tccit_yearitems.
            DynamicObjectCollection accerules = getrules(accelist,org,showdisable,"acce");
            for (DynamicObject rule : accerules) {
                int row = getModel().createNewEntryRow("entity");
                getModel().setValue("ruleid", rule.get("id"), row);
                getModel().setValue("rulename", rule.get("name"), row);
                getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                query = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "subtable.projname as projname",
                        new QFilter[]{new QFilter("subtable.id", "=", rule.get("depreciatetype"))});
                String projname = query.getString("projname");
                getModel().setValue("type", projname, row);
                getModel().setValue("profitsenable", rule.get("enable"), row);
                getModel().setValue("ruletype", rule.get("ruletype"), row);
                setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            // getrules has no nstz branch, so these rules come from its last branch:
            // tccit_other_rule, with the yjother sharing type.
            DynamicObjectCollection nstzrules = getrules(nstzlist,org,showdisable,"nstz");
            for (DynamicObject rule : nstzrules) {
                int row = getModel().createNewEntryRow("entity");
                getModel().setValue("ruleid", rule.get("id"), row);
                getModel().setValue("rulename", rule.get("name"), row);
                getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                query = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "subtable.projname as projname",
                        new QFilter[]{new QFilter("subtable.id", "=", rule.get("item"))});
                String projname = query.getString("projname");
                getModel().setValue("type", projname, row);
                getModel().setValue("profitsenable", rule.get("enable"), row);
                getModel().setValue("ruletype", rule.get("ruletype"), row);
                setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            getModel().endInit();
            getView().updateView("entity");
        }
    }

   /**
    * Loads the rules of one group for the leaf ids of a single tree node. type picks both the rule
    * table inside getrules and the project lookup below. For example, "acce" reads depreciatetype
    * against tpo_tccit_yearitems, while any type other than profits, nstz or acce resolves
    * itemchoicename through tpo_discount_items.
    */
   private void loadCard(List<Long> number,boolean showdisable,String type){
       DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
       DynamicObject query = null;
       getModel().deleteEntryData("entity");
       if (getModel().getDataEntityType().getProperty("entity") != null) {
           DynamicObjectCollection rules = getrules(number,org,showdisable,type);
           getModel().beginInit();
           for (DynamicObject rule : rules) {
               int row = getModel().createNewEntryRow("entity");
               getModel().setValue("ruleid", rule.get("id"), row);
               getModel().setValue("rulename", rule.get("name"), row);
               getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
               if(type.equals("profits")||type.equals("nstz")){
                   query = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "subtable.projname as projname",
                           new QFilter[]{new QFilter("subtable.id", "=", rule.get("item"))});
               }else if(type.equals("acce")){
                   query = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "subtable.projname as projname",
                           new QFilter[]{new QFilter("subtable.id", "=", rule.get("depreciatetype"))});
               }else {
                   query = QueryServiceHelper.queryOne("tpo_discount_items", "subtable.projname as projname",
                           new QFilter[]{new QFilter("subtable.id", "=", rule.get("itemchoicename"))});
               }
               String projname = query.getString("projname");
               getModel().setValue("type", projname, row);
               getModel().setValue("profitsenable", rule.get("enable"), row);
               getModel().setValue("ruletype", rule.get("ruletype"), row);
               setBackgroundAndImage(row, rule.getString("ruletype"));
           }
           getModel().endInit();
           getView().updateView("entity");
       }
   }

    /**
     * Returns the rules bound to the leaf ids in number for the given org and group, or an empty
     * collection when org is null. A rule qualifies when it is a private rule of this org or its
     * id is among the rules shared with the org in tccit_sharing. Each branch is the same apart
     * from its sharing type, rule table and project field: profits uses
     * profits/tccit_profits_rule/item, acce uses depreciate/tccit_depreciate_rule/depreciatetype,
     * yhxm uses income/itemchoicename, and any other type uses yjother/tccit_other_rule/item.
     */
    private static DynamicObjectCollection getrules(List<Long> number,DynamicObject org,boolean showdisable,String type){
        DynamicObjectCollection rules = new DynamicObjectCollection();
        ArrayList<Long> ruleids = new ArrayList<> ();
        if (null != org){
            if(type.equals("profits")){
                QFilter qFilter1 = new QFilter("orgentity.orgid","=",org.get("id"));
                QFilter qFilter2 = new QFilter("ruleentity.type","=","profits");
                // Ids of rules shared with this org are collected once, before the per-leaf loop,
                // and reused in each leaf's filter.
                DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing","ruleentity.ruleid as ruleid",
                        new QFilter[]{qFilter1,qFilter2});
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                // One query runs per leaf id, and its results are appended in leaf order. An empty
                // number list therefore returns no rules, after running only the sharing query.
                for (Long id : number) {
                    QFilter qFilter3 = new QFilter("org","=",org.get("id"));
                    QFilter qFilter4 = new QFilter("ruletype","=","private");
                    QFilter qFilter5 = new QFilter("item","=",id);
                    // Written as an "in" test against "1"; it is attached only when disabled rules
                    // are hidden.
                    QFilter qFilter6 = new QFilter("enable","in","1");
                    QFilter qFilter7 = new QFilter("id","in",ruleids);

                    if(showdisable) {
                        // The chain joins the org's private-rule condition and the shared-id
                        // condition with or, and puts the leaf item condition on each side.
                        QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_profits_rule", "id,enable,ruletype,name,modifytime,item", allfilter);
                        rules.addAll(rule);
                    }else {
                        // Same shape as the filter above, with the enable condition added to each
                        // side, so disabled rules are dropped whether they are private or shared.
                        QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_profits_rule", "id,enable,ruletype,name,modifytime,item", enalbefilter);
                        rules.addAll(rule);
                    }
                }
            }else if(type.equals("acce")){
                QFilter qFilter1 = new QFilter("orgentity.orgid","=",org.get("id"));
                // Shared depreciation rules are recorded in tccit_sharing under the type
                // "depreciate", not "acce".
                QFilter qFilter2 = new QFilter("ruleentity.type","=","depreciate");
                DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing","ruleentity.ruleid as ruleid",
                        new QFilter[]{qFilter1,qFilter2});
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                for (Long id : number) {
                    QFilter qFilter3 = new QFilter("org","=",org.get("id"));
                    QFilter qFilter4 = new QFilter("ruletype","=","private");
                    QFilter qFilter5 = new QFilter("depreciatetype","=",id);
                    QFilter qFilter6 = new QFilter("enable","in","1");
                    QFilter qFilter7 = new QFilter("id","in",ruleids);

                    if(showdisable) {
                        QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_depreciate_rule", "id,enable,ruletype,name,modifytime,depreciatetype", allfilter);
                        rules.addAll(rule);
                    }else {
                        QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_depreciate_rule", "id,enable,ruletype,name,modifytime,depreciatetype", enalbefilter);
                        rules.addAll(rule);
                    }
                }
            }else if(type.equals("yhxm")){
                QFilter qFilter1 = new QFilter("orgentity.orgid","=",org.get("id"));
                // Shared rules of this group are recorded under the sharing type "income".
                QFilter qFilter2 = new QFilter("ruleentity.type","=","income");
                DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing","ruleentity.ruleid as ruleid",
                        new QFilter[]{qFilter1,qFilter2});
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                for (Long id : number) {
                    QFilter qFilter3 = new QFilter("org","=",org.get("id"));
                    QFilter qFilter4 = new QFilter("ruletype","=","private");
                    QFilter qFilter5 = new QFilter("itemchoicename","=",id);
                    QFilter qFilter6 = new QFilter("enable","in","1");
                    QFilter qFilter7 = new QFilter("id","in",ruleids);

                    if(showdisable) {
                        QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_preferential_item", "id,enable,ruletype,name,modifytime,itemchoicename", allfilter);
                        rules.addAll(rule);
                    }else {
                        QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_preferential_item", "id,enable,ruletype,name,modifytime,itemchoicename",enalbefilter);
                        rules.addAll(rule);
                    }

                }
            }else{
                // Every type not matched above lands here, including "nstz", so those rules are
                // read from tccit_other_rule.
                QFilter qFilter1 = new QFilter("orgentity.orgid","=",org.get("id"));
                QFilter qFilter2 = new QFilter("ruleentity.type","=","yjother");
                DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing","ruleentity.ruleid as ruleid",
                        new QFilter[]{qFilter1,qFilter2});
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                for (Long id : number) {
                    QFilter qFilter3 = new QFilter("org","=",org.get("id"));
                    QFilter qFilter4 = new QFilter("ruletype","=","private");
                    QFilter qFilter5 = new QFilter("item","=",id);
                    QFilter qFilter6 = new QFilter("enable","in","1");
                    QFilter qFilter7 = new QFilter("id","in",ruleids);

                    if(showdisable) {
                        QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_other_rule", "id,enable,ruletype,name,modifytime,item", allfilter);
                        rules.addAll(rule);
                    }else {
                        QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                        DynamicObjectCollection rule = QueryServiceHelper.query("tccit_other_rule", "id,enable,ruletype,name,modifytime,item",enalbefilter);
                        rules.addAll(rule);
                    }
                }
            }
        }
        return rules;
    }

    /**
     * Colors a grid row and sets its icon by rule kind. "private" gets one background and icon;
     * every other value, null included, gets the other pair.
     */
    private void setBackgroundAndImage(int row, String ruletype) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        if ("private".equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }
        //设置自定义属性
        pmap.put("currentflex", propertiesMap);
        // The same map serves both the row's flex panel and its image, so both receive bc and src.
        pmap.put("currentimage", propertiesMap);
        // Custom properties go through the client view proxy as a call to the grid's
        // setCustomProperties method, with the row index and the map as arguments.
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        client.invokeControlMethod("entity", "setCustomProperties", new Object[]{row, pmap});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only card controls go on; toolbar clicks and other sources end here.
        if(!profigsKeys.contains(key)){
            return;
        }
        //获取选中行id
        EntryGrid itemsEntity = (EntryGrid) this.getControl("entity");
        // 获取选中行
        int[] selectRows = itemsEntity.getSelectRows();
        // The first selected row's ruleid is used; with no selection pkid stays null and a new
        // bill is opened.
        Object pkid = selectRows.length > 0 ? getModel().getValue("ruleid", selectRows[0]) : null;
        // A key containing "profits" other than "flex" also clears pkid, so openRuleForm opens an
        // empty new bill instead of the selected rule.
        if(key.contains("profits") && !"flex".equals(key)){
            pkid = null;
        }
        String currentnode = this.getPageCache().get("currentnode");
        String map = this.getPageCache().get("typemap");
        // typemap has no entry for the root, so currenttype is read only in the non-root branch.
        Map<String, String> currenttypes = SerializationUtils.fromJsonString(map, Map.class);
        String currenttype = currenttypes.get(currentnode);
        // The root view mixes rows from all groups, so the target table is found by checking where
        // pkid exists, in the order profits, depreciate, preferential; anything else opens
        // tccit_other_rule.
        if(currentnode.equals("0")){
            //按规则所在的表打开
            if(QueryServiceHelper.exists("tccit_profits_rule", pkid)){   //利润打开的图
                openRuleForm("tccit_profits_rule", pkid);
            }
            else if(QueryServiceHelper.exists("tccit_depreciate_rule", pkid)) {   //加计打开的图
                openRuleForm("tccit_depreciate_rule", pkid);
            }
            else if(QueryServiceHelper.exists("tccit_preferential_item", pkid)){  //优惠打开的图
                openRuleForm("tccit_preferential_item", pkid);
            }else{
                openRuleForm("tccit_other_rule", pkid);
            }
        }else{
            // Matches getrules: nstz and any other group fall through to tccit_other_rule.
            if(currenttype.equals("profits")){   //利润打开的图
                openRuleForm("tccit_profits_rule", pkid);
            }else if(currenttype.equals("acce")){   //加计打开的图
                openRuleForm("tccit_depreciate_rule", pkid);
            }else if(currenttype.equals("yhxm")){  //优惠打开的图
                openRuleForm("tccit_preferential_item", pkid);
            }else{
                openRuleForm("tccit_other_rule", pkid);
            }
        }
    }


    /**
     * 打开指定表单
     *
     * @param formId
     * @param pkid
     */
    private void openRuleForm(String formId, Object pkid) {
        BillShowParameter showParameter = new BillShowParameter();
        // The rule form opens in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        // A null pkid opens the form to add a new bill; any other value edits the bill with that
        // primary key.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("pkid", pkid);
        // pkid is passed on as a custom parameter, together with the ruletype custom parameter
        // this form was opened with.
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));
        showParameter.setCustomParams(customParams);
        // formId doubles as the callback's action id, so a close handler can tell which rule form
        // was closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    //找到所有子树的最底层的叶子节点
    private List<Long> searchAllLeaf(Long currentid,String projtype){
        // Children are matched by parentid within the same project type. acce, profits and nstz
        // live in tpo_tccit_yearitems; every other type lives in tpo_discount_items.
        QFilter filter1 = new QFilter("subtable.parentid", "=", currentid);
        QFilter filter2 = new QFilter("type", "=", projtype);
        ArrayList<Long> leaflist = new ArrayList<>();
        DynamicObjectCollection dcs1 = null;
        if(projtype.equals("acce")||projtype.equals("profits")||projtype.equals("nstz")){
            dcs1 = QueryServiceHelper.query("tpo_tccit_yearitems", "subtable.id as id", new QFilter[]{filter1,filter2});
        }else{
            dcs1 = QueryServiceHelper.query("tpo_discount_items", "subtable.id as id", new QFilter[]{filter1,filter2});
        }
        // A node with no children is its own leaf, so the result is never empty.
        if(dcs1.isEmpty()){
            leaflist.add(currentid);
        }else{
            // Each child's leaf list is cached under the child's id. That cache is what lets
            // getNodeList and getNodeListCache count rules for inner nodes and lets refreshRules
            // load them. For example, if node 10 has a leaf child 11 and a child 12 with leaves 13
            // and 14, the cache gets "11"→[11], "12"→[13,14], "13"→[13] and "14"→[14], and the
            // call returns [11,13,14].
            for (DynamicObject child : dcs1) {
                Long childid = Long.parseLong(child.getString("id"));
                List<Long> curentchildlist =  searchAllLeaf(childid,projtype);
                String schildlist = SerializationUtils.toJsonString(curentchildlist);
                this.getPageCache().put(child.getString("id"),schildlist);
                // Both branches add the same child leaves. For more than one leaf they come from a
                // repeated search of the same child, which writes the same cache entries again.
                if(1 == curentchildlist.size()){
                    leaflist.addAll(curentchildlist);
                }else {
                    leaflist.addAll(searchAllLeaf(childid,projtype));
                }
            }
        }
        return leaflist;
    }

    /**
     * Builds the node list and, as side effects, writes every leaf list, the four group lists and
     * typemap to the page cache. Each group is read twice: once for all its project rows, which
     * become nodes, and once for its top-level rows (parentid 0), which are the starting points
     * for searchAllLeaf.
     */
    public List<TreeNode> getNodeList(DynamicObject org ,boolean showdisable) {
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        HashMap<String, String> typemap = new HashMap<>();
        // Sum of the top-level node counts, shown in the root label.
        int sumchild = 0;
        //先将所有的子节点查询到，然后设置其父节点
        TreeNode root = new TreeNode();
        root.setId("0");
        //查询左边所有的项目集合 组装成树
        //利润
        QFilter pfilter1 = new QFilter("subtable.typecopy", "in", "profits");
        QFilter pfilter2 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res1 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{pfilter1});
        // profits may have several top-level rows. Each one's leaves are cached under its id and
        // appended to profitslist.
        DynamicObjectCollection profits = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{pfilter1,pfilter2});
        List<Long> profitslist = new ArrayList<>();
        for (DynamicObject profit : profits) {
            String profitsId = profit.getString("id");
            String profitsprojtype = profit.getString("type");
            List<Long> rootlist = searchAllLeaf(Long.parseLong(profitsId),profitsprojtype);
            profitslist.addAll(rootlist);
            String profitschildlist = SerializationUtils.toJsonString(rootlist);
            this.getPageCache().put(profitsId,profitschildlist);
        }
        String profitschildlist = SerializationUtils.toJsonString(profitslist);
        this.getPageCache().put("profitslist",profitschildlist);
        //优惠
        QFilter filter1 = new QFilter("number", "=", "2021_discount_items").or("number", "=", "2021_discount_items_hdzs");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "yhxm");
        QFilter filter3= new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res2 = QueryServiceHelper.query("tpo_discount_items",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1, filter2});
        DynamicObjectCollection yhxms = QueryServiceHelper.query("tpo_discount_items",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1, filter2, filter3});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject yhxm : yhxms) {
            String yhxmId = yhxm.getString("id");
            String yhxmtype = yhxm.getString("type");
            List<Long> yhxmrlist = searchAllLeaf(Long.parseLong(yhxmId),yhxmtype);
            ids.addAll(yhxmrlist);
            String yhxmschildlist = SerializationUtils.toJsonString(yhxmrlist);
            this.getPageCache().put(yhxmId,yhxmschildlist);
        }
        this.getPageCache().put("yhxmlist",SerializationUtils.toJsonString(ids));

        //加计
        QFilter afilter1 = new QFilter("subtable.typecopy", "in", "acce");
        QFilter afilter2 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res3 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{afilter1});
        // acce and nstz are read with queryOne, so only one top-level row is walked for each, and
        // that row's leaf list is also the whole group list.
        DynamicObject acce = QueryServiceHelper.queryOne("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{afilter1,afilter2});
        String acceId = acce.getString("id");
        String accetype = acce.getString("type");
        List<Long> accerlist = searchAllLeaf(Long.parseLong(acceId),accetype);
        String acceschildlist = SerializationUtils.toJsonString(accerlist);
        this.getPageCache().put(acceId,acceschildlist);
        this.getPageCache().put("accelist",acceschildlist);

        //纳税调整
        QFilter nfilter1 = new QFilter("subtable.typecopy", "in", "nstz");
        QFilter nfilter2 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res4 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{nfilter1});
        DynamicObject nstz = QueryServiceHelper.queryOne("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{nfilter1,nfilter2});
        String nstzId = nstz.getString("id");
        String nstztype = nstz.getString("type");
        List<Long> nstzlist = searchAllLeaf(Long.parseLong(nstzId),nstztype);
        String nstzchildlist = SerializationUtils.toJsonString(nstzlist);
        this.getPageCache().put(nstzId,nstzchildlist);
        this.getPageCache().put("nstzlist",nstzchildlist);

        // The rows of all four groups are merged so nodes are built in a single pass.
        collection.addAll(res1);
        collection.addAll(res2);
        collection.addAll(res3);
        collection.addAll(res4);

        for (DynamicObject entry : collection) {
            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");
            String projtype = entry.getString("type");
            // Every queried row enters typemap, even rows that get no node below.
            typemap.put(Id,projtype);
            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(parentid);
            leftRoot.setId(Id);
            String schildlist = this.getPageCache().get(Id);
            // Only rows reached by searchAllLeaf have a cached list; rows outside the walked
            // subtrees get no node.
            if (schildlist != null) {
                List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist,Long.class);
                // The label count is the number of rules under the node's leaves. For a top-level
                // node with leaves [11,13,14], two rules on 11 and one on 14, the text is name(3)
                // and 3 is added to the root sum.
                int currentunm = getrules(childlist,org,showdisable,projtype).size();
                if(parentid.equals("0")){
                    sumchild+=currentunm;
                }
                String num = String.valueOf(currentunm);
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }
        }

        // Only top-level counts are summed, so rules under nested nodes are not counted twice. The
        // label pattern is loaded as a localized resource.
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccityjRuleQueryPlugin_0", "taxc-tccit", new Object[0]), sumchild));
        // Appended last; createTree relies on this to focus the root.
        nodeList.add(root);
        String map = SerializationUtils.toJsonString(typemap);
        this.getPageCache().put("typemap",map);
        return nodeList;
    }



    /**
     * Same node building as getNodeList, but it reads leaf lists already in the page cache and
     * does not write them or "typemap". The root is added last, as in getNodeList.
     */
    public List<TreeNode> getNodeListCache(DynamicObject org ,boolean showdisable) {
        int sum = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Project rows are queried again without the parentid filter; only their cached leaf lists
        // decide which of them become nodes.
        DynamicObjectCollection res1 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{new QFilter("subtable.typecopy", "in", "profits")});
        // Same header filter as in getNodeList, so the yhxm rows line up with the cached ids.
        QFilter filter1 = new QFilter("number", "=", "2021_discount_items").or("number", "=", "2021_discount_items_hdzs");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "yhxm");
        DynamicObjectCollection res2 = QueryServiceHelper.query("tpo_discount_items",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1, filter2});
        DynamicObjectCollection res3 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{new QFilter("subtable.typecopy", "in", "acce")});
        DynamicObjectCollection res4 = QueryServiceHelper.query("tpo_tccit_yearitems",
                "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{new QFilter("subtable.typecopy", "in", "nstz")});
        collection.addAll(res1);
        collection.addAll(res2);
        collection.addAll(res3);
        collection.addAll(res4);
        for (DynamicObject entry : collection) {
            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");
            String type = entry.getString("type");
            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(parentid);
            leftRoot.setId(Id);
            String schildlist = this.getPageCache().get(Id);
            // A row whose id has no cached list gets no node.
            if (schildlist != null) {
                List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist,Long.class);
                // Counts are recomputed with the current org and showdisable, which is why a
                // change to either field updates the labels.
                int currentunm = getrules(childlist,org,showdisable,type).size();
                if (parentid.equals("0")) {
                    sum += currentunm;
                }
                String num = String.valueOf(currentunm);
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }
        }
        // The root text is formatted as in getNodeList, from the top-level counts only.
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccityjRuleQueryPlugin_0", "taxc-tccit", new Object[0]), sum));
        nodeList.add(root);
        return nodeList;
    }
}
