/*
 * Runs a MIDP full-screen game as a state machine keyed by the byte currentState. Each frame,
 * paint dispatches on that state to a draw routine, and keyPressed dispatches on the same state to
 * react to keys. changeState moves between states, records previousState and zeroes the shared
 * menuIndex, which serves as a menu cursor, a page number or a frame timer depending on the state.
 * Draw routines mostly queue sprites with a depth through SpriteRenderer, and paint ends by
 * sorting that queue and rendering it, so anything drawn straight onto Graphics lies underneath.
 * Progress is kept in a record store as one record holding a flag, a level id and an exit
 * direction. Every method but the constructor first compares a checksum field with an entry of
 * Checksum.values, and when they differ it returns at once, with null or false where a value is
 * due.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas {

    public static byte mode = 0;
    /**
     * Layout arithmetic assumes this 240x320 screen. Many routines also write 240, 320 and 120
     * directly, so changing these constants alone does not move every element.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Height of the small font, used to shift text baselines by half a line when labels are
     * centred vertically.
     */
    public static int fontHeight = smallFont.getHeight();
    /**
     * Negative codes are the device key codes keyPressed receives for navigation and soft keys,
     * and they are compared directly.
     */
    public static final int keyUp = -1;                            // 上
    public static final int keyDown = -2;                            // 下
    public static final int keyLeft = -3;                            // 左
    public static final int keyRight = -4;                            // 右
    public static final int keySoftLeft = -6;                            // 左软件键
    public static final int keySoftRight = -7;                            // 右软件键
    public static final int keyFire = -5;                            // 中间菜单键
    public static final int keyBack = -11;                            // 返回键  
    /**
     * Digit and symbol keys use their character codes, so key5 is 53, the literal that stateEnding
     * and stateDialogue accept. 0x30 is what drawSplash sends to keyPressed to advance the splash
     * screens.
     */
    public static final byte key0 = 0x30;
    public static final byte key1 = 0x31;
    public static final byte key2 = 0x32;
    public static final byte key3 = 0x33;
    public static final byte key4 = 0x34;
    public static final byte key5 = 0x35;
    public static final byte key6 = 0x36;
    public static final byte key7 = 0x37;
    public static final byte key8 = 0x38;
    public static final byte key9 = 0x39;
    public static final byte KEY_STAR = 0x2A;
    public static final byte KEY_POUND = 0x23;
    /**
     * showNotify and hideNotify only pause states greater than zero, so the splash and intro
     * states (zero or below) are never interrupted.
     */
    protected static final byte stateFadeIn = -3;
    protected static final byte stateFadeOut = -2;
    protected static final byte stateTitleAnim = -1;
    protected static final byte stateIntro = 0;
    protected static final byte stateLoading = 1;
    protected static final byte stateMainMenu = 2;
    protected static final byte statePauseMenu = 3;
    protected static final byte stateSound = 4;
    protected static final byte stateHelp = 5;
    protected static final byte stateAbout = 6;
    protected static final byte stateGame = 7;
    protected static final byte stateStory = 8;
    protected static final byte statePaused = 9;
    protected static final byte stateDialogue = 10;
    protected static final byte stateResult = 11;
    protected static final byte stateBattle = 13;
    protected static final byte stateLevelOpening = 14;
    protected static final byte stateTransition = 15;
    protected static final byte stateLevelStart = 16;
    protected static final byte stateMessage = 17;
    protected static final byte stateCredits = 18;
    protected static final byte stateQuitting = 19;
    protected static final byte stateStartupLoading = 20;
    protected static final byte stateReturnToMenu = 21;
    protected static final byte stateSoundPrompt = 26;
    protected static final byte stateEnding = 27;
    protected static final byte stateExit = 31;
    /**
     * currentState selects both the paint routine and the key handler. previousState is what the
     * sound, help and about screens return to on the right soft key.
     */
    static byte currentState = stateFadeIn;  //当前状态
    static byte previousState = stateFadeIn;    //前一状态
    /**
     * Reset to 0 by every changeState, so each state starts its cursor, page or frame count from
     * zero.
     */
    static int menuIndex = 0;	//菜单索引
    static int counter = 0;
    static boolean ready = true;
    MusicPlayer music = new MusicPlayer();
    /**
     * Incremented once per paint. Drives blinking through frameCount % 2 and % 3 and scrolls the
     * intro backdrop.
     */
    public static int frameCount = 0;
    int scrollPos = 0;
    int scrollSpeed = 0;
    /**
     * Chosen at the sound prompt and toggled in sound settings. Every MusicPlayer.play call in
     * this class is guarded by it.
     */
    public static boolean soundOn = false;       //音乐开关
    /**
     * Frame index for drawBlinkingIcons. keyPressed resets it to 0 when the menu cursor moves or a
     * sub-screen closes, so the first frame shows once before the second takes over.
     */
    byte animFrame;//动画帧索引 
    GameWorld game;            // 主体
    /**
     * Set by the constructor so static code can reach the canvas.
     */
    static GameCanvas instance;
    static int[] textColors = {0xFFFFFF, 0, 0xFF1717};
    boolean busy = false;
    boolean locked = false;
    int waitTicks = 0;
    /**
     * Set true by any key press and false by any key release.
     */
    static boolean rightSoftReleased;
    /**
     * While this is true, a stateGame frame sets currentState straight to statePaused without
     * calling changeState, so previousState and menuIndex keep their values.
     */
    boolean confirmed = false;
    /**
     * The state that statePaused resumes on the right soft key. It is stored by the in-game right
     * soft key and by showNotify and hideNotify.
     */
    byte returnState;
    public static int checksum18 = 42649;
    public static int checksum19 = 58094;

    /**
     * Switches to full-screen mode and publishes this canvas as instance before the GameWorld is
     * created.
     */
    public GameCanvas() {
        setFullScreenMode(true);                                   // 全屏
        instance = this;
        game = new GameWorld();            // 创建主体
    }

    // 菜单项
    String[] menuItems = {
        "继续游戏",
        "开始游戏",
        "游戏帮助",
        "游戏设置",
        "游戏关于",
        "退出游戏",
        "回主菜单",
    };
    
    /**
     * Stores the state being left in previousState before switching. As a result, calling
     * changeState(previousState) from a sub-screen makes that sub-screen the new previousState.
     * For example, going from the main menu to sound and back leaves previousState equal to
     * stateSound.
     */
    public static void changeState(byte state) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        menuIndex = 0;
        previousState = currentState;
        currentState = state;
    }

    /**
     * Uses menuIndex as a frame timer. Starting from 0 after changeState, the eleventh paint
     * raises it to 11 and calls GameMIDlet.quit.
     */
    private void drawQuitting(Graphics g) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        String[] details = {"正在退出游戏"};
        for (int i = 0; i < details.length; i++) {
            SpriteRenderer.draw((byte) 4, details[i], 120,
                    60 + i * 20, 0x10 | Graphics.HCENTER, 0xFFFFFF, 1);
        }
        if (++menuIndex > 10) {
            GameMIDlet.quit();
        }
    }

    /**
     * Draws a full-screen fill at depth 0 with a 240x320 tiled frame at depth 1 over it. The help,
     * about and sound screens share this backdrop.
     */
    public void drawBackdrop() {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        drawBackground(0, 0);
        drawFrame(SCREEN_WIDTH, SCREEN_HEIGHT, 1);
    }

    /**
     * Plays track 0 only when soundOn is set.
     */
    public void updateAudio(int id) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        if (soundOn) {
            MusicPlayer.play(0);
        }
    }

    /**
     * The cursor marker uses two source rectangles. animFrame steps 0, then 1, and is held at 1
     * because reaching 2 sets it back to 1. Two more sprites are drawn at x 16 and x 184, one
     * pixel below the marker.
     */
    void drawBlinkingIcons(int y, int depth) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        // Each entry is a source rectangle (x, y, w, h) on sprite sheet 57.
        final byte[][] frames = {{0, 0, 34, 32}, {34, 0, 88, 32}};
        SpriteRenderer.draw(57, 45, y + 10, frames[animFrame], 36, (byte) 0, depth);
        SpriteRenderer.draw(101, 184, y + 11, 36, (byte) 0, depth);
        SpriteRenderer.draw(101, 16, y + 11, 36, (byte) 0, depth);
        if (++animFrame >= 2) {
            animFrame = 1;
        }
    }

    /**
     * Requests track 0 on every frame while sound is on. Then it draws the menu background, six
     * rows from sheet 60, the cursor marker and the left arrow.
     */
    private void drawMainMenu(Graphics g) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        if (soundOn) {
            MusicPlayer.play(0);
        }
        StageMap.setOrigin(0, 0);
        SpriteRenderer.draw(58, 0, 320, 36, (byte) 0, 1);
        // Row i takes the 135x25 strip at source y 25*i and is drawn at y 50+40*i. The selected
        // row reads from source x 135 instead of 0, so the sheet holds a normal column and a
        // highlighted column. For example, menuIndex 2 draws its highlighted row at y 130 and
        // passes y 140 to drawBlinkingIcons. The count of 6 must match the wrap at 5 in
        // keyPressed.
        for (int i = 0; i < 6; i++) {
            SpriteRenderer.draw(60, 52, 50 + i * 40, menuIndex
                    == i ? 135 : 0, 25 * i, 135, 25, 20, (byte) 0, 3);
        }
        drawBlinkingIcons(50 + 10 + menuIndex * 40, 2);
        drawArrows(0, -1);

    }

    /**
     * Anchor 36 is Graphics.BOTTOM|LEFT. The 100x24 bar therefore spans x-50 to x+50 and y-12 to
     * y+12, centred on the given point.
     */
    void drawPanel(int x, int y, int depth) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        SpriteRenderer.draw((byte) 1, x - 50, y + 12, 100, 24, true,
                36, 0x9B753E, depth);
    }

    /**
     * An index of -1 omits that arrow, and 0 or 1 picks one of the two 18x11 frames. Both arrows
     * sit on the camera's bottom edge, the left one at camera x+1 and the right one at camera
     * x+219 (240-18-3). Depth 9999 places them above everything else queued.
     */
    public void drawArrows(int leftIndex, int rightIndex) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        byte[][] frames = {{0, 0, 18, 11}, {18, 0, 18, 11}};
        if (leftIndex != -1) {
            SpriteRenderer.draw(50, 0 + 1 + StageMap.cameraX,
                    SCREEN_HEIGHT - 1 + StageMap.cameraY, frames[leftIndex], 36, (byte) 0, 9999);
        }
        if (rightIndex != -1) {
            SpriteRenderer.draw(50,
                    SCREEN_WIDTH - 18 - 3 + StageMap.cameraX, SCREEN_HEIGHT - 1 + StageMap.cameraY, frames[rightIndex], 36, (byte) 0, 9999);
        }
    }

    /**
     * The arrows show frame 0 on the left and frame 1 on the right. This matches keyPressed, where
     * the left soft key turns sound on and the right soft key turns it off.
     */
    private void drawSoundPrompt(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        fillScreen(g, 0);
        String[] lines = {"要打开声音吗？"};
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.draw((byte) 4, lines[i], StageMap.cameraX + 240 / 2,
                    StageMap.cameraY + 320 / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 50);
        }
        drawArrows(0, 1);
    }

    private void drawPauseMenu(Graphics g, int offsetX, int offsetY) 
    {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        drawBackground(0, 0);
        drawFrame(240, 208, 5000);
        // Pause rows map to menuItems 0, 2, 3 and 6. The statePauseMenu cases 0..3 in keyPressed
        // must follow the same order.
        byte[] selectedItems = {0, 2,3,6};
        // Text rows are centred at camera y+97+25*i (160-75+12). The highlight panel is drawn at
        // the same y at depth 9000, under the text at 9999. For menuIndex 1 both sit at y 122.
        for (int i = 0; i < selectedItems.length; i++) {
            SpriteRenderer.draw((byte) 4, menuItems[selectedItems[i]], StageMap.cameraX + SCREEN_WIDTH / 2, StageMap.cameraY + SCREEN_HEIGHT / 2 - 75 + 12 + i * 25, Graphics.BOTTOM | Graphics.HCENTER, menuIndex == i ? 0x535353 : 0xFFFFFF, menuIndex == i ? 0xFFFFFF : 0x535353, 9999);
        }
        drawPanel(StageMap.cameraX + SCREEN_WIDTH / 2, StageMap.cameraY + SCREEN_HEIGHT / 2 - 75 + 12 + menuIndex * 25, 9000);
        drawArrows(0, -1);
    }

    /**
     * Fills through Graphics at once instead of queuing. It therefore always lands under the
     * sprites that flushSprites draws at the end of the same paint.
     */
    public void fillScreen(Graphics g, int color) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Only moves the camera back to the origin.
     */
    private void clearScreen() {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        StageMap.setOrigin(0, 0);
    }

    /**
     * Frame counter of the intro timeline in drawIntro. keyPressed reads it to decide when the
     * intro may be skipped.
     */
    int timer;
    /**
     * Reset to 0 by drawGridTransition.
     */
    byte cooldown;

    /**
     * Plays a scripted intro keyed on timer, which grows by one per paint. Sheet 63 scrolls left
     * by frameCount % 240, with a second copy 240 pixels to its right so the two tile seamlessly;
     * at frameCount 250 they sit at -10 and 230. The black bars at top and bottom grow 12 pixels
     * per frame up to 64, reached at timer 6. Sheet 65 sinks by up to 8 pixels after timer 4.
     */
    public void drawIntro() {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        final short[] YL = {0, 0, 147, 146}, ZZ = {147, 0, 147, 146}, X1 =
                {294, 0, 147, 146}, X2 =
                {441, 0, 147, 146}, X3 =
                {588, 0, 147, 146};
        final short[] DF =
                {-147, -117, -77, -47, -17, 13, 43, 63, 93};
        drawBackground(0x4B587C, 0);

        SpriteRenderer.draw(63, 0 - frameCount % SCREEN_WIDTH, 0, 20, (byte) 0, 0);
        SpriteRenderer.draw(63, 0 - frameCount % SCREEN_WIDTH + SCREEN_WIDTH, 0, 20, (byte) 0, 0);
        SpriteRenderer.draw(65, 0, SCREEN_HEIGHT + (timer < 4 ? 0 : Math.min(timer - 4, 8)), 36, (byte) 0, 2);
        SpriteRenderer.draw((byte) 1, 0, 0, SCREEN_WIDTH, Math.min(timer * 12, 64), true, 20, 0, 10);
        SpriteRenderer.draw((byte) 1, 0, SCREEN_HEIGHT, SCREEN_WIDTH , Math.min(timer * 12, 64), true, 36, 0, 10);
        // Flashes on frames divisible by 24, 25, 26 or 27. Because timer later loops through 72 to
        // 94, these also fire on every lap at 72 (%24), 75 (%25), 78 (%26) and 81 (%27).
        if (timer != 0 && (timer % 24 == 0 || timer % 26 == 0)) {
            SpriteRenderer.draw(66, 15, 64, 0, 0, 37, 134, 20, (byte) 0, 1);
        }
        if (timer != 0 && (timer % 25 == 0 || timer % 27 == 0)) {
            SpriteRenderer.draw(66, 13, 64, 37, 0, 32, 134, 20, (byte) 0, 1);
        }
        if (timer != 0 && (timer % 24 == 0 || timer % 26 == 0 || timer % 27 == 0)) {
            SpriteRenderer.draw(68, 2, 249, 36, (byte) 0, 2);
        }
        // Three strips of sheet 67 slide in one frame apart, each walking through DF and stopping
        // at DF[8] = 93. At timer 40, for example, YL is at DF[5] = 13, ZZ at DF[4] = -17 and X1
        // at DF[3] = -47. X1 is queued first, so among these equal-depth sprites YL ends up on
        // top.
        if (timer >= 37) {
            SpriteRenderer.draw(67, DF[Math.min(timer - 37, 8)], SCREEN_HEIGHT - 64, X1, 36, (byte) 0, 3);
        }
        if (timer >= 36) {
            SpriteRenderer.draw(67, DF[Math.min(timer - 36, 8)], SCREEN_HEIGHT - 64, ZZ, 36, (byte) 0, 3);
        }
        if (timer >= 35) {
            SpriteRenderer.draw(67, DF[Math.min(timer - 35, 8)], SCREEN_HEIGHT - 64, YL, 36, (byte) 0, 3);
        }
        if (timer == 48 || timer == 50 || timer == 51) {
            SpriteRenderer.draw(67, DF[8], SCREEN_HEIGHT - 64, X2, 36, (byte) 0, 3);
        }
        if (timer >= 54) {
            SpriteRenderer.draw(67, DF[8], SCREEN_HEIGHT - 64, X3, 36, (byte) 0, 3);
        }

        // Each "==" frame shows a transitional sprite for one frame before the ">=" frames show
        // the settled one, at timers 57/58, 59/60 and 61/62.
        if (timer == 57) {
            SpriteRenderer.draw(70, 0, 64, 20, (byte) 0, 4);
        }
        if (timer >= 58) {
            SpriteRenderer.draw(69, 4, 68, 20, (byte) 0, 4);
        }
        if (timer == 59) {
            SpriteRenderer.draw(72, 146, SCREEN_HEIGHT - 77, 36, (byte) 0, 4);
        }
        if (timer >= 60) {
            SpriteRenderer.draw(71, 140, SCREEN_HEIGHT - 72, 36, (byte) 0, 4);
        }
        if (timer == 61) {
            SpriteRenderer.draw(64, 101, 224, 0, 0, 43, 52, 20, (byte) 0, 11);
        }
        if (timer >= 62) {
            SpriteRenderer.draw(64, 101, 224, 43, 0, 43, 52, 20, (byte) 0, 11);
        }
        // From timer 63 the prompt blinks, hidden on every third frame.
        if (timer >= 63 && (frameCount % 3 != 0)) {
            SpriteRenderer.draw((byte) 4, "按任意键继续", SCREEN_WIDTH / 2, SCREEN_HEIGHT - 20,
                    Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 20);
        }
        // After 95 the timer jumps back to 72, so it never falls below 63 again. The final images
        // and the prompt stay on screen, and keyPressed's timer >= 65 check stays satisfied.
        if (++timer >= 95) {
            timer = 72;
        }
    }

    /**
     * Drives the frame-timed screens before the intro, with menuIndex as the frame counter. It
     * advances by calling keyPressed(0x30), so these state changes take the same path as a real
     * key press.
     */
    private void drawSplash(Graphics g, int op) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        switch (op) {
            // Shows a white screen with sheet 54 for 19 frames. The 20th paint moves to
            // stateFadeOut.
            case stateFadeIn:
                if (++menuIndex < 20) {
                    fillScreen(g, 0xFFFFFF);
                    SpriteRenderer.draw(54, 32, 56, 20, (byte) 0, 20);
                } else {
                    keyPressed(0x30);
                }
                break;
            // Draws sheet 83 without clearing, because paint makes no fill for this state. The
            // 20th paint moves to stateStartupLoading.
            case stateFadeOut:
                if (++menuIndex < 20) 
                {
                    SpriteRenderer.draw(83, 32, 56, 20, (byte) 0, 20);
                } else {
                    keyPressed(0x30);
                }
                break;
            // The second paint (menuIndex 1) resets levelId and exitDir. The third paint releases
            // the intro sheets and calls loadGame, which overwrites both values when a save
            // exists. The fifteenth paint calls keyPressed, which needs menuIndex >= 5 and so
            // moves to stateSoundPrompt.
            case stateStartupLoading:
                if (menuIndex == 1) {
                    game.levelId = 0;
                    game.exitDir = 0;
                }
                   
                if (menuIndex == 2) {
                    SpriteRenderer.release(63);
                    SpriteRenderer.release(67);
                    SpriteRenderer.release(66);
                    SpriteRenderer.release(65);
                    SpriteRenderer.release(69);
                    SpriteRenderer.release(70);
                    SpriteRenderer.release(71);
                    SpriteRenderer.release(72);
                    SpriteRenderer.release(64);
                    loadGame();
                }
                if (++menuIndex < 15) {
                    fillScreen(g, 0);
                } else {
                    keyPressed(0x30);
                }
                break;
        }
    }

    // 游戏渲染
    protected void paint(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        g.setFont(smallFont);
        frameCount++;             // 增加计数
        // States without a case here draw nothing, but the sprite queue is still flushed below.
        switch (currentState) {
            case stateExit:
                drawSplash(g, stateExit);
                // 继续执行淡入画面
            case stateFadeIn:
                drawSplash(g, stateFadeIn);
                break;
            case stateFadeOut:
                drawSplash(g, stateFadeOut);
                break;
            case stateTitleAnim:
                drawSplash(g, stateTitleAnim);
                break;
            case stateIntro:          // 欢迎
                fillScreen(g, 0);
                drawIntro();
                break;
            case stateLoading:
                fillScreen(g, 0);
                drawLoading(g);
                break;
            case stateMainMenu:        // 菜单
                fillScreen(g, 0);
                drawMainMenu(g);
                break;
            case statePauseMenu:        // 暂停菜单
                drawPauseMenu(g, StageMap.cameraX, StageMap.cameraY);
                break;
            case stateSound:
                drawSoundSettings(g);
                break;
            case stateHelp:        // 帮助
                drawHelpPage(g, StageMap.cameraX, StageMap.cameraY);
                break;
            case stateAbout:        // 关于
                fillScreen(g, 0);
                drawAboutPage(g);
                break;
            case stateGame:        // 运行
                // The world is stepped before it is drawn, so each frame shows the result of its
                // own update.
                game.update();
                game.render(g);
                // Sets currentState directly, unlike changeState, so previousState and menuIndex
                // keep their values.
                if (confirmed) {
                    currentState = statePaused;
                }
                break;
            case stateStory:        // 故事
                fillScreen(g, 0);
                drawEmpty(g);
                break;
            case statePaused:        // 暂停
                // The pause icon is queued over the previous frame's image; the world is not
                // redrawn.
                SpriteRenderer.draw(73, StageMap.cameraX + 240 / 2 - 18, StageMap.cameraY + 320 / 2, 20, (byte) 0, 9999);
                confirmed = false;
                break;
            case stateDialogue:        // 对话
                game.render(g);
                drawDialogue(g, StageMap.cameraX, StageMap.cameraY + SCREEN_HEIGHT, 1);
                break;
            // The world is drawn and players and enemies keep stepping while the wipe overlay
            // counts down. The wipe is what ends this state.
            case stateLevelOpening:        // VS双方
                game.render(g);
                game.updatePlayers();
                game.updateEnemies();
                drawOpeningWipe(g);
                break;
            case stateTransition:
                drawGridTransition(g);
                break;
            // startLevelEvents already switches to stateGame, but the world is still drawn and
            // enemies stepped in this same paint.
            case stateLevelStart:
                startLevelEvents(g);
                game.render(g);
                game.updateEnemies();
                break;
            case stateCredits:
                fillScreen(g, 0);
                clearScreen();
                break;
            case stateQuitting:        // 退出游戏
                fillScreen(g, 0);
                drawQuitting(g);
                break;
            case stateStartupLoading:
                // The black fill is direct while the text is queued, so the loading text always
                // shows on black.
                drawSplash(g, stateStartupLoading);
                fillScreen(g, 0);
                String[] lines = {"加载中", "请稍侯"};            // 加载
                for (int i = 0; i < lines.length; i++) {
                    SpriteRenderer.draw((byte) 4, lines[i], SCREEN_WIDTH / 2,
                            SCREEN_HEIGHT / 2 + fontHeight / 2 + i * 20, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 1);
                }
                break;
            case stateReturnToMenu:        // 返回主菜单
                fillScreen(g, 0);
                drawReturnToMenu(g);
                break;
            case stateSoundPrompt:      // 声音提示
                 drawSoundPrompt(g);
                 break;
            case stateEnding:      // 故事结尾
                 drawCredits(g);
                 break;
        } // end switch
        // Must come last so that every sprite queued during this paint is sorted and drawn, and
        // the queue is emptied for the next frame.
        flushSprites(g);          //精灵
    }

    // 系统窗口
    void drawFrame(int frameWidth, int frameHeight, int depth) 
    {
        // Builds a frame of 16x16 tiles from sheet 59, centred in the camera view. Cell 0 is a
        // corner drawn four times with transform codes 0 to 3, cell 1 tiles the top and bottom
        // edges, and cell 2 tiles the sides. Each edge holds (size-32)/16 tiles, so sizes that are
        // multiples of 16 close exactly; width 240 gives 13 edge tiles and height 208 gives 11. A
        // 0xF8DFCD fill covers the interior.
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }       
        byte[][] gridCells =
        {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16},
        };
        // 以下4行画四个角
        SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 - frameWidth / 2,
                           StageMap.cameraY + SCREEN_HEIGHT / 2 - frameHeight / 2, gridCells[0], 20, (byte) 0, depth);
        SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 + frameWidth / 2 - 16,
                           StageMap.cameraY + SCREEN_HEIGHT / 2 - frameHeight / 2, gridCells[0], 20, (byte) 1, depth);
        SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 + frameWidth / 2 - 16,
                           StageMap.cameraY + SCREEN_HEIGHT / 2 + frameHeight / 2 - 16, gridCells[0], 20, (byte) 3, depth);
        SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 - frameWidth / 2,
                           StageMap.cameraY + SCREEN_HEIGHT / 2 + frameHeight / 2 - 16, gridCells[0], 20, (byte) 2, depth);
        // 以下两行画上下边界
        for (int i = 0; i < (frameWidth - 32) / 16; i++) {                     // 上
            SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 - frameWidth / 2 + 16 + 16 * i,
                               StageMap.cameraY + SCREEN_HEIGHT / 2 - frameHeight / 2, gridCells[1], 20, (byte) 0, depth);
            SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 - frameWidth / 2 + 16 + 16 * i,
                               StageMap.cameraY + SCREEN_HEIGHT / 2 + frameHeight / 2 - 16, gridCells[1], 20, (byte) 2, depth);
        }
        // 以下两行画左右边界
        for (int i = 0; i < (frameHeight - 32) / 16; i++) // 左
        {
            SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 - frameWidth / 2,
                                StageMap.cameraY + SCREEN_HEIGHT / 2 - frameHeight / 2 + 16 + i * 16, gridCells[2], 20, (byte) 0, depth);
            SpriteRenderer.draw(59, StageMap.cameraX + SCREEN_WIDTH / 2 + frameWidth / 2 - 16,
                               StageMap.cameraY + SCREEN_HEIGHT / 2 - frameHeight / 2 + 16 + i * 16, gridCells[2], 20, (byte) 1, depth);
        }
        // 内部背景色块
        SpriteRenderer.draw((byte) 1, StageMap.cameraX + SCREEN_WIDTH / 2 -
                           frameWidth / 2 + 16, StageMap.cameraY + SCREEN_HEIGHT / 2 -
                           frameHeight / 2 + 16, frameWidth - 32, frameHeight - 32, true,
                           20, 0xF8DFCD, depth);
    }
     
    // 首次进入序章时触发剧情事件，然后回到游戏
    private void startLevelEvents(Graphics g) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }       

        // The level -1 event (pendingEvent 1) is raised only the first time, guarded by
        // EVENT_FLAGS[0]. Every call then returns to stateGame.
        switch (game.levelId) {
            case -1:
                if (game.EVENT_FLAGS[0] != 1) {
                    game.eventActive = true;
                    game.pendingEvent = 1;
                    game.EVENT_FLAGS[0] = 1;
                }
                break;
        }
        // Runs for every level, so stateLevelStart always lasts exactly one paint.
        changeState(stateGame);
    }
    /**
     * Draws nothing, so stateStory shows only the black fill that paint makes before calling it.
     */
    private void drawEmpty(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
    }

    private void drawProgressBar(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        // The bar width is progress*48, so progress 5 spans the full 240 pixels; progress 2 gives
        // 96.
        SpriteRenderer.draw((byte) 1, StageMap.cameraX,
                StageMap.cameraY + SCREEN_HEIGHT - 140, game.progress* SCREEN_WIDTH / 5, 2,
                true, 36, 0xFF00, 9000);
    }

