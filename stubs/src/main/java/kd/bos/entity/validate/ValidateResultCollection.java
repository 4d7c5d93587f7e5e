// Stand-in of the host platform: the validate results of an operation, one per validator that
// found errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
