/*
 * Handles pointer release, a queue of Rect events and the mapping of key codes to bit flags for a
 * Canvas game loop. All state is static and shared: messages holds queued Rect events,
 * currentScreen holds the current event read by peekEvent and takeEvent, and pendingKey, flags2
 * and the nine touched flags record input. addEvent and removeEvent change the queue, and adding
 * an event also drops the current one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameEngine extends Canvas implements IndexTable, Runnable
{
    private static int flags2;
    private static int touchX;
    private static int touchY;

    /**
     * Marks the pointer as up and sets touchX and touchY to -1, the value for no touch point,
     * before the pending key is handled.
     */
    protected final void pointerReleased(int x, int y) {
        pointerUp = true;
        touchX = -1;
        touchY = -1;

        // A pendingKey of 32 is not cleared like other keys: bit 0x20 is set in flags2 and
        // pendingKey goes back to -1.
        if (pendingKey != 32)
            clearKeyState();
        else {
            flags2 |= 0x20;
            pendingKey = -1;
        }
        pointerState = 0;
        dragState = 1;
        System.out.println("Ponter Released");
        // All nine region flags are cleared, so no region still reads as touched after release.
        touchedTopLeft = touchedTop = touchedTopRight = touchedLeft = touchedCenter = touchedRight = touchedBottomLeft = touchedBottom = touchedBottomRight = false;
    }

    /**
     * Appends the event to the end of messages and sets currentScreen to null, so peekEvent and
     * takeEvent return -1 until a current event is set again.
     */
    private static final void addEvent(int type, int x, int y, int w, int h) {
        Rect event = new Rect(type, x, y, w, h);
        messages.addElement(event);
        currentScreen = null;
    }

    private static boolean touchedTopLeft = false;
    private static boolean touchedTop = false;
    private static boolean touchedTopRight = false;
    private static boolean touchedLeft = false;
    private static boolean touchedCenter = false;
    private static boolean touchedRight = false;
    private static boolean touchedBottomLeft = false;
    private static boolean touchedBottom = false;
    private static boolean touchedBottomRight = false;

    // Removes the most recently added event of the given type
    private static final void removeEvent(int type) {
        // Scans from the newest element backwards, so only the most recent matching event is
        // removed. An empty queue starts at -1 and the loop is skipped.
        int index = messages.size() - 1;
        while (index >= 0) {
            Rect event;
            if ((event = (Rect) messages.elementAt(index)).type == type) {
                messages.removeElementAt(index);
                return;
            }
            --index;
        }
    }

    /**
     * Unlike takeEvent, this leaves currentScreen in place, so repeated calls return the same
     * type, or -1 when there is none.
     */
    private static int peekEvent() {
        int event = -1;
        if (currentScreen != null) {
            event = currentScreen.type;
        }
        return event;
    }

    private static Vector messages = new Vector(10);
    private static SpriteSheet bottomLayer;
    static boolean dirty;
    static int stage;
    private static boolean pointerUp;
    private static Rect currentScreen = null;

    /**
     * -1 means no key is pending.
     */
    private static int pendingKey = -1;

    // Returns the current event type and clears it
    private static final int takeEvent()
    {
        int event = -1;
        if (currentScreen != null) {
            event = currentScreen.type;
            currentScreen = null;
        }
        return event;
    }

    private static int scratch[];
    private static byte tileData[][];
    private static int pointerState = -1;
    private static int dragState = -1;


    // Maps a key code to its bit in the key flag mask
    private static final int keyToFlag(int keyCode)
    {
        // Negative key codes are mapped by their absolute value
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // For example, 50 gives 0x0000004, and -50 is first turned into 50 and gives the same bit.
        // Any code with no case returns 0, so OR-ing it into a mask changes nothing.
        switch (keyCode) {
            case 35:
                return 0x0080000;
            case 10:
                return 0x0100000;
            case 42:
                return 0x0040000;
            case -8:
                return 0x0800000;
            case 55:
                return 0x0000080;
            case 56:
                return 0x0000100;
            case 57:
                return 0x0000200;

            case 48:
                return 0x0000001;
            case 49:
                return 0x0000002;
            case 50:
                return 0x0000004;
            case 51:
                return 0x0000008;
            case 52:
                return 0x0000010;
            case 53:
                return 0x0000020;
            case 54:
                return 0x0000040;

            case 11:
                return 0x0200000;
            case 1:
                return 0x0000400;
            case 5:
                return 0x0004000;
            case 6:
                return 0x0010000;
            case 2:
                return 0x0000800;
            case 3:
                return 0x0001000;
            case 4:
                return 0x0002000;
            case 7:
                return 0x0008000;
            case -11:
                return 0x0400000;
            case 255:
                return 0x0020000;
            default:
                return 0;
        }
    }

    /**
     * Sixteen offsets, all of them negative.
     */
    private static int[]  arcStartX = new int[]{-36, -33, -25, -13, -17, -24, -30, -36, -42 ,-38, -30,
            -21, -16, -26, -33,-38 };


}
