// Stand-in of the host platform: hears each cell of a grid or list as it is packed for display,
// and may change the text shown.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
