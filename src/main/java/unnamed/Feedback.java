/*
 * Runs the front end of the game: a staged boot with splash and progress bar, the table-driven
 * menu screens, and the switch into and out of play. render and update are called once per frame
 * and branch on screenState: 0 is boot, 1 is a menu screen built from the screenInfo and
 * screenItems byte tables, and 2 hands drawing and updating to Camera. Menu input becomes command
 * codes that handleCommand carries out, mostly by calling changeScreen, which keeps a back screen
 * and a saved cursor for each screen. Settings and progress live in stateArray and best results in
 * scores; both are read from two record stores during boot and written back after changes. While
 * busy is set, update does nothing and render shows only a loading message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.midlet.AppMain;

/**
 * Every member is static and the private constructor blocks instances, so the class works as one
 * shared front-end state reached through static calls.
 */
public final class Feedback {

    /**
     * Two-letter language code from an application property. When set, loadState loads it in place
     * of the stored index and initScreens removes item 59 from screen 18.
     */
    private static String languageOverride;
    /**
     * exitUrl and exitLink are used only as a pair: with both present loadLabels formats the link
     * into text 18, otherwise it removes item 18 from screen 26, and handleExtra opens exitUrl.
     */
    private static String exitUrl;
    private static String exitLink;
    /**
     * Read only by resetStates on first boot, where it sets the volumes in slots 1 and 3 to 50 or
     * 0.
     */
    private static boolean soundDefaultOn;
    private static boolean vibraEnabled;
    /**
     * When false, initScreens removes the items labelled -1, 3 and 4 from screen 18.
     */
    private static boolean soundAvailable;
    /**
     * Name, vendor and version read by loadProps and formatted into text 0 by loadLabels.
     */
    private static String[] appInfo = new String[3];
    /**
     * One row per screen: byte 0 is the title text id (0xff for none), 1 the screen group, 2 the
     * title icon type, and 3 and 4 the soft key entries, which index GameEngine.spriteTable, whose
     * column 3 holds the command to run.
     */
    public static byte   screenInfo[][];
    /**
     * Per screen, rows of at least seven bytes: 0 label text id (0xff for none), 1 icon type
     * (negative for none), 2 footer text id, 3 command, 4 command parameter, 5 enabled flag
     * rewritten by applyScreenItems, 6 condition code for checkCondition.
     */
    public static byte   screenItems[][][];
    public static byte   itemIds[];
    public static byte   typeTable[][];
    /**
     * Set by pauseGame while booting so that stage 8 skips starting the music.
     */
    private static boolean introDone;
    /**
     * Start of the current two-second splash step in shown time; stays 0 until tickTimer(true),
     * and tickTimer does nothing while it is 0.
     */
    private static long timeMark;
    /**
     * Splash image index from 0 to 2, or -1 before the splash timer starts; drawBackground draws
     * image number phase and changes the fill colour once phase reaches 2.
     */
    private static int phase = -1;

    /**
     * 0 boot, 1 menu, 2 game. Boot leaves it only when changeScreen calls setState(1).
     */
    public static int screenState;

    /**
     * Boot step used by update and drawBackground; stages 2 to 4 show the progress bar.
     */
    private static int stage;
    /**
     * Starts at 24, so the first changeScreen treats screen 24 as the screen being left when it
     * stores cursor and back screen data.
     */
    public static int currentScreen = 24;
    /**
     * Highlighted row of the current screen, indexing screenItems or, for group 1 screens,
     * overlayItems.
     */
    private static int cursor;
    /**
     * Target list offset in pixels, always zero or negative after layoutList; scrollPos holds the
     * drawn offset scaled by 1024 and eases toward scrollOffset << 10.
     */
    private static int scrollOffset;
    private static int scrollPos;

    /**
     * Screen that command 3 returns to, one entry per screen; filled by pushing changes and by
     * explicit writes such as backScreens[0] = 26.
     */
    public static byte backScreens[];
    /**
     * Cursor row remembered for each screen and restored by changeScreen when that screen is
     * entered.
     */
    private static byte savedPos[];

    /**
     * Full pixel width of each row of the current screen, icon padding included, written by
     * layoutRows and used for the row marquee; it has room for 24 rows.
     */
    private static int rowWidths[];
    /**
     * Keeps pauseGame to one run per game entry; setState(2) clears it.
     */
    private static boolean started;
    /**
     * listHeight, contentHeight, listTop, viewHeight and maxScroll are recomputed by layoutList
     * for the screen being laid out.
     */
    private static int listHeight;
    private static int contentHeight;
    private static int listTop;
    private static int viewHeight;
    private static int maxScroll;
    /**
     * Whether the up and down arrow sprites are drawn; layoutList sets them from the scroll
     * position.
     */
    private static boolean showUp;
    private static boolean showDown;
    /**
     * Whether the soft key entries in screenInfo columns 3 and 4 are live; moveCursor sets them
     * and handleEvent checks them.
     */
    private static boolean leftKeyEnabled;
    private static boolean rightKeyEnabled;
    /**
     * Rows made by buildList for group 1 screens, one per wrapped text line; cleared on every
     * changeScreen.
     */
    private static byte overlayItems[][];

    /**
     * The full row array of screen 17, kept so applyScreenItems can build a filtered copy on entry
     * and put the full array back on leaving.
     */
    private static byte upgradeItems[][];
    private static byte upgradeInfo[];
    /**
     * levelPageItems, worldListItems and bonusListItems hold the full rows of screens 2, 1 and 7,
     * so each visit filters a fresh copy instead of an already filtered one.
     */
    private static byte levelPageItems[][];
    private static byte worldListItems[][];
    private static byte bonusListItems[][];
    /**
     * Set by setWorldName from table 112 for the chosen level; selects unlock slot 9 + worldIndex
     * and world name text 154 + worldIndex.
     */
    private static int worldIndex;
    /**
     * pendingScreen and pendingTimer delay a switch from the game to a menu: setPending starts a
     * 15-frame count, update changes screen when it reaches 0, and a negative timer lets
     * Camera.update run.
     */
    private static int pendingScreen;
    private static int pendingTimer;
    /**
     * Five label and value strings drawn by drawMenu for group 5 screens; command 15 sets both to
     * null.
     */
    private static String menuLabels[];
    private static String menuValues[];
    /**
     * 52 best results, 0 meaning none; setScore keeps only lower values, so lower is better.
     */
    private static int scores[];
    /**
     * Reset to 0 by loadScores and read by condition 1 of checkCondition.
     */
    private static int rewardCount;
    /**
     * Level index chosen through selectScreen; commands 8 and 9 load it and the score text shows
     * its result.
     */
    public static int selectedIndex;
    /**
     * Compared with selectedIndex by command 8 to decide whether screen 14 comes before loading.
     */
    public static int lastStartedLevel = -1;
    /**
     * The vertical bands set by computeLayout: the title row runs from topLineY to titleBottom,
     * the list from titleBottom to listBottom (equal to midLineY), the footer text from footerTop
     * to footerY, and the soft key area lies below footerY.
     */
    private static int titleBottom;
    private static int listBottom;
    private static int footerTop;
    private static int footerY;
    private static int topLineY;
    private static int midLineY;
    private static int rowHeight;
    private static int widthMargin;
    /**
     * Footer text for the current row, or the loading message while busy; setToast compares it by
     * reference.
     */
    private static String toastText;
    /**
     * Footer text x offset scaled by 1024; drawScreen draws at screenWidth - (scrollX >> 10) and
     * wraps scrollX at scrollWrap, which is screen width plus text width in the same scale.
     */
    private static int scrollX;
    private static int scrollWrap;
    private static int toastWidth;
    /**
     * Frames left before a long footer text starts to scroll; setToast uses the largest int for
     * texts that fit, so they stay still.
     */
    private static int toastTimer;
    /**
     * Two marquee states, index 0 for the title and 1 for the selected row: [0] active flag, [1]
     * position, [2] upper bound and [3] lower bound (all scaled by 1024), [4] frames of delay, [5]
     * direction +1 or -1.
     */
    private static final int scrollers[][] = new int[2][6];
    /**
     * 23 stored ints: 0 language index (5 means not chosen), 1 and 3 volumes of 0 or 50, 2 music
     * id, 4 vibration, 6 option toggled by command 20, 7 chosen player value (-1 none), 8
     * achievement and unlock bits, 9 on per-world unlock flags, 13 to 18 three 64-bit star masks,
     * 19 reward total, 20 last progress section.
     */
    public static int stateArray[];
    /**
     * Five masks grouping the rows of table 108 by their column 1 value; built in initScreens and
     * used so that one group holds a single unlocked bit.
     */
    public static int bitMasks[];
    /**
     * Volatile so that a value written by showLoading is seen by any thread that calls update or
     * render.
     */
    private static volatile boolean busy;
    private static int frameCounter;
    /**
     * Queued notices: bit 1 improved score, bit 4 new achievement, bit 8 newly reached reward
     * thresholds; nextEvent turns them into screens in the order 4, 1, 8.
     */
    private static int pendingFlags;
    /**
     * Receives play, stop, setOptions and update calls; null until createSound runs from
     * initScreens, and every use checks for null.
     */
    private static Panel sound;
    public static int debugMode;
    /**
     * Key labels appended after the trick texts 125 + i; initHints fills ten of the fourteen slots
     * and the rest stay null so no label is added.
     */
    private static final String hints[] = new String[14];

    private Feedback() {
    }

    public static void startEngine() {
        // GameEngine's run method goes to a new thread, so this call returns at once.
        new Thread(new GameEngine()).start();
    }

    public static void stopGame() {
        // The running check makes the save and stop happen once; showLoading paints message 152
        // before the slower store writes.
        if (GameEngine.running) {
            showLoading(152);
            ResourceManager.saveAllStores();
            stopSound();
            GameEngine.running = false;
        }
    }

    public static final void render(Graphics g) {
        // While busy only the loading message is drawn; a screenState other than 0, 1 or 2 draws
        // nothing.
        if (busy) {
            drawLoading(g);
            return;
        }
        switch (screenState) {
        default:
            break;

        case 0:
            drawBackground(g);
            break;

        case 1:
            drawScreen(g, currentScreen);
            break;

        case 2:
            Camera.render(g);
            break;

        }
    }

