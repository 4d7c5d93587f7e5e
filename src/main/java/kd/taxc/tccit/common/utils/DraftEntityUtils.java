/*
 * Maps a draft purpose to its entity name: only exactly "sjjt" gives the list entity, and any
 * other value, null included, gives the seasonal bill.
 */
package kd.taxc.tccit.common.utils;

public class DraftEntityUtils {

    public static String getEntityByDraftPurpose(String draftpurpose) {
        return "sjjt".equals(draftpurpose) ? "tccit_sjjt_list" : "tccit_seasonal_dg_bill";
    }

}
