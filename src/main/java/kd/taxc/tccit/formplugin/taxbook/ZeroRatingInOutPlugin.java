/*
 * Manages a bill that tracks non-taxable income and how it is used across four entry grids:
 * amounts recognised as income, expenses paid, amounts remitted to the treasury and amounts moved
 * into taxable income. Field-change events check each edit against the header amounts, write the
 * old value back when an edit fails, and recompute each grid's total and the remaining balance.
 * The remaining balance is the non-taxable amount minus the expense, remittance and taxable
 * totals. Because that balance is read from the stored total fields, each total must be written
 * before the balance is recomputed. After a successful save, one transaction replaces this bill's
 * rows in the middle table with one row per year, for six years starting at the income date's
 * year.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.ZeroRatingInOutService;

/**
 * 不征税收入收支账
 */
public class ZeroRatingInOutPlugin extends ExtendAbstractBillPlugin {
    /**
     * The fiscal amount is the upper bound for the non-taxable amount. Both checkZeroRatingAmount
     * and checkFinancialAmount enforce 0 <= non-taxable amount <= fiscal amount, each from its own
     * side of the edit.
     */
    private static final String FISCAL_AMOUNT = "fiscalamount"; // 财政性资金
    private static final String ZERO_RATING_AMOUNT = "zeroratingamount"; // 不征税收入金额
    private static final String INCOMEDATE="incomedate";//收入日期
    private static final String IN_INCOME_REG = "tccit_in_income_reg"; // 计入收益登记
    private static final String PAY_REGISTER = "tccit_pay_register"; // 支出情况登记
    private static final String FINANCIAL_REGISTER = "tccit_financial_register"; // 上缴财政登记
    private static final String BALANCE_REGISTER = "tccit_balance_register"; // 计入应税收入登记
    /**
     * These are the four entry grids. All four are cleared whenever the income date changes.
     */
    private static final List<String> entryLists = Lists.newArrayList(IN_INCOME_REG, PAY_REGISTER,
                                                                      FINANCIAL_REGISTER,
                                                                      BALANCE_REGISTER);
    private static final String SUM_REGISTER_INCOME = "sumregisterincome"; // 计入收益登记金额合计
    private static final String SUM_REGISTERPAY = "sumregisterpay"; // 支出情况登记金额合计
    private static final String SUM_FINANCIAL = "sumfinancial"; // 上缴财政登记金额合计
    private static final String SUM_INCLUDED_TAXABLE = "sumincludedtaxable"; // 计入应税收入金额合计
    private static final String BALANCE_AMOUNT = "balanceamount"; // 结余可用金额
    private static final String INCOME_REG_AMOUNT = "income_reg_amount";
    private static final String PAY_REG_AMOUNT = "pay_reg_amount";
    private static final String FINANCIAL_REG_AMOUNT = "financial_reg_amount";
    private static final String BALANCE_REG_AMOUNT = "balance_reg_amount";
    
    private static final String INCOME_REG_DATE = "income_reg_date";
    private static final String PAY_REG_DATE = "pay_reg_date";
    private static final String FINANCIAL_REG_DATE = "financial_reg_date";
    private static final String BALANCE_REG_DATE = "balance_reg_date";

    /**
     * Each grid has one date column. An edit to any of them goes through checkBizDate, which tests
     * it against a window starting at the header income date.
     */
    private static final Set<String> dateFields = Sets.newHashSet(INCOME_REG_DATE, PAY_REG_DATE,
                                                                           FINANCIAL_REG_DATE,
                                                                           BALANCE_REG_DATE);

    /**
     * These are the row-delete operation keys, one per grid. afterDoOperation maps each key to
     * recomputing only that grid's total.
     */
    private static final String INCOME_REG_DELETE = "income_reg_deleteentry";
    private static final String PAY_REG_DELETE = "pay_reg_deleteentry";
    private static final String FINANCIAL_REG_DELETE = "financial_reg_deleteentry";
    private static final String BALANCE_REG_DELETE = "balance_reg_deleteentry";
    private static final String SAVE = "save";

