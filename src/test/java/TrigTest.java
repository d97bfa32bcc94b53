/*
 * Checks Trig's fixed-point scale, the periodic and odd symmetry of sin, the falling cosine half
 * of the table and sqrt's rounding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigTest {
    @BeforeClass
    public static void init() {
        Trig.init();
    }

    @Test
    public void aFullTurnIs512StepsAndOneIs16384() {
        assertEquals(512, Trig.table.length);
        // Step 128 is a quarter turn: floor(32767 + 0.5) = 32767.
        assertEquals(32767, Trig.table[128]);
        assertEquals(0, Trig.sin(0));
        assertEquals(16384, Trig.sin(128));
        assertEquals(16384, Trig.cos(0));
        assertEquals(-16384, Trig.cos(256));
        // -128 & 0x1ff is 384, where the table holds -32767, so the result is -16384.
        assertEquals(-16384, Trig.sin(-128));
        assertEquals(Trig.sin(37), Trig.sin(37 + 512));
        assertEquals(Trig.sin(-37), -Trig.sin(37));
    }

    @Test
    public void theTableReadsAsAFallingCosineFrom128() {
        // The rope's start angle is found where the cosine, table[i + 128], brackets a value.
        for (int i = 0; i < 127; i++) {
            assertTrue(Trig.table[i + 128] >= Trig.table[i + 129]);
        }
        assertEquals(0, Trig.table[256]);
    }

    @Test
    public void sqrtRoundsDown() {
        assertEquals(0, Trig.sqrt(0));
        assertEquals(3, Trig.sqrt(15));
        assertEquals(4, Trig.sqrt(16));
        // 144 * 144 + 288 = 21024, one below 145 * 145, so the root rounds down to 144.
        assertEquals(144, Trig.sqrt(144 * 144 + 288));
    }
}
