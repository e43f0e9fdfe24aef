/**
 * Drives and draws enemies of eight types, selected by type from 0 to 7. loadConfig copies one
 * enemy's position, spawn point, speed and health from a config array and builds that type's
 * sprite rectangles in the static frameTable and its part layouts in one stateData array, so it
 * must run before update, setHitbox or run. Each update tick advances a per-type state machine:
 * count walks through the current state's frame sequence in data, frameIndex takes the chosen
 * frame, and moveBy moves the body against the tiles. setHitbox turns state and frame into an
 * attack rectangle. run then draws frameIndex through drawFrames and the per-type x offset tables.
 * All instances share the static game world, and every method except the constructor first
 * compares its gate key to Checksum.checks.
 */
public final class Enemy extends OpCode
{
	/**
	 * Shared by every Enemy. Only the first constructor call that finds it null assigns it, so
	 * later constructor arguments are ignored.
	 */
	static GameWorld game;

	/**
	 * Tile edge used by moveBy to snap the body to tile boundaries and to clamp posX to the map
	 * width.
	 */
	byte tileSize = 16;

	/**
	 * Chosen by update from the current sequence. For type 0 it indexes frameTable directly. For
	 * types 1 to 7 it picks the stateData row drawn by drawFrames and the column of the x offset
	 * tables used by run and setHitbox.
	 */
	int frameIndex;
	byte type;
	byte speed;
	/**
	 * Written by setState and read by restoreState. Only one earlier state is kept, because each
	 * setState call overwrites it.
	 */
	byte savedState;
	/**
	 * Set to 1 by loadConfig.
	 */
	byte loadedFlag;
	/**
	 * Health as loaded, kept so reset can restore it. Type 1 also reads it in state 25 to decide
	 * whether to get up into the charge.
	 */
	int spawnHealth;
	int savedCount;
	byte flags;
	boolean alive;
	/**
	 * Cleared by loadConfig.
	 */
	public int hitCount;
	/**
	 * Length in ticks of the lying-down state 24. It starts at 20 and is set to 10 + randomInt(20)
	 * when a knockback ends.
	 */
	public int actionTimer;

	/**
	 * update and tryAttack mostly use raw numbers rather than these names. tryAttack enters 4 as
	 * the attack, a knockback that ends with health at or below zero settles in 3, and moveBy
	 * enters 7 on a head bump. update also uses 23 (thrown back), 24 (lying), 25 (getting up), 26
	 * (waiting for the player to come near) and 28 (shot).
	 */
	public static final byte STATE_STAND 	= 0;
	public static final byte STATE_WALK 	= 1;
	public static final byte STATE_ATTACK 	= 2;
	public static final byte STATE_HURT 	= 3;
	public static final byte STATE_JUMP 	= 4;
	public static final byte STATE_FALL 	= 5;
	public static final byte STATE_DEAD 	= 6;
	public static final byte STATE_RESET 	= 7;

	/**
	 * Attack rectangle written by setHitbox. A value of -1 in all four fields means no rectangle
	 * is active this frame.
	 */
	int hitOffsetX;
	int hitOffsetY;
	int hitWidth;
	int hitHeight;

	/**
	 * Static, one row per type, so every enemy of a type shares the row built by the latest
	 * loadConfig for that type. Each entry holds four values and is passed to
	 * SpriteRenderer.drawSprite as the sprite rectangle. stateData parts refer to entries by
	 * index.
	 */
	static short[][][] frameTable = new short[10][][];

	/**
	 * Part layouts for types 1 to 7, one row per frameIndex, read by drawFrames five bytes per
	 * part. Only the array matching this instance's type is filled.
	 */
	byte[][] stateData1;
	byte[][] stateData2;
	byte[][] stateData3;
	byte[][] stateData4;
	byte[][] stateData5;
	byte[][] stateData6;
	byte[][] stateData7;


	/**
	 * Scratch value for type 6 state 0, the horizontal centre compared against spawnX.
	 */
	int centerX;
	int prevX;
	int prevY;
	int jumpVelocity;

	/**
	 * Counted down by one each update tick. tryAttack and canEngage refuse to act while it is
	 * non-zero. It is set to 10 + randomInt(20) when an attack starts and to 24 after a type 2
	 * shot.
	 */
	byte cooldown;

	/**
	 * Anchor for type 0 wandering and type 6 patrol turns, and the position restored by reset.
	 */
	int spawnX;
	int spawnY;
	boolean spawnFacing;

	byte unusedByte1;
	byte unusedByte2;

	public static byte startMode = 2;
	public static byte maxSpeed = 16;

	byte idleTicks = 0;


	/**
	 * Sign for the random offset around the spawn point that type 0 picks when it wanders, indexed
	 * by game.randomInt(5).
	 */
	final byte[] dirDeltas =  { -1, -1, -1, 1, 1, 1 };
	final byte[] dirSpeeds =  { 12, 8, 12, 12, 3, 3 };

	/**
	 * Per-tick movement for type 0. It is computed as the distance to a target divided by the
	 * length of the state that applies it, so the target is reached when that state's sequence
	 * ends.
	 */
	int velocityX;
	int velocityY;

	byte unusedByte3;

	byte unusedByte4 = 25;
	byte unusedByte5 = 10;

