/*
 * Returns an empty row list for a dynamic table, so its rows are neither preloaded nor summed and
 * must be filled in by hand.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 既不作初始化数据，又不作汇总，由人工手填
 */
public class EmptyDynamicRowPlugin extends AbstractDynamicListBasePlugin {
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		return new ArrayList<>();
	}

}
