// Stand-in for the host platform: entity metadata, read from metadata/ENTITY.properties on the
// classpath. One line a field, "field = type [arg]" ("combo V1,V2:caption,...": a value without a
// caption is its own caption), "entry.field = ..." for entry fields,
// "@name" and "@app" for the entity, "@alias" for a table it shares with another entity,
// "@default.FIELD" for a new record's value, "@import.FIELD = type [arg]" for a field that an
// import reads as another type than the entity holds (the import's template declares it so).
// Fields not declared are taken as they are set.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> IMPORT_CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return CACHE.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entity) {
        return read(entity);
    }

    /** The entity as an import reads it: its @import.FIELD lines declare those fields. */
    public static MainEntityType getImportEntityType(String entity) {
        return IMPORT_CACHE.computeIfAbsent(entity, e -> read(e, true));
    }

    private static MainEntityType read(String entity) {
        return read(entity, false);
    }

    private static MainEntityType read(String entity, boolean forImport) {
        MainEntityType type = new BasedataEntityType(entity);
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".properties");
        if (in == null) {
            return type;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if ("@name".equals(key)) {
                    type.setDisplayName(new LocaleString(value));
                } else if ("@app".equals(key)) {
                    type.setAppId(value);
                } else if ("@alias".equals(key)) {
                    type.setAlias(value);
                } else if (key.startsWith("@default.")) {
                    type.getDefaults().put(key.substring("@default.".length()), value);
                } else if (key.startsWith("@import.")) {
                    if (forImport) {
                        declare(type, key.substring("@import.".length()), value);
                    }
                } else {
                    declare(type, key, value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }

    private static void declare(MainEntityType type, String path, String spec) {
        EntityType owner = type;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            owner = (EntityType) ((EntryProp) owner.getProperty(parts[i])).getItemType();
        }
        String name = parts[parts.length - 1];
        String[] kindArg = spec.split("\\s+", 2);
        String kind = kindArg[0];
        String arg = kindArg.length > 1 ? kindArg[1].trim() : null;
        DynamicProperty prop;
        switch (kind) {
            case "text":
                prop = new TextProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "amount":
                prop = new AmountProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                for (String v : arg.split(",")) {
                    String[] valueCaption = v.split(":", 2);
                    String caption = valueCaption.length > 1 ? valueCaption[1] : valueCaption[0];
                    combo.getComboItems().add(new ValueMapItem(valueCaption[0].trim(), new LocaleString(caption.trim())));
                }
                prop = combo;
                break;
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(arg);
                prop = ref;
                break;
            case "mulbasedata":
                MulBasedataProp refs = new MulBasedataProp();
                refs.setBaseEntityId(arg);
                prop = refs;
                break;
            case "entry":
                prop = new EntryProp(new EntryType(name));
                break;
            default:
                prop = DynamicProperty.of(name, kind);
        }
        prop.setName(name);
        owner.addProperty(prop);
    }
}
