/*
 * Runs the game's per-frame logic and overlays on a full-screen canvas, keeping all state in
 * static fields that the methods share instead of passing parameters. Pickups change a per-profile
 * weapon stock packed as reserve and loaded counts, which cycleWeapon and refillWeapons then keep
 * consistent. checkCompletion tests the current objective on each call and hands control to
 * runScript or a layout when it is met. renderFrame draws whichever overlay is active (countdown,
 * scrolling message, dialog box or two-choice prompt) and reports whether it took over the frame.
 * Input arrives as two key bit sets, keysHeld and keyState, both tested with masks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static Random random;
    private static int[] lookupTable;
    static int sharedCounter;
    private static byte[] stageValues = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
            60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player player;
    private static long soundStartTime = 0L;
    private static int pendingSound = -1;
    private static long startTime = System.currentTimeMillis();
    /**
     * Bit set of held keys; getInputDirection and objective 37 test it with masks, and several
     * masks combine two bits so two keys share one meaning.
     */
    private static int keysHeld;
    /**
     * Key bit set read by renderFrame to advance, skip or answer overlays; resetKeys is called
     * after some of these reactions.
     */
    private static int keyState;
    private static Sprite viewport;
    private static Sprite backdrop;
    static boolean enabled;
    /**
     * Indexed by id; renderFrame draws portrait cells from slot 8 and an animated frame from slot
     * dialog.
     */
    static Sprite[] sprites = new Sprite[31];
    /**
     * Progress of the dialog and prompt boxes in renderFrame: 1 or less means none, 2 to 3 a thin
     * line, 4 to 7 a growing box, 8 fully open, and above 8 lets the keys act instead of just
     * snapping the box open; cutscenes use 32 and 63.
     */
    static int fieldCount;
    static int frameStep;
    private static int tickCount;
    private static long lastTickTime = 0L;
    private static Graphics bufferGraphics;
    private static boolean paused = false;
    static Graphics screenGraphics = null;
    private static boolean repaintRequested = false;
    static long animTick2 = 0L;
    private static long lastFrameTime = 0L;
    private static int[] indexOrder = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    private static Image bufferImage;
    static int progress;
    private static byte[] byteData;
    private static int[] intData;
    private static byte[] byteBuffer;
    private static int[] intBuffer;
    private static byte byteValue;
    private static int[] intValues;
    private static int stage;
    private static int[] intList;
    private static int[] endCardX;
    private static int[] endCardY;
    private static int[] goalLayoutX;
    private static int[] goalLayoutY;
    private static int[] successLayoutY;
    private static int[] successLayoutX;
    private static Sprite infoPanel;
    static byte[][] sequences;
    private static String[] texts;
    static Actor hero;
    /**
     * Indexed [profileIndex][slot]; slots 1 to 4 hold packed counts with the reserve in the upper
     * 16 bits and the loaded ammo in the lower 16, and slot 0 is zeroed by cycleWeapon.
     */
    static int[][] weaponStock;
    static short shownHealth;
    static byte profileIndex;
    static int powerLevel;
    private static int powerValue;
    private static int[] profileScores;
    static boolean autoSwitchWeapon;
    static boolean ammoRefilled;
    private static int[] powerValues;
    /**
     * Per slot; a refill loads exactly this many rounds, and the first pickup of an empty weapon
     * loads one clip of this size.
     */
    private static byte[] clipSizes;
    /**
     * Frame counter of the scrolling message in renderFrame; when it is 0 or more it also picks
     * the portrait cell drawn beside an open dialog.
     */
    private static int messageTick;
    private static int portraitSide;
    private static int offsetY;
    static String lastMessage;
    /**
     * Wrap positions of lastMessage, rebuilt only when the shown message changes.
     */
    private static short[] lineBreaks;
    private static Sprite battlePanel;
    static Sprite textRenderer;
    /**
     * Bits asking for redraws: 2 after health changes, 4 after weapon changes, 0x10 after power
     * changes, and -1 for everything.
     */
    public static int redrawFlags;
    /**
     * Indexed by objectiveTarget; objective 35 is met when either this or foundFlags holds 1
     * there.
     */
    static byte[] collectedFlags;
    private static byte[] foundFlags;
    /**
     * Flat pairs; pickup type 7 adds to the second entry of a randomly chosen pair.
     */
    private static short[] statPairs;
    static int categoryId;
    private static int missionStep;
    static int objectiveType;
    private static int objectiveTarget;
    /**
     * The zone corner is in the same units as actor positions, while zoneWidth and zoneHeight are
     * shifted left by 8 before use, so a width of 2 spans 512 position units.
     */
    private static int zoneX;
    private static int zoneY;
    private static int zoneWidth;
    private static int zoneHeight;
    /**
     * Copy of the zone taken in objective 17 after prepareNextZone and before showNextZone.
     */
    private static int savedZoneX;
    private static int savedZoneY;
    private static int savedZoneWidth;
    private static int savedZoneHeight;
    static boolean missionComplete;
    static boolean loadPending;
    static boolean scrollingMessage;
    /**
     * sequences[sequenceIndex] is walked two bytes per reached zone, sequencePos being the offset
     * already passed; a sequenceLimit above sequencePos, or equal to 127, makes a finished run
     * show the success layout instead of calling runScript.
     */
    private static int sequenceIndex;
    private static byte sequencePos;
    private static byte sequenceLimit;
    /**
     * Indexed like actors; objective 17 stores the hero's sequencePos here.
     */
    static byte[] actorProgress;
    static Actor[] actors;
    /**
     * Countdown lowered by 125 per frame in renderFrame and shown divided by 1000: 4000 starts the
     * end countdown, values under 2000 end objective 37, 5000 holds a cutscene still, and -1 ends
     * it.
     */
    private static int fadeTimer;
    private static int markerId;
    private static String caption;
    private static int collectedCount;
    static Actor targetActor;
    /**
     * Text of the message being shown, or "" when none.
     */
    private static String resourcePath;
    private static int messageLine;
    /**
     * Sprite slot animated inside an open dialog, -1 for none.
     */
    private static int dialog;
    private static int anim2;
    /**
     * The four prompt strings are "" when no prompt is shown; renderFrame opens the prompt
     * whenever promptTitle is non-empty.
     */
    private static String promptHeader;
    private static String promptTitle;
    private static String promptConfirm;
    private static String promptCancel;
    /**
     * Copied into categoryId when the first prompt option is confirmed.
     */
    private static int endLevelCheck;
    /**
     * Which prompt option is highlighted: true marks the one at y 168, false the one at y 186.
     */
    private static boolean menuToggle;
    private static int objectiveCount;
    private static int scoreBonus;
    /**
     * Nonzero during cutscenes, which stops objective checks and message overlays; its sign
     * decides what the skip keys do.
     */
    private static int cutsceneMode;
    private static int failReason;
    /**
     * Objective parameter with per-type sentinels: -1 ends objectives 6 and 29, and objective 37
     * uses 0 and 1 as its two phases.
     */
    static int goalValue;
    static int screenWidth;
    static int screenHeight;
    /**
     * Heads of linked actor lists walked through next; list 2 is scanned by objectives 1 and 27.
     */
    static Actor[] actorLists;
    private static int powerBonus;
    /**
     * Indexed by powerLevel to give powerBonus, as powerValues gives powerValue.
     */
    private static byte[] powerBonuses;
    static int[] extraValues;
    /**
     * Graphics that objective 37 reads back and redraws in grey.
     */
    private static Graphics backGraphics;
    private static int stateTimer;
    private static int gameMode;

    /**
     * Applies a pickup of the given type and amount, then shows its text; type 4 does nothing, and
     * type 6 shows its own amount message and returns before the shared one.
     */
    static void applyPickup(int type, int amount) {
        if (type == 4) {
            return;
        }
        // The text for type t comes from blob segment 81 + t - 1, so type 1 uses 81 and type 10
        // uses 90.
        String text = Sprite.decodeText(getBlobSegment(0, 81 + (type - 1)));
        switch (type) {
            case 1:
            case 2:
            case 3:
                {
                    requestSound(24);
                    // Types 1 to 3 map to weapon slots 1 to 3; type 1 leaves the stock as it is
                    // and only plays the sound, may switch weapon and asks for a redraw.
                    int slot = 1 + (type - 1);
                    int stock = weaponStock[profileIndex][slot];
                    int added = amount;
                    if (type != 1) {
                        // upper 16 bits hold the reserve, lower 16 bits the loaded ammo
                        int updated;
                        if (stock == 0) {
                            // Shift binds tighter than |, so this is ((added - 1) << 16) | clip
                            // size: one clip of the pickup is loaded and the rest goes to reserve,
                            // e.g. amount 3 with a clip size of 8 gives reserve 2, loaded 8.
                            updated = added - 1 << 16 | clipSizes[slot];
                            // If the hero already holds this empty weapon, ammoRefilled records
                            // that it just got ammunition.
                            if (slot == hero.attributes[3]) {
                                ammoRefilled = true;
                            }
                        } else {
                            int reserve;
                            int total = (reserve = stock >> 16) + added;
                            int loaded;
                            // Loaded ammo is kept and the reserve is capped at 4095: reserve 4090
                            // plus 10 gives 4095, not 4100.
                            updated = (loaded = stock & 0xffff) + ((total > 4095 ? 4095 : total) << 16);
                        }
                        weaponStock[profileIndex][slot] = updated;
                    }
                    // Only switches up to a higher slot, and never past slot 4.
                    if (autoSwitchWeapon && hero.attributes[3] < slot && slot <= 4) {
                        hero.attributes[3] = (byte) slot;
                    }
                    redrawFlags |= 4;
                    break;
                }
            case 6:
                requestSound(26);
                addReward(amount);
                showMessage(new StringBuffer().append(formatAmount(amount)).append(" ").append(Sprite.decodeText(getBlobSegment(0, 86))).toString(), 1, false);
                return;
            case 7:
                {
                    // Only the second entry of a pair is raised, by a random bonus.
                    int statIndex = randomRange(0, 7);
                    int bonus = randomRange(1, 16);
                    statPairs[(statIndex << 1) + 1] += bonus;
                    break;
                }
            case 8:
                requestSound(16);
                // Dropping below level 1 clamps to 0 with no power value and no message; otherwise
                // the value for the new level is taken from powerValues.
                powerLevel--;
                redrawFlags |= 0x10;
                if (powerLevel <= 0) {
                    powerValue = 0;
                    powerLevel = 0;
                } else {
                    powerValue = powerValues[powerLevel];
                    showMessage(new StringBuffer().append(Sprite.decodeText(getBlobSegment(0, 92))).append(" -").toString(), 1, true);
                }
                // Runs in both branches so the bonus always matches the new level, including level
                // 0.
                powerBonus = powerBonuses[powerLevel];
                break;
            case 9:
                // Only an active objective 36 counts these; the count is appended to the text as
                // "n / target", and checkCompletion compares it with objectiveTarget.
                if (objectiveType == 36) {
                    collectedCount++;
                    text = new StringBuffer().append(text).append("\n").append(collectedCount).append(" / ").append(objectiveTarget).toString();
                }
                break;
            case 10:
                requestSound(23);
                // Restores current health to the value in health[1] and mirrors it in shownHealth
                // for drawing.
                hero.health[0] = hero.health[1];
                shownHealth = hero.health[0];
                redrawFlags |= 2;
                break;
            default:
                break;
        }
        // Every type but 4 and 6 reaches this shared message.
        showMessage(text, 1, true);
    }

    /**
     * Turns held keys into one of eight even codes from 0 to 14, or -1 when none matches or the
     * hero's attributes[6] is 5. The masks are tested in a fixed order and the first match wins,
     * so holding keys from two groups returns the earlier code, e.g. bits 0x40 and 0x10 together
     * give 0, not 8.
     */
    private static int getInputDirection() {
        if (hero.attributes[6] == 5) {
            return -1;
        }
        if ((keysHeld & 0x2040) != 0) {
            return 0;
        }
        if ((keysHeld & 0x1010) != 0) {
            return 8;
        }
        if ((keysHeld & 0x404) != 0) {
            return 4;
        }
        if ((keysHeld & 0x900) != 0) {
            return 12;
        }
        if ((keysHeld & 8) != 0) {
            return 2;
        }
        if ((keysHeld & 2) != 0) {
            return 6;
        }
        if ((keysHeld & 0x80) != 0) {
            return 10;
        }
        if ((keysHeld & 0x200) != 0) {
            return 14;
        }
        return -1;
    }

    /**
     * Checks the current objective once per call and returns missionComplete; nothing is checked
     * while categoryId is negative, and the objective test is skipped during a cutscene though
     * missionComplete is still reported. When a case sets done to 1, the matching script or layout
     * runs below.
     */
    private static boolean checkCompletion() {
        if (categoryId >= 0) {
            if (cutsceneMode == 0) {
                int done;
                // break evaluate keeps the done value set by a case, while a plain break out of
                // the switch, or break objectives, falls through to the line that sets done to 0.
                evaluate: {
                    objectives: switch (objectiveType) {
                        case 1:
                            // Met when list 2 holds no actor with bit 0x800 set and 0x1000 clear;
                            // a single such actor, or canCheckObjective returning false, leaves
                            // done at 0.
                            if (canCheckObjective()) {
                                Actor actor = actorLists[2];
                                while (true) {
                                    if (actor == null) {
                                        done = 1;
                                        break evaluate;
                                    }
                                    if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
                                        break;
                                    }
                                    actor = actor.next;
                                }
                            }
                            break;
                        case 2:
                            // Met when the target has flag 0x4000000 and a value above 2000;
                            // markerId -1 then clears the marker.
                            if (canCheckObjective() && targetActor != null && (targetActor.flags & 0x4000000) != 0 && targetActor.value > 2000) {
                                markerId = -1;
                                done = 1;
                                break evaluate;
                            }
                            done = 0;
                            break evaluate;
                        case 4:
                            // Met when the hero is inside the zone, with the size scaled as noted
                            // at zoneX.
                            done = canCheckObjective() && hero.isInside(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8)) ? 1 : 0;
                            break evaluate;
                        case 5:
                            // While the target lives, done only when progress is exactly 100; a
                            // missing or dead target fails the mission instead.
                            if (targetActor != null && targetActor.health[0] > 0) {
                                done = progress == 100 ? 1 : 0;
                                break evaluate;
                            }
                            failMission();
                            break;
                        case 6:
                            // With the target alive and the score plus scoreBonus at least
                            // goalValue, the objective ends only once goalValue is -1; otherwise
                            // the mission fails, with failReason 208 when the score fell short.
                            if (targetActor != null && targetActor.health[0] > 0 && profileScores[profileIndex] + scoreBonus >= goalValue) {
                                done = goalValue == -1 ? 1 : 0;
                                break evaluate;
                            }
                            if (profileScores[profileIndex] + scoreBonus < goalValue) {
                                failReason = 208;
                            }
                            failMission();
                            break;
                        case 7:
                            done = stage == 2 ? 1 : 0;
                            break evaluate;
                        case 8:
                        case 9:
                            // Met once targetActor has been cleared to null.
                            done = canCheckObjective() && targetActor == null ? 1 : 0;
                            break evaluate;
                        case 11:
                            {
                                int inside;
                                // Reaching the zone also puts the hero in state 2 and sets flags
                                // 0xc0804 and a timer of 100 in the same call it is reported done.
                                if ((inside = canCheckObjective() && hero.isInside(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8)) ? 1 : 0) != 0) {
                                    Actor reached = hero;
                                    hero.setState(2, null);
                                    reached.flags |= 0xc0804;
                                    reached.timer = 100;
                                }
                                done = inside;
                                break evaluate;
                            }
                        case 13:
                            // targetActor must not be null here. Met when the target has no
                            // sequence (attributes[2] is -1) or attributes[18] has reached that
                            // sequence's length, and canCheckObjective allows it; marker and
                            // caption are then cleared.
                            if (targetActor.attributes[2] != -1 && targetActor.attributes[18] < sequences[targetActor.attributes[2]].length || !canCheckObjective()) {
                                done = 0;
                                break evaluate;
                            }
                            markerId = -1;
                            caption = "";
                            done = 1;
                            break evaluate;
                        case 17:
                            // Each zone reached advances sequencePos by 2; once it reaches the
                            // sequence length the objective is met.
                            if (sequencePos >= sequences[sequenceIndex].length) {
                                done = 1;
                                break evaluate;
                            }
                            if (hero.isInside(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8))) {
                                sequencePos += 2;
                                int actorIndex;
                                // The hero must be present in actors; the search has no other
                                // stop.
                                for (actorIndex = 0; actors[actorIndex] != hero; actorIndex++) {}
                                actorProgress[actorIndex] = sequencePos;
                                if (sequencePos >= sequences[sequenceIndex].length) {
                                    done = 1;
                                    break evaluate;
                                }
                                // The zone values left by prepareNextZone are saved before
                                // showNextZone runs.
                                prepareNextZone();
                                showMessage(Sprite.decodeText(getBlobSegment(0, 142)), 1, true);
                                savedZoneX = zoneX;
                                savedZoneY = zoneY;
                                savedZoneWidth = zoneWidth;
                                savedZoneHeight = zoneHeight;
                                showNextZone();
                            }
                            done = 0;
                            break evaluate;
                        case 22:
                            // First drives the hero's offset toward 0 by 128 per call, calling
                            // onStopped when it hits 0; if attributes[0] is 4, changeState(0) is
                            // used instead of the step. Then hero.update runs each call until
                            // isSequenceFinished, which unpauses and asks for a full redraw.
                            if (hero.getOffset() != 0) {
                                if (hero.attributes[0] == 4) {
                                    hero.changeState(0);
                                } else if (hero.getOffset() > 0) {
                                    hero.decreaseOffset(128);
                                } else {
                                    hero.increaseOffset(128);
                                }
                                if (hero.getOffset() == 0) {
                                    onStopped();
                                }
                                done = 0;
                                break evaluate;
                            }
                            hero.update();
                            if (isSequenceFinished()) {
                                missionComplete = false;
                                paused = false;
                                redrawFlags = -1;
                                done = 1;
                                break evaluate;
                            }
                            done = 0;
                            break evaluate;
                        case 27:
                            // Same test as objective 1 but without canCheckObjective; break
                            // objectives reaches the done = 0 line.
                            for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
                                    break objectives;
                                }
                            }
                            done = 1;
                            break evaluate;
                        case 29:
                            // The offset is nudged by 128 on every call, upward when it is 0 or
                            // negative; the objective ends when goalValue becomes -1, after
                            // objectiveCount is committed.
                            if (hero.getOffset() > 0) {
                                hero.decreaseOffset(128);
                            } else {
                                hero.increaseOffset(128);
                            }
                            if (goalValue == -1) {
                                commitCount(objectiveCount);
                                done = 1;
                                break evaluate;
                            }
                            done = 0;
                            break evaluate;
                        case 33:
                            if (canCheckObjective() && hero.isInside(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8))) {
                                // An objectiveTarget of -1 ends the objective on arrival; any
                                // other value shows the goal layout and switches to mode 3 on each
                                // call while the hero is inside, leaving done at 0.
                                if (objectiveTarget == -1) {
                                    done = 1;
                                    break evaluate;
                                }
                                setLayout(goalLayoutX, goalLayoutY);
                                setMode(3);
                            }
                            break;
                        case 34:
                            done = objectiveCount >= goalValue ? 1 : 0;
                            break evaluate;
                        case 35:
                            // && binds tighter than ||, and categoryId is already 0 or more here,
                            // so this is met when either flag array holds 1 at objectiveTarget.
                            done = categoryId >= 0 && foundFlags[objectiveTarget] == 1 || collectedFlags[objectiveTarget] == 1 ? 1 : 0;
                            break evaluate;
                        case 36:
                            done = collectedCount >= objectiveTarget ? 1 : 0;
                            break evaluate;
                        case 37:
                            // Phase 0 waits for a key in mask 0x4020 while the target is ready and
                            // has flag 0x20000; it then moves to phase 1 with fadeTimer at 4000
                            // and greys the screen once.
                            if (goalValue == 0 && (keysHeld & 0x4020) != 0 && isActorReady(targetActor) && (targetActor.flags & 0x20000) != 0) {
                                requestSound(25);
                                goalValue = 1;
                                fadeTimer = 4000;
                                // grab the screen and turn it to grey
                                short[] pixels = new short[screenWidth * screenHeight];
                                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(backGraphics);
                                backGraphics.setClip(0, 0, 240, 320);
                                directGraphics.getPixels(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, 4444);
                                for (int index = 0; index < screenWidth * screenHeight; index++) {
                                    // Pixels are read as 16-bit 4444 values; the three low nibbles
                                    // are averaged and written back to all three with the top
                                    // nibble set to F, e.g. nibbles 2, 10 and 8 average to 6 and
                                    // give 0xF666.
                                    int grey = ((pixels[index] & 0xf) + (pixels[index] >> 4 & 0xf) + (pixels[index] >> 8 & 0xf)) / 3;
                                    pixels[index] = (short) (grey + (grey << 4) + (grey << 8) + 61440);
                                }
                                directGraphics.drawPixels(pixels, false, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 4444);
                            }
                            // Phase 1 ends once fadeTimer, lowered elsewhere, drops below 2000;
                            // the timer is then zeroed.
                            if (goalValue == 1 && fadeTimer < 2000) {
                                fadeTimer = 0;
                                done = 1;
                                break evaluate;
                            }
                            done = 0;
                            break evaluate;
                        default:
                            break;
                    }
                    done = 0;
                }
                if (done != 0) {
                    // Reached only on completion: objective 4 adds a message, objective 17 shows
                    // the success layout under the sequenceLimit rule, and every other case calls
                    // runScript.
                    if (objectiveType == 4) {
                        showMessage(Sprite.decodeText(getBlobSegment(0, 142)), 1, true);
                    }
                    if (objectiveType == 17 && (sequenceLimit > sequencePos || sequenceLimit == 127)) {
                        setLayout(successLayoutX, successLayoutY);
                        setMode(3);
                    } else {
                        runScript();
                    }
                }
            }
            if (missionComplete) {
                return true;
            }
        }
        return false;
    }

    // moves one reserve clip into every emptied weapon slot
    public static void refillWeapons() {
        for (int slot = 1; slot < 5; slot++) {
            int stock;
            // Only slots with no loaded ammo and a nonzero reserve change; slot 0 is never
            // touched.
            if (((stock = weaponStock[profileIndex][slot]) & 0xffff) == 0 && (stock & ~0xffff) != 0) {
                int reduced;
                int reserve;
                // Subtracting 65536 takes one from the reserve, the mask drops the loaded part and
                // the clip size becomes the new loaded count, e.g. reserve 3 with clip 8 turns
                // 0x30000 into 0x20008.
                int refilled = (reserve = (reduced = stock - 65536) & ~0xffff) + clipSizes[slot];
                weaponStock[profileIndex][slot] = refilled;
            }
        }
    }

    private static boolean cycleWeapon(int step) {
        // Clearing slot 0 makes the search below always skip it.
        weaponStock[profileIndex][0] = 0;
        byte previous = hero.attributes[3];
        // Steps through slots modulo 5, so with step 1 slot 4 wraps to 0, until a slot with
        // positive stock is found or the loop is back at the start.
        do {
            hero.attributes[3] += step;
            hero.attributes[3] %= 5;
        } while (weaponStock[profileIndex][hero.attributes[3]] <= 0 && previous != hero.attributes[3]);
        redrawFlags |= 4;
        // When no other slot had stock the hero falls back to slot 1.
        if (hero.attributes[3] == previous) {
            hero.attributes[3] = 1;
        }
        // Choosing slot 4 clears flag bits 0x18 on the hero.
        if (hero.attributes[3] == 4) {
            hero.flags &= ~0x18;
        }
        // A newly chosen weapon with an empty clip is loaded from reserve at once; the method
        // always returns false.
        refillWeapons();
        return false;
    }

    private static boolean renderFrame() {
        // Returns true when an overlay takes over the frame, false when the normal scene should
        // still be shown. The end countdown runs while fadeTimer is positive: from 4000 up it only
        // ticks, and below 4000 it shows whole seconds, e.g. 3875 shows 3, so at 125 per frame
        // each number stays for eight frames.
        if (loadPending && cutsceneMode == 0 && fadeTimer > 0) {
            if (fadeTimer < 4000) {
                battlePanel.drawString(new StringBuffer().append("").append(fadeTimer / 1000).toString(), 120, 160, 3);
                fadeTimer -= 125;
                // A key in mask 0x408000 or a pending repaint request skips the countdown to the
                // end card.
                if ((keyState & 0x408000) != 0 || repaintRequested) {
                    stopPlayer(255);
                    setLayout(endCardX, endCardY);
                    setMode(3);
                }
                return true;
            }
            fadeTimer -= 125;
        }
        int clipLeft = 0;
        // The clip is the viewport limited to the 240 by 320 screen, with its top never above 0.
        int clipTop = 0 > Sprite.viewTop ? 0 : Sprite.viewTop;
        int clipRight = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
        int clipBottom = 320 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 320;
        screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        if (resourcePath != "" && cutsceneMode == 0) {
            byte[] textBytes = Sprite.encodeText(resourcePath);
            // The text is re-wrapped only when resourcePath is a different string object from
            // lastMessage, so each message is wrapped once.
            if (lastMessage != resourcePath) {
                lastMessage = resourcePath;
                Sprite.wrapMode = 4;
                short[] wrapped;
                lineBreaks = new short[(wrapped = battlePanel.wrapText(textBytes, 236, 320)).length];
                for (int index = 0; index < wrapped.length; index++) {
                    lineBreaks[index] = wrapped[index];
                }
            }
            if (scrollingMessage) {
                // Slides in from 60 pixels down over ticks 0 to 19 (tick 10 sits at 30), holds
                // until tick 100, then slides out 3 pixels a tick while updateMenuState allows it;
                // if not, the tick goes back to 20 to keep holding. After tick 120 the message is
                // cleared.
                offsetY = 0;
                if (messageTick < 20) {
                    offsetY = 60 - 3 * messageTick;
                } else if (messageTick > 100) {
                    if (updateMenuState(false, true)) {
                        offsetY = (messageTick - 100) * 3;
                    } else {
                        messageTick = 20;
                    }
                }
                if (messageTick > 120) {
                    resourcePath = "";
                    messageLine = 0;
                    messageTick = 0;
                }
                int left = 0;
                int top = 0 > Sprite.viewTop ? 0 : Sprite.viewTop;
                int right = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
                int bottom = 294 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 294;
                screenGraphics.setClip(0, top, right, bottom - top);
                battlePanel.drawScrollingText(resourcePath, 2, 289 + offsetY, 36, 236, messageLine, messageLine + 4, true);
                // runScript is called once, on the first tick of each scrolling message; false is
                // returned so the scene is still drawn.
                if (messageTick == 0) {
                    runScript();
                }
                messageTick++;
                return false;
            }
            if (fieldCount > 1) {
                // A key in mask 0x4020 pressed early, outside mode 5 within the first 15 of
                // stateTimer, only opens the box fully; later it asks updateMenuState to move on
                // and redraws at once if a new message came up.
                if ((keyState & 0x4020) != 0) {
                    resetKeys();
                    if (gameMode != 5 && stateTimer <= 15) {
                        fieldCount = 8;
                    } else if (updateMenuState(false, false)) {
                        if (resourcePath != "") {
                            return renderFrame();
                        }
                        return true;
                    }
                }
                // Keys in mask 0x810000 on an open box call updateMenuState until it returns true;
                // on an opening box they just open it fully.
                if ((keyState & 0x810000) != 0) {
                    if (fieldCount > 8) {
                        while (!updateMenuState(true, false)) {}
                        return true;
                    }
                    fieldCount = 8;
                }
                // Mode 5 frames the dialog with black bars and a title, then limits the clip to
                // the band between y 18 and 294.
                if (gameMode == 5) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 36);
                    screenGraphics.fillRect(0, 294, 240, 26);
                    if (categoryId >= 0) {
                        int shownCategory;
                        // Categories of 39 and above share title 39.
                        if ((shownCategory = categoryId) >= 39) {
                            shownCategory = 39;
                        } else if (shownCategory >= 38) {
                            shownCategory = 38;
                        }
                        byte[] titleBytes = getBlobSegment(0, 314 + shownCategory);
                        textRenderer.setColorIndex(0);
                        short[] titleLines = textRenderer.wrapText(titleBytes, 210, 320);
                        textRenderer.drawLines(titleBytes, titleLines, 2, 16, 0, -1, 6);
                    }
                    drawSoftkeys(screenGraphics, 7, 75, 76);
                    int left = 0;
                    int top = 18 > Sprite.viewTop ? 18 : Sprite.viewTop;
                    int right = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
                    int bottom = 294 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 294;
                    screenGraphics.setClip(0, top, right, bottom - top);
                }
                if (fieldCount < 8) {
                    // the dialog box opens from a thin line
                    int halfHeight;
                    // The half height is 2 until fieldCount 4, then grows by 10 per step around y
                    // 252: 5 gives 10, 7 gives 30.
                    if (fieldCount < 4) {
                        halfHeight = 2;
                    } else {
                        halfHeight = 40 * (fieldCount - 4) / 4;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 252 - halfHeight - 1, 240, (halfHeight << 1) + 3);
                    screenGraphics.setColor(15138816);
                    screenGraphics.drawLine(0, 252 - halfHeight, 240, 252 - halfHeight);
                    screenGraphics.setColor(15138816);
                    screenGraphics.drawLine(0, 252 + halfHeight, 240, 252 + halfHeight);
                } else {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 211, 240, 83);
                    screenGraphics.setColor(15138816);
                    screenGraphics.drawLine(0, 212, 240, 212);
                    screenGraphics.setColor(15138816);
                    screenGraphics.drawLine(0, 292, 240, 292);
                    // Four lines from messageLine are drawn inside the open box.
                    battlePanel.drawLines(textBytes, lineBreaks, 2, 222, messageLine, 4, 20);
                    if (dialog != -1) {
                        // The frame is the low byte of animTick2 modulo the animation's frame
                        // count.
                        sprites[dialog].drawFrame(anim2, ((int) animTick2 & 0xff) % sprites[dialog].frameCounts[anim2], 180, 277, 0);
                    }
                    if (messageTick >= 0) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        int portraitX = 2;
                        // The portrait goes at x 2 or, when portraitSide is 1, at x 178, with
                        // messageTick as its cell.
                        if (portraitSide == 1) {
                            portraitX = 178;
                        }
                        screenGraphics.fillRect(portraitX - 1, 149, 62, 62);
                        sprites[8].drawCell(messageTick, portraitX, 150, 0);
                    }
                }
                return true;
            }
        }
        if (promptTitle != "" && fieldCount > 1) {
            // Either key group flips the highlighted option.
            if ((keyState & 0x404) != 0 || (keyState & 0x900) != 0) {
                menuToggle = !menuToggle;
            }
            // Any key in mask 0x814020 clears the prompt strings; on an open prompt the false
            // option returns (after runScript in mode 5), and the true option sets categoryId to
            // endLevelCheck, resets missionStep and calls runScript. On an opening prompt it just
            // opens fully.
            if ((keyState & 0x814020) != 0) {
                promptHeader = "";
                promptTitle = "";
                promptConfirm = "";
                promptCancel = "";
                if (fieldCount > 8) {
                    if (!menuToggle) {
                        if (gameMode == 5) {
                            runScript();
                        }
                        return true;
                    }
                    int left = 0;
                    int top = 0;
                    categoryId = endLevelCheck;
                    missionStep = 0;
                    runScript();
                } else {
                    fieldCount = 8;
                }
            }
            int left = 0;
            int top = 0 > Sprite.viewTop ? 0 : Sprite.viewTop;
            int right = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
            int bottom = 320 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 320;
            screenGraphics.setClip(0, top, right, bottom - top);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 36);
            screenGraphics.fillRect(0, 294, 240, 26);
            int shownCategory;
            if ((shownCategory = categoryId) >= 39) {
                shownCategory = 39;
            } else if (shownCategory >= 38) {
                shownCategory = 38;
            }
            textRenderer.drawText(getBlobSegment(0, 314 + shownCategory), 2, 16, 20);
            drawSoftkeys(screenGraphics, -1, -1, 47);
            int innerTop = 18 > Sprite.viewTop ? 18 : Sprite.viewTop;
            int innerRight = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
            int innerBottom = 294 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 294;
            screenGraphics.setClip(0, innerTop, innerRight, innerBottom - innerTop);
            // The opening animation matches the dialog box's but is centred on y 160.
            if (fieldCount < 8) {
                int halfHeight;
                if (fieldCount < 4) {
                    halfHeight = 2;
                } else {
                    halfHeight = 40 * (fieldCount - 4) / 4;
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 160 - halfHeight - 1, 240, (halfHeight << 1) + 3);
                screenGraphics.setColor(16711904);
                screenGraphics.drawLine(0, 160 - halfHeight, 240, 160 - halfHeight);
                screenGraphics.setColor(11796732);
                screenGraphics.drawLine(0, 160 + halfHeight, 240, 160 + halfHeight);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 119, 240, 83);
                screenGraphics.setColor(16711904);
                screenGraphics.drawLine(0, 120, 240, 120);
                screenGraphics.setColor(11796732);
                screenGraphics.drawLine(0, 200, 240, 200);
                infoPanel.setColorIndex(0);
                // The highlight bar marks the chosen option at y 168 or y 186.
                int highlightY = 168;
                if (!menuToggle) {
                    highlightY = 186;
                }
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(0, highlightY - 8, 240, 16);
                textRenderer.drawString(promptTitle, 2, 134, 20);
                textRenderer.drawString(promptConfirm, 2, 168, 6);
                textRenderer.drawString(promptCancel, 2, 186, 6);
                textRenderer.setColorIndex(0);
            }
            return true;
        }
        if (cutsceneMode != 0) {
            // A fadeTimer of 5000 holds the cutscene; any other value counts down by 125.
            if (fadeTimer != 5000) {
                fadeTimer -= 125;
                if ((keyState & 0x810000) != 0) {
                    // The first skip with a positive cutsceneMode jumps fieldCount to 32; a second
                    // skip, or any skip with a negative mode, sets fadeTimer to -1 and fieldCount
                    // to 63.
                    if (cutsceneMode > 0 && fieldCount < 32) {
                        fieldCount = 32;
                    } else {
                        fadeTimer = -1;
                        fieldCount = 63;
                    }
                    resetKeys();
                }
            }
            return false;
        }
        return false;
    }
}
