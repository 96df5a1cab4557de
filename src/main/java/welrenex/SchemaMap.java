package welrenex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

final class SchemaMap extends AbstractMap<AdType, AdSchema> implements Serializable {

    private final Set<Entry<AdType, AdSchema>> entries;

    public SchemaMap(Set<Entry<AdType, AdSchema>> entries) {
        this.entries = entries;
    }

    @Override
    public final Set<Entry<AdType, AdSchema>> entrySet() {
        return this.entries;
    }

}
