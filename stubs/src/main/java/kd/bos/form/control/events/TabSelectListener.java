// Stand-in of the host platform: hears tab page selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
