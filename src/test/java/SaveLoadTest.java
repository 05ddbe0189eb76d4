import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: progress is written to the record store, read back at the next start, and Continue resumes it. */
public class SaveLoadTest {

    /** The one record of the game's store. */
    static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
        assertEquals("the game's one record store", 1, names.length);
        RecordStore store = RecordStore.openRecordStore(names[0], false);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            assertEquals("one save record", 1, e.numRecords());
            return e.nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }

    static int money(byte[] r) {
        return (r[3] & 0xff) << 24 | (r[4] & 0xff) << 16 | (r[5] & 0xff) << 8 | r[6] & 0xff;
    }

    static void waitEnded(GameDriver g) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("the game has ended", -1, g.mode());
    }

    @Test
    public void progressIsSavedAndTheNextRunContinuesIt() throws Exception {
        GameDriver g = GameDriver.start();
        NewGameTest.toMainMenu(g);
        byte[] r = record();
        assertEquals("the sound prompt saved", 191, r.length);
        assertEquals("sound off", 0, r[0]);

        g.choose(8);
        NewGameTest.waitForPlay(g);
        assertEquals("the new game was saved", 10, money(record()));
        // Progress of this run: money (set as if earned) and vibration switched off in the options.
        ((int[]) g.field("costTable"))[0] = 4321;
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(3, 3000);
        g.choose(12);
        g.choose(35);
        assertEquals(Boolean.FALSE, g.field("hintsEnabled"));
        g.press(GameDriver.SOFT_RIGHT);
        g.choose(70);
        g.choose(18);
        g.waitMode(4, 3000);
        g.waitMode(3, 20000);
        for (int i = 0; i < 100 && g.field("menuLayout") != g.field("bgmIndices"); i++) Thread.sleep(100);
        assertTrue("Continue is offered: " + g.menu(), g.menu().contains(9));
        g.choose(15);
        g.choose(22);
        waitEnded(g);
        r = record();
        assertEquals("exit saved the money", 4321, money(r));
        assertEquals("exit saved vibration off", 0, r[1]);
        assertEquals("exit saved the continue flag", 1, r[186]);

        // The next run reads the record at boot: Continue is offered and focused, vibration stays off.
        GameDriver h = g.restart();
        NewGameTest.toMainMenu(h);
        assertEquals(9, h.focused());
        assertEquals(Boolean.FALSE, h.field("hintsEnabled"));
        h.press(GameDriver.FIRE);
        h.waitMode(4, 3000);
        NewGameTest.waitForPlay(h);
        assertEquals("Continue resumes the saved money", 4321, ((int[]) h.field("costTable"))[0]);

        // The phone ends the app (destroyApp): shutdown saves what changed since.
        ((int[]) h.field("costTable"))[0] = 5000;
        org.microemu.MIDletBridge.getMIDletAccess(h.midlet).destroyApp(true);
        assertEquals("shutdown saved", 5000, money(record()));
        assertFalse(h.mode() == 5);
    }
}
