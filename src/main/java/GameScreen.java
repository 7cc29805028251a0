/*
 * Runs the whole game on one canvas: a thread started by createGameAssets loops in run, drawing
 * one frame per pass according to gameState, then flushing and sleeping to hold about 50 ms per
 * frame. The states lead from the title wipe to the menu, then through stage loading, the stage
 * intro, play, name entry and high scores. updateMenu, keyPressed, keyReleased and hideNotify
 * change the state and menu fields that the loop reads on its next pass. Settings, the saved stage
 * and score live in record store JDB, and five score entries live in JScoresDB. Screens with text
 * share splitStr, numTextLines and scrollTopMsg: wrapText fills them and drawWrappedText draws
 * them, so wrapText must run before switching to any state that shows text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the frame loop in run executes on its own thread, while key callbacks and
 * hideNotify are called by the platform; both sides read and write the same fields, such as
 * gameState, centreLocked and typingHighScore.
 */
final class GameScreen extends GameCanvas implements Runnable {
    // level width, screen dimensions, mid-points
    static int levelWidth = 240;
    /**
     * Screen width in pixels; with screenHeight it fixes every layout below. levelWidth just above
     * starts at 240 until startStage sets it to 3792, and the play state's camera clamp keeps the
     * view's right edge inside it.
     */
    static int screenWidth = 176;
    /**
     * 208 less 10 gives a drawing height of 198, so centerX is 88 and centerY is 99; menus, the
     * iris box and soft keys are all placed from these values.
     */
    static int screenHeight = 208 - 10;
    private static int centerX = screenWidth >> 1;
    private static int centerY = screenHeight >> 1;
    /**
     * Picks the text for every screen: 0 uses the Trad arrays and strings, 1 the Simp ones, and
     * any other value the En ones. It starts at 2 and is changed only from the language menu.
     */
    private static int language = 2;

    // menu item indices
    private static final int CURRENT = 0;
    /**
     * Index of the high scores item in the main menu arrays, relabelled by saveScore; CURRENT
     * above is index 0 of the game menu arrays, whose label starts with '*' while there is nothing
     * to continue.
     */
    private static final int HIGHSCORES = 2;
    // menus
    private static final int main_menu = 0; private static final int pause_menu = 1;
    /**
     * Values of menu, telling updateMenu which list is showing and therefore what a select on each
     * index does.
     */
    private static final int sound_menu = 2; private static final int volume_menu = 3;
    private static final int vibra_menu = 4; private static final int exit_menu = 5;
    private static final int game_menu = 6; private static final int language_menu = 7;
    // game states
    private static final int STATE_MENU = 1; private static final int STATE_HIGHSCORES = 2;
    /**
     * Values of gameState handled by the switch in run; 0 has no name and is the title sequence.
     * STATE_MAIN is the highest value, so gameState >= STATE_MAIN in keyPressed and hideNotify
     * means a stage is being played.
     */
    private static final int STATE_LOADING = 3; private static final int STATE_LOADING2 = 4;
    private static final int STATE_ENTER_NAME = 5; private static final int STATE_ABOUT = 6;
    private static final int STATE_HELP = 7; private static final int STATE_ANIMATE = 8;
    static final int STATE_PRACTICE = 9; private static final int STATE_MAIN = 13;

