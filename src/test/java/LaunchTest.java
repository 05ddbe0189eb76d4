import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 1 and 2: splash, boot loading, the sound prompt, the title and the main menu. */
public class LaunchTest {

    @Test
    public void startsThroughSoundPromptAndTitleToMainMenu() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        assertEquals(Arrays.asList(4, 3), g.menu());
        g.choose(4);
        g.waitMode(2, 5000);
        assertEquals("sound on sets the sound level", 3, g.intField("frame"));
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        assertTrue(g.menu().toString(), g.menu().containsAll(Arrays.asList(8, 12, 13, 14, 15)));
    }
}
