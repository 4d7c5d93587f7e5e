// Stand-in of the host platform: makes the control that form metadata names by its type
// (a simple class name such as "EntryGrid", "TreeView", "BasedataEdit", "Tab", "BillList").
package standin;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public final class Controls {
    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.filter.",
        "kd.bos.ext.form.control."};

    private Controls() {
    }

    /** The control of that type (a plain Control when the type is null), with its key and view set. */
    public static Control create(String typeName, String key, IFormView view) {
        Control control = typeName == null ? new Control() : newControl(typeName);
        control.setKey(key);
        control.setView(view);
        if (control instanceof BillList && view instanceof FormView) {
            ((BillList) control).setBillFormId(FormMeta.controlEntity(((FormView) view).formId(), key));
        }
        if (control instanceof Tab && view instanceof FormView) {
            List<String> pages = FormMeta.tabPages(((FormView) view).formId(), key);
            if (!pages.isEmpty()) {
                ((Tab) control).activeTab(pages.get(0));
            }
        }
        return control;
    }

    private static Control newControl(String typeName) {
        for (String pkg : PACKAGES) {
            Class<?> type;
            try {
                type = Class.forName(pkg + typeName);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (Control.class.isAssignableFrom(type)) {
                try {
                    return (Control) type.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make control " + typeName, e);
                }
            }
        }
        throw new IllegalArgumentException("control type not known: " + typeName);
    }

    /** Drops every listener a control holds (its lists of listeners), as a new request starts. */
    public static void clearListeners(Control control) {
        for (Class<?> t = control.getClass(); t != Object.class; t = t.getSuperclass()) {
            for (java.lang.reflect.Field f : t.getDeclaredFields()) {
                if (f.getName().endsWith("Listeners") && java.util.List.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        ((java.util.List<?>) f.get(control)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