    /**
     * Boot runs as one stage per frame so the splash and progress bar redraw between heavy steps.
     * Stage 2 waits for advanceStage; stage 5 waits for tickTimer. Stage 6 jumps straight to 8. At
     * stage 8, changeScreen switches screenState to 1, so this branch is not entered again.
     */
    public static final void update() {
        int group;
        if (busy) {
            return;
        }
        // Boot branch: each stage that does heavy work returns right after it, so one stage runs
        // per frame and the splash keeps advancing through tickTimer(false).
        if (screenState == 0) {
            if (stage == 0) {
                stage++;
            }
            // Stage 1 reads stored settings and loads the language before any text is needed by
            // the later stages.
            if (stage == 1) {
                loadState();
                stage++;
                tickTimer(false);
                return;
            }
            // Stage 2 loads resources once; the resourceCount check keeps later frames from
            // loading again while waiting for advanceStage.
            if (stage == 2
                    && ResourceManager.resourceCount == 0) {
                ResourceManager.loadResources();
            }
            // Sprites must exist before initScreens, whose computeLayout reads sprite 14's height
            // and image 81's height.
            if (stage == 3) {
                GameEngine.initSprites();
                initScreens();
                stage++;
                tickTimer(false);
                return;
            }
            if (stage == 4) {
                Camera.initLayout();
                stage++;
                tickTimer(false);
                return;
            }
            if (stage == 5) {
                tickTimer(false);
                return;
            }
            if (stage == 6) {
                stage += 2;
            }
            if (stage == 7) {
                return;
            }
            // Stage 8 builds the first menu; changeScreen sets screenState to 1, so this branch is
            // not reached again.
            if (stage == 8) {
                // no language chosen yet: open the language screen first
                if (stateArray[0] == 5) {
                    backScreens[27] = 0;
                    changeScreen(27, false);
                } else {
                    changeScreen(0, false);
                }
                if (!introDone) {
                    playMusic(false);
                }
            }
            tickTimer(false);
            return;
        }
        // Sound gets its per-frame update in both menu and game states, before input is handled.
        if (sound != null) {
            sound.update();
        }
        // Soft key presses are handled first; when handleEvent takes them, no other input runs
        // this frame.
        if (handleEvent()) {
            return;
        }
        // During a pending switch the game is frozen; setPending's value of 15 gives fifteen
        // frames before changeScreen(pendingScreen).
        if (screenState == 2) {
            if (pendingTimer < 0) {
                Camera.update();
            } else {
                pendingTimer--;
                if (pendingTimer == 0) {
                    changeScreen(pendingScreen, false);
                }
            }
        }
        // Group 2 screens have no selectable rows, so up, down and fire are left unread there.
        if (screenState == 1 && (group = getScreenGroup(currentScreen)) != 2) {
            if (GameEngine.consumeUp()) {
                moveCursor(currentScreen, cursor - 1, -1, false);
            }
            if (GameEngine.consumeDown()) {
                moveCursor(currentScreen, cursor + 1, 1, false);
            }
            if (GameEngine.consumeFire()) {
                activateCurrent();
            }
        }
    }

    /**
     * With start true, the splash restarts at phase 0. Otherwise every 2000 ms the phase advances
     * and frees the previous image: phase 0 to 1 frees resource 0 and 1 to 2 frees resource 1.
     * Example: timeMark 1000, shown time 3100 gives elapsed 2100, so phase becomes 1 and timeMark
     * becomes 3100.
     */
    private static final void tickTimer(boolean start) {
        if (start) {
            timeMark = GameEngine.getShownTime();
            phase = 0;
            return;
        } else
        if (timeMark > 0L) {
            int elapsed = (int)(GameEngine.getShownTime() - timeMark);
            // In stage 5 the last splash image stays for a full 2000 ms before resource 2 is freed
            // and boot moves to stage 6.
            if (stage == 5 && phase == 2) {
                if (2000 - elapsed <= 0) {
                    ResourceManager.releaseResource(phase);
                    stage++;
                    return;
                }
            } else
            if (elapsed > 2000) {
                phase++;
                if (phase > 2) {
                    phase = 2;
                } else {
                    ResourceManager.releaseResource(phase - 1);
                }
                // Adding elapsed puts timeMark at the current time, so the next step again needs a
                // full 2000 ms.
                timeMark += elapsed;
                return;
            }
        }
    }

    /**
     * With firstBoot the language is marked unchosen and settings get defaults; without it only
     * progress slots 8 to 21 are reset, which is how command 15 keeps the options. Slot 22 is
     * never written here.
     */
    private static final void resetStates(boolean firstBoot) {
        if (stateArray == null) {
            // The array is created only when missing, so a reset keeps the same array object that
            // the store writes take.
            stateArray = new int[23];
        }
        if (firstBoot) {
            stateArray[0] = 5;
        }
        if (firstBoot) {
            stateArray[1] = soundDefaultOn ? 50 : 0;
            stateArray[3] = soundDefaultOn ? 50 : 0;
            stateArray[2] = 8;
            stateArray[4] = vibraEnabled ? 1 : 0;
            stateArray[5] = 1;
            stateArray[6] = 1;
            stateArray[7] = -1;
        }
        stateArray[19] = 0;
        stateArray[8] = 0x11011;
        stateArray[9] = 0x11011;
        stateArray[10] = 0x11011;
        stateArray[11] = 0x11011;
        stateArray[12] = 0x11011;
        stateArray[13] = 0;
        stateArray[14] = 0;
        stateArray[15] = 0;
        stateArray[16] = 0;
        stateArray[17] = 0;
        stateArray[18] = 0;
        stateArray[20] = -1;
        stateArray[21] = 0;
    }

    /**
     * Store 0 holds the settings ints and store 1 the results; the names must be set before any
     * store is read.
     */
    private static final void loadState() {
        ResourceManager.setStoreNames(new String[] {
            "nrkopt", "nrkhis"
        });
        stateArray = ResourceManager.getStoreInts(0);
        // Error 1 from the read gives first-boot defaults; data of the wrong length is cleared,
        // reset and marked dirty so that it gets written again.
        if (ResourceManager.takeLastError() == 1) {
            resetStates(true);
        } else
        if (stateArray.length != 23) {
            ResourceManager.clearStore(0);
            resetStates(true);
            ResourceManager.markDirty(0);
        }
        loadScores();
        int i = stateArray[0];
        if (languageOverride != null) {
            ResourceManager.loadLanguage(languageOverride);
            stateArray[0] = ResourceManager.languageIndex;
        } else {
            // Index 5 means no language was chosen yet, so language code 0 is loaded for now while
            // slot 0 stays 5 and stage 8 opens screen 27.
            if (i == 5) {
                i = 0;
            }
            ResourceManager.loadLanguage(ResourceManager.languageCodes[i]);
        }
    }

    /**
     * Always starts with 52 zeros, so a missing store or a short read leaves zero, meaning no
     * result, in every slot not read; read errors are ignored.
     */
    private static final void loadScores() {
        rewardCount = 0;
        scores = new int[52];
        byte buf[] = ResourceManager.getStoreData(1, false);
        if (ResourceManager.takeLastError() == 1) {
            return;
        }
        DataInputStream in;
        in = ResourceManager.toDataStream(buf);
        try {
            ResourceManager.readIntArray(in, scores);
        } catch (Exception _ex) {
        } finally {
            ResourceManager.closeQuietly(in);
        }
    }

    /**
     * Runs once until the next entry to the game. During boot it only marks the intro as done, so
     * stage 8 skips playMusic.
     */
    public static final void pauseGame() {
        // In the game, or on a menu outside group 4, the game is cancelled; handleCancel acts only
        // in the game state.
        if (!started) {
            started = true;
            GameEngine.clearKeys();
            if (screenState != 0) {
                stopSound();
                if (screenState == 2 || getScreenGroup(currentScreen) != 4) {
                    handleCancel();
                }
            } else {
                introDone = true;
            }
        }
    }

    /**
     * A pending switch is carried out at once; otherwise the game leaves to screen 16. Outside the
     * game nothing happens.
     */
    private static void handleCancel() {
        if (screenState == 2) {
            if (pendingTimer > 0) {
                pendingTimer = -1;
                changeScreen(pendingScreen, false);
                return;
            }
            changeScreen(16, false);
        }
    }

    private static int getScreenGroup(int id) {
        // Column 1 of screenInfo: 1 wrapped text, 2 no selectable rows, 3 level lists, 4 screens
        // whose cursor resets on leaving, 5 label and value rows.
        return screenInfo[id][1];
    }

    /**
     * Byte 0xff means no title; other values are read unsigned so ids 128 to 254 work.
     */
    private static final int getTitleId(int id) {
        byte icon;
        if ((icon = screenInfo[id][0]) != -1) {
            return icon & 0xff;
        } else {
            return -1;
        }
    }

    private static final void activateCurrent() {
        if (cursor >= 0) {
            byte item[];
            int index;
            // Group 1 rows are generated text lines, so the command always comes from the screen's
            // own first row.
            index = getScreenGroup(currentScreen) != 1 ?
                cursor : 0;
            item = screenItems[currentScreen][index];
            // Command and parameter are read unsigned, so handleCommand sees 0 to 255; command 8
            // casts back to byte to test for a negative parameter.
            handleCommand(item[3] & 0xff, item[4] & 0xff);
        }
    }

    /**
     * Flips the slot between 0 and 50 and sends both volumes to the sound object; only slot 1
     * restarts the music so its change is heard at once.
     */
    private static final void toggleOption(int id) {
        int old;
        boolean flag;
        old = stateArray[id];
        flag = id == 1;
        stateArray[id] = old != 0 ? 0 : 50;
        sound.setOptions(stateArray[1], stateArray[3]);
        if (flag) {
            playMusic(false);
        }
        // Rebuilds the current screen so the option labels show the new value.
        refreshCurrent();
    }

    /**
     * Formats texts 3 and 4 with text 60 when the matching volume is on and text 61 when it is 0.
     */
    private static void refreshOptionLabels() {
        int value = stateArray[1];
        String s;
        s = value != 0 ? ResourceManager.getText(60) :
            ResourceManager.getText(61);
        ResourceManager.formatSingle(3, s);
        value = stateArray[3];
        s = value != 0 ? ResourceManager.getText(60) : ResourceManager.getText(61);
        ResourceManager.formatSingle(4, s);
    }

    /**
     * Command 3 returns to the back screen recorded in backScreens. Command 5 pushes a screen and 6
     * replaces one. Commands 8 and 9 load the selected level with 0 or 128, and 15 resets progress
     * while keeping options.
     */
    private static void handleCommand(int cmd, int param) {
        switch (cmd) {
        // Command 1 repeats the command of the highlighted row.
        case 1:
            activateCurrent();
            return;

        case 2:
            handleCommand(3, -1);
            return;

        case 3:
            changeScreen(backScreens[currentScreen], false);
            return;

        case 4:
            setState(2);
            return;

        case 5:
            changeScreen(param, true);
            return;

        case 6:
            changeScreen(param, false);
            return;

        case 7:
            selectScreen(param);
            changeScreen(2, true);
            return;

        case 8:
            // A negative parameter byte with a level other than the last started one sends the
            // player to screen 14 first; otherwise the level loads and play begins.
            if ((byte)param < 0 && selectedIndex != lastStartedLevel) {
                changeScreen(14, true);
                return;
            }
            Camera.loadLevel(selectedIndex, 0, true);
            setState(2);
            return;

        case 9:
            Camera.loadLevel(selectedIndex, 128, true);
            setState(2);
            return;

        case 10:
            Camera.resetState();
            setState(2);
            return;

        case 11:
            stopGame();
            return;

        case 13:
            unlockBit(param);
            return;

        case 14:
            // Stores and saves the choice only when it changed. If screen 19 was opened by
            // changeScreen's redirect (back screen 0), play continues to screen 1; otherwise it
            // returns.
            if (stateArray[7] != param) {
                stateArray[7] = param;
                Camera.refreshPlayer(true);
                saveState();
            }
            if (backScreens[19] == 0) {
                backScreens[1] = 0;
                handleCommand(6, 1);
                return;
            }
            handleCommand(3, -1);
            return;

        case 15:
            // Clears every store and resets progress while keeping options, drops cached menu
            // texts and rebuilds the zero score table before going back.
            showLoading(153);
            ResourceManager.clearAllStores();
            resetStates(false);
            menuLabels = null;
            menuValues = null;
            scores = null;
            loadScores();
            hideLoading();
            handleCommand(3, -1);
            return;

        case 16: {
            // Shows the next queued notice, or screen 2 when none is left.
            changeScreen(nextEvent(), false);
            return;
        }

        case 20: {
            int period;
            period = stateArray[6];
            period = period != 0 ? 0 : 1;
            stateArray[6] = period;
            refreshCurrent();
            return;
        }

        default:
            // Command 12 loads the language with the given code index, stores its index, saves and
            // reformats the labels before going back; unknown commands do nothing.
            if (cmd == 12) {
                ResourceManager.loadLanguage(ResourceManager.languageCodes[param]);
                stateArray[0] = ResourceManager.languageIndex;
                saveState();
                loadLabels();
                handleCommand(3, -1);
                return;
            }
            if (cmd == 18) {
                toggleOption(param);
                return;
            }
            if (cmd == 19) {
                toggleVibration();
                return;
            }
            if (cmd == 23) {
                handleExtra(param);
            }
            return;
        }
    }

