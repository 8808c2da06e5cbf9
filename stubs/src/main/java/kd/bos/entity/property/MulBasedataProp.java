// Stand-in for the host platform: a multi-base-data field (an entry of references).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBasedataProp implements IDataEntityProperty {
    private final String name;

    public MulBasedataProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
