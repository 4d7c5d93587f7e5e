/*
 * Supplies the annual corporate income tax handler's engines in a fixed order: the year account
 * engine, then every CalcSummery engine, then the policy plugin.
 */
package kd.taxc.tccit.business.onekeygenerate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.formplugin.policy.TccitPolicyPlugin;

public class QysdsnbHandler extends AbstractEngineHandler {

	/**
	 * Built once when the class loads and returned as the same mutable list to every caller and
	 * instance.
	 */
	private static final List<IEngine> engineList = new ArrayList<IEngine>() {
		{
			add(new YearAccEngine());

			addAll(new CalcSummery().getEngines());

			add(new TccitPolicyPlugin());
		}
	};

	@Override
	public List<IEngine> getEngineList() {
		return engineList;
	}

	@Override
	protected String getStatus() {
		int size = TaxStepsConstant.getTccitYear().size();
		return String.valueOf(size);
	}
}