// Load level data & resources.
    private void drawLoading(Graphics g) {
        // Calls game.stepLoader once per paint. While it returns false, an 80-pixel track is drawn
        // with a bar of loadStep*2 pixels over it, which is full at loadStep 40. When it returns
        // true, the state moves to stateLevelOpening, the camera is clamped around player 0 (x
        // shifted by 10) and loadStep goes back to 0 for the next load.
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
         if(game.stepLoader())
        {
            changeState(stateLevelOpening);
            StageMap.cameraX = game.playfield.clampCameraX(game.players[0].posX+10);
            StageMap.cameraY = game.playfield.clampCameraY(game.players[0].posY);
            game.loadStep=0;
        }
        else
        {
            StageMap.setOrigin(0, 0);            
            MusicPlayer.stop();
            SpriteRenderer.draw((byte) 1, StageMap.cameraX + SCREEN_WIDTH / 2 - 40,
                            StageMap.cameraY + SCREEN_HEIGHT - 20,80, 4, false, 36, 0x872D29, 4);
            SpriteRenderer.draw((byte) 1, StageMap.cameraX + SCREEN_WIDTH / 2 - 40,
                            StageMap.cameraY + SCREEN_HEIGHT - 20, game.loadStep*2, 4, true, 36, 0xDC4F4B, 3);
            SpriteRenderer.draw((byte) 4,"加载中请稍候", StageMap.cameraX + SCREEN_WIDTH / 2,
                    StageMap.cameraY + SCREEN_HEIGHT - 50+fontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF,3);
        }
    }

