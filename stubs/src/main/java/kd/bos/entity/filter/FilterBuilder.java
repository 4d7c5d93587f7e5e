// Stand-in of the host platform: builds a query filter and its readable text from a filter
// condition of an entity. Compare types known to the stand-in are those the application's
// conditions use: "67" (text equals) and "105" (choice equals); several values of one row
// mean "in". Logic "1" joins a row by "or", anything else by "and" ("and" binds first, as in
// QFilter); brackets are not read (the application's conditions have none).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private UserService userService;
    private TimeService timeService;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** Builds the filter; the flag (whether to add the entity's default conditions) adds nothing here. */
    public void buildFilter(boolean withDefault) {
        QFilter filter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            QFilter one = values.size() == 1
                    ? new QFilter(row.getFieldName(), compare(row.getCompareType()), values.get(0))
                    : new QFilter(row.getFieldName(), QCP.in, values);
            boolean or = "1".equals(row.getLogic());
            if (filter == null) {
                filter = one;
            } else {
                filter = or ? filter.or(one) : filter.and(one);
                text.append(or ? " 或者 " : " 并且 ");
            }
            text.append(row.getFieldName()).append(" 等于 ").append(String.join(",", values));
        }
        filterObject = new FilterObject(filter, text.toString());
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    private static String compare(String compareType) {
        if ("67".equals(compareType) || "105".equals(compareType)) {
            return QCP.equals;
        }
        throw new IllegalArgumentException("compare type not known to the stand-in: " + compareType);
    }
}
