// Stand-in of the host platform: the operation that reloads a form's data.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
}
