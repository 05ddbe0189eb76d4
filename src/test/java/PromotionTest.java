import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 20: the in-game promotion. Offered in the main menu; the screen loads its entries and
 * images; left/right move between the entries, up/down inside a category; back returns to the
 * menu; after the ending credits the prompt (mode 8) opens it again; a chosen entry ends the game
 * and hands its link to the phone.
 */
public class PromotionTest {

    private static Object promo(GameDriver g, String name) throws Exception {
        Field f = g.engine.getClassLoader().loadClass("PromoMenu").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int promoInt(GameDriver g, String name) throws Exception {
        return ((Number) promo(g, name)).intValue();
    }

    /** Waits until the promotion has loaded its steps and is interactive (state 1). */
    private static void waitLoaded(GameDriver g) throws Exception {
        g.waitMode(7, 3000);
        long end = System.currentTimeMillis() + 10000;
        while (promoInt(g, "state") != 1 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(1, promoInt(g, "state"));
        Thread.sleep(300);
    }

    @Test
    public void promotionFromMenuAndAfterTheEndingHandsTheChosenLinkOn() throws Exception {
        final List<String> requests = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (requests) {
                    requests.add(title + " " + text);
                }
            }
        });
        GameDriver g = GameDriver.start();
        g.waitMode(3, 40000);
        g.choose(3);
        g.waitMode(2, 5000);
        g.press(GameDriver.FIRE);
        g.waitMode(3, 5000);
        assertTrue("Promotion offered in the main menu", g.menu().contains(11));

        g.choose(11);
        waitLoaded(g);
        // All seven entries of the JAD, with their images.
        assertEquals(7, promoInt(g, "entryCount"));
        Object[] icons = (Object[]) promo(g, "icons");
        for (Object icon : icons) assertNotNull(icon);
        Object[] thumbnails = (Object[]) promo(g, "thumbnails");
        for (Object thumbnail : thumbnails) assertNotNull(thumbnail);
        assertNotNull(promo(g, "titleImage"));
        assertTrue("the page is painted", g.pixel(120, 100) != 0);
        assertEquals(0, promoInt(g, "selected"));

        // Right and left move between the entries (wrapping); up/down move inside a category.
        g.press(GameDriver.RIGHT);
        assertEquals(1, promoInt(g, "selected"));
        g.press(GameDriver.LEFT);
        g.press(GameDriver.LEFT);
        assertEquals(6, promoInt(g, "selected"));
        g.press(GameDriver.LEFT);
        g.hold(GameDriver.LEFT, 50);
        g.press(GameDriver.RIGHT);
        assertEquals("right at once after left", 5, promoInt(g, "selected"));
        g.press(GameDriver.LEFT);
        assertEquals(4, promoInt(g, "selected"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.DOWN);
        assertEquals(2, promoInt(g, "focusIndex"));
        g.press(GameDriver.UP);
        assertEquals(1, promoInt(g, "focusIndex"));
        g.press('*');
        assertEquals("a key the screen ignores", 1, promoInt(g, "focusIndex"));

        // The story's ending (script op 38) leaves these set: the credits then the prompt follow
        // the next pass through the loading screen, which leaving the promotion starts.
        g.set("isLoaded", true);
        g.set("inMenu", true);
        g.press(GameDriver.SOFT_RIGHT);
        g.waitMode(9, 10000);
        // The credits end with "Next" (left soft) while the ending is shown; back does nothing.
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, g.mode());
        g.press(GameDriver.SOFT_LEFT);
        g.waitMode(8, 3000);
        g.press(GameDriver.SOFT_RIGHT);
        g.press(GameDriver.DOWN);
        assertEquals("the prompt waits for 5", 8, g.mode());
        g.press('5');
        waitLoaded(g);
        assertEquals(0, promoInt(g, "selected"));

        // Choosing the first game ends the game and hands its link on.
        g.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotSame("the game ended", g.midlet, MIDletBridge.getCurrentMIDlet());
        String link = g.midlet.getAppProperty("URL-GANG");
        assertEquals(link, promo(g, "launchUrl"));
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            synchronized (requests) {
                if (requests.toString().contains(link)) break;
            }
            Thread.sleep(50);
        }
        synchronized (requests) {
            assertTrue("the phone is asked to open " + link + ": " + requests, requests.toString().contains(link));
        }
    }
}
