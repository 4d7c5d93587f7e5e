/*
 * Declares a deprecated form plugin that implements the row-selection listener but defines no
 * members.
 */
package kd.taxc.tccit.formplugin.account;

import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class DkynsdeTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

}
