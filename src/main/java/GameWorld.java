/*
 * Runs one level of the game: it builds the players and enemies, moves them each tick, resolves
 * hits between them, and draws the playfield, HUD, effects and short animations. stepLoader builds
 * a level one step per call, reading the static levelId. loadEnemies builds enemies from spawn
 * rows, and setupLevel builds players from playerSnapshots. Each tick, update runs any scripted
 * event, trap zones, enemies, combat, players, camera and exits, and render then draws the frame.
 * A level change works through shared state: changeLevel stores the target level and exitDir and
 * copies the player into playerSnapshots, and the next load reads all three to place the player.
 * GameCanvas state, StageMap triggers and Player.effects are shared statically with other classes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
  GameCanvas game;
  StageMap playfield;
  Player[] players;
  Enemy[] enemies;
  int scratchA;
  int scratchB;
  int scratchC;
  int scratchD;
  int scratchE;
  /**
   * Index of the player that input, the HUD, camera follow and hurtPlayer use; step 10 of
   * stepLoader sets it back to 0.
   */
  public static byte activePlayer = 0;
  /**
   * Spawn rows for the current level, rebuilt by loadEnemies; row j is passed whole to
   * enemies[j].loadConfig, so the two arrays share order and length.
   */
  short[][] enemySpawns;
  short[][] scratchTable;
  /**
   * Effect records of the current level, each an int[10] laid out by addEffect; stepLoader swaps
   * in a new Vector on each load, and updateEffects and handleCollisions remove records from it.
   */
  Vector effects;
  /**
   * Current level number, shared statically; resetGame sets -1, changeLevel sets the next one, and
   * loadEnemies, setupLevel, loadTriggers, checkDoors, checkExits and checkEvents all switch on
   * it.
   */
  static byte levelId;
  /**
   * Tells setupLevel how the player entered the level. Leaving level 1 by its door calls
   * changeLevel(0, 1), so level 0 spawns the player at 680,160 instead of at its start.
   */
  byte exitDir;
  byte spare = 0;
  static Random random = new Random();
  /**
   * Set by checkExits when level 7's enemies[0] is in state 3 with count at least 5; resetGame and
   * step 5 of stepLoader clear it.
   */
  public static boolean gameWon = false;
  /**
   * Ticks of camera shake left; hurtPlayer sets 5 and updateCamera counts it down by one per tick.
   */
  public static byte shakeTimer = 0;
  public static final byte STATE_STAND = 0;
  public static final byte STATE_WALK = 1;
  public static final byte STATE_JUMP = 2;
  public static final byte STATE_ATTACK = 3;
  public static final byte STATE_HURT = 4;
  public static final byte STATE_DIE = 5;
  public static final byte STATE_RUN = 6;
  public static final byte STATE_FALL = 7;
  /**
   * Player snapshot row: slot 0 is x, 1 is y, 4 is facing (1 = left), 5 is formState, 6 is health
   * and 7 is energy. setPlayerRect also writes slot 3.
   */
  public static short[][] playerSnapshots = { { 48, 288, 0, 5, 0, 0, 6000, 0 } };

  public static byte lastLevelId = -1;
  public static final byte MODE_A = 0;
  public static final byte MODE_B = 1;
  byte spare2;
  /**
   * One-shot markers for scripted events, using the slots 1 to 4 that checkEvents tests; an event
   * fires only while its slot is not 1, and in this class only resetGame replaces the array.
   */
  public static byte[] EVENT_FLAGS = new byte[10];

  short scratchH = 0;
  /**
   * Ticks into the running scripted event; runStage advances it and zeroes it when the event ends,
   * and stepLoader also zeroes it on load.
   */
  int stageTime = 0;
  /**
   * Tick count at which runStage ends the current event, set by each of its cases.
   */
  int stageLength = 0;
  /**
   * True while a scripted event plays: update then calls runStage, startPlayerAction and
   * hurtPlayer ignore input and damage, the HUD is hidden and random knockdowns stop.
   */
  boolean eventActive = false;
  /**
   * Event id that update hands to runStage; checkEvents sets it together with eventActive.
   */
  byte pendingEvent;
  /**
   * Tick counter for drawFlash, which clears flashActive after 24 ticks.
   */
  byte blinkFrame = 0;
  /**
   * True while a trap zone holds the camera; update then stops following the player, and
   * updateTriggers aims at the zone instead.
   */
  boolean trapActive = false;
  boolean flashActive = false;
  /**
   * When set, update moves the camera down 4 px per tick instead of following the player; step 5
   * of stepLoader clears it.
   */
  boolean autoScroll = false;
  /**
   * Set by runStage during a camera pan; it blocks startPlayerAction and stops update's camera
   * follow.
   */
  boolean lockInput = false;
  int scratchI;
  int scratchJ;
  int scratchK;
  int[] palette = { 16679554, 16598341, 16711680, 9342718, 5000446, 255 };

  /**
   * Ten 10x10 cells in a single row, one per digit; drawHud picks the cell for the lives count.
   */
  byte[][] digitRects = { { 0, 0, 10, 10 }, { 10, 0, 10, 10 }, { 20, 0, 10, 10 }, { 30, 0, 10, 10 }, { 40, 0, 10, 10 }, { 50, 0, 10, 10 }, { 60, 0, 10, 10 }, { 70, 0, 10, 10 }, { 80, 0, 10, 10 }, { 90, 0, 10, 10 } };

  boolean propsHidden = false;
  byte scratchM;
  /**
   * Lives shown on the HUD; resetPlayerStats and resetGame set 5, and a category 4 item in
   * handleCollisions adds one.
   */
  byte lives = 5;
  /**
   * Trap zones of the current level, each { x, y, waves left, state, flash flag }; updateTriggers
   * moves state from 0 (idle) to 1 (active) to -1 (cleared).
   */
  short[][] triggerZones;
  int scratchN = 0;
  /**
   * Step counter for stepLoader; the load is complete when it reaches 40.
   */
  int loadStep = 0;
  int progress;
  public static final byte PHASE_INTRO = 0;
  public static final byte PHASE_PLAY = 1;
  public static final byte PHASE_PAUSE = 2;
  public static final byte PHASE_OVER = 3;
  public static final byte PHASE_WIN = 4;
  public static final byte ANIM_0 = 0;
  public static final byte ANIM_1 = 1;
  public static final byte ANIM_2 = 2;
  public static final byte ANIM_3 = 3;
  public static final byte ANIM_4 = 4;
  public static final byte ANIM_5 = 5;
  public static final byte ANIM_6 = 6;
  public static final byte ANIM_7 = 7;
  public static final byte ANIM_8 = 8;
  boolean drawnThisFrame;
  /**
   * Three sparkle frames used by drawSparkle, picked by the first value of each five-byte group.
   */
  byte[][] frameRects = { { 0, 0, 22, 21 }, { 22, 0, 19, 18 }, { 41, 0, 16, 16 } };

  /**
   * Pending short animations, each an int[5] from queueAnimation; drawAnimations moves each one
   * frame per call and drops it after its last frame.
   */
  public static Vector animations = new Vector();
  /**
   * Two 11x11 frames for type 82 effects, which drawEffects alternates.
   */
  byte[][] bubbleFrames = { { 0, 0, 11, 11 }, { 11, 0, 11, 11 } };
  /**
   * Per-tick step limit in pixels for computeStep, also used as the threshold in computeDelay.
   */
  byte maxSpeed = 12;
  // Each method only runs when its tag matches the expected value in Checksum
  public static int integrityTag8 = 37756;
  public static int integrityTag9 = 7977;
  public static int integrityTag10 = 34187;
  public static int integrityTag11 = 56440;
  public static int integrityTag12 = 18651;
  public static int integrityTag13 = 21855;

  /**
   * Reads the canvas from GameCanvas.instance, so the canvas must exist before this world is
   * built; the playfield is given a reference back to this world.
   */
  public GameWorld()
  {
    this.game = GameCanvas.instance;
    this.playfield = new StageMap(this, 240, 320);
  }

  /**
   * Passes a key release to the active player without the event or lock test, so a release still
   * arrives while startPlayerAction is dropping presses.
   */
  public void movePlayer(int key)
  {
    if (integrityTag11 != Checksum.expected[11])
      return;
    this.players[activePlayer].onKeyReleased(key);
  }

  public void startPlayerAction(int action) {
    if (integrityTag11 != Checksum.expected[11])
      return;
    // Presses are dropped during scripted events and camera pans.
    if ((!this.eventActive) && (!this.lockInput))
      this.players[activePlayer].onKeyPressed(action);
  }

  /**
   * The last argument lands in slot 4, the slot savePlayerState uses for facing. So
   * setPlayerRect(404, 304, 0, 1) spawns the player facing left.
   */
  void setPlayerRect(int x, int y, int dx, int dy)
  {
    if (integrityTag8 != Checksum.expected[8])
      return;
    this.playerSnapshots[0][0] = (short)x;
    this.playerSnapshots[0][1] = (short)y;
    this.playerSnapshots[0][3] = (short)dx;
    this.playerSnapshots[0][4] = (short)dy;
  }

  /**
   * Writes into snapshot row 0 rather than into a live player, so the values take effect only when
   * setupLevel next rebuilds players from it: health slot 6 becomes 60 and energy slot 7 becomes
   * 0.
   */
  void resetPlayerStats() {
    if (integrityTag10 != Checksum.expected[10])
      return;
    this.playerSnapshots[0][6] = 60;
    this.playerSnapshots[0][7] = 0;
    this.lives = 5;
  }

  public void setupLevel(int levelId)
  {
    if (integrityTag8 != Checksum.expected[8])
      return;
    // Spawn point by level and exitDir. Level 0 entered with exitDir -1 (from level -1's exit)
    // starts at 24,288 with stats reset, and with exitDir 1 (from level 1's door) at 680,160.
    // Level 2 uses exitDir 0, 3 or 4 for arrival from levels 0, 3 and 4. An exitDir that matches
    // no branch keeps the position savePlayerState stored. Level 8 has no spawn case.
    switch (levelId) {
    case -1:
      setPlayerRect(-50, 144, 10, 0);
      break;
    case 0:
      if (this.exitDir == -1) {
        setPlayerRect(24, 288, 0, 0);
        resetPlayerStats();
      }
      if (this.exitDir == 1) setPlayerRect(680, 160, 0, 0);
      break;
    case 1:
      setPlayerRect(404, 304, 0, 1);
      break;
    case 2:
      if (this.exitDir == 0) {
        setPlayerRect(24, 304, 0, 0);
        resetPlayerStats();
      }
      if (this.exitDir == 3) setPlayerRect(264, 160, 0, 0);
      if (this.exitDir == 4) setPlayerRect(2360, 176, 0, 0); break;
    case 3:
      setPlayerRect(232, 304, 0, 0);
      break;
    case 4:
      setPlayerRect(488, 304, 0, 1);
      break;
    case 5:
    case 6:
    case 7:
      setPlayerRect(30, 304, 0, 0);
      break;
    case 8:
    }
    // Players are always rebuilt from playerSnapshots, one per row. Values saved by changeLevel
    // therefore carry into the new level unless the spawn step above overwrote them.
    if (this.playerSnapshots != null) {
      this.players = new Player[this.playerSnapshots.length];
      for (int i = 0; i < this.playerSnapshots.length; i++)
      {
        this.players[i] = new Player(this);
        this.players[i].loadState(this.playerSnapshots[i]);
      }
    } else {
      System.out.println("Load role Data Fail");
    }
  }

  /**
   * Clears both arrays first, so level 8 or an unknown id ends with enemies null and prints the
   * failure line; updateEnemies, drawEnemies and updateCombat then skip enemy work.
   */
  public void loadEnemies(int i) {
    if (integrityTag12 != Checksum.expected[12])
      return;
    this.enemies = null;
    this.enemySpawns = null;
    switch (i) {
    case -1:
      this.enemySpawns = new short[][] { { 96, 304, 2, 26, 1, 96, 304, 1, 2, 1 }, { 192, 304, 2, 26, 1, 192, 304, 1, 2, 1 }, { 240, 304, 1, 26, 1, 240, 304, 1, 2, 20 }, { 16, 1000, 3, 26, 0, 16, 304, 0, 2, 1 }, { 272, 304, 3, 26, 1, 272, 304, 1, 2, 50 }, { 288, 304, 3, 26, 1, 288, 304, 1, 2, 50 }, { 448, 304, 3, 26, 1, 448, 304, 1, 2, 50 }, { 496, 304, 2, 26, 1, 496, 304, 1, 2, 1 }, { 656, 304, 3, 26, 1, 656, 304, 1, 2, 50 }, { 832, 304, 1, 26, 1, 832, 304, 1, 2, 48 }, { 864, 304, 1, 26, 1, 864, 304, 1, 2, 48 }, { 1168, 288, 2, 26, 1, 1168, 288, 1, 2, 1 }, { 1536, 256, 3, 26, 1, 1536, 256, 1, 2, 50 }, { 1696, 192, 1, 26, 1, 1696, 192, 1, 2, 48 }, { 1760, 192, 1, 26, 1, 1760, 192, 1, 2, 48 }, { 1888, 256, 2, 26, 0, 1888, 256, 0, 2, 1 } };

      break;
    case 0:
      // In levels 0, 2, 3 and 4 the first two rows start at -100,-100; updateTriggers moves
      // enemies 0 and 1 in for each trap wave, so these rows must stay first in those tables.
      this.enemySpawns = new short[][] { { -100, -100, 1, 26, 0, -100, -100, 0, 2, 48 }, { -100, -100, 1, 26, 1, -100, -100, 1, 2, 48 }, { 736, 76, 0, 26, 0, 736, 76, 0, 2, 5 }, { 784, 76, 0, 26, 0, 784, 76, 0, 2, 5 }, { 880, 76, 0, 26, 0, 880, 76, 0, 2, 5 }, { 1168, 160, 2, 26, 1, 1168, 160, 1, 2, 5 }, { 1472, 304, 2, 26, 0, 1472, 304, 0, 2, 5 }, { 304, 304, 3, 26, 1, 288, 304, 1, 2, 50 }, { 448, 304, 3, 26, 1, 416, 304, 1, 2, 50 }, { 912, 288, 2, 26, 1, 912, 288, 1, 2, 5 } };

      break;
    case 1:
      this.enemySpawns = new short[][] { { 48, 144, 1, 26, 0, 48, 144, 0, 2, 48 }, { 48, 304, 2, 26, 0, 48, 304, 0, 2, 5 }, { 448, 144, 2, 26, 1, 448, 144, 1, 2, 5 } };

      break;
    case 2:
      this.enemySpawns = new short[][] { { -100, -100, 1, 26, 0, -100, -100, 0, 2, 60 }, { -100, -100, 1, 26, 1, -100, -100, 1, 2, 60 }, { 240, 188, 0, 26, 0, 240, 188, 0, 2, 5 }, { 320, 188, 0, 26, 0, 320, 188, 0, 2, 5 }, { 432, 188, 0, 26, 0, 432, 188, 0, 2, 5 }, { 352, 76, 0, 26, 0, 352, 76, 0, 2, 5 }, { 1376, 154, 0, 26, 0, 1376, 154, 0, 2, 5 }, { 2416, 76, 0, 26, 0, 2416, 76, 0, 2, 5 }, { 2528, 76, 0, 26, 0, 2528, 76, 0, 2, 5 }, { 432, 288, 2, 26, 1, 432, 288, 1, 2, 5 }, { 1344, 112, 2, 26, 1, 1344, 112, 1, 2, 5 }, { 1744, 160, 2, 26, 0, 1744, 160, 0, 2, 5 }, { 2000, 304, 2, 26, 0, 2000, 304, 0, 2, 5 }, { 2448, 304, 2, 26, 1, 2448, 304, 1, 2, 5 }, { 160, 304, 1, 26, 1, 160, 304, 1, 2, 48 }, { 1200, 304, 1, 26, 1, 1200, 304, 1, 2, 48 }, { 1152, 304, 1, 26, 1, 1152, 304, 1, 2, 60 }, { 2272, 176, 1, 26, 0, 2272, 176, 0, 2, 60 } };

      break;
    case 3:
      this.enemySpawns = new short[][] { { -100, -100, 1, 26, 0, -100, -100, 0, 2, 48 }, { -100, -100, 1, 26, 1, -100, -100, 1, 2, 48 }, { 128, 304, 2, 26, 0, 128, 304, 0, 2, 5 }, { 48, 304, 2, 26, 0, 48, 304, 0, 2, 5 }, { 576, 304, 2, 26, 1, 576, 304, 1, 2, 5 }, { 576, 96, 2, 26, 1, 576, 96, 1, 2, 5 }, { 560, 208, 1, 26, 1, 560, 208, 1, 2, 48 }, { 192, 96, 1, 26, 0, 192, 96, 0, 2, 48 } };

      break;
    case 4:
      this.enemySpawns = new short[][] { { -100, -100, 1, 26, 0, -100, -100, 0, 2, 60 }, { -100, -100, 1, 26, 1, -100, -100, 1, 2, 60 }, { 32, 304, 2, 26, 0, 32, 304, 0, 2, 5 }, { 336, 304, 1, 26, 0, 336, 304, 0, 2, 60 }, { 384, 112, 1, 26, 0, 384, 112, 0, 2, 60 } };

      break;
    case 5:
      this.enemySpawns = new short[][] { { 194, 192, 6, 26, 1, 194, 192, 1, 2, 20 }, { 770, 208, 6, 26, 1, 770, 208, 1, 2, 20 }, { 1760, 256, 5, 26, 1, 1760, 256, 1, 2, 70 }, { 482, 304, 6, 26, 1, 482, 320, 1, 2, 20 }, { 96, 304, 5, 26, 1, 96, 304, 1, 2, 70 }, { 1328, 256, 6, 26, 1, 1328, 256, 1, 2, 20 }, { 1665, 304, 2, 26, 1, 1665, 320, 1, 2, 1 }, { 336, 224, 6, 26, 1, 336, 224, 1, 2, 20 }, { 890, 304, 2, 26, 1, 890, 320, 1, 2, 1 }, { 1100, 304, 5, 26, 1, 1100, 320, 1, 2, 70 }, { 1860, 304, 5, 26, 1, 1860, 320, 1, 2, 70 }, { 1980, 304, 2, 26, 1, 1980, 320, 1, 2, 1 }, { 720, 304, 6, 26, 1, 720, 320, 1, 2, 20 }, { 465, 256, 5, 26, 1, 465, 256, 1, 2, 70 }, { 665, 256, 2, 26, 1, 665, 256, 1, 2, 1 } };

      break;
    case 6:
      this.enemySpawns = new short[][] { { 105, 256, 6, 0, 1, 105, 256, 1, 2, 30 }, { 1148, 256, 2, 26, 1, 1148, 256, 1, 2, 1 }, { 1764, 208, 2, 26, 1, 1764, 208, 1, 2, 1 }, { 200, 256, 2, 26, 1, 200, 256, 1, 2, 1 }, { 185, 304, 4, 26, 1, 185, 320, 1, 2, 50 }, { 510, 304, 4, 26, 1, 510, 320, 1, 2, 50 }, { 628, 304, 4, 26, 1, 628, 320, 1, 2, 50 }, { 930, 304, 4, 26, 1, 930, 320, 1, 2, 50 }, { 890, 304, 2, 26, 1, 890, 320, 1, 2, 1 }, { 930, 256, 2, 26, 1, 930, 256, 1, 2, 1 }, { 1630, 304, 4, 26, 1, 1630, 320, 1, 2, 50 }, { 1812, 256, 2, 26, 1, 1812, 256, 1, 2, 1 }, { 1986, 304, 4, 26, 1, 1986, 320, 1, 2, 50 }, { 690, 192, 2, 26, 1, 690, 192, 1, 2, 1 }, { 1405, 304, 4, 26, 1, 1405, 320, 1, 2, 50 }, { 1940, 304, 4, 26, 1, 1940, 320, 1, 2, 50 }, { 200, 192, 2, 26, 1, 200, 192, 1, 2, 1 }, { 630, 256, 2, 26, 1, 630, 256, 1, 2, 1 }, { 1248, 224, 2, 26, 1, 1248, 224, 1, 2, 1 }, { 797, 240, 2, 26, 1, 797, 240, 1, 2, 1 }, { 1685, 256, 0, 26, 1, 1685, 256, 1, 2, 20 }, { 270, 140, 0, 26, 1, 270, 140, 1, 2, 20 }, { 440, 270, 0, 26, 1, 440, 270, 1, 2, 20 }, { 750, 142, 0, 26, 1, 750, 142, 1, 2, 20 }, { 1555, 265, 0, 26, 1, 1555, 265, 1, 2, 20 } };

      break;
    case 7:
      // The first row here becomes enemies[0], which checkExits and checkEvents watch to end level
      // 7.
      this.enemySpawns = new short[][] { { 3464, 304, 7, 26, 1, 3464, 304, 1, 6, 150 }, { 200, 256, 2, 26, 1, 200, 256, 1, 2, 1 }, { 224, 304, 5, 26, 1, 224, 304, 1, 2, 60 }, { 390, 304, 5, 26, 1, 390, 304, 1, 2, 60 }, { 430, 304, 5, 26, 1, 430, 304, 1, 2, 60 }, { 600, 304, 5, 26, 1, 600, 304, 1, 2, 60 }, { 430, 304, 5, 26, 1, 430, 304, 1, 2, 60 }, { 642, 256, 2, 26, 1, 642, 256, 1, 2, 1 }, { 654, 192, 5, 26, 1, 654, 192, 1, 2, 60 }, { 870, 304, 5, 26, 1, 870, 304, 1, 2, 60 }, { 936, 256, 2, 26, 1, 936, 256, 1, 2, 1 }, { 1182, 304, 5, 26, 1, 1182, 304, 1, 2, 60 }, { 1230, 224, 2, 26, 1, 1230, 224, 1, 2, 1 }, { 1348, 304, 2, 26, 1, 1348, 304, 1, 2, 1 }, { 1456, 304, 5, 26, 1, 1456, 304, 1, 2, 60 }, { 1546, 304, 2, 26, 1, 1546, 304, 1, 2, 1 }, { 1624, 304, 5, 26, 1, 1624, 304, 1, 2, 60 }, { 1758, 304, 5, 26, 1, 1758, 304, 1, 2, 60 }, { 1808, 256, 2, 26, 1, 1808, 256, 1, 2, 1 }, { 1918, 304, 5, 26, 1, 1918, 304, 1, 2, 60 }, { 2068, 304, 5, 26, 1, 2068, 304, 1, 2, 60 }, { 2242, 256, 2, 26, 1, 2242, 256, 1, 2, 1 }, { 2336, 304, 5, 26, 1, 2336, 304, 1, 2, 60 }, { 2500, 224, 2, 26, 1, 2500, 254, 1, 2, 1 }, { 2676, 304, 5, 26, 1, 2676, 304, 1, 2, 60 }, { 2892, 304, 5, 26, 1, 2892, 304, 1, 2, 60 }, { 2980, 304, 5, 26, 1, 2980, 304, 1, 2, 60 }, { 3128, 240, 2, 26, 1, 3128, 240, 1, 2, 1 } };

      break;
    case 8:
    }
    // Row j becomes enemies[j], so table order fixes the indexes that runStage, updateTriggers and
    // checkExits use.
    if (this.enemySpawns != null) {
      this.enemies = new Enemy[this.enemySpawns.length];
      for (int j = 0; j < this.enemySpawns.length; j++)
      {
        this.enemies[j] = new Enemy(this);
        this.enemies[j].loadConfig(this.enemySpawns[j]);
      }
    } else {
      System.out.println("Load Enemy Data Fail");
    }
  }

  public void updateEnemies() {
    if (integrityTag9 != Checksum.expected[9])
      return;
    if (this.enemies != null)
      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i].update();
  }

  /**
   * Loops to playerSnapshots.length and relies on setupLevel having built exactly one Player per
   * snapshot row.
   */
  public void updatePlayers() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    if (this.players != null)
      for (int i = 0; i < this.playerSnapshots.length; i++)
        this.players[i].update();
  }

  /**
   * Calls run() on each player; render calls this on every drawn frame, while updatePlayers calls
   * update() from the logic tick.
   */
  public void tickPlayers()
  {
    if (integrityTag8 != Checksum.expected[8])
      return;
    if (this.players != null)
      for (int i = 0; i < this.playerSnapshots.length; i++)
        this.players[i].run();
  }

  /**
   * Calls run() on each enemy once per render, after tickPlayers has run the players.
   */
  public void drawEnemies(Graphics g)
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    if (this.enemies != null)
      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i].run();
  }

  /**
   * Once the first trap zone of level 2, 3 or 4 is cleared (updateTriggers sets its slot 3 to -1),
   * this puts StageMap.triggers[0][3] to 0. That is the value isZoneClear needs before checkDoors
   * lets the player through a door. It runs at the start of every update.
   */
  public void resetGate() {
    if (integrityTag13 != Checksum.expected[13])
      return;
    switch (levelId) {
    case 2:
      if ((this.triggerZones[0][3] == -1) && 
        (StageMap.triggers[0][3] != 0)) StageMap.triggers[0][3] = 0;
      break;
    case 3:
      if ((this.triggerZones[0][3] == -1) && 
        (StageMap.triggers[0][3] != 0)) StageMap.triggers[0][3] = 0;
      break;
    case 4:
      if ((this.triggerZones[0][3] == -1) && 
        (StageMap.triggers[0][3] != 0)) StageMap.triggers[0][3] = 0; break;
    case 0:
    case 1:
    }
  }

  /**
   * Acts only while time1 < stageTime < time2. Dimension 0 and 1 test the active player's posY,
   * and 2 and 3 test its posX. On the side dimension names (0: posY < coord, 1: posY > coord, 2:
   * posX < coord, 3: posX > coord), actor index drops from state to 0. On the other side it enters
   * state and stores dimension in mode. Example: dimension 2, coord 100, posX 120 starts it and
   * posX 80 stops it. A posX or posY equal to coord gives state 0. Enemies just take state and
   * mode inside the window.
   */
  public void checkContact(int time1, int time2, int target, int index, byte state, byte dimension, int coord)
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    if (target == 0) {
      if ((this.stageTime > time1) && (this.stageTime < time2)) {
        if ((this.players[activePlayer].posY != coord) && (this.players[activePlayer].posX != coord))
        {
          if (((dimension == 0) && (this.players[activePlayer].posY < coord)) || ((dimension == 1) && (this.players[activePlayer].posY > coord)) || ((dimension == 2) && (this.players[activePlayer].posX < coord)) || ((dimension == 3) && (this.players[activePlayer].posX > coord))) {
            if (this.players[index].tag == state)
              this.players[index].changeState((byte)0);
          } else if ((this.players[index].tag != state) && (((dimension == 0) && (this.players[activePlayer].posY > coord)) || ((dimension == 1) && (this.players[activePlayer].posY < coord)) || ((dimension == 2) && (this.players[activePlayer].posX > coord)) || ((dimension == 3) && (this.players[activePlayer].posX < coord)))) {
            this.players[index].changeState(state);
            this.players[index].mode = dimension;
          }
        }
        else this.players[index].changeState((byte)0); 
      }
    } else if ((this.enemies[index].state != state) && (this.stageTime > time1) && (this.stageTime < time2)) {
      this.enemies[index].setState(state);
      this.enemies[index].mode = dimension;
    }
  }

  /**
   * Both ends are exclusive, so setActorState(14, 22, ...) acts on stageTime 15 to 21. The state
   * is applied only when the actor is not already in it, so the window reapplies it if something
   * else changes it. target 0 is a player, 1 an enemy, and other values do nothing.
   */
  public void setActorState(int time1, int time2, int target, int index, byte state, boolean facing) {
    if (integrityTag12 != Checksum.expected[12])
      return;
    if (target == 0) {
      if ((this.stageTime > time1) && (this.stageTime < time2) && (this.players[index].tag != state)) {
        this.players[index].changeState(state);
        this.players[index].facingLeft = facing;
      }
    }
    else if ((target == 1) && (this.stageTime > time1) && (this.stageTime < time2) && (this.enemies[index].state != state)) {
      this.enemies[index].setState(state);
      this.enemies[index].facingLeft = facing;
    }
  }

  /**
   * Moves the actor on the single tick where stageTime equals time; target 0 is a player and any
   * other value an enemy.
   */
  public void setActorPos(int time, int target, int index, int x, int y, boolean facing) {
    if (integrityTag12 != Checksum.expected[12])
      return;
    if (this.stageTime == time)
      if (target == 0) {
        this.players[index].posX = x;
        this.players[index].posY = y;
        this.players[index].facingLeft = facing;
      } else {
        this.enemies[index].posX = x;
        this.enemies[index].posY = y;
        this.enemies[index].facingLeft = facing;
      }
  }

  /**
   * Fires on the exact tick only; for a player it calls changeState even if already in state,
   * while an enemy already in state is left alone.
   */
  public void setActorMode(int time, int target, int index, byte state, boolean mirror)
  {
    if (integrityTag11 != Checksum.expected[11])
      return;
    if (target == 0) {
      if (this.stageTime == time) {
        this.players[index].changeState(state);
        this.players[index].facingLeft = mirror;
      }
    } else if ((target == 1) && (this.enemies[index].state != state) && (this.stageTime == time)) {
      this.enemies[index].setState(state);
      this.enemies[index].facingLeft = mirror;
    }
  }

  /**
   * Opens dialog s through setNextScene on the tick where stageTime equals i.
   */
  public void scheduleAction(int i, int s) {
    if (integrityTag10 != Checksum.expected[10])
      return;
    if (this.stageTime == i) setNextScene(s);
  }

  public void drawBox(int x, int y, int w, int h, int rgb, int alpha) {
    if (integrityTag8 != Checksum.expected[8])
      return;
    SpriteRenderer.drawSprite((byte)2, x, y, w, h, 0, 360, true, 36, rgb, alpha);
  }

  /**
   * Plays the scripted event eventId. stageTime advances once per tick, but not while GameCanvas is
   * in state 10, the dialog state set by setNextScene. Each scheduled dialog therefore pauses the
   * script until it closes. That is how scheduleAction(35..38) shows four dialogs in a row.
   */
  public void runStage(byte eventId)
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    // The increment comes before the switch, so the first tick of an event already sees stageTime
    // 1; scripts therefore schedule their first actions at 1, not 0.
    if (GameCanvas.currentState != GameCanvas.stateDialogue) {
      this.stageTime += 1;
    }
    switch (eventId) {
    case 0:
      // stageLength is compared with stageTime by the end check below, after this tick's actions
      // have run.
      this.stageLength = 2;
      scheduleAction(1, 0);
      break;
    case 1:
      this.stageLength = 187;

      setActorPos(1, 0, 0, 0, 144, false);
      setActorMode(1, 0, 0, (byte)10, false);
      setActorState(14, 22, 0, 0, (byte)19, false);
      setActorMode(22, 0, 0, (byte)10, false);
      setActorMode(27, 0, 0, (byte)0, true);
      scheduleAction(35, 0);
      scheduleAction(36, 1);
      scheduleAction(37, 2);
      scheduleAction(38, 3);
      setActorPos(40, 1, 3, 0, 304, false);
      setActorState(40, 45, 1, 3, (byte)1, false);
      setActorMode(45, 1, 3, (byte)0, false);
      setActorMode(45, 0, 0, (byte)0, false);
      // Ticks 51 and 52 pan the camera to enemy 2 and lock input; lockInput also stops update's
      // camera follow so the pan holds, and tick 53 unlocks.
      if ((this.stageTime >= 51) && (this.stageTime < 53)) {
        this.lockInput = true;
        this.playfield.setOrigin(this.playfield.clampCameraX(this.enemies[2].posX + 16), this.playfield.clampCameraY(this.enemies[2].posY)); } else {
        if (this.stageTime == 53) this.lockInput = false;
      }
      scheduleAction(52, 4);
      scheduleAction(62, 5);
      setActorState(62, 175, 1, 3, (byte)1, false);

      setActorState(62, 75, 0, 0, (byte)1, false);
      setActorMode(75, 0, 0, (byte)0, false);
      setActorState(75, 84, 1, 1, (byte)4, true);
      setActorMode(84, 1, 1, (byte)0, true);
      setActorState(75, 82, 0, 0, (byte)29, false);
      setActorMode(82, 0, 0, (byte)11, false);
      setActorState(82, 89, 0, 0, (byte)16, false);
      setActorMode(89, 0, 0, (byte)0, false);

      setActorState(89, 95, 1, 2, (byte)1, true);
      setActorMode(95, 1, 2, (byte)0, true);
      setActorState(89, 95, 0, 0, (byte)1, false);
      setActorMode(95, 0, 0, (byte)0, false);

      setActorState(95, 103, 0, 0, (byte)4, false);
      setActorState(102, 110, 0, 0, (byte)20, false);
      setActorState(109, 117, 0, 0, (byte)21, false);

      setActorState(116, 134, 0, 0, (byte)5, false);
      setActorMode(134, 0, 0, (byte)0, true);

      setActorState(165, 174, 0, 0, (byte)27, true);
      setActorMode(174, 0, 0, (byte)0, true);
      setActorState(174, 183, 1, 3, (byte)23, true);
      // Enemy 3 loses all health on tick 175, inside its state 23 window that runs from 175 to
      // 182.
      if (this.stageTime == 175) this.enemies[3].health = 0;

      scheduleAction(185, 6);
      scheduleAction(186, 7);
      break;
    case 2:
      this.stageLength = 4;
      scheduleAction(1, 8);
      scheduleAction(2, 9);
      scheduleAction(3, 10);
      break;
    case 3:
      this.stageLength = 2;
      setActorState(1, 2, 0, 0, (byte)0, false);
      scheduleAction(1, 11);
      // Replacing keysHeld with a new all-false array on every tick of the event clears any key
      // the player held when it started.
      this.players[0].keysHeld = new boolean[5];
      break;
    case 4:
      this.stageLength = 6;
      setActorState(1, 6, 0, 0, (byte)0, false);
      scheduleAction(1, 12);
      scheduleAction(2, 13);
      scheduleAction(3, 14);
      scheduleAction(4, 15);
      scheduleAction(5, 16);
      this.players[0].keysHeld = new boolean[5];
      break;
    case 5:
      this.stageLength = 2;
      scheduleAction(1, 17);
    }

    // The end check runs after this tick's actions. It zeroes stageTime for the next event and
    // returns the canvas to play, or to the transition state when pendingEvent is 11, 12 or 13.
    if (this.stageTime >= this.stageLength) {
      this.eventActive = false;
      this.stageTime = 0;
      if ((this.pendingEvent == 11) || (this.pendingEvent == 12) || (this.pendingEvent == 13))
        GameCanvas.changeState(GameCanvas.stateTransition);
      else
        GameCanvas.changeState(GameCanvas.stateGame);
    }
  }

  /**
   * Draws the playfield, runs the players and then the enemies, and draws the HUD only during
   * normal play outside events; animations and effects also run during dialogs, so they keep
   * advancing under a dialog.
   */
  public void render(Graphics g)
  {
    if (integrityTag12 != Checksum.expected[12])
      return;
    this.playfield.render(g);

    tickPlayers();
    drawEnemies(g);
    if ((GameCanvas.currentState == GameCanvas.stateGame) && (!this.eventActive)) {
      drawHud(g, this.playfield.cameraX, this.playfield.cameraY, this.players[activePlayer].health, this.players[activePlayer].energy);
    }if ((GameCanvas.currentState == GameCanvas.stateGame) || (GameCanvas.currentState == GameCanvas.stateDialogue)) {
    	drawAnimations(g);
    	drawEffects();
    	tickEffects();
    }
  }
  public void tickEffects() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    Player.drawEffects();
  }
  /**
   * Tests a box of the player's width and a fixed 20 px height at players[0]'s posX, posY against
   * the given rectangle; the door and exit checks use it.
   */
  public boolean overlapsPlayer(int x, int y, int w, int h) {
    if (integrityTag11 != Checksum.expected[11])
      return false;
    if (SpriteRenderer.rectsOverlap(this.players[0].posX, this.players[0].posY, this.players[0].width, 20, x, y, w, h)) return true;
    return false;
  }

  /**
   * Copies the first player into snapshot row 0 so setupLevel can rebuild it in the next level
   * with the same position, facing, form, health and energy; slots 2 and 3 keep their values.
   */
  public void savePlayerState() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    this.playerSnapshots[0][0] = (short)this.players[0].posX;
    this.playerSnapshots[0][1] = (short)this.players[0].posY;
    this.playerSnapshots[0][4] = (short)(this.players[0].facingLeft ? 1 : 0);
    this.playerSnapshots[0][5] = (short)this.players[0].formState;
    this.playerSnapshots[0][6] = (short)this.players[0].health;
    this.playerSnapshots[0][7] = (short)this.players[0].energy;
  }

  /**
   * Only records the target: levelId and exitDir are read by stepLoader and setupLevel when the
   * next level is built. The player's tag is set to 0 before the canvas switches to the transition
   * state.
   */
  public void changeLevel(int i, int k) {
    if (integrityTag13 != Checksum.expected[13])
      return;
    levelId = (byte)i;
    this.exitDir = (byte)k;
    savePlayerState();
    this.players[activePlayer].tag = 0;
    GameCanvas.changeState(GameCanvas.stateTransition);
  }

  /**
   * A door counts only when the player overlaps it, playfield trigger row 0 has slot 3 at 0 (see
   * resetGate) and the player's tag is 0; overlap alone returns false.
   */
  boolean isZoneClear(int x, int y, int w, int h) {
    if (integrityTag13 != Checksum.expected[13])
      return false;
    if (overlapsPlayer(x, y, w, h)) {
      if ((this.playfield.triggers[0][3] == 0) && (this.players[0].tag == 0)) return true;
    }
    return false;
  }

  /**
   * Doors come in pairs: level 0's door at 840 leads to level 1 with exitDir 0, and level 1's door
   * at 24 comes back with exitDir 1, which setupLevel uses to pick the spawn. Each match returns
   * at once, so at most one door fires per tick.
   */
  public void checkDoors() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    switch (levelId) {
    case 0:
      if (isZoneClear(840, 288, 16, 32)) {
        changeLevel(1, 0);
        return;
      }
      break;
    case 1:
      if (isZoneClear(24, 144, 16, 32)) {
        changeLevel(0, 1);
        return;
      }
      break;
    case 2:
      if (isZoneClear(392, 288, 16, 32)) {
        changeLevel(3, 2);
        return;
      }
      // This second level 2 door calls overlapsPlayer directly, so it skips the trigger and tag
      // test that isZoneClear adds.
      if (overlapsPlayer(2380, 304, 16, 32)) {
        changeLevel(4, 2);
        return;
      }
      break;
    case 3:
      if (isZoneClear(40, 96, 16, 32)) {
        changeLevel(2, 3);
        return;
      }
      break;
    case 4:
      if (isZoneClear(376, 112, 16, 32)) {
        changeLevel(2, 4);
        return;
      }
      break;
    }
  }

  /**
   * Exits here need no gate and are checked on every update. The exitDir passed picks the spawn,
   * so changeLevel(0, -1) from level -1 makes setupLevel reset stats in level 0.
   */
  public void checkExits()
  {
    if (integrityTag12 != Checksum.expected[12])
      return;
    switch (levelId) {
    case -1:
      if (overlapsPlayer(2080, 256, 16, 32)) changeLevel(0, -1);
      break;
    case 0:
      if (overlapsPlayer(1912, 288, 8, 32)) changeLevel(2, 0); break;
    case 2:
      if (overlapsPlayer(2632, 176, 8, 32)) changeLevel(5, 2);
      if (overlapsPlayer(1500, 304, 16, 32)) {
        changeLevel(4, 2);
        return;
      }
      break;
    case 5:
      if (overlapsPlayer(1982, 304, 20, 32)) changeLevel(6, 5); break;
    case 6:
      if (overlapsPlayer(1982, 304, 20, 32)) changeLevel(7, 6); break;
    case 7:
      // Level 7 ends when its enemies[0] is in state 3 with count at least 5; changeLevel(7, 7)
      // queues a reload of level 7, and gameWon is set after that call.
      if ((this.enemies[0].state == 3) && (this.enemies[0].count >= 5)) {
        changeLevel(7, 7);
        gameWon = true;
      }
      break;
    case 1:
    case 3:
    case 4:
    }
  }

  /**
   * Shakes a sprite near the top right of the view by the offsets table, so blinkFrame 7 picks
   * offsets[1], 2 px. After 24 calls, four passes over the six offsets, it clears flashActive,
   * which drawHud checks each frame.
   */
  void drawFlash() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    byte[] offsets = { 1, 2, 3, 4, 3, 2 };
    SpriteRenderer.drawSprite(3, StageMap.cameraX + StageMap.viewWidth - 25 + offsets[(this.blinkFrame % 6)], StageMap.cameraY + 50, 18, 0, 13, 18, 36, (byte)0, 5000);

    this.blinkFrame = (byte)(this.blinkFrame + 1);
    if (this.blinkFrame >= 24) {
      this.blinkFrame = 0;
      this.flashActive = false;
    }
  }

  /**
   * Order matters. The gate reset and event script run first, and trap zones may set trapActive
   * before the camera step. Combat runs after updateEnemies and before updatePlayers, and exits
   * are checked after the camera follow. The camera follows the player's trail point, offset by
   * half its width and 10 px up, only when no trap or lock holds it.
   */
  public void update() {
    if (integrityTag11 != Checksum.expected[11])
      return;
    resetGate();
    if (this.eventActive) runStage(this.pendingEvent);
    updateTriggers();
    updateEnemies();
    updateCombat();
    updatePlayers();

    if (this.autoScroll)
      StageMap.cameraY += 4;
    else if ((!this.trapActive) && (!this.lockInput))
    {
      this.playfield.followTarget(this.players[activePlayer].trailX + this.players[activePlayer].width / 2, this.players[activePlayer].trailY - 10);
    }checkExits();
    updateCamera();
  }

  /**
   * Sets the canvas state field directly rather than through GameCanvas.changeState, and puts
   * menuIndex at 0 for the new dialog.
   */
  public void setNextScene(int mode) {
    if (integrityTag11 != Checksum.expected[11])
      return;
    GameCanvas.menuIndex = 0;
    GameCanvas.currentState = GameCanvas.stateDialogue;
    GameCanvas.dialogIndex = (short)mode;
  }

  public void updateCamera()
  {
    if (integrityTag12 != Checksum.expected[12])
      return;
    // Each tick counts shakeTimer down and nudges cameraY by 2 when the new value is even and by
    // -2 when odd. From 5 the steps are +2, -2, +2, -2, +2, a net shift of 2 px before clamping.
    if (shakeTimer > 0) {
      shakeTimer = (byte)(shakeTimer - 1); this.playfield.cameraY = (short)(this.playfield.cameraY + (shakeTimer % 2 == 0 ? 2 : -2));
    }
    // Clamps cameraY to 0 through map height minus view height; for example, 30 rows of 16 px with
    // a 320 px view allow 0 to 160.
    this.playfield.cameraY = (short)Math.max(this.playfield.cameraY, 0);
    this.playfield.cameraY = (short)Math.min(this.playfield.cameraY, this.playfield.mapSize[1] * this.playfield.tileHeight - this.playfield.viewHeight);
  }

  /**
   * Calls followTarget for (v, w) and turns on Player's music and sound flags. It then works out
   * the clamped camera position that target gives, target minus scroll focus, kept within the map.
   * Example: v 400 and scrollFocusX 120 give 280. It returns true once the camera is within 5 px
   * of that spot on both axes.
   */
  public boolean isNear(int v, int w)
  {
    if (integrityTag11 != Checksum.expected[11])
      return false;
    this.playfield.followTarget(v, w);
    Player.musicEnabled = true;
    Player.sfxEnabled = true;
    short horiz = (short)Math.max((short)(v - this.playfield.scrollFocusX), 0);
    horiz = (short)Math.min(horiz, this.playfield.mapSize[0] * this.playfield.tileWidth - this.playfield.viewWidth);
    short vert = (short)Math.max((short)(w - this.playfield.scrollFocusY), 0);
    vert = (short)Math.min(vert, this.playfield.mapSize[1] * this.playfield.tileHeight - this.playfield.viewHeight);
    if ((Math.abs(this.playfield.cameraX - horiz) < 6) && (Math.abs(this.playfield.cameraY - vert) < 6)) return true;
    return false;
  }

  // Integer square root of k * 10000 (Newton's method), i.e. sqrt(k) scaled by 100
  public static final long sqrt(long k)
  {
    if (integrityTag9 != Checksum.expected[9])
      return 0L;
    // sqrt(4) gives 200 and sqrt(2) gives 141. The first guess, 10000 or 100 * k for k above 100,
    // is never below the root, so each step shrinks until the root is reached.
    if (k > 0) {
      long root = Math.max(10000L, k * 100L);
      long last;
      do {
        last = root;
        root = (k * 10000L / root + root) / 2;
      } while (root < last);
      // Returning last rather than root gives the guess from before the step that stopped
      // shrinking. For k = 2 the guesses go 10000, 5001, 2502, 1254, 634, 332, 196, 149, 141, then
      // 141 again, which ends the loop.
      return last;
    }
    return 0L;
  }

  /**
   * Returns 0 to i inclusive, so randomInt(100) < 60 holds for 60 of its 101 values.
   */
  public int randomInt(int i)
  {
    if (integrityTag8 != Checksum.expected[8])
      return 0;
    return Math.abs(random.nextInt()) % (i + 1);
  }

  public int findSpawnIndex(int v)
  {
    if (integrityTag8 != Checksum.expected[8])
      return 0;
    if (this.playfield.props == null) {
      return -1;
    }
    int size = Player.effects.size();
    for (int i = 0; i < this.playfield.props.length; i++)
      if (v == this.playfield.props[i][2])
        for (int j = size - 1; j >= 0; j--)
        {
          int[] p = (int[])Player.effects.elementAt(j);
        }
    return -1;
  }

  /**
   * Ignored while the player is invulnerable or an event runs. Otherwise it takes the damage,
   * inverts the playfield, gives 20 ticks of invulnerability, starts a 5 tick shake and queues hit
   * animation type 4 above the player, mirrored by facing.
   */
  public void hurtPlayer(int amount)
  {
    if (integrityTag11 != Checksum.expected[11])
      return;
    if ((this.players[activePlayer].invulnTimer != 0) || (this.eventActive)) return;
    this.players[activePlayer].health -= amount;
    this.playfield.invert = true;
    this.players[activePlayer].invulnTimer = 20;
    this.players[activePlayer].animationLocked = false;
    shakeTimer = 5;
    queueAnimation(this.players[0].posX + 12, this.players[0].posY - 28, 4, this.players[0].facingLeft ? 0 : 1);

    // A hit that leaves health at 0 or below always picks state 23; otherwise state 2 comes on 60
    // of 101 rolls and state 23 on the rest.
    if ((randomInt(100) < 60) && (this.players[0].health > 0))
      this.players[activePlayer].changeState((byte)2);
    else
      this.players[activePlayer].changeState((byte)23); 
  }

  /**
   * Resolves what the player touches each tick: a category 0 item adds 24 to recoverTimer, and a
   * category 4 item adds a life. Otherwise it checks enemy bodies and level effects, where
   * damaging effects hurt and type 82 pickups feed energyRegenTimer.
   */
  private void handleCollisions()
  {
    if (integrityTag11 != Checksum.expected[11])
      return;
    // findItemHit returns -1 when nothing matches; the index is then fetched again with the same
    // arguments, and setItemState stores 1 for that trigger row.
    if (this.playfield.findItemHit(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, 0) != -1)
    {
      byte i = (byte)this.playfield.findItemHit(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, 0);
      queueAnimation(this.players[0].posX - 5, this.players[0].posY - 10, 5, 0);
      this.playfield.setItemState((byte)1, i, this.playfield.triggers);

      this.players[0].recoverTimer += 24;
    }

    // Enemy contact and effect hits are checked only on ticks when no category 4 item is touched;
    // the else branch handles that item.
    if (this.playfield.findItemHit(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, 4) == -1)
    {
      int size = this.effects.size();
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.players[activePlayer].invulnTimer == 0) && (this.enemies[i].state != 3) && (this.enemies[i].state != 23) && (this.enemies[i].state != 24) && (this.enemies[i].state != 25) && (this.players[activePlayer].tag != 3) && (this.players[activePlayer].tag != 5) && (this.players[activePlayer].tag != 29))
        {
          // Type 0 uses a fixed 12x12 box from posX - 6, posY + 6. Types 1 and 3 to 7 use the box
          // setHitbox fills, where hitWidth -1 means no box this frame. Type 2 deals no contact
          // damage.
          switch (this.enemies[i].type) {
          case 0:
            if (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].posX - 6, this.enemies[i].posY + 6, 12, 12))
            {
              // facingLeft becomes true when the enemy is to the player's left.
              this.players[0].facingLeft = (this.enemies[i].posX < this.players[0].posX);
              hurtPlayer(5);
            }
            break;
          case 1:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            this.enemies[i].setHitbox();

            if ((this.enemies[i].hitWidth != -1) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].posX + this.enemies[i].hitOffsetX, this.enemies[i].posY + this.enemies[i].hitOffsetY, this.enemies[i].hitWidth, this.enemies[i].hitHeight)))
            {
              this.players[0].facingLeft = (this.enemies[i].posX < this.players[0].posX);
              hurtPlayer(5);
            }
            break;
          case 2:
          }

        }

      }

      // Walking back from the size read before the enemy loop lets removeElementAt drop a record
      // without skipping the next one.
      for (int i = size - 1; i >= 0; i--) {
        int[] p = (int[])this.effects.elementAt(i);
        switch (p[2]) {
        case 35:
          // Type 35 effects hurt through a 30x4 box that rises from 2 px below their point. Type
          // 82 pickups use a 10x10 box and add 12 to energyRegenTimer.
          if ((this.players[activePlayer].tag != 3) && (this.players[activePlayer].tag != 23) && (this.players[activePlayer].invulnTimer == 0) && (this.players[activePlayer].tag != 5) && (this.players[activePlayer].tag != 29) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, p[0], p[1] + 2, 30, 4)))
          {
            // Same facing rule as for enemies, using centres: an effect at p[0] = 100 has centre
            // 115, so a player at posX 110 (centre 122) gets facingLeft true.
            this.players[0].facingLeft = (p[0] + 15 < this.players[0].posX + 12);
            hurtPlayer(5);
            this.effects.removeElementAt(i);
          }
          break;
        case 82:
          if (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, p[0] - 5, p[1] + 5, 10, 10))
          {
            this.players[0].energyRegenTimer += 12;
            queueAnimation(this.players[0].posX - 3, this.players[0].posY - 10, 5, 0);
            this.effects.removeElementAt(i);
          }
          break;
        }
      }

    }
    else
    {
      byte i = (byte)this.playfield.findItemHit(this.players[activePlayer].posX, this.players[activePlayer].posY, this.players[activePlayer].width, this.players[activePlayer].height, 4);
      queueAnimation(this.players[0].posX - 5, this.players[0].posY - 10, 5, 0);
      this.playfield.setItemState((byte)1, i, this.playfield.triggers);
      // Adds one life; the item row gets state 1 through setItemState like the other pickups.
      this.lives = (byte)(this.lives + 1);
    }
  }

  /**
   * Tests every enemy against every shot in Player.effects. A type 13 shot hits types 1 to 7, not
   * type 0, outside states 3 and 23, through a 15x5 box from p[0] - 7, p[1] + 3. A hit sets state
   * 28, queues a spark and removes the shot, so each shot strikes one enemy.
   */
  private void handleProjectiles()
  {
    if (integrityTag8 != Checksum.expected[8])
      return;
    if ((this.enemies == null) && (this.playfield.props == null))
      return;
    for (int i = 0; i < this.enemies.length; i++)
      for (int j = Player.effects.size() - 1; j >= 0; j--) {
        int[] p = (int[])Player.effects.elementAt(j);
        switch (p[2]) {
        case 13:
          switch (this.enemies[i].type) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            if ((this.enemies[i].state != 3) && (this.enemies[i].state != 23))
            {
              if (SpriteRenderer.rectsOverlap(p[0] - 7, p[1] + 3, 15, 5, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width, this.enemies[i].height))
              {
                this.enemies[i].setState((byte)28);
                queueAnimation(this.enemies[i].posX + 12, this.enemies[i].posY - 28, 4, this.enemies[i].facingLeft ? 0 : 1);
                Player.effects.removeElementAt(j);
              }
            }
            break;
          }
          break;
        }
      }
  }

  /**
   * setAttackParams fills the attackBox fields for the current move, and attackBoxWidth -1 means
   * no box, so nothing below runs. The box sits at posX + attackBoxX, posY + 6 + attackBoxY.
   */
  private void handlePlayerAttacks()
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    if (this.enemies == null)
      return;
    this.players[0].setAttackParams();
    if (this.players[0].attackBoxWidth != -1) {
      // A struck category 1 item opens the dialog stored in its slot 4 unless a dialog is already
      // showing, then gets state 1; a category 3 item only gets a spark and state 1.
      if (this.playfield.findItemHit(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, 1) != -1)
      {
        byte i = (byte)this.playfield.findItemHit(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, 1);

        int hitX = this.playfield.triggers[i][0] + 2; queueAnimation(hitX, this.playfield.triggers[i][1] - 5, 0, 0);
        if (GameCanvas.currentState != GameCanvas.stateDialogue) {
          setNextScene(this.playfield.triggers[i][4]);
        }
        this.playfield.setItemState((byte)1, i, this.playfield.triggers);
      }

      if (this.playfield.findItemHit(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, 3) != -1)
      {
        byte i = (byte)this.playfield.findItemHit(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, 3);

        int hitX = this.playfield.triggers[i][0] + 8; queueAnimation(hitX, this.playfield.triggers[i][1] - 8, 0, 0);
        this.playfield.setItemState((byte)1, i, this.playfield.triggers);
      }

      for (int i = 0; i < this.enemies.length; i++)
      {
        switch (this.enemies[i].type) {
        case 0:
          if ((this.enemies[i].state != 3) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, this.enemies[i].posX - 6, this.enemies[i].posY + 6, 12, 12)))
          {
            // Damage is 20 with player tag 5 and 8 otherwise. Type 0 skips only state 3, so it is
            // hit on every tick the box overlaps: 20 health lasts three 8 point ticks.
            this.enemies[i].health -= (this.players[0].tag == 5 ? 20 : 8);
            queueAnimation(this.enemies[i].posX, this.enemies[i].posY, 0, this.enemies[i].facingLeft ? 0 : 1);
            this.enemies[i].setState(this.enemies[i].health <= 0 ? (byte)3 : (byte)2);
          }
          break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 7:
          // Leaving out state 2 means an enemy of these types can't be hit again until it leaves
          // its hurt state.
          if ((this.enemies[i].state != 3) && (this.enemies[i].state != 23) && (this.enemies[i].state != 24) && (this.enemies[i].state != 25) && (this.enemies[i].state != 5) && (this.enemies[i].state != 2) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width, this.enemies[i].height)))
          {
            this.enemies[i].health -= (this.players[0].tag == 5 ? 20 : 8);
            if ((this.players[0].tag == 16) || (this.players[0].tag == 17) || (this.players[0].tag == 18)) {
              queueAnimation(this.enemies[i].posX + 12, this.enemies[i].posY - 28, 0, this.enemies[i].facingLeft ? 0 : 1);
            }
            else {
              queueAnimation(this.enemies[i].posX + 12, this.enemies[i].posY - 28, 4, this.enemies[i].facingLeft ? 0 : 1);
            }

            // Knockdown state 23 comes on a 25 in 101 roll outside events and when tag is not 5,
            // always with tag 19, and always once health reaches 0; otherwise state 2.
            if (((randomInt(100) < 25) && (this.players[0].tag != 5) && (!this.eventActive)) || (this.players[0].tag == 19) || (this.enemies[i].health <= 0)) {
              this.enemies[i].setState((byte)23);
            }
            else this.enemies[i].setState((byte)2);

          }

          break;
        case 2:
          // Type 2 goes to state 3 on any hit, whatever health it has left.
          if ((this.enemies[i].state != 3) && (this.enemies[i].state != 23) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width, this.enemies[i].height)))
          {
            this.enemies[i].health -= (this.players[0].tag == 5 ? 20 : 8);
            queueAnimation(this.enemies[i].posX, this.enemies[i].posY, 0, this.enemies[i].facingLeft ? 0 : 1);
            this.enemies[i].setState((byte)3);
          }

          break;
        case 6:
          if ((this.enemies[i].state != 3) && (this.enemies[i].state != 23) && (this.enemies[i].state != 24) && (this.enemies[i].state != 25) && (this.enemies[i].state != 5) && (this.enemies[i].state != 2) && (SpriteRenderer.rectsOverlap(this.players[activePlayer].posX + this.players[activePlayer].attackBoxX, this.players[activePlayer].posY + 6 + this.players[activePlayer].attackBoxY, this.players[activePlayer].attackBoxWidth, this.players[activePlayer].attackBoxHeight, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width, this.enemies[i].height)))
          {
            this.enemies[i].health -= (this.players[0].tag == 5 ? 20 : 8);
            if ((this.players[0].tag == 16) || (this.players[0].tag == 17) || (this.players[0].tag == 18)) {
              queueAnimation(this.enemies[i].posX + 12, this.enemies[i].posY - 28, 0, this.enemies[i].facingLeft ? 0 : 1);
            }
            else {
              queueAnimation(this.enemies[i].posX + 12, this.enemies[i].posY - 28, 4, this.enemies[i].facingLeft ? 0 : 1);
            }
            // Type 6 is never knocked down at random: 3 when health is gone, otherwise 2.
            this.enemies[i].setState(this.enemies[i].health <= 0 ? (byte)3 : (byte)2);
          }
          break;
        }
      }
    }
  }

  /**
   * Runs after updateEnemies in update, so attacks and contacts see positions from this tick;
   * nothing runs when the level has no enemies.
   */
  public void updateCombat()
  {
    if (integrityTag12 != Checksum.expected[12])
      return;
    if (this.enemies == null)
      return;
    handlePlayerAttacks();
    handleCollisions();
    handleProjectiles();
    checkEvents();
  }

  /**
   * Each branch fires once per game: it sets eventActive and pendingEvent and marks its
   * EVENT_FLAGS slot, and the next update then calls runStage. Level 5 fires event 3 on its first
   * combat tick.
   */
  public void checkEvents()
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    switch (levelId) {
    case 2:
      if ((this.exitDir == 4) && (this.players[0].posX >= 2440) && (EVENT_FLAGS[1] != 1))
      {
        this.eventActive = true;
        this.pendingEvent = 2;
        EVENT_FLAGS[1] = 1;
      }
      break;
    case 5:
      if (EVENT_FLAGS[2] != 1)
      {
        this.eventActive = true;
        this.pendingEvent = 3;
        EVENT_FLAGS[2] = 1;
      }
      break;
    case 7:
      if ((this.players[0].posX > 3370) && (EVENT_FLAGS[3] != 1)) {
        this.eventActive = true;
        this.pendingEvent = 4;
        EVENT_FLAGS[3] = 1;
      }
      // Both level 7 checks can fire in one tick; the later one then overwrites pendingEvent.
      if ((EVENT_FLAGS[4] != 1) && (this.enemies[0].state == 3)) {
        this.eventActive = true;
        this.pendingEvent = 5;
        EVENT_FLAGS[4] = 1;
      }
      break;
    }
  }

  /**
   * Bar widths scale from 60: hp 60 draws 68 px and hp 30 draws 34; mp 60 draws 66 px.
   */
  final void drawHud(Graphics g, int camX, int camY, int hp, int mp) {
    if (integrityTag10 != Checksum.expected[10])
      return;
    if (this.flashActive) drawFlash();
    SpriteRenderer.drawSprite(13, camX + 3, camY + StageMap.viewHeight - 3, 0, 0, 13, 13, 36, (byte)0, 9000);
    SpriteRenderer.drawSprite(15, camX + 21, camY + StageMap.viewHeight - 4, 100, 0, 10, 10, 36, (byte)0, 9000);
    SpriteRenderer.drawSprite(this.lives, camX + 48, camY + StageMap.viewHeight - 4, this.digitRects, 15, 1, 9000);
    SpriteRenderer.drawSprite(89, camX + 2, camY + 2, 0, 0, 125, 35, 20, (byte)0, 9000);
    SpriteRenderer.drawSprite(89, camX + 37, camY + 10, 0, 35, hp * 68 / 60, 5, 20, (byte)0, 9000);
    SpriteRenderer.drawSprite(89, camX + 51, camY + 22, 0, 40, mp * 66 / 60, 3, 20, (byte)0, 9000);
  }

  public void drawScore(short score, int x, int y)
  {
    if (integrityTag9 != Checksum.expected[9])
      return;
    byte[][] rectTable = { { 0, 0, 8, 10 }, { 8, 0, 8, 10 }, { 16, 0, 8, 10 }, { 24, 0, 8, 10 }, { 32, 0, 8, 10 }, { 40, 0, 8, 10 }, { 48, 0, 8, 10 }, { 56, 0, 8, 10 }, { 64, 0, 8, 10 }, { 72, 0, 8, 10 }, { 80, 0, 8, 10 } };

    byte hundreds = (byte)(score / 100);
    byte tens = (byte)(score % 100 / 10);
    byte units = (byte)(score % 10);
  }

  /**
   * A level with no case keeps triggerZones null, which updateTriggers treats as no zones. New
   * arrays are built on every call, so cleared zones are fresh again when a level is loaded again.
   */
  void loadTriggers()
  {
    if (integrityTag13 != Checksum.expected[13])
      return;
    this.triggerZones = null;
    switch (levelId) {
    case 0:
      this.triggerZones = new short[][] { { 1784, 240, 3, 0, 1 } };

      break;
    case 2:
      this.triggerZones = new short[][] { { 360, 240, 2, 0, 0 }, { 672, 112, 3, 0, 1 }, { 1248, 256, 2, 0, 1 }, { 1792, 112, 3, 0, 1 }, { 2464, 128, 5, 0, 1 } };

      break;
    case 3:
      this.triggerZones = new short[][] { { 160, 48, 3, 0, 0 } };

      break;
    case 4:
      this.triggerZones = new short[][] { { 384, 64, 3, 0, 0 } };
    case 1:
    }
  }

  public void updateTriggers() {
    if (integrityTag9 != Checksum.expected[9])
      return;
    if (this.triggerZones == null)
      return;
    for (int i = 0; i < this.triggerZones.length; i++)
    {
      // A zone arms when the first player is within 24 px across and 48 px down; for zone 672,112,
      // a player at 690,130 is 18 px off on each axis and arms it.
      if ((this.triggerZones[i][3] == 0) && (Math.abs(this.players[0].posX - this.triggerZones[i][0]) <= 24) && (Math.abs(this.players[0].posY - this.triggerZones[i][1]) <= 48)) {
        this.trapActive = true;
        this.triggerZones[i][3] = 1;
      }
      if (this.triggerZones[i][3] == 1) {
        this.playfield.followTarget(this.triggerZones[i][0], this.players[activePlayer].trailY - 10);
        // While waves remain, each beaten pair uses up one wave and is placed again half a view
        // either side of the zone. With a 240 px view and zone x 672, enemy 0 goes to 536 and
        // enemy 1 to 792, both 48 px below the zone, with health reset to spawnHealth.
        if (this.triggerZones[i][2] != 0) {
          if (isTrapSprung()) {
            this.triggerZones[i][2]--;
            this.enemies[0].posX = this.triggerZones[i][0] - StageMap.viewWidth / 2 - 16;
            this.enemies[1].posX = this.triggerZones[i][0] + StageMap.viewWidth / 2;
            this.enemies[0].posY = this.enemies[1].posY = this.triggerZones[i][1] + 48;
            this.enemies[0].setState((byte)0);
            this.enemies[1].setState((byte)0);
            this.enemies[0].facingLeft = false;
            this.enemies[1].facingLeft = true;
            this.enemies[0].health = this.enemies[0].spawnHealth;
            this.enemies[1].health = this.enemies[1].spawnHealth;
          }
        }
        // Once the wave count is 0, a further beaten pair clears the zone, releases the camera and
        // starts drawFlash when the flash flag is 1.
        if ((this.triggerZones[i][2] == 0) && (isTrapSprung())) {
          this.triggerZones[i][3] = -1;
          this.trapActive = false;
          if (this.triggerZones[i][4] == 1) {
            this.flashActive = true;
            this.blinkFrame = 0;
          }
        }
      }
    }
  }

  /**
   * The wave pair counts as beaten when either one is in state 26, or when both are in state 3
   * with count 7.
   */
  boolean isTrapSprung() {
    if (integrityTag10 != Checksum.expected[10])
      return false;
    if ((this.enemies[0].state == 26) || (this.enemies[1].state == 26)) return true;
    if ((this.enemies[0].state == 3) && (this.enemies[1].state == 3) && (this.enemies[0].count == 7) && (this.enemies[1].count == 7))
      return true;
    return false;
  }

  /**
   * Puts the world back to the start: level -1, five lives, cleared event flags and a fresh
   * snapshot row. setupLevel(-1) later overwrites the spawn position from this row.
   */
  public void resetGame() {
    if (integrityTag13 != Checksum.expected[13])
      return;
    this.game.cooldown = 0;
    levelId = -1;
    this.exitDir = 0;
    this.lives = 5;
    EVENT_FLAGS = new byte[10];
    playerSnapshots = new short[][] { { 48, 288, 0, 5, 0, 0, 60, 0 } };

    gameWon = false;
  }

  /**
   * Builds a level over many calls, one step per call, returning true only at step 40. Step 5
   * resets camera and flags, 10 resets canvas counters, and 15 clears events, trap zones and
   * effects. Step 20 empties the sprite cache, 25 loads enemies, 30 builds players and 35 loads
   * the map. loadStep is never reset here, so after 40 every call keeps returning true.
   */
  public boolean stepLoader() {
    if (integrityTag8 != Checksum.expected[8])
      return false;
    switch (this.loadStep) {
    case 10:
      this.game.cooldown = 0;
      GameCanvas.charCount = 0;
      GameCanvas.pageDone = false;
      GameCanvas.pageIndex = 0;
      GameCanvas.frameCount = 0;
      activePlayer = 0;
      break;
    case 20:
      SpriteRenderer.clearCache();
      SpriteRenderer.setSprites(new int[0]);
      System.gc();
      break;
    case 25:
      loadEnemies(levelId);
      System.gc();
      break;
    case 30:
      setupLevel(levelId);
      System.gc();
      break;
    case 35:
      this.playfield.loadMap(levelId);
      System.gc();
      break;
    // Clears tileMap before loadMap runs at step 35 and rebuilds the trap zones for the new
    // levelId.
    case 15:
      this.eventActive = false;
      this.playfield.tileMap = null;
      this.stageTime = 0;
      loadTriggers();
      GameCanvas.frameCount = 0;
      this.effects = null;
      this.effects = new Vector();
      animations.removeAllElements();
      System.gc();
      break;
    case 40:
      return true;
    // Falls into the empty cases below, so after its resets it also just advances loadStep.
    case 5:
      this.playfield.setOrigin(0, 0);
      this.autoScroll = false;
      this.flashActive = false;
      this.trapActive = false;
      Enemy.frameTable = new short[10][][];
      this.playfield.invert = false;
      gameWon = false;
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 6:
    case 7:
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 21:
    case 22:
    case 23:
    case 24:
    case 26:
    case 27:
    case 28:
    case 29:
    case 31:
    case 32:
    case 33:
    case 34:
    // Every step other than 40 ends here by advancing loadStep, including values with no case, so
    // a full load takes 41 calls, most of which do nothing.
    case 36: } this.loadStep += 1;
    return false;
  }

  /**
   * For each queued record, slot 3 picks the frame tables. rowOffsets, or rowOffsets2 when slot 4
   * is not 0, shift x, and colOffsets shift y. Slot 2 then moves one frame forward. Example: type
   * 4 from hurtPlayer with dir 1 draws frame 0 at x + 0, y + 13, or at x - 15 with dir 0.
   */
  public void drawAnimations(Graphics g) {
    if (integrityTag9 != Checksum.expected[9])
      return;
    for (int i = 0; i < animations.size(); i++) {
      int[] anim = (int[])animations.elementAt(i);
      short[][] rectTable = null;
      byte[] frameTable = null;
      short[] colOffsets = null; byte[] rowOffsets = null; byte[] rowOffsets2 = null;
      int sprite = -1; int rgb = 0;
      this.drawnThisFrame = false;
      switch (anim[3]) {
      case 0:
        rectTable = new short[][] { { 0, 0, 23, 24 }, { 23, 0, 34, 39 }, { 57, 0, 36, 35 } };

        frameTable = new byte[] { 0, 1, 2 };
        rowOffsets = new byte[] { -11, -17, -17 };
        rowOffsets2 = new byte[] { -12, -17, -19 };
        colOffsets = new short[] { 12, 15, 17 };
        sprite = 45;
        rgb = 41;
        break;
      case 1:
        rectTable = new short[][] { { 0, 0, 13, 11 }, { 13, 0, 18, 16 }, { 31, 3, 13, 12 } };

        frameTable = new byte[] { 0, 1, 2 };
        rowOffsets = new byte[] { 0, 1, 5 };
        colOffsets = new short[] { 0, -1, -4 };
        rowOffsets2 = new byte[] { -13, -19, -18 };
        sprite = 39;
        rgb = 30;
        break;
      case 3:
        rectTable = new short[][] { { 0, 0, 66, 8 }, { 0, 8, 66, 15 }, { 0, 23, 66, 11 }, { 0, 34, 66, 53 }, { 0, 87, 66, 33 } };

        frameTable = new byte[] { 0, 1, 2, 3, 4 };
        rowOffsets = new byte[] { -33, -33, -33, -33, -33 };
        colOffsets = new short[] { 2, 7, 0, 0, -23 };
        sprite = 33;
        rgb = 51;
        break;
      case 4:
        rectTable = new short[][] { { 0, 0, 15, 26 }, { 19, 0, 21, 32 }, { 0, 32, 39, 50 } };

        frameTable = new byte[] { 0, 1, 2 };
        rowOffsets = new byte[] { -15, -21, -39 };
        rowOffsets2 = new byte[] { 0, 0, 0 };
        colOffsets = new short[] { 13, 16, 25 };
        sprite = 14;
        rgb = 41;
        break;
      case 5:
        rectTable = new short[][] { { 0, 0, 29, 20 }, { 0, 20, 28, 15 }, { 30, 2, 27, 18 }, { 29, 20, 26, 18 } };

        frameTable = new byte[] { 0, 1, 2, 3 };
        rowOffsets = new byte[] { 0, 0, 2, 2 };
        colOffsets = new short[] { 0, -6, -8, -11 };
        sprite = 1;
        rgb = 50;
        break;
      case 6:
        rectTable = new short[][] { { 0, 0, 22, 19 }, { 23, 0, 22, 18 }, { 46, 0, 14, 12 }, { 46, 12, 9, 9 } };

        // Frames 0 and 1 appear twice in frameTable, so each shows for two calls and the animation
        // lasts six.
        frameTable = new byte[] { 0, 0, 1, 1, 2, 3 };
        rowOffsets = new byte[] { 18, 18, -20, -20, -20, -20 };
        rowOffsets2 = new byte[] { -16, -16, 22, 22, 30, 35 };
        colOffsets = new short[] { 0, 0, -4, -4, -4, -4 };
        sprite = 20;
        rgb = 41;
        break;
      case 7:
        rectTable = new short[][] { { 0, 0, 36, 36 }, { 36, 0, 37, 36 }, { 73, 0, 29, 28 }, { 102, 0, 20, 20 }, { 102, 20, 8, 8 } };

        frameTable = new byte[] { 0, 1, 2, 3, 4 };
        rowOffsets = new byte[] { -18, -18, -15, -10, -4 };
        colOffsets = new short[] { 18, 18, 15, 10, 4 };
        sprite = 81;
        rgb = 51;
        break;
      case 8:
        rectTable = new short[][] { { 0, 0, 22, 21 }, { 22, 0, 19, 18 }, { 41, 0, 16, 16 } };

        frameTable = new byte[] { 0, 1, 2, 2, 2, 2, 2 };
        colOffsets = new short[] { 0, 0, 0, 2, -2, 2, -2 };
        rowOffsets = new byte[] { 0, -11, -26, -26, -26, -26, -26 };
        rowOffsets2 = new byte[] { 0, -15, -22, -22, -22, -22, -22 };
        sprite = 2;
        rgb = 41;
        // Type 8 draws through drawSparkle instead, passing rowOffsets as the x shift and
        // colOffsets as the y shift, and sets drawnThisFrame to skip the shared draw below.
        drawSparkle(anim[0] + rowOffsets[anim[2]], anim[1] + colOffsets[anim[2]], frameTable[anim[2]], rgb);
        this.drawnThisFrame = true;
      case 2:
      }

      if (!this.drawnThisFrame)
        SpriteRenderer.drawSprite(sprite, anim[0] + (anim[4] == 0 ? rowOffsets[anim[2]] : rowOffsets2[anim[2]]), anim[1] + colOffsets[anim[2]], rectTable[frameTable[anim[2]]], 32 | 0x4, (byte)anim[4], rgb);
      anim[2] += 1;
      // Removing the record and stepping i back keeps the loop from skipping the record that moves
      // into its place.
      if (anim[2] >= frameTable.length) {
        animations.removeElementAt(i);
        i--;
      }
    }
  }

  /**
   * Picks a table by frame i, then draws one sprite per five-byte group. With i = 1 the first
   * group draws frameRects[2] at x + 32, y - 2.
   */
  public void drawSparkle(int x, int y, int i, int depth) {
    if (integrityTag12 != Checksum.expected[12])
      return;
    byte[] table = null;
    switch (i) {
    case 0:
      table = new byte[] { 0, 0, 0, 0, 0 };

      break;
    case 1:
      table = new byte[] { 2, 32, -2, 0, 0, 2, 28, -2, 4, 0, 1, 18, -1, 11, 0, 1, 12, -1, 17, 0, 0, 0, 0, 26, 0 };

      break;
    case 2:
      table = new byte[] { 2, 54, -2, 0, 0, 2, 42, -2, 12, 0, 1, 26, -1, 25, 0, 1, 13, -1, 38, 0, 0, 0, 0, 48, 0 };
    }

    // Each group of five: frame index, x offset, y offset, two unused
    for (int k = 0; k < table.length; k += 5)
      SpriteRenderer.drawSprite(2, x + table[(k + 1)], y + table[(k + 2)], this.frameRects[table[k]], 36, (byte)0, depth);
  }

  // Record layout: { x, y, current frame, animation type, direction }
  public static void queueAnimation(int x, int y, int type, int dir)
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    animations.addElement(new int[] { x, y, 0, type, dir });
  }

  /**
   * facing true stores -1 in slot 3, which drawEffects uses to mirror type 35. Slot 8 is the age
   * that updateEffects raises for type 82.
   */
  public void addEffect(int x, int y, int type, boolean facing, int speedX, int speedY, int driftTicks, int homingTicks, int age, int extra)
  {
    if (integrityTag10 != Checksum.expected[10])
      return;
    int[] p = new int[10];
    p[0] = x;
    p[1] = y;
    p[2] = type;
    p[3] = (facing ? -1 : 1);
    p[4] = speedX;
    p[5] = speedY;
    p[6] = driftTicks;
    p[7] = homingTicks;
    p[8] = age;
    p[9] = extra;
    this.effects.addElement(p);
  }

  public void drawEffects() {
    if (integrityTag12 != Checksum.expected[12])
      return;
    // updateEffects runs first, so records removed this tick are not drawn and size is read after
    // those removals.
    updateEffects();
    int[] p = null;
    int size = this.effects.size();
    for (int i = 0; i < size; i++) {
      p = (int[])this.effects.elementAt(i);
      switch (p[2]) {
      case 35:
        SpriteRenderer.drawSprite(35, p[0], p[1] + 2, 36, (byte)(p[3] == -1 ? 1 : 0), 48);
        break;
      case 82:
        byte[] table = { 0, 0, 1, 1 };
        // Age modulo 4 through { 0, 0, 1, 1 } shows each bubble frame for two ticks: ages 0 and 1
        // use frame 0, ages 2 and 3 frame 1.
        SpriteRenderer.drawSprite(82, p[0] - 5, p[1] + 5, this.bubbleFrames[table[(p[8] % 4)]], 36, (byte)0, 50);
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81: }
    }
  }

  public void updateEffects() {
    if (integrityTag12 != Checksum.expected[12])
      return;
    for (int k = this.effects.size() - 1; k >= 0; k--) {
      int[] p = (int[])this.effects.elementAt(k);
      switch (p[2]) {
      case 35:
        p[0] += p[4];
        // A type 35 effect is dropped once its 30 px span is wholly past either edge of the view:
        // its left edge at or beyond the right edge, or its right edge at or before cameraX.
        if ((p[0] >= StageMap.cameraX + StageMap.viewWidth) || (p[0] + 30 <= StageMap.cameraX))
          this.effects.removeElementAt(k);
        break;
      case 82:
        // Drift upward first, then home in on the player
        if (p[8] <= p[6])
        {
          p[4] = 0;
          p[5] = -1;
        }
        else {
          int dx = this.players[0].posX + 12 - p[0];
          int dy = this.players[0].posY - 20 - p[1];
          // Speed per axis is the distance left divided by the homing ticks left, capped at 3 px
          // per tick since drift ended. With driftTicks 10, homingTicks 20, age 15 and dx 90, that
          // is 90 / 15 = 6 against a cap of 15, so 6. After the homing ticks run out the divisor
          // stays 1.
          p[4] = (Math.min((p[8] - p[6]) * 3, Math.abs(dx / Math.max(1, p[7] - (p[8] - p[6])))) * (dx >= 0 ? 1 : -1));

          p[5] = (Math.min((p[8] - p[6]) * 3, Math.abs(dy / Math.max(1, p[7] - (p[8] - p[6])))) * (dy >= 0 ? 1 : -1));
        }

        p[0] += p[4];
        p[1] += p[5];
        p[8]++;
      }
    }
  }

  /**
   * Even step from from to to over frames, capped at maxSpeed: 0 to 100 over 5 frames gives 20,
   * cut to 12; frames must not be 0.
   */
  public int computeStep(int from, int to, int frames)
  {
    if (integrityTag10 != Checksum.expected[10])
      return 0;
    int dx = 0;
    dx = (to - from) / frames;
    if (dx > this.maxSpeed) dx = this.maxSpeed;
    if (dx < -this.maxSpeed) dx = -this.maxSpeed;
    return dx;
  }

  /**
   * Integer form of a / 2 - (y1 - y0) / a; y0 300, y1 240, a 10 gives (100 + 120) / 20 = 11.
   * Division truncates toward zero, and a must not be 0.
   */
  public int jumpVelocity(int y0, int y1, int a)
  {
    if (integrityTag13 != Checksum.expected[13])
      return 0;
    return (a * a - (y1 - y0) * 2) / (2 * a);
  }

  /**
   * Returns 11 when a tenth of the distance is below maxSpeed, else distance / maxSpeed + 1. A gap
   * of 100 gives 11, and a gap of 240 gives 240 / 12 + 1 = 21.
   */
  public int computeDelay(int p1, int p2)
  {
    if (integrityTag10 != Checksum.expected[10])
      return 0;
    int s = 0;
    if (Math.abs((p2 - p1) / 10) < this.maxSpeed) s = 11; else
      s = Math.abs(p2 - p1) / this.maxSpeed + 1;
    return s;
  }

  /**
   * Resource layout is one big-endian short count followed by four shorts per row. An IOException
   * is printed and any other exception is swallowed; either way the table as far as it was filled
   * is returned.
   */
  public short[][] readRectTable(String file)
  {
    if (integrityTag11 != Checksum.expected[11])
      return null;
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
    short[][] t = null;
    int i = 0;
    try {
      short len = dis.readShort();
      t = new short[len][4];
      for (i = 0; i < len; i++) {
        t[i][0] = dis.readShort();
        t[i][1] = dis.readShort();
        t[i][2] = dis.readShort();
        t[i][3] = dis.readShort();
      }
      dis.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (Exception e)
    {
    }
    return t;
  }

  /**
   * Layout is a count byte, then for each row a byte n followed by 5 * n bytes, so a row header of
   * 2 reads 10 bytes. Counts are signed bytes, so at most 127 rows and 127 groups.
   */
  public byte[][] readByteTable(String file)
  {
    if (integrityTag10 != Checksum.expected[10])
      return null;
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
    byte[][] t = null;
    try {
      byte len = dis.readByte();
      t = new byte[len][];
      for (int i = 0; i < len; i++) {
        int b = dis.readByte() * 5;
        t[i] = new byte[b];
        for (int j = 0; j < b; j++) {
          t[i][j] = dis.readByte();
        }
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return t;
  }

  /**
   * Layout is a short row count, then for each row a short length followed by that many shorts; on
   * any exception the stack trace is printed and the partial table is returned.
   */
  public short[][] readShortTable(String file)
  {
    if (integrityTag9 != Checksum.expected[9])
      return null;
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
    short[][] t = null;
    try {
      short len = dis.readShort();
      t = new short[len][];
      for (int i = 0; i < len; i++) {
        short b = dis.readShort();
        t[i] = new short[b];
        for (int j = 0; j < b; j++) {
          t[i][j] = dis.readShort();
        }
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return t;
  }
}