    /**
     * score and stage are packed into the settings record by saveSettings and read by saveScore;
     * stage runs from 1 to 4 in play, sets how many enemies are active (stage + 2) and chooses
     * which stage pictures load.
     */
    static int score, stage, gameState;
    /**
     * -1 makes STATE_MENU load the title picture on its first frame. run copies gameState here
     * after every frame unless paused, so during a pause it keeps the state that resumeGame
     * returns to.
     */
    private int previousState = -1;
    /**
     * Whether the player was dead when practice began; restored together with previousPlayerX and
     * previousPlayerY when practice ends.
     */
    private boolean playerDead;
    private int previousPlayerX, previousPlayerY;
    /**
     * Menus set it to 0, 33, 66 or 100, and it is passed straight to VolumeControl.setLevel. It is
     * stored as a level 0 to 3, so 100 is saved as 3 and reads back as 99 on the next launch.
     */
    static int soundVolume = 66;
    /**
     * Stored in bit 2 of settings byte 0 and toggled from the vibration menu.
     */
    private boolean vibra_on = true;
    /**
     * True from pauseGame until resume. It makes the options menus return to the pause list, makes
     * the continue item resume instead of loading, and stops run from overwriting previousState.
     */
    private boolean game_paused = false;
    /**
     * selected is the highlighted index within menuItems; menu is one of the menu constants above.
     */
    private int menu, selected;
    // menu strings
    private String[] menuItems;
    /**
     * Label arrays come in one set per language. updateMenu acts on the index of the chosen entry,
     * not its text, so entries must stay in the same order in all three sets; a leading '*' marks
     * an item that can't be selected.
     */
    private String[] main_menuTrad = {"\u958b\u59cb", "\u9078\u64c7", "\u5206\u6578", "\u5e6b\u52a9", "\u95dc\u65bc", "\u9000\u51fa"};
    private String[] game_menuTrad = {"*\u7e7c\u7e8c", "\u65b0\u904a\u6232", "\u7df4\u7fd2", "\u56de\u4e0a\u9801"};
    private String[] sound_menuTrad = {"\u8072\u97f3", "\u632f\u52d5", "\u8a9e\u8a00", "\u56de\u4e0a\u9801"};
    private String[] volume_menuTrad = {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8", "\u56de\u4e0a\u9801"};
    private String[] vibra_menuTrad = {"\u958b", "\u95dc", "\u56de\u4e0a\u9801"};
    /**
     * In the exit dialog, index 0 cancels and index 1 confirms, whatever the language.
     */
    private String[] no_yesTrad = {"\u5426", "\u662f"};
    private String[] pause_menuTrad = {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u632f\u52d5", "\u4e3b\u76ee\u9304"};
    private String[] lang_menuTrad = {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587", "\u56de\u4e0a\u9801"};
    private String[] main_menuSimp = {"\u5f00\u59cb", "\u9009\u62e9", "\u5206\u6570", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    private String[] game_menuSimp = {"*\u7ee7\u7eed", "\u65b0\u6e38\u620f", "\u7ec3\u4e60", "\u56de"};
    private String[] sound_menuSimp = {"\u58f0\u97f3", "\u632f\u52a8", "\u8a9e\u8a00", "\u56de"};
    private String[] volume_menuSimp = {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8", "\u56de"};
    private String[] vibra_menuSimp = {"\u5f00", "\u5173", "\u56de"};
    private String[] no_yesSimp = {"\u5426", "\u662f"};
    private String[] pause_menuSimp = {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u632f\u52a8", "\u4e3b\u76ee\u5f55"};
    private String[] lang_menuSimp = {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587", "\u56de"};
    private String[] main_menuEn = {"START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"};
    private String[] game_menuEn = {"*CONTINUE", "NEW GAME", "PRACTICE", "BACK"};
    private String[] sound_menuEn = {"SOUNDS", "VIBRATIONS", "LANGUAGE", "BACK"};
    private String[] volume_menuEn = {"OFF", "LOW", "MEDIUM", "HIGH", "BACK"};
    private String[] vibra_menuEn = {"ON", "OFF", "BACK"};
    private String[] no_yesEn = {"NO", "YES"};
    private String[] pause_menuEn = {"RESUME", "SOUNDS", "VIBRATIONS", "MAIN MENU"};
    private String[] lang_menuEn = {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "ENGLISH", "BACK"};
    //MIDlet calls
    private H1N1 midlet;
    /**
     * Off-screen buffer from GameCanvas.getGraphics, shared by all drawing code. During play its
     * translation follows the camera, and it is reset to zero before any screen that is drawn in
     * screen coordinates.
     */
    static Graphics graphics;
    //game thread
    private Thread t;
    /**
     * The loop in run continues while this is true; cleared on exit confirmation or when the frame
     * sleep is interrupted.
     */
    private boolean running;
    //game screens
    private Font smallFont, smallBoldFont;
    /**
     * Help text split by wrapText. A '~' forces a line break, but a '~' straight after another
     * adds no blank line, because the second one starts a line of length 1 that is not stored; '~
     * ~' stores a line holding a single space.
     */
    private String game_help_trad = "\u798d\u5bb3\u907a\u5343\u5e74\uff01HINI\u8d85\u5f37\u75c5\u6bd2\u84c4\u52e2\u5f85\u767c\uff0c\u4f60\u5c07\u6210\u70ba\u5168\u4e16\u754c\u907f\u4e4b\u552f\u6050\u4e0d\u53ca\uff0c\u6bba\u4e0d\u6b7b\u4e5f\u8d95\u4e0d\u8d70\u7684\u5f37\u529b\u75c5\u6bd2\uff01\u4e0d\u8ad6\u662f\u7d10\u7d04\u7684\u9ad8\u6a13\u5927\u5ec8\u9084\u662f\u975e\u6d32\u7684\u6c99\u6f20\u8352\u5730\uff0c\u4f60\u53ef\u4ee5\u5229\u7528\u767c\u5c04\u5641\u5fc3\u7684\u7da0\u8272\u5674\u568f\uff0c\u653b\u64ca\u62ff\u8457\u6383\u628a\u524d\u4f86\u5236\u4f0f\u4f60\u7684\u5927\u5ac2\u3001\u60f3\u8e39\u958b\u4f60\u7684\u81e8\u5bb6\u5973\u5b69\u6216\u62b1\u8457\u91dd\u7b52\u7684\u767d\u888d\u91ab\u751f\u3002\u8a18\u5f97\u6536\u96c6\u8def\u908a\u7684\u5783\u573e\uff0c\u53ef\u4ee5\u7dad\u6301\u4f60\u7684\u6230\u9b25\u529b\u5594\uff01\u8d85\u7206\u7b11\u7684\u5834\u666f\u8207\u52d5\u756b\u7b11\u679c\uff0c\u4fdd\u8b49\u8b93\u4f60\u5927\u7b11\u4e0d\u5f97\u75c5\uff01~~\u64cd\u4f5c:~ ~\u6309\u9375" +
        "2/\u4e0a\u9375-\u8df3\u8e8d~~\u6309\u9375" +
        "4/\u5de6\u9375-\u5f80\u5de6~~\u6309\u9375" +
        "6/\u53f3\u9375-\u5f80\u53f3~~\u6309\u9375" +
        "8/\u4e0b\u9375-\u8db4\u4e0b\u8207\u6536\u96c6\u5783\u573e~~\u6309\u9375" +
        "5/\u78ba\u5b9a\u9375-\u6253\u5674\u568f~~\u53f3\u8edf\u9375-\u66ab\u505c~";
    private String game_help_simp = "\u7978\u5bb3\u9057\u5343\u5e74\uff01HINI\u8d85\u5f3a\u75c5\u6bd2\u84c4\u52bf\u5f85\u53d1\uff0c\u4f60\u5c06\u6210\u4e3a\u5168\u4e16\u754c\u907f\u4e4b\u552f\u6050\u4e0d\u53ca\uff0c\u6740\u4e0d\u6b7b\u4e5f\u8d76\u4e0d\u8d70\u7684\u5f3a\u529b\u75c5\u6bd2\uff01\u4e0d\u8bba\u662f\u7ebd\u7ea6\u7684\u9ad8\u697c\u5927\u53a6\u8fd8\u662f\u975e\u6d32\u7684\u6c99\u6f20\u8352\u5730\uff0c\u4f60\u53ef\u4ee5\u5229\u7528\u53d1\u5c04\u6076\u5fc3\u7684\u7eff\u8272\u55b7\u568f\uff0c\u653b\u51fb\u62ff\u7740\u626b\u628a\u524d\u6765\u5236\u4f0f\u4f60\u7684\u5927\u5ac2\u3001\u60f3\u8e39\u5f00\u4f60\u7684\u4e34\u5bb6\u5973\u5b69\u6216\u62b1\u7740\u9488\u7b52\u7684\u767d\u888d\u533b\u751f\u3002\u8bb0\u5f97\u6536\u96c6\u8def\u8fb9\u7684\u5783\u573e\uff0c\u53ef\u4ee5\u7ef4\u6301\u4f60\u7684\u6218\u6597\u529b\u5594\uff01\u8d85\u7206\u7b11\u7684\u573a\u666f\u4e0e\u52a8\u753b\u7b11\u679c\uff0c\u4fdd\u8bc1\u8ba9\u4f60\u5927\u7b11\u4e0d\u5f97\u75c5\uff01~~\u64cd\u4f5c:~ " +
        "~\u6309\u952e2/\u4e0a\u952e-\u8df3\u8dc3~~\u6309\u952e" +
        "4/\u5de6\u952e-\u5f80\u5de6~~\u6309\u952e" +
        "6/\u53f3\u952e-\u5f80\u53f3~~\u6309\u952e" +
        "8/\u4e0b\u952e-\u8db4\u4e0b\u4e0e\u6536\u96c6\u5783\u573e~~\u6309\u952e" +
        "5/\u786e\u5b9a\u952e-\u6253\u55b7\u568f~~\u53f3\u8f6f\u952e-\u6682\u505c~";
    private String game_help_en = "INFECT THE WORLD! YOU ARE THE H1N1 VIRUS. YOU MUST MOVE AS FAST AS YOU CAN. HUMANS ARE TRYING TO ELIMINATE YOU. YOU CAN SNEEZE, INFECTING THEM WITH YOUR DEADLY SWINE FLU VIRUS.COLLECT PILES OF GARBAGE TO INCREASE YOUR POWER.~~CONTROLS:~ ~JUMP = 2/UP key.~~LEFT = 4/LEFT key~~RIGHT = 6/RIGHT key~~DUCK/COLLECT GARBAGE = 8/DOWN key~~SNEEZE = 5/FIRE key~~PAUSE = RIGHT SOFT key.~";
    /**
     * About texts in the same '~' line format, wrapped by updateMenu and shown in STATE_ABOUT.
     */
    private String game_aboutTrad = " [\u95dc\u65bc]~  ~\u9f3b\u6d95\u87f2\u5165\u4fb5 1.0\u00a9 2009. ~ " +
        "~\u7248\u6b0a\u6240\u6709.~ ~\u904a\u6232\u958b\u767c\u548c\u767c\u884c: EXAMPLE STUDIO." +
        "~ ~[CREDITS]~ ~GAME DESIGN : ~Alex Carter" +
        "~ ~PROGRAMMERS : ~Alex Carter~Jamie Rowe" +
        "~ ~ARTISTS : ~Chris Dalton~Sam Whitley" +
        "~Robin Ashford~Casey Brook~Jordan Vance" +
        "~ ~PRODUCER : ~Taylor Grant" +
        "~ ~TESTER :~Morgan Ellis";
    private String game_aboutSimp = " [\u5173\u4e8e]~  ~\u9f3b\u6d95\u866b\u5165\u4fb5 1.0\u00a9 2009. ~ " +
        "~\u7248\u6743\u6240\u6709.~ ~\u6e38\u620f\u5f00\u53d1\u548c\u53d1\u884c :" +
        "EXAMPLE STUDIO.~ ~[CREDITS]~ ~GAME DESIGN : ~Alex Carter" +
        "~ ~PROGRAMMERS : ~Alex Carter~Jamie Rowe" +
        "~ ~ARTISTS : ~Chris Dalton~Sam Whitley" +
        "~Robin Ashford~Casey Brook~Jordan Vance" +
        "~ ~PRODUCER : ~Taylor Grant" +
        "~ ~TESTER :~Morgan Ellis";
    private String game_aboutEn = " [ABOUT]~  H1 N1 1.0\u00a9 2009. ~ " +
        "~ALL RIGHTS RESERVED.~ ~GAME DEVELOPED & PUBLISHED BY EXAMPLE STUDIO." +
        "~ ~[CREDITS]~ ~GAME DESIGN : ~Alex Carter" +
        "~ ~PROGRAMMERS : ~Alex Carter~Jamie Rowe" +
        "~ ~ARTISTS : ~Chris Dalton~Sam Whitley" +
        "~Robin Ashford~Casey Brook~Jordan Vance" +
        "~ ~PRODUCER : ~Taylor Grant" +
        "~ ~TESTER :~Morgan Ellis";
    /**
     * Win texts, wrapped by showVictory after the exit of stage 4 and then shown above the name
     * box.
     */
    private String winTextTrad = "\u606d\u559c!!!~\u4f60\u5df2\u5b8c\u6210\u6bba\u622e\u6230\u5834.\u6240\u6709\u95dc\u5361.~:-)";
    private String winTextSimp = "\u606d\u559c!!!~\u4f60\u5df2\u5b8c\u6210\u6740\u622e\u6218\u573a.\u6240\u6709\u5173\u5361.~:-)";
    private String winTextEn = "CONGRATULATIONS!!!~You have finished playing H1 N1. Hope you enjoyed it.~:-)";
    /**
     * Three particle slots per stage, handed to the ParticleTask that startStage schedules;
     * drawParticles skips null slots and culls the others against the view.
     */
    private Particle[] particles;
    private Actor player;
    private Actor[] enemies;
    /**
     * Starts as the title wipe picture and is replaced by the menu picture when the title sequence
     * ends; menus, high scores, help and name entry all draw it as their backdrop.
     */
    private Image gameBackgroundImage = null;
    private Image backGroundStripImage = null;
    private Image gameTitleImage = null;

    /**
     * Null until the high score screen loads it; set back to null after leaving that screen or
     * after saving a score, so the next visit rereads the store.
     */
    private String[] names = null;
    /**
     * Filled in place by loadScores; each entry is a 24-bit score, and 0 hides that row on the
     * high score screen.
     */
    private int[] scores = new int[5];

    /**
     * Three slots, of which indices 0 and 1 are loaded; index 0 is the framed HUD picture drawn at
     * the top left of the view.
     */
    private Image[] hudImages;
    private Image[] stageImages;
    private Image garbageImage;
    /**
     * Frames left on the power glow after the big pile is picked up: set to 100 on pickup and
     * counted down once per frame in updateStage.
     */
    private int garbageTimer = 100;
    private static Sprite garbageSmell;
    static Sprite garbageBuilding;
    static Sprite particleFire;
    static Sprite powerGlow;
    static Sprite garbageMask;

    /**
     * Becomes true at the exit of stage 4. The play state then calls showVictory every frame
     * instead of playing, and runLoadingScreen2 swaps in the er1 picture.
     */
    private boolean erLoaded = false;
    private static int startTime;

    /**
     * -69 starts the title sequence. Since run increments before testing, the wipe runs on frames
     * -68 to -41 (28 frames), the border strip on -40 to -1, the menu picture loads at 0, and the
     * menu is set up on the next frame.
     */
    private int animationTimer = -69;
    /**
     * Size of the growing clip in the wipes: it starts at 20 for the title and is reset to 0
     * before the stage intro.
     */
    private int animationWwidth = 20;
    /**
     * 0 to 4 from nextRandom(5); picks the shape of the wipe in the title and stage intro.
     */
    private int randomWipe;
    /**
     * Frame counter; the garbage smell sprite advances a frame only when it is divisible by 3.
     */
    private static int aliveTimer = 0;
    /**
     * exitAreas rows are {left, top, right, bottom} and garbage rows are {x, y} in level
     * coordinates; the present flags clear as exits are used and piles collected. bigGarbage is
     * the index of the pile that also gives the power glow.
     */
    private int[][] exitAreas;
    private boolean[] exitPresent;
    private int[][] garbage;
    private boolean[] garbagePresent;
    private int bigGarbage;

    /**
     * Time in milliseconds before which screens ignore new key reads; updateMenu moves it 500 ms
     * ahead, the text and loading screens 50 ms. -1 means no lock yet.
     */
    private long keyLock = -1;
    /**
     * quitting is set when NEW GAME is chosen while a game could be continued, so the yes/no
     * dialog restarts play; exiting is set by the main menu exit item, so the dialog shuts the app
     * down.
     */
    private boolean quitting;
    private boolean exiting;
    /**
     * Length of a name: matches the six slots of key2Name and the six name bytes of a score
     * record.
     */
    private static int nameSize = 6;
    /**
     * keyReleased edits the name only while this is true; STATE_ENTER_NAME saves the score on the
     * first frame after it turns false.
     */
    private boolean typingHighScore;
    /**
     * Starts as spaces so empty slots draw blank and save as space bytes.
     */
    private char[] key2Name = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Slot that the next typed letter goes into; keysCounter counts repeats of the same key for
     * cycling, and lastChar_Typed holds that key's code.
     */
    private int keyIndex;
    private int keysCounter;
    private int lastChar_Typed = -1;
    /**
     * Deadline in milliseconds. During name entry, pressing the same key before it cycles the
     * letter in place; leaving several screens also sets it to now plus 200.
     */
    private long time2Continue;
    /**
     * Length in milliseconds of the window in which a repeat press of the same key cycles the
     * letter.
     */
    private static long key2_typeDelay = 2000;
    /**
     * Set by keyPressed for key code -6 and read as a confirm by menus, text screens and practice.
     * Each reader clears it after acting, and play clears it whenever any key state is set.
     */
    private boolean centreLocked;

    /**
     * Players created once by initSound: index 0 is the looping background music, indices 1 and 2
     * are loaded from attack.wav and die.wav.
     */
    static Player[] sound;
    private RecordStore rs;
    /**
     * Five-byte settings record: byte 0 holds the volume level in bits 0 and 1 and the vibration
     * flag in bit 2, byte 1 the saved stage, and bytes 2 to 4 the score, low byte first.
     */
    private byte[] sttngs_byte = new byte[5];

    private int charWidth;
    private int textHeight;
    private int gap;
    private Sprite boxSprite;
    private int irisWipeWidth;
    private String[] splitStr;
    private int visibleLines;
    private int numTextLines;
    private int scrollTopMsg;
    private Image[] softImages;

    /**
     * Only one Timer runs at a time; startStage cancels the old one before scheduling a new task.
     */
    private Timer timer;
    private ParticleTask particleTask;
    /**
     * Shared state of both random helpers, first seeded from the clock in the constructor.
     */
    private static int randomSeed;

    //constructor
    GameScreen(H1N1 midlet) {
        // Passing false keeps keyPressed and keyReleased callbacks coming alongside getKeyStates;
        // soft-key pause, the centre confirm and name entry all depend on them.
        super(false);
        this.setFullScreenMode(true);
        startTime = 0;
        // Seeded from the clock, so the wipe choice and the game-over tips vary between launches.
        randomSeed = (int) System.currentTimeMillis();
        this.midlet = midlet;
        // Taken once and kept in the static field; all later drawing goes to this buffer, and
        // flushGraphics in run puts it on screen.
        graphics = getGraphics(); //graphic object
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // First wipe shape for the title, drawn as soon as run starts.
        randomWipe = nextRandom(5);
    }

    /**
     * Loads the settings, prepares the score store, sound, images and sprites, then starts the
     * game thread. The thread starts last, so run sees these fields already set, and because t is
     * kept, a second call starts no second thread.
     */
    final void createGameAssets() {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Labelled block: if record 1 can't be read, the break leaves the default volume,
        // vibration setting, stage 0 and disabled continue label untouched.
        settings: {
            try {
                // Creates JDB if it is missing; on a fresh store record 1 doesn't exist yet,
                // getRecord throws, and the catch takes the early exit.
                rs = RecordStore.openRecordStore("JDB", true);
                try {
                    sttngs_byte = rs.getRecord(1);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("cant open settings recordStore for reading" + e);
                break settings;
            }
            //sound volume
            soundVolume = (sttngs_byte[0] & 3) * 33;

            if ((sttngs_byte[0] & 4) == 0) {
                vibra_on = false;
            } else {
                vibra_on = true;
            }
            //check if game played earlier
            stage = sttngs_byte[1];
            // A saved stage from 1 to 4 makes continue selectable by dropping the '*'; any other
            // value keeps it disabled. Only the array of the current language is changed.
            if ((stage > 0 && stage <= 4)) {
                if (language == 0) {
                    game_menuTrad[CURRENT] = "\u7e7c\u7e8c";
                } else if (language == 1) {
                    game_menuSimp[CURRENT] = "\u7ee7\u7eed";
                } else {
                    game_menuEn[CURRENT] = "CONTINUE";
                }
            } else {
                if (language == 0) {
                    game_menuTrad[CURRENT] = "*\u7e7c\u7e8c";
                } else if (language == 1) {
                    game_menuSimp[CURRENT] = "*\u7ee7\u7eed";
                } else {
                    game_menuEn[CURRENT] = "*CONTINUE";
                }
            }
        }
        // scores
        try {
            // Seeds five zero-filled 14-byte records on the first run, so records 1 to 5 exist for
            // loadScores and saveScore, which read them by ID; a zero score keeps each entry
            // hidden.
            rs = RecordStore.openRecordStore("JScoresDB", true);
            if (rs.getNumRecords() <= 0) {
                byte[] b = new byte[14];
                rs.addRecord(b, 0, 14);
                rs.addRecord(b, 0, 14);
                rs.addRecord(b, 0, 14);
                rs.addRecord(b, 0, 14);
                rs.addRecord(b, 0, 14);
                rs.closeRecordStore();
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }
        // sound volume
        initSound();

        // title image
        loadTitleImage();
        // Set before the thread starts so the loop condition in run holds on its first test.
        running = true;
        gameState = 0;
        //highScores
        loadScores(scores);
        //objects
        try {
            player = new Actor(Image.createImage("/player.png"), 63, 33, 0);
            garbageImage = Image.createImage("/h.png");
            // Four stage pictures for the intro screen; loadStageImages later replaces the first
            // three with their '1' versions for stages already passed.
            stageImages = new Image[4];
            stageImages[0] = Image.createImage("/am.png");
            stageImages[1] = Image.createImage("/af.png");
            stageImages[2] = Image.createImage("/as.png");
            stageImages[3] = Image.createImage("/er.png");
            //hud
            hudImages = new Image[3];
            hudImages[0] = Image.createImage("/ph.png");
            hudImages[1] = Image.createImage("/mh.png");
            //softKeys
            softImages = new Image[6]; //use, ok, cancel, pause, scrollup, scrolldown
            softImages[0] = Image.createImage("/use.png");
            softImages[1] = Image.createImage("/ok.png");
            softImages[2] = Image.createImage("/cancel.png");
            softImages[3] = Image.createImage("/pause.png");
            softImages[4] = Image.createImage("/up.png");
            softImages[5] = Image.createImage("/down.png");
            // Frames are 8 by 8; frames 0 to 3 are the corners drawn by drawIrisTransition.
            boxSprite = new Sprite(Image.createImage("/box.png"), 8, 8); //wipe effects
            //enemies
            enemies = new Actor[6]; // initialize to 6 objects
            enemies[0] = new Actor(Image.createImage("/e1.png"), 31, 46, 1);
            enemies[1] = new Actor(Image.createImage("/e2.png"), 60, 67, 2);
            enemies[2] = new Actor(Image.createImage("/e3.png"), 63, 77, 3);
            enemies[3] = new Actor(Image.createImage("/e4.png"), 60, 71, 4);
            enemies[4] = new Actor(Image.createImage("/e5.png"), 81, 62, 5);
            enemies[5] = new Actor(Image.createImage("/e6.png"), 81, 66, 6);

            garbageBuilding = new Sprite(Image.createImage("/bld.png"), 21, 23);
            particleFire = new Sprite(Image.createImage("/fire.png"), 60, 22);
            garbageSmell = new Sprite(Image.createImage("/garbage_smell.png"), 16, 46);
            powerGlow = new Sprite(Image.createImage("/power-glow.png"), 73, 62);
            garbageMask = new Sprite(Image.createImage("/masks.png"), 19, 11);
            // These three are hidden until play shows them: the sneeze, the power glow after the
            // big pile, and the masks.
            particleFire.setVisible(false);
            powerGlow.setVisible(false);
            garbageMask.setVisible(false);
        } catch (IOException io) {
            System.out.println("error while creating gameAssets");
            io.printStackTrace();
        }
        // Kept in a separate try, so the title pictures still load when a sprite image failed.
        try {
            gameBackgroundImage = Image.createImage("/lg.png");
            backGroundStripImage = Image.createImage("/b.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (t == null) {
            t = new Thread(this);
            t.start();
        }
    }

    //reset enemies, player energy and stage images
    private void enemyReset() {
        // Gives a new game fresh Actors and the base stage pictures, so a restart doesn't keep
        // defeated enemies or the pictures of passed stages. Energy 50 fills the 50 px HUD bar.
        player.energy = 50;
        enemies = new Actor[6]; // initialize to 6 objects
        try {
            enemies[0] = new Actor(Image.createImage("/e1.png"), 31, 46, 3);
            enemies[1] = new Actor(Image.createImage("/e2.png"), 60, 67, 2);
            enemies[2] = new Actor(Image.createImage("/e3.png"), 63, 77, 3);
            enemies[3] = new Actor(Image.createImage("/e4.png"), 60, 71, 4);
            enemies[4] = new Actor(Image.createImage("/e5.png"), 81, 62, 5);
            enemies[5] = new Actor(Image.createImage("/e6.png"), 81, 66, 6);

            stageImages[0] = Image.createImage("/am.png");
            stageImages[1] = Image.createImage("/af.png");
            stageImages[2] = Image.createImage("/as.png");
            stageImages[3] = Image.createImage("/er.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame loop: each pass stamps its start time, draws the frame for gameState, flushes the
     * buffer and sleeps out the rest of 50 ms. It ends when running turns false.
     */
    public final void run() {
        //variables
        int mask;
        Graphics g;
        long timeout;
        while (running) {
            // frame start time in ms
            timeout = System.currentTimeMillis();
            try {
                aliveTimer++;
                switch (gameState) {
                    case 0:
                        //start title animation
                        animationTimer++;
                        if (animationTimer < -40) {
                            // Each case sets a clip that grows every frame, and the picture is
                            // drawn through it after the switch. Case 0 uncovers a strip on each
                            // side, case 2 a horizontal band, case 3 a vertical band, and the
                            // other values a centred square that grows 6 px a side per frame (198
                            // / 30 = 6).
                            switch (randomWipe) {
                                //left and right side wipe
                                case 0: {
                                    graphics.setClip(0, 0, animationWwidth, screenHeight);
                                    graphics.drawImage(gameBackgroundImage, centerX, centerY, 3);
                                    graphics.setClip(screenWidth - animationWwidth, 0, animationWwidth, screenHeight);
                                    animationWwidth += (screenWidth / 30);
                                }
                                break;
                                //top to down
                                case 2: {
                                    // The band is centred on centerY and is twice animationWwidth
                                    // high, so it widens in both directions.
                                    graphics.setClip(0, centerY - animationWwidth, screenWidth, animationWwidth << 1);
                                    animationWwidth += (screenHeight / 30);
                                }
                                break;
                                //right to left
                                case 3: {
                                    graphics.setClip(centerX - animationWwidth, 0, animationWwidth << 1, screenHeight);
                                    animationWwidth += (screenWidth / 30);
                                }
                                break;
                                //center out wipe
                                default: {
                                    graphics.setClip(centerX - animationWwidth, centerY - animationWwidth, animationWwidth << 1, animationWwidth << 1);
                                    animationWwidth += (screenHeight / 30);
                                }
                                break;
                            }
                            graphics.drawImage(gameBackgroundImage, centerX, centerY, 3);
                        } else if (animationTimer >= -40 && animationTimer < 0) { // draw border after wipe
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            for (int i = 0; i < 16; i++) {
                                graphics.drawImage(backGroundStripImage, screenWidth / 2, i * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        //show title
                        else if (animationTimer == 0) {
                            try {
                                gameBackgroundImage = Image.createImage("/ms.png");
                            } catch (Exception e) {
                                System.out.println("cant find menuscreen");
                                e.printStackTrace();
                            }
                        } else if (animationTimer > 30 && animationTimer < 83) {
                            g = graphics;
                            g.drawImage(gameBackgroundImage, 0, 0, 0);
                            g.drawImage(gameTitleImage, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            //after wipe
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(gameBackgroundImage, 0, 0, 0);
                            graphics.drawImage(gameTitleImage, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
                            score = 0; // reset score
                            animationTimer = 0;
                            animationWwidth = 0;
                            //set menu
                            if (language == 0) {
                                menuItems = main_menuTrad;
                            } else if (language == 1) {
                                menuItems = main_menuSimp;
                            } else {
                                menuItems = main_menuEn;
                            }
                            menu = main_menu;
                            time2Continue = System.currentTimeMillis() + 200;
                            gameState = STATE_MENU;
                            if (soundVolume > 0 && sound[0].getState() != Player.STARTED) {
                                try {
                                    sound[0].start();
                                } catch (MediaException me) {
                                    me.printStackTrace();
                                }
                            }
                        }
                        break;
                    case STATE_MENU:
                        //main menu
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        graphics.drawImage(gameBackgroundImage, 0, 0, 0);
                        try {
                            // The title picture is reloaded for the current language whenever
                            // previousState differs from the menu state.
                            if (previousState != gameState) {
                                if (language == 0) {
                                    gameTitleImage = null;
                                    gameTitleImage = Image.createImage("/title_t.png");
                                } else if (language == 1) {
                                    gameTitleImage = null;
                                    gameTitleImage = Image.createImage("/title_s.png");
                                } else {
                                    gameTitleImage = null;
                                    gameTitleImage = Image.createImage("/title_e.png");
                                }
                            }
                            graphics.drawImage(gameTitleImage, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
                        } catch (Exception e) {
                            System.out.println("title image not found");
                            e.printStackTrace();
                        }

                        //if message state set
                        if (menu == exit_menu) {
                            if (quitting) {
                                if (language == 0) {
                                    graphics.drawString("\u4f60\u5c07\u6703\u5931\u53bb\u73fe\u5728\u7684\u9032\u5ea6", centerX, 64, 17);
                                    graphics.drawString("\u78ba\u5b9a", centerX, 80, 17);
                                } else if (language == 1) {
                                    graphics.drawString("\u4f60\u5c06\u4f1a\u5931\u53bb\u73b0\u5728\u7684\u8fdb\u5ea6", centerX, 64, 17);
                                    graphics.drawString("\u5728\u7684\u8fdb\u5ea6", centerX, 80, 17);
                                } else {
                                    graphics.drawString("YOU WILL LOSE YOUR", centerX, 64, 17);
                                    graphics.drawString("CURRENT PROGRESS!", centerX, 80, 17);
                                }
                            } else {
                                if (language == 0) {
                                    graphics.drawString("\u78ba\u5b9a?", centerX, 80, 17);
                                } else if (language == 1) {
                                    graphics.drawString("\u786e\u5b9a?", centerX, 80, 17);
                                } else {
                                    graphics.drawString("ARE U SURE?", centerX, 80, 17);
                                }
                            }
                        } else if (game_paused) {
                            if (language == 0) {
                                graphics.drawString("\u904a\u6232\u66ab\u505c", centerX, 64, 17);
                            } else if (language == 1) {
                                graphics.drawString("\u6e38\u620f\u6682\u505c", centerX, 64, 17);
                            } else {
                                graphics.drawString("GAME PAUSED", centerX, 64, 17);
                            }
                        }

                        // updateMenu both reads input and draws the items, and may change
                        // gameState; the state change takes effect on the next pass.
                        updateMenu();

                        // OK soft key picture at the bottom left.
                        drawSoftKeys(softImages[1], null);
                        break;
                    case STATE_HIGHSCORES:
                        graphics.drawImage(gameBackgroundImage, 0, 0, 0);
                        // Names are loaded lazily on the first frame of the screen; loadScores
                        // also refreshes the scores array in place.
                        if (names == null)
                            names = loadScores(scores);
                        // Content appears only once the iris box is fully open. Until then
                        // drawIrisTransition draws the growing box and clears latched keys, so an
                        // early press doesn't leave the screen.
                        if (drawIrisTransition()) {
                            for (int i = 0; i < 5; i++) {
                                // Rows are 16 px apart from y 60, so at 60, 76, 92, 108 and 124.
                                // Anchor 0x14 is TOP|LEFT for the name at x 25, and 0x18 is
                                // TOP|RIGHT, so scores right-align at x 160.
                                if (scores[i] > 0) {
                                    graphics.setFont(smallFont);
                                    //name
                                    graphics.drawString(names[i], 25, 60 + (i << 4), 0x14);
                                    //score
                                    graphics.drawString("" + scores[i], 160, 60 + (i << 4), 0x18);
                                }
                            }
                            // Draws the heading that wrapText split before this state began.
                            drawWrappedText(screenWidth / 2, 30, 0x11, 2, 0xFFFFFF, screenHeight - 60);
                            drawSoftKeys(softImages[1], null);
                            ///key presses/navigation
                            int keysPressed = getKeyStates();
                            if (keyLock < System.currentTimeMillis()) { //change after some time
                                keyLock = System.currentTimeMillis() + 50;
                                keysPressed = getKeyStates();
                                if ((keysPressed & UP_PRESSED) != 0) {
                                    keysPressed = -1;
                                } else if ((keysPressed & DOWN_PRESSED) != 0) {
                                    keysPressed = 1;
                                } else if ((keysPressed & FIRE_PRESSED) != 0) {
                                    keysPressed = -5;
                                }
                            }
                            //back to the main menu
                            if (keysPressed == -5 || centreLocked) {
                                selected = 0;
                                game_paused = false;
                                if (language == 0) {
                                    menuItems = main_menuTrad;
                                } else if (language == 1) {
                                    menuItems = main_menuSimp;
                                } else {
                                    menuItems = main_menuEn;
                                }
                                menu = main_menu;
                                time2Continue = System.currentTimeMillis() + 200;
                                gameState = STATE_MENU;
                                names = null;
                                centreLocked = false;
                                getKeyStates();
                            }
                        }
                        break;
                    case STATE_LOADING:
                        // New game: stage 1, fresh enemies, zero score, and a new particle timer
                        // from startStage. There is no break, so the same frame goes on into
                        // STATE_LOADING2.
                        stage = 1;
                        enemyReset();
                        score = 0;
                        scrollTopMsg = 0;
                        irisWipeWidth = 0;
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        startStage();
                        gameState = STATE_LOADING2;
                    case STATE_LOADING2:
                        // Stage intro screen, also entered for the next stage and for continue.
                        // erLoaded is cleared so runLoadingScreen2 doesn't swap in the final
                        // picture here.
                        erLoaded = false;
                        loadStageImages();
                        if (runLoadingScreen2()) {
                            //start once the particles exist
                            if (particleTask.activeCount > 0) {
                                setupStage();
                                gameState = STATE_ANIMATE;
                                // New random wipe and zeroed counters for the 30-frame
                                // STATE_ANIMATE intro that follows.
                                randomWipe = nextRandom(5);
                                animationWwidth = 0;
                                animationTimer = 0;
                                getKeyStates();
                            } else {
                                if (language == 0) {
                                    // Anchor 0x21 is BOTTOM|HCENTER, so the text sits centred 10
                                    // px above the bottom edge.
                                    graphics.drawString("\u8f09\u5165\u4e2d...", centerX, screenHeight - 10, 0x21);
                                } else if (language == 1) {
                                    graphics.drawString("\u9ad4\u5165\u4e2d...", centerX, screenHeight - 10, 0x21);
                                } else {
                                    graphics.drawString("Loading...", centerX, screenHeight - 10, 0x21);
                                }
                            }
                        }
                        break;
                    case STATE_ENTER_NAME:
                        graphics.drawImage(gameBackgroundImage, 0, 0, 0);
                        if (drawIrisTransition()) {
                            graphics.setColor(0xD0FCFA);
                            graphics.setFont(smallFont);
                            drawWrappedText(screenWidth / 2, 40, 0x11, 2, 0xFFFFFF, screenHeight - 80);
                            // Moves the cursor on when the slot under it already holds a letter
                            // and the cycling window has closed, up to the sixth slot.
                            if (keyIndex < nameSize - 1) {
                                if (key2Name[keyIndex] != ' ' && time2Continue < System.currentTimeMillis()) {
                                    keyIndex++;
                                    keysCounter = 0;
                                }
                            }
                            // Name box 80 by 20 px, centred under the prompt; the typed letters
                            // start 5 px inside it.
                            graphics.drawRect(centerX - 40, centerY + 30, 80, 20);
                            graphics.setFont(smallBoldFont);
                            String letterArray = new String(key2Name);
                            graphics.drawString(letterArray, centerX - 35, centerY + 33, 0);
                            // The cursor sits after the typed letters, offset by their width in
                            // the bold font, and the cancel picture appears only once something
                            // has been typed.
                            if (keyIndex > 0) {
                                drawSoftKeys(softImages[1], softImages[2]);
                                graphics.drawString("_", centerX - 35 + smallBoldFont.charsWidth(key2Name, 0, keyIndex), centerY + 27, 0);

                            } else graphics.drawString("_", centerX - 35, centerY + 27, 0);
                            // keyReleased clears typingHighScore on confirm. The score is then
                            // saved once, the name buffer reset, and the high score screen
                            // prepared with its heading from wrapText.
                            if (!typingHighScore) {
                                // save the scores
                                saveScore();
                                typingHighScore = false;
                                // clear the name for the next entry
                                key2Name = new char[] {' ', ' ', ' ', ' ', ' ', ' '};
                                keyIndex = 0;
                                // set the names to null
                                names = null;
                                if (language == 0)
                                    numTextLines = wrapText("\u5206\u6578", screenWidth - 20, 0);
                                else if (language == 1)
                                    numTextLines = wrapText("\u5206\u6570", screenWidth - 20, 0);
                                else
                                    numTextLines = wrapText("HIGH SCORES", screenWidth - 20, 0);
                                scrollTopMsg = 0;
                                irisWipeWidth = 0;
                                centreLocked = false;
                                gameState = STATE_HIGHSCORES;
                                //change title label
                                if (language == 0) {
                                    game_menuTrad[CURRENT] = "\u7e7c\u7e8c";
                                } else if (language == 1) {
                                    game_menuSimp[CURRENT] = "\u7ee7\u7eed";
                                } else {
                                    game_menuEn[CURRENT] = "CONTINUE";
                                }
                            }

                        }
                        break;
                    case STATE_ABOUT:
                    case STATE_HELP:
                        // About and help share this screen; tmpb records a confirm so the state
                        // change happens after drawing.
                        boolean tmpb = false;
                        g = graphics;
                        g.drawImage(gameBackgroundImage, 0, 0, 0);
                        g.setFont(smallFont);
                        if (drawIrisTransition()) {
                            drawWrappedText(screenWidth / 2, 30, 17, 2, 0xFFFFFF, screenHeight - 60);
                            drawSoftKeys(softImages[1], null);
                            int keysPressed = getKeyStates();
                            if (keyLock < System.currentTimeMillis()) {
                                keyLock = System.currentTimeMillis() + 50;
                                keysPressed = getKeyStates();
                                if ((keysPressed & UP_PRESSED) != 0) {
                                    keysPressed = -1;
                                } else if ((keysPressed & DOWN_PRESSED) != 0) {
                                    keysPressed = 1;
                                } else if ((keysPressed & FIRE_PRESSED) != 0) {
                                    keysPressed = -5;
                                }
                            }
                            // The down arrow shows, and down scrolls, while lines remain below the
                            // window; with 20 lines and 8 visible, scrollTopMsg can reach 12.
                            if (scrollTopMsg + visibleLines < numTextLines) {
                                g.drawImage(softImages[5], centerX, centerY + 80, Graphics.VCENTER | Graphics.HCENTER);  //down
                                if (keysPressed == 1) {
                                    scrollTopMsg++;
                                }
                            }
                            // The up arrow shows, and up scrolls, once the text is scrolled at
                            // all.
                            if (scrollTopMsg > 0) {
                                g.drawImage(softImages[4], centerX, centerY - 80, Graphics.VCENTER | Graphics.HCENTER);   //up
                                if (keysPressed == -1) {
                                    scrollTopMsg--;
                                }
                            }
                            if (keysPressed == -5 || centreLocked) {
                                tmpb = true;
                            }
                        }
                        // Returns to whichever menu list was showing before; menu and menuItems
                        // are untouched.
                        if (tmpb) {
                            time2Continue = System.currentTimeMillis() + 200;
                            gameState = STATE_MENU;
                            centreLocked = false;
                        }
                        break;
                    case STATE_ANIMATE:
                        // Stage intro: 30 frames, then play. Cases 0 and 1 draw through a clip
                        // that grows 5 px a frame (176 / 30 = 5), and particles and the player are
                        // drawn again after the switch every frame.
                        animationTimer++;
                        if (animationTimer < 30) {
                            switch (randomWipe) {
                                case 0: {
                                    graphics.setClip(0, 0, animationWwidth, screenHeight);
                                    drawParticles();
                                    player.paint(graphics);
                                    animationWwidth += (screenWidth / 30);
                                }
                                break;
                                case 1: {
                                    graphics.setClip(0, 0, screenWidth, animationWwidth);
                                    drawParticles();
                                    player.paint(graphics);
                                    animationWwidth += (screenWidth / 30);
                                }
                                break;
                                case 2: {
                                    animationWwidth += (screenHeight / 30);
                                }
                                break;
                                case 3: {
                                    animationWwidth += (screenWidth / 30);
                                }
                                break;
                                default: {
                                    animationWwidth += (screenHeight / 30);
                                }
                                break;
                            }
                            drawParticles();
                            player.paint(graphics);
                        } else {
                            // Clears latched presses so the confirm from the intro screen doesn't
                            // act as input on the first play frame.
                            getKeyStates();
                            gameState = STATE_MAIN;
                        }
                        break;
                    case STATE_PRACTICE:
                        // Free play under the instructions box: the player moves with the keys,
                        // and the centre soft key puts back the stage, death state and position
                        // saved on entry, then returns to the game menu.
                        graphics.drawImage(gameBackgroundImage, 0, 0, 0);
                        graphics.setFont(smallFont);
                        if (drawIrisTransition()) {
                            drawWrappedText(screenWidth / 2, 30, 17, 2, 0xFFFFFF, screenHeight - 60);
                            drawSoftKeys(softImages[1], null);
                            if (centreLocked) {
                                // Restoring the stage undoes the setStage(-1) that was made when
                                // practice began.
                                player.setStage(stage);
                                if (playerDead) {
                                    player.die();
                                }
                                player.setPosition(previousPlayerX, previousPlayerY);
                                centreLocked = false;
                                selected = 0;
                                if (language == 0) {
                                    menuItems = game_menuTrad;
                                } else if (language == 1) {
                                    menuItems = game_menuSimp;
                                } else {
                                    menuItems = game_menuEn;
                                }
                                menu = game_menu;
                                gameState = STATE_MENU;
                            }
                            // Input is applied after the possible restore, so the player moves on
                            // the same frame as the check.
                            player.handleInput(getKeyStates());
                            player.paint(graphics);
                            if (particleFire.isVisible()) {
                                particleFire.paint(graphics);
                            }
                        }
                        break;
                    case STATE_MAIN:
                        try {
                            // Keys are read once per frame, and the same mask goes to the player
                            // and to updateStage.
                            mask = getKeyStates();

                            // Any key state releases a pending soft-key confirm, so it can't fire
                            // later in another state.
                            if (mask != 0) {
                                // user has pressed some key, let go of the soft key
                                centreLocked = false;
                            }
                            //game over
                            if (player.handleInput(mask)) {
                                // Game over: a tip chosen by nextRandom(20) goes above the name
                                // prompt. Values 1-3, 4-6 and 7-9 each have a 3 in 20 chance, and
                                // every other value (11 in 20) gives the default tip. Width 196
                                // wraps at 20 fixed-width characters.
                                switch (nextRandom(20)) {
                                    case 1:
                                    case 2:
                                    case 3: {
                                        if (language == 0) {
                                            numTextLines = wrapText("\u8490\u96c6\u5783\u573e\u589e\u52a0\u4f60\u7684\u6230\u9b25\u529b!." + "~ \u8f38\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else if (language == 1) {
                                            numTextLines = wrapText("\u641c\u96c6\u5783\u573e\u589e\u52a0\u4f60\u7684\u6218\u6597\u529b!." + "~ \u8f93\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else {
                                            numTextLines = wrapText("Don\u2019t die. Use garbage to gain strength!" + "~ Enter Your name:", screenWidth + 20, 0);
                                        }
                                    }
                                    break;
                                    case 4:
                                    case 5:
                                    case 6: {
                                        if (language == 0) {
                                            numTextLines = wrapText("\u7528\u9f3b\u6d95\u653b\u64ca\u6bcf\u500b\u524d\u4f86\u5236\u4f0f\u4f60\u7684\u6575\u4eba!." + "~ \u8f38\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else if (language == 1) {
                                            numTextLines = wrapText("\u7528\u9f3b\u6d95\u653b\u51fb\u6bcf\u4e2a\u524d\u6765\u5236\u4f0f\u4f60\u7684\u654c\u4eba!." + "~ \u8f93\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else {
                                            numTextLines = wrapText("Be aggressive! Sneeze on everyone you see." + "~ Enter Your name:", screenWidth + 20, 0);
                                        }
                                    }
                                    break;
                                    case 7:
                                    case 8:
                                    case 9: {
                                        if (language == 0) {
                                            numTextLines = wrapText("\u5229\u7528\u8df3\u8e8d\u4ee5\u907f\u958b\u5f37\u52c1\u6575\u4eba." + "~ \u8f38\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else if (language == 1) {
                                            numTextLines = wrapText("\u5229\u7528\u8df3\u8dc3\u4ee5\u907f\u5f00\u5f3a\u52b2\u654c\u4eba." + "~ \u8f93\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else {
                                            numTextLines = wrapText("Jump to avoid strong enemies." + "~ Enter Your name:", screenWidth + 20, 0);
                                        }
                                    }
                                    break;
                                    default: {
                                        if (language == 0) {
                                            numTextLines = wrapText("\u8d85\u5f37\u75c5\u6bd2\u6c38\u9060\u6bba\u4e0d\u6b7b\u7528\u529b\u5674\u9f3b\u6d95\u5427!." + "~ \u8f38\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else if (language == 1) {
                                            numTextLines = wrapText("\u5f3a\u75c5\u6bd2\u6c38\u8fdc\u6740\u4e0d\u6b7b\u7528\u529b\u55b7\u9f3b\u6d95\u5427!." + "~ \u8f93\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                        } else {
                                            numTextLines = wrapText("The Virus must survive. Sneeze." + "~ Enter Your name:", screenWidth + 20, 0);
                                        }
                                    }
                                    break;
                                }
                                // save score
                                scrollTopMsg = 0;
                                // Resets the scroll, the iris box and the camera before name
                                // entry, so the prompt screen draws from the top left.
                                irisWipeWidth = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                gameState = STATE_ENTER_NAME;
                                getKeyStates();
                                centreLocked = false;
                                typingHighScore = true;
                            } else if (!erLoaded) { // level not over
                                // The camera follows once the player's centre passes the screen
                                // centre: with centerX 88 and the player's centre at 300, dx is
                                // -212 and the level shifts 212 px left.
                                int dx = 0;
                                int playerCenter = player.getX() + (player.width >> 1);
                                if (playerCenter >= centerX) { // scroll start
                                    dx = centerX - playerCenter;
                                }
                                // Falling below the screen also ends the game, with the plain name
                                // prompt and no tip.
                                if (player.getY() > screenHeight) {
                                    if (language == 0) {
                                        numTextLines = wrapText("\u8f38\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                    } else if (language == 1) {
                                        numTextLines = wrapText("\u8f93\u5165\u4f60\u7684\u540d\u5b57:", screenWidth + 20, 0);
                                    } else {
                                        numTextLines = wrapText("Enter your name:", screenWidth + 20, 0);
                                    }
                                    // save scores
                                    scrollTopMsg = 0;
                                    irisWipeWidth = 0;
                                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                    gameState = STATE_ENTER_NAME;
                                    getKeyStates();
                                    centreLocked = false;
                                    typingHighScore = true;
                                } else {
                                    // translate is relative, so subtracting the current
                                    // translation first makes the result exactly (dx, 0).
                                    graphics.translate(dx - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                                    int pleft = -graphics.getTranslateX();
                                    //keep the view inside the level
                                    if (pleft + screenWidth > levelWidth) {
                                        // Moves the view back so its right edge meets the level
                                        // end; with levelWidth 3792 and width 176, the left edge
                                        // stops at 3616.
                                        graphics.translate(pleft + screenWidth - levelWidth, 0);
                                    }
                                }

                                // paint particles and enemies
                                drawParticles();
                                // Particles were drawn just before this, so stage objects, the
                                // player and the HUD cover them.
                                updateStage(mask);
                            } else {
                                // After the last exit, showVictory runs every frame until the
                                // player confirms.
                                showVictory();
                            }
                        } catch (Exception e) {
                            // A failure during play is logged, and the frame is still flushed
                            // below.
                            System.out.println("problem");
                            e.printStackTrace();
                        }

                        break;
                }
                // While paused, previousState keeps the play state saved by pauseGame, so
                // resumeGame can return to it.
                if (!game_paused)
                    previousState = gameState; //set the previous state

            } catch (Exception e) {
                // Any other failure replaces the frame with its message on black, and the loop
                // keeps running.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("Err: " + e.getMessage(), 0, 5, 0);
                graphics.drawString("Ex: " + e, 0, 20, 0);
                e.printStackTrace();
            }
            //keep the frame rate
            long currentTime;
            // Sleeps out the rest of a 50 ms frame, which caps the loop at about 20 frames per
            // second; a frame that took 50 ms or more only yields. An interrupt ends the loop.
            int timeSpent;
            flushGraphics();
            if ((timeSpent = (int) ((currentTime = System.currentTimeMillis()) - timeout)) < 50) {
                try {
                    Thread.sleep(50 - timeSpent);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    running = false;
                }
            } else {
                Thread.yield();
            }
        } // end of thread
    }

    //load images after each stage
    private void loadStageImages() {
        // Swaps in the '1' pictures for passed stages: at stage 3, slots 0 and 1 are replaced and
        // slot 2 keeps its base picture. Runs every frame of the intro.
        try {
            if (stage > 1) {
                stageImages[0] = Image.createImage("/am1.png");
            }
            if (stage > 2) {
                stageImages[1] = Image.createImage("/af1.png");
            }
            if (stage > 3) {
                stageImages[2] = Image.createImage("/as1.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the stage intro screen and returns true when the player confirms on this frame, either
     * with fire read after the key lock or with the centre soft key. It is called every frame by
     * STATE_LOADING2 and showVictory.
     */
    private boolean runLoadingScreen2() {
        // Only showVictory reaches this with erLoaded set, since STATE_LOADING2 clears the flag
        // before calling.
        if (erLoaded) {
            try {
                stageImages[3] = Image.createImage("/er1.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        graphics.setColor(0x006666);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (stage > 1) {
            graphics.setColor(0x00FF00);
        }
        // Fixed positions; slots 2 and 3 share the point (82, 68), so slot 3 draws over slot 2.
        graphics.drawImage(stageImages[0], 1, 68, 0);
        graphics.drawImage(stageImages[1], 80, 100, 0);
        graphics.drawImage(stageImages[2], 82, 68, 0);
        graphics.drawImage(stageImages[3], 82, 68, 0);

        drawSoftKeys(softImages[1], null);
        //get key
        int keysPressed = getKeyStates();
        // As in the other screens, only a read made after the 50 ms lock has expired becomes a -1,
        // 1 or -5 code.
        if (keyLock < System.currentTimeMillis()) { //change after some time
            keyLock = System.currentTimeMillis() + 50;
            keysPressed = getKeyStates();
            if ((keysPressed & UP_PRESSED) != 0) {
                keysPressed = -1;
            } else if ((keysPressed & DOWN_PRESSED) != 0) {
                keysPressed = 1;
            } else if ((keysPressed & FIRE_PRESSED) != 0) {
                keysPressed = -5;
            }
        }
        if (keysPressed == -5 || centreLocked) {
            return true;
        }
        return false;
    }

    /**
     * Play logic for stages 1 to 4, run after the camera is set: exit check, garbage piles, power
     * glow, then player and enemies, the sneeze and the pause soft key. mask is this frame's
     * getKeyStates value.
     */
    private void updateStage(int mask) {
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Reaching the exit at stage 4 ends the game with victory; on other stages it
                // saves progress and goes to the next intro. The break stops after the first exit
                // reached.
                for (int i = exitPresent.length - 1; i >= 0; i--) {
                    if (exitPresent[i] && player.intersects(exitAreas[i][0], exitAreas[i][1], exitAreas[i][2], exitAreas[i][3])) {
                        if (stage == 4) {
                            erLoaded = true;
                            showVictory();
                        } else if (erLoaded) {
                            showVictory();
                        } else {
                            stage++;
                            // Saved after stage++ so that continue resumes at the new stage with
                            // the current score.
                            saveSettings();
                            scrollTopMsg = 0;
                            irisWipeWidth = 0;
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            getKeyStates();
                            startStage();
                            gameState = STATE_LOADING2;
                            exitPresent[i] = false;
                        }
                        break;
                    }
                }
                // garbage piles
                for (int i = garbagePresent.length - 1; i >= 0; i--) {
                    if (garbagePresent[i]) {
                        graphics.drawImage(garbageImage, garbage[i][0], garbage[i][1], 0);
                        //check if this is the current big garbage one
                        if (i == bigGarbage) {
                            // The smell sprite is centred over the pile, with its bottom 8 px
                            // below the pile's top; for a pile at y 168 and a 46 px frame it sits
                            // at y 130.
                            garbageSmell.setPosition(garbage[i][0] + (garbageImage.getWidth() / 2) - (garbageSmell.getWidth() / 2), garbage[i][1] - garbageSmell.getHeight() + 8);
                            garbageSmell.paint(graphics);
                            if (aliveTimer % 3 == 0) { // add animation
                                garbageSmell.nextFrame();
                            }
                        }
                        //collision with garbage
                        if ((player.energy < 50 || i == bigGarbage) && player.intersects(garbage[i][0] + 30, garbage[i][1], garbage[i][0], garbage[i][1] + 20)) {
                            // Down-arrow hint at the bottom centre of the view, placed from the
                            // current translation so it stays on screen while scrolling.
                            graphics.drawImage(softImages[5], (-graphics.getTranslateX() + centerX), (-graphics.getTranslateY() + screenHeight) - 2, Graphics.BOTTOM | Graphics.HCENTER);
                            //check key
                            if ((mask & DOWN_PRESSED) != 0 && (mask & FIRE_PRESSED) == 0) {
                                player.energy = 50;
                                garbagePresent[i] = false;
                                if (i == bigGarbage) {
                                    // The big pile also turns on the glow for 100 frames, about 5
                                    // seconds at 50 ms a frame.
                                    powerGlow.setVisible(true);
                                    garbageTimer = 100;
                                }
                            }
                            break;
                        }
                    }
                }
                if (powerGlow.isVisible()) {
                    if (garbageTimer == 0) {
                        powerGlow.setVisible(false);
                    } else {
                        garbageTimer--;
                    }
                    // The glow follows the player at an offset of (-5, -25) and animates one frame
                    // per game frame.
                    powerGlow.setPosition(player.getX() - 5, player.getY() - 25);
                    powerGlow.paint(graphics);
                    powerGlow.nextFrame();
                }
                // update player sprite and position
                if (player.state == 6) {
                    updateEnemies();
                    player.paint(graphics);
                } else {
                    player.paint(graphics);
                    updateEnemies();
                }
                if (particleFire.isVisible()) {
                    particleFire.paint(graphics);
                }
                // Pause picture in the right soft key corner during play.
                drawSoftKeys(null, softImages[3]);
                break;
        }

    }

    /**
     * Handles contact, enemy updates and drawing, sneeze hits and the HUD. Active enemies are
     * indices 0 to stage + 1, for example 0 to 3 at stage 2; the HUD is drawn last so it covers
     * everything, at positions taken from the current translation.
     */
    private void updateEnemies() {
        boolean punch = false;
        int attackIndex = -1;
        // Level coordinates of the view's top left, used to tick and draw only the enemies near
        // the screen.
        int left = -graphics.getTranslateX();
        int top = -graphics.getTranslateY();
        int playerX = player.getX();
        // Finds the first live enemy touching the player; punch marks a fight on this frame, and
        // attackIndex is that enemy.
        for (int i = 0; i <= 1 + stage; i++) { //active enemies in each stage ++
            if (enemies[i].energy > 0 && player.intersects(enemies[i].getX(),
                    enemies[i].getY(), enemies[i].getX() + enemies[i].width, enemies[i].getY() +
                    enemies[i].height)) {
                punch = true;
                attackIndex = i;
                // An enemy in state 6 hits the player once per attack: animDone blocks repeats,
                // and a player in state 5 isn't hit.
                if (player.state != 5 && !enemies[i].animDone && enemies[i].state == 6) {
                    enemies[i].animDone = true;
                    player.strike(1, enemies[i].ducking, enemies[i].attackDamage);
                }
                if (player.jumping) {
                    int decr = 0;
                    switch (i) {
                        case 0:
                            decr = 10;
                            break;
                        case 1:
                            decr = 20;
                            break;
                        case 2:
                            decr = 40;
                            break;
                        case 3:
                            decr = 30;
                            break;
                        case 4:
                            decr = 10;
                            break;
                        case 5:
                            decr = 10;
                            break;
                    }
                    if (player.getY() + player.height < enemies[i].getY() + decr
                            && player.getX() < enemies[i].getX()) {
                        player.getX();
                        enemies[i].getX();
                        enemies[i].getWidth();
                    }
                    // While the player is jumping, touching an enemy empties its energy and
                    // strikes it.
                    enemies[i].energy = 0;
                    enemies[i].strike(1, false, 0);
                }
                break;
            }
        }
        for (int i = 0; i <= 1 + stage; i++) { //active enemies in each stage ++
            // Only enemies within the view, widened by 20 px on each side, are ticked and drawn.
            // The enemy being fought ticks with false and the others with punch.
            if (enemies[i].intersects(left - 20, top, left + screenWidth + 20, top + screenHeight)) {
                if (i == attackIndex) {
                    enemies[i].tick(playerX, false);
                } else {
                    enemies[i].tick(playerX, punch);
                }
                // Health bar 5 px above the enemy: 50 px of red with green over it as wide as the
                // energy, so 25 energy shows half green.
                if (enemies[i].energy > 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5, 50, 3);
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5, enemies[i].energy, 3);
                }
                enemies[i].paint(graphics);
            }
        }
        for (int i = 0; i <= 1 + stage; i++) { //active enemies in each stage ++
            enemies[i].intersects(playerX - 250, top, playerX - 200, top + screenHeight);
        }
        // The sneeze is tested against all six enemies, active or not.
        if (particleFire.isVisible()) {
            //sneeze hits enemies
            for (int i = enemies.length - 1; i >= 0; i--) {
                if (enemies[i].collidesWith(particleFire, true)) {
                    enemies[i].strike(1, false, 0);
                }
            }
        }
        for (int i = 0; i <= 1 + stage; i++) { //active enemies in each stage ++
            if (enemies[i].intersects(left - 20, top, left - 50, top + screenHeight)) {
                enemies[i].reset();
                enemies[i].energy = 50;
            }
        }
        if (player.state == 6 && !Actor.hitting && attackIndex >= 0 && enemies[attackIndex].state != 5) {
            player.collidesWith(enemies[attackIndex], false);
        }
        //HUD
        if (punch) { // flash while fighting
            // While fighting, the frame colour flickers: red from 103 to 202, green and blue from
            // 14 to 53; otherwise it is fixed green.
            graphics.setColor(153 + nextRandomSigned(50), 34 + nextRandomSigned(20), 34 + nextRandomSigned(20));
        } else graphics.setColor(0x11AA11);

        // Reread, since drawing above may have changed the translation.
        left = -graphics.getTranslateX();
        top = -graphics.getTranslateY();
        graphics.fillRoundRect(left + 2, top + 2, hudImages[0].getWidth(), hudImages[0].getHeight(), 5, 5);
        graphics.drawImage(hudImages[0], left + 2, top + 2, 0);
        graphics.setColor(0x0);
        //energy bar
        graphics.setColor(255, 0, 0);
        // The energy bar is 50 px long with green over it as wide as player.energy, so 50 fills
        // it.
        graphics.fillRoundRect(left + 25, top + 3, 50, 4, 1, 1);
        graphics.setColor(0, 255, 0);
        graphics.fillRoundRect(left + 25, top + 3, player.energy, 4, 1, 1);
        //score
        String scoreText = "" + score;
        // The score box is sized from the text: its width is the text width plus 14 and its height
        // the font height plus 4, with the text 8 px in from the left.
        graphics.setFont(smallFont);
        int theight = smallFont.getHeight();
        int stw = smallFont.charsWidth(scoreText.toCharArray(), 0, scoreText.length());
        graphics.setColor(0xFFB90F);
        graphics.drawRoundRect(left + 25, top + 10, stw + 14, theight + 4, 3, 3);
        graphics.setColor(0x0);
        graphics.fillRoundRect(left + 26, top + 11, stw + 13, theight + 3, 3, 3);
        graphics.setColor(0xFFB90F);
        graphics.drawString(scoreText, left + 33, top + 12, 0);
        graphics.setFont(smallFont);
    }

    /**
     * Wraps the win text and shows the final intro screen every frame until the player confirms,
     * then switches to name entry with typing on. The win text stays in splitStr, so name entry
     * shows it above the name box.
     */
    private void showVictory() {
        if (language == 0) {
            numTextLines = wrapText(winTextTrad, screenWidth + 20, 0);
        } else if (language == 1) {
            numTextLines = wrapText(winTextSimp, screenWidth + 20, 0);
        } else {
            numTextLines = wrapText(winTextEn, screenWidth + 20, 0);
        }
        scrollTopMsg = 0;
        irisWipeWidth = 0;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Clears latched presses just before the check, so only a key held at this moment
        // confirms.
        getKeyStates();
        if (runLoadingScreen2()) {
            gameState = STATE_ENTER_NAME;
            typingHighScore = true;
        }
    }

    /**
     * Lays out a stage after its intro; stages 1 to 4 share one layout of exit, garbage and enemy
     * positions.
     */
    private void setupStage() {
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4: {
                //stage exit area: left, top, right, bottom
                exitAreas = new int[][]{
                        {levelWidth - 24, 144, levelWidth + 48, 200}
                };

                // exitAreas was set just above to one rectangle running from 24 px before the
                // level's right end to 48 px past it, y 144 to 200; each area starts present.
                exitPresent = new boolean[exitAreas.length];
                for (int j = exitPresent.length - 1; j >= 0; j--) {
                    exitPresent[j] = true;
                }
                //garbage piles, x, y of scene
                garbage = new int[][]{
                        {336, screenHeight - 30},
                        {816, screenHeight - 30},
                        {1152, screenHeight - 30},
                        {1472, screenHeight - 30},
                        {1920, screenHeight - 30},
                        {2240, screenHeight - 30}
                };
                // Six piles at fixed x along the floor, y 168 (198 - 30), all present again at
                // each stage start.
                garbagePresent = new boolean[garbage.length];
                for (int j = garbagePresent.length - 1; j >= 0; j--) {
                    garbagePresent[j] = true;
                }
                // One of the six piles, index 0 to 5, becomes the big one for this stage.
                bigGarbage = nextRandom(garbage.length);

                player.reset();
                player.setPosition(50, screenHeight - 50);
                // Enemies are spaced 400 px apart starting 200 px right of the player, with their
                // bottoms level with the player's: with the player at x 50, enemy 0 is at 250,
                // enemy 1 at 650 and enemy 2 at 1050.
                for (int k = 0; k <= 1 + stage; k++) { //active enemies in each stage ++
                    enemies[k].setPosition(player.getX() + 200 + k * 400,
                            player.getY() - (enemies[k].height - player.height));
                }

            }
            break;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen: the music stops, and a game being
     * played is paused.
     */
    protected final void hideNotify() {
        try {
            sound[0].stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        if (gameState >= STATE_MAIN) {
            pauseGame();
        }
    }

    //menu navigation and drawing
    private void updateMenu() {
        // Reads keys at most once per 500 ms and maps them to -1 up, 1 down or -5 select. It acts
        // on a select according to menu and selected, skips items starting with '*', then draws
        // the list. A select may switch menuItems, change gameState, save settings or end the app.
        int keysPressed = 0;
        if (keyLock < System.currentTimeMillis()) {
            keyLock = System.currentTimeMillis() + 500;
            if ((keysPressed = getKeyStates()) != 0) {
                // The first key press on a menu starts the music if volume is on and it isn't
                // playing.
                if (soundVolume > 0 && sound[0].getState() != Player.STARTED) {
                    try {
                        sound[0].start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                if ((keysPressed & UP_PRESSED) != 0) {
                    keysPressed = -1;
                } else if ((keysPressed & DOWN_PRESSED) != 0) {
                    keysPressed = 1;
                } else if ((keysPressed & FIRE_PRESSED) != 0) {
                    keysPressed = -5;
                }
            }
        }
        // A pending soft-key confirm acts as select even inside the lock window; it is cleared
        // whatever happens.
        if (centreLocked) {
            keysPressed = -5;
        }
        centreLocked = false;
        if (keysPressed == -5) {
            switch (menu) {
                // Main menu by index: 0 game menu, 1 options, 2 high scores, 3 help, 4 about, and
                // any other index the exit dialog.
                case main_menu:
                    switch (selected) {
                        case 0:
                            if (language == 0) {
                                menuItems = game_menuTrad;
                            } else if (language == 1) {
                                menuItems = game_menuSimp;
                            } else {
                                menuItems = game_menuEn;
                            }
                            menu = game_menu;
                            break;
                        case 1:
                            if (language == 0) {
                                menuItems = sound_menuTrad;
                            } else if (language == 1) {
                                menuItems = sound_menuSimp;
                            } else {
                                menuItems = sound_menuEn;
                            }
                            menu = sound_menu;
                            break;
                        // Text screens get their lines from wrapText and reset the scroll and iris
                        // before the state switch, so the next frame starts the box animation from
                        // zero.
                        case 2:
                            if (language == 0) {
                                numTextLines = wrapText("\u5206\u6578", screenWidth - 20, 0);
                            } else if (language == 1) {
                                numTextLines = wrapText("\u5206\u6570", screenWidth - 20, 0);
                            } else {
                                numTextLines = wrapText("HIGH SCORES", screenWidth - 20, 0);
                            }
                            scrollTopMsg = 0;
                            irisWipeWidth = 0;
                            gameState = STATE_HIGHSCORES;
                            break;
                        case 3:
                            // The help texts for languages 0 and 1 wrap at 101 px, 10 characters
                            // at 10 px each; English wraps at 156 px, 16 characters.
                            if (language == 0) {
                                numTextLines = wrapText(game_help_trad, screenWidth - 75, 0);
                            } else if (language == 1) {
                                numTextLines = wrapText(game_help_simp, screenWidth - 75, 0);
                            } else {
                                numTextLines = wrapText(game_help_en, screenWidth - 20, 0);
                            }
                            scrollTopMsg = 0;
                            irisWipeWidth = 0;
                            gameState = STATE_HELP;
                            break;
                        case 4:
                            if (language == 0) {
                                numTextLines = wrapText(game_aboutTrad, screenWidth - 20, 0);
                            } else if (language == 1) {
                                numTextLines = wrapText(game_aboutSimp, screenWidth - 20, 0);
                            } else {
                                numTextLines = wrapText(game_aboutEn, screenWidth - 20, 0);
                            }
                            scrollTopMsg = 0;
                            irisWipeWidth = 0;
                            gameState = STATE_ABOUT;
                            break;
                        // Exit asks for confirmation, with NO highlighted first; exiting tells the
                        // dialog what yes means.
                        default:
                            selected = 0;
                            if (language == 0) {
                                menuItems = no_yesTrad;
                            } else if (language == 1) {
                                menuItems = no_yesSimp;
                            } else {
                                menuItems = no_yesEn;
                            }
                            menu = exit_menu;
                            exiting = true;
                            break;
                    }
                    break;
                // Pause menu: 0 resume, 1 volume, 2 vibration, 3 back to the main menu.
                case pause_menu:
                    switch (selected) {
                        case 0:
                            resumeGame();
                            break;
                        case 1:
                            // Preselects the current volume, for example 66 / 33 = 2, the third
                            // item; selected survives because the volume menu is excluded from the
                            // reset at the end.
                            selected = soundVolume / 33;
                            if (language == 0) {
                                menuItems = volume_menuTrad;
                            } else if (language == 1) {
                                menuItems = volume_menuSimp;
                            } else {
                                menuItems = volume_menuEn;
                            }
                            menu = volume_menu;
                            break;
                        case 2:
                            if (vibra_on) {
                                selected = 0;
                            } else {
                                selected = 1;
                            }
                            if (language == 0) {
                                menuItems = vibra_menuTrad;
                            } else if (language == 1) {
                                menuItems = vibra_menuSimp;
                            } else {
                                menuItems = vibra_menuEn;
                            }
                            menu = vibra_menu;
                            break;
                        // game_paused stays true, so the first item of the game menu, relabelled
                        // here, resumes the paused game instead of loading one.
                        case 3:
                            selected = 0;
                            if (language == 0) {
                                menuItems = main_menuTrad;
                            } else if (language == 1) {
                                menuItems = main_menuSimp;
                            } else {
                                menuItems = main_menuEn;
                            }
                            menu = main_menu;
                            getKeyStates();
                            if (language == 0) {
                                game_menuTrad[CURRENT] = "\u91cd\u65b0\u958b\u59cb";
                            } else if (language == 1) {
                                game_menuSimp[CURRENT] = "\u91cd\u65b0\u5f00\u59cb";
                            } else {
                                game_menuEn[CURRENT] = "RESUME";
                            }
                            // A fresh 500 ms lock keeps the same press from acting again in the
                            // main menu.
                            keyLock = System.currentTimeMillis() + 500;
                            break;
                    }
                    break;
                // Options menu: 0 volume, 1 vibration, 2 language, and any other index goes back.
                case sound_menu:
                    switch (selected) {
                        case 0:
                            selected = soundVolume / 33;
                            if (language == 0) {
                                menuItems = volume_menuTrad;
                            } else if (language == 1) {
                                menuItems = volume_menuSimp;
                            } else {
                                menuItems = volume_menuEn;
                            }
                            menu = volume_menu;
                            break;
                        case 1:
                            if (vibra_on) {
                                selected = 0;
                            } else {
                                selected = 1;
                            }
                            if (language == 0) {
                                menuItems = vibra_menuTrad;
                            } else if (language == 1) {
                                menuItems = vibra_menuSimp;
                            } else {
                                menuItems = vibra_menuEn;
                            }
                            menu = vibra_menu;
                            break;
                        case 2:
                            if (language == 0) {
                                menuItems = lang_menuTrad;
                            } else if (language == 1) {
                                menuItems = lang_menuSimp;
                            } else {
                                menuItems = lang_menuEn;
                            }
                            menu = language_menu;
                            // Preselects the current language, kept because the language menu is
                            // excluded from the reset of selected.
                            selected = language;
                            break;
                        default:
                            // While paused, back leads to the pause list instead of the main menu.
                            if (game_paused) {
                                setPauseMenu();
                                break;
                            }
                            if (language == 0) {
                                menuItems = main_menuTrad;
                            } else if (language == 1) {
                                menuItems = main_menuSimp;
                            } else {
                                menuItems = main_menuEn;
                            }
                            menu = main_menu;
                            break;
                    }
                    break;
                // Each level is stored and applied at once; BACK (index 4) changes nothing. All
                // paths return to options or pause.
                case volume_menu:
                    switch (selected) {
                        case 0:
                            soundVolume = 0;
                            saveSettings();
                            initSound();
                            break;
                        case 1:
                            soundVolume = 33;
                            saveSettings();
                            initSound();
                            break;
                        case 2:
                            soundVolume = 66;
                            saveSettings();
                            initSound();
                            break;
                        case 3:
                            soundVolume = 100;
                            saveSettings();
                            initSound();
                            break;
                    }
                    backToOptions();
                    break;
                case vibra_menu:
                    switch (selected) {
                        case 0:
                            vibra_on = true;
                            // Vibrates for 1000 ms as feedback when vibration is turned on.
                            midlet.vibra(1000);
                            saveSettings();
                            break;
                        case 1:
                            vibra_on = false;
                            saveSettings();
                            break;
                    }
                    backToOptions();
                    break;
                // Index 0 (no) returns to the menu that opened the dialog: the main menu for exit,
                // the game menu for new game. Index 1 (yes) shuts the app down for exit, or
                // restarts play for new game.
                case exit_menu:
                    switch (selected) {
                        case 0:
                            if (exiting) {
                                exiting = false;
                                selected = 0;
                                if (language == 0) {
                                    menuItems = main_menuTrad;
                                } else if (language == 1) {
                                    menuItems = main_menuSimp;
                                } else {
                                    menuItems = main_menuEn;
                                }
                                menu = main_menu;
                                break;
                            }
                            if (quitting) {
                                selected = 0;
                                if (language == 0) {
                                    menuItems = game_menuTrad;
                                } else if (language == 1) {
                                    menuItems = game_menuSimp;
                                } else {
                                    menuItems = game_menuEn;
                                }
                                menu = game_menu;
                                break;
                            }
                            selected = 0;
                            if (language == 0) {
                                menuItems = main_menuTrad;
                            } else if (language == 1) {
                                menuItems = main_menuSimp;
                            } else {
                                menuItems = main_menuEn;
                            }
                            menu = main_menu;
                            break;
                        case 1:
                            if (exiting) {
                                // Stops the loop and every player before asking the app owner to
                                // destroy and then report destruction.
                                running = false;
                                try {
                                    for (int i = sound.length - 1; i >= 0; i--) {
                                        sound[i].stop();
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                                break;
                            }
                            if (quitting) {
                                game_paused = false;
                                gameState = STATE_LOADING;
                            }
                            break;
                    }
                    break;
                // Game menu: 0 continue or resume, 1 new game, 2 practice, and any other index
                // goes back.
                case game_menu:
                    switch (selected) {
                        case 0:
                            // While paused, continue resumes the game in memory instead of loading
                            // the saved stage.
                            if (game_paused) {
                                quitting = false;
                                game_paused = false;
                                resumeGame();
                                break;
                            }
                            //continue a saved game
                            if ((stage = sttngs_byte[1]) > 0 && stage <= 4) {
                                // The score is rebuilt from settings bytes 2 to 4, low byte first:
                                // 0x70, 0x11 and 0x01 give 0x011170, which is 70000.
                                score = sttngs_byte[4] << 16 & 0xFF0000 | sttngs_byte[3] << 8 & 0xFF00 | sttngs_byte[2] & 0xFF;
                                scrollTopMsg = 0;
                                irisWipeWidth = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                startStage();
                                gameState = STATE_LOADING2;
                                break;
                            }
                            gameState = STATE_LOADING;
                            break;
                        case 1:
                            // A leading '*' on continue means there is no progress to lose, so
                            // play starts at once; otherwise the yes/no dialog asks first, with
                            // quitting set.
                            if (language == 0) {
                                if (game_menuTrad[CURRENT].charAt(0) == '*') {
                                    gameState = STATE_LOADING;
                                    break;
                                }
                                quitting = true;
                                selected = 0;
                                menuItems = no_yesTrad;
                                menu = exit_menu;
                                break;
                            }
                            if (language == 1) {
                                if (game_menuSimp[CURRENT].charAt(0) == '*') {
                                    gameState = STATE_LOADING;
                                    break;
                                }
                                quitting = true;
                                selected = 0;
                                menuItems = no_yesSimp;
                                menu = exit_menu;
                                break;
                            }
                            if (game_menuEn[CURRENT].charAt(0) == '*') {
                                gameState = STATE_LOADING;
                                break;
                            }
                            quitting = true;
                            selected = 0;
                            menuItems = no_yesEn;
                            menu = exit_menu;
                            break;
                        case 2:
                            //practice
                            if (language == 0) {
                                // Practice: instructions wrapped at 196 px, then the player's
                                // state and position are saved so leaving practice can restore
                                // them.
                                numTextLines = wrapText("\u6309\u4efb\u4e00\u7d44\u5408\u5f0f\u7684\u653b\u64ca\u548c\u65b9\u5411\u9375.\u60f3\u770b\u66f4\u591a\u7d30\u7bc0\u8acb\u700f\u89bd\u5e6b\u52a9\u7684\u9078\u9805.", screenWidth + 20, 0);
                            } else if (language == 1) {
                                numTextLines = wrapText("\u6309\u4efb\u4e00\u7ec4\u5408\u5f0f\u7684\u653b\u51fb\u548c\u65b9\u5411\u952e .\u60f3\u770b\u66f4\u591a\u7ec6\u8282\u8bf7\u6d4f\u89c8\u5e2e\u52a9\u7684\u9009\u9879.", screenWidth + 20, 0);
                            } else {
                                numTextLines = wrapText("Press any combination of fire and direction keys. For details browse help section.", screenWidth + 20, 0);
                            }
                            scrollTopMsg = 0;
                            irisWipeWidth = 0;
                            if (player.state == 5) {
                                playerDead = true;
                            } else {
                                playerDead = false;
                            }
                            previousPlayerX = player.getX();
                            previousPlayerY = player.getY();
                            player.reset();
                            // Practice start point: x is 88 - 44 = 44 and y is 198 - 120 = 78,
                            // with the stage set to -1 and the music stopped.
                            player.setPosition(centerX - centerX / 2, screenHeight - 120);
                            player.setStage(-1);
                            try {
                                sound[0].stop();
                            } catch (MediaException e) {
                                e.printStackTrace();
                            }
                            gameState = STATE_PRACTICE;
                            break;
                        default:
                            if (language == 0) {
                                menuItems = main_menuTrad;
                            } else if (language == 1) {
                                menuItems = main_menuSimp;
                            } else {
                                menuItems = main_menuEn;
                            }
                            menu = main_menu;
                            break;
                    }
                    break;
                case language_menu:
                    switch (selected) {
                        case 0:
                            // Each language choice reloads the title picture and rebuilds the
                            // options list in the new language, which is shown at once.
                            language = 0;
                            loadTitleImage();
                            setSoundMenu();
                            break;
                        case 1:
                            language = 1;
                            loadTitleImage();
                            setSoundMenu();
                            break;
                        case 2:
                            language = 2;
                            loadTitleImage();
                            setSoundMenu();
                            break;
                        default:
                            backToOptions();
                            break;
                    }
                    break;
            }
            // selected goes back to 0 except for menus that preselect the current setting.
            if (menu != volume_menu && menu != vibra_menu && menu != language_menu) {
                selected = 0;
            }
        }
        //skip disabled items
        if (menuItems[selected].charAt(0) == '*') {
            // A highlighted disabled item forces a step down, so the highlight never rests on a
            // '*' item.
            keysPressed = 1;
        }
        if (keysPressed == 1 || keysPressed == -1) {
            // Steps and wraps until a selectable item is found; up from 0 in a six-item list lands
            // on 5.
            do {
                selected += keysPressed;
                if (selected == -1) {
                    selected = menuItems.length - 1;
                } else if (selected == menuItems.length) {
                    selected = 0;
                }
            } while (menuItems[selected].charAt(0) == '*');
        }
        // Items are drawn at y = i * 17 + 85, so index 2 is at 119; the yes/no lists start at 115,
        // below the dialog text. Disabled items aren't drawn but keep their row.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i].charAt(0) != '*') {
                if (i == selected) {
                    graphics.setFont(smallBoldFont);
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setFont(smallFont);
                    graphics.setColor(0xFF9C00);
                }
                if (menuItems != no_yesTrad && menuItems != no_yesSimp && menuItems != no_yesEn) {
                    graphics.drawString(menuItems[i], screenWidth / 2, i * 17 + 85, 17);
                } else {
                    graphics.drawString(menuItems[i], screenWidth / 2, i * 17 + 115, 17);
                }
            }
        }
    }

    //back to the pause menu while paused, otherwise to the options menu
    private void backToOptions() {
        // Settings menus return to the pause list while paused, otherwise to options.
        if (game_paused) {
            setPauseMenu();
            return;
        }
        setSoundMenu();
    }

    /**
     * Switches to the pause list in the current language; selected is left as it is.
     */
    private void setPauseMenu() {
        if (language == 0) {
            menuItems = pause_menuTrad;
        } else if (language == 1) {
            menuItems = pause_menuSimp;
        } else {
            menuItems = pause_menuEn;
        }
        menu = pause_menu;
    }

    /**
     * Switches to the options list in the current language; selected is left as it is.
     */
    private void setSoundMenu() {
        if (language == 0) {
            menuItems = sound_menuTrad;
        } else if (language == 1) {
            menuItems = sound_menuSimp;
        } else {
            menuItems = sound_menuEn;
        }
        menu = sound_menu;
    }

    /**
     * Platform callback with the raw key code: -7 pauses while playing, and -6 sets centreLocked
     * for the frame loop to act on.
     */
    public final void keyPressed(int key) {
        //game pause for active states after game start
        if (key == -7) {
            if (gameState >= STATE_MAIN) {
                pauseGame();
            }
        } else if (key == -6) {
            centreLocked = true;
        }
    }

    /**
     * Leaves play for the pause menu. The guard makes repeat calls, from the key and from
     * hideNotify, do nothing while already paused.
     */
    private void pauseGame() {
        if (game_paused) {
            return;
        }
        try {
            sound[0].stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        // Resets the camera so the menu draws in screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (language == 0) {
            menuItems = pause_menuTrad;
        } else if (language == 1) {
            menuItems = pause_menuSimp;
        } else {
            menuItems = pause_menuEn;
        }
        menu = pause_menu;
        selected = 0;
        //set timer
        previousState = gameState;
        // The state saved just above, together with game_paused stopping run's update, keeps
        // STATE_MAIN for resumeGame; the bare key read clears the pause press.
        time2Continue = System.currentTimeMillis() + 200;
        getKeyStates();
        gameState = STATE_MENU;
        game_paused = true;

    }

    /**
     * Returns to the state saved by pauseGame. Clearing game_paused first lets run track
     * previousState again.
     */
    private void resumeGame() {
        game_paused = false;
        try {
            sound[0].stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        gameState = previousState;
    }

    //name entry with the number keys
    public final void keyReleased(int keyCode) {
        // Multi-tap name entry on key release. Digit codes 49 to 57 are the characters '1' to '9'.
        // A repeat of the same key within the window cycles the last letter, a new key adds a
        // letter, and the other codes delete or confirm.
        if (!typingHighScore) {
            return;
        }
        if ((keyCode >= 49 && keyCode <= 57)) {
            //same key pressed again in time: cycle the letter
            if (lastChar_Typed == keyCode && time2Continue > System.currentTimeMillis() && keyIndex > 0) {
                // Steps back onto the last letter to replace it; keysCounter counts how far
                // through the key's letters the cycling is.
                keyIndex--;
                keysCounter++;
                time2Continue = System.currentTimeMillis() + key2_typeDelay;
                lastChar_Typed = keyCode;
                switch (keyCode) {
                    case KEY_NUM7: {
                        if (keysCounter < 4) {
                            // Key 7 has four letters: 55 + 15 + 2 * 5 = 80, 'P', so counts 0 to 3
                            // give P, Q, R, S, count 4 gives the digit '7', and then it wraps to
                            // P.
                            key2Name[keyIndex] = (char) (keyCode + 15 + 2 * (keyCode - 50) + keysCounter);
                            keyIndex++;
                            return;
                        }
                        if (keysCounter == 4) {
                            key2Name[keyIndex] = (char) (keyCode);
                            keyIndex++;
                            return;
                        }
                        keysCounter = 0; //cycling
                        key2Name[keyIndex] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                        keyIndex++;
                        return;
                    }
                    case KEY_NUM8: {
                        if (keysCounter < 3) {
                            // Key 8 cycles from 84, 'T': T, U, V, then the digit '8', then back to
                            // T.
                            key2Name[keyIndex] = (char) (84 + keysCounter);
                            keyIndex++;
                            return;
                        }
                        if (keysCounter == 3) {
                            key2Name[keyIndex] = (char) (keyCode);
                            keyIndex++;
                            return;
                        }
                        keysCounter = 0; //cycling
                        key2Name[keyIndex] = 'T';
                        keyIndex++;
                        return;
                    }
                    case KEY_NUM9: {
                        if (keysCounter < 4) {
                            // Key 9 cycles from 87, 'W': W, X, Y, Z, then the digit '9', then back
                            // to W.
                            key2Name[keyIndex] = (char) (87 + keysCounter);
                            keyIndex++;
                            return;
                        }
                        if (keysCounter == 4) {
                            key2Name[keyIndex] = (char) (keyCode);
                            keyIndex++;
                            return;
                        }
                        keysCounter = 0; //cycling
                        key2Name[keyIndex] = 'W';
                        keyIndex++;
                        return;
                    }
                    default: {
                        // The other keys have three letters starting at keyCode + 15 + 2 *
                        // (keyCode - 50): key 2 (50) gives 'A', so repeats give A, B, C, then '2',
                        // then A again.
                        if (keysCounter < 3) {
                            key2Name[keyIndex] = (char) (keyCode + 15 + 2 * (keyCode - 50) + keysCounter);
                            keyIndex++;
                            return;
                        }
                        if (keysCounter == 3) {
                            key2Name[keyIndex] = (char) (keyCode);
                            keyIndex++;
                            return;
                        }
                        keysCounter = 0; //cycling
                        key2Name[keyIndex] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                        keyIndex++;
                        return;
                    }
                }
            }
            // A new key press writes its first letter while slots remain; key 1 gives '-', keys 8
            // and 9 start at T and W, and key 3 (51) gives 51 + 15 + 2 = 68, 'D'.
            if (keyIndex < nameSize) {
                keysCounter = 0;
                time2Continue = System.currentTimeMillis() + key2_typeDelay;
                lastChar_Typed = keyCode;
                switch (keyCode) {
                    case KEY_NUM1: {
                        key2Name[keyIndex] = '-';
                        keyIndex++;
                        return;
                    }
                    case KEY_NUM8: {
                        key2Name[keyIndex] = 'T';
                        keyIndex++;
                        return;
                    }
                    case KEY_NUM9: {
                        key2Name[keyIndex] = 'W';
                        keyIndex++;
                        return;
                    }
                    default: {
                        key2Name[keyIndex] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                        keyIndex++;
                        return;
                    }
                }
            }
        } else {
            // Any of these three codes deletes the last letter, and the expired deadline makes the
            // next press start a new letter.
            if ((keyCode == -8 || keyCode == -7 || keyCode == -23) && keyIndex > 0) { //cancel
                keyIndex--;
                key2Name[keyIndex] = ' ';
                time2Continue = System.currentTimeMillis();
                return;
            }
            // Closes the cycling window, so the next press of the same key adds a letter instead
            // of cycling.
            if (keyCode == -4) {
                time2Continue = System.currentTimeMillis();
                return;
            }
            // Confirming needs at least one letter; clearing the flag tells STATE_ENTER_NAME to
            // save the score.
            if ((keyCode == -5 || keyCode == -6) && keyIndex >= 1) {
                //end name entry
                typingHighScore = false;
            }
        }
    }

    //initialize sound
    private void initSound() {
        // Creates the players once, then applies the volume: a positive level is set on each
        // player, and zero stops all three.
        if (sound == null) {
            String[] soundFiles = {"/bg.mid", "/attack.wav", "/die.wav", "/bg.mid"};
            String mid = "mid";
            // The loop fills one player per slot, taking files from soundFiles by the same index;
            // a failed file is logged and leaves its slot null.
            sound = new Player[3];
            for (int i = 0; i < sound.length; ++i) {
                try {
                    InputStream iStrm = this.getClass().getResourceAsStream(soundFiles[i]);
                    // The MIME type follows the file extension: names ending in "mid" become MIDI,
                    // the rest WAV.
                    if (soundFiles[i].endsWith(mid))
                        sound[i] = Manager.createPlayer(iStrm, "audio/midi");
                    else
                        sound[i] = Manager.createPlayer(iStrm, "audio/x-wav");
                    sound[i].realize();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(" " + e.getMessage());
                }
            }
            // A loop count of -1 makes the background music repeat without end.
            sound[0].setLoopCount(-1);
        }
        if (soundVolume > 0) {
            VolumeControl vol = (VolumeControl) sound[0].getControl("VolumeControl");
            if (vol != null) vol.setLevel(soundVolume);
            vol = (VolumeControl) sound[0].getControl("VolumeControl");
            if (vol != null) vol.setLevel(soundVolume);
            vol = (VolumeControl) sound[1].getControl("VolumeControl");
            if (vol != null) vol.setLevel(soundVolume);
            vol = (VolumeControl) sound[2].getControl("VolumeControl");
            if (vol != null) vol.setLevel(soundVolume);
        } else {
            try {
                sound[0].stop();
                sound[1].stop();
                sound[2].stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    //save settings in internal RecordStore
    private void saveSettings() {
        // Packs the settings: volume 66 with vibration on gives 66 / 33 = 2, OR 4, so byte 0 is 6,
        // and reading it back gives (6 & 3) * 33 = 66. The score keeps only its low 24 bits.
        sttngs_byte[0] = (byte) (soundVolume / 33);
        if (vibra_on) {
            sttngs_byte[0] |= 4;
        }
        sttngs_byte[1] = (byte) stage;
        sttngs_byte[2] = (byte) score;
        sttngs_byte[3] = (byte) (score >>> 8);
        sttngs_byte[4] = (byte) (score >>> 16);
        try {
            rs = RecordStore.openRecordStore("JDB", true);
            // Record 1 is rewritten when the store has records, otherwise it is added; on a fresh
            // store the first added record gets ID 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, sttngs_byte, 0, 5);
            } else {
                rs.addRecord(sttngs_byte, 0, 5);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }
    }

    //load scores from internal RecordStore
    private String[] loadScores(int[] scores) {
        // Reads records 1 to 5 into names and the given scores array: bytes 0 to 5 hold the name
        // and bytes 6 to 8 the score, low byte first. A failure leaves the rest as they were, and
        // the names array may hold nulls.
        String[] names = new String[5];
        try {
            rs = RecordStore.openRecordStore("JScoresDB", true);
            byte[] bytes = rs.getRecord(1);
            names[0] = new String(bytes, 0, 6);
            scores[0] = bytes[6] & 0xFF | (bytes[7] << 8) & 0xFF00 | (bytes[8] << 16) & 0xFF0000;
            bytes = rs.getRecord(2);
            names[1] = new String(bytes, 0, 6);
            scores[1] = (bytes[6] & 0xFF) | ((bytes[7] << 8) & 0xFF00) | ((bytes[8] << 16) & 0xFF0000);
            bytes = rs.getRecord(3);
            names[2] = new String(bytes, 0, 6);
            scores[2] = (bytes[6] & 0xFF) | ((bytes[7] << 8) & 0xFF00) | ((bytes[8] << 16) & 0xFF0000);
            bytes = rs.getRecord(4);
            names[3] = new String(bytes, 0, 6);
            scores[3] = (bytes[6] & 0xFF) | ((bytes[7] << 8) & 0xFF00) | ((bytes[8] << 16) & 0xFF0000);
            bytes = rs.getRecord(5);
            names[4] = new String(bytes, 0, 6);
            scores[4] = (bytes[6] & 0xFF) | ((bytes[7] << 8) & 0xFF00) | ((bytes[8] << 16) & 0xFF0000);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant open scores recordStore " + e);
        }
        return names;
    }

    // save highscore in record store
    private void saveScore() {
        // Inserts the score with the typed name into the five ranked records. Zero and negative
        // scores are never saved, and a score equal to an entry goes below it.
        if (score <= 0) return;
        int userPosition5 = -1;
        // Reading existing highscores
        int[] scores = new int[5];
        byte[][] bytes = new byte[14][5];
        try {
            rs = RecordStore.openRecordStore("JScoresDB", true);
            bytes[0] = rs.getRecord(1);
            // Each score is decoded from bytes 6 to 8 of its record, low byte first, the same way
            // loadScores does.
            scores[0] = (bytes[0][6] & 0xFF) | ((bytes[0][7] << 8) & 0xFF00) | ((bytes[0][8] << 16) & 0xFF0000);
            bytes[1] = rs.getRecord(2);
            scores[1] = (bytes[1][6] & 0xFF) | ((bytes[1][7] << 8) & 0xFF00) | ((bytes[1][8] << 16) & 0xFF0000);
            bytes[2] = rs.getRecord(3);
            scores[2] = (bytes[2][6] & 0xFF) | ((bytes[2][7] << 8) & 0xFF00) | ((bytes[2][8] << 16) & 0xFF0000);
            bytes[3] = rs.getRecord(4);
            scores[3] = (bytes[3][6] & 0xFF) | ((bytes[3][7] << 8) & 0xFF00) | ((bytes[3][8] << 16) & 0xFF0000);
            bytes[4] = rs.getRecord(5);
            scores[4] = (bytes[4][6] & 0xFF) | ((bytes[4][7] << 8) & 0xFF00) | ((bytes[4][8] << 16) & 0xFF0000);
            // The scan runs from the bottom up and keeps the best rank that the score beats: with
            // {500, 300, 200, 0, 0} and 250, it ends at position 2.
            for (int i = 4; i >= 0; i--) {
                if (score > scores[i]) {
                    userPosition5 = i;
                }
            }
            if (userPosition5 != -1) {
                //shift lower entries down
                int i = 4;
                // Shifts entries down from the bottom, so each is copied before it is overwritten:
                // for position 2 the copies are 3 to 4, 2 to 3 and 1 to 2, then row 2 takes the
                // new entry. The break stops before a copy from index -1 when the position is 0.
                while (i > userPosition5 - 1) {
                    System.arraycopy(bytes[i - 1], 0, bytes[i], 0, 14);
                    if (--i == 0) {
                        break;
                    }
                }
                // Name characters are stored as single bytes, followed by the score in three
                // bytes, low byte first.
                bytes[userPosition5][0] = (byte) key2Name[0];
                bytes[userPosition5][1] = (byte) key2Name[1];
                bytes[userPosition5][2] = (byte) key2Name[2];
                bytes[userPosition5][3] = (byte) key2Name[3];
                bytes[userPosition5][4] = (byte) key2Name[4];
                bytes[userPosition5][5] = (byte) key2Name[5];
                bytes[userPosition5][6] = (byte) score;
                bytes[userPosition5][7] = (byte) (score >>> 8);
                bytes[userPosition5][8] = (byte) (score >>> 16);
                // Only records from the new position down are rewritten, using record IDs k + 1.
                for (int k = userPosition5; k < 5; k++) {
                    rs.setRecord(k + 1, bytes[k], 0, 14);
                }
                //change menu
                if (language == 0) {
                    main_menuTrad[HIGHSCORES] = "\u5206\u6578";
                } else if (language == 1) {
                    main_menuSimp[HIGHSCORES] = "\u5206\u6570";
                } else {
                    main_menuEn[HIGHSCORES] = "HIGHSCORES";
                }
            }
            rs.closeRecordStore(); //close when done
        } catch (Exception e) {
            System.out.println("cant open scores recordStore for updation" + e);
        }
    }

    // set font metrics
    private void setFontMetrics(int td) {
        // td 0 sets fixed metrics of 10 px per character and 10 px line height; td 2 measures the
        // small font.
        if (td == 0) {
            charWidth = 10;
            textHeight = 10;
            gap = 6;
        } else {
            if (td == 2) {
                textHeight = smallFont.getHeight();
                charWidth = smallFont.charWidth('B');
            }
        }
    }

    // growing box with corner sprites; true once fully open
    private boolean drawIrisTransition() {
        // Grows a centred box towards 160 px, drawing a corner sprite at each corner, and returns
        // true once it is open. The size goes 0, 33, 59, 80, 97 and reaches 160 on the 18th frame;
        // content shows from the next one.
        if (irisWipeWidth < 160) {
            irisWipeWidth += ((160 - irisWipeWidth) / 5) + 1;
            graphics.setColor(0);
            graphics.fillRect(centerX - (irisWipeWidth >> 1), centerY - (irisWipeWidth >> 1), irisWipeWidth, irisWipeWidth);
            graphics.setColor(0x96FFFE);
            graphics.drawRect(centerX - (irisWipeWidth >> 1), centerY - (irisWipeWidth >> 1), irisWipeWidth, irisWipeWidth);
            boxSprite.setFrame(0);
            boxSprite.setPosition(centerX - (irisWipeWidth >> 1), centerY - (irisWipeWidth >> 1));
            boxSprite.paint(graphics);
            boxSprite.setFrame(1);
            boxSprite.setPosition(centerX + (irisWipeWidth >> 1) - 7,
                    centerY - (irisWipeWidth >> 1));
            boxSprite.paint(graphics);
            boxSprite.setFrame(2);
            boxSprite.setPosition(centerX - (irisWipeWidth >> 1),
                    centerY + (irisWipeWidth >> 1) - 7);
            boxSprite.paint(graphics);
            boxSprite.setFrame(3);
            boxSprite.setPosition(centerX + (irisWipeWidth >> 1) - 7,
                    centerY + (irisWipeWidth >> 1) - 7);
            boxSprite.paint(graphics);
            // Clears latched keys on each opening frame, so a press during the animation doesn't
            // act on the screen.
            getKeyStates();
            return false;
        }
        // The open box covers x 8 to 168 and y 19 to 179 around the centre (88, 99).
        graphics.setColor(0);
        graphics.fillRect(centerX - 80, centerY - 80, 160, 160);
        graphics.setColor(0x96FFFE);
        graphics.drawRect(centerX - 80, centerY - 80, 160, 160);
        boxSprite.setFrame(0);
        boxSprite.setPosition(centerX - 80, centerY - 80);
        boxSprite.paint(graphics);
        boxSprite.setFrame(1);
        boxSprite.setPosition(centerX + 80 - 7,
                centerY - 80);
        boxSprite.paint(graphics);
        boxSprite.setFrame(2);
        boxSprite.setPosition(centerX - 80,
                centerY + 80 - 7);
        boxSprite.paint(graphics);
        boxSprite.setFrame(3);
        boxSprite.setPosition(centerX + 80 - 7,
                centerY + 80 - 7);
        boxSprite.paint(graphics);
        return true;
    }

    //to wrap text in Strings
    private int wrapText(String str2, int width, int style) {
        // Splits a string into splitStr and returns the line count, measuring every character as
        // 10 px. A new array is made on each call, so lines of earlier text never reappear; there
        // are at most 150 slots.
        setFontMetrics(0);
        String line = "";
        splitStr = new String[150];
        char character;
        int noLines = 0;
        int lastBreakPos = 0;
        int lastBreakLen = 0;
        int tempLength = 0;
        for (int i = 0; i < str2.length(); i++) {
            character = str2.charAt(i);
            tempLength++;
            line += str2.charAt(i);
            int lineWidth = line.length() * charWidth;
            // Remembers the last break character; wrapping cuts just after it, so the break stays
            // at the end of the previous line.
            if ((character == ' ') || (character == '.') || (character == '!') ||
                    (character == '?') || (character == ',') || (character == '-') ||
                    (character == '=')) {
                lastBreakPos = i;
                lastBreakLen = tempLength;
            }
            // '~' ends the current line without storing the '~' itself, unless it is the first
            // character of the line.
            if (character == '~') {
                // ~ means newline is requested; otherwise lines are wrapped to width
                if (tempLength != 1) {
                    // store line
                    if (line.length() > 0) {
                        splitStr[noLines] = line.substring(0, line.length() - 1);
                    } else {
                        splitStr[noLines] = "";
                    }
                    noLines++;
                }
                line = "";
                tempLength = 0;
                lastBreakLen = 0;
            }
            // Acts when the line reaches the width or at the last character: with width 156, the
            // check fires on the 16th character, at 160 px.
            if (lineWidth >= width || i >= str2.length() - 1) {
                if (lastBreakLen > 0) {
                    //use word wrap
                    if (lineWidth < width) {
                        // At the end of the string, the rest is stored as the last line, and the
                        // count includes it.
                        splitStr[noLines] = line.substring(0, line.length());
                        return noLines + 1;
                    } else {
                        //chop the line at the last break
                        splitStr[noLines] = line.substring(0, lastBreakLen);
                        // Cuts after the last break and resumes scanning just after it, so the
                        // words after the break start the next line.
                        i = lastBreakPos;
                        //next line
                        noLines++;
                        line = "";
                        tempLength = 0;
                        lastBreakLen = 0;
                    }
                } else {
                    // With no break character, the line is cut hard: the 16th character is dropped
                    // from this line, and i-- reads it again as the first character of the next.
                    if (lineWidth >= width) {
                        if (line.length() > 0) {
                            splitStr[noLines] = line.substring(0, line.length() - 1);
                        } else {
                            splitStr[noLines] = "";
                        }
                        i--;
                        //continue on the next line
                        noLines++;
                        line = "";
                        tempLength = 0;
                        lastBreakLen = 0;
                    } else {
                        splitStr[noLines] = line.substring(0, line.length());
                        return noLines + 1;
                    }
                }
            }
        }
        // Reached when the loop ends without a return, such as on an empty string, which gives 0
        // lines.
        return noLines;
    }

    //draw TextLines
    private void drawWrappedText(int left, int top, int anchor, int style, int color, int area) {
        // Draws the visible window of splitStr centred at x with a 17 px step (10 + 7): an area of
        // 138 px shows 138 / 17 = 8 lines, starting at scrollTopMsg. Sets visibleLines for the
        // scroll checks.
        Graphics g = graphics;
        int lineOffset = textHeight + 7;
        visibleLines = (area / lineOffset);
        for (int i = scrollTopMsg; i < scrollTopMsg + visibleLines; i++) {
            if (splitStr[i] != null) {
                g.setColor(color);
                g.drawString(splitStr[i], left, (top + ((i - scrollTopMsg) * lineOffset)), 17);
            }
        }
    }

    /**
     * Draws up to two soft-key pictures in the bottom corners, 2 px from the edges, offset by the
     * current translation so they stay on screen while the camera scrolls; null leaves that corner
     * empty.
     */
    private static void drawSoftKeys(Image softKey1, Image softKey2) {
        int x = -graphics.getTranslateX();
        int y = -graphics.getTranslateY();
        if (softKey1 != null) {
            graphics.drawImage(softKey1, x + 2, screenHeight + y - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKey2 != null) {
            graphics.drawImage(softKey2, x + screenWidth - 2, screenHeight + y - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Loads the title picture for the current language; on failure it stays null and the error is
     * logged.
     */
    private void loadTitleImage() {
        gameTitleImage = null;
        try {
            if (language == 0) {
                gameTitleImage = Image.createImage("/title_t.png");
            } else if (language == 1) {
                gameTitleImage = Image.createImage("/title_s.png");
            } else {
                gameTitleImage = Image.createImage("/title_e.png");
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage());
        }
    }

    /**
     * Starts a stage's particles: three empty slots and a new task run every 75 ms on a fresh
     * Timer, after cancelling the old one so two tasks never share the screen. It also sets the
     * level width and tells the player the stage.
     */
    private void startStage() {
        particles = new Particle[3];
        particleTask = new ParticleTask(particles);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // update the particles every 75 ms
        timer.scheduleAtFixedRate(particleTask, 0, 75);
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4: {
                levelWidth = 3792;
            }
            break;
        }
        player.setStage(stage);
    }

    /**
     * Clips to the view and draws each particle whose box overlaps it; a particle's box is its
     * columns and rows times 16 px, so 10 columns span 160 px.
     */
    private void drawParticles() {
        int screenLeft = -graphics.getTranslateX();
        int screenTop = -graphics.getTranslateY();
        graphics.setClip(screenLeft, screenTop, screenWidth, screenHeight);
        int screenRight = screenLeft + screenWidth;
        int screenBottom = screenTop + screenHeight;
        for (int i = particles.length - 1; i >= 0; i--) {
            if (particles[i] != null) {
                int pLeft = particles[i].getLeft();
                int pRight = pLeft + (particles[i].getColumns() << 4);
                int pTop = particles[i].getTop();
                int pBottom = pTop + (particles[i].getRows() << 4);
                //draw only when on screen
                if (pLeft < screenRight && pTop < screenBottom && pRight > screenLeft && pBottom > screenTop) {
                    particles[i].paint(graphics, screenLeft, screenTop);
                }
            }
        }
    }

    //random number from size variable
    static int nextRandom(int size) {
        // A linear congruential step kept to 24 bits, so the seed is never negative; (seed >>> 8)
        // gives 0 to 65535, which is reduced modulo size to 0 to size - 1. size must be positive.
        randomSeed = (randomSeed * -554899859 + 11) & 0xFFFFFF;
        return (randomSeed >>> 8) % size;
    }

    //signed random number in [-size, size)
    private static int nextRandomSigned(int size) {
        // The same step; the value modulo 2 * size, less size, lies from -size to size - 1, so
        // size 20 gives -20 to 19.
        randomSeed = (randomSeed * -554899859 + 11) & 0xFFFFFF;
        return (randomSeed >>> 8) % ((size << 1)) - size;
    }
}
