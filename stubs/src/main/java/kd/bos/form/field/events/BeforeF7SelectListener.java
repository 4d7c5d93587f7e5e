// Stand-in of the host platform: hears the opening of basedata pickers.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
