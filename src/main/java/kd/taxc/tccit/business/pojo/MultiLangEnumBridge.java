package kd.taxc.tccit.business.pojo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds a text with its resource key and app, so enum constants can keep a localizable text and
 * resolve it when it is read.
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceID;
    private String systemType;

    /**
     * Nothing is resolved here, so building an enum constant does no resource lookup.
     */
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Resolved on each call, so the text follows the language in effect when it is read.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
