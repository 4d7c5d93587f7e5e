/*
 * Edit plugin for a preferential-item ledger bill. It stops mixing the technology items numbered
 * 40401 and 40402 with other items across entry rows, hides firstyear and fills it with a fixed
 * date while such an item is chosen, and clears dependent amounts when the report year changes. It
 * also keeps qjfyfte equal to periodcost × dividescale and derives the current-year ratio dnyhbl
 * from the item's projtype and the year gap. Other handlers set F7 parameters for the item picker
 * and run a license check on the org of a new bill.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class GetReduceAccEditPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
	// 维护技术类项目类型的优惠事项id
	public static final Set<Long> techId = Sets.newHashSet(1064511039091315712L, 1119482547752284160L);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit item = (BasedataEdit) getControl("nreducename");
		// The plugin listens to this field so beforeF7Select can add the list's custom params.
		item.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("nreducename".equals(name)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// Collects the distinct item numbers of entry rows that have nreducename set.
			Set<String> collect = entryentity.stream().filter(s -> {
				DynamicObject nreducename = s.getDynamicObject("nreducename");
				if (nreducename != null) {
					return true;
				} else {
					return false;
				}
			}).map(s -> {
				return s.getDynamicObject("nreducename").getString("number");
			}).collect(Collectors.toSet());
			// 选了技术类项目时
			if (collect.contains("40401") || collect.contains("40402")) {
				collect.remove("40401");
				collect.remove("40402");
				if (collect.size() > 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("同一个项目台账中不支持同时维护技术类项目和非技术类项目，请重新选择优惠事项名称", "GetReduceAccEditPlugin_0", "taxc-tccit"));
					this.getModel().setValue("nreducename", "");
					return;
				}
				this.getView().setVisible(false, "firstyear");
				// While hidden, firstyear gets a fixed early date so the year-based checks below
				// have a value.
				this.getModel().setValue("firstyear", DateUtils.stringToDate("1999-01-01", "yyyy-MM-dd"));
			} else {
				// Only the first change-set entry is checked for the old value.
				Object oldValue = e.getChangeSet()[0].getOldValue();
				if (oldValue != null && techId.contains(((DynamicObject) oldValue).get("id"))) {
					this.getModel().setValue("firstyear", null);
				}
				this.getView().setVisible(true, "firstyear");
			}
		}
		// 报告年度改变时，清除掉其它字段的数据
		if ("year".equals(name)) {
			this.getModel().setValue("nreducename", "");
			this.getModel().setValue("dnyhbl", "");
			this.getModel().setValue("income", 0);
			this.getModel().setValue("cost", 0);
			this.getModel().setValue("relaxtax", 0);
			this.getModel().setValue("periodcost", 0);
			this.getModel().setValue("dividescale", 0);
			this.getModel().setValue("qjfyfte", 0);
			this.getModel().setValue("nstz", 0);
			this.getModel().setValue("xmsde", 0);
			this.getModel().setValue("sonremarks", "");
			Object year = this.getModel().getValue("year");
			Object firstyear = this.getModel().getValue("firstyear");
			if (year != null && firstyear != null) {
				if (DateUtils.getYearOfDate((Date) year) - DateUtils.getYearOfDate((Date) firstyear) < 0) {
					this.getModel().setValue("dnyhbl", "——");
					return;
				}
			}
			return;
		}
		Object reducename = this.getModel().getValue("nreducename");
		// Every later step needs an item, so without one even super.propertyChanged is skipped.
		if (reducename == null) {
			return;
		}
		// periodcost或dividescale改变时，qjfyfte随之重算
		if ("periodcost".equals(name) || "dividescale".equals(name)) {
			Object periodcost = this.getModel().getValue("periodcost");
			Object dividescale = this.getModel().getValue("dividescale");
			Object qjfyfte = this.getModel().getValue("qjfyfte");
			if (periodcost == null || dividescale == null || qjfyfte == null) {
			} else {
				// 不等于时，需要修改
				if (((BigDecimal) periodcost).multiply((BigDecimal) dividescale).compareTo((BigDecimal) qjfyfte) != 0) {
					this.getModel().setValue("qjfyfte", ((BigDecimal) periodcost).multiply((BigDecimal) dividescale));
				}
			}
		}
		// 项目类型
		DynamicObject reducenameObj = (DynamicObject) reducename;
		String projtype = reducenameObj.getString("projtype");

		// Only these two fields recompute the ratio; all other changes, including periodcost and
		// dividescale after the recalculation above, go to super.propertyChanged.
		if ("nreducename".equals(name) || "firstyear".equals(name)) {
			Object year = this.getModel().getValue("year");
			Object firstyear = this.getModel().getValue("firstyear");
			if (reducename == null || year == null || firstyear == null) {
				return;
			}
			String number = reducenameObj.getString("number");
			// Difference of calendar years only: year 2023 with firstyear 2020 gives 3.
			int subyear = DateUtils.getYearOfDate((Date) year) - DateUtils.getYearOfDate((Date) firstyear);
			if (subyear < 0) {
				this.getModel().setValue("dnyhbl", "——");
				return;
			}
			// 项目类型9时，当年优惠比例可选50%或100%
			if ("9".equals(projtype)) {
				ComboEdit comboEdit = this.getControl("dnyhbl");
				ArrayList<ComboItem> items = new ArrayList<>();
				items.add(new ComboItem(new LocaleString("50%"), "0.5"));
				items.add(new ComboItem(new LocaleString("100%"), "1"));
				comboEdit.setComboItems(items);
				this.getModel().setValue("dnyhbl", null);
				return;
			}

			// 技术类项目不计算当年优惠比例
			if ("40401".equals(number) || "40402".equals(number)) {
				return;
			}
			// "——" stays when no rule matches, for example type 7 with a gap of 5.
			String dnyhbl = "——";
			// 类型1：100%
			if ("1".equals(projtype)) {
				dnyhbl = "1";
				// 类型4：50%
			} else if ("4".equals(projtype)) {
				dnyhbl = "0.5";
				// 类型7：第0~1年100%，第2~4年50%
			} else if ("7".equals(projtype)) {
				if (subyear >= 0 && subyear <= 1) {
					dnyhbl = "1";
				} else if (subyear >= 2 && subyear <= 4) {
					dnyhbl = "0.5";
				} 
				// 类型5：第0~2年100%，第3~5年50%
			} else if ("5".equals(projtype)) {
				if (subyear >= 0 && subyear <= 2) {
					dnyhbl = "1";
				} else if (subyear >= 3 && subyear <= 5) {
					dnyhbl = "0.5";
				} 
				// 类型8：第0~4年100%，第5~9年50%
			} else if ("8".equals(projtype)) {
				if (subyear >= 0 && subyear <= 4) {
					dnyhbl = "1";
				} else if (subyear >= 5 && subyear <= 9) {
					dnyhbl = "0.5";
				}
				// 其他：类型13在11年内100%
			} else {
				if (subyear < 11) {
					if ("13".equals(projtype)) {
						dnyhbl = "1";
					}
				}
			}
			this.getModel().setValue("dnyhbl", dnyhbl);
		} else {
			super.propertyChanged(e);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		if (beforeF7SelectEvent.getProperty().getName().equals("nreducename")) {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Both parameters go only to the F7 list of nreducename.
			formShowParameter.setCustomParam("template", "qysdsnb");
			formShowParameter.setCustomParam("type", "yhxm");
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org != null) {
			Long orgid = org.getLong("id");
			// A true result means the org is not licensed; the org is cleared and the rest of
			// setup is skipped.
			boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), "tccit");
			if(notAuthorize) {
				this.getModel().setValue("org", null);
				return;
			}
		}
		// 技术类项目隐藏首次年度
		Object nreducename = this.getView().getModel().getValue("nreducename");
		if (nreducename != null) {
			String number = ((DynamicObject) nreducename).getString("number");
			if ("40401".equals(number) || "40402".equals(number)) {
				this.getView().setVisible(false, "firstyear");
				this.getModel().setValue("firstyear", DateUtils.stringToDate("1999-01-01", "yyyy-MM-dd"));
			}
		}
	}
}
