/*
 * Keeps a per-period summary entry (entryentity2) in step with two detail entries on a bill form.
 * When a period date in either detail entry changes, the date is snapped to a month boundary and
 * the row's start/end pair is checked. An invalid change is undone; a valid one rebuilds the
 * summary rows from scratch through getPeriods and reBuildEntity. Changing an amount or
 * batch-copying detail rows only recomputes amounts on the existing summary rows, while deleting
 * detail rows rebuilds them. Each summary amount is the sum of matching unfinished rows minus the
 * sum of matching finished rows for that period's year.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SpecificBusinessRealDevEnterEditPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read, so the row index and new value both come from
        // changeSet[0].
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        String name = e.getProperty().getName();
        // Any field whose name ends in periodstart is moved to the first day of its month, and any
        // ending in periodend to the month's last day via getLastDateOfMonth2; a null new value is
        // left as it is.
        if (newValue != null && name.endsWith("periodstart")) {
            getModel().setValue(name, DateUtils.getFirstDateOfMonth((Date) newValue), rowIndex);
        }
        if (newValue != null && name.endsWith("periodend")) {
            getModel().setValue(name, DateUtils.getLastDateOfMonth2((Date) newValue), rowIndex);
        }
        // Validation only runs once both dates on the row are filled, so with one side empty the
        // change stands. On failure the old value is restored and the method returns early, so the
        // summary is never rebuilt from the rejected date.
        if (name.equals("nofinishperiodstart") || name.equals("nofinishperiodend")) {
            Date start = (Date) getModel().getValue("nofinishperiodstart", rowIndex);
            Date end = (Date) getModel().getValue("nofinishperiodend", rowIndex);
            if (start != null && end != null && start.after(end)) {
                getView().showErrorNotification(ResManager.loadKDString("会计期间起不能大于止！", "SpecificBusinessRealDevEnterEditPlugin_0", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            } else if (start != null && end != null && !isMatchDate(start, end)) {
                getView().showErrorNotification(ResManager.loadKDString("所选期间必须为自然月、自然季、自然年，请重新选择！", "SpecificBusinessRealDevEnterEditPlugin_1", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            }
        }
        // Same start/end checks as above, applied to the finished-period pair on entryentity1.
        if (name.equals("finishperiodstart") || name.equals("finishperiodend")) {
            Date start = (Date) getModel().getValue("finishperiodstart", rowIndex);
            Date end = (Date) getModel().getValue("finishperiodend", rowIndex);
            if (start != null && end != null && start.after(end)) {
                getView().showErrorNotification(ResManager.loadKDString("会计期间起不能大于止！", "SpecificBusinessRealDevEnterEditPlugin_0", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            } else if (start != null && end != null && !isMatchDate(start, end)) {
                getView().showErrorNotification(ResManager.loadKDString("所选期间必须为自然月、自然季、自然年，请重新选择！", "SpecificBusinessRealDevEnterEditPlugin_1", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            }
        }
        // Any period change can add or remove a year, so the summary rows are deleted and created
        // again from the current dates.
        if (Lists.newArrayList("nofinishperiodstart", "nofinishperiodend", "finishperiodstart", "finishperiodend").contains(name)) {
            reBuildEntity(getPeriods(), true);
        }
        // Amount edits keep the existing summary rows and only recompute their sums.
        if (Lists.newArrayList("nofinishnstz", "finishnstz").contains(name)) {
            reBuildEntity(null, false);
        }
    }

    /**
     * Accepts a pair only if it spans one calendar month, one calendar quarter or one calendar
     * year, judged by the gap from DateUtils.getMonthDiff(end, start) and the two month numbers.
     * Example: 1 Apr to 30 Jun gives a gap of 2 with months 4 and 6, so true; 1 Feb to 30 Apr also
     * gives 2, but month 2 is not a quarter start, so false. Any other gap returns false, and a
     * null date returns true.
     */
    private boolean isMatchDate(Date start, Date end) {
        if (start != null && end != null) {
            int monthDiff = DateUtils.getMonthDiff(end, start);
            if (monthDiff == 0) { // 自然月
                return true;
            } else if (monthDiff == 2) { // 季度
                int startMonth = DateUtils.getMonthOfDate(start);
                int endMonth = DateUtils.getMonthOfDate(end);
                return Lists.newArrayList(1, 4, 7, 10).contains(startMonth) && Lists.newArrayList(3, 6, 9, 12).contains(endMonth);
            } else if (monthDiff == 11) { //自然年
                int startMonth = DateUtils.getMonthOfDate(start);
                int endMonth = DateUtils.getMonthOfDate(end);
                return startMonth == 1 && endMonth == 12;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Writes the change's old value back into the same field and row, undoing the edit that failed
     * validation.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Deleting detail rows rebuilds the summary by year, while copying rows only triggers a
        // recompute of amounts on the summary rows already present.
        if ("deleteentry".equals(operateKey) || "deleteentry1".equals(operateKey)) {
            reBuildEntity(getPeriods(), true);
        }
        if ("batchcopyentry".equals(operateKey) || "batchcopyentry1".equals(operateKey)) {
            reBuildEntity(null, false);

        }
    }

    /**
     * Gathers every non-null start and end date from both detail entries and maps each through
     * DateUtils.getFirstDateOfYear. It then removes duplicates and sorts ascending, and each
     * resulting value becomes one summary row. An empty list comes back when no date is set.
     */
    public List<Date> getPeriods() {
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entity1 = getModel().getEntryEntity("entryentity1");
        Stream<Date> nofinishperiodstart = entity.stream().map(s -> s.getDate("nofinishperiodstart"));
        Stream<Date> nofinishperiodend = entity.stream().map(s -> s.getDate("nofinishperiodend"));
        Stream<Date> finishperiodstart = entity1.stream().map(s -> s.getDate("finishperiodstart"));
        Stream<Date> finishperiodend = entity1.stream().map(s -> s.getDate("finishperiodend"));
        List<Date> periods = Streams.concat(nofinishperiodstart, nofinishperiodend, finishperiodstart, finishperiodend)
                .filter(Objects::nonNull)
                .map(s -> DateUtils.getFirstDateOfYear(s))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        return periods;
    }

    /**
     * With rebuildPeriod true, entryentity2 is cleared and recreated with one row per period in
     * the given order, each holding the period and its sums; a null or empty list leaves it
     * cleared. With false, periods is ignored and only the amounts on existing rows are
     * recalculated, set directly on the row objects. Both paths end with updateView so the grid
     * shows the new values.
     */
    private void reBuildEntity(List<Date> periods, boolean rebuildPeriod) {
        IDataModel model = getModel();
        if (rebuildPeriod) {
            model.deleteEntryData("entryentity2");
            if (periods == null || periods.size() == 0) {
                return;
            }
            model.batchCreateNewEntryRow("entryentity2", periods.size());
            // Row values are set between beginInit and endInit, and the grid is refreshed by the
            // explicit updateView after endInit.
            model.beginInit();
            int index = 0;
            for (Date period : periods) {
                getModel().setValue("period", period, index);
                BigDecimal salenofinishnstz = getSumSalenofinishnstz(model, period);
                getModel().setValue("salenofinishnstz", salenofinishnstz, index);
                BigDecimal salefinishnstz = getSumSalefinishnstz(model, period);
                getModel().setValue("salefinishnstz", salefinishnstz, index);
                // The net value is unfinished minus finished. Example: unfinished rows of 100 and
                // 50 and one finished row of 30 in the same year give 150, 30 and 120.
                getModel().setValue("specbusrealdevnstz", salenofinishnstz.subtract(salefinishnstz), index);
                index++;
            }
            model.endInit();
            getView().updateView("entryentity2");
        } else {
            DynamicObjectCollection entity = model.getEntryEntity("entryentity2");
            if (CollectionUtils.isEmpty(entity)) {
                return;
            }
            for (DynamicObject object : entity) {
                Date period = object.getDate("period");
                BigDecimal salenofinishnstz = getSumSalenofinishnstz(model, period);
                object.set("salenofinishnstz", salenofinishnstz);
                BigDecimal salefinishnstz = getSumSalefinishnstz(model, period);
                object.set("salefinishnstz", salefinishnstz);
                object.set("specbusrealdevnstz", salenofinishnstz.subtract(salefinishnstz));
            }
            getView().updateView("entryentity2");
        }
    }

    /**
     * Sums nofinishnstz over entryentity rows whose start or end date falls in the same year as
     * period. A row whose start and end lie in different years is counted for both years, and no
     * matching row gives zero.
     */
    private BigDecimal getSumSalenofinishnstz(IDataModel model, Date period) {
        DynamicObjectCollection entity = model.getEntryEntity("entryentity");
        BigDecimal sumnofinishnstz = entity.stream().filter(d -> {
            Optional<Date> startOptional = Optional.ofNullable(d.getDate("nofinishperiodstart")).filter(s -> DateUtils.getYearOfDate(s) == DateUtils.getYearOfDate(period));
            Optional<Date> endOptional = Optional.ofNullable(d.getDate("nofinishperiodend")).filter(s -> DateUtils.getYearOfDate(s) == DateUtils.getYearOfDate(period));
            return startOptional.isPresent() || endOptional.isPresent();
        }).map(s -> s.getBigDecimal("nofinishnstz")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sumnofinishnstz;
    }

    /**
     * Mirrors getSumSalenofinishnstz for entryentity1, summing finishnstz by the years of
     * finishperiodstart and finishperiodend.
     */
    private BigDecimal getSumSalefinishnstz(IDataModel model, Date period) {
        DynamicObjectCollection entity1 = model.getEntryEntity("entryentity1");
        BigDecimal sumfinishnstz = entity1.stream().filter(d -> {
            Optional<Date> startOptional = Optional.ofNullable(d.getDate("finishperiodstart")).filter(s -> DateUtils.getYearOfDate(s) == DateUtils.getYearOfDate(period));
            Optional<Date> endOptional = Optional.ofNullable(d.getDate("finishperiodend")).filter(s -> DateUtils.getYearOfDate(s) == DateUtils.getYearOfDate(period));
            return startOptional.isPresent() || endOptional.isPresent();
        }).map(s -> s.getBigDecimal("finishnstz")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sumfinishnstz;
    }
}
