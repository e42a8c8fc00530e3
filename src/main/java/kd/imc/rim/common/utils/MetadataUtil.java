package kd.imc.rim.common.utils;

import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {
    /** The entity's field names from its metadata, comma-joined, for a query's field list. */
    public static String getFields(String entity) {
        // Every property of the entity is listed, so a query using this fetches all of them.
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getProperties());
    }
}
