package tw.garsato.taigikbd;

import java.text.Normalizer;

/**
 * Spells one syllable. parseState splits a Tâi-lô syllable into its parts, tailoToPoj respells
 * the parts in POJ, and getComposingTextPOJ writes them with the tone mark where POJ puts it.
 */
public class TKComposingUtils {
    /**
     * Longest first, so "tsh" is taken before "ts" and "ng" before "n".
     */
    private static final String[] LEADS = {
            "tsh", "ts", "ph", "th", "kh", "ng", "p", "b", "m", "t", "n", "l", "k", "g", "h", "s", "j"};
    private static final String[] AFTERS = {"ng", "m", "n", "p", "t", "k"};
    private static final String VOWELS = "aeiou";
    /**
     * The combining mark of each tone number; '-' stands where a tone has none (1 and 4). Tâi-lô
     * writes tone 9 with a double acute, POJ with a breve.
     */
    private static final String TAILO_MARKS = "--\u0301\u0300-\u0302\u030c\u0304\u030d\u030b";
    private static final String POJ_MARKS = "--\u0301\u0300-\u0302\u030c\u0304\u030d\u0306";
    private static final String DOT_ABOVE_RIGHT = "\u0358";
    private static final String NASAL = "\u207f";

    private static String prefix(String s, String[] parts) {
        for (String p : parts) {
            if (s.startsWith(p)) {
                return p;
            }
        }
        return "";
    }

    /**
     * Splits one lower-case Tâi-lô syllable, its tone as a precomposed or combining mark and its
     * nasal as "nn". What no part takes goes to Tail.
     */
    public static TKInputState parseState(String syllable) {
        String text = Normalizer.normalize(syllable, Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder();
        int tone = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int t = TAILO_MARKS.indexOf(c);
            if (t > 0) {
                tone = t;
            } else {
                b.append(c);
            }
        }
        String rest = b.toString();
        String leads = prefix(rest, LEADS);
        rest = rest.substring(leads.length());
        int n = 0;
        while (n < rest.length() && VOWELS.indexOf(rest.charAt(n)) >= 0) {
            n++;
        }
        String vowels = rest.substring(0, n);
        rest = rest.substring(n);
        // syllabic m or ng, such as "m", "ng" or "hng": no vowel, the m or ng is the final
        if (vowels.isEmpty() && (leads.equals("m") || leads.equals("ng"))
                && prefix(rest, AFTERS).isEmpty()) {
            rest = leads + rest;
            leads = "";
        }
        boolean nasal = !vowels.isEmpty() && rest.startsWith("nn");
        if (nasal) {
            rest = rest.substring(2);
        }
        String afters = prefix(rest, AFTERS);
        rest = rest.substring(afters.length());
        boolean glotal = rest.startsWith("h");
        if (glotal) {
            rest = rest.substring(1);
        }
        if (tone == 0) {
            boolean checked = glotal || afters.equals("p") || afters.equals("t") || afters.equals("k");
            tone = checked ? 4 : 1;
        }
        return TKInputState.EMPTY
                .setString(TKInputState.Leads, leads)
                .setString(TKInputState.Vowels, vowels)
                .setInteger(TKInputState.Tone, tone)
                .setString(TKInputState.Afters, afters)
                .setBoolean(TKInputState.Glotal, glotal)
                .setBoolean(TKInputState.PojNN, nasal)
                .setString(TKInputState.Tail, rest);
    }

    /**
     * ts to ch, tsh to chh, oo to o͘, ua to oa, ue to oe, and i before ng or k to e. The nasal
     * stays in PojNN, which getComposingTextPOJ writes as ⁿ.
     */
    public static TKInputState tailoToPoj(TKInputState state) {
        String leads = state.getString(TKInputState.Leads, "");
        if (leads.startsWith("ts")) {
            leads = "ch" + leads.substring(2);
        }
        String vowels = state.getString(TKInputState.Vowels, "")
                .replace("oo", "o" + DOT_ABOVE_RIGHT)
                .replace("ua", "oa")
                .replace("ue", "oe");
        String afters = state.getString(TKInputState.Afters, "");
        if (vowels.endsWith("i") && (afters.equals("ng") || afters.equals("k"))) {
            vowels = vowels.substring(0, vowels.length() - 1) + "e";
        }
        return state.setString(TKInputState.Leads, leads).setString(TKInputState.Vowels, vowels);
    }

    /**
     * The index of the vowel letter that takes the tone mark in POJ.
     */
    private static int tonePosition(String vowels, boolean closed) {
        if (vowels.equals("oa") || vowels.equals("oe")) {
            return closed ? 1 : 0;
        }
        if (vowels.equals("iu") || vowels.equals("ui")) {
            return vowels.indexOf('u');
        }
        for (char c : "aoeiu".toCharArray()) {
            int pos = vowels.indexOf(c);
            if (pos >= 0) {
                return pos;
            }
        }
        return 0;
    }

    public static String getComposingTextPOJ(TKInputState state) {
        String leads = state.getString(TKInputState.Leads, "");
        String vowels = state.getString(TKInputState.Vowels, "");
        String afters = state.getString(TKInputState.Afters, "");
        boolean glotal = state.getBoolean(TKInputState.Glotal, false);
        boolean nasal = state.getBoolean(TKInputState.PojNN, false);
        int tone = state.getInteger(TKInputState.Tone, 1);

        StringBuilder b = new StringBuilder(leads).append(vowels);
        if (nasal) {
            b.append(NASAL);
        }
        b.append(afters);
        if (glotal) {
            b.append('h');
        }
        b.append(state.getString(TKInputState.Tail, ""));

        char mark = POJ_MARKS.charAt(tone);
        if (mark != '-') {
            if (!vowels.isEmpty()) {
                boolean closed = glotal || !afters.isEmpty();
                b.insert(leads.length() + tonePosition(vowels, closed) + 1, mark);
            } else if (!afters.isEmpty()) {
                // syllabic m or ng: on the m or the n
                b.insert(leads.length() + 1, mark);
            }
        }
        return Normalizer.normalize(b, Normalizer.Form.NFC);
    }

    /**
     * Drops the tone marks, keeping letters, dashes, the dot of o͘ and ⁿ.
     */
    public static String removeTone(String text) {
        String d = Normalizer.normalize(text, Normalizer.Form.NFD);
        return Normalizer.normalize(d.replaceAll("[\u0300-\u0304\u0306\u030b-\u030d]", ""),
                Normalizer.Form.NFC);
    }
}
