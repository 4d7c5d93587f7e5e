/*
 * Renders a month calendar on a form: a row of seven weekday headers and a grid of six rows of
 * seven day cells. The grid starts on the Sunday on or before the first of the month held in
 * datefield. It is built for today when the data is created, and propertyChanged rebuilds it
 * whenever datefield changes; the left and right arrows move datefield one month back or forward.
 * While building, it takes the organisation picked in the parent view, resolves its registered
 * address to province and city ids, and reads each enabled tax type's deadline for that month from
 * the tax calendar entity. Today's cell is marked in blue and the qysds deadline in orange.
 */
package kd.taxc.tccit.formplugin.apphome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.taxdeclare.address.AddressUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TccitCalendarInComePlugin extends AbstractFormPlugin {


    private static Log logger = LogFactory.getLog(TccitCalendarInComePlugin.class);


    // 主体信息表
    private static final String entity = "tctb_tax_main";
    //注册地址
    private static final String REGISTER_ADDR = "registeraddress";
    //税种要素
    private final static String ENTITY_CATEGORY = "categoryentryentity";
    //是否参与
    private static final String ENABLE_FIELD = "enable";
    //税历
    private static final String ENTITY_CALENDAR = "tpo_tax_calendar";
    //税种
    private static final String TAX_TYPE = "taxtype";
    //缴纳期限
    private static final String PAYMENT_PERIOD = "deadline";


    /**
     * Maps month numbers 1 to 12 to the month column names of the tax calendar entry;
     * getInfoFromCalendar uses it to pick which column to read.
     */
    private static Map<Integer, String> monthMap = new HashMap<>();

    static {
        monthMap.put(1, "january");
        monthMap.put(2, "february");
        monthMap.put(3, "march");
        monthMap.put(4, "april");
        monthMap.put(5, "may");
        monthMap.put(6, "june");
        monthMap.put(7, "july");
        monthMap.put(8, "august");
        monthMap.put(9, "september");
        monthMap.put(10, "october");
        monthMap.put(11, "november");
        monthMap.put(12, "december");
    }

    /**
     * Weekday header texts in Sunday-first order, which matches the grid, where index 0 of each
     * row is a Sunday.
     */
    private String[] heads = new String[]{
            ResManager.loadKDString("日", "TccitCalendarInComePlugin_0", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("一", "TccitCalendarInComePlugin_1", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("二", "TccitCalendarInComePlugin_2", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("三", "TccitCalendarInComePlugin_3", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("四", "TccitCalendarInComePlugin_4", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("五", "TccitCalendarInComePlugin_5", "taxc-tccit", new Object[0]),
            ResManager.loadKDString("六", "TccitCalendarInComePlugin_6", "taxc-tccit", new Object[0])
    };


    /**
     * Translates the taxtype code of a tax main category entry into the taxtype value of the tax
     * calendar entries; a code not listed here yields null.
     */
    private static Map<String, String> CATEGORY_MAP; // 税种和税历税种映射表

    static {
        CATEGORY_MAP = new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("zzs", "1");
                put("qysds", "2");
                put("yhs", "3");
            }
        };
    }

    /**
     * Translates the deadline code of a category entry into the methods value of the tax calendar;
     * getTaxInfos uses it only for zzs and qysds.
     */
    private static Map<String, String> METHOD_MAP; // 缴纳期限和申报方式映射表

    static {
        METHOD_MAP = new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("ajsb", "1");
                put("aysb", "2");
                put("aqhz", "5");
                put("hdzs", "4");
            }
        };
    }


    @Override
    public void registerListener(EventObject e) {
        // Only the two month arrows are registered here; day cells register themselves in
        // setDateFlex.
        addClickListeners("flexleft", "flexright");
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only datefield changes redraw the grid; any exception is logged with its message only
        // and is not rethrown.
        if ("datefield".equals(e.getProperty().getName())) {
            try {
                Date date = (Date) getModel().getValue("datefield");
                setDateFlex(date);
            } catch (Exception e1) {
                logger.error(e1.getMessage());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // Clicks arrive both from the arrows and from every day cell; without a date there is
        // nothing to shift.
        Date date = (Date) getModel().getValue("datefield");
        if (date == null) {
            return;
        }
        // A day cell's key matches neither arrow, so its offset stays 0 and the date only snaps to
        // the first of its own month.
        int day = 0;
        if ("flexleft".equals(key)) {
            day = -1;
        } else if ("flexright".equals(key)) {
            day = 1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The month is shifted before day 1 is set; Calendar.add clamps the day, so 31 January
        // plus one month gives 28 or 29 February and then 1 February.
        calendar.add(Calendar.MONTH, day);
        calendar.set(Calendar.DATE, 1);
        Date d = calendar.getTime();
        // No redraw happens here; the grid is rebuilt by propertyChanged when datefield changes.
        getModel().setValue("datefield", d);


    }

    /**
     * Builds the grid for the current month when a new data model is created; the header row is
     * added afterwards in afterCreateNewData.
     */
    public void createNewData(BizDataEventArgs e) {
        try {
            Date date = new Date();
            setDateFlex(date);
        } catch (Exception e1) {
            logger.error(e1.getMessage());
        }

    }

    public void afterCreateNewData(EventObject e) {
        addhead();
    }

    /**
     * Wraps each weekday text in its own growing and shrinking column panel with a 2px margin, so
     * the seven headers share the width of flex_head; each label uses its text as its key.
     */
    private void addhead() {
        Container head = (Container) getView().getControl("flex_head");
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (String titleString : this.heads) {

            FlexPanelAp flexAp = getFlexPanelAp(titleString);

            flexAp.getItems().add(getLabelAp(titleString));

            flexAp.setStyle(getStyle(getMargin()));
            list.add(flexAp.createControl());
        }

        head.addControls(list);
    }


    private Style getStyle(Margin margin) {
        Style style = new Style();
        style.setMargin(margin);
        return style;
    }

    private Margin getMargin() {
        Margin margin = new Margin();
        margin.setBottom("2px");
        margin.setTop("2px");
        margin.setLeft("2px");
        margin.setRight("2px");
        return margin;
    }


    private LabelAp getLabelAp(String titleString) {
        LabelAp title = new LabelAp();
        title.setKey(titleString);
        title.setName(new LocaleString(titleString));
        title.setTextAlign("center");
        title.setFontSize(12);
        return title;
    }

    /**
     * Header cell panel keyed panel plus the weekday text; the int overload further down builds
     * grid rows instead.
     */
    private FlexPanelAp getFlexPanelAp(String titleString) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey("panel" + titleString);
        flexAp.setDirection("column");
        flexAp.setAlignItems("center");
        flexAp.setGrow(1);
        flexAp.setJustifyContent("flex-start");
        flexAp.setShrink(1);
        return flexAp;
    }


    /**
     * 获取所选月份各启用税种的缴纳期限日期
     * 税种+缴纳期限日期
     *
     * @param date
     * @return
     */
    private Map<String, String> getTaxInfos(Date date) {
        // The organisation comes from the parent view's org field, and an empty field gives id 0.
        // A failure reading it returns null, which setDateFlex treats as no deadlines.
        long orgId;
        try {
            Object value = this.getView().getParentView().getModel().getValue("org");
            orgId = value != null ? ((DynamicObject) value).getLong("id") : 0;
        } catch (Exception e) {
            logger.error("发生异常", e);// 异常处理
            return null;
        }
        QFilter q1 = new QFilter("orgid", "=", orgId);
        QFilter q2 = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
        // Loads the tax main record of that organisation under the CHN taxation system, reading
        // only the registered address and the id.
        DynamicObject dynamic = BusinessDataServiceHelper.loadSingle(entity, StringUtils.join(new String[]{REGISTER_ADDR, "id"}, ","), new QFilter[]{q1, q2});
        if (dynamic == null) {
            return null;
        }

        // Reloads the same record in full by id, because the category entries are read from this
        // copy.
        DynamicObject dobj = BusinessDataServiceHelper.loadSingle(dynamic.getLong("id"), entity);

        if (dobj == null) {
            return null;
        }


        // Resolves the registered address to its administrative division; without one, no
        // deadlines are returned.
        DynamicObject datedobj = AddressUtils.getAdmindivision(dynamic.getLong(REGISTER_ADDR));
        if (datedobj == null) {
            return null;
        }

        long level = datedobj.getLong("basedatafield.level");
        // provinceid starts at 0 and cityid at -1, so a province-level address or an unhandled
        // level keeps these values in the filters.
        long provinceid = 0, cityid = -1;

        // Walks up the division tree by level: level 2 is a city whose parent is the province,
        // level 3 reaches the city through its parent, and deeper levels go up one more parent
        // before reaching the city.
        if (level == 1) {
            provinceid = datedobj.getLong("id");
        } else if (level == 2) {
            cityid = datedobj.getLong("id");
            provinceid = datedobj.getLong("parent");
        } else if (level == 3) {
            cityid = datedobj.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            provinceid = city.getLong("parent");
        } else if (level > 3) {
            long streetid = 0;
            streetid = datedobj.getLong("parent");
            DynamicObject area = AddressUtils.getAdmindivision(streetid);
            cityid = area.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            provinceid = city.getLong("parent");
        }

        // These filters are shared by every tax type lookup; getInfoFromCalendar drops the city
        // filter on its second try.
        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);
        QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);

        Map<String, String> targetMap = new HashMap<>();
        DynamicObjectCollection cateColl = dobj.getDynamicObjectCollection(ENTITY_CATEGORY);
        if (cateColl != null && !cateColl.isEmpty()) {
            for (DynamicObject d : cateColl) {
                // Only entries whose enable value is 1 get a deadline. The result map is keyed by
                // the entry's tax type code, with the formatted date as its value.
                if ("1".equals(d.getString("enable"))) {
                    // 查询缴纳期限
                    QFilter taxtypeFilter = new QFilter("entryentity." + TAX_TYPE, "=", CATEGORY_MAP.get(d.getString(TAX_TYPE)));

                    QFilter methodsFilter = null;
                    // Only zzs and qysds are also filtered by payment method; for other types
                    // methodsFilter stays null and is passed on as is.
                    if ("zzs".equals(d.getString(TAX_TYPE)) || "qysds".equals(d.getString(TAX_TYPE))) {
                        methodsFilter = new QFilter("entryentity.methods", "=", METHOD_MAP.get(d.getString(PAYMENT_PERIOD)));
                    }
                    Date methodDate = getInfoFromCalendar(provinceFilter, cityFilter, taxtypeFilter, methodsFilter, date);
                    targetMap.put(d.getString(TAX_TYPE), DateUtils.format(methodDate));
                }
            }
        }
        return targetMap;
    }

    /**
     * Finds the deadline text for the month of taxmethod in the tax calendar and turns it into a
     * date in that year. Returns null when no row is found or the text lacks the month and day
     * markers.
     */
    private Date getInfoFromCalendar(QFilter provinceFilter, QFilter cityFilter, QFilter taxtypeFilter, QFilter methodsFilter, Date taxmethod) {
        // getYear counts from 1900 and getMonth is zero-based. For a date in March 2024 this gives
        // year 2024 and month 3, so the march column is read and year is matched as the string
        // 2024.
        int year = taxmethod.getYear() + 1900;
        int month = taxmethod.getMonth() + 1;
        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));

        Date date = null;
        // 先按省和市查询
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne(ENTITY_CALENDAR, "id, entryentity." + monthMap.get(month) + " as date", new QFilter[]{provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter});

        //如果按省和市没有查到数据，则只按省查询
        if (dynamicObjects == null) {
            // Fallback lookup by province only, keeping the tax type, method and year filters.
            dynamicObjects = QueryServiceHelper.queryOne(ENTITY_CALENDAR, "id, entryentity." + monthMap.get(month) + " as date", new QFilter[]{provinceFilter, taxtypeFilter, methodsFilter, yearFilter});
        }

        if (dynamicObjects != null) {
            String datestr = dynamicObjects.getString("date");
            // Both markers must appear after the first character. With the default resource texts,
            // a value such as 4月15日 gives month text 4 and day text 15.
            if (datestr != null && datestr.indexOf(ResManager.loadKDString("月", "TccitCalendarInComePlugin_7", "taxc-tccit", new Object[0])) > 0 && datestr.indexOf(ResManager.loadKDString("日", "TccitCalendarInComePlugin_0", "taxc-tccit", new Object[0])) > 0) {
                Calendar calendar = Calendar.getInstance();
                // The year comes from the selected date and the month is the parsed number minus
                // 1, because Calendar months are zero-based. So 4月15日 in 2024 becomes 15 April
                // 2024, and the other fields keep the current time of day.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, Integer.parseInt(datestr.substring(0, datestr.indexOf(ResManager.loadKDString("月", "TccitCalendarInComePlugin_7", "taxc-tccit", new Object[0])))) - 1);
                calendar.set(Calendar.DATE, Integer.parseInt(datestr.substring(datestr.indexOf(ResManager.loadKDString("月", "TccitCalendarInComePlugin_7", "taxc-tccit", new Object[0])) + 1, datestr.indexOf(ResManager.loadKDString("日", "TccitCalendarInComePlugin_0", "taxc-tccit", new Object[0])))));
                date = calendar.getTime();
            }
        }
        return date;
    }

    /**
     * 设置排列的日期
     *
     * @param date
     */
    private void setDateFlex(Date date) {

        Date current = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DATE, 1);
        // week runs from 1 for Sunday to 7 for Saturday and is one more than the grid index of day
        // 1; max is the length of the month.
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Steps back week days to the day before the first cell, because each cell adds one day
        // before it is drawn. If the 1st is a Wednesday, week is 4, the start is the Saturday
        // before, and the first cell is the Sunday three days before the 1st.
        calendar.add(Calendar.DATE, -week);
        int index = 0;

        SimpleDateFormat dfdd = new SimpleDateFormat("dd");
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cdar = Calendar.getInstance();
        cdar.setTime(date);
        cdar.set(Calendar.DAY_OF_MONTH, 15);

        // Deadlines are fetched before the old rows are removed; a null or empty map just means no
        // orange cells.
        Map<String, String> infoMap = getTaxInfos(date);


        Container flexpanelap = (Container) getView().getControl("flexcontent");
        // Rows row0 to row5 are removed first so that a redraw replaces the grid instead of
        // stacking a second one.
        flexpanelap.deleteControls("row0", "row1", "row2", "row3", "row4", "row5");
        ArrayList<Map<String, Object>> listitem = new ArrayList<>();

        // Exactly 42 cells are drawn, six rows of seven, which covers any month whatever weekday
        // it starts on.
        for (int i = 0; i < 6 && index < 42; i++) {
            FlexPanelAp flexRow = getFlexPanelAp(i);
            for (int j = 0; j <= 6 && index < 42; j++, index++) {
                calendar.add(Calendar.DATE, 1);

                FlexPanelAp flexAp = new FlexPanelAp();
                // Cell and label keys carry only the two-digit day of the month, not the month.
                flexAp.setKey("panel_day" + dfdd.format(calendar.getTime()));
                flexAp.setDirection("column");
                flexAp.setAlignItems("center");
                flexAp.setAlignSelf("stretch");
                flexAp.setGrow(1);
                flexAp.setShrink(1);
                flexAp.setHeight(new LocaleString("100%"));

                LabelAp title = new LabelAp();

                title.setKey("day" + dfdd.format(calendar.getTime()));
                // 当前日期特殊颜色
                if (dfnyr.format(current.getTime()).equals(dfnyr.format(calendar.getTime()))) {
                    title.setName(new LocaleString(ResManager.loadKDString("今", "TccitCalendarInComePlugin_8", "taxc-tccit", new Object[0])));
                    title.setBackColor("#5F89F3");
                    title.setForeColor("rgba(255,255,255,1)");
                } else {
                    title.setName(new LocaleString(dfdd.format(calendar.getTime())));

                    if (infoMap != null && !infoMap.isEmpty()) {
                        String value = infoMap.get("qysds");
                        // Only the qysds deadline is highlighted, when its stored text equals this
                        // cell's yyyy-MM-dd text. A missing entry becomes an empty string, which
                        // matches no cell.
                        if (StringUtils.trimToEmpty(value).equals(dfnyr.format(calendar.getTime()))) {
                            title.setBackColor("#FC8555");
                            title.setForeColor("rgba(255,255,255,1)");
                        }
                    }

                }
                title.setTextAlign("center");
                title.setFontSize(12);
                title.setRadius("50%");
                flexAp.getItems().add(title);
                getCustomMargin();
                Padding padding = new Padding();
                padding.setTop("5px");
                padding.setBottom("5px");
                padding.setLeft("7px");
                padding.setRight("7px");
                Style style = new Style();
                style.setPadding(padding);
                flexAp.setBackColor("#ffffff");
                title.setStyle(style);


                // 非当月日期置灰
                if (index < week - 1) {
                    flexAp.setForeColor("#ccc");
                }
                // Cells after the last day are greyed, since the last day sits at index
                // week+max-2. For a 31-day month starting on a Wednesday, indexes 34 to 41 are
                // grey.
                if ((index - week - max + 2) > 0) {
                    flexAp.setForeColor("#ccc");
                }
                flexRow.getItems().add(flexAp);
                // Each day cell is made clickable and routed to click, where its key leaves the
                // month unchanged.
                flexAp.setClickable(true);
                addClickListeners(flexAp.getKey());
            }

            listitem.add(flexRow.createControl());
        }
        flexpanelap.addControls(listitem);

    }


    private Margin getCustomMargin() {
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setLeft("1px");
        return margin;
    }

    /**
     * Builds one grid row panel keyed row plus its index, matching the keys deleted at the start
     * of setDateFlex.
     */
    private FlexPanelAp getFlexPanelAp(int i) {
        FlexPanelAp flexRow = new FlexPanelAp();
        flexRow.setKey("row" + i);
        flexRow.setBackColor("#ffffff");
        flexRow.setAlignSelf("stretch");
        return flexRow;
    }
}
