// Stand-in for the host platform: entity types, read from the schema.
package kd.bos.entity;

import kd.bos.store.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Store.type(entity);
    }
}
