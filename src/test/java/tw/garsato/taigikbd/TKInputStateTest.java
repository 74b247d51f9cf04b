/*
 * Shows that TKInputState's setters keep TKState's rules: a set or remove that changes nothing
 * hands back the same instance, a change leaves the old state as it was, and a key set to null
 * counts as present.
 */
package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TKInputStateTest {
    @Test
    public void setAndRemoveKeepTheOldStateAndReuseItWhenNothingChanges() {
        TKInputState a = TKInputState.EMPTY.setString(TKInputState.Leads, "ts");
        // A distinct String with equal contents counts as no change, because values are compared
        // with Objects.equals.
        assertSame(a, a.setString(TKInputState.Leads, new String("ts")));
        assertSame(a, a.remove(TKInputState.Vowels));

        TKInputState b = a.setString(TKInputState.Leads, "tsh");
        assertNotSame(a, b);
        assertEquals("ts", a.getString(TKInputState.Leads));
        assertEquals("tsh", b.getString(TKInputState.Leads));

        // Once stored, null wins over the default "absent", and setting null again changes
        // nothing.
        TKInputState c = b.setString(TKInputState.Tail, null);
        assertTrue(c.contains(TKInputState.Tail));
        assertNull(c.getString(TKInputState.Tail, "absent"));
        assertSame(c, c.setString(TKInputState.Tail, null));
        assertFalse(b.contains(TKInputState.Tail));

        TKInputState d = c.remove(TKInputState.Leads);
        assertFalse(d.contains(TKInputState.Leads));
        assertEquals("tsh", c.getString(TKInputState.Leads));
        // valueOf gives one Key per index, so index 26 yields the very object stored as Leads.
        assertSame(TKState.Key.valueOf(26), TKInputState.Leads);
    }
}
