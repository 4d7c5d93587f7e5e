package kd.taxc.tccit.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the preferential items (优惠事项) of the quarterly draft.
 */
public class DiscountTypeConstant {

    /**
     * Ids of the technology-transfer items (SD041, SD042) in the preferential-item basedata. Rules
     * on these items go to the technology-transfer draft, not to the income-reduction one. These
     * are preset rows, so their ids are fixed; the data given to the host must use them.
     */
    public static final List<Long> techIds = Collections.unmodifiableList(Arrays.asList(1041L, 1042L));
}
