// Stand-in for the host platform: a flexible (auxiliary property) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FlexProp implements IDataEntityProperty {
    private final String name;

    public FlexProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
