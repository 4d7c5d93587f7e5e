// Stand-in of the host platform: the operation that saves a form's data.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