    /**
     * A single static instance is shared by every plugin instance. It is used only after a
     * successful save, to write the middle-table rows.
     */
    private static ZeroRatingInOutService zeroRatingInOutService = new ZeroRatingInOutService();

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill gets computed totals and a balance straight away. The income total is written
        // first and does not touch the balance. Each of the other three updates refreshes the
        // balance after writing its own total.
        super.afterCreateNewData(e);
        // 初始化汇总信息
        updateSumRegIncome();
        updateSumRegPay();
        updateSumfinancial();
        updateSumIncludedtaxable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // This runs after an operation has finished, so a deleted row is already gone from the
        // grid when its total is summed. Deleting an income row does not refresh the balance,
        // because the balance formula does not include the income total.
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        switch (optKey) {
            case INCOME_REG_DELETE:
                updateSumRegIncome();
                break;
            case PAY_REG_DELETE:
                updateSumRegPay();
                break;
            case FINANCIAL_REG_DELETE:
                updateSumfinancial();
                break;
            case BALANCE_REG_DELETE:
                updateSumIncludedtaxable();
                break;
            case SAVE:
                // A failed save leaves the middle table untouched.
                if(args.getOperationResult().isSuccess()) {
                    Date incomeDate=(Date)this.getModel().getValue(INCOMEDATE);
                    int currentYear=DateUtils.getYearOfDate(incomeDate);
                    // The end of IntStream.range is exclusive, so an income date in year Y gives
                    // the six years Y through Y+5. This matches the five-year window used for
                    // entry dates. A missing income date would make getYearOfDate receive null.
                    List<Integer> years = IntStream.range(currentYear, currentYear + 6)
                            .boxed().collect(Collectors.toList());
                    // Any Throwable marks the transaction for rollback and is rethrown. This means
                    // the delete and the inserts take effect together or not at all. The handle is
                    // closed by try-with-resources.
                    try(TXHandle h= TX.required()){
                        try {
                            // Earlier rows are removed by bill number first, so saving the same
                            // bill again does not leave duplicate year rows.
                            DeleteServiceHelper.delete("tccit_zero_rating_middle", new QFilter[]{new QFilter("bizno","=",getModel().getValue("billno"))});
                            // The service receives two callbacks. One builds a header-filled
                            // record for a given year. The other returns the current entry
                            // collection for a given grid name.
                            zeroRatingInOutService.saveZeroRatingMiddle(years,year->{
                                return initDynamicObject(year);
                            },e->getEntry(e));
                        } catch (Throwable t) {
                            h.markRollback();
                            throw t;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Each name matches at most one branch, so only one set of checks runs per change.
        String name = args.getProperty()
                          .getName();
        if(INCOMEDATE.equals(name)) {
            // After all four grids are cleared, every total sums an empty collection to zero. The
            // balance then equals the non-taxable amount. For example, a non-taxable amount of 100
            // gives a balance of 100.
            entryLists.stream().forEach(s->getModel().deleteEntryData(s));
            updateSumRegIncome();
            updateSumRegPay();
            updateSumfinancial();
            updateSumIncludedtaxable();
        }
        if (FISCAL_AMOUNT.equals(name)) {
            checkFinancialAmount(args);
        }

        // 不征税收入金额
        if (ZERO_RATING_AMOUNT.equals(name)) {
            // 校验0<=不征税收入金额<=财政性金额
            checkZeroRatingAmount(args);
            // 更新结余可用余额
            updateBalanceAmount();
        }

        // 计入收益登记金额
        if (INCOME_REG_AMOUNT.equals(name)) {
            // No balance update follows here, since the balance does not depend on the income
            // total.
            checkAndUpdateSumIncomeReg(args);
        }

        // 支出情况登记金额
        if (PAY_REG_AMOUNT.equals(name)) {
            checkAndUpdateSumRegPay(args);
            // The balance is recomputed from the stored totals whether the check passed or the
            // value was written back.
            updateBalanceAmount();
        }

        // 上缴财政登记金额
        if (FINANCIAL_REG_AMOUNT.equals(name)) {
            checkAndUpdateSumFinancialReg(args);
            updateBalanceAmount();
        }

        if (BALANCE_REG_AMOUNT.equals(name)) {
            checkAndUpdateSumIncludedtaxable(args);
            updateBalanceAmount();
        }
        
        // Each date column of the four grids passes this test.
        if(dateFields.contains(name)) {
            checkBizDate(args);
        }
    }

    // 校验0<=不征税收入金额<=财政性金额
    private Boolean checkZeroRatingAmount(PropertyChangedArgs args) {
        BigDecimal fiscalAmount = (BigDecimal)this.getModel()
                                                  .getValue(FISCAL_AMOUNT);
        ChangeData[] changeSet = args.getChangeSet();
        BigDecimal newValue = (BigDecimal)changeSet[0].getNewValue();
        // 如果被修改的值在0~财政性资金之间 则退出函数
        if (newValue.compareTo(BigDecimal.ZERO) >= 0 && newValue.compareTo(fiscalAmount) <= 0) {
            return Boolean.FALSE;
        }
        // 在校验失败的情况下，还要将错误的值改回原来的值
        getView().showErrorNotification(ResManager.loadKDString("不征税收入金额不得为负数且不得超过财政性资金", "ZeroRatingInOutPlugin_0", "taxc-tccit", new Object[0]));
        rollbackPropertyChange(args);
        return Boolean.TRUE;
    }

    // 校验 财政性资金不为负数且不小于不征税收入金额
    private Boolean checkFinancialAmount(PropertyChangedArgs args) {
        BigDecimal zeroRatingAmount = (BigDecimal)this.getModel()
                                                       .getValue(ZERO_RATING_AMOUNT);
        ChangeData[] changeSet = args.getChangeSet();
        BigDecimal newValue = (BigDecimal)changeSet[0].getNewValue();
        // 如果财政性资金非负且不小于不征税收入金额 则退出函数
        if (newValue.compareTo(BigDecimal.ZERO) >= 0 && zeroRatingAmount.compareTo(newValue) <= 0) {
            return Boolean.FALSE;
        }
        // 在校验失败的情况下，还要将错误的值改回原来的值
        getView().showErrorNotification(ResManager.loadKDString("不征税收入金额不得为负数且不得超过财政性资金", "ZeroRatingInOutPlugin_0", "taxc-tccit", new Object[0]));
        rollbackPropertyChange(args);
        return Boolean.TRUE;
    }

    // 校验 计入收益登记金额<=不征税收入金额
    //1.校验通过: 更新“计入收益登记金额”合计
    //2.校验不通过: 回滚修改的值并提示
    //  2.1 报错信息：本台账仅对不征税收入的入账情况进行管理，计入收益金额合计不得超过不征税收入金额
    private void checkAndUpdateSumIncomeReg(PropertyChangedArgs args) {
        // The grid already holds the new value when this event fires. For example, with a
        // non-taxable amount of 100 and rows of 60 and 50, the sum is 110, so the edit is rejected
        // and the income total is left unchanged.
        IDataModel model = this.getModel();
        //计入收益登记集合 字段:计入收益登记金额
        BigDecimal sumInComeRegAmount = calcSumAmount(IN_INCOME_REG, INCOME_REG_AMOUNT, this::getEntry);

        //不征税收入金额
        BigDecimal totalAmt=(BigDecimal)model.getValue(ZERO_RATING_AMOUNT);

        if (sumInComeRegAmount.compareTo(totalAmt) > 0) {
            rollbackPropertyChange(args);
            getView().showErrorNotification(
                    ResManager.loadKDString("本台账仅对不征税收入的入账情况进行管理，计入收益金额合计不得超过不征税收入金额", "ZeroRatingInOutPlugin_1", "taxc-tccit", new Object[0]));
            return;
        }

        model.setValue(SUM_REGISTER_INCOME, sumInComeRegAmount);

    }

    // 校验 支出情况登记金额合计<=计入收益登记金额合计
    private void checkAndUpdateSumRegPay(PropertyChangedArgs args) {

        // There are two checks in order. First, the live expense sum must not exceed the stored
        // income total; that stored value is not re-summed here. Second, the non-taxable amount
        // minus all three live usage sums must not go negative. Only when both checks pass is the
        // expense total written.
        IDataModel model = this.getModel();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        BigDecimal sumPayRegAmount = calcSumAmount(PAY_REGISTER, PAY_REG_AMOUNT, this::getEntry);
        // The balance is read before any total changes, so the message shows the balance as it
        // stood before this edit.
        BigDecimal balanceamount = (BigDecimal)model.getValue(BALANCE_AMOUNT);
        BigDecimal sumInComeRegAmount = (BigDecimal)model.getValue(SUM_REGISTER_INCOME);

        if (sumPayRegAmount.compareTo(sumInComeRegAmount) > 0) {
            rollbackPropertyChange(args);
            getView().showErrorNotification(
                    ResManager.loadKDString("支出情况登记金额合计不得超过计入收益金额合计", "ZeroRatingInOutPlugin_2", "taxc-tccit", new Object[0]));
            return;
        }

        // 本次填写的值是否大于可用的值
        if (compareAmount()) {
            rollbackPropertyChange(args);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("支出情况登记金额【%1$s】不得超过结余可用金额【%2$s】", "ZeroRatingInOutPlugin_3", "taxc-tccit", new Object[0]),
                                  newValue, balanceamount));
            return;
        }

        model.setValue(SUM_REGISTERPAY, sumPayRegAmount);
    }

    // 校验上缴财政登记后结余可用金额不为负
    // 结余可用金额=不征税收入金额-支出情况登记-上缴财政登记-计入应税收入登记
    private void checkAndUpdateSumFinancialReg(PropertyChangedArgs args) {
        // Only the balance check applies to remittances. There is no comparison with the income
        // total, unlike expenses.
        IDataModel model = this.getModel();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        BigDecimal sumFinancicalRegAmount = calcSumAmount(FINANCIAL_REGISTER, FINANCIAL_REG_AMOUNT,
                                                          this::getEntry);
        BigDecimal balanceamount = (BigDecimal)model.getValue(BALANCE_AMOUNT);

        if (compareAmount()) {
            rollbackPropertyChange(args);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("上缴财政登记金额【%1$s】不得超过结余可用金额【%2$s】", "ZeroRatingInOutPlugin_4", "taxc-tccit", new Object[0]),
                                  newValue, balanceamount));
            return;
        }

