/*
 * Fills a three-row grid for the org and period given in the custom params. Row 1 is lmhjnsd from
 * tccit_dg_a100000_4_sum, row 2 is the sum of syjnsdmb from tccit_dg_b105060_sum, and row 3 is row
 * 1 minus row 2 when that difference is positive, otherwise 0. Amounts are stored as formatted
 * text rounded to two decimals.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

public class MbyqndksFormPlugin extends AbstractEngine implements HyperLinkClickListener,Observer  {

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_NAME = "itemname";
    public static final String MONEY = "money";
    public static final String ORGID = "orgid";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));

        QFilter filter_org = new QFilter(ORGID,"=",orgid);
        QFilter filter_period_skssqq = new QFilter("skssqq","=",skssqq);
        QFilter filter_period_skssqz = new QFilter("skssqz","=",skssqz);
        QFilter filter_period = filter_period_skssqq.and(filter_period_skssqz);
        IDataModel model = this.getModel();
        // Clearing first means every open shows exactly three rows.
        model.deleteEntryData("entryentity");
        //弥补以前年度亏损
        model.batchCreateNewEntryRow("entryentity", 3);
        BigDecimal lmhjnsd = BigDecimal.ZERO;
        BigDecimal bnsyjnsd = BigDecimal.ZERO;
        BigDecimal mbyqndks = BigDecimal.ZERO;
        // The order of iterations matters: the third one reads the lmhjnsd and bnsyjnsd values set
        // by the first two.
        for(int i=0;i<3;i++){
        	if (i==0) {
        		//企业所得税A100000表4行
        		DynamicObject query = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", "lmhjnsd", new QFilter[]{filter_org, filter_period});
        		// queryOne gives null when the period has no row, leaving the amount at 0.
        		if(query != null){
        			lmhjnsd = query.getBigDecimal("lmhjnsd");
        		}
        		model.setValue(MONEY,formatData(lmhjnsd), i);
        	}
        	if (i==1) {
        		//弥补亏损明细表B105060
        		DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_b105060_sum", "sum(syjnsdmb) as syjnsdmb", new QFilter[]{filter_org, filter_period});
        		// Either an empty result or a null sum leaves the amount at 0.
        		if(CollectionUtils.isNotEmpty(query) && query.get(0).getBigDecimal("syjnsdmb") != null){
        			bnsyjnsd = query.get(0).getBigDecimal("syjnsdmb");
        		}
        		model.setValue(MONEY,formatData(bnsyjnsd), i);
        	}
        	if (i==2) {
        		//若第1行减第2行大于0，则把结果填第3行，否则第3行为0
        		if (BigDecimal.ZERO.compareTo(lmhjnsd.subtract(bnsyjnsd))<0) {
        			mbyqndks = lmhjnsd.subtract(bnsyjnsd);
        		}
        		model.setValue(MONEY,formatData(mbyqndks), i);
        	}
            // Item numbers run 1 to 3, and the item name is the same number as text.
            model.setValue(ITEM_NO,i+1, i);
            model.setValue(ITEM_NAME,String.valueOf(i+1), i);
        }

    }

    private String formatData(BigDecimal data){
        // Rounds half up to two places, e.g. 1234.565 becomes 1234.57, before the text is passed
        // to DataFormat.formatMicrometer.
        String text = data.setScale(2,BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {}

    @Override
    public void deleteData(EngineModel model) {

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {

    }
}
