/*
 * Holds a fixed list of cell keys for the yearly report. Each key is the tab entity, a form code
 * and the tabname field joined by "#", with the codes in ascending order.
 */
package kd.taxc.tccit.business.policy;

import java.util.Arrays;
import java.util.List;

public class YearReportPreSelectService {
    /**
     * Arrays.asList returns a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException. Adding a form means editing this literal, keeping the same
     * entity#code#tabname pattern.
     */
    public static List<String> cellKeyList = Arrays.asList(new String[]{
            "tccit_qysds_tab#A000000#tabname","tccit_qysds_tab#A100000#tabname",
            "tccit_qysds_tab#A101010#tabname","tccit_qysds_tab#A101020#tabname","tccit_qysds_tab#A102010#tabname",
            "tccit_qysds_tab#A102020#tabname","tccit_qysds_tab#A103000#tabname","tccit_qysds_tab#A104000#tabname",
            "tccit_qysds_tab#A105000#tabname","tccit_qysds_tab#A105010#tabname","tccit_qysds_tab#A105020#tabname",
            "tccit_qysds_tab#A105030#tabname","tccit_qysds_tab#A105040#tabname","tccit_qysds_tab#A105050#tabname",
            "tccit_qysds_tab#A105060#tabname","tccit_qysds_tab#A105070#tabname","tccit_qysds_tab#A105080#tabname",
            "tccit_qysds_tab#A105090#tabname","tccit_qysds_tab#A105100#tabname","tccit_qysds_tab#A105110#tabname",
            "tccit_qysds_tab#A105120#tabname","tccit_qysds_tab#A106000#tabname","tccit_qysds_tab#A107010#tabname",
            "tccit_qysds_tab#A107011#tabname","tccit_qysds_tab#A107012#tabname","tccit_qysds_tab#A107020#tabname",
            "tccit_qysds_tab#A107030#tabname","tccit_qysds_tab#A107040#tabname","tccit_qysds_tab#A107041#tabname",
            "tccit_qysds_tab#A107042#tabname","tccit_qysds_tab#A107050#tabname","tccit_qysds_tab#A108000#tabname",
            "tccit_qysds_tab#A108010#tabname","tccit_qysds_tab#A108020#tabname","tccit_qysds_tab#A108030#tabname",
            "tccit_qysds_tab#A109000#tabname","tccit_qysds_tab#A109010#tabname"
    });

}
