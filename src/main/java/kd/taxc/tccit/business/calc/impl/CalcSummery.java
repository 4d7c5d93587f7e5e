/*
 * Keeps the fixed, ordered roster of the annual calculation nodes (71 form and summary plugins)
 * and replays their summary recalculation in that order. YearCalcTask builds a fresh instance once
 * the ledger engine has rerun, and passes one map holding orgid, skssqq, skssqz, orglist,
 * declaretype and policy to notifyObservers. Each node then rebuilds and saves its own summary
 * tables from that map. The state the nodes share is the engine list and the single map instance,
 * handed to every node in turn.
 */
package kd.taxc.tccit.business.calc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.formplugin.account.AdvertScriptTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetDisposeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetExpenseFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsLossTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsReserveFormPlugin;
import kd.taxc.tccit.formplugin.account.BeforeTaxDeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.BusinessEntertainmentCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.CalcSummaryPagePlugin;
import kd.taxc.tccit.formplugin.account.DeductAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductPreferentialSummaryPlugin;
import kd.taxc.tccit.formplugin.account.DeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DevJjkcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DksszbjTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DkynssdeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DomesticAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.EduFullTZFormPlugin;
import kd.taxc.tccit.formplugin.account.EduLimitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.FgyxjzzcFormPlugin;
import kd.taxc.tccit.formplugin.account.FhmstjdtzsyFormPlugin;
import kd.taxc.tccit.formplugin.account.FzjgSeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.GetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.GyjzbdsyTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HhqyhhrTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.HznsqySeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.IncomeAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.IncomeOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InterestTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InvestProfitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.JmyhhzDgFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksjsdgFormPlugin;
import kd.taxc.tccit.formplugin.account.MsjjHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.NonInsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherFreeTaxFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherHighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherSpecTZFormPlugin;
import kd.taxc.tccit.formplugin.account.PeriodTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QekcdgyxjzFormPlugin;
import kd.taxc.tccit.formplugin.account.QshczzyqrdgxsdtzdgFormPlugin;
import kd.taxc.tccit.formplugin.account.QtSalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QttzHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.QyczjdynsTZFormPlugin;
import kd.taxc.tccit.formplugin.account.RightsIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SaleZkzrthTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SejsSetzSummaryPlugin;
import kd.taxc.tccit.formplugin.account.SmallEnterprisesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SoftIcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SonGetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.SpecOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ThinkOfSellFormPlugin;
import kd.taxc.tccit.formplugin.account.TssxHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.TzzccscbtzTZFormPlugin;
import kd.taxc.tccit.formplugin.account.XekcgyxFormPlugin;
import kd.taxc.tccit.formplugin.account.YhTaxCreditFormPlugin;
import kd.taxc.tccit.formplugin.account.ZcOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;
import kd.taxc.tccit.formplugin.account.ZeroRatingFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A101020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A102020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A103000_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

/**
 * The nodes of the annual calculation (the annual draft pages). Each one is an engine and an
 * Observer that recomputes its own summary. The list is kept in dependency order: every node comes
 * after the nodes its getNodeDependentOn names, so notifying them in list order lets a summary read
 * the rows of the summaries it depends on. HznsqySeftSummaryPlugin and FzjgSeftSummaryPlugin name
 * each other; the head-office summary runs first, since the branch summary reads its rows 3 and 3c
 * and writes back its row 3d.
 */
public class CalcSummery {

    /**
     * Order is significant: notifyObservers walks this list front to back. The initial capacity of
     * 72 lets the 71 entries added by the constructor fit without the list growing.
     */
    private final List<IEngine> engines = new ArrayList<>(72);

