/*
 * Backs an account worksheet with two grids for real-estate special business: nstzentity holds the
 * tax-adjustment rows, and mleentity holds the rows for items 30101 and 30103. afterCreateNewData
 * loads both grids from the records named by the draft-type object, for the org and tax period in
 * the form's custom parameters. Edits reach propertyChanged and are saved back record by record,
 * cascading between fixed row positions: mleentity totals feed nstzentity rows 0, 1, 4 and 5, and
 * rows 3, 7 and 8 are differences. Hyperlinks open a modal adjustment dialog, and its returned
 * total re-enters the grid through closedCallBack.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.utils.DataFormat;

public class RealEstateSpeBizFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    /**
     * Form id of the modal adjustment dialog that showForm opens on a hyperlink click, always with
     * the "adjust_details" callback id that closedCallBack checks.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Both grids send hyperlink clicks to hyperLinkClick; which bqje cells show as links depends
     * on formatBqje's <nolink> prefix.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid nstzentity = this.getControl("nstzentity");
        nstzentity.addHyperClickListener(this);

        EntryGrid mleentity = this.getControl("mleentity");
        mleentity.addHyperClickListener(this);
    }

    /**
     * Builds equality filters on org, period start skssqq and period end skssqz from the custom
     * parameters, then fills both grids. orgid must arrive as a numeric String, and readonly must
     * be present as a Boolean.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));

        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);

        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);

        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        initNstzEntity(orgFilter, startFilter, endFilter, readonly, draftTypeObjectVo);
        initMleEntity(orgFilter, startFilter, endFilter, readonly, draftTypeObjectVo);
    }

    /**
     * Loads the adjustment records ordered by itemnumber, so each row's index follows item order;
     * propertyChanged and formatBqje address rows only by index 0 to 8. The fill runs between
     * beginInit and endInit, then updateView pushes the rows to the grid. A read-only form
     * disables the grid even when no rows were loaded.
     */
    private void initNstzEntity(QFilter orgFilter, QFilter startFilter, QFilter endFilter, boolean readonly, DraftTypeObjectVo draftTypeObjectVo) {
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getFdctdywNstz().getNumber(),
                "id,itemnumber,bqje,bnljje,sqbnljje",
                new QFilter[]{orgFilter, startFilter, endFilter},
                "itemnumber");

        if (genericObjects.length > 0) {
            getModel().beginInit();
            getModel().batchCreateNewEntryRow("nstzentity", genericObjects.length);

            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                // nstzid keeps the record id so that later edits can loadSingle and save that
                // exact record.
                getModel().setValue("nstzid", dynamicObject.get("id"), rowIndex);
                getModel().setValue("nstzitem", dynamicObject.get("itemnumber"), rowIndex);
                // bqje is stored as formatted text rather than a number, which is why every read
                // of it goes through toBigDecimal.
                formatBqje(dynamicObject.getBigDecimal("bqje"), rowIndex);
                getModel().setValue("bnljje", dynamicObject.get("bnljje"), rowIndex);
                getModel().setValue("sqbnljje", dynamicObject.get("sqbnljje"), rowIndex);
                rowIndex++;
            }
            getModel().endInit();

            this.getView().updateView("nstzentity");
        }

        if (readonly) {
            this.getView().setEnable(false, "nstzentity");
        }
    }

    /**
     * 栏次2和6显示为可点击的600.00; 其余行加<nolink>前缀, 显示为<nolink>600.00
     *
     * @param bqje     本期金额
     * @param rowIndex 行号
     */
    private void formatBqje(BigDecimal bqje, int rowIndex) {
        // Rounds half up to two places before formatting, e.g. 1234.5 becomes 1234.50 and 0.125
        // becomes 0.13.
        String text = DataFormat.formatMicrometer(bqje.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        // These are the two positions whose bqje link hyperLinkClick handles: it maps row 2 to
        // item 30102 and any other row, here 6, to 30104.
        if (rowIndex == 2 || rowIndex == 6) {
            getModel().setValue("bqje", text, rowIndex);
        } else {
            StringBuilder link = new StringBuilder("<nolink>");
            link.append(text);

            getModel().setValue("bqje", link.toString(), rowIndex);
        }
    }

    /**
     * Loads only records whose itemnumber is 30101 or 30103, ordered by itemnumber, and pairs
     * record i with entry row i. Values are written with setValueFast straight into the entry
     * objects rather than through getModel().setValue, and a single updateView then refreshes the
     * grid.
     */
    private void initMleEntity(QFilter orgFilter, QFilter startFilter, QFilter endFilter, boolean readonly, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter qFilter = new QFilter("itemnumber", QCP.equals, "30101");
        QFilter qFilter1 = new QFilter("itemnumber", QCP.equals, "30103");

        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getFdctdywMle().getNumber(),
                "id,ruleid,itemnumber,entrytype,bqsrje,mll,yjbqmle,taxorg",
                new QFilter[]{orgFilter, startFilter, endFilter, qFilter.or(qFilter1)},
                "itemnumber"
        );

        if (genericObjects.length > 0) {
            this.getModel().batchCreateNewEntryRow("mleentity", genericObjects.length);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("mleentity");
            DynamicObjectType dot = entryentity.getDynamicObjectType();

            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                DynamicObject data = entryentity.get(rowIndex);
                // mleid keeps the record id for the single-record saves in propertyChanged.
                dot.getProperty("mleid").setValueFast(data, dynamicObject.get("id"));
                dot.getProperty("ruleid").setValueFast(data, dynamicObject.get("ruleid"));
                dot.getProperty("mleitem").setValueFast(data, dynamicObject.get("itemnumber"));
                dot.getProperty("bqsrje").setValueFast(data, dynamicObject.get("bqsrje"));
                dot.getProperty("mll").setValueFast(data, dynamicObject.get("mll"));
                dot.getProperty("yjbqmle").setValueFast(data, dynamicObject.get("yjbqmle"));
                // The grid's org column takes the record's taxorg; hyperLinkClick and createParams
                // pass its id on as taxorg.
                dot.getProperty("org").setValueFast(data, dynamicObject.get("taxorg"));

                rowIndex++;
            }

            this.getView().updateView("mleentity");
        }

        if (readonly) {
            this.getView().setEnable(false, "mleentity");
        }
    }

    /**
     * Dispatches on the changed column and uses the row of the first change only. Each branch
     * updates the model, reloads the stored record by the row's saved id, sets only the edited
     * fields, and saves it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(this.getView().getFormShowParameter().getCustomParams());
        try {
            // For bqsrje, yjbqmle is bqsrje times mll at two places, e.g. 1000 × 0.15 = 150.00.
            // Both are saved to the mle record, then nstzentity rows 0 and 4 are rewritten with
            // the bqsrje totals of items 30101 and 30103.
            if ("bqsrje".equals(name)) {
                BigDecimal bqsrje = this.toBigDecimal(e.getChangeSet()[0].getNewValue());
                BigDecimal mll = this.toBigDecimal(this.getModel().getValue("mll", rowIndex));
                BigDecimal yjbqmle = BigDecimalUtil.multiplyObject(bqsrje, mll, 2);
                this.getModel().setValue("yjbqmle", yjbqmle, rowIndex);

                // The stored record is reloaded rather than built from the grid, so the save
                // changes only bqsrje and yjbqmle.
                Long id = (Long) this.getModel().getValue("mleid", rowIndex);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, draftTypeObjectVo.getFdctdywMle().getNumber());
                object.set("bqsrje", bqsrje);
                object.set("yjbqmle", yjbqmle);

                SaveServiceHelper.save(new DynamicObject[]{object});

                // Row 0 shows the 30101 total and row 4 the 30103 total; both get the <nolink>
                // prefix because only rows 2 and 6 are links.
                this.formatBqje(filterSum("30101", "bqsrje"), 0);
                this.formatBqje(filterSum("30103", "bqsrje"), 4);
            } else if ("mll".equals(name)) {
                BigDecimal bqsrje = this.toBigDecimal(this.getModel().getValue("bqsrje", rowIndex));
                BigDecimal mll = this.toBigDecimal(e.getChangeSet()[0].getNewValue());
                BigDecimal yjbqmle = BigDecimalUtil.multiplyObject(bqsrje, mll, 2);
                this.getModel().setValue("yjbqmle", yjbqmle, rowIndex);

                Long id = (Long) this.getModel().getValue("mleid", rowIndex);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, draftTypeObjectVo.getFdctdywMle().getNumber());
                object.set("mll", mll);
                object.set("yjbqmle", yjbqmle);

                SaveServiceHelper.save(new DynamicObject[]{object});
            } else if ("yjbqmle".equals(name)) {
                this.formatBqje(filterSum("30101", "yjbqmle"), 1);
                this.formatBqje(filterSum("30103", "yjbqmle"), 5);
            } else if ("bqje".equals(name)) {
                int index = e.getChangeSet()[0].getRowIndex();
                // Only these rows take a typed or filled bqje; rows 3, 7 and 8 are derived and saved
                // below, so their own changes never write bnljje back from here.
                if (index == 0 || index == 1 || index == 2 || index == 4 || index == 5 || index == 6) {
                    // bnljje is bqje plus sqbnljje, e.g. 300.00 + 1,200.00 = 1,500.00. The grid is
                    // updated first; the record is saved only if checkAmountValue accepts bnljje,
                    // otherwise an error notification is shown and the grid keeps the new values
                    // unsaved.
                    BigDecimal bqje = this.toBigDecimal(e.getChangeSet()[0].getNewValue());
                    BigDecimal sqbnljje = this.toBigDecimal(this.getModel().getValue("sqbnljje", index));
                    BigDecimal bnljje = BigDecimalUtil.addObject(bqje, sqbnljje);
                    this.getModel().setValue("bnljje", bnljje, index);

                    Long id = (Long) this.getModel().getValue("nstzid", index);
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(id, draftTypeObjectVo.getFdctdywNstz().getNumber());
                    object.set("bqje", bqje);
                    object.set("bnljje", bnljje);

                    if (this.checkAmountValue(Collections.singletonList(object), "bnljje")) {
                        SaveServiceHelper.save(new DynamicObject[]{object});
                    } else {
                        String msg = ResManager.loadKDString("数据保存失败,金额整数位长度不能超过13位", "RealEstateSpeBizFormPlugin_0", "taxc-tccit", new Object[0]);
                        this.getView().showErrorNotification(msg);
                    }
                }

                // Row 3 is row 1 minus row 2 in both columns, e.g. 500.00 − 200.00 = 300.00. It
                // reads the model after this row's bnljje was set, is saved without
                // checkAmountValue, then shown.
                if (index == 1 || index == 2) {
                    Long id3 = (Long) this.getModel().getValue("nstzid", 3);
                    DynamicObject object3 = BusinessDataServiceHelper.loadSingle(id3, draftTypeObjectVo.getFdctdywNstz().getNumber());
                    BigDecimal bqje1 = this.toBigDecimal(this.getModel().getValue("bqje", 1));
                    BigDecimal bqje2 = this.toBigDecimal(this.getModel().getValue("bqje", 2));
                    BigDecimal bnljje1 = this.toBigDecimal(this.getModel().getValue("bnljje", 1));
                    BigDecimal bnljje2 = this.toBigDecimal(this.getModel().getValue("bnljje", 2));
                    BigDecimal bqje3 = BigDecimalUtil.subtractObject(bqje1, bqje2);
                    object3.set("bqje", bqje3);
                    BigDecimal bnljje3 = BigDecimalUtil.subtractObject(bnljje1, bnljje2);
                    object3.set("bnljje", bnljje3);
                    SaveServiceHelper.save(new DynamicObject[]{object3});
                    this.formatBqje(bqje3, 3);
                    this.getModel().setValue("bnljje", bnljje3, 3);
                }

                // Row 7 is row 5 minus row 6 in both columns, computed, saved and shown the same
                // way as row 3.
                if (index == 5 || index == 6) {
                    Long id7 = (Long) this.getModel().getValue("nstzid", 7);
                    DynamicObject object7 = BusinessDataServiceHelper.loadSingle(id7, draftTypeObjectVo.getFdctdywNstz().getNumber());
                    BigDecimal bqje5 = this.toBigDecimal(this.getModel().getValue("bqje", 5));
                    BigDecimal bqje6 = this.toBigDecimal(this.getModel().getValue("bqje", 6));
                    BigDecimal bnljje5 = this.toBigDecimal(this.getModel().getValue("bnljje", 5));
                    BigDecimal bnljje6 = this.toBigDecimal(this.getModel().getValue("bnljje", 6));
                    BigDecimal bqje7 = BigDecimalUtil.subtractObject(bqje5, bqje6);
                    object7.set("bqje", bqje7);
                    BigDecimal bnljje7 = BigDecimalUtil.subtractObject(bnljje5, bnljje6);
                    object7.set("bnljje", bnljje7);
                    SaveServiceHelper.save(new DynamicObject[]{object7});
                    this.formatBqje(bqje7, 7);
                    this.getModel().setValue("bnljje", bnljje7, 7);
                }

                // Row 8 is row 3 minus row 7, e.g. 300.00 − 120.00 = 180.00, so it must run after
                // the two blocks above have refreshed rows 3 and 7.
                if (index == 1 || index == 2 || index == 5 || index == 6) {
                    Long id8 = (Long) this.getModel().getValue("nstzid", 8);
                    DynamicObject object8 = BusinessDataServiceHelper.loadSingle(id8, draftTypeObjectVo.getFdctdywNstz().getNumber());
                    BigDecimal bqje3 = this.toBigDecimal(this.getModel().getValue("bqje", 3));
                    BigDecimal bqje7 = this.toBigDecimal(this.getModel().getValue("bqje", 7));
                    Object bnljje3 = this.toBigDecimal(this.getModel().getValue("bnljje", 3));
                    Object bnljje7 = this.toBigDecimal(this.getModel().getValue("bnljje", 7));
                    BigDecimal bqje8 = BigDecimalUtil.subtractObject(bqje3, bqje7);
                    object8.set("bqje", bqje8);
                    BigDecimal bnljje8 = BigDecimalUtil.subtractObject(bnljje3, bnljje7);
                    object8.set("bnljje", bnljje8);
                    SaveServiceHelper.save(new DynamicObject[]{object8});
                    this.formatBqje(bqje8, 8);
                    this.getModel().setValue("bnljje", bnljje8, 8);


                    // The filters are rebuilt as in afterCreateNewData and the records reloaded,
                    // so the recalculation reads the values saved just above rather than the
                    // grid's formatted text.
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    Object orgid = customParams.get("orgid");
                    QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));

                    Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
                    QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);

                    Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
                    QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
                    DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getFdctdywNstz().getNumber(),
                            "id,itemnumber,bqje,bnljje,sqbnljje",
                            new QFilter[]{orgFilter, startFilter, endFilter},
                            "itemnumber");
                    //按最新的纳税调整数据重算弥补亏损
                    recalcRecoupDeficit(draftTypeObjectVo, "RealEstateSpeBizEngine_summary1", Arrays.stream(genericObjects).collect(Collectors.toList()), customParams);
                }
            }
        } catch (Exception ex) {
            // An exception with no cause, or whose cause text lacks "10^13", is rethrown
            // unchanged. Only that overflow becomes an error notification, and any record saved
            // before the failure stays saved.
            if (ex.getCause() == null || !ex.getCause().toString().contains("10^13")) {
                throw ex;
            }
            String msg = ResManager.loadKDString("数据保存失败,底稿计算中存在超过13位整数的金额值", "RealEstateSpeBizFormPlugin_1", "taxc-tccit", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
    }


    /**
     * Sums one mleentity column over the rows whose ruleid points to an item with the given
     * number; a missing ruleid or item yields "" and never matches. For example, two 30101 rows
     * with bqsrje 100 and 250 give 350. Null cells count as zero through toBigDecimal, and no
     * matching rows return zero.
     */
    private BigDecimal filterSum(String number, String column) {
        Predicate<DynamicObject> predicate = row -> number.equals(
                Optional.ofNullable(row.getDynamicObject("ruleid"))
                        .map((ruleObj) -> ruleObj.getDynamicObject("item"))
                        .map((itemObj) -> itemObj.getString("number"))
                        .orElseGet(() -> "")
        );
        List<DynamicObject> mleentity = (List) this.getModel().getEntryEntity("mleentity").stream()
                .filter(row -> predicate.test(row))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(mleentity)) {
            return BigDecimal.ZERO;
        }

        return mleentity.stream()
                .map(row -> this.toBigDecimal(row.getBigDecimal(column)))
                .reduce(BigDecimal.ZERO, (val1, val2) -> val1.add(val2));
    }

    /**
     * 去掉<nolink>前缀和千分位分隔符后转为金额
     *
     * @param value 单元格的值
     */
    private BigDecimal toBigDecimal(Object value) {
        // For example, "<nolink>1,234.50" becomes 1234.50. Any value that is neither String nor
        // BigDecimal, including null or a Long, returns zero.
        if (value instanceof String) {
            String replace = StringUtil.replace((String) value, "<nolink>", "").replace(",", "");
            return BigDecimalUtil.toBigDecimal(replace);
        } else if (value instanceof BigDecimal) {
            return BigDecimalUtil.toBigDecimal(value);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Handles the return of the adjustment dialog: the total is written into the column and row
     * that hyperLinkClick stored, then edited cells of both grids are marked from the
     * adjust-record entity. A dialog closed without return data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(this.getView().getFormShowParameter().getCustomParams());

        //调整明细弹窗回传调整总额
        if ("adjust_details".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object total = returnData.get("adjustsumamount");
                String columnType = (String) returnData.get("columnType");
                // columnType and rowIndex echo the values hyperLinkClick put into the parameters;
                // rowIndex must come back as an Integer for this cast.
                int rowIndex = (int) returnData.get("rowIndex");
                this.getModel().setValue(columnType, total, rowIndex);

                //标记编辑状态
                this.setEntryName("nstzentity");
                this.markEditCells(this.getEntryName(), draftTypeObjectVo.getAdjustRecord().getNumber());

                this.setEntryName("mleentity");
                this.markEditCells(this.getEntryName(), draftTypeObjectVo.getAdjustRecord().getNumber());
            }
        }
    }

    /**
     * Puts the clicked column and row into the form's custom parameters, fills the dialog keys,
     * and opens TCCIT_DETAIL_TZ_DIALOG. For bqje, row 2 maps to item 30102 and every other row to
     * 30104. For bqsrje, the row's ruleid id serves as both ruleid and itemnumber, and its org id
     * becomes taxorg.
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent evt) {
        final String key = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //列类型，子表字段名称
        customParams.put("columnType", key);
        customParams.put("rowIndex", rowIndex);

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        customParams.put("entrytype", "yjother");
        //调整业务实体
        customParams.put("entryname", draftTypeObjectVo.getFdctdywNstz().getDetail());
        if ("bqje".equals(key)) {
            if (2 == evt.getRowIndex()) {
                customParams.put("itemnumber", "30102");
            } else {
                customParams.put("itemnumber", "30104");
            }
        } else if ("bqsrje".equals(key)) {
            String ruleid = String.valueOf(this.getModel().getValue("ruleid_id", rowIndex));
            customParams.put("ruleid", ruleid);
            customParams.put("itemnumber", ruleid);
            customParams.put("isByRule", "true");
            customParams.put("taxorg", String.valueOf(this.getModel().getValue("org_id", rowIndex)));
        }
        customParams.put("closecallback", "closecallback");

        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens formId as a modal add-new form; the CloseCallBack with "adjust_details" is what makes
     * closedCallBack receive its result.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, "adjust_details");
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

    /**
     * Ignores rowSet and answers by the current entry name: bqje for nstzentity, bqsrje for
     * mleentity, and nothing otherwise.
     */
    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        if ("nstzentity".equals(this.getEntryName())) {
            return Collections.singleton("bqje");
        } else if ("mleentity".equals(this.getEntryName())) {
            return Collections.singleton("bqsrje");
        }

        return Collections.emptySet();
    }

    /**
     * Copies the form's custom parameters into a new map, so the keys added below leave the form's
     * own map untouched. For nstzentity, nstzitem 003 gives itemnumber 30102 and 007 gives 30104,
     * while other rows get no new itemnumber. For mleentity, each row carries ruleid, taxorg and
     * an itemnumber equal to its ruleid.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(customParams);

        params.put("entrytype", "yjother");

        String entryName = this.getEntryName();
        if ("nstzentity".equals(entryName)) {
            if ("003".equals(obj.getString("nstzitem"))) {
                params.put("itemnumber", "30102");
            }
            if ("007".equals(obj.getString("nstzitem"))) {
                params.put("itemnumber", "30104");
            }
        } else if ("mleentity".equals(entryName)) {
            String ruleid = obj.getString("ruleid_id");
            params.put("ruleid", ruleid);
            params.put("isByRule", "true");
            params.put("taxorg", obj.getString("org_id"));
            params.put("itemnumber", ruleid);
        }

        return params;
    }

    /**
     * Marks edited cells of both grids after binding, calling setEntryName before each
     * markEditCells as closedCallBack does, which again leaves mleentity as the current entry.
     */
    @Override
    public void afterBindData(EventObject e) {
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(this.getView().getFormShowParameter().getCustomParams());

        //标记编辑状态
        this.setEntryName("nstzentity");
        this.markEditCells(this.getEntryName(), draftTypeObjectVo.getAdjustRecord().getNumber());

        this.setEntryName("mleentity");
        this.markEditCells(this.getEntryName(), draftTypeObjectVo.getAdjustRecord().getNumber());
    }
}