    /**
     * Type 1 asks the platform to open exitUrl and then stops the game; a failed request is
     * swallowed and the game keeps running.
     */
    private static final void handleExtra(int type) {
        if (type == 1) {
            try {
                UrlLauncher.requestUrl(AppMain.instance, exitUrl);
                stopGame();
                return;
            } catch (Exception _ex) {
                return;
            }
        }
    }

    /**
     * Unlock flags of the current world, in slot 9 + worldIndex.
     */
    public static final int getUnlockFlags() {
        return stateArray[9 + worldIndex];
    }

    /**
     * A bit already set does nothing. Otherwise every bit in the same table 108 group is cleared
     * before the new one is set. Example: bitMasks[q] 0b0110, flags 0b0101, bit 1 gives cleared
     * 0b0001 and then 0b0011.
     */
    private static final void unlockBit(int bit) {
        int flags;
        flags = getUnlockFlags();
        int mask;
        mask = 1 << bit;
        if ((flags & mask) == 0) {
            int q;
            q = ResourceManager.getPixel(108, bit, 1);
            int cleared;
            cleared = flags & ~bitMasks[q];
            flags = cleared | mask;
            stateArray[9 + worldIndex] = flags;
            Camera.refreshPlayer(false);
            saveState();
            // moveCursor with direction 0 re-evaluates the soft keys, which turns the left key off
            // for the now-unlocked row on screen 17.
            moveCursor(currentScreen, cursor, 0, false);
        }
    }

    /**
     * Re-enters the same screen, which keeps the cursor for most groups, then puts the cursor
     * back. For lists other than groups 1 and 5 this happens only when the old row still exists
     * and is enabled.
     */
    public static final void refreshCurrent() {
        if (screenState == 1) {
            int pos;
            pos = cursor;
            changeScreen(currentScreen, false);
            boolean flag;
            flag = true;
            int group;
            if ((group = getScreenGroup(currentScreen)) != 1
                            && group != 5) {
                flag = pos < screenItems[currentScreen].length
                                && screenItems[currentScreen][pos][5] != 0;
            }
            if (flag) {
                moveCursor(currentScreen, pos, 0, false);
            }
        }
    }

    private static final void toggleVibration() {
        int val;
        val = stateArray[4];
        val = val != 0 ? 0 : 1;
        stateArray[4] = val;
        // Each toggle vibrates for 550 ms.
        GameEngine.vibrate(550);
        refreshCurrent();
    }

    private static final void drawBackground(Graphics g) {
        // Fills the screen, then centres splash image number phase with anchor 3 (horizontal and
        // vertical centre).
        g.setColor(phase != 2 ? -1 : -5957872);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        Image image;
        if (phase >= 0 && phase <= 2
            && (image = ResourceManager.getImage(phase)) != null) {
            g.drawImage(image,
                GameEngine.screenWidth >> 1,
                GameEngine.screenHeight >> 1, 3);
        }
        if (stage >= 2 && stage < 5) {
            // loading progress bar
            int y;
            y = GameEngine.screenHeight - 9;
            g.setColor(-4144960);
            g.fillRect(5, y, GameEngine.screenWidth - 10, 7);
            y++;
            int width;
            // The bar fills screenWidth - 12 pixels over 134 loads in fixed point scaled by 1024.
            // Example width 176: (164 << 10) / 134 = 1253, and 67 loads give (1253 * 67) >> 10 =
            // 81 pixels, about half.
            width = ((GameEngine.screenWidth - 12) << 10) / 134;
            width = (width * ResourceManager.loadIndex) >> 10;
            g.setColor(-11521155);
            g.fillRect(6, y, width, 5);
            return;
        }
    }

    /**
     * Stacks the bands from the top and bottom of the screen: the title text at y 2, a row sized
     * by sprite 14 under it, the soft key image 81 at the bottom, a footer text line above it, and
     * one more row above the footer for the down arrow.
     */
    private static final void computeLayout() {
        rowHeight = GameEngine.getSpriteHeight(14) + 3;
        topLineY = 2 + GameEngine.boldFontHeight + 1;
        titleBottom = topLineY + rowHeight;
        footerY = GameEngine.screenHeight
                - ResourceManager.getImageHeight(81) - 2 - 1;
        footerTop = footerY - GameEngine.infoFontHeight - 2;
        footerTop--;
        listBottom = footerTop - rowHeight;
        midLineY = listBottom;
        widthMargin = GameEngine.screenWidth - 8;
        initHints();
    }

    /**
     * Runs once during boot after the screen tables exist. It sizes the per-screen arrays, keeps
     * full copies of the screens that get filtered later, groups table 108 rows into bitMasks and
     * removes options that do not apply on this device.
     */
    private static final void initScreens() {
        computeLayout();
        backScreens = new byte[screenInfo.length];
        // The main menu's back screen is 26.
        backScreens[0] = 26;
        savedPos = new byte[screenInfo.length];
        rowWidths = new int[24];
        upgradeItems = screenItems[17];
        upgradeInfo = screenInfo[17];
        levelPageItems = screenItems[2];
        worldListItems = screenItems[1];
        bonusListItems = screenItems[7];
        bitMasks = new int[5];
        int count;
        count = ResourceManager.getImageHeight(108);
        // Table 108 has one row per unlock bit; its column 1 picks the group whose mask receives
        // that bit.
        for (int i = 0; i < count; i++) {
            int q;
            q = ResourceManager.getPixel(108, i, 1);
            bitMasks[q] |= 1 << i;
        }

        if (languageOverride != null) {
            filterItems(18, 59);
        }
        if (!soundAvailable) {
            filterItems(18, -1);
            filterItems(18, 3);
            filterItems(18, 4);
        }
        loadLabels();
        createSound();
    }

    /**
     * Also runs after a language change, so the formatted texts follow the new language.
     */
    private static final void loadLabels() {
        ResourceManager.formatText(0, appInfo);
        if (exitUrl != null && exitLink != null) {
            ResourceManager.formatSingle(18, exitLink);
            return;
        } else {
            filterItems(26, 18);
            return;
        }
    }

    private static final void initHints() {
        hints[2] = "(9)";
        hints[3] = "(3)";
        hints[4] = "(7)";
        hints[7] = "(3)";
        hints[8] = "(9)";
        hints[9] = "(7)";
        hints[10] = "(1)";
        hints[11] = "(0)";
        hints[12] = "(#)";
        hints[13] = "(*)";
    }

    /**
     * Removes the first row whose label id equals value, with -1 matching a 0xff label; nothing
     * changes when none match. The array is replaced, not edited, so arrays held elsewhere keep
     * all rows.
     */
    private static final void filterItems(int screen, int value) {
        byte items[][];
        int count;
        int index;
        count = (items = screenItems[screen]).length;
        index = -1;
        for (int i = 0; i < count; i++) {
            if (getFirstByte(items[i]) == value) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            byte result[][];
            int j;
            result = new byte[count - 1][];
            j = 0;
            for (int i = 0; i < count; i++) {
                if (i != index) {
                    result[j++] = items[i];
                }
            }
            screenItems[screen] = result;
        }
    }

    private static final void createSound() {
        sound = new Panel();
    }

    private static final void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Sends both stored volumes to the sound object.
     */
    private static final void refreshSoundVolumes() {
        if (sound != null) {
            sound.setOptions(stateArray[1], stateArray[3]);
        }
    }

    /**
     * Slot 2 starts at 8 and is the music played.
     */
    private static void playMusic(boolean flag) {
        playSound(stateArray[2], true, flag);
    }

    /**
     * When vibration is on, sound 10 vibrates instead of playing.
     */
    public static final void playSoundEffect(int id) {
        if (id != 10) {
            playSound(id, false, false);
            return;
        }
        if (stateArray[4] == 0) {
            playSound(id, false, false);
            return;
        } else {
            GameEngine.vibrate(550);
            return;
        }
    }

    /**
     * A negative id only refreshes the volumes; before createSound nothing happens.
     */
    private static final void playSound(int value, boolean loop, boolean flag1) {
        if (sound != null) {
            refreshSoundVolumes();
            if (value >= 0) {
                sound.play(value, loop, flag1);
            }
        }
    }

    /**
     * Star count 0 to 3 for an item: each of the three 64-bit masks built from slot pairs 13/14,
     * 15/16 and 17/18 adds 1 when bit index is set. Engine flags 7, 6 and 5 override the result
     * with 1, 2 and 3, and the later check wins.
     */
    public static final int getStatValue(int index) {
        long mask;
        mask = 1L << index;
        long total;
        total = 0L;
        // each pair of ints holds one 64-bit mask
        total += (((long)stateArray[13] << 32 | (long)stateArray[14] & 0xffffffffL) & mask) >>> index;
        total += (((long)stateArray[15] << 32 | (long)stateArray[16] & 0xffffffffL) & mask) >>> index;
        total += (((long)stateArray[17] << 32 | (long)stateArray[18] & 0xffffffffL) & mask) >>> index;
        total = GameEngine.isFlagSet(7) ?
            1L : total;
        total = GameEngine.isFlagSet(6) ?
            2L : total;
        total = GameEngine.isFlagSet(5) ?
            3L : total;
        return (int)total;
    }

    /**
     * Returns false unless value beats the stored count. Ids below 32 use the low ints 14, 16 and
     * 18, the rest the high ints 13, 15 and 17. Example: id 5, value 2 sets bit 5 in slots 14 and
     * 16.
     */
    public static final boolean unlockItem(int id, int value) {
        int old;
        if ((old = getStatValue(id)) != 0 && old >= value) {
            return false;
        }
        int low = id < 32 ? 1 : 0;
        int bit = id < 32 ? 1 << id : 1 << id - 32;
        int first;
        int end = (first = 13 + low) + value * 2;
        for (int i = first; i < end; i += 2) {
            stateArray[i] |= bit;
        }
        int achievement;
        // Table 114 column 9 names an achievement and column 10 its star threshold; it unlocks
        // when the count crosses the threshold, e.g. old 1, threshold 2, value 3.
        if ((achievement = ResourceManager.getPixel(114, id, 9)) >= 0
                && (stateArray[8] & 1 << achievement) == 0) {
            int val;
            val = ResourceManager.getPixel(114, id, 10);
            if (old < val && value >= val) {
                unlockAchievement(achievement);
            }
        }
        return true;
    }