// 剧情框
 // 对话数据
public static void loadDialog(String fileName) 
{
    // Reads the resource at "/"+fileName. Its layout is a big-endian short line count, then for
    // each line a short byte length followed by that many UTF-8 bytes. dialogLines is set to null
    // first. Any read failure is only printed, which leaves dialogLines null or holding null
    // entries for the lines not yet read.
    if (checksum19 != Checksum.values[0x13])
    {
        return;
    }
    InputStream openrs = "".getClass().getResourceAsStream("/"+fileName);

    DataInputStream datain = new DataInputStream(openrs);
    dialogLines = null;
    try {
        int i = 0;
        short sentence_count;
        byte[] temp_byte;
        sentence_count = datain.readShort();
        dialogLines = new String[sentence_count];
        for (i = 0; i < sentence_count; i++) {
            temp_byte = new byte[datain.readShort()];
            datain.readFully(temp_byte);
            dialogLines[i] = new String(temp_byte, "UTF-8");
        }
        datain.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * Indexed by column 0 of speakerTable.
     */
    private static final String[] speakerNames = {"红佛:", "李靖:", "地下宫杀手:", "提示:", "独孤城:"};
    /**
     * Default dialogue. Entry i is described by row i of speakerTable, where column 0 picks the
     * speaker name and a column 1 of -1 suppresses the face. Both tables hold 18 entries, so a
     * line added here needs a matching row.
     */
    public static String[] dialogLines= {
        "李靖~~~",
        "红佛你先逃吧,让我来牵制他们.",
        "不行!怎么可以让你一个人留下来送死,不是说好就算死也要一起的吗?",
        "笨丫头,就他们那些虾兵蟹将是伤不了我的,什么都别说了,你先走,我随后就来.",
        "兄弟们上，少主吩咐抓住那对男女重重有赏.",
        "可恶！",
        "李靖那我们在村子东边的尽头会合，答应我一定要来……",
        
        "导航键左/右控制角色向左或右移动；导航键上，向上方跳起；导航下键，蹲下/向下观察；蹲下时，导航左/右键可以滚动；导航确认键，发动连续攻击;当能量槽足够时，按下键盘0号键可以施展绝招。当身上有飞镖的时候，按下键盘7号键可以投掷飞镖，飞镖虽然没有攻击力，但是能把敌人打晕。",
         "红佛你真的太天真了，跑到这里还不是一样要死。",
         "可恶！看来只有一战了！",
        
         "哼哼……背叛地下宫的人只有一个结果，就是死！",
         "李靖你一定要等着我！",
         "小美人你还想往哪跑呢？是在找你的李靖吗？哼哼！",
         "什么？……你把他怎么样了？",
         "我只不过让他尝了点皮肉之苦而已。红佛啊……你还是和我乖乖回地下宫吧！",
         "那不可能！你死心吧，我的心早属于李靖了。",
         "那么就和他一起下地狱吧！",
         "什么……难道这就是爱的力量……可恶！"
     }; 
    // 对话说话人与头像
     public static byte speakerTable[][] = {
         {0,0,0,0}, 
         {1,-1,0,0},
         {0, 0, 0,0},
         {1,-1,0,0},
         {2,-1,0,0},
         {0,0,0,0},
         {0,0,0,0},
         {3,-1,0,0},
         {2,-1,0,0},
         {0,0,0,0},
         {2,-1,0,0},         
         {0,0,0,0},
         {4,-1,0,0},
         {0,0,0,0},
         {4,-1,0,0},
         {0,0,0,0},
         {4,-1,0,0},
         {4,-1,0,0}
        
     };
    /**
     * Number of characters revealed across the two visible lines. It grows by one per frame and is
     * capped at 2*charsPerPage.
     */
    static byte charCount; // 当前文字数目
    /**
     * Index of the 9-character chunk shown on the first line. keyPressed advances it by 2, one
     * page of two lines at a time.
     */
    static int pageIndex = 0;      //当前对话段
    /**
     * Selects both the entry of dialogLines and the row of speakerTable to show. Nothing in this
     * class changes it.
     */
    static short dialogIndex;
    /**
     * Set by keyPressed after the last page is confirmed. drawDialogue then returns to stateGame
     * and clears this flag and pageIndex.
     */
    static boolean pageDone = false;
    /**
     * Text is split by character count, not by pixel width.
     */
    static int charsPerPage = 9; // 每次显示字符
    // 头像
    public void drawSpeakerFace(int x, int y, int id) {
        // Draws sheet 78 anchored bottom-left at (x, y) with depth 5000.
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        SpriteRenderer.draw(78, x, y, 36, (byte) 0, 5000);
    }

    // 绘制对话框
    private void drawDialogue(Graphics g, int x, int y, int style) {
        // The style argument acts as a delay in frames, measured by menuIndex, and nothing is
        // drawn until menuIndex reaches it. Afterwards menuIndex cycles between 5 and 11, which
        // keeps keyPressed's menuIndex > 4 check open. Once pageDone is set, the next frame with
        // menuIndex >= delay returns to stateGame.
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        final int delay = style;
        if (!pageDone) {
            if (menuIndex < delay) {
                charCount = 0;
            } else {
                // 显示文本第一部分
                charCount = (byte) Math.min(++charCount, charsPerPage * 2);
                // Line one shows the characters from pageIndex*9 up to min(charCount, 9) further,
                // with both ends clamped to the string length. Line two shows chunk pageIndex+1,
                // but only once charCount reaches 9 and that chunk exists. A 20-character line has
                // (20+8)/9 = 3 chunks: at pageIndex 0 both lines appear, and at pageIndex 2 only
                // line one shows, holding characters 18 and 19.
                int wrapLen = dialogLines[dialogIndex].length();
                if (speakerTable[dialogIndex][1] != -1) {
                    drawSpeakerFace(x + 5, y - 64, dialogIndex);
                }
                // draw text window
                drawWindow(g, x, y, SCREEN_WIDTH, 64, 5000);
               
                SpriteRenderer.draw((byte) 4, speakerNames[speakerTable[dialogIndex][0]], x + 14, y - 51 + fontHeight / 2,36, 0xA1A1A1,0xFF0000, 5001);
                g.setFont(smallFont);
                
                // 第一行内容
                SpriteRenderer.draw((byte) 4, dialogLines[dialogIndex].substring(Math.min(pageIndex *
                        charsPerPage, wrapLen), Math.min(wrapLen, pageIndex * charsPerPage + Math.min(charCount, charsPerPage))), x + 14, y - 32 + fontHeight / 2,36, 0xA1A1A1, 0xFFFFFF, 5001);
                          
                // 第二行内容
                if (charCount >= charsPerPage && pageIndex < (dialogLines[dialogIndex].toCharArray().length + charsPerPage - 1) / charsPerPage - 1) 
                {
                    SpriteRenderer.draw((byte) 4, dialogLines[dialogIndex].substring(Math.min((pageIndex + 1) * charsPerPage, wrapLen), Math.min(wrapLen, (pageIndex + 1) * charsPerPage + Math.min(charCount - charsPerPage, charsPerPage))), x + 14, y - 12 + fontHeight / 2,36, 0xA1A1A1, 0xFFFFFF, 5001);
                }
            }
        } else if (menuIndex >= delay) {
            changeState(stateGame);
            pageDone = false;          //为了下次的显示初始化
            pageIndex = 0;
        }
        // Counts up to 11 and then drops to 5, so after the first frames it never falls back below
        // the delay or the key-press threshold.
        menuIndex = menuIndex > 10 ? 5 : menuIndex + 1;  // 计数
    } // end method

    // 方格转场
    byte cellSize = 8;
    byte threshold = 1;
    byte transitionStep = 3;
    /**
     * With cellSize 8, each square cell is 240/8 = 30 pixels wide.
     */
    int tileSize = 240 / cellSize;
    /**
     * 320/30 + 1 = 11 rows, enough to cover all 320 pixels.
     */
    int columnCount = 320 / tileSize + 1;
    /**
     * columnHeights[i] is the half-size of the squares in row i. The last entry also serves
     * drawOpeningWipe as its frame counter.
     */
    int[] columnHeights = new int[columnCount];
    /**
     * 11*1 + 15 + 2 = 28 frames. Row i starts i frames after row 0, and a square is full at a
     * half-size of 15. When row 0 reaches 28, the last row is at 18 and the screen is covered.
     */
    int baseY = columnCount * threshold + tileSize / 2 + 2;

    /**
     * Each frame draws an 11x8 grid of black squares, each centred in its 30-pixel cell with side
     * min(2*columnHeights[row], 30). It then grows row 0 and lets each later row grow once the row
     * above exceeds threshold. The cascade is evaluated top to bottom within one frame, so rows
     * start one frame apart and the black closes in from the top.
     */
    private void drawGridTransition(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        // Clears event activity and resets the text and cooldown counters on every frame of the
        // transition.
        game.eventActive = false;
        charCount = 0;
        cooldown = 0;
        if (columnHeights[0] < baseY) {
            for (int i = 0; i < columnCount; i++) {
                for (int j = 0; j < cellSize; j++) {
                    SpriteRenderer.draw((byte) 1, StageMap.cameraX + tileSize / 2 + j * tileSize - (columnHeights[i]
                              > tileSize / 2 ? tileSize / 2 : columnHeights[i]), StageMap.cameraY + tileSize / 2 + i * tileSize - (columnHeights[i]
                              > tileSize / 2 ? tileSize / 2 : columnHeights[i]), columnHeights[i] * 2
                              > tileSize ? tileSize : columnHeights[i] * 2,columnHeights[i] * 2
                              > tileSize ? tileSize : columnHeights[i] * 2, true, 20, 0, 500);
                }
            }
        } else {
            // Once the screen is covered, a dead active player leads to stateReturnToMenu and a won
            // game to stateEnding. Otherwise the next level loads after an autosave, and a
            // failed save is ignored.
            if (game.players[game.activePlayer].health<=0) {
                changeState(stateReturnToMenu);
            } else if (game.gameWon) {
                changeState(stateEnding);
            } else {
                changeState(stateLoading);
                try {
                    saveGame();
                } catch (Exception ex) {
                }
            }
            // After zeroing, the growth step below still runs. This leaves row 0 at 1 and the last
            // entry at 0, which drawOpeningWipe uses as its counter.
            for (int i = 0; i < columnCount; i++) {
                columnHeights[i] = 0;
            }
        }
        columnHeights[0]++;
        for (int i = 0; i < columnHeights.length - 1; i++) {
            if (columnHeights[i] > threshold) {
                columnHeights[i + 1]++;
            }
        }
    }
    
    //绘制两个角色的攻击(VS双方)画面
    private void drawOpeningWipe(Graphics g) {
        if(checksum19 != Checksum.values[0x13]) 
        return;
        // angle is 10 minus the frame count kept in the last entry of columnHeights. The four
        // calls use starts of 0, 90, 180 and 270 with a shared extent of angle*9, which is 90 on
        // the first frame and 9 on the tenth. Each call is centred on a 400x400 box around the
        // screen centre.
        int angle = 10 - columnHeights[columnHeights.length - 1];
        if (columnHeights[columnHeights.length - 1] < 10) 
        {
            for (int i = 0; i < 4; i++) //绘制攻击效果对象
            {
                SpriteRenderer.draw((byte) 2, -200+StageMap.cameraX + 120, -200+StageMap.cameraY
                            + 160,
                            400, 400, (90 * i), angle*9, true, 20,
                            0, 9999);
            }
        } else {
            // After 10 frames, stateLevelStart raises any first-visit event and returns to stateGame.
            changeState(stateLevelStart);
           
            columnHeights[columnHeights.length - 1] = 0;
            if (game.levelId == -1 || game.levelId == 0 || game.levelId == 2) 
                updateAudio(1);
            else 
                updateAudio(0);
        }
        
         columnHeights[columnHeights.length - 1]++;         
    }

    private static final String helpLines[] =
            {
            // 剧情
            "招贤大会上李靖出尽",
            "风头,这时的他与红",
            "佛女相识了,独孤城",
            "派红佛暗杀李靖,可",
            "红佛无法对自己喜",
            "欢的人下手,后决定",
            "离开地下宫和李靖一",
            "起逃亡,在逃亡的路",
            "上一场血战不可避免",
            // 操作
            "=操作介绍=",
            "-方向键左/右",
            "控制角色向左/右",
            "移动，或在角色跳",
            "起时控制角色跳跃",
            "的方向",
            "-方向键上",
            "控制角色向上跳起",
            "-方向键下",
            "蹲下/向下观察",
            "-数字键1/3",
            "左/右斜跳",
            "-数字键0",
            "在角色能量足够时",
            "发动当前技能。",
            "-5号键",
            "攻击",
            "-7号键",
            "投掷",
            "左软键",
            "游戏中调出菜单",
            "右软键",
            "暂停",
        }; 

    /**
     * Seven lines make (7-1)/12+1 = 1 page, so drawAboutPage shows neither page marker and the
     * left and right keys do nothing.
     */
    private static final String[] aboutLines = {"关      于", "星辰游戏代理发行",
            "客服电话：", "010-00000000", "客服邮箱：", "support@help.",
            "publisher.example"};

    private void drawAboutPage(Graphics g) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        final int LINES_PER_PAGE = 12;
        // pageCount is recomputed on every paint and shared with drawHelpPage, so keyPressed pages
        // against whichever screen painted last. An out-of-range menuIndex is wrapped into 0 to
        // pageCount-1.
        pageCount = (aboutLines.length - 1) / LINES_PER_PAGE + 1;
        if (menuIndex >= pageCount || menuIndex < 0) {
            menuIndex = (menuIndex + pageCount) % pageCount;
        }
        // Lines are 19 pixels apart starting at y 30, so a full page ends at y 239.
        int topLine = menuIndex * LINES_PER_PAGE;
        drawBackdrop();

        for (int i = 0; i < LINES_PER_PAGE && topLine + i
                < aboutLines.length; i++) {
            SpriteRenderer.draw((byte) 4, aboutLines[topLine + i], 120, 30 + i * 19, (Graphics.TOP | Graphics.HCENTER), 0xFFFFFF, 0x535353, 10);
        }

        // The page markers sit either side of x 120 on the bottom edge and alternate between white
        // and red each frame.
        if (menuIndex != 0) {
            SpriteRenderer.draw((byte) 4, "<<",  119, 318, (Graphics.BOTTOM | Graphics.RIGHT), frameCount % 2 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        if (menuIndex != pageCount - 1) {
            SpriteRenderer.draw((byte) 4, ">>", 121, 318, Graphics.BOTTOM | Graphics.LEFT, frameCount % 2 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        drawArrows(-1, 1);
    }

    /**
     * Lines per help page. drawAboutPage uses its own local constant with the same value.
     */
    final int linesPerPage = 12;
    private int pageCount;

    /**
     * Pages the same way as drawAboutPage, but every position is offset by the camera coordinates
     * that paint passes in from StageMap.
     */
    private void drawHelpPage(Graphics g, int offsetX, int offsetY) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        drawBackdrop();

        pageCount = (helpLines.length - 1) / linesPerPage + 1;
        if (menuIndex >= pageCount || menuIndex < 0) {
            // With 3 pages, for example, -1 becomes 2 and 3 becomes 0.
            menuIndex = (menuIndex + pageCount) % pageCount;
        }
        int topLine = menuIndex * linesPerPage;

        for (int i = 0; i < linesPerPage && topLine + i < helpLines.length; i++) {
            SpriteRenderer.draw((byte) 4, helpLines[topLine + i], offsetX + 120, offsetY + 30 + i * 19, (Graphics.TOP | Graphics.HCENTER), 0xFFFFFF, 0x535353, 10);
        }

        if (menuIndex != 0) {
            SpriteRenderer.draw((byte) 4, "<<",  offsetX + 120 - 1, offsetY + 320 - 2, (Graphics.BOTTOM | Graphics.RIGHT), frameCount % 2 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        if (menuIndex != pageCount - 1) {
            SpriteRenderer.draw((byte) 4, ">>",offsetX + 120 + 1, offsetY + 320 - 2, Graphics.BOTTOM | Graphics.LEFT, frameCount % 2 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }        
        drawArrows(-1, 1);
    }

    /**
     * Shows one option with its on/off text. On every paint it either requests track 0 or stops
     * the music according to soundOn, so a toggle made in keyPressed takes effect on the next
     * frame.
     */
    private void drawSoundSettings(Graphics g) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        drawBackdrop();
        String[] labels = {"声音"};
        String[] statusText = {"开", "关"};
        for (int optionIndex = 0; optionIndex < labels.length; optionIndex++) {
            SpriteRenderer.draw((byte) 4, labels[optionIndex], StageMap.cameraX + 120 - 25 -  fontHeight,
                               StageMap.cameraY + 90 + 30 * optionIndex + fontHeight / 2, 36, 0xFFFFFF,0x535353, 50);
            SpriteRenderer.draw((byte) 4, statusText[soundOn ? 0 : 1],  StageMap.cameraX + 120 + 25 - fontHeight / 2,
                               StageMap.cameraY + 90 + 30 * optionIndex + fontHeight / 2, 36, 0xFF0000, 0, 50);
        }
        drawArrows(0, 1);
        if (soundOn) {
            int op = 0;
            if (soundOn) {
                switch (game.levelId) {
                    case 1:
                    case 3:
                    case 4:
                        op = 0;
                        break;
                    case 0:
                    case -1:
                    case 2:
                        op = 1;
                        break;
                }
                if (previousState == stateMainMenu) {
                    op = 0;
                }
                MusicPlayer.play(0);
            }
        } else {
            MusicPlayer.stop();
        }
    }

    public void keyPressed(int keyCode) {
        // Acts only on the current state. Keys that the current state does not handle are ignored.
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        rightSoftReleased = true;
        switch (currentState) {
            // Any key skips the two splash screens. drawSplash also lands here, with 0x30, when
            // their timers run out.
            case stateFadeIn:
                changeState(stateFadeOut);
                break;
            case stateFadeOut:
                changeState(stateStartupLoading);
                SpriteRenderer.hide(54);
                SpriteRenderer.hide(19);
                break;
            case stateIntro:
                // Keys are ignored until the intro timer reaches 65, two frames after the prompt
                // first appears.
                if (timer >= 65) {
                    changeState(stateMainMenu);
                    SpriteRenderer.hide(63);
                    SpriteRenderer.hide(67);
                    SpriteRenderer.hide(66);
                    SpriteRenderer.hide(65);
                    SpriteRenderer.hide(69);
                    SpriteRenderer.hide(70);
                    SpriteRenderer.hide(71);
                    SpriteRenderer.hide(72);
                    SpriteRenderer.hide(64);
                    animFrame = 0;
                }
                break;
            case stateMainMenu: //菜单
                switch (keyCode) {
                    case keyFire:            // 确认
                    case keySoftLeft:
                    case key5:
                        // Continue loads the save when hasSave is set, which happens only after
                        // loadGame reads a record or saveGame writes one. Without it, this behaves
                        // like a new game. Both paths enter stateLoading.
                        switch (menuIndex) {
                            case 0:        // 继续游戏
                                if (hasSave){
                                    loadGame();
                                    game.resetPlayerStats();                                    
                                    changeState(stateLoading);
                                }                                
                                else {
                                    game.resetGame(); 
                                    changeState(stateLoading);
                                }
                                break;
                            case 1:        // 重新开始
                                game.resetGame();                                
                                changeState(stateLoading);
                                break;
                            case 2:        // 游戏帮助
                                changeState(stateHelp);
                                break;
                            case 3:        // 游戏设置
                                changeState(stateSound);
                                break;
                            case 4:         // 关于游戏
                                changeState(stateAbout);
                                break;
                            case 5:         // 退出游戏
                                MusicPlayer.stop();
                                MusicPlayer.release();
                                changeState(stateQuitting);
                                break;
                        }
                        break;
                    case keyDown:
                    case key8:
                        // Wraps within the six rows that drawMainMenu draws. Resetting animFrame
                        // replays the marker's first frame at the new row.
                        menuIndex = (menuIndex == 5) ? 0 : menuIndex + 1;
                        animFrame = 0;
                        break;
                    case keyUp:
                    case key2:
                        menuIndex = (menuIndex == 0) ? 5 : menuIndex - 1;
                        animFrame =0;
                        break;
                }
                break;
            case stateEnding:          // 故事结尾
                switch (keyCode) {
                    case keyFire:
                    case keySoftLeft:
                    // 53 is the code of key5.
                    case 53:
                        SpriteRenderer.clearAll();
                        System.gc();
                        changeState(stateMainMenu);
                        break;
                }
                break;
            case stateSoundPrompt:          //声音提示
                switch (keyCode) {
                    // Any other key leaves the prompt waiting.
                    case keySoftRight: //右软健
                       soundOn = false;
                       changeState(stateIntro);
                       break;
                    case keySoftLeft: //左软健
                       soundOn = true;
                       changeState(stateIntro);
                       MusicPlayer.play(0);
                       break;
                }
                break;
            case statePauseMenu:          // 暂停菜单
                switch (keyCode) {
                    case keyDown:
                    case key8:
                       // Wraps within the four pause rows.
                       menuIndex = (menuIndex == 3) ? 0 : menuIndex + 1;
                       break;
                    case keyUp:
                    case key2:
                       menuIndex = (menuIndex == 0) ? 3 : menuIndex - 1;
                       break;
                    case keyFire:
                    case keySoftLeft:
                    case key5:
                        switch (menuIndex) {
                            case 0:        // 继续游戏
                                changeState(stateGame);
                                break;
                            case 1:            // 游戏帮助
                                changeState(stateHelp);
                                break;
                            case 2:            // 游戏设置
                                changeState(stateSound);
                                break;
                            case 3:                // 返回
                                changeState(stateReturnToMenu);
                                break;
                        }
                        break;
                }
                break;
            case stateSound:          // 声音
                switch (keyCode) {
                    case keySoftRight:
                    case keyBack:
                        // Returns to the screen recorded by changeState, which in this class is
                        // the main menu or the pause menu.
                        changeState(previousState);
                        animFrame =0;
                        break;
                    case keySoftLeft:        // 改变
                        // Only flips the flag. drawSoundSettings starts or stops the music on the
                        // next paint.
                        soundOn = !soundOn;
                        break;
                }
                break;
            case stateHelp:          // 帮助
                switch (keyCode) {
                    case keySoftRight:
                        changeState(previousState);
                        animFrame = 0;
                        break;
                    case keyRight:
                    case key6:
                        // pageCount comes from the last paint of a paged screen.
                        if (menuIndex < pageCount - 1)  menuIndex++;
                        break;
                    case keyLeft:
                    case key4:
                        if (menuIndex > 0)   menuIndex--;
                        break;
                }
                break;
            case stateAbout:          // 关于
                switch (keyCode) {
                    case keySoftRight:
                            changeState(previousState);
                            animFrame = 0;
                            break;
                    case keyRight:
                    case key6:
                        if (menuIndex < pageCount - 1)  menuIndex++;
                        break;
                    case keyLeft:
                    case key4:
                        if (menuIndex > 0)  menuIndex--;
                        break;
                }
                break;
            case stateGame:          // 运行
                 // Every key during play goes to the world first, including the soft keys handled
                 // below.
                 game.startPlayerAction(keyCode);                 
                 switch (keyCode) {       
                    case keySoftLeft:
                        changeState(statePauseMenu);            // 暂停菜单
                        break;
                    case keySoftRight:
                        if(soundOn)
                            MusicPlayer.stop();
                        // Records stateGame so that the right soft key in statePaused resumes
                        // play.
                        returnState = stateGame;
                        changeState(statePaused);  
                        break;
                }
                break;
            case statePaused:          // 暂停
                switch (keyCode) {
                    case keySoftRight: {
                        // returnState may also come from showNotify or hideNotify. In that case
                        // this resumes whichever state was interrupted.
                        changeState(returnState);
                        int track = 0;
                        if (soundOn) {
                            switch (game.levelId) {
                                case 0:
                                case -1:
                                case 2:
                                    track = 1;
                                    break;
                                case 1:
                                case 3:
                                case 4:
                                    track = 0;
                                    break;
                            }//end switch
                            MusicPlayer.play(0);
                        }
                        break;
                    }
                }
                break;
            case stateDialogue:          // 对话
                switch (keyCode) {
                    case keyFire:
                    case 53:
                         // A key counts only while the page is unfinished and menuIndex > 4, that
                         // is, after the first few frames of the state. A first press reveals both
                         // lines at once. A second press moves pageIndex on by two while chunks
                         // remain beyond the pair; otherwise it sets pageDone. A 40-character line
                         // gives (40+8)/9 = 5 chunks, so pageIndex goes 0, 2, 4, and the press at
                         // 4 finishes because 4 < 3 fails.
                         if (!pageDone && menuIndex > 4) {
                            //最后一个单词
                            if (pageIndex < (dialogLines[dialogIndex].toCharArray().length + charsPerPage - 1) / charsPerPage - 2) {
                            // 一次显示一对
                                if (charCount < charsPerPage * 2) {
                                    charCount = (byte) (charsPerPage * 2);
                                } else {
                                    pageIndex += 2;
                                    charCount = 0;
                                }
                            } else {
                                if (charCount < charsPerPage * 2) {
                                    charCount = (byte) (charsPerPage * 2);
                                } else {
                                    pageDone = true;
                                    // Zeroing menuIndex delays the return by one frame, because
                                    // drawDialogue needs menuIndex >= delay.
                                    menuIndex = 0;
                                }
                            }
                        }
                        break;
                } // end switch
                break;
            case stateStartupLoading:
                 // A key can skip ahead only after the fifth loading frame, by which point the
                 // level reset and loadGame have already run.
                 if (menuIndex >= 5) {
                    changeState(stateSoundPrompt);
                }
                 break;
        } // end switch
    } // end method    

    public void keyReleased(int keyCode) {
        // The release is passed to the world only in stateGame.
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        rightSoftReleased = false;
        if (currentState == stateGame) {
            game.movePlayer(keyCode);
        }
    }

    // 文字显示(分组显示,每指定字数显示一批)
    public Vector wrapText(String text, int textAreaWidth) {
        // Splits text into pieces of textAreaWidth characters, not pixels. An empty string yields
        // an empty Vector, and textAreaWidth must be positive for the loop to end. For example, 20
        // characters at width 8 give pieces of 8, 8 and 4.
        if (checksum18 != Checksum.values[0x12])
        {
            return null;
        }
        char stringArray[] = null;       //待处理字符序列
        Vector result = new Vector();    //存放结果
        int lineCharCount = 0;           //每行字符数
        while (!text.equals("")) {
            if (text.length() > textAreaWidth) {
                result.addElement(text.substring(0, textAreaWidth));
                text = text.substring(textAreaWidth);
            } else {
                result.addElement(text);
                text = "";
            }
        }
        return result;
    }

    // 故事结尾
    public void drawCredits(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        char stringArray[] = null;//待处理字符序列
        String credits = "最终红佛救出了李靖，并几天之后就拜堂成了亲,彼此都很幸福的生活，可是故事并没有结束，地下宫不会这么善罢甘休，这对新人的将来到底何去何从……";
        Vector result = wrapText(credits,8);
        if (300 - menuIndex + result.size()*20>0) {
                for (int i = 0; i < result.size(); i++) {
                        g.drawString((String)result.elementAt( i ), SCREEN_WIDTH/2,
                                        310 - menuIndex +(i)*20,
                                        Graphics.TOP | Graphics.HCENTER);
                }
                menuIndex+=2;
        } else {
           result=null;
           keyPressed(keySoftLeft);
        }

        // Black bands over the top and bottom 30 pixels hide lines as they enter and leave.
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        g.fillRect(0, SCREEN_HEIGHT-30, 240, 30);
    }


    // 返回菜单
    private void drawReturnToMenu(Graphics g) {
        // menuIndex is the frame timer here. On the second paint the sprite loader is called with
        // empty lists, and on the eleventh paint the state returns to the main menu.
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        StageMap.setOrigin(0, 0);
        SpriteRenderer.draw((byte) 4, "正在返回主界面", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        if (menuIndex == 1) {
            SpriteRenderer.load(new int[0]);
            SpriteRenderer.unload(new int[0]);
        }
        if (++menuIndex > 10) {
            changeState(stateMainMenu);
        }
    }

  
    /**
     * Tiles a window the same way as drawFrame, but from sheet 61 with a 0x4D1C0F interior. It is
     * anchored to the camera's bottom edge with height hScreen, so placement depends only on the
     * camera, wScreen and hScreen.
     */
    void drawWindow(Graphics g, int x, int y, int wScreen, int hScreen, int depth) {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        byte[][] gridCells = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
        SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 - wScreen /
                2,
                StageMap.cameraY + SCREEN_HEIGHT - hScreen, gridCells[0], 20, (byte) 0, depth);
        SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 +
                wScreen / 2 -
                16,
                StageMap.cameraY + SCREEN_HEIGHT - hScreen, gridCells[0], 20, (byte) 1, depth);
        SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 +
                wScreen / 2 -
                16, StageMap.cameraY + SCREEN_HEIGHT - 16, gridCells[0], 20, (byte) 3, depth);
        SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 -
                wScreen / 2,
                StageMap.cameraY + SCREEN_HEIGHT - 16, gridCells[0], 20, (byte) 2, depth);
        for (int i = 0; i < (wScreen - 32) / 16; i++) { //上
            SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 -
                    wScreen / 2 + 16 + 16 *
                    i, StageMap.cameraY + SCREEN_HEIGHT - hScreen, gridCells[1], 20, (byte) 0, depth);
            SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 -
                    wScreen / 2 + 16 + 16 *
                    i, StageMap.cameraY + SCREEN_HEIGHT - 16, gridCells[1], 20, (byte) 2, depth);
        }
        for (int i = 0; i < (hScreen - 32) / 16; i++) { //左
            SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 -
                    wScreen / 2, StageMap.cameraY + SCREEN_HEIGHT - hScreen + 16 + i *
                    16, gridCells[2], 20, (byte) 0, depth);
            SpriteRenderer.draw(61, StageMap.cameraX + SCREEN_WIDTH / 2 +
                    wScreen / 2 -
                    16,
                    StageMap.cameraY + SCREEN_HEIGHT - hScreen + 16 + i * 16, gridCells[2], 20, (byte) 1, depth);
        }
        SpriteRenderer.draw((byte) 1, StageMap.cameraX + SCREEN_WIDTH / 2 -
                wScreen / 2 + 16,
                StageMap.cameraY + SCREEN_HEIGHT - hScreen + 16,
                wScreen - 32, hScreen - 32, true, 20, 0x4D1C0F, depth);
    }

    private void flushSprites(Graphics g) {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        // Sorting must happen before rendering so that lower depths are drawn first and end up
        // behind.
        sortSprites();

        for (int i = 0; i < SpriteRenderer.spriteCount; i++) {
            SpriteRenderer.render(g,  SpriteRenderer.spriteOrder[i]);
        }
        // Resetting the count empties the queue, so sprites must be queued again on every frame.
        SpriteRenderer.spriteCount = 0;
    }

