package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.rows;
import static kd.taxc.tccit.jobs.JobScripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/**
 * Job 1 A: the quarterly draft engines run by SeasonalDraftEngineHandler for org 10, 2024 Q2, on
 * the ledger rows the rules fetch, carrying the first quarter's totals forward.
 */
public class SeasonalDraftComputationTest {

    @Test
    public void enginesComputeTheDraftFromTheLedger() {
        Map<String, Object> report = run("examples/seasonal-draft.json");
        // The error is checked before any rows, so a failed run shows up as its error and not as a
        // string of row mismatches.
        assertNull(report.get("error"));

        // profit items: this quarter's ledger sums, plus the first quarter's year-to-date totals
        assertEquals("income 500000 900000, jcost 320000 570000, profit 240000 390000",
                rows(report, "tccit_profit_summary", "type", "bqfse", "bqlje"));
        // the disabled rule 105 (item 011 over every account) fetches nothing, nor does the
        // March row outside the period: income is the two 6001 rows of April and May only
        assertEquals("101 102 103", at(report, "$.store.saved.tccit_yj_profits_accdet[*].ruleid.id"));
        // The profit rows imply the first quarter's year-to-date totals. These are 900000 - 500000
        // = 400000 for income, 570000 - 320000 = 250000 for cost, and 390000 - 240000 = 150000 for
        // profit.
        assertEquals("500000, 320000, 240000", rows(report, "tccit_yj_profits_accdet", "amount"));
        // assets in ten thousands: 8,000,000 at the quarter's start, 9,000,000 at its end
        assertEquals("021 800, 022 900", rows(report, "tccit_yj_assets_summary", "type", "bqamount"));
        // exempt income: the two treasury-bond interest rows 40000 + 20000
        assertEquals("1 60000 60000", rows(report, "tccit_nontax_summary", "discounttype", "nontaxincome", "nontaxtotal"));
        assertEquals("1 60000", rows(report, "tccit_nontax_summary_m", "type", "nontaxtotal"));
        // loss recovery: item1 the profit to date, item4 the exempt income, item7 = 1 - 4
        assertEquals("item1 390000, item2 0, item3 0, item4 60000, item5 0, item6 0, item7 330000, item8 0, item9 0, item10 330000",
                rows(report, "tccit_recoup_deficit", "item", "amount"));
        // real-estate items: year-to-date = this quarter + the first quarter's year-to-date
        // (001: 100000 + 200000; 005: 30000 + 50000)
        assertEquals("001 100000 300000, 002 0 0, 003 0 0, 004 0 0, 005 30000 80000, 006 0 0, 007 0 0, 008 0 0, 009 0 0",
                rows(report, "tccit_fdctdyw_nstz", "itemnumber", "bqje", "bnljje"));
    }

    @Test
    public void typeTwoTenDraftSharesTheBenefitsBetweenHeadOfficeAndBranches() {
        Map<String, Object> report = run("jobs/seasonal-draft-210.json");
        assertNull(report.get("error"));

        // the apportionment takes the approved bills of the two branches (not the head office's own,
        // nor the unapproved 4104) with their share rates
        assertEquals("11 12", at(report, "$.store.saved.tccit_apportion_summary[*].taxorg.id"));
        // The two branches' rates add up to 1 (0.6 + 0.4).
        assertEquals("0.6, 0.4", rows(report, "tccit_apportion_summary", "rate"));
        // the benefit rows come after it: the head office, absent from the apportionment, takes the
        // policy's 0.25 + 0.25 with its confirmed card FTA003 (FTA006 is not confirmed); each branch
        // its share times the branches' 0.5 (0.6 * 0.5, 0.4 * 0.5) with the cards in force for the
        // quarter (FTA004 10%, FTA003 25%; 12's FTA005 ended in 2023)
        assertEquals("10 803 0.5 0.25, 11 804 0.3 0.1, 12 803 0.2 0.25",
                rows(report, "tccit_qyyh_summary", "taxorg", "companytype", "ftrate", "jmrate"));
    }

    @Test
    public void shareRatesStoredAsPercentApportionAsFractions() {
        // The expected figures are the same as in the fraction-stored case. This means a percent
        // text such as "60%" must be read as 0.6 and not as 60.
        Map<String, Object> report = run("jobs/seasonal-draft-210-percent.json");
        assertNull(report.get("error"));
        // the branches' bills hold "60%" and "40%": 0.6 and 0.4 of the branches' 0.5 (0.3 and 0.2)
        assertEquals("0.6, 0.4", rows(report, "tccit_apportion_summary", "rate"));
        // The split adds up to 1: the head office takes 0.5, and the branches take 0.6 x 0.5 = 0.3
        // and 0.4 x 0.5 = 0.2.
        assertEquals("10 0.5, 11 0.3, 12 0.2", rows(report, "tccit_qyyh_summary", "taxorg", "ftrate"));
    }
}
