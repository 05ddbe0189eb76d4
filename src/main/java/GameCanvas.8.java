/*
 * Runs a key-memory round on a full-screen canvas. A random sequence of eight digits from 2, 4, 6
 * and 8 is shown one key per second, the player repeats it, and each correct round reveals one
 * more key. initLevel and shuffleSequence set up the round. tick runs a state machine (3 showing,
 * 1 repeating, 2 won) driven by clockMs, keysPressed and hintFlags. paintSteps and paintMarkers
 * draw the revealed keys on the same clock, and paintSteps also plays each key's tone as it first
 * appears. startGame and resetState3 prepare a separate set of tables, counters and a bonus count.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static Random random;
    private static int[] values;
    private static byte[][] tileData;
    static int counter;
    private static long lastTime = System.currentTimeMillis();
    /**
     * Bit mask of keys this frame: bit n is set for digit key n, so key 6 tests 0x40, and bit 0 is
     * the key that skips a step.
     */
    private static int keysPressed;
    static boolean active;
    static Sprite[] sprites = new Sprite[31];
    private static boolean firstFlag = false;
    private static boolean secondFlag = false;
    private static boolean thirdFlag = false;
    private static boolean bool = false;
    private static long deltaTime;
    static long timeStamp = 0L;
    private static boolean firstRun = true;
    /**
     * Index into sequence of the next key the player must press in state 1.
     */
    private static int selectedSlot;
    static int progressBar;
    private static int progressFlash;
    /**
     * Number of keys the player must reach to win, and also the number of slot markers laid out
     * across the screen.
     */
    private static int scrollOffset;
    /**
     * Bits 0x01, 0x02, 0x04 and 0x08 record which one-time hints were already shown; 255 marks
     * every hint as seen.
     */
    private static int hintFlags;
    private static int lastSelection;
    private static int pressedKey;
    private static int keyTimer;
    private static int costLevel;
    /**
     * Key digits to repeat; shuffleSequence writes indices 0 to 7, so it must hold at least eight
     * entries.
     */
    private static byte[] sequence;
    /**
     * Length of the revealed prefix of sequence; paintSteps and tick treat anything below 1 as 1.
     */
    private static int maxReached;
    private static boolean dirtyFlag;
    private static int[] tileX;
    private static int[] tileY;
    private static byte[] dataBlob;
    private static byte[] imageB;
    private static int[] tileFlags;
    private static int activeMarker;
    private static byte difficulty4;
    private static int[] argbTable;
    private static int bonusCount;
    private static int score;
    private static byte moveDirection;
    /**
     * Elapsed milliseconds of the current phase in tick and paintSteps, reset to 0 at each phase
     * change; resetState3 stores wall-clock time in it instead.
     */
    private static long clockMs;
    private static int angle;
    private static int combo;
    private static int state;
    private static String message;
    private static int hitsTaken;
    private static int messageTimer;
    private static boolean itemSelected;
    private static int itemIndex;
    private static int[] itemList;
    private static int tickCounter;
    private static int[] idList;
    private static int[] blobIDs;
    private static int[] gridIDs;
    private static int[] levelIDs;
    static boolean demoMode;
    static int[][] grid;
    static byte difficulty2;
    static Actor currentSprite;
    private static int bonus;
    private static int[] costTable;
    private static int markerIndex;
    static String currentText;
    private static Sprite alternateRenderer;
    public static int dirtyFlags;
    static int selectedIndex;
    static int gameMode;
    private static int bonusCoins;
    static Actor selectedActor;
    /**
     * Hint text on screen; while it is not the empty literal, timing and key handling in tick are
     * paused.
     */
    private static String dialogText3;
    private static int emoteState;
    private static int coinOffset;
    private static byte[] eventData;
    private static int frameIndex;
    
    private static void initLevel()
    {
        progressBar = 50;
        progressFlash = 50;
        selectedSlot = 0;
        
        dialogText3 = "";
        costLevel = 0;
        markerIndex = -1;
        
        // Only selectedIndex 4 clears all hint bits, so each hint then appears once; any other
        // value marks them all as already shown.
        if(selectedIndex == 4)
        {
            hintFlags = 0; // show hints
        }
        else
        {
            hintFlags = 255; // skip hints
        }
        
        shuffleSequence();
        
        stopPlayer(255);
    }
    
    private static void shuffleSequence()
    {
        // This local array shadows the field, which is why the field is written as
        // GameCanvas.sequence below.
        byte[] sequence = new byte[]{4, 6, 8, 2};
        
        // no key three times in a row
        for(int i = 0; i < 8; i++)
        {
            do
            {
                // The draw is repeated while it equals both previous keys, so a run never exceeds
                // two: after 4, 4 another 4 is redrawn.
                GameCanvas.sequence[i] = sequence[randomInRange(0, 4)];
            } while (i >= 2 && GameCanvas.sequence[i] == GameCanvas.sequence[i - 1] && GameCanvas.sequence[i] == GameCanvas.sequence[i - 2]);
        }
        
        maxReached = 1;
        state = 0;
    }
    
    private static void tick()
    {
        if(dirtyFlag)
        { // load sprites and sounds of the board if missing
            // The board sprite is loaded only when missing, because the won branch sets sprites[5]
            // to null. The chunk is taken before clear() so it is read from the freshly loaded
            // "/d".
            if(sprites[5] == null)
            {
                loadResource("/d");
                byte[] chunk = takeChunk(5);
                sprites[5] = new Sprite();
                sprites[5].load(chunk, 0);
                clear();
            }
            
            if(tileData == null || tileData[10] == null)
            {
                loadResource("/n");
                // Sounds 10 to 13 are the key tones, 14 is the skip sound and 15 is the mistake
                // sound, as used below.
                for(int i = 10; i <= 15; i++)
                {
                    loadSound(i);
                }
                clear();
                System.gc();
            }
        }
        dirtyFlag = false;
        
        if(!bool)
        {
            // The phase clock advances only while bool is false.
            clockMs += deltaTime;
        }
        
        if(state == 3)
        { // sequence is being shown
            if((hintFlags & 0x01) == 0x00)
            {
                frameIndex = 0;
                dialogText3 = Sprite.decodeText(getBlobSegment(1, 4));
                hintFlags |= 0x01;
            }
            // While a hint is open, clockMs is held at 0, so the reveal timing starts only after
            // the hint closes.
            if(dialogText3 == "")
            {
                int timeMs = (int)clockMs;
                // The last revealed key, index maxReached-1, appears after 1000+maxReached*1000 ms
                // in paintSteps. This waits one second more: with maxReached 3, the third key
                // shows after 4000 ms and input starts after 5000 ms.
                if(timeMs > 1000 + ((1 > maxReached ? 1 : maxReached) + 1) * 1000)
                {
                    selectedSlot = 0;
                    dirtyFlags |= 0xffff;
                    state = 1;
                }
            }
            else
            {
                clockMs = 0;
            }
        }
        
        if(state == 1)
        { // player repeats the sequence
            if((hintFlags & 0x02) == 0x00)
            {
                frameIndex = 0;
                dialogText3 = Sprite.decodeText(getBlobSegment(1, 5));
                hintFlags |= 0x02;
            }
            
            if(dialogText3 == "")
            {
                // A frame counts as wrong only when the expected key bit and the skip bit are both
                // clear; other keys are then ignored unless one of 2, 4, 6 or 8 is set.
                if((keysPressed & (1 << sequence[selectedSlot])) == 0 && (keysPressed & 1) == 0)
                { // player selected wrong key
                    if((keysPressed & (0x0004 /* #2 */
                                           | 0x0010 /* #4 */
                                           | 0x0040 /* #6 */
                                           | 0x0100 /* #8 */)) != 0)
                    {
                        requestSound(15);
                        
                        int selection = 0;
                        // If several keys are down, the later test wins, so the highest digit is
                        // the one flashed.
                        if((keysPressed & 0x4) != 0) selection = 2;
                        if((keysPressed & 0x10) != 0) selection = 4;
                        if((keysPressed & 0x40) != 0) selection = 6;
                        if((keysPressed & 0x100) != 0) selection = 8;
                        
                        pressedKey = selection;
                        keyTimer = 3;
                        maxReached = 0;
                        
                        if((hintFlags & 0x08) == 0x00)
                        {
                            frameIndex = 0;
                            dialogText3 = Sprite.decodeText(getBlobSegment(1, 7));
                            hintFlags |= 0x08;
                        }
                        
                        // start over with a new sequence
                        shuffleSequence();
                        dirtyFlags |= 1;
                        sprites[5].setDrawMode(1);
                        // Progress drops back to progressFlash, which initLevel sets to 50.
                        progressBar = progressFlash;
                        selectedSlot = 0;
                    }
                }
                else
                { // right key, or the key that skips a step
                    int snd = -1;
                    pressedKey = sequence[selectedSlot];
                    keyTimer = 3;
                    
                    if((keysPressed & 1) != 0)
                    { // skipping a step costs coins
                        // A skip costs 100 times eventData[costLevel] against the coins
                        // costTable[difficulty2]+coinOffset. With an entry of 2, at least 200
                        // coins are needed. If there are fewer, a hint is shown and the method
                        // returns before the step is counted.
                        if(costTable[difficulty2] + coinOffset < 100 * eventData[costLevel])
                        {
                            frameIndex = 0;
                            dialogText3 = Sprite.decodeText(getBlobSegment(0, 208));
                            emoteState = -1;
                            keyTimer = -1;
                            return;
                        }
                        snd = 14;
                        
                        dirtyFlags |= 0xffff;
                        
                        addScore(-100 * eventData[costLevel]);
                        
                        // Each skip moves to the next price until the last entry of eventData,
                        // which then repeats.
                        if(costLevel < (eventData.length - 1))
                        {
                            costLevel++;
                        }
                    }
                    
                    if(snd == -1)
                    {
                        // Tones map as 2→10, 4→11, 8→12 and 6→13; paintSteps uses the same
                        // mapping.
                        int selection = 0;
                        if(sequence[selectedSlot] == 4) selection = 1;
                        if(sequence[selectedSlot] == 8) selection = 2;
                        if(sequence[selectedSlot] == 6) selection = 3;
                        snd = 10 + selection;
                    }
                    requestSound(snd);
                    
                    dirtyFlags |= 4;
                    
                    if((hintFlags & 0x04) == 0x00)
                    {
                        frameIndex = 0;
                        dialogText3 = Sprite.decodeText(getBlobSegment(1, 6));
                        hintFlags |= 0x04;
                    }
                    
                    selectedSlot++;
                    
                    // When the player presses past the revealed prefix, the prefix grows to match,
                    // so that step also ends the round.
                    if(maxReached < selectedSlot)
                    {
                        maxReached = selectedSlot;
                    }
                    
                    if(selectedSlot >= maxReached)
                    { // the shown part is repeated
                        // The bar gains the distance left to 100 divided by the keys still to go
                        // plus one. With bar 50, scrollOffset 8 and selectedSlot 3: 50/6=8, giving
                        // 58. On the final key the divisor is 1, so it reaches 100.
                        if((progressBar += (100 - progressBar) / ((scrollOffset - selectedSlot) + 1)) > 100)
                        {
                            progressBar = 100;
                        }
                        
                        dirtyFlags |= 0xffff;
                        
                        if(selectedSlot >= scrollOffset)
                        { // whole sequence done
                            // In game mode 5, an actor with flag 0x800 always finishes with a full
                            // bar.
                            if(currentSprite != null && gameMode == 5 && (currentSprite.flags & 0x800) != 0)
                            {
                                progressBar = 100;
                            }
                            clockMs = 0;
                            state = 2;
                        }
                        else
                        {
                            maxReached++;
                            clockMs = 0;
                            // Resetting lastSelection to -1 makes paintSteps replay the tones from
                            // the first key during the next reveal.
                            lastSelection = -1;
                            state = 3;
                        }
                    }
                }
            }
        }
        
        // The win is handled one second after the final key, so its tone and the full bar are seen
        // first.
        if(state == 2 && (int)clockMs > 1000)
        { // won
            addMessage(Sprite.decodeText(getBlobSegment(0, 379)), 1, true);
            
            if(difficulty2 == 0 && currentSprite != null)
            {
                // The reward goes to bonus when no index is selected (negative) and to bonusCoins
                // otherwise, and only at difficulty2 0 with an actor present.
                if(selectedIndex < 0)
                {
                    bonus++;
                }
                else
                {
                    bonusCoins++;
                }
                
                currentSprite.flags &= ~0x20000;
                currentSprite = null;
            }
            
            if(selectedActor != null && (selectedActor.flags & 0x8000000) != 0)
            {
                selectedActor.setAnimation(selectedActor.animations[7], selectedActor.flip);
            }
            
            handleCommand(19);
            
            // Dropping the sprite and the sounds 10 to 15 means the next tick with dirtyFlag set
            // loads them again.
            sprites[5] = null;
            
            for(int i = 10; i <= 15; i++)
            {
                unloadSound(i);
            }
        }
        
        // Keys in mask 0x408000 open the menu, but only while the player is repeating and no hint
        // is up. Demo mode picks levelIDs instead of gridIDs.
        if((keysPressed & 0x408000) != 0 && state == 1 && dialogText3 == "")
        { // open the menu
            setLayout(blobIDs, demoMode ? levelIDs : gridIDs);
            setMode(3);
        }
    }
    
    private static void paintSteps(Graphics ig)
    {
        int timeMs = (int)clockMs;
        // Slots are 19 pixels wide with 2-pixel gaps, a pitch of 21, centred in 240 pixels. For
        // scrollOffset 8: 8*19+2*7=166, so x=(240-166)>>1=37 and the first slot centre is 46.
        int x = (240 - ((scrollOffset * 19) + (2 * (scrollOffset - 1)))) >> 1;
        
        for(int index = 0; index < (1 > maxReached ? 1 : maxReached); index++)
        {
            // Slot markers appear after 500 ms and are drawn once per call, tied to index 0.
            if(index == 0 && timeMs > 500)
            {
                paintMarkers();
            }
            // Key index i appears after 1000+(i+1)*1000 ms, so the first key shows at 2000 ms and
            // each next key one second later.
            if(timeMs > 1000 + ((index + 1) * 1000))
            { // show one more key every second
                paintSprite(ig, x + (index * 21) + 9, 286, sequence[index], 1, false);
                // Sound and the key flash fire from painting, once per index as tracked by
                // lastSelection, so they depend on repaints happening during the reveal.
                if(index > lastSelection)
                {
                    stopPlayer(2);
                    int selection = 0;
                    if(sequence[index] == 4) selection = 1;
                    if(sequence[index] == 8) selection = 2;
                    if(sequence[index] == 6) selection = 3;
                    requestSound(10 + selection);
                    
                    lastSelection = index;
                    pressedKey = sequence[index];
                    keyTimer = 3;
                }
            }
        }
    }
    
    private static void paintMarkers()
    {
        int x = (240 - ((scrollOffset * 19) + (2 * (scrollOffset - 1)))) >> 1;
        
        for(int index = 0; index < scrollOffset; index++)
        {
            int curAnim = 19;
            // Ends use frames 18 and 20 and middles use 19. With a single slot, frame 20 wins
            // because it is checked last.
            if(index == 0) curAnim = 18;
            if(index == (scrollOffset - 1)) curAnim = 20;
            sprites[5].drawFrame(curAnim, x + (index * 21) + 9, 286, 0);
        }
    }
    
    private static void paintSprite(Graphics ig, int x, int y, int frame, int mode, boolean big)
    {
        // Modes 0, 1 and any unknown value map to draw mode 3, except that mode 1 with a small 2,
        // 4, 6 or 8 key uses draw mode 2. Mode 2 always uses draw mode 2.
        switch(mode)
        {
            default:
            case 0:
                mode = 3;
                break;
                
            case 1:
                mode = 3;
                switch(frame)
                {
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        if(big)
                            mode = 3;
                        else
                            mode = 2;
                        break;
                }
                break;
                
            case 2:
                mode = 2;
                break;
        }
        
        sprites[5].setDrawMode(mode);
        
        // Large keys draw the frame plus an overlay frame 21+frame. Small keys draw frame 9+frame
        // and are skipped when frame is negative.
        if(big)
        {
            sprites[5].drawFrame(frame, x - 25, y - 25, 0);
            sprites[5].drawFrame(21 + frame, x, y - 5, 0);
        }
        else if(frame >= 0)
        {
            sprites[5].drawFrame(9 + frame, x - 9, y - 9, 0);
        }
        
        // The draw mode is set back to 0 so later draws of sprites[5] are not affected.
        sprites[5].setDrawMode(0);
    }
    
    private static void paintImage(Graphics ig, int x, int y, byte[] data_)
    {
        // ig and x are ignored, and the text is always placed at horizontal 120, half of the
        // 240-pixel width used elsewhere.
        alternateRenderer.drawText(data_, 120, y, 3);
    }
    
    private static int randomStep()
    {
        int level = itemIndex;
        // Any difficulty4 of 1 or more forces the level-1 rule whatever itemIndex is.
        if(difficulty4 >= 1)
        {
            level = 1;
        }
        
        switch(level)
        {
            // Levels 0 and 1 always give odd values, 3+2k and 1+2k; other levels return the draw
            // unchanged.
            case 0: level = 3 + 2 * randomInRange(0, 2); break;
            case 1: level = 1 + 2 * randomInRange(0, 4); break;
            default: level = randomInRange(0, 8); break;
        }
        
        return level;
    }
    
    private static void resetState3()
    {
        if(itemSelected)
        {
            // With items selected, the count follows itemIndex; otherwise the last entry of
            // itemList is used.
            bonusCount = itemList[itemIndex];
        }
        else
        {
            bonusCount = itemList[itemList.length - 1];
        }
        
        // make labels opaque
        for(int i = 0; i < 10; i++)
        {
            // The colour bits are kept and the alpha is forced to fully opaque.
            argbTable[i] = (argbTable[i] & 0x00FFFFFF) | 0xFF000000;
        }
        
        state = 1;
        dirtyFlags = 0xFFFF;
        for(int i = 0; i < tileFlags.length; i++)
        {
            // Every tile starts from the same flag value.
            tileFlags[i] = 33554176;
        }
        score = 0;
        
        clockMs = System.currentTimeMillis();
        combo = 0;
        angle = 360;
        
        difficulty4 = 0;
        activeMarker = 255;
        moveDirection = -1;
        message = "";
        hitsTaken = 0;
        messageTimer = 0;
        tickCounter = 0;
        
        // state is set to 1 above and then to 6 here, so 6 is the value that remains.
        state = 6;
        
        stopPlayer(255);
    }
    
    private static void startGame(boolean items)
    {
        itemSelected = items;
        
        loadResource("/o");
        
        // The chunk is taken before clear() so it comes from the freshly loaded "/o".
        setLevelData(2, takeChunk(40), null);
        clear();
        
        dataBlob = getBlobSegment(2, 72);
        imageB = getBlobSegment(2, 73);
        
        // Both arrays are allocated before resetState3, which writes to them without checking.
        tileFlags = new int[196];
        argbTable = new int[10];
        
        itemIndex = 0;
        
        resetState3();
    }
}
