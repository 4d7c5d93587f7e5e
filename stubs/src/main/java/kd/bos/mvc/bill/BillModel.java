// Stand-in of the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import standin.FormModel;
import standin.FormView;

public class BillModel extends FormModel {
    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
