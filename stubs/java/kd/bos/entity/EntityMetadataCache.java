package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in for the host platform: the deployed entity metadata, read from the host's own
 * entities (host-entities.json) and the project's (qitc-entities.json) on the class path.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        for (String resource : new String[] {"/host-entities.json", "/qitc-entities.json"}) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream(resource)) {
                JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    Feature.OrderedField);
                entities.forEach((name, definition) -> TYPES.put(name, new MainEntityType(name, (JSONObject) definition)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + number);
        }
        return type;
    }
}
