// Stand-in of the host platform: the arguments before one import row is taken in; a plug-in may
// refuse it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    /** Messages of the row; the row and column given by the callers are not kept. */
    public void setCancelMessages(int row, int col, List<String> messages) {
        cancelMessages.clear();
        cancelMessages.addAll(messages);
    }
}
