package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in of the platform's form metadata cache: a form shows the entity of the same name
 * (metadata/&lt;entity&gt;.json); an unknown form fails as the entity lookup does.
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(EntityMetadataCache.getDataEntityType(formId).getName());
    }
}