	/**
	 * Type 1 x offsets: row 1 when facing left, row 0 otherwise, one column per frameIndex (17
	 * columns, frames 0 to 16).
	 */
	byte[][] walkOffsetsX = { { -1, -2, -1, -2, 0, -3, -8, -16, -18, -10, -14, -2, -14, -10, -3, -16, -3 },
			/*X offsets*/{ -13, -9, -10, -16, -11, -15, -7, -14, -12, -10, -22, -27, -4, -19, -21, -9, -29 },
			{ 0, 0, 0, 0, 1, 0, 0, 0, 5, 3, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Type 2 x offsets for drawing: row 1 when facing left, row 0 otherwise, one column for each
	 * of frames 0 to 7.
	 */
	byte[][] attackOffsetsX = { { -1, -1, -1, -1, -1, -2, -16, -21 }, { -17, -18, -13, -13, -13, -8, -16, -14 },
			{ 0, 0, 0, 0, 0, 0, 0, 5 } };

	/**
	 * Type 3 x offsets for drawing: row 1 when facing left, row 0 otherwise, one column for each
	 * of frames 0 to 13. setHitbox uses fixed values for type 3 instead.
	 */
	byte[][] jumpOffsetsX = { { -9, -9, -9, -9, -16, -17, -11, -3, -17, -18, -20, -5, -5, -10 },
			{ -35, -35, -35, -35, -14, -17, -17, -14, -35, -35, -29, -81, -89, -34 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Used by type 4 both for drawing and for the hitbox margins. Row 0 is used when facing left.
	 */
	byte[][] hitOffsetsX = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8, -8, -25, -23, -6, 0 },
			{ 0, 0, 0, 0, 0, 0, -22, -26, 0, -5, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Type 5 offsets for both drawing and the hitbox margins, row 0 when facing left, one column
	 * for each of frames 0 to 10.
	 */
	byte[][] guardOffsetsX = { { 0, 0, 0, 0, 0, -5, -3, -17, -17, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, -23, -33 } };

	/**
	 * Type 7 offsets for both drawing and the hitbox margins, row 0 when facing left, one column
	 * for each of frames 0 to 18.
	 */
	byte[][] rangeOffsetsX = { { -13, 0, -15, -3, -15, -19, -38, -38, -15, -7, -31, -31, -33, -37, -37, -37, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -22, -10, -13, -27, -40 } };

	/**
	 * Extra single sprites drawn by drawLayer for type 1. Each row is {x facing right, x facing
	 * left, y} for sprites 30, 31 and 32 in that order.
	 */
	byte[][] projectileOffsets = { { 1, -28, -30 }, { 7, -35, -13 }, { -10, -39, -5 } };

	/**
	 * Last argument of every drawSprite call made by run. It is recomputed on each run call before
	 * anything is drawn.
	 */
	byte drawDepth = 38;

	// integrity keys: each method does nothing unless its key matches Checksum.checks
	public static int gate0 = 39975;
	public static int gate1 = 55478;
	public static int gate2 = 28342;
	public static int gate3 = 42649;
	public static int gate4 = 39495;
	public static int gate5 = 47044;
	public static int gate6 = 63253;
	public static int gate7 = 24143;

	/**
	 * Only the shared world is set here. Fields and tables stay empty until loadConfig.
	 */
	public Enemy(GameWorld world)
	{
		if (game == null)
		{
			game = world;
		}
	}

	/**
	 * config needs at least 10 entries. Type, state and speed are narrowed to byte, and config[9]
	 * seeds both health and spawnHealth. State is set directly, so count keeps its previous value.
	 */
	public void loadConfig(short[] config){
		if(gate3 != Checksum.checks[3]) return;
		posX = config[0];
		posY = config[1];
		type = (byte)config[2];
		state = (byte)config[3];
		facingLeft = (config[4] == 1);
		spawnX = config[5];
		spawnY = config[6];
		spawnFacing = (config[7] == 1);
		speed = (byte)config[8];
		spawnHealth = health = config[9];
		loadedFlag = 1;
		// Gives state 24 a length even before the first knockback sets one.
		actionTimer = 20;
		hitCount = 0;
		// For a type outside 0 to 7 no case matches, so no sprite is loaded and width, height and
		// the frameTable row keep their earlier values.
		switch (type)
		{
			case 0:
			{
				// Sprite 9 is the sheet that run draws type 0 from.
				SpriteRenderer.loadSprite(9);
				// Four rectangles, matching the frames 0 to 3 that type 0's sequences in update
				// use.
				frameTable[type] = new short[][] { { 0, 0, 9, 12 }, { 10, 0, 13, 12 } ,{ 22, 0, 13, 12 }, { 35, 0, 13, 12 } };
				width = 12;
				height = 12;
				break;
			}
			case 1:
			{
				// Type 1 draws its body from sprite 29 and extra layers from sprites 30 to 32 in
				// run.
				SpriteRenderer.loadSprite(29);
				SpriteRenderer.loadSprite(33);
				frameTable[type] = new short[][] {{0, 0, 10, 13}, {0, 13, 13, 11}, {13, 0, 12, 23}, {26, 0, 10, 23}, {37, 0, 10, 23}, {48, 0, 11, 23}, {59, 0, 10, 23}, {70, 0, 15, 20}, {85, 0, 14, 21}, {99, 0, 15, 21}, {115, 0, 21, 21}, {136, 0, 18, 20}, {155, 0, 16, 19}, {172, 0, 19, 17}, {0, 25, 25, 24}, {26, 24, 23, 26}, {51, 24, 24, 25}, {76, 22, 24, 25}, {101, 21, 23, 26}, {125, 22, 23, 26}, {149, 21, 18, 14}, {168, 19, 13, 21}, {150, 35, 12, 21}, {163, 43, 14, 10}, {1, 51, 27, 23}, {28, 51, 29, 23}, {57, 51, 22, 23}, {80, 51, 23, 23}, {104, 51, 26, 23}, {131, 57, 42, 16}, {0, 75, 28, 23}, {29, 76, 30, 21}, {60, 75, 30, 23}, {91, 75, 30, 23}, {122, 76, 30, 21}, {0, 98, 37, 28}, {38, 99, 30, 22}, {69, 99, 31, 23}, {100, 98, 54, 26}, {0, 126, 44, 35}, {44, 122, 54, 39}, {154, 74, 10, 28}, {165, 74, 10, 28}, {98, 124, 28, 10}, {98, 135, 28, 10}, {127, 124, 28, 10}, {127, 135, 28, 10}, {155, 102, 23, 23}, {156, 127, 17, 28}, {99, 146, 28, 17}, {129, 145, 23, 23}};
				// 17 rows, frames 0 to 16, matching the 17 columns of walkOffsetsX. A five-byte
				// row such as {40, 0, 0, 0, 0} draws the single rectangle 40 at the base point.
				stateData1 = new byte[][] { { 46, 10, -19, 0, 0, 24, 0, 0, 11, 0, 14, 2, -25, 11, 0, 0, 15, -42, 13, 0, 45, 1, -21, 9, 0, 2, 0, -23, 26, 0 }
						, { 46, 7, -15, 0, 0, 25, 0, 0, 6, 0, 14, 3, -22, 7, 0, 0, 16, -39, 9, 0, 45, 6, -18, 1, 0, 3, 5, -20, 20, 0 }
						, { 46, 7, -19, 0, 0, 26, 4, 0, 9, 0, 14, 2, -21, 8, 0, 0, 15, -38, 10, 0, 45, 0, -17, 7, 0, 4, 0, -19, 25, 0 }
						, {	46, 14, -16, 0, 0, 27, 4, 0, 15, 0, 14, 3, -22, 14, 0, 0, 16, -39, 16, 0, 45, 0, -18, 14, 0, 5, 1, -20, 30, 0 }
						, { 46, 7, -15, 0, 0, 28, 2, 0, 7, 0, 14, 1, -22, 9, 0, 0, 14, -39, 11, 0, 45, 0, -18, 7, 0, 4, 0, -20, 25, 0 }
						, { 30, 0, 0, 14, 0, 46, 14, -26, 0, 0, 15, 5, -19, 14, 0, 0, 17, -39, 15, 0, 47, 7, -19, 12, 0, 7, 1, -23, 26, 0 }
						, { 30, 4, 0, 7, 0, 46, 11, -20, 0, 0, 14, 5, -21, 9, 0, 1, 14, -41, 12, 0, 49, 2, -19, 9, 0, 8, 0, -21, 25, 0 }
						, { 40, 0, 0, 0, 0 }, { 38, 0, 0, 0, 0 }, { 39, 0, 0, 0, 0 }
						, { 37, 11, 0, 18, 0, 46, 32, -35, 0, 0, 43, 0, -50, 32, 0, 23, 31, -36, 15, 0, 19, 14, -21, 23, 0, 0, 25, -42, 25, 0, 9, 15, -38, 30, 0 }
						, { 44, 11, -15, 14, 1, 36, 0, 0, 23, 0, 18, 7, -20, 23, 0, 0, 21, -40, 22, 0, 43, 25, -23, 0, 1, 10, 15, -25, 17, 0 }
						, { 37, 11, 0, 0, 0, 44, 12, -53, 2, 0, 22, 29, -40, 1, 0, 19, 14, -21, 5, 0, 0, 25, -42, 7, 0, 45, 0, -25, 14, 0, 12, 4, -27, 22, 0 }
						, { 36, 8, 0, 15, 0, 48, 0, -10, 36, 0, 48, 36, -9, 0, 0, 21, 32, -23, 8, 0, 15, 14, -19, 16, 0, 0, 26, -38, 17, 0, 13, 2, -28, 32, 0 }
						, { 33, 0, 0, 18, 0, 19, 2, -21, 23, 0, 0, 13, -42, 25, 0, 23, 19, -37, 15, 0, 46, 20, -36, 0, 0, 45, 10, -33, 10, 0, 20, 4, -34, 26, 0 }
						, { 35, 12, 0, 0, 0, 44, 11, -58, 10, 0, 43, 0, -56, 21, 0, 22, 27, -45, 10, 0, 19, 11, -24, 15, 0, 0, 22, -45, 17, 0, 9, 13, -44, 21, 0 }
						, { 29, 0, 0, 14, 0, 18, 12, -12, 21, 0, 21, 30, -16, 13, 0, 50, 33, -3, 0, 0, 50, 27, -1, 6, 0, 11, 18, -16, 20, 0, 0, 27, -31, 19, 0 } };
				// Body box that moveBy tests against tiles. posX is the left edge and posY the
				// bottom, so the top is posY - height.
				width = 24;
				height = 50;
				break;
			}
			case 2:
			{
				width = 24;
				height = 55;
				SpriteRenderer.loadSprite(34);
				// 18 rectangles for sprite 34. The 8 rows of stateData2 below cover frames 0 to 7,
				// as do the 8 columns of attackOffsetsX.
				frameTable[type] = new short[][] { { 0, 0, 29, 25 }, { 29, 0, 20, 26 }, { 50, 0, 20, 26 }, { 71, 0, 34, 36 }, { 0, 26, 56, 42 }, { 56, 36, 59, 30 }, { 1, 68, 21, 43 }, { 24, 68, 12, 43 }, { 37, 68, 13, 43 }, { 51, 68, 12, 43 }, { 64, 68, 21, 27 }, { 85, 69, 25, 18 }, { 86, 87, 19, 14 }, { 63, 97, 16, 14 }, { 79, 101, 16, 10 }, { 95, 105, 17, 6 }, { 0, 111, 27, 4 }, { 30, 111, 29, 4 } };
				stateData2 = new byte[][] { { 0, 2, -18, 11, 0, 11, 0, 0, 17, 0, 12, 11, -39, 12, 0, 10, 21, -20, 0, 0 }
				, { 11, 0, 0, 18, 0, 1, 5, -18, 18, 0, 12, 5, -41, 19, 0, 15, 22, -38, 4, 0, 14, 0, -34, 27, 0, 6, 16, -20, 6, 0, 16, 16, -40, 0, 0 }
				, { 11, 0, 0, 13, 0, 2, 5, -18, 13, 0, 12, 4, -41, 15, 0, 15, 21, -38, 0, 0, 13, 0, -34, 22, 0, 7, 24, -20, 2, 0 }
				, { 11, 0, 0, 13, 0, 2, 5, -18, 13, 0, 12, 4, -41, 15, 0, 15, 21, -38, 0, 0, 13, 0, -34, 22, 0, 8, 23, -20, 2, 0 }
				, { 11, 0, 0, 13, 0, 2, 5, -18, 13, 0, 12, 4, -41, 15, 0, 15, 21, -38, 0, 0, 13, 0, -34, 22, 0, 9, 24, -20, 2, 0 }
				, { 11, 1, 0, 8, 0, 3, 0, -18, 0, 0, 9, 20, -11, 2, 0 }
				, { 4, 0, 0, 0, 0 }, { 5, 0, 0, 0, 0 } };
				break;
			}
			case 3:
			{
				width = 24;
				height = 55;
				SpriteRenderer.loadSprite(36);
				// 32 rectangles for sprite 36, indexed by the first byte of each stateData3 part.
				frameTable[type] = new short[][] { { 0, 0, 31, 31 },
						{ 31, 0, 19, 12 },
						{ 31, 12, 12, 8 },
						{ 31, 20, 10, 7 },
						{ 50, 0, 31, 30 },
						{ 81, 0, 26, 27 },
						{ 107, 0, 15, 28 },
						{ 122, 0, 19, 28 },
						{ 0, 52, 54, 28 },
						{ 0, 31, 58, 21 },
						{ 58, 30, 28, 22 },
						{ 54, 52, 27, 22 },
						{ 86, 28, 34, 48 },
						{ 120, 28, 35, 51 },
						{ 141, 0, 26, 22 },
						{ 167, 0, 23, 12 },
						{ 167, 12, 26, 18 },
						{ 155, 22, 9, 14 },
						{ 155, 36, 7, 9 },
						{ 164, 30, 28, 11 },
						{ 164, 41, 14, 4 },
						{ 155, 45, 39, 19 },
						{ 155, 64, 38, 13 },
						{ 54, 77, 49, 3 },
						{ 0, 80, 44, 29 },
						{ 44, 80, 32, 21 },
						{ 44, 101, 42, 9 },
						{ 86, 80, 35, 18 },
						{ 86, 100, 36, 8 },
						{ 122, 79, 47, 21 },
						{ 122, 101, 37, 9 },
						{ 169, 80, 20, 28 } };

				// 14 rows for frames 0 to 13, the same count as the columns of jumpOffsetsX.
				stateData3 = new byte[][] { { 0, 6, -23, 31, 0, 3, 0, -18, 58, 0, 2, 37, -34, 19, 0, 1, 49, -40, 0, 0, 4, 7, 0, 30, 0 }
				, { 5, 9, 0, 33, 0, 3, 0, -16, 58, 0, 2, 37, -32, 19, 0, 1, 49, -38, 0, 0, 0, 6, -21, 31, 0 }
				, { 6, 14, 0, 39, 0, 2, 37, -33, 19, 0, 1, 49, -39, 0, 0, 0, 6, -22, 31, 0, 3, 0, -17, 58, 0 }
				, { 7, 12, 0, 37, 0, 1, 49, -38, 0, 0, 0, 6, -21, 31, 0, 3, 0, -16, 58, 0, 2, 37, -32, 19, 0 }
				, { 8, 0, 0, 0, 0 }, { 9, 0, 0, 0, 0 }
				, { 14, 0, -12, 26, 0, 15, 3, 0, 26, 0, 16, 26, 0, 0, 0 }
				, { 10, 3, -22, 10, 0, 11, 0, 0, 14, 0, 18, 27, -28, 7, 0, 17, 32, -37, 0, 0 }
				, { 12, 14, 0, 28, 0, 20, 0, -22, 62, 0, 19, 48, -25, 0, 0 }
				, { 13, 14, 0, 28, 0, 19, 49, -28, 0, 0, 20, 0, -25, 63, 0 }
				, { 27, 12, -29, 26, 0, 28, 0, -21, 37, 0, 29, 11, 0, 15, 0, 30, 36, -24, 0, 0 }
				, { 24, 0, 0, 66, 0, 25, 19, -27, 59, 0, 26, 51, -25, 17, 0, 23, 61, -28, 0, 0 }
				, { 24, 0, 0, 74, 0, 21, 20, -29, 59, 0, 22, 59, -36, 21, 0, 23, 69, -42, 0, 0 }
				, { 31, 14, 0, 34, 0, 0, 6, -21, 31, 0, 3, 0, -16, 58, 0, 2, 37, -32, 19, 0, 1, 49, -38, 0, 0 } };
				break;
			}
			case 4:
			{
				width = 30;
				height = 53;
				SpriteRenderer.loadSprite(37);
				// 29 rectangles for sprite 37. The 16 rows of stateData4 cover frames 0 to 15, as
				// do the 16 columns of hitOffsetsX.
				frameTable[type] = new short[][] { { 0, 0, 17, 25 }, { 17, 3, 8, 22 }, { 25, 0, 26, 18 }, { 51, 0, 27, 19 }, { 78, 0, 22, 19 }, { 100, 0, 24, 19 }, { 124, 0, 25, 19 }, { 0, 25, 14, 13 }, { 14, 25, 11, 12 }, { 0, 38, 13, 14 }, { 25, 19, 10, 22 }, { 35, 19, 9, 22 }, { 44, 19, 12, 23 }, { 56, 19, 10, 23 }, { 66, 19, 11, 19 }, { 77, 19, 27, 21 }, { 104, 19, 26, 17 }, { 130, 19, 16, 13 }, { 1, 52, 13, 19 }, { 14, 42, 44, 33 }, { 58, 42, 46, 23 }, { 104, 38, 36, 27 }, { 58, 65, 11, 14 }, { 121, 66, 28, 20 }, { 0, 71, 19, 23 }, { 19, 75, 20, 21 }, { 40, 76, 27, 18 }, { 69, 65, 28, 15 }, { 97, 65, 24, 27 } };
				stateData4 = new byte[][] { { 0, 5, -18, 8, 0, 1, 22, -18, 0, 0, 2, 0, 0, 4, 0, 7, 10, -40, 6, 0, 11, 2, -19, 19, 0 }
				, { 3, 0, 0, 3, 0, 0, 5, -18, 8, 0, 7, 10, -40, 6, 0, 1, 22, -18, 0, 0, 10, 4, -19, 16, 0 }
				, { 0, 5, -19, 8, 0, 7, 10, -41, 6, 0, 1, 22, -19, 0, 0, 4, 0, 0, 8, 0, 11, 2, -20, 19, 0 }
				, { 0, 5, -18, 8, 0, 7, 10, -40, 6, 0, 1, 22, -18, 0, 0, 5, 0, 0, 6, 0, 12, 0, -19, 18, 0 }
				, { 0, 6, -19, 8, 0, 7, 11, -41, 6, 0, 1, 23, -19, 0, 0, 6, 0, 0, 6, 0, 13, 3, -19, 18, 0 }
				, { 0, 5, -17, 8, 0, 1, 22, -17, 0, 0, 2, 0, 0, 4, 0, 14, 1, -22, 18, 0, 8, 14, -35, 5, 0 }
				, { 19, 8, 0, 0, 0, 9, 0, -12, 39, 0 }
				, { 20, 10, 0, 0, 0, 9, 0, -6, 43, 0 }
				, { 16, 0, 0, 5, 0, 0, 6, -16, 8, 0, 1, 23, -16, 0, 0, 7, 13, -36, 4, 0, 14, 2, -21, 18, 0 }
				, { 21, 0, 0, 0, 0, 7, 5, -24, 17, 0 }
				, { 0, 5, -18, 17, 0, 11, 1, -19, 29, 0, 2, 0, 0, 13, 0, 17, 22, -27, 1, 0, 18, 26, -8, 0, 0, 7, 10, -40, 15, 0 }
				, { 0, 5, -18, 17, 0, 11, 1, -19, 29, 0, 2, 0, 0, 13, 0, 7, 10, -40, 15, 0, 17, 22, -35, 1, 2, 18, 26, -48, 0, 2 }
				, { 23, 0, 0, 28, 0, 7, 16, -40, 26, 0, 22, 26, -24, 19, 0, 28, 32, -16, 0, 0, 27, 26, -43, 2, 0, 26, 20, -58, 9, 0, 0, 11, -18, 28, 0, 11, 7, -19, 40, 0 }
				, { 23, 0, 0, 26, 0, 7, 16, -40, 24, 0, 22, 26, -24, 17, 0, 25, 34, -18, 0, 0, 24, 33, -39, 2, 0, 0, 11, -18, 26, 0, 11, 7, -19, 38, 0 }
				, { 23, 0, 0, 9, 0, 7, 16, -40, 7, 0, 22, 26, -24, 0, 0, 0, 11, -18, 9, 0, 11, 7, -19, 21, 0 }
				, { 0, 5, -18, 8, 0, 14, 1, -22, 18, 0, 1, 22, -18, 0, 0, 2, 0, 0, 4, 0, 8, 14, -37, 5, 0 } };
				break;
			}
			case 5:
			{
				width = 29;
				height = 50;
				SpriteRenderer.loadSprite(96);
				frameTable[type] = new short[][] { { 0, 0, 25, 30 }, { 25, 0, 26, 29 }, { 51, 0, 16, 30 }, { 67, 0, 19, 29 }, { 86, 0, 25, 25 }, { 0, 30, 15, 26 }, { 15, 30, 13, 27 }, { 28, 30, 40, 27 }, { 0, 57, 63, 10 }, { 68, 30, 27, 22 }, { 95, 25, 26, 19 }, { 111, 0, 10, 23 }, { 95, 44, 15, 12 }, { 97, 57, 13, 17 }, { 63, 63, 16, 15 }, { 110, 58, 11, 26 }, { 68, 78, 7, 10 }, { 95, 78, 12, 11 }, { 95, 75, 15, 3 }, { 0, 67, 13, 24 }, { 13, 66, 43, 25 }, { 56, 78, 11, 13 }, { 79, 52, 15, 15 }, { 79, 68, 15, 15 }, { 68, 52, 11, 11 }, { 110, 44, 11, 14 }, { 81, 88, 2, 3 }, { 87, 89, 4, 2 }, { 113, 89, 1, 1 }, { 114, 89, 1, 1 }, { 115, 89, 1, 1 }, { 13, 67, 43, 24 } };
				// 11 rows for frames 0 to 10, the same count as the columns of guardOffsetsX.
				stateData5 = new byte[][] { { 0, 0, 0, 4, 0, 9, 2, -21, 0, 0, 24, 12, -40, 6, 0 }
				, { 9, 2, -20, 0, 0, 24, 12, -39, 6, 0, 1, 0, 0, 3, 0 }
				, { 9, 0, -21, 0, 0, 24, 10, -40, 6, 0, 2, 4, 0, 7, 0 }
				, { 9, 0, -20, 0, 0, 24, 10, -39, 6, 0, 3, 2, 0, 6, 0 }
				, { 4, 0, 0, 2, 0, 10, 1, -24, 0, 0, 24, 10, -40, 6, 0 }
				, { 5, 18, -17, 0, 0, 13, 15, 0, 5, 0, 12, 16, -43, 2, 0, 15, 7, -17, 15, 0, 23, 2, -54, 16, 0, 19, 0, -43, 20, 0, 21, 2, -30, 20, 0, 26, 14, -25, 17, 0 }
				, { 5, 16, -17, 0, 0, 13, 13, 0, 5, 0, 12, 14, -43, 2, 0, 15, 5, -17, 15, 0, 23, 0, -54, 16, 0 }
				, { 6, 20, -17, 12, 0, 11, 27, -2, 8, 0, 14, 11, -2, 18, 0, 16, 13, -28, 25, 0, 17, 33, -30, 0, 0, 22, 0, -14, 30, 0, 31, 2, 0, 0, 0, 24, 23, -41, 11, 0 }
				, { 6, 20, -15, 12, 0, 11, 27, 0, 8, 0, 14, 11, 0, 18, 0, 16, 13, -26, 25, 0, 17, 33, -28, 0, 0, 22, 0, -12, 30, 0, 24, 23, -39, 11, 0 }
				, { 7, 11, 0, 0, 0, 25, 0, -6, 40, 0 }
				, { 8, 0, 0, 0, 0, 18, 36, -10, 12, 0 } };

				break;
			}
			case 6:
			{
				width = 30;
				height = 53;
				SpriteRenderer.loadSprite(98);
				// Five layout rows for frames 0 to 4. Type 6 is drawn at posX with no x offset
				// table.
				frameTable[type] = new short[][] { { 0, 4, 20, 45 }, { 20, 3, 15, 40 }, { 35, 0, 16, 58 }, { 51, 0, 19, 58 }, { 0, 51, 35, 24 }, { 35, 58, 21, 19 }, { 56, 63, 2, 3 }, { 56, 70, 8, 7 }, { 64, 58, 6, 12 } };
				stateData6 = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 6, 0, 23, 0, 5, 21, -24, 2, 0, 6, 42, -35, 0, 0, 8, 0, -5, 38, 0 }, { 4, 8, -1, 0, 0, 7, 0, 0, 35, 0 }, { 2, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0 } };
				break;
			}
			case 7:
			{
				width = 16;
				height = 50;
				SpriteRenderer.loadSprite(96);
				frameTable[type] = new short[][] { { 0, 0, 13, 26 }, { 13, 0, 16, 26 }, { 29, 0, 23, 26 }, { 52, 0, 13, 26 }, { 65, 0, 17, 26 }, { 82, 0, 18, 26 }, { 100, 0, 12, 25 }, { 112, 0, 23, 26 }, { 0, 26, 15, 22 }, { 15, 27, 21, 21 }, { 36, 27, 24, 22 }, { 60, 26, 19, 22 }, { 79, 26, 33, 10 }, { 112, 26, 13, 15 }, { 0, 48, 21, 34 }, { 21, 48, 23, 34 }, { 80, 37, 29, 13 }, { 73, 50, 25, 9 }, { 73, 60, 24, 13 }, { 99, 51, 13, 18 }, { 112, 42, 12, 17 }, { 0, 82, 30, 16 }, { 30, 82, 31, 16 }, { 62, 82, 11, 17 }, { 73, 74, 31, 17 }, { 105, 70, 24, 15 }, { 0, 98, 14, 22 }, { 14, 98, 26, 12 }, { 98, 91, 14, 13 }, { 112, 86, 13, 16 }, { 126, 86, 9, 16 }, { 113, 62, 19, 8 }, { 82, 91, 15, 10 }, { 44, 50, 13, 9 }, { 58, 48, 10, 9 }, { 44, 60, 13, 17 }, { 58, 57, 15, 8 }, { 58, 65, 12, 6 }, { 41, 98, 13, 12 }, { 55, 99, 11, 10 }, { 1, 120, 15, 8 }, { 127, 26, 8, 15 }, { 124, 41, 11, 8 }, { 124, 50, 5, 4 }, { 124, 55, 3, 4 }, { 131, 49, 4, 13 }, { 129, 77, 5, 4 }, { 14, 111, 15, 12 }, { 30, 110, 10, 14 }, { 41, 110, 9, 18 }, { 70, 115, 6, 10 }, { 51, 111, 3, 4 }, { 54, 77, 7, 5 }, { 57, 71, 6, 6 }, { 63, 71, 6, 10 }, { 70, 71, 3, 5 }, { 133, 63, 2, 13 }, { 50, 120, 4, 8 }, { 73, 125, 6, 3 }, { 55, 109, 15, 18 }, { 70, 104, 37, 11 }, { 79, 115, 28, 13 }, { 107, 104, 28, 24 }, { 22, 127, 1, 1 }, { 23, 127, 1, 1 }, { 24, 127, 1, 1 }, { 25, 127, 1, 1 }, { 26, 127, 1, 1 }, { 27, 127, 1, 1 } };

				// 19 rows for frames 0 to 18, the same count as the columns of rangeOffsetsX.
				stateData7 = new byte[][] { { 0, 13, -15, 3, 0, 38, 10, -41, 6, 0, 25, 5, 0, 0, 0, 35, 0, -23, 16, 0, 56, 26, -19, 1, 0, 57, 9, -15, 16, 0 }
				,{ 39, 2, -43, 3, 0, 1, 0, -17, 0, 0, 20, 3, 0, 1, 0 }
				,{ 39, 5, -42, 15, 0, 2, 0, -16, 8, 0, 22, 0, 0,  0, 0 }
				,{ 39, 6, -43, 2, 0, 3, 6, -17, 0, 0, 23, 7, 0, 1, 0, 50, 0, -27, 13, 0 }
				,{ 39, 6, -43, 14, 0, 4, 4, -17, 10, 0, 66, 10, -43, 20, 0, 24, 0, 0, 0, 0, 44, 1, -25, 27, 0, 45, 0, -29, 27, 0, 65, 3, -18, 27, 0, 65, 3, -17, 27, 0 }
				,{ 5, 13, -16, 4, 0, 36, 9, -42, 11, 0, 49, 0, -30, 26, 0, 29, 7, 0, 15, 0, 30, 26, 0, 0, 0, 51, 2, -26, 30, 0 }
				,{ 39, 14, -38, 29, 0, 13, 9, -24, 32, 0, 31, 6, -16, 29, 0, 21, 0, 0, 24, 0, 37, 22, -27, 20, 0, 42, 34, -28, 9, 0, 43, 45, -32, 4, 0, 41, 46, -36, 0, 0, 62, 25, -34, 1, 0, 60, 10, -58, 7, 0 }
				,{ 39, 14, -38, 29, 0, 13, 9, -24, 32, 0, 31, 6, -16, 29, 0, 21, 0, 0, 24, 0, 37, 22, -27, 20, 0, 42, 34, -28, 9, 0, 43, 45, -32, 4, 0, 41, 46, -36, 0, 0 }
				,{ 6, 9, -24, 10, 0, 31, 6, -16, 6, 0, 21, 0, 0, 1, 0, 48, 21, -30, 0, 0, 47, 16, -44, 0, 0 }
				,{ 38, 3, -39, 7, 0, 7, 0, -13, 0, 0, 28, 9, 0, 0, 0 }
				,{ 8, 6, -22, 26, 0, 26, 7, 0, 26, 0, 27, 21, -24, 0, 0, 55, 21, -19, 23, 0, 34, 21, -33, 16, 0, 54, 0, -32, 41, 0 }
				,{ 8, 6, -22, 26, 0, 26, 7, 0, 26, 0, 55, 21, -19, 23, 0, 59, 32, -13, 0, 0, 27, 21, -24, 0, 0, 34, 21, -33, 16, 0, 54, 0, -32, 41, 0 }
				,{ 10, 0, 0, 25, 0, 33, 9, -21, 27, 0, 38, 0, -22, 36, 0, 65, 4, -21, 44, 0, 17, 24, -2, 0, 0, 65, 24, -11, 24, 0, 65, 25, -11, 23, 0 }
				,{ 10, 0, 0, 29, 0, 33, 9, -21, 31, 0, 38, 0, -22, 40, 0, 65, 4, -21, 48, 0, 17, 24, -2, 4, 0, 65, 24, -11, 28, 0, 65, 25, -11, 27, 0, 61, 25, -1, 0, 0 }
				,{ 10, 22, 0, 29, 0, 33, 31, -21, 31, 0, 38, 22, -22, 40, 0, 65, 26, -21, 48, 0, 17, 46, -2, 4, 0, 65, 46, -11, 28, 0, 65, 47, -11, 27, 0, 61, 47, -1, 0, 0, 14, 12, 0, 42, 0, 15, 0, 0, 52, 0, 58, 43, -2, 26, 0, 68, 56, -3, 18, 0, 68, 59, -2, 15, 0, 68, 58, -2, 16, 0 }
				,{ 10, 10, 0, 29, 0, 33, 19, -21, 31, 0, 38, 10, -22, 40, 0, 65, 14, -21, 48, 0, 17, 34, -2, 4, 0, 65, 34, -11, 28, 0, 65, 35, -11, 27, 0, 61, 35, -1, 0, 0, 14, 0, 0, 42, 0, 68, 44, -3, 18, 0, 68, 47, -2, 15, 0, 68, 46, -2, 16, 0 }
				,{ 9, 0, -18, 8, 0, 40, 7, -39, 7, 0, 19, 10, 0, 6, 0, 46, 5, -14, 19, 0, 53, 23, -2, 0, 0 }
				,{ 11, 0, -10, 24, 0, 32, 9, 0, 19, 0, 18, 19, -7, 0, 0, 52, 2, -5, 34, 0 }
				,{ 16, 33, 0, 0, 0, 12, 0, 0, 29, 0 } };
				break;
			}
		}
	}

	public void setHitbox()
	{
		if(gate7 != Checksum.checks[7]) return;
		// Cleared first, so any type, state or frame that sets nothing below leaves no active
		// hitbox.
		hitHeight = -1;
		hitWidth = -1;
		hitOffsetY = -1;
		hitOffsetX = -1;

		switch (type)
		{
			case 1:
			{
				// Counts 5 and 12 are the two ticks of type 1 state 4 on which update steps the
				// body 2 px forward. The 50-wide box then spans posX - 38 to posX + 12 when facing
				// left and posX + 12 to posX + 62 otherwise.
				if (state == STATE_JUMP && (count == 5 || count == 12))
				{
					hitOffsetX = facingLeft ? -38 : 12;
					hitOffsetY = -13;
					hitWidth = 50;
					hitHeight = 50;
				}

				// Type 1 state 5 is the charge. The box covers the body width of 24 from posX and
				// is 60 tall while charging.
				if(state == 5){
					hitOffsetX = 0;
					hitOffsetY = 0;
					hitWidth = 24;
					hitHeight = 60;
				}
				break;
			}
			case 3:
			{
				// Type 3 state 4 cycles frames 10, 11 and 12, so the box is active on its last two
				// frames. It reaches from posX - 82 to posX - 11 facing left, or from posX + 35 to
				// posX + 106 otherwise.
				if (state == STATE_JUMP && (frameIndex == 11 || frameIndex == 12))
				{
					hitOffsetX = facingLeft ? -82 : 35;
					hitOffsetY = -20;
					hitWidth = 71;
					hitHeight = 20;
				}
				break;
			}
			case 4:
			{
				if (state != STATE_JUMP && state != STATE_FALL) break;
				// Types 4, 5 and 7 use row 0 when facing left, the reverse of the walk/attack/jump
				// rows used for types 1 to 3 in run().
				hitOffsetX = hitOffsetsX[(facingLeft ? 0 : 1)][frameIndex];
				hitOffsetY = 0;
				// Hitbox width is the body width minus both margins, and the facing picks which
				// margin is the left offset. For type 4 at frameIndex 12 (margins -25 and 0):
				// width 30 - (-25) - 0 = 55, at x offset -25 when facing left and 0 otherwise.
				hitWidth = (width - hitOffsetsX[0][frameIndex] - hitOffsetsX[1][frameIndex]);
				hitHeight = height;
				break;
			}
			case 5:
			{
				// Same margin scheme as type 4. For type 5 at frameIndex 7 (margins -17 and 0) the
				// width is 29 + 17 = 46, at x offset -17 when facing left and 0 otherwise.
				if (state != STATE_JUMP && state != STATE_FALL) break;
				hitOffsetX = guardOffsetsX[(facingLeft ? 0 : 1)][frameIndex];
				hitOffsetY = 0;
				hitWidth = (width - guardOffsetsX[0][frameIndex] - guardOffsetsX[1][frameIndex]);
				hitHeight = height;
				break;
			}
			case 6:
			{
				// Frame 4 is the landing frame at the end of type 6's hop in state 1, so only the
				// landing hits, with the whole body as the box.
				if (state != STATE_WALK || frameIndex != 4) break;
				hitOffsetX = 0;
				hitOffsetY = 0;
				hitWidth = width;
				hitHeight = height;
				break;
			}
			case 7:
			{
				// For type 7 at frameIndex 6 (margins -38 and 0) the width is 16 + 38 = 54, at x
				// offset -38 when facing left and 0 otherwise.
				if (state != STATE_JUMP && state != STATE_FALL) break;
				hitOffsetX = rangeOffsetsX[(facingLeft ? 0 : 1)][frameIndex];
				hitOffsetY = 0;
				hitWidth = (width - rangeOffsetsX[0][frameIndex] - rangeOffsetsX[1][frameIndex]);
				hitHeight = height;
				break;
			}
		}
	}

	/**
	 * Resets count to 0, so the new state's sequence starts at its first entry. Calling it with
	 * the current state restarts that sequence, which the idle states use to loop. The old count
	 * and state go to savedCount and savedState for restoreState.
	 */
	public void setState(byte state)
	{
		if(gate2 != Checksum.checks[2]) return;
		savedCount = count;
		count = 0;
		savedState = this.state;
		this.state = state;
	}

	public void restoreState()
	{
		if(gate2 != Checksum.checks[2]) return;
		// Restores the saved count but does not save the current one, so two restores in a row
		// swap the state back while count keeps the same value. savedState ends up holding the
		// state just left.
		count = savedCount;
		// level serves as the temporary for the swap, so its earlier value is lost.
		level = state;
		state = savedState;
		savedState = level;
	}

	/**
	 * Only a head bump (state 7) ends here, by going back to standing with count 0. Any other
	 * state lands unchanged.
	 */
	public void resetOnLanding()
	{
		if(gate0 != Checksum.checks[0]) return;
		if (state == STATE_RESET) setState(STATE_STAND);
	}

	/**
	 * Moves horizontally first, then vertically using the new posX. A blocked move snaps the body
	 * against the tile edge instead of moving, and integer division does the snapping.
	 */
	public void moveBy(int dx, int dy)
	{
		if(gate0 != Checksum.checks[0]) return;
		StageMap playfield = game.playfield;

		if (dx > 0)
		{
			// Tests the leading edge at two heights, one pixel above the feet and one pixel below
			// the top, so a wall touching either end blocks the move.
			if (playfield.isPassableSidewaysAt(posX + width + dx, posY - 1) && playfield.isPassableSidewaysAt(posX + width + dx, posY - height + 1))
			{
				posX += dx;
			} else
			{
				// The right edge is snapped to the start of the blocking tile. For width 24, posX
				// 100 and dx 8: (132 / 16) * 16 - 24 = 104, so the right edge sits at 128.
				posX = ((posX + width + dx) / tileSize) * tileSize - width;
			}
		}
		if (dx < 0)
		{
			if (playfield.isPassableSidewaysAt(posX + dx, posY - 1) && playfield.isPassableSidewaysAt(posX + dx, posY - height + 1))
			{
				posX += dx;
			} else
			{
				// The left edge is snapped to the start of the tile after the blocking one. For
				// posX 20 and dx -6: (14 / 16) * 16 + 16 = 16.
				posX = ((posX + dx) / tileSize) * tileSize + tileSize;
			}
		}

		if (dy > 0)
		{
			// Floor probes sit 2 px inside each side, so standing over a gap wider than the body
			// minus 4 px lets it fall.
			if (playfield.isFloorAt(posX + 2, posY + dy) || playfield.isFloorAt(posX + width - 2, posY + dy))
			{
				// The bottom is snapped to the tile boundary at or above the target. For posY 90
				// and dy 6 it becomes (96 / 16) * 16 = 96.
				posY = ((posY + dy) / tileSize) * tileSize;
				resetOnLanding();
			} else
			{
				posY += dy;
			}

			// These slope probes use posY as already moved above, at the body's horizontal centre.
			// The new bottom follows the centre's x within the tile: for a probe y of 100 and
			// centre x 37 this branch gives 80 + 5 - 1 = 84 and the next gives 80 + 16 - 5 - 1 =
			// 90, so the two slopes run in opposite directions.
			if (playfield.isSolidOneAt(posX + width / 2, posY -1 + dy))
			{
				posY = (short) (((posY -1 + dy - tileSize) / tileSize) * tileSize + (posX + width / 2) % tileSize - 1);
				resetOnLanding();
			}
			else if(playfield.isSolidZeroAt(posX + width / 2, posY -1 + dy))
			{
				posY = (short) (((posY -1 + dy - tileSize) / tileSize) * tileSize + tileSize - (posX + width / 2) % tileSize - 1);
				resetOnLanding();
			}

			// Same pair of slope rules, but based on the probe's own tile row rather than the row
			// above it.
			if (playfield.isFlag0AndTypeOneAt(posX + width / 2, posY - 1 + dy))
			{
				posY = (short) (((posY - 1 + dy) / tileSize) * tileSize + (posX + width / 2) % tileSize - 1);
				resetOnLanding();
			}
			else if(playfield.isTileFlag0AtAlt(posX + width / 2, posY - 1 + dy))
			{
				posY = (short) (((posY - 1 + dy) / tileSize) * tileSize + tileSize - (posX + width / 2) % tileSize - 1);
				resetOnLanding();
			}
		}

		if (dy < 0)
		{
			// Rising is allowed only when both top corners, one pixel inside each side, stay
			// passable after the move.
			if (playfield.isPassableUpwardAt(posX + 1, posY - height + dy) && playfield.isPassableUpwardAt(posX + width - 1, posY - height + dy))
			{
				posY += dy;
			} else
			{
				// The top is snapped to the bottom of the blocking tile. For posY 100, height 50
				// and dy -6: (44 / 16) * 16 + 16 + 50 = 98.
				posY = ((posY - height + dy) / tileSize) * tileSize + tileSize + height;

				// STATE_RESET is left only by resetOnLanding on a later landing.
				setState(STATE_RESET);
			}
		}

		// Only during normal play posX is clamped so the body's left edge stays between 0 and one
		// tile short of the map's width in pixels.
		if (GameCanvas.currentState == GameCanvas.stateGame)
		{
			posX = (short) Math.max(0, posX);
			posX = (short) Math.min(posX, StageMap.mapSize[0] * tileSize - tileSize);
		}
	}

	/**
	 * Lets a waiting (26), standing (0) or walking (1) enemy turn toward the player, walk, and
	 * start attack state 4 once within reach. update calls it after the state switch, so it can
	 * override the state chosen on that tick.
	 */
	public void tryAttack(Player other, int reach)
	{
		if(gate1 != Checksum.checks[1]) return;
		if (game.eventActive)
		{
			return;
		}
		if (state == 26)
		{
			// A waiting enemy wakes only when the centres are within half the view width and the
			// feet within 10 px vertically.
			if (Math.abs(other.posX + other.width / 2 - posX - width / 2) > StageMap.viewWidth / 2 || Math.abs(other.posY - posY) > 10) return;
			setState((byte) 0);
		}

		if (state == 0 || state == 1)
		{
			// No chase or attack while cooling down, while the player's tag is 23 or 24, or while
			// invulnTimer is non-zero.
			if (cooldown != 0 || other.tag == 23
							|| other.tag == 24 || other.invulnTimer != 0) return;
		} else return;

		// facingLeft means facing toward negative x. It becomes true when this enemy's centre
		// is right of the player's centre.
		if (posX + width / 2 - other.posX - other.width / 2 > 0) facingLeft = true;
		else facingLeft = false;

		// The check keeps an ongoing walk from being restarted at count 0 on every tick.
		if (state != 1) setState((byte) 1);

		// Reach is measured from the player's right edge to this enemy's centre. With reach 40, an
		// enemy centre at 112 and a player right edge at 80, the gap is 32, so the enemy attacks
		// if the feet are within 5 px vertically.
		if (Math.abs(other.posX + other.width - posX - width / 2) <= reach && Math.abs(other.posY - posY) <= 5)
		{
			setState((byte) 4);
			// The cooldown starts with the attack, so the next attempt waits at least 10 ticks.
			cooldown = (byte) (10 + game.randomInt(20));
		}
	}

	/**
	 * Same test as the gate in tryAttack, except that a negative invulnTimer passes here. The idle
	 * and walk states use it to decide whether to keep roaming or leave the choice to tryAttack.
	 */
	boolean canEngage(Player other)
	{
		if(gate2 != Checksum.checks[2]) return false;
		if (cooldown != 0 ||
						other.tag == 23 ||
						other.tag == 24 ||
						other.invulnTimer > 0) return false;
		return true;
	}

	public boolean allStunned()
	{
		if(gate7 != Checksum.checks[7]) return false;
		// Starts at index 1, so the enemy at index 0 is not checked. With fewer than two enemies
		// the result is true.
		for (int i = 1; i < game.enemies.length; i++)
			if (game.enemies[i].state != 3) return false;
		return true;
	}

	/**
	 * The parameter hides the count field. A value of 1 gives one effect at posX + 12, 2 gives two
	 * at posX and posX + 24, 3 adds a third at posX + 12, and any other value of 2 or more, such
	 * as 6, gives the same two as 2.
	 */
	void spawnEffects(int count)
	{
		if(gate1 != Checksum.checks[1]) return;
		game.addEffect(posX + (count >= 2 ? 0 : 12), posY - 5 - game.randomInt(15), 82, true, 0, 0, 2 + game.randomInt(10), 10 + game.randomInt(10), 0, 0);
		if (count >= 2) game.addEffect(posX + 24, posY - 5 - game.randomInt(15), 82, true, 0, 0, 2 + game.randomInt(10), 10 + game.randomInt(10), 0, 0);
		if (count == 3) game.addEffect(posX + 12, posY - 5 - game.randomInt(15), 82, true, 0, 0, 2 + game.randomInt(10), 10 + game.randomInt(10), 0, 0);
	}

	/**
	 * Draws the shot rather than creating an object, so it shows only on ticks when the caller
	 * runs. The frame parity picks a rectangle and offset: on even frames x - 7 and y + 5, on odd
	 * frames x - 6 and y + 4.
	 */
	void spawnShot(int baseX, int baseY)
	{
		if(gate4 != Checksum.checks[4]) return;
		byte[][] rects = { { 0, 0, 13, 11 }, { 0, 11, 13, 10 } };
		byte[][] offsets = { { -7, -6 }, { 5, 4 } };
		SpriteRenderer.drawSprite(93,baseX+offsets[0][GameCanvas.frameCount%2], baseY + offsets[1][GameCanvas.frameCount%2], rects[GameCanvas.frameCount%2], 36, (byte) 0, 50);
	}

	public void update()
	{
		if(gate7 != Checksum.checks[7]) return;
		// The whole tick is skipped while stage time remains, event flag 1 is set and an event is
		// active.
		if (game.stageLength - game.stageTime > 0 && game.EVENT_FLAGS[1] == 1 && game.eventActive) return;
		if(health < 0)health = 0;

		if (cooldown > 0) cooldown--;
		// A head bump (state 7) falls until moveBy lands it and resetOnLanding stands it up.
		if (state == STATE_RESET) moveBy(0, 6);
			switch (type)
			{
				case 0:
				{
					switch (state)
					{
						// Type 0 hovers for 8 ticks. It then dives at a point 10 px right of and
						// 20 px above the player's position if that point is within 30 x and 40 y,
						// or else drifts to a random point near its spawn.
						case 0:
						{
							data = new byte[] { 1, 3, 2, 3, 1, 3, 2, 3 };
							frameIndex = data[count];
							facingLeft = velocityX < 0;

							if (++count >= data.length)
							{
								if (Math.abs(game.players[0].posX + 10 - posX) <= 30 && Math.abs(game.players[0].posY - 20 - posY) <= 40)
								{
									// Dividing by 8 matches the 8-tick dive in state 4. For a
									// target 40 px to the right, velocityX is 5 and the dive
									// covers 40 px. Integer division drops any remainder.
									velocityX = (game.players[0].posX + 10 - posX) / 8;
									velocityY = (game.players[0].posY - 20 - posY) / 8;
									setState((byte)4);
								}
								else
								{
									// Dividing by 16 matches the 16 ticks of state 1, which adds
									// the velocity on every tick.
									velocityX = (spawnX + dirDeltas[game.randomInt(5)] * game.randomInt(40) - posX) / 16;
									velocityY = (spawnY + dirDeltas[game.randomInt(5)] * game.randomInt(50) - posY) / 16;
									setState((byte) 1);
								}
							}
							break;
						}
						case 1:
						{
							data = new byte[] {1, 3, 2, 3, 1, 3, 2, 3, 1, 3, 2, 3, 1, 3, 2, 3};
							frameIndex = data[count];
							facingLeft = velocityX < 0;
							posX += velocityX;
							posY += velocityY;

							if (++count >= data.length) setState((byte) 0);
							break;
						}
						case 2:
						{
							data = new byte[] { 1, 1, 1, 1 };
							frameIndex = data[count];

							// Pushes the enemy 2 px per tick away from the player for 4 ticks,
							// then wanders back toward the spawn.
							if (game.players[0].posX + 10 >= posX)
							{
								facingLeft = false;
								posX -= 2;
							}
							else
							{
								facingLeft = true;
								posX += 2;
							}

							if (++count >= data.length)
							{
								velocityX = (spawnX + dirDeltas[game.randomInt(5)] * game.randomInt(30) - posX) / 16;
								velocityY = (spawnY + dirDeltas[game.randomInt(5)] * game.randomInt(40) - posY) / 16;
								setState((byte) 1);
							}
							break;
						}
						case 3:
						{
							frameIndex = 3;
							if (count == 1) spawnEffects(1);
							// count stops at 4, so state 3 holds frame 3, and the effect spawned
							// at count 1 fires only once.
							if (++count >= 4) count = 4;
							break;
						}
						case 4:
						{
							data = new byte[] { 3, 3, 3, 3, 3, 3, 3, 3 };
							frameIndex = data[count];
							facingLeft = velocityX < 0;
							posX += velocityX;
							posY += velocityY;

							if (++count >= data.length)
							{
								velocityX = (spawnX + dirDeltas[game.randomInt(5)] * game.randomInt(30) - posX) / 16;
								velocityY = (spawnY + dirDeltas[game.randomInt(5)] * game.randomInt(40) - posY) / 16;
								setState((byte) 1);
							}
							break;
						}
						case 26:
						{
							frameIndex = 0;
							// Wakes when within half the view width horizontally and 112 px
							// vertically. Type 0 never calls tryAttack.
							if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth / 2 && Math.abs(game.players[0].posY - posY) <= 112) setState((byte)0);
							break;
						}
					}
					break;
				}
				case 1:
				{
					switch (state)
					{
						case 0:
						{
							frameIndex = 0;
							// Applies gravity of 6 px per tick while idle.
							moveBy(0, 6);

							// every 4 ticks decide whether to wander or stay idle
							if (++count >= 4 && !canEngage(game.players[0]))
							{
								// Half the time it walks off with its facing reversed, otherwise
								// it idles again. When canEngage holds, count keeps growing and
								// tryAttack at the end of the case takes over.
								if (game.randomInt(100) <= 50)
								{
									setState((byte)1);
									facingLeft = !facingLeft;
								}
								else setState((byte)0);
							}
							break;
						}
						case 1:
						{
							data = new byte[] { 1, 1, 2, 2, 3, 3, 4, 4 };
							frameIndex = data[count];
							// speed, from the config, is the step in pixels on every tick of the
							// walk.
							moveBy(facingLeft ? -speed : speed, 6);
							if (++count >= data.length)
							{
								if (!canEngage(game.players[0]))
								{
									if (game.randomInt(100) <= 50)
									{
										setState((byte)1);
										facingLeft = !facingLeft;
									}
									else setState((byte)0);
								}
								else count = 0;
							}
							break;
						}
						case 2:
						{
							data = new byte[] { 5, 6, 6, 6, 6 };
							frameIndex = data[count];
							// Recoil away from the player with shrinking steps, 10 px in total
							// over 5 ticks.
							byte[] steps = { 4, 3, 2, 1, 0 };

							if (game.players[0].posX + 12 >= posX + 12)
							{
								facingLeft = false;
								moveBy(-steps[count], 6);
							}
							else
							{
								facingLeft = true;
								moveBy(steps[count], 6);
							}


							if (++count >= data.length) setState((byte) 0);
							break;
						}
						case 3:
						{
							data = new byte[] { 8, 8, 8, 8, 8, 8, 8, 8 };
							frameIndex = data[count];

							if (count == 1)
							{
								game.queueAnimation(posX, posY - 40, 8, 0);
								spawnEffects(3);
							}

							// count is held at the last entry, so state 3 stays on frame 8 and the
							// effects at count 1 fire once.
							if (++count >= data.length) count = data.length - 1;
							break;
						}
						case 4:
						{
							data = new byte[] { 10, 10, 10, 10, 10, 11, 11, 12, 12, 12, 12, 12, 13, 13 };
							frameIndex = data[count];
							// These are the counts on which setHitbox opens type 1's attack box.
							if (count == 5 || count == 12) moveBy(facingLeft ? -2 : 2, 6);

							if (++count >= data.length) setState((byte)0);
							break;
						}
						case 5:
						{
							// A 25-tick charge. Counts 9 to 16 move 8 px per tick (64 px), with an
							// animation at count 4 and a screen shake at count 18.
							data = new byte[] { 14, 14, 14, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16, 16,
											16, 16, 16, 16, 16, 16 };
							frameIndex = data[count];

							if (count == 4) game.queueAnimation(posX + 12, posY + 6 - 38, 7, 0);

							if (count == 18)
							{
								game.queueAnimation(posX + (facingLeft ? 0 : 24), posY + 6, 3, 0);
								GameWorld.shakeTimer = 7;
							}

							if (count >= 9 && count <= 16) moveBy(facingLeft ? -8 : 8, 6);
							else moveBy(0, 6);

							if (++count >= data.length) setState((byte)0);
							break;
						}
						case 23:
						{
							data = new byte[] { 6, 7, 7, 8, 8, 8 };
							frameIndex = data[count];
							// Row 0 gives x steps when the player is to the right, row 1 when to
							// the left, and row 2 gives y steps. With the player to the right the
							// enemy travels -44 px in x and goes 14 px up, then back down. A
							// blocked rise in moveBy switches to state 7, which ends the throw
							// early.
							byte[][] table =
											{
															{ 0, -12, -14, -8, -6, -4 },
															{ 0, 12, 14, 8, 6, 4 },
															{ 0, -14, 12, 2, -2, 2 }
											};
							if (count == 3)
							{
							}
							if (game.players[0].posX + 12 >= posX + 12)
							{
								facingLeft = false;
								moveBy(table[0][count], table[2][count]);
							}
							else
							{
								facingLeft = true;
								moveBy(table[1][count], table[2][count]);
							}

							if (++count >= data.length)
							{
								// health at or below zero ends in state 3. Otherwise the enemy
								// waits 10 + randomInt(20) ticks in state 24 before getting up.
								setState(health <= 0 ? (byte) 3 : (byte)24);
								actionTimer = 10 + game.randomInt(20);
							}
							break;
						}

						case 24:
						{
							frameIndex = 8;
							// Lies for actionTimer ticks, the value set when the knockback ended.
							if (++count >= actionTimer) setState((byte)25);
							break;
						}
						case 25:
						{
							data = new byte[] { 9, 9, 5, 5, 0, 0 };
							frameIndex = data[count];

							if (++count >= data.length)
							{
								// Gets up into the charge when spawnHealth exceeds 50.
								if (spawnHealth > 50) setState((byte) 5);
								else setState((byte)0);
							}
							break;
						}
						case 26:
						{
							frameIndex = 0;
							// Wakes when within the full view width horizontally and 24 px
							// vertically.
							if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth && Math.abs(game.players[0].posY - posY) <= 24) setState((byte)0);
							break;
						}
						case 28:
						{
							frameIndex = 6;
							spawnShot(posX + 12, posY + 6 - 55);
							// The shot is drawn on each of 30 ticks, then the enemy stands.
							if (++count >= 30) setState((byte)0);
							break;
						}
					}
					// Runs on every tick whatever the state, with a reach of 40.
					tryAttack(game.players[0], 40);
					break;
				}
				case 2:
				{
						switch (state)
						{
							case 0:
							{
								frameIndex = 0;

								// Type 2 never moves while idle. After 4 ticks it fires if the
								// cooldown has run out, or otherwise restarts its count and waits.
								if (++count >= 4)
								{
									if (cooldown == 0) setState((byte)4);
									else count = 0;
								}
								break;
							}
							case 3:
							{
								data = new byte[] { 7, 7, 7, 7, 7, 7, 7, 7 };
								frameIndex = data[count];

								if (count == 1)
								{
									game.queueAnimation(posX, posY - 40, 8, 0);
									spawnEffects(2);
								}

								if (++count >= data.length) count = data.length - 1;
								break;
							}
							case 4:
							{
								// Turns toward the player on every tick of the shot.
								if (posX <= game.players[0].posX) facingLeft = false;
								else facingLeft = true;
								data = new byte[] { 1, 1, 1, 1, 1, 2, 3, 4 };
								frameIndex = data[count];

								// At count 5 it launches effect 35 from posX - 36 when facing left
								// or posX + 31 otherwise, with a signed 10 that matches the
								// facing.
								if (count == 5) game.addEffect(posX + (facingLeft ? -36 : 31), posY + 6 - 40, 35,
												facingLeft, facingLeft ? -10 : 10, 0, 30, 4, 0, 0);
								if (++count >= data.length)
								{
									setState((byte)0);
									// The cooldown of 24 spaces the shots, since state 0 loops
									// until it reaches zero.
									cooldown = 24;
								}
								break;
							}
							case 23:
							{
								data = new byte[] { 5, 6, 6, 7, 7, 7, 7 };
								frameIndex = data[count];
								byte[][] table =
												{
																{ 0, -14, -14, -12, -6, -4, 0 },
																{ 0, 14, 14, 12, 6, 4, 0 },
																{ 0, -14, 12, 2, -2, 2, 0 }
												};
								if (count == 3)
								{
								}
								if (game.players[0].posX + 12 >= posX + 12)
								{
									facingLeft = false;
									moveBy(table[0][count], table[2][count]);
								}
								else
								{
									facingLeft = true;
									moveBy(table[1][count], table[2][count]);
								}

								// Unlike the other types, a type 2 knockback always ends in state
								// 3, whatever its health.
								if (++count >= data.length) setState((byte) 3);
								break;
							}
							case 26:
							{
								frameIndex = 0;
								// Also requires that no event is active. Type 2 never calls
								// tryAttack.
								if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth - 20 && Math.abs(game.players[0].posY - posY) <= 24 && !game.eventActive) setState((byte)0);
								break;
							}
							case 28:
							{
								frameIndex = 0;
								spawnShot(posX + (facingLeft ? 4 : 20), posY + 6 - 56);
								if (++count >= 30) setState((byte)0);
								break;
							}
						}
						break;
				}
				case 3:
				{
						switch (state)
						{
							case 0:
							{
								frameIndex = 0;
								moveBy(0, 6);
								if (++count >= 4 && !canEngage(game.players[0]))
								{
									if (game.randomInt(100) <= 50)
									{
										setState((byte)1);
										facingLeft = !facingLeft;
									}
									else setState((byte)0);
								}
								break;
							}
							case 1:
							{
								// Walk frames for type 3: 1 to 3, then 13.
								data = new byte[] { 1, 1, 2, 2, 3, 3, 13, 13 };
								frameIndex = data[count];
								moveBy(facingLeft ? -speed : speed, 6);

								if (++count >= data.length)
								{
									if (!canEngage(game.players[0]))
									{
										if (game.randomInt(100) <= 50)
										{
											setState((byte)1);
											facingLeft = !facingLeft;
										}
										else setState((byte)0);
									}
									else count = 0;
								}
								break;
							}
							case 2:
							{
								data = new byte[] { 8, 9, 9, 9, 9 };
								frameIndex = data[count];
								byte[] steps = { 4, 3, 2, 1, 0 };

								if (game.players[0].posX + 12 >= posX + 12)
								{
									facingLeft = false;
									moveBy(-steps[count], 6);
								}
								else
								{
									facingLeft = true;
									moveBy(steps[count], 6);
								}

								if (++count >= data.length) setState((byte) 0);
								break;
							}
							case 3:
							{
								data = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5 };
								frameIndex = data[count];

								if (count == 1)
								{
									game.queueAnimation(posX, posY - 40, 8, 0);
									spawnEffects(2);
								}

								if (++count >= data.length) count = data.length - 1;
								break;
							}
							case 4:
							{
								// A 16-tick attack cycling frames 10 to 12. setHitbox opens the
								// box on frames 11 and 12.
								data = new byte[] { 10, 10, 10, 10, 10, 11, 11, 10, 10, 12, 12, 11, 11, 12, 12, 10 };
								frameIndex = data[count];
								moveBy(0, 6);

								if (++count >= data.length) setState((byte) 0);
								break;
							}
							case 23:
							{
								data = new byte[] { 9, 4, 4, 5, 5, 5 };
								frameIndex = data[count];
								byte[][] table = { { 0, -12, -14, -8, -6, -4 }, { 0, 12, 14, 8, 6, 4 },
												{ 0, -14, 12, 2, -2, 2 } };
								if (count == 3)
								{
								}
								if (game.players[0].posX + 12 >= posX + 12)
								{
									facingLeft = false;
									moveBy(table[0][count], table[2][count]);
								}
								else
								{
									facingLeft = true;
									moveBy(table[1][count], table[2][count]);
								}

								if (++count >= data.length)
								{
									setState(health <= 0 ? (byte) 3 : (byte)24);
									actionTimer = 10 + game.randomInt(20);
								}
								break;
							}

							case 24:
							{
								frameIndex = 5;
								if (++count >= actionTimer) setState((byte)25);
								break;
							}
							case 25:
							{
								data = new byte[] { 6, 6, 7, 7, 0, 0 };
								frameIndex = data[count];

								// Type 3 always gets up into standing.
								if (++count >= data.length) setState((byte) 0);
								break;
							}
							case 26:
							{
								frameIndex = 0;
								if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth && Math.abs(game.players[0].posY - posY) <= 24) setState((byte)0);
								break;
							}
							case 28:
							{
								frameIndex = 7;
								spawnShot(posX + 12, posY + 6 - 55);
								if (++count >= 30) setState((byte)0);
								break;
							}
						}
						tryAttack(game.players[0], 40);
						break;
				}
				case 4:
				{
							switch (state)
							{
								case 0:
								{
									frameIndex = 0;
									moveBy(0, 6);
									if (++count >= 4 && !canEngage(game.players[0]))
									{
										if (game.randomInt(100) <= 50)
										{
											setState((byte)1);
											facingLeft = !facingLeft;
										}
										else setState((byte)0);
									}
									break;
								}
								case 1:
								{
									data = new byte[] { 1, 1, 2, 2, 3, 3, 4, 4 };
									frameIndex = data[count];
									moveBy(facingLeft ? -speed : speed, 6);

									if (++count >= data.length)
									{
										if (!canEngage(game.players[0]))
										{
											if (game.randomInt(100) <= 50)
											{
												setState((byte)1);
												facingLeft = !facingLeft;
											}
											else setState((byte)0);
										}
										else count = 0;
									}
									break;
								}
								case 2:
								{
									data = new byte[] { 5, 5, 5, 5, 15 };
									frameIndex = data[count];
									byte[] steps = { 4, 3, 2, 1, 0 };

									if (game.players[0].posX + 12 >= posX + 12)
									{
										facingLeft = false;
										moveBy(-steps[count], 6);
									}
									else
									{
										facingLeft = true;
										moveBy(steps[count], 6);
									}

									if (++count >= data.length) setState((byte) 0);
									break;
								}
								case 3:
								{
									data = new byte[] { 7, 7, 7, 7, 7, 7, 7, 7 };
									frameIndex = data[count];

									if (count == 1)
									{
										game.queueAnimation(posX, posY - 40, 8, 0);
										spawnEffects(2);
									}

									if (++count >= data.length) count = data.length - 1;
									break;
								}
								case 4:
								{
									// A 9-tick attack over frames 10 to 14. setHitbox gives type 4
									// a box from hitOffsetsX in states 4 and 5.
									data = new byte[] { 10, 10, 11, 11, 12, 12, 13, 13, 14 };
									frameIndex = data[count];
									moveBy(0, 6);

									if (++count >= data.length) setState((byte) 0);
									break;
								}
								case 23:
								{
								data = new byte[] { 5, 6, 6, 7, 7, 7 };
								frameIndex = data[count];
								byte[][] table = { { 0, -12, -14, -8, -6, -4 }, { 0, 12, 14, 8, 6, 4 },
												{ 0, -14, 12, 2, -2, 2 } };
								if (count == 3)
								{
								}
								if (game.players[0].posX + 12 >= posX + 12)
								{
									facingLeft = false;
									moveBy(table[0][count], table[2][count]);
								}
								else
								{
									facingLeft = true;
									moveBy(table[1][count], table[2][count]);
								}

								if (++count >= data.length)
								{
									setState(health <= 0 ? (byte) 3 : (byte)24);
									actionTimer = 10 + game.randomInt(20);
								}
									break;
								}
								case 24:
								{
									frameIndex = 7;
									// Unlike types 1 and 3, type 4 keeps applying gravity while
									// lying and getting up.
									moveBy(0, 6);
									if (++count >= actionTimer) setState((byte)25);
									break;
								}
								case 25:
								{
									data = new byte[] { 9, 9, 8, 8, 0, 0 };
									frameIndex = data[count];
									moveBy(0, 6);

									if (++count >= data.length) setState((byte)0);
									break;
								}
								case 26:
								{
									frameIndex = 0;
									if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth && Math.abs(game.players[0].posY - posY) <= 24) setState((byte)0);
									break;
								}
								case 28:
								{
									frameIndex = 5;
									moveBy(0, 6);
									spawnShot(posX + 12, posY + 6 - 55);
									if (++count >= 30) setState((byte)0);
									break;
								}
							}
							tryAttack(game.players[0], 40);
							break;
				}
				case 5:
				{

							switch (state)
							{
								case 0:
								{
									frameIndex = 0;
									moveBy(0, 6);
									if (++count >= 4 && !canEngage(game.players[0]))
									{

										if (game.randomInt(100) <= 50)
										{
											setState((byte)1);
											facingLeft = !facingLeft;
										}
										else setState((byte)0);
									}
									break;
								}
								case 1:
								{
									data = new byte[] { 1, 1, 2, 2, 3, 3, 4, 4 };
									frameIndex = data[count];
									moveBy(facingLeft ? -speed : speed, 6);

									if (++count >= data.length)
									{
										if (!canEngage(game.players[0]))
										{
											if (game.randomInt(100) <= 50)
											{
												setState((byte)1);
												facingLeft = !facingLeft;
											}
											else setState((byte)0);
										}
										else count = 0;
									}
									break;
								}
								case 2:
								{
									data = new byte[] { 0, 0, 0, 0, 0 };
									frameIndex = data[count];
									byte[] steps = { 4, 3, 2, 1, 0 };

									if (game.players[0].posX + 12 >= posX + 12)
									{
										facingLeft = false;
										moveBy(-steps[count], 6);
									}
									else
									{
										facingLeft = true;
										moveBy(steps[count], 6);
									}

									if (++count >= data.length) setState((byte) 0);
									break;
								}
								case 3:
								{
									data = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10 };
									frameIndex = data[count];

									if (count == 1)
									{
										game.queueAnimation(posX, posY - 40, 8, 0);
										spawnEffects(2);
									}

									if (++count >= data.length) count = data.length - 1;
									break;
								}
								case 4:
								{
									// A 9-tick attack over frames 4 to 8, with the box from
									// guardOffsetsX.
									data = new byte[] { 4, 5, 5, 6, 6, 7, 7, 8, 8 };
									frameIndex = data[count];
									moveBy(0, 6);
									if (++count >= data.length) setState((byte) 0);
									break;
								}
								case 23:
								{
								data = new byte[] { 9, 9, 9, 9, 10, 10 };
								frameIndex = data[count];
								byte[][] table = { { 0, -12, -14, -8, -6, -4 }, { 0, 12, 14, 8, 6, 4 },
												{ 0, -14, 12, 2, -2, 2 } };
								if (count == 3)
								{
								}
								if (game.players[0].posX + 12 >= posX + 12)
								{
									facingLeft = false;
									moveBy(table[0][count], table[2][count]);
								}
								else
								{
									facingLeft = true;
									moveBy(table[1][count], table[2][count]);
								}

								if (++count >= data.length)
								{
									setState(health <= 0 ? (byte) 3 : (byte)24);
									actionTimer = 10 + game.randomInt(20);
								}
								break;
								}
								case 24:
								{
									frameIndex = 10;
									moveBy(0, 6);
									if (++count >= actionTimer) setState((byte)25);
									break;
								}
								case 25:
								{
									data = new byte[] { 10, 10, 9, 0, 0, 0 };
									frameIndex = data[count];
									moveBy(0, 6);
									if (++count >= data.length) setState((byte)0);
									break;
								}
								case 26:
								{
									frameIndex = 0;
									if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth && Math.abs(game.players[0].posY - posY) <= 24) setState((byte)0);
									break;
								}
								case 28:
								{
									frameIndex = 0;
									spawnShot(posX + 12, posY + 6 - 55);
									moveBy(0, 6);
									if (++count >= 30) setState((byte)0);
									break;
								}
							}
							// Type 5 attacks from a shorter reach of 25.
							tryAttack(game.players[0], 25);
							break;
				}
				case 6:
				{

							switch (state)
							{
								case 0:
								{
									frameIndex = 0;
									moveBy(0, 6);

									// turn back when straying more than 50 from the spawn point
									if (count == 0)
									{
										// The centre is computed only at count 0, and it turns
										// back once it is more than 50 px past spawnX. For spawnX
										// 200, width 30 and facing right, posX 236 gives a centre
										// of 251 > 250, so it turns left.
										centerX = posX + width / 2;
										if (facingLeft)
										{
											if (centerX < spawnX - 50) facingLeft = false;
										}
										else
										{
											if (centerX > spawnX + 50) facingLeft = true;
										}
									}

									// A hop starts half the time, and only while posX lies between
									// cameraX and cameraX + 240.
									if (++count >= 4 && (game.randomInt(100) <= 50 && posX >= StageMap.cameraX && posX <= StageMap.cameraX + 240))	setState((byte)1);
									break;
								}
								case 1:
								{
									data = new byte[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4 };
									frameIndex = data[count];
									// Frames 1 and 2 (the first 10 ticks) rise 6 px per tick and
									// later frames fall 6 px per tick, giving an arc that moves
									// speed px per tick sideways.
									moveBy(facingLeft ? -speed : speed, (frameIndex < 3 ? -6 : 6));

									// The empty statement keeps the hop going while frames remain
									// and the left foot is off the floor. Landing shakes the
									// screen and stands it up; running out of frames in the air
									// holds the last frame and falls.
									if (++count < data.length && !game.playfield.isFloorAt(posX, posY));
									else
									{
										if (game.playfield.isFloorAt(posX, posY))
										{
											game.queueAnimation(posX +(facingLeft ? 10 : 10), posY + 6, 3, 0);
											GameWorld.shakeTimer = 5;
											setState((byte)0);
										}
										else
										{
											count = data.length - 1;
											moveBy(0, 6);
										}
									}
									break;
								}
								case 2:
								{
									data = new byte[] { 0, 0, 0, 0, 0 };
									frameIndex = data[count];
									byte[] steps = { 4, 3, 2, 1, 0 };

									if (game.players[0].posX + 12 >= posX + 12)
									{
										facingLeft = false;
										moveBy(-steps[count], 6);
									}
									else
									{
										facingLeft = true;
										moveBy(steps[count], 6);
									}

									if (++count >= data.length)
									{
										// Recoil ends only on the floor. In the air it holds the
										// last step and falls.
										if (game.playfield.isFloorAt(posX, posY)) setState((byte)0);
										else
										{
											count = data.length - 1;
											moveBy(0, 6);
										}
									}
									break;
								}
								case 3:
								{
									data = new byte[] { 0, 0, 0, 0, 0, 0 };
									frameIndex = data[count];

									if (count == 1)
									{
										game.queueAnimation(posX, posY - 40, 8, 0);
										spawnEffects(2);
									}

									if (++count >= data.length) count = data.length - 1;
									break;
								}
								case 26:
								{
									frameIndex = 0;
									// Wakes on horizontal distance alone, with no active event.
									// Type 6 never calls tryAttack.
									if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth - 20 && !game.eventActive) setState((byte)0);
									break;
								}
								case 28:
								{
									frameIndex = 0;
									moveBy(0, 6);
									spawnShot(posX + 12, posY + 6 - 55);
									if (++count >= 30) setState((byte)0);
									break;
								}
							}
							break;
				}
				case 7:
				{
					switch (state)
					{
						case 0:
						{
							frameIndex = 0;
							moveBy(0, 6);
							// Unlike the other walkers, type 7 goes into the charge (state 5)
							// instead of idling when it does not walk.
							if (++count >= 4 && !canEngage(game.players[0])) {
								if (game.randomInt(100) <= 50) {
									setState((byte)1);
									facingLeft = !facingLeft;
								} else setState((byte) 5);
							}
							break;
						}
						case 1:
						{
							data = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};
							frameIndex = data[count];
							moveBy(facingLeft ? -speed : speed, 6);

							if (++count >= data.length)
							{
								if (!canEngage(game.players[0]))
								{
									if (game.randomInt(100) <= 50)
									{
										setState((byte)1);
										facingLeft = !facingLeft;
									}
									else setState((byte)0);
								}
								else count = 0;
							}
							break;
						}
						case 2:
						{
							data = new byte[] { 16, 16, 16, 16, 16 };
							frameIndex = data[count];
							byte[] steps = { 4, 3, 2, 1, 0 };

							if (game.players[0].posX + 12 >= posX + 12)
							{
								facingLeft = false;
								moveBy(-steps[count], 6);
							}
							else
							{
								facingLeft = true;
								moveBy(steps[count], 6);
							}

							if (++count >= data.length) setState((byte) 0);
							break;
						}
						case 3:
						{
							data = new byte[] { 18, 18, 18, 18, 18, 18, 18, 18 };
							frameIndex = data[count];

							if (count == 1)
							{
								game.queueAnimation(posX, posY - 40, 8, 0);
								// 6 is at least 2 but not 3, so two effects spawn, at posX and
								// posX + 24.
								spawnEffects(6);
							}

							if (++count >= data.length) count = data.length - 1;
							break;
						}
						case 4:
						{
							// A 7-tick attack over frames 5 to 8, with the box from rangeOffsetsX.
							data = new byte[] { 5, 5, 6, 6, 7, 7, 8 };
							frameIndex = data[count];
							moveBy(0, 6);
							if (++count >= data.length) setState((byte) 0);
							break;
						}
						case 5:
						{
							// A 19-tick charge. Counts 7 to 15 move 8 px per tick (72 px), and the
							// shake comes on the final tick at count 18.
							data = new byte[] { 9, 10, 11, 11, 9, 9, 12, 13, 15, 15, 14, 14, 14, 14, 15, 15, 13, 9, 9 };
							frameIndex = data[count];

							if (count == 4) game.queueAnimation(posX + 12, posY + 6 - 38, 7, 0);

							if (count == 18) {
								game.queueAnimation(posX + (facingLeft ? 0 : 24), posY + 6, 3, 0);
								GameWorld.shakeTimer = 7;
							}

							if (count >= 7 && count <= 15) moveBy(facingLeft ? -8 : 8, 6);
							else moveBy(0, 6);

							if (++count >= data.length) setState((byte) 0);
							break;
						}
						case 23:
						{
							data = new byte[] { 16, 16, 17, 17, 17, 18 };
							frameIndex = data[count];
							byte[][] table =
											{
															{ 0, -12, -14, -8, -6, -4 },
															{ 0, 12, 14, 8, 6, 4 },
															{ 0, -14, 12, 2, -2, 2 }
											};
							if (count == 3)
							{
							}
							if (game.players[0].posX + 12 >= posX + 12)
							{
								facingLeft = false;
								moveBy(table[0][count], table[2][count]);
							}
							else
							{
								facingLeft = true;
								moveBy(table[1][count], table[2][count]);
							}

							if (++count >= data.length)
							{
								setState(health <= 0 ? (byte) 3 : (byte)24);
								actionTimer = 10 + game.randomInt(20);
							}
							break;
						}

						case 24:
						{
							frameIndex = 18;
							if (++count >= actionTimer) setState((byte)25);
							break;
						}
						case 25:
						{
							data = new byte[] { 10, 10, 17, 17, 16, 0 };
							frameIndex = data[count];

							if (++count >= data.length)
							{
								// After getting up it charges when randomInt(100) is above 20,
								// otherwise it stands.
								if(game.randomInt(100) > 20) setState((byte) 5);
								else setState((byte)0);
							}
							break;
						}
						case 26:
						{
							frameIndex = 0;
							if (Math.abs(game.players[0].posX - posX) <= StageMap.viewWidth && Math.abs(game.players[0].posY - posY) <= 24) setState((byte)0);
							break;
						}
						case 28:
						{
							frameIndex = 16;
							spawnShot(posX + 12, posY + 6 - 55);
							if (++count >= 30) setState((byte)0);
							break;
						}

					}
					// Type 7 chases and attacks only while event flag 3 is 1.
					if (GameWorld.EVENT_FLAGS[3] == 1) tryAttack(game.players[0], 40);
				}
		}
	}

	public void reset()
	{
		if(gate7 != Checksum.checks[7]) return;
		// Restores the spawn position, walking, the spawn facing, and health from spawnHealth. This
		// undoes anything that changed health since loadConfig.
		posX = spawnX;
		posY = spawnY;
		// Puts the enemy into walking with count 0 before restoring the spawn facing.
		setState((byte)1);
		facingLeft = spawnFacing;
		health = spawnHealth;
	}

	void drawLayer(byte tag, int frame, byte[] offsets, byte spriteId, int depth)
	{
		if(gate7 != Checksum.checks[7]) return;
		// Draws on exactly one tick, when state and count both match. It uses count, not
		// frameIndex. Offsets are {x facing right, x facing left, y}.
		if (state == tag && count == frame) SpriteRenderer.drawSprite(spriteId,posX + offsets[facingLeft ? 1 : 0],posY + offsets[2] + 6,36,(facingLeft ? (byte)1 : 0),
						depth);
	}

	public void run()
	{
		if(gate6 != Checksum.checks[6]) return;
		switch (type)
		{
			case 0:
			{
				// drawDepth is passed through as the last drawSprite argument: 45 while jumping, 38
				// otherwise.
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				// Type 0 is not drawn at all in state 3. Its flip argument is 0 when facing left
				// and 1 otherwise, and it is drawn 6 px left of posX.
				if(state != STATE_HURT) SpriteRenderer.drawSprite(9, posX - 6, posY + 6, frameTable[type][frameIndex], 36,(facingLeft ? (byte)0 : (byte)1), drawDepth);
				break;
			}
			case 1:
			{
				if (state == STATE_FALL || state == STATE_JUMP)drawDepth = 45;
				else drawDepth = 38;
				// Extra type 1 layers appear on count 6 and count 13 of state 4 and on count 22 of
				// state 5.
				drawLayer(STATE_JUMP, 6, projectileOffsets[0], (byte) 30, drawDepth);
				drawLayer(STATE_JUMP, 13, projectileOffsets[1], (byte) 31, drawDepth);
				drawLayer(STATE_FALL, 22, projectileOffsets[2], (byte) 32, drawDepth);
				// Skipping odd counts makes the hurt state blink. Type 1's state 3 holds count at
				// 7, so once the count settles the body stays hidden.
				if (state == STATE_HURT && count % 2 == 1) break;

				// The y base is posY + 6, the same shift drawLayer uses, and each part adds its
				// own y offset to it.
				drawFrames(posX + walkOffsetsX[(facingLeft ? 1 : 0)][frameIndex], posY + 6, frameIndex, (byte) 29,
								frameTable[type], stateData1, facingLeft, drawDepth);
				break;
			}
			case 2:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				if (state == STATE_HURT && count % 2 == 1) break;
				drawFrames(posX + attackOffsetsX[(facingLeft ? 1 : 0)][frameIndex], posY + 6, frameIndex, (byte) 34,
								frameTable[type], stateData2, facingLeft, drawDepth);
				break;
			}
			case 3:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				if (state == STATE_HURT && count % 2 == 1) break;
				drawFrames(posX + jumpOffsetsX[(facingLeft ? 1 : 0)][frameIndex], posY + 6, frameIndex, (byte) 36,
								frameTable[type], stateData3, facingLeft, drawDepth);
				break;
			}
			case 4:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				if (state == STATE_HURT && count % 2 == 1) break;

				// Sprite 37 is the sheet that loadConfig loads for type 4.
				drawFrames(posX + hitOffsetsX[(facingLeft ? 0 : 1)][frameIndex], posY + 6, frameIndex, (byte) 37,
								frameTable[type], stateData4, facingLeft, drawDepth);
				break;
			}
			case 5:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				if (state == STATE_HURT && count % 2 == 1)
				{
					break;
				}
				drawFrames(posX + guardOffsetsX[(facingLeft ? 0 : 1)][frameIndex], posY + 6, frameIndex, (byte) 96,
								frameTable[type], stateData5, facingLeft, drawDepth);
				break;
			}
			case 6:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				// With count also required to be at least 5, type 6 blinks only at count 5. Its
				// state 3 holds count at 5, so it then stays hidden.
				if (state == STATE_HURT && count % 2 == 1 && count >= 5) break;
				drawFrames(posX, posY + 6, frameIndex, (byte) 98,
								frameTable[type], stateData6, facingLeft, drawDepth);
				break;
			}
			case 7:
			{
				if (state == STATE_JUMP) drawDepth = 45;
				else drawDepth = 38;
				if (state == STATE_HURT && count % 2 == 1) break;
				// Type 7 draws from sprite 97.
				drawFrames(posX +rangeOffsetsX[(facingLeft ? 0 : 1)][frameIndex], posY + 6, frameIndex, (byte) 97,
								frameTable[type], stateData7, facingLeft, drawDepth);
				break;
			}
		}
	}

	// each part is 5 bytes: sprite index, x offset, y offset, mirrored x offset, flip flag
	private void drawFrames(int baseX, int baseY, int frame, byte spriteId, short[][] sprites, byte[][] parts, boolean flip,int depth)
	{
		if(gate7 != Checksum.checks[7]) return;
		// frame must be a row index of parts. Each row holds a whole number of five-byte parts,
		// drawn in order, so later parts are drawn after earlier ones.
		byte[] partData = parts[frame];
		for (int part = 0; part < partData.length; part += 5)
		{
			// A flipped draw takes the mirrored x (byte 3) and toggles the part's flag with XOR 1.
			// For part {44, 11, -15, 14, 1}, facing right draws rectangle 44 at x + 11, y - 15
			// with flag 1, and facing left draws it at x + 14 with flag 0.
			SpriteRenderer.drawSprite(spriteId, baseX + partData[part + (flip ? 3 : 1)], baseY + partData[part + 2],
							sprites[partData[part]],36,(byte) (flip ? (partData[part + 4] ^ 1) : partData[part + 4]), depth);
		}
	}
}
