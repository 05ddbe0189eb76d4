/*
 * Holds a full-screen game canvas together with a large body of static state: lookup tables,
 * sprite and actor slots, timers, counters and flags, most of it set up once by the static
 * initializer when the class loads. The methods shown do two jobs: an overlap test for rectangles
 * stored as four-int arrays, and a loader for packed resource files. loadResource reads a pack's
 * header of offsets, keeps the entry bytes in the shared chunks array and records the pack path in
 * statusText. takeChunk then hands out one entry at a time, and clear drops the whole pack, so
 * calls must run load, then take.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extends the Nokia UI FullCanvas, which draws over the whole screen, and implements Runnable so
 * an instance can be handed to a Thread. Every field is static, so all instances and the helper
 * methods below share one copy of the game state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Path of the pack now held in chunks, or null when nothing is loaded. loadResource sets it
     * before it opens the stream, so it keeps the path even when the read then fails.
     */
    private static String statusText;
    /**
     * Number of entries named in the loaded pack's header, read as a 16-bit value, so it lies
     * between 0 and 65535; clear resets it to 0.
     */
    private static int entryCount;
    /**
     * One byte array per pack entry, indexed by entry number. A slot is null when its entry had a
     * length of zero or less, when its mask bit was clear, when it is the pack's last entry, or
     * after takeChunk has handed it out.
     */
    private static byte[][] chunks;
    private static Random random;
    private static int[] intTable1;
    private static int value1;
    private static byte[][] byteGrid1;
    static int value2;
    private static int value3;
    private static byte[] byteTable1 = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
            60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player mediaPlayer;
    private static long time1 = 0L;
    private static int value4 = -1;
    private static int value5 = -1;
    private static int value6 = -1;
    private static boolean flag1;
    private static boolean flag2 = false;
    /**
     * Captured once when the class is initialized, so any interval measured from it starts at
     * class load, not at canvas construction.
     */
    private static long startTime = System.currentTimeMillis();
    private static int value7;
    private static int value8;
    private static int value9;
    private static int value10;
    private static int value11;
    private static boolean flag3;
    private static boolean flag4 = false;
    private static Sprite sprite1;
    private static SpriteSheet sheet1;
    private static Sprite sprite2;
    private static Sprite sprite3;
    private static boolean flag5;
    static boolean flag6;
    /**
     * Thirty-one sprite slots, all null until code elsewhere fills them.
     */
    static Sprite[] sprites1 = new Sprite[31];
    private static int[] intTable2;
    static int value12;
    static int value13;
    static int value14;
    private static int value15;
    static boolean flag7;
    static int value16;
    static int value17;
    private static int value18;
    private static int value19 = 0;
    private static int value20;
    private static int value21;
    private static long time2 = 0L;
    private static boolean flag8 = false;
    public static boolean flag9 = false;
    private static Graphics savedGraphics;
    private static boolean flag10 = false;
    static Graphics graphics = null;
    private static boolean flag11 = false;
    private static boolean flag12 = false;
    private static long time3;
    private static long time4;
    static long time5 = 0L;
    private static long time6 = 0L;
    private static long time7 = 0L;
    private static int value22;
    private static int value23;
    private static boolean flag13 = true;
    private static boolean flag14 = true;
    private static boolean flag15 = false;
    /**
     * Default version text; versionKey holds the standard MIDP attribute name under which a MIDlet
     * suite declares its version.
     */
    private static String versionText = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String text1;
    private static boolean flag16 = false;
    private static int[] intTable3 = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    private static int value24;
    private static int value25;
    private static int value26;
    private static int[][] intGrid1;
    private static int value27;
    static boolean flag17 = false;
    private static int value28;
    private static int value29;
    private static int value30;
    private static int value31;
    private static int value32;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static int value37;
    private static int value38;
    static int value39;
    private static int value40;
    private static int value41;
    private static int value42;
    private static int value43;
    private static int value44;
    private static int value45;
    private static int value46;
    private static byte[] byteTable2;
    private static int value47;
    private static boolean flag18;
    private static int[] neighborDx;
    private static int[] neighborDy;
    private static boolean flag19;
    private static byte[] byteTable3;
    private static byte[] byteTable4;
    private static int[] intTable4;
    private static int value48;
    private static int value49;
    private static int value50;
    private static byte byteValue1;
    private static int[] intTable5;
    private static int value51;
    private static int value52;
    private static byte byteValue2;
    private static long time8;
    private static int value53;
    private static int value54;
    private static int value55;
    private static String text2;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static boolean flag20;
    private static boolean flag21;
    private static int value60;
    private static int[] intTable6;
    private static int value61;
    private static byte[] byteTable5;
    private static int value62;
    private static int value63;
    private static int value64;
    private static int value65;
    private static byte byteValue3;
    private static int value66;
    private static int[] intTable7;
    private static int[] intTable8;
    private static int[] intTable9;
    private static int[] intTable10;
    private static int[] intTable11;
    private static int[] intTable12;
    private static int[] intTable13;
    private static int[] intTable14;
    private static int[] intTable15;
    private static int[] intTable16;
    private static int[] intTable17;
    private static int[] intTable18;
    private static int[] intTable19;
    private static int[] intTable20;
    private static int[] intTable21;
    private static int[] intTable22;
    private static int[] intTable23;
    private static int[] intTable24;
    private static int[] intTable25;
    private static int[] intTable26;
    private static int[] intTable27;
    private static int[] intTable28;
    private static int[] intTable29;
    private static int[] intTable30;
    private static int[] intTable31;
    private static int[] intTable32;
    private static int[] intTable33;
    private static int[] intTable34;
    private static int[] intTable35;
    private static int[] intTable36;
    private static int[] intTable37;
    private static int[] intTable38;
    private static int[] intTable39;
    private static int[] intTable40;
    private static int[] intTable41;
    private static int[] intTable42;
    private static int[] intTable43;
    private static int[] intTable44;
    private static int[] intTable45;
    private static int[] intTable46;
    private static int value67;
    private static int value68;
    private static int value69;
    private static int value70;
    private static int value71;
    private static boolean flag22;
    private static boolean flag23;
    private static int value72;
    private static int value73;
    private static int[] intTable47;
    private static int[][] intGrid2;
    private static int[][] intGrid3;
    private static int[] intTable48;
    private static int value74;
    static boolean flag24;
    private static Sprite sprite4;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static int value79;
    private static int value80;
    private static int value81;
    private static int value82;
    private static boolean flag25;
    private static boolean flag26;
    private static int value83;
    static int[][] intGrid4;
    private static short[][] shortGrid1;
    private static short[][] shortGrid2;
    private static short[][] shortGrid3;
    private static short[][] shortGrid4;
    private static short[][] shortGrid5;
    static short[][] shortGrid6;
    static short[][] shortGrid7;
    private static short[][] shortGrid8;
    static byte[][] byteGrid2;
    static byte[][] byteGrid3;
    private static byte[] byteTable6;
    private static String[] packPaths;
    private static int[] intTable49;
    private static boolean[] flagTable1;
    static short[] shortTable1;
    private static short[] shortTable2;
    private static short[] shortTable3;
    private static int value84;
    private static int value85;
    private static boolean flag27;
    private static boolean[] flagTable2;
    static Actor actor1;
    static Actor actor2;
    private static byte byteValue4;
    private static byte byteValue5;
    private static byte byteValue6;
    private static byte byteValue7;
    private static byte byteValue8;
    private static boolean flag28;
    static int[][] intGrid5;
    static short shortValue1;
    static byte byteValue9;
    private static byte byteValue10;
    static byte[] byteTable7;
    static int value86;
    static Actor actor3;
    static Actor actor4;
    static Actor actor5;
    private static Actor actor6;
    static boolean flag29;
    static int value87;
    static int value88;
    static int value89;
    static int value90;
    private static int value91;
    static int value92;
    private static int value93;
    private static int value94;
    private static int[] intTable50;
    private static byte byteValue11;
    static boolean flag30;
    static boolean flag31;
    static boolean flag32;
    static boolean flag33;
    static boolean flag34;
    private static byte byteValue12;
    private static int value95;
    private static int value96;
    static int value97;
    static int value98;
    static int value99;
    static int value100;
    static int value101;
    static int value102;
    private static long time9;
    private static int[] cornerOffsets;
    private static int[] intTable51;
    private static int[] intTable52;
    private static int[] intTable53;
    private static int value103;
    private static int value104;
    private static byte[] byteTable8;
    private static int[] intTable54;
    static byte[] byteTable9;
    private static byte[] byteTable10;
    static short[] shortTable4;
    private static short[] shortTable5;
    static short[] shortTable6;
    static short[] shortTable7;
    private static int value105;
    private static int value106;
    private static int value107;
    private static boolean flag35;
    static String text3;
    private static short[] shortTable8;
    private static SpriteSheet sheet2;
    private static SpriteSheet sheet3;
    private static Sprite sprite5;
    private static Sprite sprite6;
    private static Sprite sprite7;
    private static Sprite sprite8;
    static Sprite sprite9;
    static Sprite sprite10;
    private static Sprite sprite11;
    private static Sprite sprite12;
    private static String[] texts1;
    private static int[] intTable55;
    private static int value108;
    private static int value109;
    public static int value110;
    private static int value111;
    private static boolean flag36;
    private static int value112;
    private static int value113;
    public static int value114;
    private static short[] shortTable9;
    private static long time10;
    private static int value115;
    static short[] shortTable10;
    private static short[] shortTable11;
    private static short[] shortTable12;
    private static short[] shortTable13;
    static byte[] byteTable11;
    private static byte[] byteTable12;
    private static byte[] byteTable13;
    private static Actor actor7;
    private static byte byteValue13;
    private static short[][] shortGrid9;
    private static short[] shortTable14;
    private static short[][] shortGrid10;
    private static byte[][] byteGrid4;
    private static short[][] shortGrid11;
    private static byte[][] byteGrid5;
    static int value116;
    private static boolean flag37;
    private static int value117;
    private static int value118;
    static int value119;
    private static int value120;
    private static int value121;
    private static int value122;
    static boolean flag38;
    private static int value123;
    private static int value124;
    private static int value125;
    private static int value126;
    private static int value127;
    private static int value128;
    private static int value129;
    private static int value130;
    private static int value131;
    private static int value132;
    private static short shortValue2;
    private static int value133;
    private static int value134;
    private static int value135;
    private static int value136;
    private static boolean flag39;
    static boolean flag40;
    static boolean flag41;
    static boolean flag42;
    private static int value137;
    private static byte byteValue14;
    private static byte byteValue15;
    private static byte byteValue16;
    static final byte[] byteTable14;
    static Actor[] actors1;
    private static Actor[] actors2;
    private static int[] intTable56;
    private static int value138;
    private static int value139;
    private static String text4;
    private static int value140;
    private static boolean flag43;
    private static int value141;
    static Actor actor8;
    static int value142;
    static Actor actor9;
    private static int value143;
    static int value144;
    static Actor[] actors3;
    private static byte[] byteTable15;
    private static String text5;
    private static String text6;
    private static int value145;
    private static int value146;
    private static int value147;
    private static int value148;
    private static int value149;
    private static String text7;
    private static String text8;
    private static String text9;
    private static String text10;
    private static int value150;
    private static boolean flag44;
    private static int value151;
    private static int value152;
    private static int value153;
    private static byte byteValue17;
    private static int value154;
    private static int value155;
    private static int value156;
    static int value157;
    static int value158;
    private static final byte[] byteTable16;
    private static byte[] byteTable17;
    private static byte[] byteTable18;
    private static byte[] byteTable19;
    private static byte[] byteTable20;
    private static int[] intTable57;
    static int value159;
    static int value160;
    private static int value161;
    private static int value162;
    private static int value163;
    private static int value164;
    private static int value165;
    private static int value166;
    private static Actor actor10;
    static Actor actor11;
    private static int value167;
    private static int value168;
    static int value169;
    static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static int value175;
    private static int value176;
    private static int value177;
    private static int value178;
    private static byte byteValue18;
    private static byte byteValue19;
    private static byte byteValue20;
    private static short shortValue3;
    private static short shortValue4;
    private static boolean flag45;
    private static int[] intTable58;
    private static int value179;
    private static int[] intTable59;
    private static short[] shortTable15;
    static short[] shortTable16;
    static short[] shortTable17;
    private static short[] shortTable18;
    private static final Actor[] actors4;
    private static int value180;
    static Actor[] actors5;
    private static int[] intTable60;
    private static int[] intTable61;
    private static int value181;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    public static int value186;
    private static int value187;
    private static int value188;
    static int value189;
    private static int value190;
    private static int value191;
    private static short[] shortTable19;
    private static long time11;
    private static byte[] byteTable21;
    private static byte[] byteTable22;
    private static byte[] byteTable23;
    private static byte[] byteTable24;
    private static byte[] byteTable25;
    private static short[] shortTable20;
    private static byte[] byteTable26;
    private static byte[] byteTable27;
    private static byte[] byteTable28;
    private static byte[] byteTable29;
    static byte[] byteTable30;
    private static int[] intTable62;
    private static int value192;
    private static int value193;
    private static final int[] intTable63;
    private static final Actor[] actors6;
    private static final int[] intTable64;
    private static Sprite sprite13;
    private static byte[] byteTable31;
    private static byte[] byteTable32;
    private static byte[] byteTable33;
    static byte[] byteTable34;
    static int[] intTable65;
    static int[] intTable66;
    private static byte[][] byteGrid6;
    private static short[][] shortGrid12;
    private static int[] intTable67;
    private static int value194;
    private static int[] intTable68;
    private static Actor[] actors7;
    public static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int value195;
    private static int value196;
    private static int value197;
    private static int value198;
    private static int value199;
    private static int value200;
    static int[] intTable69;
    static int[] intTable70;
    private static int[] intTable71;
    private static int value201;
    private static int value202;
    private static int value203;
    private static int value204;
    private static int[] intTable72;
    private static int value205;
    private static int value206;
    static int value207;
    static int value208;
    static int value209;
    static int value210;
    private static int value211;
    private static int value212;
    private static byte byteValue21;
    private static int value213;
    private static int value214;
    private static int value215;
    private static int value216;
    private static int value217;
    static Actor actor12;
    private static int[] intTable73;
    private static int value218;
    private static int value219;
    private static int value220;
    private static int value221;
    private static int value222;
    private static int value223;
    private static int value224;
    private static int value225;
    private static int value226;
    private static int value227;
    private static int value228;
    private static int value229;
    private static int value230;
    private static int value231;
    private static byte[] byteTable35;
    private static int[][] intGrid6;
    private static short[][] shortGrid13;
    private static int value232;
    private static int[] intTable74;
    private static int[] intTable75;
    private static int value233;
    static int[] intTable76;
    private static int value234;
    private static int[] intTable77;

    static {
        int[] colorValues = {1342177480, 1644167368, 1560281288, 2130706632};
        // These counters start at -1, unlike the other int fields, which keep Java's default of 0
        // until something assigns them.
        value33 = -1;
        value34 = -1;
        value35 = 44;
        value37 = -1;
        byteTable2 = new byte[8];
        flag18 = false;
        // Paired with neighborDy by index, these give the eight offsets around a point, walking
        // the ring in order: index 0 is (-1,-1), 1 is (-1,0), 2 is (-1,1), 3 is (0,1), 4 is (1,1),
        // 5 is (1,0), 6 is (1,-1), 7 is (0,-1). Even indices are the diagonals and odd indices the
        // straight steps, so both arrays must keep the same length and order.
        neighborDx = new int[]{-1, -1, -1, 0, 1, 1, 1, 0};
        neighborDy = new int[]{-1, 0, 1, 1, 1, 0, -1, -1};
        flag19 = false;
        intTable6 = new int[]{3, 4, 6};
        value64 = -1;
        value65 = -1;
        intTable7 = new int[]{2, 4, 3, 7, 47};
        intTable8 = new int[]{7, 8, 131081, 11, 10, 12, 13, 14, 15, 7, 47};
        intTable9 = new int[]{10, 32, 33, 46, 47};
        intTable10 = new int[]{26, 28, 27, 46, 47};
        intTable11 = new int[]{12, 34, 35, 36, 46, 47};
        intTable12 = new int[]{7, 37, 38, 39, 40, 46, 47};
        intTable13 = new int[]{29, 31, 30, 46, 47};
        intTable14 = new int[]{7, 70, 17, 71, 12, 72, 74, 13, 73, 15, 46, 47};
        intTable15 = new int[]{370, 372, 371, 46, 47};
        intTable16 = new int[]{373, 375, 374, 7, 47};
        intTable17 = new int[]{376, 377, 378, 46, 47};
        intTable18 = new int[]{79, 18, 19, 46, 47};
        intTable19 = new int[]{20, 22, 21, 46, 47};
        intTable20 = new int[]{163, 164, 165, 46, 47};
        intTable21 = new int[]{23, 25, 24, 46, 47};
        // This table and several below it are built from repeated groups of three ints, so their
        // lengths are multiples of three: 27 here and 48 in the next table.
        intTable22 = new int[]{120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120,
                -1, 17, 120, -1, 17};
        intTable23 = new int[]{120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3,
                120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3};
        intTable24 = new int[]{120, 156, 3, 120, 206, 3, 120, 228, 3};
        intTable25 = new int[]{7, 187, 188, 189, 190, 191, 192, 46, 47};
        intTable26 = new int[]{7, -1, 6, 7, 111, 6, 7, 133, 6, 7, 155, 6, 7, 177, 6, 7, 199, 6, 7, 221, 6, 7, -1, 6};
        intTable27 = new int[]{7, 153, 154, 155, 156, 157, 158, 159, 45, 47};
        intTable28 = new int[]{25, -1, 6, 25, 111, 3, 25, 133, 3, 25, 155, 3, 25, 177, 3, 25, 199, 3, 25, 221, 3, 25, 243, 3};
        intTable29 = new int[]{7, 228, 46, 47};
        intTable30 = new int[]{59, -1, 3, 59, 140, 3};
        intTable31 = new int[]{240, 242, 241, 46, 47};
        intTable32 = new int[]{120, 112, 17, 120, 192, 3, 120, 214, 3};
        intTable33 = new int[]{255, 257, 256, 46, 47};
        intTable34 = new int[]{120, 112, 17, 120, 172, 3, 120, 194, 3};
        intTable35 = new int[]{252, 254, 253, 46, 47};
        intTable36 = new int[]{250, 254, 253, 46, 47};
        intTable37 = new int[]{120, 100, 17, 120, 203, 3, 120, 220, 3};
        intTable38 = new int[]{246, 247, 248, 46, 47};
        intTable39 = new int[]{120, 100, 17, 120, 162, 3, 120, 180, 3};
        intTable40 = new int[]{208, 95, 7, 7};
        intTable41 = new int[]{120, 100, 17, 120, 207, 3};
        intTable42 = new int[]{243, 244, 245, 46, 47};
        intTable43 = new int[]{123, 125, 124, 7, 47};
        intTable44 = new int[]{258, 260, 259, 7, 47};
        value71 = 0;
        value73 = -1;
        // intTable47, intGrid2, intGrid3 and intTable48 all have eight slots; the two grids get
        // only their outer arrays here, so each row stays null until it is assigned and cannot be
        // indexed before then.
        intTable47 = new int[8];
        intGrid2 = new int[8][];
        intGrid3 = new int[8][];
        intTable48 = new int[8];
        value74 = -1;
        flag25 = false;
        flag26 = true;
        value83 = 0;
        // Seven absolute resource names; the leading slash makes getResourceAsStream resolve each
        // one from the root of the application archive, not relative to a package. intTable49 also
        // has seven entries.
        packPaths = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        intTable49 = new int[]{6, 2, 1, 9, 3, 8, 2};
        // Five ascending values; each fits in a short, whose largest value is 32767.
        shortTable3 = new short[]{1000, 1500, 2500, 5000, 10000};
        int[] orderValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 11};
        actor1 = null;
        actor2 = null;
        // Allocated in full as two rows of five zeros, unlike the grids above whose rows start
        // null.
        intGrid5 = new int[2][5];
        byteTable7 = new byte[2];
        actor6 = null;
        intTable50 = new int[2];
        byteValue12 = 0;
        value96 = -1;
        // Four (x,y) pairs: (-352,-352), (352,-352), (-352,352) and (352,352), one for each corner
        // of a square centred on the origin.
        cornerOffsets = new int[]{-352, -352, 352, -352, -352, 352, 352, 352};
        intTable51 = new int[4];
        intTable52 = new int[4];
        intTable53 = new int[4];
        value105 = -1;
        // texts1 and intTable55 both have five slots; the strings start as null, not empty text.
        texts1 = new String[5];
        intTable55 = new int[5];
        value108 = 0;
        value109 = 0;
        flag36 = false;
        value114 = 320;
        byteTable11 = new byte[7];
        byteTable12 = new byte[7];
        // A full three by fifteen grid of zeros, so any row can be indexed at once.
        shortGrid9 = new short[3][15];
        shortTable14 = new short[14];
        value116 = -1;
        value117 = -1;
        // byteTable14 is final, so this is its one assignment and its reference can never change;
        // its four elements can still be written.
        byteTable14 = new byte[4];
        actors1 = new Actor[4];
        actors2 = new Actor[3];
        intTable56 = new int[3];
        flag43 = true;
        actor9 = null;
        actors3 = new Actor[3];
        byteTable15 = new byte[3];
        text7 = "";
        text8 = "";
        text9 = "";
        text10 = "";
        flag44 = false;
        value158 = -1;
        byteTable16 = new byte[15];
        byteTable17 = new byte[11];
        byteTable18 = new byte[11];
        byteTable19 = new byte[11];
        byteTable20 = new byte[11];
        intTable57 = new int[11];
        value159 = -1;
        value160 = -1;
        intTable58 = new int[1];
        value179 = 0;
        // actors4 is final with 48 slots, all null at first; actors5 and intTable60 both have five
        // slots.
        actors4 = new Actor[48];
        actors5 = new Actor[5];
        intTable60 = new int[5];
        intTable61 = new int[2];
        value182 = 0;
        value183 = 0;
        value184 = 0;
        value192 = 0;
        value193 = 0;
        intTable63 = new int[96];
        actors6 = new Actor[16];
        intTable64 = new int[64];
        intTable65 = null;
        intTable66 = null;
        // Only the outer arrays exist here: each of the three rows in byteGrid6 and shortGrid12 is
        // null until code elsewhere assigns it.
        byteGrid6 = new byte[3][];
        shortGrid12 = new short[3][];
        value199 = 1;
        value200 = 1;
        intTable69 = new int[4];
        intTable70 = new int[4];
        value201 = 0;
        value202 = 18;
        value203 = 240;
        value204 = 276;
        intTable72 = new int[4];
        value213 = -1;
        value214 = -1;
        value215 = -1;
        value216 = -1;
        // A fixed working buffer of 191 bytes, zero at first.
        byteTable35 = new byte[191];
        intTable74 = new int[50];
        intTable75 = new int[500];
        intTable76 = new int[4];
        intTable77 = new int[50];
    }

    // rect holds {left, top, right, bottom}; true when it overlaps the given bounds
    private static boolean intersects(int[] rect, int left, int top, int right, int bottom) {
        if (rect[0] < right && rect[2] > left && rect[1] < bottom && rect[3] > top) {
            return true;
        }
        return false;
    }

    /**
     * Loads the pack at the given resource path into chunks, replacing any pack held before. The
     * stream is read strictly in order, header first, then the entry bodies back to back; any
     * exception ends the load quietly and keeps whatever was read up to that point.
     */
    static void loadResource(String reqURL) {
        // Bit i of the mask chooses whether entry i is kept in memory or skipped; with every bit
        // set, each entry that has data is kept. Java shifts a long by the count modulo 64, so
        // entry 64 tests the same bit as entry 0.
        long cacheMask = -1L;
        InputStream is = null;
        int i;
        String request = reqURL;

        // indexOf matches a substring, so the call returns early, keeping the current chunks,
        // whenever the requested path appears anywhere inside the path already loaded, and not
        // only when the two are equal.
        if (statusText != null && statusText.indexOf(request) != -1) {
            return;
        }
        // Drops the previous pack before the new one is read, so the old arrays and the new ones
        // are never held in memory at once.
        clear();
        // Recorded before the stream is opened, so after a failed load, such as a path with no
        // resource, a repeat call with the same path returns early at the check above and chunks
        // stays null.
        statusText = request;
        try {
            is = "a".getClass().getResourceAsStream(request);

            // Header: 16-bit entry count, then one 32-bit little-endian offset per entry
            entryCount = is.read() & 0xFF;
            // The second byte is shifted into the high half: bytes 03 00 give 3 entries, and bytes
            // 00 01 give 256.
            entryCount += (is.read() & 0xFF) << 8;

            // One offset per entry, read straight after the two-byte count.
            int[] nOffset = new int[entryCount];
            for (i = 0; i < entryCount; ++i) {
                // Each offset is assembled low byte first: bytes 10 00 00 00 give 16, and 00 01 00
                // 00 give 256.
                nOffset[i]  = is.read() & 0xFF;
                nOffset[i] += (is.read() & 0xFF) <<  8;
                nOffset[i] += (is.read() & 0xFF) << 16;
                nOffset[i] += (is.read() & 0xFF) << 24;
            }
            // Replaces the array that clear set to null; every slot starts null until the loop
            // below fills it.
            chunks = new byte[entryCount][];
            // Only the gaps between offsets are used, so entry i runs from its own offset to the
            // next one; the last offset only marks where the data ends, and its slot stays null.
            // The stream is never moved to an offset, so entries must lie back to back in offset
            // order right after the header. For offsets {14, 20, 30}, entry 0 gets 6 bytes, entry
            // 1 gets 10 bytes and entry 2 gets none.
            for (i = 0; i < (entryCount-1); ++i) {
                // Length of entry i; a value of zero or less, from equal or decreasing offsets,
                // leaves the slot null and moves nothing in the stream.
                int addr = nOffset[i+1] - nOffset[i];
                if (addr > 0) {
                    // Entry i is kept only when its bit in the mask is set.
                    if ((cacheMask & (1L << i)) != 0L) {
                        chunks[i] = new byte[addr];
                        // Reads into the freshly sized array, which moves the stream past this
                        // entry to the start of the next.
                        int got = 0;
                        while (got < addr) {
                            int n = is.read(chunks[i], got, addr - got);
                            if (n < 0) {
                                break;
                            }
                            got += n;
                        }
                    } else {
                        // Advances past an entry that is not kept, so the next entry is still read
                        // from the right place.
                        is.skip(addr);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // Closed on every path, whether or not the load succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        // Asks the VM to collect the buffers and the stream just released; it runs whether or not
        // the load succeeded.
        System.gc();
    }

    /**
     * Forgets the loaded pack: the path, the entry arrays and the count all return to their empty
     * state, so the next loadResource call reads again even for the same path.
     */
    static void clear() {
        statusText = null;
        chunks = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Hands one entry's bytes to the caller and drops the pack's reference, so the caller then
     * holds the only reference kept here, and a second call for the same index returns null. An
     * index outside 0 to entryCount-1 throws ArrayIndexOutOfBoundsException, and any call before a
     * successful load, or after clear, throws NullPointerException.
     */
    static byte[] takeChunk(int aIndex) {
        byte[] data = null;
        data = chunks[aIndex];
        // Clearing the slot lets the bytes be collected once the caller drops them, even while the
        // rest of the pack stays loaded.
        chunks[aIndex] = null;
        return data;
    }
}
