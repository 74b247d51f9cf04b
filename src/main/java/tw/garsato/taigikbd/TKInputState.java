/*
 * Immutable-style wrapper over a TKState map holding typed values for the keyboard's input state,
 * addressed by static TKState.Key constants. Each mutator goes through set or remove, which hand
 * back this object when the underlying TKState call returns the same instance, and otherwise wrap
 * the returned TKState in a new TKInputState. Callers must therefore always keep the returned
 * object rather than the receiver. Typed getters cast the raw value, and their overloads with a
 * default fall back only when the key is absent.
 */
package tw.garsato.taigikbd;

public class TKInputState {
    public static final TKInputState EMPTY = new TKInputState();
    /**
     * Counter consumed by the key constants below in textual order, since static initializers run
     * top to bottom. DictSuggest gets index 0, DictHanji 1, and so on, so inserting or reordering
     * a declaration shifts every later key's index.
     */
    private static int keyIndex = 0;
    public static final TKState.Key DictSuggest = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key DictHanji = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key AutoDash = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key PojToneMark = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key ToneMarkStyle = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key GlotalToggleTone = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key GlotalReplaceGlotal = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key DeleteAfterCluster = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key DeleteVowelsMode = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key DeleteLeadingsMode = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key AspirationToggle = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key VoicelessToggle = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key LeadReplaceLead = TKState.Key.valueOf(keyIndex++);

    public static final TKState.Key Subtype = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key InputStarted = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key TextMode = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key CapState = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key CapMode = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key LanguageKey = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key ComposingMode = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key PhoneticInput = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key PhoneticInputTempDisabled = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key ComposingStarted = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key ComposingState = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key ComposingRegion = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Hat = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Leads = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Vowels = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Tone = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Afters = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Glotal = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key PojNN = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Tail = TKState.Key.valueOf(keyIndex++);
    public static final TKState.Key Boot = TKState.Key.valueOf(keyIndex++);

    /**
     * Backing store; every read and write on this wrapper delegates to it.
     */
    private TKState state = null;
    private final TKInputState from;

    public TKInputState() {
        state = new TKState();
        from = null;
    }

    private TKInputState(TKState st, TKInputState from) {
        state = st;
        this.from = from;
    }

    public boolean contains(TKState.Key key) {
        return state.contains(key);
    }

    /**
     * Identity comparison decides whether a new wrapper is needed: if TKState.set returns the same
     * instance, this object is returned unchanged; otherwise the new state is wrapped, with from
     * carried over.
     */
    public TKInputState set(TKState.Key key, Object value) {
        TKState s = state.set(key, value);
        if (s == state) {
            return this;
        } else {
            return new TKInputState(s, from);
        }
    }

    public TKInputState setBoolean(TKState.Key key, Boolean value) {
        return set(key, value);
    }

    public TKInputState setString(TKState.Key key, String value) {
        return set(key, value);
    }

    public TKInputState setInteger(TKState.Key key, Integer value) {
        return set(key, value);
    }

    public TKInputState setCharacter(TKState.Key key, Character value) {
        return set(key, value);
    }

    public Object get(TKState.Key key) {
        return state.get(key);
    }

    public Boolean getBoolean(TKState.Key key) {
        return (Boolean)get(key);
    }

    /**
     * Checks presence first, so a missing key yields defaultV; a present key is cast to Boolean,
     * and a value of another type throws ClassCastException. The String, Integer and Character
     * overloads below follow the same rule.
     */
    public Boolean getBoolean(TKState.Key key, boolean defaultV) {
        if (state.contains(key)) {
            return (Boolean) state.get(key);
        } else {
            return defaultV;
        }
    }

    public String getString(TKState.Key key) {
        return (String)get(key);
    }

    public String getString(TKState.Key key, String defaultV) {
        if (state.contains(key)) {
            return (String) get(key);
        } else {
            return defaultV;
        }
    }

    public Integer getInteger(TKState.Key key) {
        return (Integer)get(key);
    }

    public Integer getInteger(TKState.Key key, int defaultV) {
        if (state.contains(key)) {
            return (Integer) get(key);
        } else {
            return defaultV;
        }
    }

    public Character getCharacter(TKState.Key key) {
        return (Character)get(key);
    }

    public Character getCharacter(TKState.Key key, char defaultValue) {
        if (state.contains(key)) {
            return (Character) get(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Lets one input state be stored as a value inside another; getState casts it back.
     */
    public TKInputState setState(TKState.Key key, TKInputState value) {
        return set(key, value);
    }

    public TKInputState getState(TKState.Key key) {
        return (TKInputState)get(key);
    }

    /**
     * Mirrors set: the same instance comes back when TKState.remove returns its receiver,
     * otherwise a new wrapper.
     */
    public TKInputState remove(TKState.Key key) {
        TKState s = state.remove(key);
        if (s == state) {
            return this;
        } else {
            return new TKInputState(s, from);
        }
    }
}
