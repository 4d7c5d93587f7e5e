/*
 * Opens the working-paper form for a sheet number inside a container of the current view. A static
 * map, filled once when the class loads, translates sheet numbers to form ids. openDraftPage reads
 * the view's custom params and fills in a default sheet from the category. It advances the declare
 * step when a request first reaches step 2, shows the mapped form (or a fallback form) and records
 * the new page id in the parent view's page cache. getPolicyCustomer loads the policy record for
 * the org and period held in those params and puts it back into the same map.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OpenDraftService {

    /**
     * One shared map, filled by the static block and read by openDraftPage. Several keys point at
     * the same form, for example B105046 and B105046-1, and B105050 and B105051.
     */
    static private Map<String,String> pages = new HashMap<>();

    static {
         // Keys are the sheet numbers passed as openDraftPage's number argument; values are the
         // form ids given to setFormId.
         pages.put("B105014-1", "tccit_salary_tz_list");
         pages.put("B105014-2", "tccit_b105014_list");
         pages.put("B105014-3", "tccit_b105014_3_list");
         pages.put("B105014-4", "tccit_edufull_list");
         pages.put("B105035", "tccit_qt_salary_list");
         pages.put("A105000-3", "tccit_thinkof_sell_list");
         pages.put("B105024", "tccit_beforetax_deduct_l");
         pages.put("B105025", "tccit_period_tz_list");
         pages.put("B105016", "tccit_advert_script_l");
         pages.put("B105015", "tccit_ywzdf_tz_list");
         pages.put("B105026", "tccit_assets_reserve_list");
         pages.put("B105030", "tccit_hhqyhhr_list");
         pages.put("B105018", "tccit_interest_tz_list");
         pages.put("B105023-1", "tccit_insurance_list");
         pages.put("B105023-2", "tccit_commission_list");
         pages.put("B105090_1", "tccit_deduct_other_list");
         pages.put("B105040", "tccit_zc_ohter_list");
         pages.put("B105080", "tccit_zctz_expense_list");
         pages.put("B105041", "tccit_spec_other_list");
         pages.put("A202050300", "tccit_spec_dksszbjtz_list");
         pages.put("B105045", "tccit_other_spec_list");
         pages.put("B105044", "tccit_other_other_list");
         pages.put("B105046", "tccit_zczjtx_list");
         pages.put("B105046-1", "tccit_zczjtx_list");
         pages.put("B105100", "tccit_qyczjdyns_tz_list");
         pages.put("A100000-1", "tccit_dg_a100000_1_list");
         pages.put("A104000", "tccit_profit_fees_list");
         pages.put("A102010", "tccit_profit_cost_list");
         pages.put("A102020", "tccit_dg_a102020_list");
         pages.put("A101010", "tccit_profit_income_list");
         pages.put("A101020", "tccit_dg_a101020_list");
         pages.put("A103000", "tccit_dg_a103000_list");
         pages.put("A105000-10", "tccit_hzdg_tssxtz_list");
         pages.put("A105000-1-1", "tccit_hzdg_qttz_list");
         pages.put("A105000-11", "tccit_hzdg_msjj_list");
         pages.put("B105047", "tccit_assets_loss_list");
         pages.put("A100000-3", "tccit_setz_sejs_list");
         pages.put("A100000-4", "tccit_getreduce_list");
         pages.put("B105050", "tccit_getredu_list");
         pages.put("B105051", "tccit_getredu_list");
         pages.put("A109000", "tccit_seft_hznsqy_list");
         pages.put("A109010", "tccit_seft_fzjg_list");
         pages.put("A109011", "tccit_setz_jmyhhz_list");
         pages.put("A109011-1", "tccit_small_list");
         pages.put("A109011-3", "tccit_soft_ic_dg_list");
         pages.put("B105021", "tccit_b105021_list");
         pages.put("B105020", "tccit_b105020_list");
         pages.put("B105019", "tccit_b105019_list");
         pages.put("B105037", "tccit_dg_b105037_list");
         pages.put("B105038", "tccit_dg_b105038_list");
         pages.put("B105039", "tccit_dev_jjkc_list");
         pages.put("A100000-0", "tccit_a100000_0_list");
         pages.put("B105060", "tccit_b105060_list");
         pages.put("A301010200", "tccit_dg_a301010200_list");
         pages.put("A301010201", "tccit_dg_a301010201_list");
         pages.put("A100000-7", "tccit_dg_a100000_7_list");
         pages.put("A100000-2", "tccit_domestic_adjust_lis");
         pages.put("A105000-9", "tccit_income_adjust_list");
         pages.put("A105000-2", "tccit_deduct_adjust_list");
         pages.put("A105000-4", "tccit_asset_adjust_list");

         pages.put("B105048", "tccit_zero_rating_list");
         pages.put("B105036", "tccit_dg_b105036_list");
         pages.put("B105034", "tccit_asset_dispose_list");
         pages.put("B105033", "tccit_income_ohter_list");

         pages.put("B105032", "tccit_gyjzbdsy_list");
         pages.put("B105027", "tccit_a105020_list");
         pages.put("B105028", "tccit_sale_zkzrth_list");
         pages.put("B105029", "tccit_invest_profit_list");
         pages.put("B105031", "tccit_tzzccscbtz_list");
         pages.put("B105093", "tccit_dg_b105093_list");

        pages.put("A109011-4","tccit_jmyhhz_dg_list");
        //税收优惠抵免
        pages.put("A109020","tccit_yh_taxcredit_list");
    }

    /**
     * Hands out the live map rather than a copy, so any change a caller makes also changes which
     * form openDraftPage opens.
     */
    public static Map<String, String> getPages() {
        return pages;
    }

    /**
     * The view's custom params must hold orgid, skssqq and skssqz as strings and focuspage as a
     * numeric string, or the casts and parseInt throw. That params map is changed in place and
     * then becomes the new form's params.
     */
    public static void openDraftPage(IFormView view, String number) {
       //bos表单新打开地址
        Map<String,Object> params = view.getFormShowParameter().getCustomParams();
        FormShowParameter formShowParameter = new FormShowParameter();
        Object category = params.get("category");
        // A null number is defaulted by category: qrlr gives A100000-1, sdstz gives A100000-2 and
        // sejs gives A100000-3. With any other category it stays null, sheetname is stored as
        // null, and the map lookup below misses, so the fallback form opens.
        if (number == null && "qrlr".equals(category)) {
            number = "A100000-1";
        } else if (number == null && "sdstz".equals(category)) {
            number = "A100000-2";
        } else if (number == null && "sejs".equals(category)) {
            number = "A100000-3";
        }
        params.put("sheetname", number);
        String orgid = (String)params.get("orgid");
        String skssqq = (String)params.get("skssqq");
        String skssqz = (String)params.get("skssqz");
        Integer currentStatus = DeclareStepsUtils.getStatus(params, orgid, skssqq, skssqz);
        int reqStep = Integer.parseInt((String)params.get("focuspage"));
        // Only a first move to step 2 counts as a new draft. For example, status 1 with focuspage
        // "2" sets refresh to true and updates the stored status. Status 2 with focuspage "2", or
        // any focuspage other than "2", opens the existing draft with refresh false.
        if (currentStatus<reqStep && reqStep==2) {
            //new 草稿
            params.put("refresh", "true");
            DeclareStepsUtils.updateStatus(params, orgid, skssqq, skssqz, view);
        }else{
            //查看草稿
            params.put("refresh", "false");
        }
        // These flags are set the same way whichever branch ran above.
        params.put("needwarn", "true");
        params.put("needremark", "true");
        params.put("ParentCache","true");
        params.put("changedsave", "false");
        params.put("templatetype", "qysdsnb_dg");

        formShowParameter.setCustomParams(params);
        // A sheet number that is null or absent from the map opens bdtaxr_declare_old instead.
        String page = pages.get(number);
        if (page != null) {
            formShowParameter.setFormId(page);
        }else{
            formShowParameter.setFormId("bdtaxr_declare_old");
        }
        // The form is embedded in the flexpanelap2 container of the current view rather than
        // opened on its own.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap2");
        // The page id is read before showForm and stored under declarepageid in the parent view's
        // page cache, so the parent can reach the embedded page later. The current view must
        // therefore have a parent view.
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = view.getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        view.showForm(formShowParameter);
    }
    /**
     * Returns nothing; the loaded record is put into customParams under "policy". orgid, skssqq
     * and skssqz must be present as strings. A tccit_policy_confirm record matches when its org
     * equals orgid, its startdate is on or after skssqq, and its enddate is on or before the value
     * DateUtils.getDayLast gives for skssqz.
     */
    public static void getPolicyCustomer( Map<String,Object> customParams){
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter startDateFilter = new QFilter("startdate", ">=", skssqq);
        QFilter endDateFilter = new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz));

        DynamicObject policy = BusinessDataServiceHelper.loadSingleFromCache("tccit_policy_confirm",
                new QFilter[] {orgFilter, startDateFilter, endDateFilter});
        customParams.put("policy",policy);
    }
}
