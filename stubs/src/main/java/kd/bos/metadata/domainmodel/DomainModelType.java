// Stand-in of the host platform: a kind of metadata model (e.g. "DynamicFormModel"), by name.
package kd.bos.metadata.domainmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainModelType {
    private static final Map<String, DomainModelType> TYPES = new ConcurrentHashMap<>();
    private final String name;

    public DomainModelType(String name) {
        this.name = name;
    }

    /** The model type of that name (one per name); the flag (whether to load extensions) adds nothing here. */
    public static DomainModelType getDomainModelType(String name, boolean withExtensions) {
        return TYPES.computeIfAbsent(name, DomainModelType::new);
    }

    public String getName() {
        return name;
    }
}