    /**
     * Stores score when no result exists or it is lower. The improvement notice is queued only
     * when an earlier result existed. Example: old 0, score 5400 stores without notice; old 5400,
     * score 5000 stores and queues it.
     */
    public static void setScore(int id, int score, boolean save) {
        int old;
        if ((old = scores[id]) == 0 || score < old) {
            scores[id] = score;
            updateScoreText();
            if (old != 0) {
                pendingFlags |= 1;
            }
            if (save) {
                saveScores();
            }
        }
    }

    /**
     * No result shows text 190, a negative result its absolute number, and a positive one goes
     * through getDateText.
     */
    private static final void updateScoreText() {
        int value;
        if ((value = scores[selectedIndex]) == 0) {
            ResourceManager.formatSingle(14, ResourceManager.getText(190));
        } else {
            ResourceManager.formatSingle(14,
                    value < 0 ? String.valueOf(Math.abs(value))
                            : ResourceManager.getDateText(value));
        }
    }

    /**
     * Counts reward thresholds max(0, i - 1) * 100 for i from 0 to 51 that lie in (old, next].
     * Example: old 150, amount 120, next 270 crosses only 200, so count is 1 and text 7 and notice
     * bit 8 are set.
     */
    public static final void addReward(int amount) {
        if (amount > 0) {
            int old;
            int next;
            old = stateArray[19];
            next = old + amount;
            int count;
            count = 0;
            for (int i = 0; i < 52; i++) {
                int min;
                if ((min = Math.max(0, i - 1) * 100) > old && min <= next) {
                    count++;
                }
            }
            if (count > 0) {
                ResourceManager.formatSingle(7, String.valueOf(count));
                pendingFlags |= 8;
            }
            stateArray[19] += amount;
            saveState();
        }
    }

    /**
     * Name from table 108 column 0, description through table 110 at column 1; formats text 6,
     * sets text 200 to text 201, queues notice bit 4, then records and saves the bit.
     */
    private static final void unlockAchievement(int index) {
        int name, desc;
        name = ResourceManager.getPixel(108, index, 0);
        desc = ResourceManager.getValueAt(110,
            ResourceManager.getPixel(108, index, 1));
        ResourceManager.formatText(6,
            new String[] {
                ResourceManager.getText(name), ResourceManager.getText(desc)
            });
        ResourceManager.setText(200, ResourceManager.getText(201));
        pendingFlags |= 4;
        stateArray[8] |= 1 << index;
        saveState();
    }

