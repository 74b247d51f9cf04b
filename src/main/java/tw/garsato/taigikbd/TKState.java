package tw.garsato.taigikbd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable map from Key to values. A key stored with a null value is present: contains
 * tells it apart from an absent key. set and remove never change this instance; they return this
 * when nothing would change, otherwise a new TKState.
 */
public class TKState {
    public static class Key {
        private static final Map<Integer, Key> keys = new HashMap<>();

        /**
         * Gives the same Key for the same index, so keys compare by identity.
         */
        public static synchronized Key valueOf(int index) {
            Key key = keys.get(index);
            if (key == null) {
                key = new Key();
                keys.put(index, key);
            }
            return key;
        }
    }

    private final Map<Key, Object> values;

    public TKState() {
        values = Collections.emptyMap();
    }

    private TKState(Map<Key, Object> values) {
        this.values = values;
    }

    public boolean contains(Key key) {
        return values.containsKey(key);
    }

    public Object get(Key key) {
        return values.get(key);
    }

    public TKState set(Key key, Object value) {
        if (values.containsKey(key) && Objects.equals(values.get(key), value)) {
            return this;
        }
        Map<Key, Object> m = new HashMap<>(values);
        m.put(key, value);
        return new TKState(m);
    }

    public TKState remove(Key key) {
        if (!values.containsKey(key)) {
            return this;
        }
        Map<Key, Object> m = new HashMap<>(values);
        m.remove(key);
        return new TKState(m);
    }
}
