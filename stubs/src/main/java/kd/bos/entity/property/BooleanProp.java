// Stand-in of the host platform: a check-box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name);
    }

    /** A check box holds true or false: true, "1" and "true" are true, anything else (none) false. */
    @Override
    public void setValue(Object dataEntity, Object value) {
        super.setValue(dataEntity, value instanceof Boolean ? value
                : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())));
    }
}
