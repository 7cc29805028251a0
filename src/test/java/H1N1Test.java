/*
 * Runs the H1N1 MIDlet in a headless MicroEmulator with in-memory record stores and checks its
 * menus, play, saving and text entry from outside. Keys reach the game through the emulator's
 * display access, as the phone's input method would send them. The test reads and writes
 * GameScreen's private fields by reflection. Each test starts from the main menu of a newly
 * created MIDlet. Most tests work by tapping or holding keys and polling until a field changes,
 * because the game reacts on its own threads. The static GameScreen and Actor fields and the "JDB"
 * and "JScoresDB" stores are shared with the game and outlive a single run unless start resets
 * them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;

// runs H1N1 headless in MicroEmulator, as a phone does, and presses the device's buttons
public class H1N1Test {
    /**
     * Values of GameScreen.gameState that the tests wait for.
     */
    private static final int MENU = 1, HIGHSCORES = 2, MAP = 4, ENTER_NAME = 5, HELP = 7, PRACTICE = 9, PLAY = 13;
    /**
     * Values of the screen's "menu" field, telling which menu the MENU state shows.
     */
    private static final int MAIN_MENU = 0, PAUSE_MENU = 1, EXIT_MENU = 5, GAME_MENU = 6;
    /**
     * Static because JUnit makes a new test object per test; the emulator is launched once per JVM
     * and later runs only reinitialise the MIDlet.
     */
    private static boolean emulatorStarted;
    /**
     * Kept so start can tell the next MIDlet from the previous one, which may still be current for
     * a moment.
     */
    private H1N1 midlet;
    private GameScreen screen;

    /**
     * Every test begins with emptied record stores, so saved options, games and scores from one
     * test never reach the next.
     */
    @Before
    public void startFresh() throws Exception {
        start(true);
    }

    /**
     * Clearing "running" lets the game thread's loop end, and the join gives it up to 5 s. The
     * MIDlet is destroyed only if it is still current, since a test such as the exit test has
     * already ended it.
     */
    @After
    public void stop() throws Exception {
        set(screen, "running", false);
        ((Thread) get(screen, "t")).join(5000);
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Unlike startFresh, this keeps the record stores, so a test can check what a new launch reads
     * back.
     */
    private void restart() throws Exception {
        stop();
        start(false);
    }

    /**
     * Waits until a new MIDlet has drawn its main menu before any test presses a key.
     */
    private void start(boolean emptyStores) throws Exception {
        // a new phone: the statics that a run changes go back to their first values
        set(GameScreen.class, "language", 2);
        set(Actor.class, "attackLock", 0);
        GameScreen.soundVolume = 66;
        GameScreen.sound = null;
        GameScreen.score = 0;
        GameScreen.stage = 0;
        GameScreen.levelWidth = 240;
        Actor.hitting = false;
        if (!emulatorStarted) {
            emulatorStarted = true;
            // With the system class loader, the MIDlet's classes are the test's own, so the
            // statics set above are the ones the game reads.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "H1N1"});
        } else {
            if (emptyStores) {
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        }
        // On the first run midlet is still null, so any H1N1 instance satisfies the check.
        waitUntil("the MIDlet runs", () -> MIDletBridge.getCurrentMIDlet() instanceof H1N1 && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = (H1N1) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) get(midlet, "canvas");
        waitUntil("the main menu", () -> GameScreen.gameState == MENU);
    }

    /**
     * An object of type Class means a static field of that class. getDeclaredField sees only
     * fields declared in that exact class, not in its superclasses.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, String name) throws Exception {
        // Static fields take a null receiver.
        return field(o, name).get(o instanceof Class ? null : o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    /**
     * Turns the checked reflection exceptions into unchecked ones so it can be used inside
     * BooleanSupplier lambdas, which cannot throw them.
     */
    private Object the(String name) {
        try {
            return get(screen, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first declared method with that name, whatever its parameters, so it only suits
     * names that are not overloaded. Exceptions thrown by the method come back wrapped by invoke.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Polls every 10 ms and fails the test after 20 s.
     */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // the device's button as the input method hands it to the screen, with no delay on the release
    private static void button(ButtonName name, boolean down) {
        // Uses the first device button with that functional name and passes its key code straight
        // to the display, as a key event would.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) b;
            if (button.getFunctionalName() == name) {
                if (down) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(button.getKeyCode());
                } else {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(button.getKeyCode());
                }
                return;
            }
        }
        fail("no button " + name);
    }

    /**
     * The release follows at once, so a screen that samples which keys are down may never see the
     * press; such screens use hold.
     */
    private static void tap(ButtonName name) {
        button(name, true);
        button(name, false);
    }

    // taps again while a tap went unread (a menu reads the keys only every 500 ms)
    private static void press(ButtonName name, String what, BooleanSupplier until) throws InterruptedException {
        // The 20 s limit is only checked before each tap, and each tap gets up to 1 s to take
        // effect before the next one.
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            tap(name);
            long next = System.currentTimeMillis() + 1000;
            while (!until.getAsBoolean() && System.currentTimeMillis() < next) {
                Thread.sleep(10);
            }
        }
    }

    // for the screens that read whether a key is down now, not whether it was pressed
    private static void hold(ButtonName name, String what, BooleanSupplier until) throws InterruptedException {
        button(name, true);
        try {
            waitUntil(what, until);
        } finally {
            // Releasing in finally keeps a timed-out hold from leaving the key down for later
            // steps.
            button(name, false);
        }
    }

    /**
     * A change in any part counts as the menu taking a key. The items array's identity catches a
     * switch to another array with the same selection, as after a language change.
     */
    private String menuState() {
        return GameScreen.gameState + " " + the("menu") + " " + the("selected") + " " + System.identityHashCode(the("menuItems"));
    }

    private void menuPress(ButtonName name) throws InterruptedException {
        String before = menuState();
        press(name, "the menu takes " + name, () -> !menuState().equals(before));
    }

    /**
     * Moves down until the wanted row is selected, then selects it. Each move must change
     * menuState, or menuPress times out.
     */
    private void choose(int item) throws InterruptedException {
        while ((int) the("selected") != item) {
            menuPress(ButtonName.DOWN);
        }
        menuPress(ButtonName.SELECT);
    }

    private String[] items() {
        return (String[]) the("menuItems");
    }

    /**
     * START opens the game menu, and its item 1 begins a new game from stage 1.
     */
    private void newGame() throws InterruptedException {
        choose(0);
        assertEquals(GAME_MENU, the("menu"));
        choose(1);
        playTheStage();
    }

    private void playTheStage() throws InterruptedException {
        waitUntil("the stage map", () -> GameScreen.gameState == MAP);
        // The map waits for SELECT to be down, so a tap may be missed and the key is held instead.
        hold(ButtonName.SELECT, "the stage opens", () -> GameScreen.gameState != MAP);
        waitUntil("stage play", () -> GameScreen.gameState == PLAY);
    }

    private Actor player() {
        return (Actor) the("player");
    }

    /**
     * Opening with true creates the store if it is absent; the store is closed even when getRecord
     * throws.
     */
    private static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    private void continueSavedGame(int stage, int score) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("JDB", true);
        // Five bytes in the layout saveSettings writes: the options byte, the stage, then the
        // score's low, middle and high bytes. For example, score 25 gives 25, 0, 0. The stores are
        // empty after startFresh, so this becomes record 1.
        rs.addRecord(new byte[] {6, (byte) stage, (byte) score, (byte) (score >> 8), (byte) (score >> 16)}, 0, 5);
        rs.closeRecordStore();
        // The saved game is read only at launch, so the MIDlet is restarted with the store kept,
        // then START and its item 0 continue.
        restart();
        choose(0);
        choose(0);
        playTheStage();
    }

    private void standAtTheLevelEnd() {
        // Places the player 80 px short of levelWidth, where the level end is reached without
        // walking.
        player().setPosition(GameScreen.levelWidth - 80, player().getY());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, so counting them shows whether
        // a stage's timer has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static String name(byte[] record) {
        // The name is the record's first 6 bytes with the padding spaces trimmed.
        return new String(record, 0, 6).trim();
    }

    private static int score(byte[] record) {
        // Bytes 6 to 8 as an unsigned little-endian number; masking with 0xFF stops negative bytes
        // from spreading their sign. For example, 0x2C, 0x01, 0 gives 300.
        return record[6] & 0xFF | (record[7] & 0xFF) << 8 | (record[8] & 0xFF) << 16;
    }

    @Test
    public void startShowsTheMainMenuWithTheMusicPlaying() throws Exception {
        // The English names, because start sets language to 2.
        assertArrayEquals(new String[] {"START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"}, items());
        assertEquals(MAIN_MENU, the("menu"));
        waitUntil("the music plays", () -> GameScreen.sound[0].getState() == Player.STARTED);
        RecordStore.deleteRecordStore("JDB");

        // the title once more, with the wipe from the centre to both sides, then the border
        set(screen, "randomWipe", 3);
        set(screen, "animationWwidth", 20);
        set(screen, "animationTimer", -69);
        // The title shows while gameState is 0, and the wait below ends when it leaves 0.
        GameScreen.gameState = 0;
        waitUntil("the title ends", () -> {
            int frame = (int) the("animationTimer");
            int clipHeight = GameScreen.graphics.getClipHeight();
            // The second read of animationTimer keeps only samples where the frame did not change
            // while the clip was read. Frames near -40 and at the ends of the range are left out.
            if (frame > -66 && frame < -2 && Math.abs(frame + 40) > 1 && frame == (int) the("animationTimer")) {
                assertEquals("frame " + frame, GameScreen.screenHeight, clipHeight);
            }
            return GameScreen.gameState != 0;
        });
    }

    @Test
    public void newGamePlaysStageOneOverItsBackground() throws Exception {
        // Each background piece must start where the previous one ends, cover the full screen
        // height, and all of them together must span levelWidth.
        newGame();
        assertEquals(1, GameScreen.stage);
        Particle[] pieces = (Particle[]) the("particles");
        int right = 0;
        for (Particle piece : pieces) {
            assertNotNull(piece);
            assertEquals(right, piece.getLeft());
            assertTrue(piece.getTop() <= 0 && piece.getTop() + (piece.getRows() << 4) >= GameScreen.screenHeight);
            // A piece is columns times 16 pixels wide.
            right += piece.getColumns() << 4;
        }
        assertEquals(GameScreen.levelWidth, right);
        // A translation below -50 means the view has followed the player more than 50 px to the
        // right.
        hold(ButtonName.RIGHT, "the view scrolls", () -> GameScreen.graphics.getTranslateX() < -50);
    }

    @Test
    public void fightScoresSneezesSuffersStrikesAndEatsGarbage() throws Exception {
        newGame();
        Actor player = player();
        Actor enemy = ((Actor[]) the("enemies"))[0];
        hold(ButtonName.RIGHT, "an enemy comes near", () -> enemy.getX() - player.getX() < 150);
        // Waits for the enemy to take the player below the full energy of 50.
        waitUntil("the enemy strikes", () -> player.energy < 50);
        press(ButtonName.SELECT, "a sneeze hits", () -> GameScreen.score > 0);
        // One hit sneeze is worth 5 points.
        assertEquals(5, GameScreen.score);
        assertTrue(enemy.energy < 50);

        int[] pile = ((int[][]) the("garbage"))[(int) the("bigGarbage")];
        // Puts the player 16 px left of the big pile's x, close enough for DOWN to eat it.
        player.setPosition(pile[0] - 16, player.getY());
        // Eating the big pile brings energy back to 50 and shows the power glow.
        press(ButtonName.DOWN, "the big pile is eaten", () -> player.energy == 50 && GameScreen.powerGlow.isVisible());
        int floor = player.getY();
        press(ButtonName.UP, "the player jumps", () -> player.getY() < floor - 30);
    }

    @Test
    public void gameOverLeadsToTheNameEntry() throws Exception {
        newGame();
        Actor player = player();
        Actor enemy = ((Actor[]) the("enemies"))[0];
        // With energy 2, the first strike ends the game.
        player.energy = 2;
        hold(ButtonName.RIGHT, "an enemy comes near", () -> enemy.getX() - player.getX() < 150);
        waitUntil("the player dies", () -> player.energy == 0);
        waitUntil("the name entry", () -> GameScreen.gameState == ENTER_NAME);
        assertTrue((boolean) the("typingHighScore"));
    }

    @Test
    public void levelEndSavesAndShowsTheNextStage() throws Exception {
        newGame();
        long timers = timerThreads();
        Object firstTimer = the("timer");
        // Three distinct bytes show the order in which the score is saved.
        GameScreen.score = 0x9A8B7C;
        standAtTheLevelEnd();
        waitUntil("the next stage's map", () -> GameScreen.gameState == MAP);
        // The saved stage is already 2, the next stage, and the score is saved low byte first:
        // 0x7C, 0x8B, 0x9A.
        assertArrayEquals(new byte[] {(byte) 0x06, 2, 0x7C, (byte) 0x8B, (byte) 0x9A}, record("JDB", 1));
        playTheStage();
        assertEquals(2, GameScreen.stage);
        // The first stage's timer thread must end rather than pile up, and the next stage uses a
        // different timer.
        waitUntil("the first stage's timer ends", () -> timerThreads() <= timers);
        assertNotSame(firstTimer, the("timer"));
    }

    @Test
    public void nameEntryAfterTheLastStageStoresTheScore() throws Exception {
        // Stage 4 ends the game, so the level end leads to the congratulations text instead of a
        // map.
        continueSavedGame(4, 25);
        standAtTheLevelEnd();
        waitUntil("the congratulations", () -> the("splitStr") != null && ((String[]) the("splitStr"))[0].startsWith("CONGRATULATIONS"));
        hold(ButtonName.SELECT, "the name entry", () -> GameScreen.gameState == ENTER_NAME);
        tap(ButtonName.SELECT);
        // Two taps on 4 give H and one tap on 2 gives A. A repeated key keeps keyIndex, while a
        // new key moves it on, hence 1, 1, 2.
        ButtonName[] keys = {ButtonName.KEY_NUM4, ButtonName.KEY_NUM4, ButtonName.KEY_NUM2};
        int[] typed = {1, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            int index = typed[i];
            char[] before = ((char[]) the("key2Name")).clone();
            tap(keys[i]);
            // Also waiting for the name to change matters on the second tap of 4, which leaves
            // keyIndex as it was.
            waitUntil("a letter", () -> (int) the("keyIndex") == index && !Arrays.equals(before, (char[]) the("key2Name")));
        }
        assertEquals(ENTER_NAME, GameScreen.gameState);
        press(ButtonName.SELECT, "the high scores", () -> GameScreen.gameState == HIGHSCORES);
        byte[] first = record("JScoresDB", 1);
        assertEquals("HA", name(first));
        assertEquals(25, score(first));
        // After saving, the entry buffer is six spaces again and typing starts over at index 0.
        assertEquals("      ", new String((char[]) the("key2Name")));
        assertEquals(0, the("keyIndex"));
    }

    @Test
    public void highScoresShowTheStoredEntriesBestFirst() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("JScoresDB", true);
        // setRecord only replaces records that already exist, so this relies on the game creating
        // records 1 and 2 at launch. Each record is 14 bytes: the padded name, then the score low
        // byte first, so 0x2C, 0x01 is 300.
        rs.setRecord(1, new byte[] {'B', 'E', 'S', 'T', ' ', ' ', 0x2C, 0x01, 0, 0, 0, 0, 0, 0}, 0, 14);
        rs.setRecord(2, new byte[] {'N', 'E', 'X', 'T', ' ', ' ', 120, 0, 0, 0, 0, 0, 0, 0}, 0, 14);
        rs.closeRecordStore();
        choose(2);
        waitUntil("the high scores", () -> GameScreen.gameState == HIGHSCORES && the("names") != null);
        String[] names = (String[]) the("names");
        int[] scores = (int[]) the("scores");
        assertEquals("BEST", names[0].trim());
        assertEquals(300, scores[0]);
        assertEquals("NEXT", names[1].trim());
        assertEquals(120, scores[1]);
        // The third row is still empty and reads as 0.
        assertEquals(0, scores[2]);
        press(ButtonName.SOFT1, "the main menu", () -> GameScreen.gameState == MENU);
    }

    @Test
    public void continuePlaysTheSavedStageWithTheSavedScore() throws Exception {
        // 0x90 and 0xFF are negative as Java bytes, so this score checks that loading masks each
        // byte.
        continueSavedGame(3, 0x80FF90);
        assertEquals(3, GameScreen.stage);
        assertEquals(0x80FF90, GameScreen.score);
    }

    @Test
    public void practiceJumpsWithoutTheGlowAndGoesBack() throws Exception {
        choose(0);
        choose(2);
        waitUntil("the practice box", () -> GameScreen.gameState == PRACTICE);
        // Practice starts with the help box, whose text begins "Press any".
        assertTrue(((String[]) the("splitStr"))[0].startsWith("Press any"));
        Actor player = player();
        int top = player.getY();
        press(ButtonName.UP, "the player jumps", () -> player.getY() < top - 20);
        assertFalse(GameScreen.powerGlow.isVisible());
        // 182 - 33 puts the player's top one sprite height of 33 above the box floor at 182.
        waitUntil("the player lands on the box's floor", () -> player.getY() == 182 - 33);
        press(ButtonName.SOFT1, "the game menu", () -> GameScreen.gameState == MENU);
        assertEquals(GAME_MENU, the("menu"));
    }

    @Test
    public void optionsAreSavedAndFollowed() throws Exception {
        // OPTIONS, then item 0 and its item 3, set the volume to 100.
        choose(1);
        choose(0);
        choose(3);
        assertEquals(100, GameScreen.soundVolume);
        // A second options path turns vibration off, as vibra_on shows after the restart; the
        // options byte saved then is 3.
        choose(1);
        choose(1);
        assertEquals(3, record("JDB", 1)[0]);
        restart();
        // The volume comes back from the store as 99, not 100.
        assertEquals(99, GameScreen.soundVolume);
        assertFalse((boolean) the("vibra_on"));

        // Each language choice replaces the menu items, so the first item's text changes after
        // both choices.
        choose(1);
        choose(2);
        choose(0);
        assertEquals("\u8072\u97f3", items()[0]);
        choose(3);
        assertEquals("\u958b\u59cb", items()[0]);
    }

    @Test
    public void helpScrollsAndAboutGoesBack() throws Exception {
        choose(3);
        // The help text can be scrolled only once centreLocked is false.
        waitUntil("the help", () -> GameScreen.gameState == HELP && (boolean) the("centreLocked") == false);
        hold(ButtonName.DOWN, "a scroll down", () -> (int) the("scrollTopMsg") == 1);
        hold(ButtonName.UP, "a scroll up", () -> (int) the("scrollTopMsg") == 0);
        long end = System.currentTimeMillis() + 300;
        // Holding UP for 300 ms at the top must leave the scroll at row 0.
        hold(ButtonName.UP, "UP held at the top", () -> System.currentTimeMillis() > end);
        assertEquals(0, the("scrollTopMsg"));
        press(ButtonName.SOFT1, "the main menu", () -> GameScreen.gameState == MENU);
        choose(4);
        assertTrue(((String[]) the("splitStr"))[0].contains("[ABOUT]"));
        press(ButtonName.SOFT1, "the main menu", () -> GameScreen.gameState == MENU);
    }

    @Test
    public void pauseResumesAndNewGameAsksFirst() throws Exception {
        newGame();
        press(ButtonName.SOFT2, "the pause menu", () -> GameScreen.gameState == MENU);
        assertEquals(PAUSE_MENU, the("menu"));
        menuPress(ButtonName.SELECT);
        waitUntil("play goes on", () -> GameScreen.gameState == PLAY);
        press(ButtonName.SOFT2, "the pause menu", () -> GameScreen.gameState == MENU);
        choose(3);
        assertEquals(MAIN_MENU, the("menu"));
        choose(0);
        assertEquals("RESUME", items()[0]);
        choose(1);
        assertEquals(EXIT_MENU, the("menu"));
        // quitting marks that the question was asked for a new game, not for leaving the MIDlet.
        assertTrue((boolean) the("quitting"));
        choose(0);
        assertEquals(GAME_MENU, the("menu"));
    }

    @Test
    public void exitAsksThenEndsTheMIDlet() throws Exception {
        // In the exit question, item 0 returns to the main menu and item 1 ends the MIDlet.
        choose(5);
        assertEquals(EXIT_MENU, the("menu"));
        choose(0);
        assertEquals(MAIN_MENU, the("menu"));
        choose(5);
        choose(1);
        waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse((boolean) the("running"));
        // Ending the MIDlet also stops the music.
        assertNotEquals(Player.STARTED, GameScreen.sound[0].getState());
    }

    @Test
    public void saveScoreKeepsTheTopFiveInOrder() throws Exception {
        int[] entered = {50, 100, 70, 10, 0, 5, 60, 1};
        for (int s : entered) {
            set(screen, "key2Name", ("S" + s + "     ").substring(0, 6).toCharArray());
            GameScreen.score = s;
            call("saveScore");
        }
        String[] names = {"S100", "S70", "S60", "S50", "S10"};
        for (int i = 0; i < 5; i++) {
            byte[] r = record("JScoresDB", i + 1);
            assertEquals(names[i], name(r));
            assertEquals(Integer.parseInt(names[i].substring(1)), score(r));
        }
    }

    @Test
    public void multiTapCyclesLettersAndDigitsAndCancels() throws Exception {
        set(screen, "typingHighScore", true);
        // 49 to 57 are the MIDP KEY_NUM1 to KEY_NUM9 codes. Five taps on 50 cycle through its
        // letters and digit back to A, five on 55 end on 7, four on 57 give Z, four on 56 give 8,
        // and 49 gives '-'. 51 followed by -7 leaves the sixth place blank.
        int[] keys = {50, 50, 50, 50, 50, -4, 55, 55, 55, 55, 55, -4, 57, 57, 57, 57, -4, 56, 56, 56, 56, -4, 49, -4, 51, -7};
        for (int key : keys) {
            screen.keyReleased(key);
        }
        assertEquals("A7Z8- ", new String((char[]) the("key2Name")));
        set(screen, "typingHighScore", false);
    }

    @Test
    public void settingsPackVolumeVibrationStageAndScore() throws Exception {
        GameScreen.soundVolume = 0;
        GameScreen.stage = 3;
        GameScreen.score = 0xABCDEF;
        // The first save uses volume 0 with vibration on, giving options byte 4. The stage is 3,
        // and 0xABCDEF is saved low byte first.
        call("saveSettings");
        assertArrayEquals(new byte[] {4, 3, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB}, record("JDB", 1));
        GameScreen.soundVolume = 66;
        set(screen, "vibra_on", false);
        call("saveSettings");
        // Volume 66 with vibration off gives options byte 2.
        assertEquals(2, record("JDB", 1)[0]);
    }

    @Test
    public void wrapTextBreaksAtTildesAndBetweenWords() throws Exception {
        // A width of 80 splits the text into 3 lines: the break between words keeps the trailing
        // space in "HELLO ", and the tilde forces a break before "BYE".
        assertEquals(3, call("wrapText", "HELLO WORLD~BYE", 80, 0));
        String[] lines = (String[]) the("splitStr");
        assertEquals("HELLO ", lines[0]);
        assertEquals("WORLD", lines[1]);
        assertEquals("BYE", lines[2]);
        // A word wider than the line is cut; at width 50, "ABCD" fits on the first of 2 lines.
        assertEquals(2, call("wrapText", "ABCDEFGH", 50, 0));
        assertEquals("ABCD", ((String[]) the("splitStr"))[0]);
    }

    @Test
    public void aStruckEnemyStrikesBackThenStandsAgain() throws Exception {
        Actor enemy = new Actor(Image.createImage("/e2.png"), 60, 67, 2);
        // One strike halves the enemy's energy to 25 and puts it in state 6.
        enemy.strike(1, false, 0);
        assertEquals(25, enemy.energy);
        assertEquals(6, enemy.state);
        // Nine ticks bring the struck enemy back to state 0.
        for (int i = 0; i < 9; i++) {
            enemy.tick(0, false);
        }
        assertEquals(0, enemy.state);
    }

    @Test
    public void actorWalksUpToTheWallsAndFallsOntoTheFloor() throws Exception {
        // A blank 189 by 99 image cut into 63 by 33 frames is enough for movement, which does not
        // depend on pixels.
        Actor actor = new Actor(Image.createImage(189, 99), 63, 33, 0);
        actor.setStage(1);
        actor.setPosition(100, 155);
        for (int i = 0; i < 60; i++) {
            // 32 is GameCanvas RIGHT_PRESSED, and 4 below is LEFT_PRESSED. The walls stop the
            // actor within 6 px of x = 194, which is 240 - 46, and of x = 1.
            actor.handleInput(32);
        }
        assertTrue(actor.getX() <= 240 - 46 && actor.getX() > 240 - 46 - 6);
        for (int i = 0; i < 80; i++) {
            actor.handleInput(4);
        }
        assertTrue(actor.getX() >= 1 && actor.getX() < 7);
        GameScreen.powerGlow.setVisible(true);
        // 2 is UP_PRESSED, and 0 is no key. With the glow shown, the jump rises more than 40 px,
        // and the actor lands back at y = 155 in state 0.
        actor.handleInput(2);
        int top = 155;
        for (int i = 0; i < 40; i++) {
            actor.handleInput(0);
            top = Math.min(top, actor.getY());
        }
        GameScreen.powerGlow.setVisible(false);
        assertTrue(top < 155 - 40);
        assertEquals(155, actor.getY());
        assertEquals(0, actor.state);
    }
}
