// Replacement of the base tax module: the page id a custom control addresses its page by.
package kd.taxc.bdtaxr.common.util;

import kd.bos.form.IFormView;

public class PageIdUtils {
    public static String getPageId(IFormView view) {
        return view.getPageId();
    }
}
