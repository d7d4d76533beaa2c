package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;

/**
 * Stand-in for the host platform: reads the form metadata of an entity.
 */
public class MetadataDao {

    public static FormMetadata readRuntimeMeta(String formNumber) {
        return new FormMetadata(EntityMetadataCache.getDataEntityType(formNumber));
    }
}