    /**
     * Lowest star count among the rows, except the final row, of the level screen that world row
     * id names in column 4; starts at 4, so it stays 4 if no row is checked.
     */
    private static final int computeMinStars(int id) {
        int min;
        min = 4;
        int type;
        type = screenItems[1][id][4];
        byte items[][];
        int count;
        count = (items = screenItems[type]).length - 1;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, getStatValue(items[i][4]));
        }
        return min;
    }

    /**
     * Rebuilds the world list from the full rows, hides row 186 until bit 0x400000 or 0x800000 is
     * set or flag 8 is on, and gives each other row icon type 20 plus its minimum stars.
     */
    private static final void refreshWorldList() {
        screenItems[1] = copyItems(worldListItems);
        int flags;
        if (((flags = stateArray[8]) & 0x400000) == 0
                && ((flags & 0x800000) == 0)
                && !GameEngine.isFlagSet(8)) {
            filterItems(1, 186);
        }
        int count;
        count = screenItems[1].length - 1;
        for (int i = 0; i < count; i++) {
            byte item[];
            if (getFirstByte(item = screenItems[1][i]) != 186) {
                item[1] = (byte)(20 + computeMinStars(i));
            }
        }
    }

    /**
     * Screen 7 is rebuilt from its full rows unless flag 8 is on, hiding row 188 without bit
     * 0x400000 and row 189 without bit 0x800000. Other screens set each row's icon to 20 plus that
     * row's stars, skipping the final row.
     */
    private static final void refreshItems(int id) {
        switch (id) {
        case 7:
            if (!GameEngine.isFlagSet(8)) {
                screenItems[id] = copyItems(bonusListItems);
                int flags;
                if (((flags = stateArray[8]) & 0x400000) == 0) {
                    filterItems(id, 188);
                }
                if ((flags & 0x800000) == 0) {
                    filterItems(id, 189);
                }
            }
            break;

        default:
            int count;
            count = screenItems[id].length - 1;
            for (int i = 0; i < count; i++) {
                byte item[];
                byte value;
                value = (byte)(20 + getStatValue((item = screenItems[id][i])[4]));
                item[1] = value;
            }

            break;
        }
    }

    /**
     * Returns the next screen to show: queued notices first (10, 11, 12), then star milestones
     * (13), else 2. The least star count over items 0 to 49 sets bit 0x400000 at 1, 0x800000 at 2,
     * and at 3 unlocks achievement 20, whose bit is 0x100000.
     */
    private static final int nextEvent() {
        if ((pendingFlags & 0x4) != 0) {
            pendingFlags &= 0xfffffffb;
            return 10;
        }
        if ((pendingFlags & 0x1) != 0) {
            pendingFlags &= 0xfffffffe;
            return 11;
        }
        if ((pendingFlags & 0x8) != 0) {
            pendingFlags &= 0xfffffff7;
            return 12;
        }
        int flags;
        flags = stateArray[8];
        int stars;
        if ((stars = minStarCount()) != 4) {
            if ((flags & 0x400000) == 0
                && stars >= 1) {
                stateArray[8] |= 0x400000;
                saveState();
                return 13;
            }
            if ((flags & 0x800000) == 0
                && stars >= 2) {
                stateArray[8] |= 0x800000;
                saveState();
                return 13;
            }
            if (stars == 3 && (flags & 0x100000) == 0) {
                unlockAchievement(20);
                // unlockAchievement has just queued bit 4, but screen 10 is returned here, so the
                // bit is cleared to avoid showing it twice.
                pendingFlags &= 0xfffffffb;
                return 10;
            }
        }
        return 2;
    }

    private static final int minStarCount() {
        int stars;
        stars = 4;
        for (int i = 0; i < 50; i++) {
            stars = Math.min(stars, getStatValue(i));
        }
        return stars;
    }

    /**
     * True when any row but the final one passes canShow.
     */
    private static final boolean anyEnabled(int screen) {
        byte items[][];
        int count;
        count = (items = screenItems[screen]).length - 1;
        for (int j = 0; j < count; j++) {
            if (canShow(items[j][4])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows whose table 114 type is not 6 need a reward total of max(0, effect - 1) * 100, so
     * effect 5 needs 400, unless flag 3 is on. Type 6 rows 50 and 51 need bits 0x400000 and
     * 0x800000, and flag 8 shows them all.
     */
    private static final boolean canShow(int effect) {
        boolean special;
        special = ResourceManager.getPixel(114, effect, 0) == 6;
        if (!special) {
            int min;
            min = Math.max(0, effect - 1) * 100;
            if (stateArray[19] < min
                    && !GameEngine.isFlagSet(3)) {
                return false;
            }
            return true;
        } else {
            int flags;
            flags = stateArray[8];
            if ((effect == 50 && (flags & 0x400000) != 0)
                    || (effect == 51 && (flags & 0x800000) != 0)
                    || GameEngine.isFlagSet(8)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Fills the level texts for q. Columns 5 to 7 of table 114 are three thresholds, which kind
     * goalKind from table 113 formats. In kind 3 each later string accumulates one more requirement.
     * Format 15 receives the thresholds from third to first.
     */
    private static final void selectScreen(int q) {
        String bronzeText;
        String goldText;
        String silverText;
        selectedIndex = q;
        int type;
        type = ResourceManager.getPixel(114, q, 0);
        int bronze, silver, gold;
        bronze = ResourceManager.getPixel(114, q, 5);
        silver = ResourceManager.getPixel(114, q, 6);
        gold = ResourceManager.getPixel(114, q, 7);
        int achievement;
        achievement = ResourceManager.getPixel(114, q, 9);
        int titleText;
        int descriptionText;
        int goalKind;
        int extraText;
        titleText = ResourceManager.getPixel(113, type, 0);
        descriptionText = ResourceManager.getPixel(113, type, 1);
        goalKind = ResourceManager.getPixel(113, type, 2);
        extraText = ResourceManager.getPixel(113, type, 3);
        bronzeText = silverText = goldText = null;
        // Kind 1 multiplies thresholds by 60 for getDateText, kind 2 shows the plain numbers, kind
        // 3 lists trick texts and kind 4 multiplies by 60 for getTimeText.
        switch (goalKind) {
        case 1:
            bronzeText = ResourceManager.getDateText(bronze * 60);
            silverText = ResourceManager.getDateText(silver * 60);
            goldText = ResourceManager.getDateText(gold * 60);
            break;

        case 2:
            bronzeText = String.valueOf(bronze);
            silverText = String.valueOf(silver);
            goldText = String.valueOf(gold);
            break;

        case 3:
            String goldLine;
            // Trick texts use the same base 125 as buildDescription, with the key label appended
            // when one exists.
            goldLine = (new StringBuffer()).append('\n').append(ResourceManager.getText(gold + 125)).toString();
            if (hints[gold] != null) {
                goldLine = (new StringBuffer()).append(goldLine).append(hints[gold]).toString();
            }
            String silverLine;
            silverLine = (new StringBuffer()).append('\n').append(ResourceManager.getText(silver + 125)).toString();
            if (hints[silver] != null) {
                silverLine = (new StringBuffer()).append(silverLine).append(hints[silver]).toString();
            }
            String bronzeLine;
            bronzeLine = (new StringBuffer()).append('\n').append(ResourceManager.getText(bronze + 125)).toString();
            if (hints[bronze] != null) {
                bronzeLine = (new StringBuffer()).append(bronzeLine).append(hints[bronze]).toString();
            }
            // Example: lines "\nA", "\nB", "\nC" for bronze, silver and gold give gold
            // "\nA\nB\nC\n", silver "\nA\nB\n" and bronze "\nA\n".
            goldText = (new StringBuffer()).append(bronzeLine).append(silverLine).append(goldLine).append('\n').toString();
            silverText = (new StringBuffer()).append(bronzeLine).append(silverLine).append('\n').toString();
            bronzeText = (new StringBuffer()).append(bronzeLine).append('\n').toString();
            break;

        case 4:
            bronzeText = ResourceManager.getTimeText(bronze * 60);
            silverText = ResourceManager.getTimeText(silver * 60);
            goldText = ResourceManager.getTimeText(gold * 60);
            break;
        }
        // Text 203 gets a summary of four effects. In each group x & -x keeps the lowest set bit
        // and minus 1 turns it into a run of ones whose count is its index; e.g. 0b10100 gives
        // 0b100, then 0b11, so index 2.
        if (extraText == 203) {
            int effects;
            int a, b, c, d;

            effects = Camera.buildFlags(ResourceManager.getPixel(114, q, 3),
                    ResourceManager.getPixel(112,
                            ResourceManager.getPixel(114, q, 1), 0));
            // index of the lowest set bit in each group
            a = GameEngine.bitCount(((a = effects & bitMasks[0]) & -a) - 1);
            b = GameEngine.bitCount(((b = effects & bitMasks[1]) & -b) - 1);
            c = GameEngine.bitCount(((c = effects & bitMasks[2]) & -c) - 1);
            d = GameEngine.bitCount(((d = effects & bitMasks[3]) & -d) - 1);
            ResourceManager.formatText(16, new String[] {
                ResourceManager.getText(ResourceManager.getPixel(108, a, 0)),
                ResourceManager.getText(ResourceManager.getPixel(108, b, 0)),
                ResourceManager.getText(ResourceManager.getPixel(108, c, 0)),
                ResourceManager.getText(d < 21 ? ResourceManager.getPixel(108, d, 0) : 86) });
            ResourceManager.setText(203, ResourceManager.getText(16));
        }
        // Info text is 201 by default and 15 when thresholds were formatted; type 5 levels move
        // that into 202 and show their trick list, written to 198 by buildDescription.
        int infoId;
        infoId = 201;
        if (bronzeText != null) {
            ResourceManager.formatText(15,
                new String[] {
                    goldText, silverText, bronzeText
                });
            infoId = 15;
        }
        if (type == 5) {
            ResourceManager.setText(202, ResourceManager.getText(infoId));
            buildDescription(q, null, true);
            infoId = 198;
        }
        boolean achievementOpen;
        // Text 194 is shown while the level's achievement is still locked, otherwise text 201.
        achievementOpen = achievement >= 0 && (stateArray[8] & 1 << achievement) == 0;
        ResourceManager.setText(196, ResourceManager.getText(titleText));
        ResourceManager.setText(198, ResourceManager.getText(infoId));
        ResourceManager.setText(197, ResourceManager.getText(descriptionText));
        ResourceManager.setText(199, ResourceManager.getText(extraText));
        ResourceManager.setText(200, ResourceManager.getText(achievementOpen ?
                    194 : 201));
        // The level page is rebuilt from its full rows: row 180 stays only for types 2 and 3, and
        // type 6 also loses row -1.
        screenItems[2] = copyItems(levelPageItems);
        if (type != 2 && type != 3) {
            filterItems(2, 180);
        }
        if (type == 6) {
            filterItems(2, -1);
        }
        setWorldName(q);
        updateScoreText();
    }

    private static final void setWorldName(int id) {
        worldIndex = ResourceManager.getPixel(112,
                ResourceManager.getPixel(114, id, 1), 0);
        ResourceManager.setText(195, ResourceManager.getText(154 + worldIndex));
    }

    /**
     * Copies only the outer array, so filtering the copy leaves the original alone while edits
     * inside a row, such as column 1 icons and column 5 flags, reach both.
     */
    private static final byte[][] copyItems(byte items[][]) {
        byte result[][];
        int i;
        result = new byte[i = items.length][];
        System.arraycopy(items, 0, result, 0, i);

        return result;
    }

    /**
     * Table 114 column 8 holds required trick bits 0 to 13; a trick with a nonzero entry in flags
     * counts as done and is left out, and null flags lists all. Example: bits 1 and 5 give text
     * 191, newline, text 126, blank line, text 192, newline, text 130.
     */
    public static final String buildDescription(int id, int flags[], boolean withHints) {
        StringBuffer desc;
        desc = new StringBuffer();
        int requiredTricks;
        requiredTricks = ResourceManager.getPixel(114, id, 8);
        boolean firstGroup = false;
        boolean secondGroup = false;
        for (int i = 0; i < 14; i++) {
            if ((requiredTricks & 1 << i) != 0 && (flags == null || flags[i] == 0)) {
                if (i <= 4) {
                    firstGroup = true;
                } else {
                    secondGroup = true;
                }
            }
        }

        if (firstGroup) {
            desc.append(ResourceManager.getText(191));
        }
        for (int i = 0; i < 14; i++) {
            if ((requiredTricks & 1 << i) != 0 && (flags == null || flags[i] == 0)) {
                if (desc.length() > 0) {
                    desc.append('\n');
                }
                if (i > 4 && secondGroup) {
                    if (firstGroup) {
                        desc.append('\n');
                    }
                    desc.append(ResourceManager.getText(192));
                    desc.append('\n');
                    secondGroup = false;
                }
                desc.append(ResourceManager.getText(i + 125));
                if (withHints && hints[i] != null) {
                    desc.append(' ');
                    desc.append(hints[i]);
                }
            }
        }
        // The result goes to text 198 and is also returned.
        String text;
        text = desc.toString();
        ResourceManager.setText(198, text);
        return text;
    }

    /**
     * frameCounter counts frames spent busy; the message sits at the bottom left.
     */
    private static final void drawLoading(Graphics g) {
        g.setColor(-5957872);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        frameCounter++;

        if (toastText != null) {
            drawText(g, GameEngine.infoFont, -1, toastText, 5,
                GameEngine.screenHeight - GameEngine.infoFontHeight - 5, 20);
        }
    }

    /**
     * Draws the background effect, bars and divider lines, the icon and title (moved by the
     * marquee when active), the list clipped to the view, the arrows and the footer text.
     */
    private static final void drawScreen(Graphics g, int index) {
        g.setColor(-5957872);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int screen;
        screen = getScreenGroup(index);
        byte info[];
        info = screenInfo[index];
        byte items[][];
        items = screen != 1 ? screenItems[index] : overlayItems;
        if (items == null) {
            return;
        }
        int length;
        length = items.length;
        // The moving image ends at the middle line, filling the space above it.
        drawScrolling(g, ResourceManager.getImage(86), 0, midLineY);
        g.setColor(-7597042);
        g.fillRect(0, topLineY, GameEngine.screenWidth, rowHeight);
        g.fillRect(0, midLineY, GameEngine.screenWidth, rowHeight);
        g.fillRect(0, footerY, GameEngine.screenWidth, GameEngine.screenHeight - footerY);
        g.setColor(-13883095);
        g.drawLine(0, topLineY, GameEngine.screenWidth, topLineY);
        g.drawLine(0, titleBottom, GameEngine.screenWidth, titleBottom);
        g.drawLine(0, midLineY, GameEngine.screenWidth, midLineY);
        g.drawLine(0, footerTop, GameEngine.screenWidth, footerTop);
        g.drawLine(0, footerY, GameEngine.screenWidth, footerY);
        int titleId;
        titleId = getTitleId(index);
        int textX;
        textX = 2;
        byte iconType;
        if ((iconType = info[2]) > 0) {
            textX += (1 + ResourceManager.getImageWidth(iconType));
            drawIcon(iconType, 2, 2);
        }
        if (titleId != -1) {
            if (scrollers[0][0] != 0) {
                textX = GameEngine.screenWidth - tickScroller(scrollers[0]);
            }
            drawText(g, GameEngine.boldFont, -217033,
                ResourceManager.getText(titleId), textX, 2, 20);
        }
        int scroll;
        // Laid out every frame with easing so that scrollPos slides toward the target.
        layoutList(currentScreen, true, false);
        // Rounds the scaled offset to the nearest pixel: scrollPos -10752 gives (-10752 + 512) >>
        // 10 = -10.
        scroll = (scrollPos + 512 >> 10) + listTop;
        g.setClip(4, listTop, widthMargin, viewHeight);
        switch (screen) {
        default:
            if (screen == 5) {
                drawMenu(g, scroll);
                break;
            }
            // Rows with an icon in the first row use the icon layout; others are centred text.
            if (items[0][1] >= 0) {
                drawRowItems(g, items, length, scroll);
            } else {
                drawItemList(g, screen, items, length, scroll);
            }
            break;

        case 2:
            break;
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (showUp) {
            GameEngine.drawSprite(14, GameEngine.screenWidth >> 1,
                topLineY + 2, 0);
        }
        if (showDown) {
            GameEngine.drawSprite(14, GameEngine.screenWidth >> 1,
                midLineY + 2, 1);
        }
        // Long footer texts wait toastTimer frames, then move left 1.5 pixels a frame (1536 /
        // 1024) and wrap at scrollWrap so the text comes back in from the right.
        if (toastText != null) {
            int tx;
            int ty;
            tx = GameEngine.screenWidth - (scrollX >> 10);
            ty = footerTop + 1;
            drawText(g, GameEngine.infoFont, -1, toastText, tx, ty, 20);
            if (--toastTimer < 0) {
                scrollX += 1536;
                if (scrollX >= scrollWrap) {
                    scrollX -= scrollWrap;
                }
            }
        }
    }

    /**
     * Splits the image into as many strips as table 132 has rows and draws each under its own
     * clip, shifted by its row's offset divided by 1024. The starting row follows frameCount, so
     * the offsets travel through the strips each frame; the image's bottom edge sits at y.
     */
    private static final void drawScrolling(Graphics g, Image image, int x, int y) {
        int total;
        total = ResourceManager.getImageHeight(132);
        int strip;
        strip = GameEngine.frameCount % total;
        int h;
        h = image.getHeight() / total;
        y -= image.getHeight();
        x -= 5;
        GameEngine.saveClip();
        // draw the image strip by strip, each strip shifted by its own offset
        for (int i = 0; i < total; i++) {
            int offset;
            offset = ResourceManager.getPixel(132, strip, 0) >> 10;
            GameEngine.intersectClip(0, y + i * h, GameEngine.screenWidth, h);
            g.drawImage(image, x + offset, y, 20);
            if (++strip >= total) {
                strip = 0;
            }
        }

        GameEngine.restoreClip();
    }

    /**
     * Puts the cursor row at the top, then limits the offset to the range from -maxScroll to 0.
     * Example: height 16, cursor 5, maxScroll 48 gives -80, limited to -48.
     */
    private static final void clampScroll(int h) {
        scrollOffset = -cursor * h;
        if (scrollOffset < -maxScroll) {
            scrollOffset = -maxScroll;
        }
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    private static final void layoutList(int index, boolean interpolate, boolean force) {
        showUp = false;
        showDown = false;
        int kind;
        byte items[][];
        if ((items = (kind = getScreenGroup(index)) != 1 ?
                screenItems[index] : overlayItems) == null) {
            return;
        }
        int length;
        length = items.length;
        listHeight = listBottom - titleBottom - 4;
        contentHeight = measureBlock(items);
        listTop = titleBottom + 2;
        viewHeight = listBottom - 2 - listTop;
        // Content that fits is centred and needs no arrows, so the method returns before the arrow
        // flags are set.
        if (listHeight >= contentHeight) {
            scrollOffset = listHeight - contentHeight >> 1;
            scrollPos = scrollOffset << 10;
            maxScroll = contentHeight - viewHeight;
            return;
        }
        int h;
        h = measureRow(items[0]);
        int oldH, maxRows;
        oldH = viewHeight;
        // The view is cut to whole rows and re-centred in the leftover space; every row is taken
        // as tall as the first.
        maxRows = viewHeight / h;
        viewHeight = maxRows * h;
        listTop += (oldH - viewHeight) / 2;
        maxScroll = contentHeight - viewHeight;
        if (kind != 1 && kind != 5) {
            if (force) {
                clampScroll(h);
            }
            int offset;
            int first;
            int last;
            offset = -scrollOffset;
            first = offset / h;
            last = first + maxRows;
            // With more than two visible rows the offset moves one row early so a neighbour of the
            // cursor stays in view. Example: height 16, four rows, offset 0: cursor 3 reaches last
            // - 1 = 3, so offset becomes 16.
            if (maxRows > 2) {
                if (cursor <= first) {
                    offset -= h;
                }
                if (cursor >= last - 1) {
                    offset += h;
                }
            } else {
                if (cursor < first) {
                    offset -= h;
                }
                if (cursor > last - 1) {
                    offset += h;
                }
            }
            if (offset > maxScroll) {
                offset = maxScroll;
            }
            if (offset < 0) {
                offset = 0;
            }
            scrollOffset = -offset;
        } else {
            // Groups 1 and 5 scroll by line: the cursor is the top line, at most length - maxRows.
            if (cursor > length - maxRows) {
                cursor = length - maxRows;
            }
            clampScroll(h);
        }
        int diff;
        // Eases by a quarter of the gap per frame and snaps once within 3 scaled units; without
        // interpolation it jumps straight to the target.
        if (interpolate) {
            if ((diff = (scrollOffset << 10) - scrollPos) >= -3
                            && diff <= 3) {
                scrollPos += diff;
            } else {
                scrollPos += diff / 4;
            }
        } else {
            scrollPos = scrollOffset << 10;
        }
        showUp = scrollOffset < 0;
        showDown = scrollOffset > -maxScroll;
    }

    /**
     * Label column is centred from the widest label less the icon width but kept at least
     * iconWidth + 8 from the left. The cursor row uses a second colour and disabled rows a third;
     * the cursor row with an active marquee draws the full text, others their wrapped slot from
     * layoutRows.
     */
    private static final void drawRowItems(Graphics g, byte items[][], int numItems, int scroll) {
        int y = scroll;
        int h = measureRow(items[0]);
        int textY = h - GameEngine.titleFontHeight >> 1;
        byte rowType;
        rowType = items[0][1];
        int iconSprite;
        int iconWidth = GameEngine.getSpriteWidth(iconSprite = getIconSprite(rowType));
        int iconHeight = GameEngine.getSpriteHeight(iconSprite);
        int iconOffset = 0;
        if (iconHeight < h) {
            iconOffset = h - iconHeight >> 1;
        }
        int contentWidth = maxWidth(items) - iconWidth - 4;
        int cx = GameEngine.screenWidth - contentWidth >> 1;
        int minX = iconWidth + 8;
        if (cx < minX) {
            cx = minX;
        }
        int scr[];
        scr = scrollers[1];
        for (int i = 0; i < numItems; i++) {
            // Rows at or above the top edge are skipped; drawing stops after the first row beyond
            // the clip's bottom.
            if (y > 0) {
                byte item[];
                int labelId;
                labelId = getFirstByte(item = items[i]);
                byte iconType;
                if ((iconType = item[1]) >= 0) {
                    drawIcon(iconType, cx - 4, y + iconOffset);
                    drawHintIcon(g, item, cx - 4, y + iconOffset);
                }
                int color;
                color = i != cursor ? -217033 : -1;

                color = items[i][5] != 0 ?
                    color : -13883095;
                int x;
                x = cx;
                if (i == cursor && scr[0] != 0) {
                    x = GameEngine.screenWidth - tickScroller(scr);
                    drawText(g, GameEngine.titleFont, color,
                        ResourceManager.getText(labelId), x, y + textY, 20);
                } else {
                    drawText(g, GameEngine.titleFont, color,
                        ResourceManager.getWrappedText(i), x, y + textY, 20);
                }
            }
            if (y > g.getClipY() + g.getClipHeight()) {
                return;
            }
            y += h;
        }
    }

    /**
     * On screen 17 unlocked rows get icon 14; on screen 19 the command 14 row whose parameter
     * equals slot 7 gets icon 6.
     */
    private static final void drawHintIcon(Graphics g, byte info[], int x, int y) {
        if (currentScreen == 17) {
            byte effect;
            effect = info[4];
            if ((getUnlockFlags() & 1 << effect) != 0) {
                drawIcon(14, x, y);
            }
        }
        if (currentScreen == 19 && info[3] == 14
                && stateArray[7] == info[4]) {
            drawIcon(6, x, y);
        }
    }

    /**
     * Draws five rows; a label that is the same object as text -1 is a centred heading (anchor 17,
     * horizontal centre and top), others put the label at the left and the value right-aligned
     * (anchor 24).
     */
    private static final void drawMenu(Graphics g, int y) {
        int ty;
        Font f;
        String value;
        String prefix;
        ty = y;
        f = GameEngine.titleFont;
        prefix = ResourceManager.getText(-1);
        for (int i = 0; i < 5; i++) {
            if ((value = menuLabels[i]) == prefix) {
                drawText(g, f, -217033, value,
                    GameEngine.screenWidth >> 1, ty, 17);
            } else {
                drawText(g, f, -217033, value, 8, ty, 20);
                drawText(g, f, -217033, menuValues[i],
                    GameEngine.screenWidth - 4, ty, 24);
            }
            ty += GameEngine.titleFontHeight;
            ty += 2;
        }
    }

    /**
     * Draws a one-pixel shadow below and right of the text before the text.
     */
    private static void drawText(Graphics g, Font f, int color, String text, int x, int y, int anchor) {
        g.setFont(f);
        // shadow first, then the text itself
        g.setColor(-16119286);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private static void setFirstByte(byte item[], int id) {
        item[0] = (byte)id;
    }

    /**
     * Reads the byte unsigned except 0xff, which becomes -1 for no label.
     */
    private static int getFirstByte(byte item[]) {
        byte id;
        return (id = item[0]) != -1 ? id & 0xff : -1;
    }

    /**
     * Type table column 0 indexes itemIds for the sprite; drawIcon passes column 1 as the sprite's
     * draw argument.
     */
    private static final int getIconSprite(int typeId) {
        return itemIds[typeTable[typeId][0]];
    }

    private static final void drawIcon(int type, int x, int y) {
        GameEngine.drawSprite(itemIds[typeTable[type][0]], x, y, typeTable[type][1]);
    }

    /**
     * Icon rows are as tall as the icon, or the font if taller and labelled; text rows are font
     * height. Two pixels of spacing are added.
     */
    private static final int measureRow(byte item[]) {
        int h;
        int id;
        id = getFirstByte(item);
        byte typeId;
        if ((typeId = item[1]) >= 0) {
            h = GameEngine.getSpriteHeight(getIconSprite(typeId));
            if (id != -1) {
                h = Math.max(GameEngine.titleFontHeight, h);
            }
        } else {
            h = GameEngine.titleFontHeight;
        }
        h += 2;
        return h;
    }

    private static final int measureBlock(byte items[][]) {
        return measureRow(items[0]) * items.length;
    }

    private static final int maxWidth(byte items[][]) {
        int bestW;
        bestW = 0;
        for (int e = 0; e < items.length; e++) {
            int labelId;
            int w;
            if ((labelId = getFirstByte(items[e])) != -1
                    && (w = ResourceManager.getTextWidth(labelId,
                        GameEngine.titleFont)) > bestW) {
                bestW = w;
            }
        }

        return bestW;
    }

    /**
     * Wraps each label into dynamic slot i to fit widthMargin less the padding, which uses the
     * first row's icon for every row, and stores the full width for the marquee.
     */
    private static final void layoutRows(int id) {
        byte items[][];
        int length;
        length = (items = screenItems[id]).length;
        byte iconType;
        int pad;
        for (int i = 0; i < length; i++) {
            byte item[];
            int w;
            String text;
            item = items[i];
            pad = 4;
            if ((iconType = items[0][1]) >= 0) {
                pad = GameEngine.getSpriteWidth(getIconSprite(iconType)) + 4;
            }
            text = ResourceManager
                    .getText(getFirstByte(item));
            ResourceManager.setWrappedText(text, i, widthMargin - pad,
                GameEngine.titleFont);
            w = pad
                    + ResourceManager.measureWidth(text, GameEngine.titleFont);
            rowWidths[i] = w;
        }
    }

    private static final boolean handleEvent() {
        int keys, vk;
        if ((keys = GameEngine.takePendingKeys()) != 0) {
            switch (screenState) {
            case 1:
                vk = -1;
                // Key codes are matched exactly: 0x20000 fires entry 3, 0x40000 entry 4, and
                // 0x80000 entry 4 too, except on group 1 screens without entry 4, where it uses
                // entry 3.
                if (keys == 0x20000 && leftKeyEnabled) {
                    vk = 3;
                }
                if (keys == 0x40000 && rightKeyEnabled) {
                    vk = 4;
                }
                if (keys == 0x80000 && rightKeyEnabled) {
                    vk = 4;
                    if (getScreenGroup(currentScreen) == 1
                                    && screenInfo[currentScreen][4] < 0) {
                        vk = 3;
                    }
                }
                byte item;
                if (vk >= 0 && (item = screenInfo[currentScreen][vk]) >= 0) {
                    handleCommand(GameEngine.spriteTable[item][3], -1);
                }
                break;

            // In the game 0x20000 and 0x80000 cancel, and 0x40000 opens screen 15, first
            // rebuilding a type 5 level's trick list from the player's frame stats.
            case 2:
                if (keys == 0x20000 || keys == 0x80000) {
                    handleCancel();
                }
                if (keys == 0x40000) {
                    if (ResourceManager.getPixel(114, selectedIndex, 0) == 5) {
                        buildDescription(selectedIndex, Camera.player.frameStats, true);
                        ResourceManager.setText(199, ResourceManager.getText(202));
                    }
                    changeScreen(15, false);
                }
                break;

            default:
                return false;
            }

            // Any pending keys count as handled in states 1 and 2, even when no entry matched.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entering the game clears `started`, so pauseGame can run again, and enables both soft keys.
     */
    private static void setState(int state) {
        GameEngine.clearKeys();
        if (state == 2) {
            started = false;
            stopSound();
            rightKeyEnabled = leftKeyEnabled = true;
            Camera.resetDisplayIfNeeded(true);
        } else
        if (state == 1 && screenState == 2) {
            stopSound();
            Camera.resetDisplayIfNeeded(false);
        }
        // setState shows the soft keys only in the game.
        GameEngine.softKeysVisible = state == 2;
        screenState = state;
    }

    /**
     * The switch happens after 15 update frames, counted in update.
     */
    public static final void setPending(int id) {
        pendingScreen = id;
        pendingTimer = 15;
    }

    /**
     * Writes notice texts 209 and 210 and the soft key entries of screen 28; the entries stay
     * until the next call.
     */
    private static final void setNotice(String text, String hint, int leftKey, int rightKey) {
        ResourceManager.setText(209, text);
        ResourceManager.setText(210, hint);
        screenInfo[28][3] = (byte)leftKey;
        screenInfo[28][4] = (byte)rightKey;
    }

    /**
     * backScreens is written after changeScreen, because changeScreen with push false does not
     * record a back screen itself.
     */
    private static final void openNotice(String text, String hint, int leftKey, int rightKey, int backScreen) {
        setNotice(text, hint, leftKey, rightKey);
        setBackScreen(28, backScreen);
    }

    /**
     * changeScreen must run first, as it would not store the back screen when called without push.
     */
    private static void setBackScreen(int id, int backScreen) {
        changeScreen(id, false);
        backScreens[id] = (byte)backScreen;
    }

    /**
     * With push true the move is a push: the cursor is remembered, and the current screen becomes
     * the target's back screen (command 3). With push false the cursor resets to 0 unless the
     * screen is re-entered, and group 4 screens always reset.
     */
    private static void changeScreen(int id, boolean push) {
        boolean changed;
        GameEngine.clearKeys();
        if (push) {
            if (getScreenGroup(currentScreen) != 1) {
                // Group 1 screens are not given a saved position on a push, since their lines are
                // rebuilt each time.
                savedPos[currentScreen] = (byte)cursor;
            }
            if (id != currentScreen) {
                backScreens[id] = (byte)currentScreen;
            }
        } else {
            byte pos;
            pos = (byte)(currentScreen != id ? 0 : cursor);
            // Leaving a group 4 screen always resets its saved cursor to 0.
            if (screenInfo[currentScreen][1] == 4) {
                pos = 0;
            }
            savedPos[currentScreen] = pos;
        }
        // Leaving screen 26 resets the main menu's cursor.
        if (currentScreen == 26) {
            savedPos[0] = 0;
        }
        // A real change passes force to moveCursor, which then ignores the old cursor so the
        // footer text and layout are refreshed.
        changed = id != currentScreen
                        || screenState != 1;
        applyScreenItems(currentScreen, id);
        if (screenState != 1) {
            setState(1);
        }
        overlayItems = (byte[][]) null;
        ResourceManager.initDynamicTexts(0);
        boolean growable;
        int kind;
        if ((kind = getScreenGroup(id)) == 1) {
            // Screens 21 to 24 show a loading message while their text is wrapped.
            growable = id == 23 || id == 22
                            || id == 21 || id == 24;
            int maxWidth;
            maxWidth = widthMargin;
            buildList(id, GameEngine.titleFont, maxWidth, growable);
        }
        layoutRows(id);
        // Direction 1 makes moveCursor skip disabled rows downward from the saved position.
        moveCursor(id, savedPos[id], 1, changed);
        layoutList(id, false, false);
        refreshTitleScroller(id);
        // currentScreen is updated only after the layout calls, so up to here it still names the
        // screen being left.
        currentScreen = id;
        // With no player choice yet, the world list redirects to screen 19 with back screen 0, and
        // command 14 then continues to screen 1.
        if (id == 1 && stateArray[7] == -1) {
            backScreens[19] = 0;
            changeScreen(19, false);
            return;
        }
        // When the section index differs from the last recorded one, notice screen 28 is shown
        // with texts 72 and 193, key entry 5 first and none second, returning to this screen; the
        // new index is then saved.
        if (kind == 3 || id == 2) {
            int last;
            int index;
            last = stateArray[20];
            if ((index = screenIndex(id)) >= 0) {
                if (last >= 0 && last != index) {
                    openNotice(ResourceManager.getText(72),
                        ResourceManager.getText(193), 5, -1, id);
                }
                stateArray[20] = index;
                saveState();
            }
        }
    }

    /**
     * Maps sections to progress indices 0 to 3. Screen 2 counts only when opened from screen 7,
     * and then uses worldIndex.
     */
    private static final int screenIndex(int id) {
        switch (id) {
        default:
            return id != 3 ? -1 : 0;

        case 5:
            return 2;

        case 6:
            return 3;

        case 4:
            return 1;

        case 2:
            return backScreens[id] != 7 ? -1 : worldIndex;
        }
    }

    /**
     * Entering screen 17 shows only enabled rows, as copies, so the originals in upgradeItems are put
     * back when leaving. Every row's enabled flag (column 5) is recomputed from its condition code
     * (column 6) and parameter (column 4).
     */
    private static final void applyScreenItems(int current, int target) {
        int kind;
        // Screen 27's cursor is placed on the current language, unless the language is forced or
        // still unchosen.
        if (languageOverride == null && target == 27
                && ResourceManager.languageIndex != 5) {
            savedPos[27] = (byte)ResourceManager.languageIndex;
        }
        // Option labels 17 and 2 are filled from slots 6 and 4.
        if (target == 18) {
            setLabel(17, 6);
            setLabel(2, 4);
        }
        kind = getScreenGroup(target);
        // Settings are saved once when the options screen is left to its back screen rather than
        // on each toggle.
        if (current == 18
                && target == backScreens[18]) {
            saveState();
        }
        if (target == 18) {
            refreshOptionLabels();
        }
        if (kind == 3) {
            refreshItems(target);
        }
        if (target == 1) {
            refreshWorldList();
        }
        if (current == 17) {
            screenItems[current] = upgradeItems;
        }
        byte rows[][];
        rows = screenItems[target];
        int available;
        int count;
        available = 0;
        count = rows.length;
        // Column 5 is recomputed for the target screen, and the enabled rows are counted.
        for (int i = 0; i < count; i++) {
            byte row[];
            int result;
            row = rows[i];
            result = checkCondition(row[6], row[4] & 0xff) ?
                1 : 0;
            row[5] = (byte)result;
            available += result != 1 ? 0 : 1;
        }

        if (target == 17) {
            byte items[][];
            int idx;
            // screenInfo[17] gets a fresh copy of its full row each time, and the screen shows
            // only enabled rows as seven-byte copies.
            screenInfo[17] = new byte[upgradeInfo.length];
            System.arraycopy(upgradeInfo, 0, screenInfo[17], 0,
                screenInfo[17].length);
            items = new byte[available][];
            count = upgradeItems.length;
            idx = 0;
            for (int i = 0; i < count; i++) {
                if (upgradeItems[i][5] != 0) {
                    items[idx] = new byte[7];
                    System.arraycopy(upgradeItems[i], 0, items[idx], 0, 7);
                    idx++;
                }
            }

            screenItems[target] = items;
        }
    }

    private static void saveStore(int store) {
        ResourceManager.saveStore(store);
    }

    private static void saveState() {
        ResourceManager.setStoreInts(0, stateArray);
        saveStore(0);
    }

    /**
     * Writes the 52 results as big-endian ints to store 1; errors are swallowed and the stream is
     * closed in every case.
     */
    private static void saveScores() {
        ByteArrayOutputStream data;
        data = new ByteArrayOutputStream();
        DataOutputStream out;
        out = new DataOutputStream(data);
        try {
            for (int i = 0; i < 52; i++) {
                out.writeInt(scores[i]);
            }
            out.close();
            ResourceManager.setStoreData(1, data.toByteArray());
            saveStore(1);
        } catch (Exception _ex) {
        } finally {
            ResourceManager.closeOutputQuietly(out);
        }
    }

    /**
     * Condition codes: 1 rewardCount above 0, 2 the selected level has a result, 3 achievement bit
     * index set or flag 2, 4 some row of screen index passes canShow, 5 canShow(index), 6 table
     * 114 column 3 negative for the selected level, 7 options screen has back screen 0; any other
     * code is true.
     */
    private static final boolean checkCondition(int condition, int index) {
        switch (condition) {
        default:
            return true;

        case 1:
            return rewardCount > 0;

        case 2:
            return scores[selectedIndex] != 0;

        case 3:
            return (stateArray[8] & 1 << index) != 0
                || GameEngine.isFlagSet(2);

        case 4:
            return anyEnabled(index);

        case 5:
            return canShow(index);

        case 6:
            return ResourceManager.getPixel(114, selectedIndex, 3) < 0;

        case 7:
            return backScreens[18] == 0;
        }
    }

    private static void moveCursor(int id, int index, int dir, boolean force) {
        byte items[][];
        int old, kind, length;
        boolean wrap;

        items = screenItems[id];
        old = -1;
        if (!force) {
            old = cursor;
        }
        if ((kind = getScreenGroup(id)) == 1) {
            items = overlayItems;
        }
        length = items.length;
        // Selectable lists wrap when the index runs past either end; groups 1 and 5 are limited to
        // the ends.
        wrap = kind != 1 && kind != 5
                        && (index < 0 || index >= length);
        if (wrap) {
            if (index < 0) {
                index = length - 1;
            }
            if (index >= length) {
                index = 0;
            }
        } else {
            if (index < 0) {
                index = 0;
            }
            if (index >= length) {
                index = length - 1;
            }
        }
        // skip disabled rows
        if (kind != 1 && index >= 0) {
            while (items[index][5] == 0) {
                if (dir == 0) {
                    dir = 1;
                }
                if ((index += dir) < 0) {
                    if (!force) {
                        index = old;
                        break;
                    }
                    index = 0;
                    dir = -dir;
                }
                if (index >= length) {
                    if (force) {
                        index = length - 1;
                        dir = -dir;
                        continue;
                    }
                    index = old;
                    break;
                }
            }
        }
        cursor = index;
        // After a wrap or forced entry the layout jumps at once instead of easing.
        if (wrap || force) {
            layoutList(id, false, true);
        }
        leftKeyEnabled = rightKeyEnabled = true;
        byte info[];
        switch (id) {
        default:
            // Screen 27 turns off the right key unless it was opened from the options screen.
            if (id == 27 && backScreens[id] != 18) {
                rightKeyEnabled = false;
            }
            break;

        case 17: {
            // On screen 17 the left key is turned off for a row whose effect bit is already
            // unlocked.
            if (items[cursor][3] == 13) {
                byte effect;
                effect = items[cursor][4];
                leftKeyEnabled = (getUnlockFlags() & 1 << effect) == 0;
            }
            break;
        }
        }
        info = screenInfo[id];
        GameEngine.setSoftKeys(leftKeyEnabled ? info[3] : -1,
            rightKeyEnabled ? info[4] : -1);
        // The footer text changes only when the cursor moved; group 1 screens set it only on a
        // forced entry.
        if (old != cursor && (kind != 1 || force)) {
            setToast(ResourceManager.getText(items[cursor][2]));
        }
        refreshRowScroller(id);
    }

    /**
     * The title scroll starts after the optional icon; setScroller enables it only when the text
     * is wider than widthMargin.
     */
    private static final void refreshTitleScroller(int id) {
        int titleText;
        if ((titleText = getTitleId(id)) != -1) {
            int base;
            base = 2;
            byte iconType;
            if ((iconType = screenInfo[id][2]) >= 0) {
                base += 1 + ResourceManager.getImageWidth(iconType);
            }
            int textWidth;
            textWidth = ResourceManager.getTextWidth(titleText,
                GameEngine.boldFont);
            setScroller(scrollers[0], textWidth, base);
        } else {
            scrollers[0][0] = 0;
        }
    }

    private static final void refreshRowScroller(int index) {
        if (getScreenGroup(index) != 1) {
            int offset;
            offset = 4;
            byte kind;
            if ((kind = screenItems[index][0][1]) >= 0) {
                offset += GameEngine.getSpriteWidth(getIconSprite(kind));
            }
            // Uses the width stored for the cursor row, so layoutRows must have run for this
            // screen.
            setScroller(scrollers[1], rowWidths[cursor], offset);
        } else {
            scrollers[1][0] = 0;
        }
    }

    /**
     * Sets position to the lower bound, so the text starts at screenWidth - (scr[3] >> 10), then
     * moves left until its right end fits. Example: width 176, text 200, base 6: start x 10, end x
     * -26, right edge 174.
     */
    private static final void setScroller(int scr[], int textLength, int x) {
        scr[0] = 0;
        if (textLength > widthMargin) {
            scr[0] = 1;
            scr[2] = (textLength + 8) - x << 10;
            scr[3] = GameEngine.screenWidth - 4 - x << 10;
            scr[4] = 10;
            scr[1] = scr[3];
            scr[5] = 1;
        }
    }

    private static final void setToast(String text) {
        // Strings are compared by reference; a new object restarts the scroll even with equal
        // text.
        if (text != toastText) {
            scrollX = 0;
            toastTimer = 0x7fffffff;
        }
        if (text != null) {
            toastWidth = ResourceManager.measureWidth(text,
                GameEngine.infoFont);
            scrollWrap = GameEngine.screenWidth + toastWidth << 10;
            // Long texts wait 20 frames before scrolling; texts that fit keep the largest wait, so
            // they stay at x 4.
            if (toastWidth > widthMargin) {
                toastTimer = 20;
            } else {
                scrollX = 4;
            }
            scrollX = GameEngine.screenWidth - 4 << 10;
        }
        toastText = text;
    }

    /**
     * busy turns update and render into the loading view; refresh and the short sleep let the
     * message appear before the slow work that follows, and an interrupt only ends the sleep
     * early.
     */
    public static final void showLoading(int id) {
        busy = true;
        toastText = ResourceManager.getText(id);
        GameEngine.setSoftKeys(-1, -1);
        GameEngine.softKeysVisible = true;
        frameCounter = 0;
        GameEngine.refresh();
        try {
            Thread.sleep(50L);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * refreshCurrent rebuilds the screen shown before the loading message.
     */
    public static final void hideLoading() {
        busy = false;
        toastText = null;
        GameEngine.softKeysVisible = screenState == 2;
        refreshCurrent();
    }

    /**
     * Returns where the next line starts: words are added while their width fits, a space followed
     * by '!', '?' or ':' counts as part of the word, and a newline ends the line. A first word
     * wider than maxWidth is cut a character at a time. Returns -1 once pos reaches the end.
     */
    private static final int findLineBreak(int pos, String text, Font f, int maxWidth) {
        int compCount = pos;
        int totalLen;
        int start;
        totalLen = text.length();
        if (pos >= totalLen) {
            return -1;
        }
        start = pos;
        while (true) {
            if (compCount < totalLen) {
                if (text.charAt(compCount) > ' ') {
                    compCount++;
                    continue;
                }
                char next;
                // keep punctuation that follows a space on the same line
                if (compCount < totalLen - 1
                    && ((next = text.charAt(compCount + 1)) == '!' || next == '?' || next == ':')) {
                    compCount += 2;
                    continue;
                }
            }
            int width;
            width = ResourceManager.substringWidth(text, start, compCount - start, f);
            if (pos == start && width > maxWidth) {
                do {
                    compCount--;
                } while (ResourceManager.substringWidth(text, start, compCount - start, f) > maxWidth);
                pos = compCount;
                break;
            }
            if (width <= maxWidth) {
                pos = compCount;
            }
            if (width > maxWidth || compCount >= totalLen || text.charAt(compCount) == '\n') {
                break;
            }
            compCount++;
        }
        // At the end of the text no break character follows, so the length is returned; otherwise
        // the space or newline is skipped.
        if (pos >= totalLen) {
            return pos;
        }
        pos++;
        return pos;
    }

    /**
     * Each item's text is wrapped into lines with one empty line after each item, and consecutive
     * empty lines collapse because an empty line is added only after text. Trailing empty lines
     * are dropped, and each line becomes a copy of the first row whose label is a dynamic text
     * index.
     */
    private static void buildList(int id, Font f, int width, boolean withLoading) {
        int n;
        byte items[][];
        Vector lines;
        int totalLines;
        byte tmpl[];
        byte rows[][];
        if (withLoading) {
            showLoading(151);
        }
        lines = new Vector();
        items = screenItems[id];
        n = items.length;
        int lastLen = 0;
        for (int i = 0; i < n; i++) {
            String text;
            text = ResourceManager.getText(getFirstByte(items[i]));

            int next;
            for (int pos = 0; pos >= 0 && (next = findLineBreak(pos, text, f, width)) >= 0; pos = next) {
                String line;
                int wordLen;
                line = text.substring(pos, next).trim();
                wordLen = line.length();
                if (wordLen > 0 || lastLen > 0) {
                    lines.addElement(line);
                }
                lastLen = wordLen;
            }

            if (lastLen > 0) {
                lines.addElement("");
                lastLen = 0;
            }
        }

        int templWidth;
        tmpl = screenItems[id][0];
        templWidth = tmpl.length;
        totalLines = lines.size();

        // drop trailing empty lines
        for (int i = totalLines - 1; i >= 0; i--) {
            String line;
            if ((line = (String)lines.elementAt(i)).length() > 0) {
                totalLines = i + 1;
                break;
            }
        }
        n = totalLines;
        rows = new byte[n][templWidth];
        ResourceManager.initDynamicTexts(n);
        for (int i = 0; i < n; i++) {
            byte row[];
            int index;
            row = rows[i];
            System.arraycopy(tmpl, 0, row, 0, templWidth);
            index = ResourceManager.addDynamicText((String)lines.elementAt(i));
            setFirstByte(row, index);
        }

        overlayItems = rows;
        // busy is cleared directly, not through hideLoading, whose refreshCurrent would call
        // changeScreen again.
        if (withLoading) {
            busy = false;
            toastText = null;
            GameEngine.softKeysVisible = false;
            GameEngine.clearKeys();
        }
    }

    public static final void showProgress() {
        GameEngine.refresh();
    }

    /**
     * The first resource read starts the splash timer.
     */
    public static final void onResourceLoaded(int count) {
        // A count of 1 starts the splash timer; every other count only advances it.
        tickTimer(count == 1);
        GameEngine.refresh();
    }

    /**
     * Releases boot stage 2, which waits for this call.
     */
    public static final void advanceStage() {
        stage++;
    }

    public static final void loadProps() {
        int width, height;
        // resetStates and initScreens read the flags set here.
        appInfo[0] = (new StringBuffer()).append(getProp("MIDlet-Name")).toString();
        appInfo[1] = (new StringBuffer()).append(getProp("MIDlet-Vendor")).toString();
        appInfo[2] = (new StringBuffer()).append(getProp("MIDlet-Version")).toString();
        languageOverride = getProp("UNITYFORCELANGUAGE");
        // A forced language is accepted only as a two-character code.
        if (languageOverride != null && languageOverride.length() != 2) {
            languageOverride = null;
        }
        width = GameEngine.screenWidth;
        height = GameEngine.screenHeight;
        exitUrl = getProp("UNITYEXITURL");
        exitLink = getProp("UNITYEXITLINK");
        // SOUNDDEFAULTOFF and VIBRADEFAULTOFF default to 1, so sound and vibration start on only
        // when the property is 0 or "N"; the forced screen size falls back to the current size.
        soundDefaultOn = getIntProp("SOUNDDEFAULTOFF", 1) == 0;
        soundAvailable = getIntProp("SOUNDNOTPRESENT", 0) == 0;
        vibraEnabled = getIntProp("VIBRADEFAULTOFF", 1) == 0;
        GameEngine.setScreenSize(getIntProp("FORCEDSCREENWIDTH", width), getIntProp("FORCEDSCREENHEIGHT", height));
        GameEngine.keysMirrored = getIntProp("SOFTKEYSWAP", 0) != 0;
    }

    /**
     * Absent properties stay null; present ones are trimmed.
     */
    private static String getProp(String key) {
        String value;
        if ((value = AppMain.instance.getAppProperty(key)) != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * Parses an integer and also accepts "Y" as 1 and "N" as 0; anything else, or a missing
     * property, gives defVal.
     */
    private static int getIntProp(String key, int defVal) {
        String val = getProp(key);
        int i = defVal;
        if (val != null) {
            try {
                i = Integer.parseInt(val);
            } catch (NumberFormatException _ex) {
                if (val.equals("Y")) {
                    i = 1;
                } else if (val.equals("N")) {
                    i = 0;
                }
            }
        }
        return i;
    }

    /**
     * Returns the position before this frame's step; once the delay counter falls below zero the
     * position moves 1.5 pixels a frame and reverses at either bound.
     */
    private static final int tickScroller(int[] scr) {
        int pos;
        int x;
        x = (pos = scr[1]) >> 10;
        if (--scr[4] < 0) {
            int max;
            int min;
            int next;
            max = scr[2];
            min = scr[3];
            next = pos + 1536 * scr[5];
            scr[1] = next;
            if (next >= max || next < min) {
                scr[5] *= -1;
            }
        }
        return x;
    }

    /**
     * Centres each text row; cursor highlighting is skipped in groups 1 and 5, and group 1 draws
     * its dynamic text without a shadow at anchor 17. Rows labelled -1 leave a gap, and drawing
     * stops past the clip's bottom.
     */
    private static final void drawItemList(Graphics g, int screen, byte items[][], int numItems, int scroll) {
        int textWidth;
        int x = GameEngine.screenWidth >> 1;
        int i = scroll;
        Font f = GameEngine.titleFont;
        int scr[] = scrollers[1];
        for (int j = 0; j < numItems; j++) {
            byte item[];
            int labelId;
            if (i > 0 && (labelId = getFirstByte(item = items[j])) != -1) {
                int c = j == cursor && screen != 1 && screen != 5 ? -1 : -217033;
                c = item[5] != 0 ? c : -13883095;
                if (screen != 1) {
                    if (j == cursor && scr[0] != 0) {
                        textWidth = GameEngine.screenWidth - tickScroller(scr);
                        drawText(g, f, c, ResourceManager.getText(labelId), textWidth, i, 20);
                    } else {
                        textWidth = x - (ResourceManager.measureWidth(ResourceManager.getWrappedText(j), f) >> 1);
                        drawText(g, f, c, ResourceManager.getWrappedText(j), textWidth, i, 20);
                    }
                } else {
                    g.setColor(c);
                    g.setFont(f);
                    g.drawString(ResourceManager.getDynamicText(labelId), x, i, 17);
                }
            }
            i += GameEngine.titleFontHeight;
            i += 2;
            if (i > g.getClipY() + g.getClipHeight()) {
                return;
            }
        }
    }

    private static void setLabel(int id, int i) {
        // Formats text id with text 61 when slot i is 0 and text 60 otherwise.
        ResourceManager.formatSingle(id, stateArray[i] == 0 ? ResourceManager.getText(61) : ResourceManager.getText(60));
    }
}
