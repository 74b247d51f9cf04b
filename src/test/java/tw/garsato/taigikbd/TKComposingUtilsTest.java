package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TKComposingUtilsTest {
    private static String poj(String tailo) {
        return TKComposingUtils.getComposingTextPOJ(
                TKComposingUtils.tailoToPoj(TKComposingUtils.parseState(tailo)));
    }

    @Test
    public void spellsTailoSyllablesInPojAndStripsTones() {
        String[][] cases = {
                {"tsi\u030dt", "chi\u030dt"},     // ts, tone 8
                {"tshenn", "chhe\u207f"},         // tsh, nasal
                {"gu\u00e1", "g\u00f3a"},         // oa open: on the o
                {"u\u0113", "\u014de"},           // oe open
                {"u\u00e2n", "o\u00e2n"},         // oa closed: on the a
                {"sing", "seng"},                 // i before ng
                {"si\u030dk", "se\u030dk"},       // i before k
                {"hoo", "ho\u0358"},              // oo
                {"t\u014do", "t\u014d\u0358"},    // tone on the o of o͘
                {"ku\u00ed", "k\u00fai"},         // ui on the u
                {"tsi\u00fa", "chi\u00fa"},       // iu on the u
                {"m\u0304", "m\u0304"},           // syllabic m
                {"pn\u0304g", "pn\u0304g"},       // syllabic ng
                {"kuai", "koai"},
                {"ua\u030bh", "o\u0103h"},       // tone 9, glottal h closes oa
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], poj(c[0]));
        }
        assertEquals("tsit-e", TKComposingUtils.removeTone("tsi\u030dt-\u0113"));
        assertEquals("to\u0358", TKComposingUtils.removeTone("t\u014d\u0358"));
    }
}