    /**
     * Every CalcSummery creates its own new plugin instances, so two instances never share a node
     * object. The list is complete as soon as construction returns.
     */
    public CalcSummery() {
        // To add a node, insert it after every node its getNodeDependentOn names and before every
        // node that names it. Otherwise its summary, or a later one, reads rows that have not yet
        // been recomputed in this pass.
        engines.add(new ProfitIncomeTZFormPlugin());
        engines.add(new A101020_DGFormPlugin());
        engines.add(new ProfitCostTZFormPlugin());
        engines.add(new A102020_DGFormPlugin());
        engines.add(new A103000_DGFormPlugin());
        engines.add(new ProfitFeesTZFormPlugin());
        engines.add(new A100000_1_DGFormPlugin());
        engines.add(new ThinkOfSellFormPlugin());
        engines.add(new AdvertScriptTZFormPlugin());
        engines.add(new ZczjtxFormPlugin());
        engines.add(new AssetsReserveFormPlugin());
        engines.add(new AssetsLossTZFormPlugin());
        engines.add(new ZcOtherTZFormPlugin());
        engines.add(new AssetAdjustFormPlugin());
        engines.add(new AssetDisposeTZFormPlugin());
        engines.add(new AssetExpenseFormPlugin());
        engines.add(new B105093_DGFormPlugin());
        engines.add(new BeforeTaxDeductTZFormPlugin());
        engines.add(new BusinessEntertainmentCostTZFormPlugin());
        engines.add(new RightsIncomeTZFormPlugin());
        engines.add(new TzzccscbtzTZFormPlugin());
        engines.add(new GyjzbdsyTZFormPlugin());
        engines.add(new InvestProfitTZFormPlugin());
        engines.add(new ZeroRatingFormPlugin());
        engines.add(new SaleZkzrthTZFormPlugin());
        engines.add(new IncomeOtherTZFormPlugin());
        engines.add(new IncomeAdjustFormPlugin());
        engines.add(new SalaryTZFormPlugin());
        engines.add(new DeductTZFormPlugin());
        engines.add(new EduLimitTZFormPlugin());
        engines.add(new EduFullTZFormPlugin());
        engines.add(new XekcgyxFormPlugin());
        engines.add(new InsuranceTZFormPlugin());
        engines.add(new NonInsuranceTZFormPlugin());
        engines.add(new QtSalaryTZFormPlugin());
        engines.add(new FgyxjzzcFormPlugin());
        engines.add(new PeriodTZFormPlugin());
        engines.add(new DeductOtherTZFormPlugin());
        engines.add(new QekcdgyxjzFormPlugin());
        engines.add(new InterestTZFormPlugin());
        engines.add(new DeductAdjustFormPlugin());
        engines.add(new QyczjdynsTZFormPlugin());
        engines.add(new DksszbjTZFormPlugin());
        engines.add(new HhqyhhrTZFormPlugin());
        engines.add(new OtherSpecTZFormPlugin());
        engines.add(new SpecOtherTZFormPlugin());
        engines.add(new TssxHzdgSummaryPlugin());
        engines.add(new OtherOtherTZFormPlugin());
        engines.add(new QttzHzdgSummaryPlugin());
        engines.add(new FhmstjdtzsyFormPlugin());
        engines.add(new DevJjkcTZFormPlugin());
        engines.add(new OtherFreeTaxFormPlugin());
        engines.add(new QshczzyqrdgxsdtzdgFormPlugin());
        engines.add(new MsjjHzdgSummaryPlugin());
        engines.add(new DomesticAdjustFormPlugin());
        engines.add(new SonGetReduceFormPlugin());
        engines.add(new GetReduceFormPlugin());
        engines.add(new MbyqndksjsdgFormPlugin());
        engines.add(new DkynssdeTZFormPlugin());
        engines.add(new HighTechFormPlugin());
        engines.add(new JmyhhzDgFormPlugin());
        engines.add(new MbyqndksFormPlugin());
        engines.add(new OtherHighTechFormPlugin());
        engines.add(new SmallEnterprisesTZFormPlugin());
        engines.add(new SoftIcTZFormPlugin());
        engines.add(new DeductPreferentialSummaryPlugin());
        engines.add(new YhTaxCreditFormPlugin());
        // If these two lines were swapped, the branch summary would read head-office rows 3 and 3c
        // before they are recomputed in this pass. The head office would then keep the row 3d from
        // before the branch wrote it back. This agrees with TaskGraph, which breaks their cycle at
        // the head office.
        engines.add(new HznsqySeftSummaryPlugin());
        engines.add(new FzjgSeftSummaryPlugin());
        engines.add(new SejsSetzSummaryPlugin());
        // This is the final entry, so its calcSummery runs only after every other node in the list
        // has recomputed and saved its summary in the same pass.
        engines.add(new CalcSummaryPagePlugin());
    }

    /**
     * This returns the live list, not a copy. Anything a caller adds, removes or reorders here
     * changes which nodes notifyObservers calls and in what order, for this instance only.
     */
    public List<IEngine> getEngines() {
        return engines;
    }

    /**
     * Recomputes every node's summary for the org and period in the custom parameters, in list
     * order.
     */
    public void notifyObservers(Map<String, Object> customParams) {
        // Every engine must also implement Observer, or the cast throws ClassCastException.
        // Nothing here catches exceptions, so a failing node stops the pass and no later node
        // recomputes. The same customParams map goes to each node, so a change one node makes to
        // it is visible to every node after it. For example, with orgid "100", skssqq the first
        // day of the year and skssqz the last, all nodes recompute that org's annual summaries one
        // by one.
        for (IEngine engine : engines) {
            ((Observer) engine).calcSummery(customParams);
        }
    }
}
