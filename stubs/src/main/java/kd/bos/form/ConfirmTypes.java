// Stand-in of the host platform: the kind of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
