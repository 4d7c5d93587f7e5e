// Stand-in of the host platform: an icon control.
package kd.bos.form.control;

public class Vector extends Control {
}
