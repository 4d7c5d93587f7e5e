// Stand-in of the host platform: a plug-in's mark that it hears row selections; the stand-in
// sends it nothing (no caller needs it).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
