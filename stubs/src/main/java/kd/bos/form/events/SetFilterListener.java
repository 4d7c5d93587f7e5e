// Stand-in of the host platform: hears that a list sets its filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
