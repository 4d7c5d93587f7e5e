// Replacement of the base tax module: the base of an upgrade step that is also a form. The host's
// upgrade runner calls the step (IUpgradeService); on the upgrade form, the button "btnupgrade"
// (the stand-in's key) runs the same step and shows its log in the code box "ksqltext". Steps
// collect their log lines with addLog.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {
    public static final String INFO = "INFO";
    public static final String ERROR_INFO = "upgrade data failed, see the error info for the cause.";
    protected static final String BTN_UPGRADE = "btnupgrade";
    protected static final String LOG_BOX = "ksqltext";

    protected StringBuilder logs = new StringBuilder();
    /** What the step was working on; a step sets it so that a failure can say where it stopped. */
    protected String currentData = "";

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_UPGRADE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_UPGRADE.equals(((Control) evt.getSource()).getKey())) {
            logs = new StringBuilder();
            UpgradeResult result = getService().beforeExecuteSqlWithResult(null, null, null, null);
            CodeEdit box = getControl(LOG_BOX);
            box.setText(result.getLog());
            if (result.isSuccess()) {
                getView().showSuccessNotification("upgrade data success!");
            } else {
                getView().showErrorNotification(result.getErrorInfo());
            }
        }
    }

    protected void addLog(String level, String message) {
        logs.append('[').append(level).append("] ").append(message).append('\n');
        getLogger().info(message);
    }

    protected String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
