package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's metadata cache. Each entity is described by metadata/&lt;entity&gt;.json
 * on the class path (or registered from a data file):
 * {"name", "kind": bill|basedata|entity, "displayName", "appId", "billNo", "numberProperty",
 * "pkType": long|text, "properties": {name: kind | {"type", "ref", "displayName"}},
 * "entries": {name: {"displayName", "properties", "entries"}}}.
 * Every entity and entry has an "id"; entries also have a "seq".
 */
public class EntityMetadataCache {

    /**
     * Types stay cached once loaded or registered; registering an existing name replaces the
     * cached type.
     */
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException(String.format("Entity %s does not exist.", entityName));
            }
            type = register(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return type;
    }

    /** A type of the entity holding only the given properties (and the id): saving it writes only those. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Collection<String> properties) {
        MainEntityType full = getDataEntityType(entityName);
        MainEntityType sub = new MainEntityType(entityName);
        // id is always included, even when properties leaves it out; any listed name that the full
        // type lacks throws.
        sub.addProperty(full.getProperty("id"));
        for (String property : properties) {
            IDataEntityProperty p = full.getProperty(property);
            if (p == null) {
                throw new KDBizException(String.format("Entity %s has no property %s.", entityName, property));
            }
            sub.addProperty(p);
        }
        return sub;
    }

    /** Registers an entity described in the format above. */
    public static MainEntityType register(JSONObject json) {
        String name = json.getString("name");
        String kind = json.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(name);
            ((BillEntityType) type).setBillNo(json.getString("billNo"));
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(name);
            ((BasedataEntityType) type).setNumberProperty(json.getString("numberProperty"));
        } else {
            type = new MainEntityType(name);
        }
        type.setAppId(json.getString("appId"));
        type.addProperty(new FieldProp("id", json.getString("pkType") == null ? "long" : json.getString("pkType")));
        fill(type, json);
        TYPES.put(name, type);
        return type;
    }

    private static void fill(EntityType type, JSONObject json) {
        if (json.getString("displayName") != null) {
            type.setDisplayName(new LocaleString(json.getString("displayName")));
        }
        JSONObject properties = json.getJSONObject("properties");
        if (properties != null) {
            for (String name : properties.keySet()) {
                Object def = properties.get(name);
                JSONObject prop = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                // A bare string is the kind itself, e.g. "amount": "decimal"; an object gives its
                // kind under type, and ref names the referenced base data.
                String kind = def instanceof JSONObject ? prop.getString("type") : (String) def;
                FieldProp field = "basedata".equals(kind) ? new BasedataProp(name, prop.getString("ref")) : field(kind);
                field.setName(name);
                if (prop.getString("displayName") != null) {
                    field.setDisplayName(new LocaleString(prop.getString("displayName")));
                }
                type.addProperty(field);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                // Entries directly under the main entity become EntityType, deeper ones
                // SubEntryType; each gets id and seq fields before its own properties.
                EntityType entry = type instanceof MainEntityType ? new EntityType(name) : new SubEntryType(name);
                entry.addProperty(new FieldProp("id", "long"));
                entry.addProperty(new FieldProp("seq", "int"));
                fill(entry, entries.getJSONObject(name));
                type.addProperty(new EntryProp(name, entry));
            }
        }
    }

    private static FieldProp field(String kind) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            default:
                // Kinds without a class of their own, such as int, long or boolean, become a plain
                // FieldProp carrying the kind.
                return new FieldProp(null, kind);
        }
    }
}