        model.setValue(SUM_FINANCIAL, sumFinancicalRegAmount);
    }

    // 校验计入应税收入登记后结余可用金额不为负
    // 结余可用金额=不征税收入金额-支出情况登记-上缴财政登记-计入应税收入登记
    private void checkAndUpdateSumIncludedtaxable(PropertyChangedArgs args) {
        // This works the same way as the remittance check, but for the taxable-income grid and its
        // total.
        IDataModel model = this.getModel();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        BigDecimal sumIncludedTaxable = calcSumAmount(BALANCE_REGISTER, BALANCE_REG_AMOUNT,
                                                      this::getEntry);
        BigDecimal balanceamount = (BigDecimal)model.getValue(BALANCE_AMOUNT);

        if (compareAmount()) {
            rollbackPropertyChange(args);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("计入应税收入登记金额【%1$s】不得超过结余可用金额【%2$s】", "ZeroRatingInOutPlugin_6", "taxc-tccit", new Object[0]),
                                  newValue, balanceamount));
            return;
        }

        model.setValue(SUM_INCLUDED_TAXABLE, sumIncludedTaxable);
    }

    // 计算总和
    private BigDecimal calcSumAmount(String entryName, String amountName,
                                     Function<String, DynamicObjectCollection> entryFun) {
        // The reduce starts from ZERO, so an empty grid sums to zero. Every caller passes getEntry
        // as the collection source.
        return entryFun.apply(entryName).stream()
                       .map(s -> s.getBigDecimal(amountName))
                       .reduce(BigDecimal.ZERO,
                               BigDecimal::add);
    }

    // 值回滚
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // The old value is written back to the same field and row reported by the first change
        // entry. Only changeSet[0] is used.
        String name = args.getProperty()
                          .getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

    // 计算‘计入收益登记金额合计’
    private void updateSumRegIncome() {
        // Only the income total is written; the balance is not refreshed, because it does not
        // include this total.
        IDataModel model = this.getModel();
        model.setValue(SUM_REGISTER_INCOME, calcSumAmount(IN_INCOME_REG, INCOME_REG_AMOUNT,this::getEntry));
    }

    // 计算’支出情况登记金额合计‘
    private void updateSumRegPay() {
        IDataModel model = this.getModel();
        // The total is written before updateBalanceAmount runs, because the balance reads it back
        // from the model.
        model.setValue(SUM_REGISTERPAY, calcSumAmount(PAY_REGISTER, PAY_REG_AMOUNT,this::getEntry));
        updateBalanceAmount();
    }

    // 计算’上缴财政登记金额合计‘
    private void updateSumfinancial() {
        IDataModel model = this.getModel();
        model.setValue(SUM_FINANCIAL, calcSumAmount(FINANCIAL_REGISTER, FINANCIAL_REG_AMOUNT, this::getEntry));
        updateBalanceAmount();
    }

    // 计算’应税收入登记合计‘
    private void updateSumIncludedtaxable() {
        IDataModel model = this.getModel();
        model.setValue(SUM_INCLUDED_TAXABLE, calcSumAmount(BALANCE_REGISTER, BALANCE_REG_AMOUNT, this::getEntry));
        updateBalanceAmount();
    }

    // 计算‘结余可用金额’
    // 结余可用金额=不征税收入金额-支出情况登记-上缴财政登记-计入应税收入登记
    private void updateBalanceAmount() {
        IDataModel model = this.getModel();
        model.setValue(BALANCE_AMOUNT, this.calcBalanceAmount());
    }

    // 计算‘结余可用金额’ =不征税收入金额-支出情况登记-上缴财政登记-计入应税收入登记
    private BigDecimal calcBalanceAmount() {
        // The three usage totals are read from the stored total fields, not from the grids. A
        // stale total therefore gives a stale balance.
        IDataModel model = this.getModel();
        BigDecimal zeroRatingAmount = (BigDecimal)model.getValue(ZERO_RATING_AMOUNT);
        BigDecimal sumregisterpay = (BigDecimal)model.getValue(SUM_REGISTERPAY);
        BigDecimal sumfinancial = (BigDecimal)model.getValue(SUM_FINANCIAL);
        BigDecimal sumincludedtaxable = (BigDecimal)model.getValue(SUM_INCLUDED_TAXABLE);

        return zeroRatingAmount.subtract(sumregisterpay)
                               .subtract(sumfinancial)
                               .subtract(sumincludedtaxable);
    }

    /**
     * Returns TRUE when the balance, recomputed from the live grids, would be negative. For
     * example, with a non-taxable amount of 100, expense rows of 50 and 40 and a remittance of 20:
     * 100 - 90 - 20 - 0 = -10, which is TRUE.
     */
    private Boolean compareAmount() {
        IDataModel model = this.getModel();
        //获取不征税收入金额
        BigDecimal zeroRatingAmount = (BigDecimal)model.getValue(ZERO_RATING_AMOUNT);
        //支出情况登记集合 字段：支出情况登记金额
        BigDecimal sumPayRegAmount = calcSumAmount(PAY_REGISTER, PAY_REG_AMOUNT,this::getEntry);
        //上缴财政总集合  字段：上缴财政登记金额
        BigDecimal financialRegAmount = calcSumAmount(FINANCIAL_REGISTER, FINANCIAL_REG_AMOUNT, this::getEntry);
        //计入应税收入金额
        BigDecimal sumIncludedTaxable = calcSumAmount(BALANCE_REGISTER, BALANCE_REG_AMOUNT,this::getEntry);
        return zeroRatingAmount.subtract(sumPayRegAmount)
                               .subtract(financialRegAmount)
                               .subtract(sumIncludedTaxable)
                               .compareTo(BigDecimal.ZERO) < 0;
    }
    
    /**
     * The window runs from the income date to the last day of the income year plus five years. A
     * value that is null or outside this window is replaced by the income date. If no income date
     * is set, only a prompt is shown and the entered value stays. TRUE means the value was
     * replaced.
     */
    private Boolean checkBizDate(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        Date inputDate = (Date)changeSet[0].getNewValue();
        IDataModel model = this.getModel();
        Date incomeDate = (Date)model.getValue(INCOMEDATE);
        if(incomeDate==null) {
            getView().showErrorNotification(ResManager.loadKDString("请先输入收入日期", "ZeroRatingInOutPlugin_7", "taxc-tccit", new Object[0]));
            return Boolean.FALSE;
        }
        Date lastDateOfYear = DateUtils.getLastDateOfYear(incomeDate);
        Date fiveYearLater = DateUtils.addYear(lastDateOfYear, 5);
        if(inputDate!=null && DateUtils.isEffectiveDate(inputDate, incomeDate, fiveYearLater)) {
            return Boolean.FALSE;
        }else {
            // The row index comes from the change, so only the edited row's date is reset.
            getModel().setValue(args.getProperty().getName(), incomeDate, changeSet[0].getRowIndex());
            getView().showErrorNotification(ResManager.loadKDString("业务日期应在收入日期五年内，请修改", "ZeroRatingInOutPlugin_8", "taxc-tccit", new Object[0]));
        }
        return Boolean.TRUE;
    }

    /**
     * Builds one middle-table record from the current header values plus the given year. The org
     * field must be set, because getLong is called on it directly.
     */
    private DynamicObject initDynamicObject(Integer year) {
        DynamicObject middle = BusinessDataServiceHelper.newDynamicObject("tccit_zero_rating_middle");
        middle.set("orgid",((DynamicObject)getModel().getValue("org")).getLong("id"));
        middle.set("bizno",getModel().getValue("billno"));
        middle.set("incomedate",getModel().getValue("incomedate"));
        middle.set("type",getModel().getValue("type"));
        middle.set("fiscalamount",getModel().getValue("fiscalamount"));
        middle.set("zeroratingamount",getModel().getValue("zeroratingamount"));
        middle.set("year",year);
        return middle;
    }
    
    /**
     * This is the single source of entry collections. It is passed as a method reference to every
     * sum and to the save service.
     */
    private DynamicObjectCollection getEntry(String entryName) {
        return getModel().getEntryEntity(entryName);
    }
}
