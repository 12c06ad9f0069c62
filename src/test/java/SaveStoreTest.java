import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SaveStoreTest {
    @Test
    public void aStoreWithoutExactlyTwoRecordsIsIgnoredAtTheStart() throws Exception {
        GameHarness.toMenu(false);
        // A save of phase 1 in record 2, and a third record.
        byte[] save = new byte[7268];
        save[1] = 1;
        RecordStore store = RecordStore.openRecordStore("MM2", true);
        store.addRecord(new byte[1600], 0, 1600);
        store.addRecord(save, 0, save.length);
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        // Exit from the menu, then start again.
        Vector calls = InGame.hostCalls();
        GameHarness.menuTo(1003);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.UP);
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        assertEquals("[notifyDestroyed]", GameHarness.waitDestroyed(calls));
        GameHarness.restart(Restarted.class);
    }

    /** Runs in the MIDlet started again: no save was read, the menu starts on New game. */
    public static class Restarted implements Runnable {
        public void run() {
            try {
                GameHarness.toMenu(false);
                // Had the save been read, saveBuffer[1] would be 1. It stays -1.
                assertEquals(-1, GameWorld.saveBuffer[1]);
                // After a read save, the cursor would start on 1 (Continue).
                assertEquals(0, GameWorld.cursor);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
