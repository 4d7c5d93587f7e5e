/*
 * Edits a pre-tax asset loss bill and keeps three linked fields consistent: tax org, accounting
 * org and asset number. beforeF7Select scopes each picker to the field it depends on, and cancels
 * it with an error when that field is empty. propertyChanged fills asset details from the chosen
 * asset and clears dependent fields. Clearing org clears accountorg, and any change of accountorg
 * clears assetno.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AcceDiffService;

public class AssetLossPreTaxEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static final String ASSET_LOSS_TYPE = "assetlosstype";
    private static final String ASSET_NO = "assetno";
    private static final String ACCOUNTORG = "accountorg";
    private static final String ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit type = this.getView().getControl(ASSET_LOSS_TYPE);
        type.addBeforeF7SelectListener(this);
        BasedataEdit assetNo = this.getView().getControl(ASSET_NO);
        assetNo.addBeforeF7SelectListener(this);
        BasedataEdit accountorg = this.getView().getControl(ACCOUNTORG);
        accountorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The cast relies on every listener being registered on a BasedataEdit control, as
        // registerListener does.
        BasedataEdit source = (BasedataEdit)event.getSource();
        String fieldKey = source.getFieldKey();
        switch (fieldKey){
            case ASSET_LOSS_TYPE:
                assetLossTypeF7(event);
                break;
            case ASSET_NO:
                FormShowParameter fsp = event.getFormShowParameter();
                fsp.setCaption(ResManager.loadKDString("资产编码","AssetLossPreTaxEdit_0","taxc-tccit",(new Object[0])));
                // Assets are filtered by matching the accounting org's number against
                // taxorg.number; with no accounting org the picker is cancelled.
                if(this.getModel().getValue(ACCOUNTORG) != null) {
                    String orgNumber = ((DynamicObject) this.getModel().getValue(ACCOUNTORG)).getString("number");
                    event.addCustomQFilter(new QFilter("taxorg.number", "=", orgNumber));
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织","AssetLossPreTaxEdit_1","taxc-tccit",(new Object[0])));
                    event.setCancel(true);
                    return;
                }
                break;
            case ACCOUNTORG:
                // The accounting orgs offered are those related to the tax org at this moment,
                // found by getOrgTakeRelation with now as both the start and the end.
                if (this.getModel().getValue(ORG) != null) {
                    Date now = new Date();
                    DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                    List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(
                            Collections.singletonList(org.getLong("id")), now, now);
                    ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter().getShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("id","in",accountOrgs));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先录入税务组织","AssetLossPreTaxEdit_3","taxc-tccit",(new Object[0])));
                    event.setCancel(true);
                    return;
                }
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (ASSET_NO.equals(name)){
            // Only the first entry of the change set is read.
            DynamicObject assetNos = (DynamicObject) args.getChangeSet()[0].getNewValue();
            // Clearing the asset blanks all six dependent fields, including the cleanup date.
            if (assetNos==null){
                this.getModel().setValue("cleanupdate", "");
                this.getModel().setValue("assetorigin", "");
                this.getModel().setValue("ljjszjtxe", "");
                this.getModel().setValue("jszjqc", "");
                this.getModel().setValue("name", "");
                this.getModel().setValue("zctype", "");
            }else {
                String assetcode = assetNos.getString("assetcode");
                String assetname =assetNos.getString("assetname");
                String assetsvalue = assetNos.getString("assetsvalue");
                // The tax org's masterid, not its id, is passed with the asset code to look up
                // depreciation data.
                long tarOrgId = assetNos.getDynamicObject("taxorg").getLong("masterid");
                Date cleaningdate = assetNos.getDate("cleaningdate");
                // Depreciation data wins when present; otherwise only origin value and name come
                // from the asset card and the other fields are cleared.
                DynamicObject zjData = AcceDiffService.getAcceDiff(assetcode, tarOrgId);
                // cleanupdate always comes from the asset card, whether or not depreciation data
                // exists.
                this.getModel().setValue("cleanupdate",cleaningdate);
                if (zjData != null) {
                    this.getModel().setValue("assetorigin",zjData.getString("assetsvalue"));
                    this.getModel().setValue("ljjszjtxe",zjData.getString("swjsljzjtxe"));
                    this.getModel().setValue("jszjqc",zjData.getString("acceleratedepretype"));
                    this.getModel().setValue("name",zjData.getString("assetsname"));
                    this.getModel().setValue("zctype",zjData.getString("zctype"));
                }else {
                    this.getModel().setValue("assetorigin",assetsvalue);
                    this.getModel().setValue("name",assetname);
                    this.getModel().setValue("ljjszjtxe", "");
                    this.getModel().setValue("jszjqc", "");
                    this.getModel().setValue("zctype", "");
                }
            }
        }
        if (ACCOUNTORG.equals(name)){
            //核算组织改变后资产编码字段置为空
            this.getModel().setValue(ASSET_NO, null);
        }
        if (ORG.equals(name)){
            DynamicObject org = (DynamicObject) args.getChangeSet()[0].getNewValue();
            //当税务组织置为空，核算组织也应置为空
            if (org==null){
                this.getModel().setValue(ACCOUNTORG,null);
            }
        }
    }
    /**
     * Captions the loss-type picker and gives it the same start date and fixed end date that the
     * list plugin passes for this field.
     */
    private void assetLossTypeF7(BeforeF7SelectEvent bfse){
        FormShowParameter fsp = bfse.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("资产损失类型","AssetLossPreTaxEdit_2","taxc-tccit",(new Object[0])));
        fsp.setCustomParam("startdate",new Date());
        fsp.setCustomParam("enddate",DateUtils.stringToDate("2021-01-07 00:00:00"));
    }
}
