// Stand-in of the host platform: the operation that deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
