// Stand-in of the host platform: an operation that only raises the operation events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
