/*
 * Fills the entry grid from rows stored for the org and tax period named in the form's custom
 * params. The entity to read is chosen through getDraftTypeObjectVo, and its getQyyh() number is
 * the table queried. Each row supplies the company type, ftrate, jmrate and a tax organisation
 * name. That name is either the stored taxorgname or the taxpayer of the matching bastax_taxorg
 * record.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class YjQyyhFormPlugin extends AbstractFormPlugin implements IDraftTypeObserver {
    private static final String TAXORGNAME = "taxorgname";
    private static final String COMPANYTYPE = "companytype";
    private static final String FTRATE = "ftrate";
    private static final String JMRATE = "jmrate";


    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The queried entity depends on the draft type resolved from the custom params, so this
        // form reads whichever table that type names.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // 查询条件
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
                .and(new QFilter("skssqz", QCP.equals, skssqz));
        // No sort order is given. itemno, ftsde and jmse are selected but never written to the
        // grid.
        DynamicObjectCollection list = QueryServiceHelper.query(draftTypeObjectVo.getQyyh().getNumber(), "itemno,companytype,taxorg,taxorgname,ftrate,ftsde,jmrate,jmse",
                new QFilter[]{orgFilter, dateFilter});

        // When no rows match, the grid is left unchanged.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", list.size());
        int rowIndex = 0;
        for (int i = 0; i < list.size(); i++) {

            DynamicObject dynamicObject = list.get(i);

            model.setValue(COMPANYTYPE, dynamicObject.getLong(COMPANYTYPE), rowIndex);
            // A taxorg of 0 means the row has no linked organisation, so the stored name is shown
            // as it is.
            if (0 == dynamicObject.getLong("taxorg")){
                model.setValue(TAXORGNAME, dynamicObject.getString("taxorgname"), rowIndex);
            } else {
                QFilter qFilter=  new QFilter("org","=",dynamicObject.getLong("taxorg"));
                // The first matching taxpayer is used. get(0) throws IndexOutOfBoundsException
                // when no bastax_taxorg row matches the org.
                DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer", new QFilter[]{qFilter});
                model.setValue(TAXORGNAME, taxpayers.get(0).getString("taxpayer"), rowIndex);
            }
            model.setValue(FTRATE, dynamicObject.getBigDecimal(FTRATE), rowIndex);
            model.setValue(JMRATE, dynamicObject.getBigDecimal(JMRATE), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
