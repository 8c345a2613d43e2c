/*
 * Exercises SaveStore by tag. A second argument of 0 collects values and writes them with save. A
 * second argument of 1 reads them back in the same order through the transfer calls, which return
 * the given default when no record was loaded.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveStoreTest {
    @Test
    public void eachTagKeepsOneRecordAndAMissingOneLeavesTheValues() throws Exception {
        GameDriver.start();
        SaveStore missing = new SaveStore(7, 1);
        assertFalse(missing.loaded);
        // Tag 7 has no record yet, so loaded is false and transferInt hands back its argument 42.
        assertEquals(42, missing.transferInt(42));

        SaveStore first = new SaveStore(7, 0);
        first.transferInt(-123456);
        first.transferBoolean(true);
        first.transferByte((byte) -5);
        first.save();
        SaveStore other = new SaveStore(8, 0);
        other.transferInt(5);
        other.save();
        SaveStore again = new SaveStore(7, 0);
        again.transferInt(300);
        again.transferBoolean(false);
        // (byte) 200 is stored as -56 and must read back equal.
        again.transferByte((byte) 200);
        again.save();

        SaveStore read = new SaveStore(7, 1);
        assertTrue(read.loaded);
        // Tag 8's save between the two writes of tag 7 does not disturb it, and the later tag 7
        // record wins.
        assertEquals("the newer record replaces the older", 300, read.transferInt(0));
        assertFalse(read.transferBoolean(true));
        assertEquals((byte) 200, read.transferByte((byte) 0));
        assertEquals(5, new SaveStore(8, 1).transferInt(0));

        new SaveStore(8, 0).save();
        assertEquals("a save that writes nothing keeps the old record", 5, new SaveStore(8, 1).transferInt(0));
    }
}
