// Stand-in of the host platform: hears the opening of pickers from a list's filter panel.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    default void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }
}
