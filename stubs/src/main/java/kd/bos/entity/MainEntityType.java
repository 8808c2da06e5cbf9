// Stand-in for the host platform: the type of a whole entity (bill or base data) of the schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The field of the entity or of one of its entries, or null; base-data, multi-base-data ("fbasedataid" entries) and "flex" fields by their kind. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        DynamicObjectType entry = type.getEntries().get(name);
        if (entry != null && entry.getFields().containsKey("fbasedataid")) {
            return new MulBasedataProp(name);
        }
        String fieldType = type.getFields().get(name);
        if (fieldType != null) {
            return fieldType.startsWith("basedata:") ? new BasedataProp(name) : "flex".equals(fieldType) ? new FlexProp(name) : () -> name;
        }
        for (DynamicObjectType child : type.getEntries().values()) {
            IDataEntityProperty property = findProperty(child, name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
