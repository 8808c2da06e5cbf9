package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** Fields of entities. */
public final class EntityPropertyHelper {
    private EntityPropertyHelper() {
    }

    /** The field names of an entry of the entity; none when it has no such entry. */
    public static Set<String> getEntryPropertys(String entity, String entry) {
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entity).getEntries().get(entry);
        return entryType == null ? new HashSet<>() : new HashSet<>(entryType.getFields().keySet());
    }
}