// 按深度插入排序
private void sortSprites()
{
    // Insertion-sorts spriteOrder by spriteDepth, ascending. The strict < keeps sprites of equal
    // depth in queue order, so a later call at the same depth draws on top. For example, queued
    // depths 5, 1, 5 become the order 1, 5, 5, with the two 5s keeping their original order.
    if (checksum18 != Checksum.values[0x12])
    {
        return;
    }
    int i = 0;
    for (i = 1; i < SpriteRenderer.spriteCount; i++)
    {
         if (SpriteRenderer.spriteDepth[SpriteRenderer.spriteOrder[i]] < SpriteRenderer.spriteDepth[SpriteRenderer.spriteOrder[i - 1]])
        {
            int id = SpriteRenderer.spriteOrder[i];
            int j = i - 1;
            do
            {
                SpriteRenderer.spriteOrder[j + 1] = SpriteRenderer.spriteOrder[j];
            }
            while (--j >= 0 && SpriteRenderer.spriteDepth[id] < SpriteRenderer.spriteDepth[SpriteRenderer.spriteOrder[j]]);
            SpriteRenderer.spriteOrder[j + 1] = id;
           }
    }
}

    public void showNotify() {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        // Stops the music and pauses any positive state other than statePaused, keeping that state
        // in returnState for the right soft key. Splash and intro states, at zero or below, keep
        // running.
        MusicPlayer.stop();
        if (currentState != statePaused && currentState > 0)
        {
            returnState = currentState;
            changeState(statePaused);         
        }        
        repaint();
    }

    public void hideNotify() {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        // Same handling as showNotify: stop the music, then remember and pause any positive state
        // that is not already paused.
        MusicPlayer.stop();
        if (currentState != statePaused && currentState > 0)
        {
            returnState = currentState;
            changeState( statePaused);
        }      
        repaint();
    }
    /**
     * Queues a full-screen rectangle at the camera position. The second parameter is passed in the
     * slot that other calls use for depth.
     */
    public void drawBackground(int color, int transparency) 
    {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        SpriteRenderer.draw((byte) 1, StageMap.cameraX, StageMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, transparency);
    }

    // 存档
    RecordStore recordStore;
    private Object lock;

    /**
     * Deletes the whole store. A failure, such as the store not existing yet, is printed and
     * ignored.
     */
    public void deleteSave() {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        try {
            RecordStore.deleteRecordStore("shuihu");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if it is absent. On failure, recordStore keeps whatever it held
     * before.
     */
    private void openSave() {
        if (checksum19 != Checksum.values[0x13])
        {
            return;
        }
        try {
            //打开或创建记录存储                 
            recordStore = RecordStore.openRecordStore("shuihu", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存数据
    boolean hasSave = false;
    /**
     * Deletes and recreates the store before adding, so the save is always the store's first
     * record, ID 1, which is the one loadGame reads. The record is a boolean followed by levelId
     * and exitDir as single bytes, so both must fit in -128 to 127. hasSave is set before writing,
     * so the stored flag is true. Exceptions from writing or closing go to the caller.
     */
    public void saveGame() throws Exception {
        if (checksum18 != Checksum.values[0x12])
        {
            return;
        }
        hasSave = true;
        deleteSave();
        openSave();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(baos);
        d.writeBoolean(hasSave);
        // 保存关卡编号
        d.writeByte(game.levelId);
        // 保存场景编号
        d.writeByte(game.exitDir);
        byte infoData[] = baos.toByteArray();
        baos.close();
        d.close();
        recordStore.addRecord(infoData, 0, infoData.length);
        recordStore.closeRecordStore();
    }

    // 读取数据
    public boolean loadGame() {
        // Returns false, closing the store, when the store is empty or a read fails. On success it
        // restores hasSave, levelId and exitDir in the order saveGame wrote them and returns true.
        // readByte sign-extends, so a level id of -1 survives the round trip.
        if (checksum18 != Checksum.values[0x12])
        {
            return false;
        }
        openSave();
        try {
            //判断记录数量
            if (recordStore.getNumRecords() < 1) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                return false;
            }
        } catch (RecordStoreNotOpenException e) {
        }
        try {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream di = new DataInputStream(bais);
            // 以下按保存次序恢复数据
            hasSave = di.readBoolean();
            game.levelId = di.readByte();
            game.exitDir = di.readByte();
            
            bais.close();
            di.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            e.printStackTrace();
            System.out.println("READ ERROR!");
            return false;
        }
        return true;
    }

}
