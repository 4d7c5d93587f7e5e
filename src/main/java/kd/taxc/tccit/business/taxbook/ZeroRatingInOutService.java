package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The yearly middle records (tccit_zero_rating_middle) of a non-taxable income bill: for each
 * year, the amounts of the bill's four registers whose dates fall in that year. The registers
 * have no split of expensed and capitalised spending, so the spending is the expensed amount too.
 * The balance is the non-taxable amount less the spending, the amounts paid back to the treasury
 * and the amounts taken into taxable income up to the end of the year.
 */
public class ZeroRatingInOutService {

    private static final String IN_INCOME_REG = "tccit_in_income_reg";
    private static final String PAY_REGISTER = "tccit_pay_register";
    private static final String FINANCIAL_REGISTER = "tccit_financial_register";
    private static final String BALANCE_REGISTER = "tccit_balance_register";

    /**
     * Builds one middle record per year with the given builder, fills its amounts from the
     * registers the entry reader returns, and saves them.
     */
    public List<DynamicObject> saveZeroRatingMiddle(List<Integer> years, Function<Integer, DynamicObject> newMiddle,
            Function<String, DynamicObjectCollection> entries) {
        List<DynamicObject> middles = new ArrayList<>(years.size());
        // used carries over from year to year, so each balance subtracts everything up to and
        // including that year. years must be ascending for this to be a running balance. With
        // zeroratingamount 100, where year one pays 30 and year two pays 20 and has financial 10,
        // the balances are 70 and then 40.
        BigDecimal used = BigDecimal.ZERO;
        for (Integer year : years) {
            DynamicObject middle = newMiddle.apply(year);
            // The entry reader is called again for each register in every year. Income only fills
            // incomeamount and never reduces the balance.
            BigDecimal income = yearSum(entries.apply(IN_INCOME_REG), "income_reg_amount", "income_reg_date", year);
            BigDecimal pay = yearSum(entries.apply(PAY_REGISTER), "pay_reg_amount", "pay_reg_date", year);
            BigDecimal financial = yearSum(entries.apply(FINANCIAL_REGISTER), "financial_reg_amount", "financial_reg_date", year);
            BigDecimal included = yearSum(entries.apply(BALANCE_REGISTER), "balance_reg_amount", "balance_reg_date", year);
            used = used.add(pay).add(financial).add(included);
            middle.set("incomeamount", income);
            middle.set("payamount", pay);
            middle.set("expensingamount", pay);
            middle.set("financialamount", financial);
            middle.set("includedtaxamount", included);
            // zeroratingamount is read from the record the builder made, so the builder must fill
            // it before it is returned.
            middle.set("balanceamount", middle.getBigDecimal("zeroratingamount").subtract(used));
            middles.add(middle);
        }
        // All years are saved in one call, and an empty years list saves an empty array.
        SaveServiceHelper.save(middles.toArray(new DynamicObject[0]));
        return middles;
    }

    private static BigDecimal yearSum(DynamicObjectCollection rows, String amountField, String dateField, int year) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            Date date = row.getDate(dateField);
            // Rows without a date are left out of every year.
            if (date != null && DateUtils.getYearOfDate(date) == year) {
                sum = sum.add(row.getBigDecimal(amountField));
            }
        }
        return sum;
    }
}
