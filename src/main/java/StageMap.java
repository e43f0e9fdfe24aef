/*
 * Holds one tile-based stage and draws it each frame. loadMap reads a map resource into a
 * column-major byte grid with per-tile definitions, then fills the level's prop and trigger
 * tables. render draws a per-level backdrop, the visible tiles, the props and an optional border
 * flash, then draws the triggers and advances their counters. followTarget and the clamp methods
 * keep the camera inside the map; the tile queries turn world pixels into a grid cell and test
 * that cell's definition flags and type bits. The camera, grid size, props and triggers are
 * static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 地图 数据结构
public final class StageMap {
	public static final byte TILE_KIND_0 = 0;
	public static final byte TILE_KIND_1 = 1;
	public static final byte TILE_KIND_2 = 2;
	public static final byte TILE_KIND_3 = 3;
	public static final byte TILE_KIND_4 = 4;
	public static final byte TILE_KIND_5 = 5;

	public static final byte PHASE_0 = 0;
	public static final byte PHASE_1 = 1;
	public static final byte PHASE_2 = 2;

	static int viewWidth, viewHeight; // 地图画面尺寸
	static byte tileWidth, tileHeight; // 每格大小的宽高
	/**
	 * mapSize[0] is the column count and mapSize[1] the row count, both read as unsigned bytes
	 * (0..255); a cell's index is column * mapSize[1] + row.
	 */
	static int[] mapSize = new int[2]; // 地图格子数量 按列 分别存储行列

	/**
	 * There is one entry per tile definition in the map file, indexed by tileIdOf of a cell byte,
	 * so every id used in the grid must be below this array's length.
	 */
	short[] tileFlags; // 每格标识 可用于区别地图格子 必须通单独函数读取
	String[] tileNames; // 格子名 可以用于区分

	// 地图格子数据 固定长度
	static short[][][] tileLayers = new short[12][][];
	/**
	 * Top-left corner of the view in world pixels; written by setOrigin and followTarget and read
	 * by every draw routine.
	 */
	static int cameraX, cameraY;
	/**
	 * In each cell byte the low six bits are the tile id and the top two bits a type from 0 to 3;
	 * a byte of -1 marks an empty cell and is skipped by drawTiles and tileIndexAt's callers.
	 */
	byte[] tileMap; // 按列 存储
	/**
	 * Each row is {x, y, kind, state, counter, extra}. For triggers a state of 0 means active:
	 * findItemHit returns only those, and setItemState changes the state. For props, columns 3 and
	 * 4 carry a direction flag or a length, depending on the kind.
	 */
	public static short[][] props, triggers;

	byte mapIndex;

	static GameWorld c;

	/**
	 * Fifty falling particles, each {x, y, frame row}; initParticles and updateParticles fill and
	 * move them.
	 */
	short[][] blossoms = new short[50][3];
	byte[][] birdPoses = { { 0, 0, 16, 47 }, { 16, 0, 17, 47 }, { 33, 0, 26, 27 }, { 33, 29, 13, 18 } };

	/**
	 * Largest distance in pixels the camera moves per axis in one followTarget call.
	 */
	public static byte scrollSpeed = 12;

	/**
	 * Offset of the followed point from the camera's top-left corner; both are 0 until loadMap
	 * sets them to 88 and 170.
	 */
	int scrollFocusX, scrollFocusY;
	public static final byte TRIGGER_KIND_0 = 0;
	public static final byte TRIGGER_KIND_1 = 1;
	public static final byte TRIGGER_KIND_2 = 2;
	public static final byte TRIGGER_KIND_3 = 3;
	public static final byte TRIGGER_KIND_4 = 4;
	/**
	 * Setting this true makes drawObjects run drawFlash, which clears it again after nine frames.
	 */
	boolean invert = false;

	/**
	 * Only the grid is dropped; tileFlags and tileNames stay until the next loadMapFile replaces
	 * them.
	 */
	public void releaseMap() {
		tileMap = null;
		System.gc();
	}

	/**
	 * Writes static fields, so the view size and the c reference belong to whichever instance was
	 * built last.
	 */
	public StageMap(GameWorld c, int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setOrigin(0, 0);
		this.c = c;
	}

	public static void setOrigin(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	// 加载关卡 Assign the property of the required level
	public void loadMap(int mapIndex) {
		this.mapIndex = (byte) mapIndex;
		releaseMap();
		// Cleared first so that a level without its own list, such as levels 5 to 7 which set no
		// props, never keeps the previous level's rows.
		triggers = props = null;
		scrollFocusX = 88;
		scrollFocusY = 170; // 水平垂直中心偏移

		// An index with no case leaves the grid, props and triggers all null; render then skips
		// tiles, and the tile queries return their no-map defaults.
		switch (this.mapIndex) {
			case -1: {
				loadMapFile("map00.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				// Prop rows are {x, y, kind, direction, length or transform, unused here}; for
				// instance {736, 320, PROP_KIND_2, 0, 1, 0} is drawn with transform 1 because
				// column 4 is non-zero.
				props = new short[][] {
						new short[] { 96, 320, PROP_KIND_0, 0, 0, 0 },
						new short[] { 384, 320, PROP_KIND_0, 0, 0, 0 },
						new short[] { 832, 320, PROP_KIND_0, 0, 0, 0 },
						new short[] { 1136, 320, PROP_KIND_0, 0, 0, 0 },
						new short[] { 1376, 320, PROP_KIND_0, 0, 0, 0 },
						new short[] { 1136, 208, PROP_KIND_4, 0, 0, 0 },
						new short[] { 1056, 160, PROP_KIND_3, 0, 0, 0 },
						new short[] { 736, 320, PROP_KIND_2, 0, 1, 0 },
						new short[] { 16, 320, PROP_KIND_5, 0, 0, 0 },
						new short[] { 160, 208, PROP_KIND_6, 0, 0, 0 },
						new short[] { 928, 224, PROP_KIND_7, 0, 0, 0 },
						new short[] { 1008, 304, PROP_KIND_8, 0, 0, 0 },
						new short[] { 1072, 114, PROP_KIND_16, 1, 0, 0 },

						new short[] { 0, 176, PROP_KIND_18, 0, 0, 0 },
						new short[] { 0, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 80, 176, PROP_KIND_18, 0, 0, 0 },
						new short[] { 80, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 160, 176, PROP_KIND_18, 0, 0, 0 },
						new short[] { 160, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 192, 176, PROP_KIND_18, 0, 0, 0 },
						new short[] { 192, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 272, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 352, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 432, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 512, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 592, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 672, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 752, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 832, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 912, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 992, 208, PROP_KIND_18, 0, 0, 0 },
						new short[] { 1440, 224, PROP_KIND_18, 0, 0, 0 },
						new short[] { 1520, 224, PROP_KIND_18, 0, 0, 0 },
						new short[] { 1536, 224, PROP_KIND_18, 0, 0, 0 },
						new short[] { 1872, 224, PROP_KIND_18, 0, 0, 0 },
						new short[] { 1952, 224, PROP_KIND_18, 0, 0, 0 },
						new short[] { 2032, 224, PROP_KIND_18, 0, 0, 0 },

						new short[] { 1088, 224, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1152, 224, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1216, 224, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1280, 224, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1328, 224, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1648, 240, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1712, 240, PROP_KIND_17, 0, 0, 0 },
						new short[] { 1776, 240, PROP_KIND_17, 0, 0, 0 }
				};
				// Trigger rows start with state 0 (active) and zero counters; kind 4 uses column 5
				// as a frame counter from 0 to 4.
				triggers = new short[][] {
						new short[] { 976, 304, TRIGGER_KIND_0, 0, 0, 0 },
						new short[] { 1872, 256, TRIGGER_KIND_0, 0, 0, 0 },
						new short[] { 846, 256, TRIGGER_KIND_4, 0, 0, 0 },
						new short[] { 1472, 224, TRIGGER_KIND_4, 0, 0, 0 },
						new short[] { 1808, 144, TRIGGER_KIND_4, 0, 0, 0 }
				};
				break;
			}

			case 0:
				loadMapFile("map0.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				props = new short[][] {
						new short[] { 32, 320, 0, 0, 0, 0 },
						new short[] { 192, 320, 0, 0, 0, 0 },
						new short[] { 592, 320, 0, 0, 0, 0 },
						new short[] { 784, 320, 0, 0, 0, 0 },
						new short[] { 928, 320, 0, 0, 0, 0 },
						new short[] { 1680, 320, 0, 0, 0, 0 },
						new short[] { 1888, 320, 0, 0, 0, 0 },

						new short[] { 144, 208, 4, 0, 0, 0 },
						new short[] { 624, 208, 4, 0, 0, 0 },
						new short[] { 880, 208, 4, 0, 0, 0 },
						new short[] { 1744, 208, 4, 0, 0, 0 },

						new short[] { 544, 160, 3, 0, 0, 0 },
						new short[] { 976, 176, 3, 0, 0, 0 },

						new short[] { 400, 320, 1, 0, 0, 0 },
						new short[] { 1584, 320, 1, 0, 0, 0 },

						new short[] { 464, 320, 2, 0, 0, 0 },
						new short[] { 1520, 320, 2, 0, 1, 0 },

						new short[] { 320, 320, 5, 0, 0, 0 },

						new short[] { 272, 240, 6, 0, 0, 0 },

						new short[] { 464, 192, 7, 0, 0, 0 },
						new short[] { 1584, 256, 7, 0, 0, 0 },

						new short[] { 464, 304, 8, 0, 0, 0 },
						new short[] { 1616, 304, 8, 0, 0, 0 },

						new short[] { 544, 176, PROP_KIND_15, 0, 26, 0 },

						new short[] { 192, 80, PROP_KIND_16, 0, 0, 0 },
						new short[] { 567, 112, PROP_KIND_16, 1, 0, 0 },
						new short[] { 1664, 136, PROP_KIND_16, 1, 0, 0 },

						new short[] { 208, 224, 18, 0, 0, 0 },
						new short[] { 288, 224, 18, 0, 0, 0 },
						new short[] { 368, 224, 18, 0, 0, 0 },
						new short[] { 448, 224, 18, 0, 0, 0 },
						new short[] { 480, 208, 18, 0, 0, 0 },
						new short[] { 320, 176, 18, 0, 0, 0 },
						new short[] { 400, 176, 18, 0, 0, 0 },
						new short[] { 416, 176, 18, 0, 0, 0 },
						new short[] { 1456, 256, 18, 0, 0, 0 },
						new short[] { 1488, 224, 18, 0, 0, 0 },
						new short[] { 1568, 224, 18, 0, 0, 0 },
						new short[] { 1584, 224, 18, 0, 0, 0 },

						new short[] { 0, 96, 17, 0, 0, 0 },
						new short[] { 64, 96, 17, 0, 0, 0 },
						new short[] { 128, 96, 17, 0, 0, 0 },

						new short[] { 0, 224, 17, 0, 0, 0 },
						new short[] { 64, 224, 17, 0, 0, 0 },
						new short[] { 128, 224, 17, 0, 0, 0 },

						new short[] { 576, 96, 17, 0, 0, 0 },
						new short[] { 640, 96, 17, 0, 0, 0 },
						new short[] { 704, 96, 17, 0, 0, 0 },
						new short[] { 768, 96, 17, 0, 0, 0 },
						new short[] { 832, 96, 17, 0, 0, 0 },
						new short[] { 864, 96, 17, 0, 0, 0 },

						new short[] { 576, 224, 17, 0, 0, 0 },
						new short[] { 640, 224, 17, 0, 0, 0 },
						new short[] { 704, 224, 17, 0, 0, 0 },
						new short[] { 768, 224, 17, 0, 0, 0 },
						new short[] { 832, 224, 17, 0, 0, 0 },
						new short[] { 864, 224, 17, 0, 0, 0 },

						new short[] { 992, 240, 17, 0, 0, 0 },

						new short[] { 1088, 240, 17, 0, 0, 0 },
						new short[] { 1120, 240, 17, 0, 0, 0 },

						new short[] { 1216, 256, 17, 0, 0, 0 },
						new short[] { 1280, 256, 17, 0, 0, 0 },
						new short[] { 1344, 256, 17, 0, 0, 0 },
						new short[] { 1376, 256, 17, 0, 0, 0 },

						new short[] { 1680, 224, 17, 0, 0, 0 },
						new short[] { 1744, 224, 17, 0, 0, 0 },
						new short[] { 1808, 224, 17, 0, 0, 0 },
						new short[] { 1872, 224, 17, 0, 0, 0 }
				};
				// In the last row, column 5 is a trigger index: when this kind-3 trigger's
				// sequence reaches step 6, row 6 ({1600, 272, kind 4}) is re-activated and moved
				// to (1232, 224).
				triggers = new short[][] {
						new short[] { 848, 256, 2, 0, 0, 0 },
						new short[] { 1456, 304, 0, 0, 0, 0 },

						new short[] { 304, 240, 4, 0, 0, 0 },
						new short[] { 384, 224, 4, 0, 0, 0 },
						new short[] { 768, 112, 4, 0, 0, 0 },
						new short[] { 1280, 208, 4, 0, 0, 0 },
						new short[] { 1600, 272, 4, 0, 0, 0 },

						new short[] { 1232, 224, 3, 0, 0, 6 } };
				break;
			case 1:
				loadMapFile("map1.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				props = new short[][] {
						new short[] { 32, 64, 4, 0, 0, 0 },
						new short[] { 416, 224, 4, 0, 0, 0 },

						new short[] { 224, 16, 9, 0, 0, 0 },
						new short[] { 288, 16, 9, 0, 0, 0 },

						new short[] { 16, 304, 13, 0, 0, 0 },
						new short[] { 256, 304, 13, 0, 0, 0 },
						new short[] { 448, 304, 14, 0, 0, 0 },
						new short[] { 96, 304, 14, 0, 0, 0 },

						new short[] { 0, 160, 11, 0, 7, 0 },
						new short[] { 336, 160, 11, 0, 5, 0 },
						new short[] { 320, 144, 12, 1, 10, 0 }

				};
				triggers = new short[][] {
						new short[] { 32, 112, 2, 0, 0, 0 },
						new short[] { 16, 304, 0, 0, 0, 0 },

						new short[] { 144, 240, 4, 0, 0, 0 },
						new short[] { 160, 80, 4, 0, 0, 0 },
						new short[] { 336, 80, 4, 0, 0, 0 }
				};
				break;
			case 2:
				loadMapFile("map2.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);

				props = new short[][] {
						new short[] { 304, 320, 0, 0, 0, 0 },
						new short[] { 480, 320, 0, 0, 0, 0 },
						new short[] { 896, 320, 0, 0, 0, 0 },
						new short[] { 1136, 320, 0, 0, 0, 0 },
						new short[] { 1328, 320, 0, 0, 0, 0 },
						new short[] { 1488, 320, 0, 0, 0, 0 },
						new short[] { 2256, 320, 0, 0, 0, 0 },
						new short[] { 2480, 320, 0, 0, 0, 0 },

						new short[] { 0, 320, 5, 0, 0, 0 },
						new short[] { 2080, 320, 5, 0, 0, 0 },

						new short[] { 144, 320, 1, 0, 0, 0 },
						new short[] { 1568, 320, 1, 0, 0, 0 },
						new short[] { 2000, 320, 1, 0, 0, 0 },

						new short[] { 64, 320, 2, 0, 0, 0 },
						new short[] { 1200, 320, 2, 0, 0, 0 },
						new short[] { 2160, 320, 2, 0, 0, 0 },

						new short[] { 352, 208, 4, 0, 0, 0 },
						new short[] { 2368, 96, 4, 0, 0, 0 },
						new short[] { 2560, 96, 4, 0, 0, 0 },
						new short[] { 2352, 224, 4, 0, 0, 0 },

						new short[] { 1280, 224, 3, 0, 0, 0 },
						new short[] { 112, 224, 7, 0, 0, 0 },

						new short[] { 1136, 256, 6, 0, 0, 0 },

						new short[] { 192, 160, 10, 0, 0, 0 },
						new short[] { 2192, 48, 10, 0, 0, 0 },

						new short[] { 1088, 304, 8, 0, 0, 0 },
						new short[] { 2016, 304, 8, 0, 0, 0 },

						new short[] { 192, 176, PROP_KIND_15, 0, 20, 0 },
						new short[] { 2192, 192, PROP_KIND_15, 0, 30, 0 },

						new short[] { 0, 208, 18, 0, 0, 0 },
						new short[] { 48, 208, 18, 0, 0, 0 },
						new short[] { 128, 240, 18, 0, 0, 0 },

						new short[] { 496, 224, 18, 0, 0, 0 },
						new short[] { 816, 240, 18, 0, 0, 0 },
						new short[] { 1056, 240, 18, 0, 0, 0 },
						new short[] { 1136, 224, 18, 0, 0, 0 },
						new short[] { 1200, 224, 18, 0, 0, 0 },
						new short[] { 1096, 208, 18, 0, 0, 0 },
						new short[] { 1520, 224, 18, 0, 0, 0 },
						new short[] { 1920, 192, 18, 0, 0, 0 },
						new short[] { 1968, 224, 18, 0, 0, 0 },
						new short[] { 2048, 224, 18, 0, 0, 0 },
						new short[] { 2128, 224, 18, 0, 0, 0 },

						new short[] { 224, 96, 17, 0, 0, 0 },
						new short[] { 288, 96, 17, 0, 0, 0 },
						new short[] { 352, 96, 17, 0, 0, 0 },
						new short[] { 416, 96, 17, 0, 0, 0 },

						new short[] { 224, 224, 17, 0, 0, 0 },
						new short[] { 288, 224, 17, 0, 0, 0 },
						new short[] { 352, 224, 17, 0, 0, 0 },
						new short[] { 416, 224, 17, 0, 0, 0 },

						new short[] { 546, 208, 17, 0, 0, 0 },
						new short[] { 640, 208, 17, 0, 0, 0 },
						new short[] { 736, 208, 17, 0, 0, 0 },

						new short[] { 912, 240, 17, 0, 0, 0 },
						new short[] { 976, 240, 17, 0, 0, 0 },

						new short[] { 1296, 160, 17, 0, 0, 0 },
						new short[] { 1360, 160, 17, 0, 0, 0 },
						new short[] { 1424, 160, 17, 0, 0, 0 },
						new short[] { 1456, 160, 17, 0, 0, 0 },

						new short[] { 1296, 240, 17, 0, 0, 0 },
						new short[] { 1360, 240, 17, 0, 0, 0 },
						new short[] { 1424, 240, 17, 0, 0, 0 },
						new short[] { 1456, 240, 17, 0, 0, 0 },

						new short[] { 1616, 160, 17, 0, 0, 0 },
						new short[] { 1680, 160, 17, 0, 0, 0 },
						new short[] { 1744, 160, 17, 0, 0, 0 },
						new short[] { 1808, 160, 17, 0, 0, 0 },
						new short[] { 1872, 160, 17, 0, 0, 0 },
						new short[] { 1904, 160, 17, 0, 0, 0 },

						new short[] { 1616, 256, 17, 0, 0, 0 },
						new short[] { 1680, 256, 17, 0, 0, 0 },
						new short[] { 1744, 256, 17, 0, 0, 0 },
						new short[] { 1808, 256, 17, 0, 0, 0 },
						new short[] { 1872, 256, 17, 0, 0, 0 },
						new short[] { 1904, 256, 17, 0, 0, 0 },

						new short[] { 2224, 112, 17, 0, 0, 0 },
						new short[] { 2288, 112, 17, 0, 0, 0 },
						new short[] { 2352, 112, 17, 0, 0, 0 },
						new short[] { 2416, 112, 17, 0, 0, 0 },
						new short[] { 2480, 112, 17, 0, 0, 0 },
						new short[] { 2544, 112, 17, 0, 0, 0 },
						new short[] { 2608, 112, 17, 0, 0, 0 },

						new short[] { 2224, 240, 17, 0, 0, 0 },
						new short[] { 2288, 240, 17, 0, 0, 0 },
						new short[] { 2352, 240, 17, 0, 0, 0 },
						new short[] { 2416, 240, 17, 0, 0, 0 },

						new short[] { 2528, 224, 17, 0, 0, 0 },
						new short[] { 2592, 224, 17, 0, 0, 0 } };

				// The kind-3 row at the end points through column 5 at index 2, the kind-0 trigger
				// at (544, 160).
				triggers = new short[][] {
						new short[] { 400, 256, 2, 1, 0, 0 },
						new short[] { 2400, 272, 2, 0, 0, 0 },
						new short[] { 544, 160, 0, 0, 0, 0 },
						new short[] { 1312, 112, 0, 0, 0, 0 },
						new short[] { 2496, 304, 0, 0, 0, 0 },

						new short[] { 112, 240, 4, 0, 0, 0 },
						new short[] { 496, 240, 4, 0, 0, 0 },
						new short[] { 944, 272, 4, 0, 0, 0 },
						new short[] { 1120, 256, 4, 0, 0, 0 },
						new short[] { 1216, 224, 4, 0, 0, 0 },
						new short[] { 1522, 288, 4, 0, 0, 0 },
						new short[] { 1760, 64, 4, 0, 0, 0 },
						new short[] { 2016, 64, 4, 0, 0, 0 },
						new short[] { 2032, 288, 4, 0, 0, 0 },
						new short[] { 2496, 256, 4, 0, 0, 0 },

						new short[] { 1088, 304, 3, 0, 0, 2 }
				};
				break;
			case 3:
				loadMapFile("map3.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				props = new short[][] {
						new short[] { 48, 16, 4, 0, 0, 0 },
						new short[] { 240, 224, 4, 0, 0, 0 },
						new short[] { 288, 16, 9, 0, 0, 0 },
						new short[] { 352, 16, 9, 0, 0, 0 },
						new short[] { 416, 16, 9, 0, 0, 0 },
						new short[] { 80, 304, 13, 0, 0, 0 },
						new short[] { 432, 304, 13, 0, 0, 0 },
						new short[] { 576, 304, 14, 0, 0, 0 },
						new short[] { 192, 304, 14, 0, 0, 0 },

						new short[] { 384, 208, 12, 1, 6, 0 },
						new short[] { 384, 96, 12, 0, 6, 0 },
						new short[] { 384, 112, 11, 1, 12, 0 },
						new short[] { 640, 112, 11, 1, 4, 0 },
						new short[] { 400, 224, 11, 0, 8, 0 }

				};
				triggers = new short[][] { new short[] { 48, 64, 2, 1, 0, 0 }, new short[] { 16, 304, 0, 0, 0, 0 }, new short[] { 544, 272, 4, 0, 0, 0 },
						new short[] { 112, 224, 4, 0, 0, 0 }, new short[] { 432, 64, 4, 0, 0, 0 }, new short[] { 96, 48, 4, 0, 0, 0 } };
				break;
			case 4:
				loadMapFile("map4.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				props = new short[][] {
						new short[] { 384, 32, 4, 0, 0, 0 },
						new short[] { 496, 224, 4, 0, 0, 0 },
						new short[] { 192, 16, 9, 0, 0, 0 },
						new short[] { 240, 16, 9, 0, 0, 0 },
						new short[] { 304, 16, 9, 0, 0, 0 },
						new short[] { 368, 304, 13, 0, 0, 0 },
						new short[] { 96, 304, 14, 0, 0, 0 },
						new short[] { 192, 304, 14, 0, 0, 0 },

						new short[] { 128, 128, 12, 0, 11, 0 },
						new short[] { 128, 144, 11, 1, 4, 0 },
						new short[] { 576, 128, 11, 1, 11, 0 }

				};
				triggers = new short[][] { new short[] { 384, 80, 2, 1, 0, 0 }, new short[] { 112, 304, 0, 0, 0, 0 }, new short[] { 112, 256, 4, 0, 0, 0 },
						new short[] { 496, 64, 4, 0, 0, 0 } };
				break;
			case 5:
				// Triggers are set before the file loads here; the order has no effect, because
				// loadMapFile touches only the grid, names and flags.
				triggers = new short[][] {
						new short[] { 770, 208, TRIGGER_KIND_0, 0, 0, 0 },
						new short[] { 1205, 256, TRIGGER_KIND_0, 0, 0, 0 }
				};
				loadMapFile("map5.dat");
				SpriteRenderer.loadImages(this.tileNames, 1);
				break;

			case 6:
				triggers = new short[][] {
						new short[] { 890, 304, TRIGGER_KIND_0, 0, 0, 0 },
						new short[] { 1685, 256, TRIGGER_KIND_0, 0, 0, 0 }
				};
				loadMapFile("map6.dat");
				SpriteRenderer.loadImages(tileNames, 1);
				break;

			case 7:
				triggers = new short[][] { new short[] { 716, 304, TRIGGER_KIND_0, 0, 0, 0 }, new short[] { 1758, 304, TRIGGER_KIND_0, 0, 0, 0 },
						new short[] { 2772, 256, TRIGGER_KIND_0, 0, 0, 0 }

				};
				loadMapFile("map7.dat");
				SpriteRenderer.loadImages(tileNames, 1);
				break;

		}

	}

	/**
	 * Fills a fixed 240x320 area at the camera, not viewWidth by viewHeight.
	 */
	public void fillBackground(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(cameraX, cameraY, 240, 320);
	}

	public void drawTiles() {
		// Index of the cell at the camera's top-left. For example, with cameraX 100, cameraY 40,
		// 16-pixel tiles and 20 rows, the column is 6 and the row 2, giving 6 * 20 + 2 = 122.
		int p = (cameraX / tileWidth) * mapSize[1] + cameraY / tileHeight;
		// Two extra columns and rows cover partly visible tiles at both edges. With viewWidth 240
		// and 16-pixel tiles, that is 17 columns.
		int tilesX = viewWidth / tileWidth + 2 + 0;
		int tilesY = viewHeight / tileHeight + 2 + 0;
		int row, index;
		for (int i = 0; i < tilesX; i++) {
			row = p + i * mapSize[1];
			for (index = row; index < row + tilesY; index++) {
				// Near the map's end the loop can step past the grid, so out-of-range indices are
				// skipped rather than read.
				if (index >= tileMap.length || index < 0) {
					continue;
				}
				if (tileMap[index] == -1) {
					continue;
				}

				// The image id is 200 plus the tile id, the transform is the cell's two type bits,
				// the column (index / rows) sets x and the row (index % rows) sets y.
				SpriteRenderer.drawRegion(200 + tileIdOf(tileMap[index]), (index / mapSize[1]) * tileHeight, (index % mapSize[1]) * tileWidth, 0, 0, tileWidth, tileHeight,
						Graphics.TOP | Graphics.LEFT, (byte) tileTypeOf(tileMap[index]), 20);

			}

		}

	}

	public void render(Graphics g) {
		// Drawing order is backdrop, tiles, props and flash, then triggers, so triggers are drawn
		// last and their counters move on by one step per render call.
		drawBackdrop();

		if (tileMap != null) {
			drawTiles();
		}

		drawObjects();
		updateItems();

	}

	// 横向平铺背景图 按比例随镜头滚动
	public static void drawRepeatedSprite(byte id, int x, int y, int anchor,
			int transform) {
		// Each copy is viewWidth wide whatever the image width; only the height is taken from the
		// image.
		int m = viewWidth;
		// Each copy is drawn viewWidth wide, so a = viewWidth / m + 2 is always 3 copies.
		int n = SpriteRenderer.getImage(id).getHeight();
		int a = viewWidth / m + 2;

		// The anchor argument acts as a scroll percentage: the strip moves anchor/100 as fast as
		// the camera. The local c shadows the c field within this method.
		int c = cameraX * 10 * anchor / 1000;

		// Brings the first copy to within one copy width left of the camera. With anchor 70 and
		// cameraX 1000, c starts at 700 and rises to 940, so copies sit at 940, 1180 and 1420 and
		// cover the view from 1000 to 1240.
		while (cameraX - c >= m) {
			c += m;
		}
		for (int i = 0; i < a; i++) {
			SpriteRenderer.drawRegion(id, x + c + i * m, y, 0, 0, m, n, Graphics.TOP | Graphics.LEFT,
					(byte) 0, transform);
		}
	}

	public void drawObjects() {

		drawProps();

		if (invert) {
			drawFlash();
		}
	}

	public void drawBackdrop() {
		// Chosen by c.levelId, not by mapIndex, so the two must agree for the backdrop to match
		// the loaded map; other values draw no backdrop.
		switch (c.levelId) {
			case -1:
			case 0:
			case 2:
				drawSky();
				break;
			case 1:
			case 3:
			case 4:
				c.game.drawBackground(0xE0DFDF, 0);
				break;

			case 5:
				SpriteRenderer.drawRect((byte) 1, cameraX, cameraY, 240, 320,
						true, Graphics.TOP | Graphics.LEFT, 0x7FDB, 0);
				// Image 99 scrolls at 20% of camera speed, and the image-100 copies below sit at
				// fixed world positions.
				drawRepeatedSprite((byte) 99, 0, 100, 20, 0);
				SpriteRenderer.drawImage(100, 424, 244, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 632, 228, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 1256, 276, 36, (byte) 0, 21);
				break;
			case 6:
				SpriteRenderer.drawRect((byte) 1, cameraX, cameraY, 240, 320,
						true, Graphics.TOP | Graphics.LEFT, 0x7FDB, 0);
				drawRepeatedSprite((byte) 99, 0, 100, 20, 0);
				SpriteRenderer.drawImage(100, 904, 244, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 1128, 228, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 1720, 292, 36, (byte) 0, 21);
				break;
			case 7:
				SpriteRenderer.drawRect((byte) 1, cameraX, cameraY, 240, 320,
						true, Graphics.TOP | Graphics.LEFT, 0x7FDB, 0);
				drawRepeatedSprite((byte) 99, 0, 100, 20, 0);
				SpriteRenderer.drawImage(100, 168, 245, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 908, 245, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 1128, 230, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 1720, 293, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 2344, 213, 36, (byte) 0, 21);
				SpriteRenderer.drawImage(100, 2616, 245, 36, (byte) 0, 21);
				break;

		}
	}

	public void initParticles() {
		for (int i = 0; i < blossoms.length; i++) {
			// Scatters every particle across the current 240x320 view and picks its frame row at
			// random.
			blossoms[i][0] = (short) (cameraX + c.randomInt(240));
			blossoms[i][1] = (short) (cameraY + c.randomInt(320));
			blossoms[i][2] = (short) c.randomInt(2);
		}
	}

	public void updateParticles() {

		// Each row is passed to drawClip as one particle frame, chosen by the particle's third
		// column.
		byte[][] p = new byte[][] { { 0, 6 * 2, 6, 6 * 2 }, { 0, 6, 6, 6 * 2 }, { 0, 0, 6, 6 * 2 } };
		for (int i = 0; i < blossoms.length; i++) {
			// Every call moves a particle 6 px left and 12 px down.
			blossoms[i][0] -= 6;
			blossoms[i][1] += 6 * 2;
			// A particle that leaves past the left edge by 10 px or past the bottom by 20 px is
			// moved to a new random spot inside the view.
			if (blossoms[i][0] <= cameraX - 10 ||
					blossoms[i][1] >= cameraY + 320 + 20) {
				blossoms[i][0] = (short) (cameraX + c.randomInt(240));
				blossoms[i][1] = (short) (cameraY + c.randomInt(320));
				blossoms[i][2] = (short) c.randomInt(2);
			}
			SpriteRenderer.drawClip(75, blossoms[i][0], blossoms[i][1], p[blossoms[i][2]], 36,
					(byte) 0, 5000);
		}
	}

	public void drawSky() {

		int frame = GameCanvas.frameCount;

		updateParticles();

		// Each bird shows only on frames where frameCount is a multiple of one of its two
		// divisors; frame 0 matches them all, so every bird appears at once.
		if (frame % 120 == 0 || frame % 121 == 0) {
			SpriteRenderer.drawClip(53, cameraX + 50, 0,
					birdPoses[0], Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}
		if (frame % 130 == 0 || frame % 131 == 0) {
			SpriteRenderer.drawClip(53, cameraX + 27, 0,
					birdPoses[1], Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

		}
		if (frame % 135 == 0 || frame % 136 == 0) {
			SpriteRenderer.drawClip(53, cameraX + 120, 0,
					birdPoses[2], Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}
		if (frame % 140 == 0 || frame % 141 == 0) {
			SpriteRenderer.drawClip(53, cameraX + 104, 0,
					birdPoses[1], Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}

		c.game.drawBackground(0x4D5A7F, 0);

		// This test is exactly the negation of the four bird tests, so image 11 replaces image 10
		// on just the frames when some bird is drawn.
		if (frame % 120 != 0 && frame % 121 != 0 && frame % 130 != 0 &&
				frame % 131 != 0 && frame % 135 != 0 && frame % 136 != 0 &&
				frame % 140 != 0 && frame % 141 != 0) {
			SpriteRenderer.drawImage(10, cameraX, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
		} else {
			SpriteRenderer.drawImage(11, cameraX, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
		}

		// Six strips of image 12 at 70% scroll speed, on three rows, each row drawn twice with a
		// 120 px offset.
		drawRepeatedSprite((byte) 12, 0, 94, 70, 0);
		drawRepeatedSprite((byte) 12, 120, 94, 70, 0);
		drawRepeatedSprite((byte) 12, 0, 166, 70, 0);
		drawRepeatedSprite((byte) 12, 120, 166, 70, 0);
		drawRepeatedSprite((byte) 12, 0, 238, 70, 0);
		drawRepeatedSprite((byte) 12, 120, 238, 70, 0);

	}

	/**
	 * Returns the camera x that puts cx at scrollFocusX from the left edge, limited to
	 * 0..columns*tileWidth - viewWidth. The upper limit is applied last, so a map narrower than the
	 * screen gives a negative result. For example, 100 columns of 16 px on a 240-px screen allow
	 * 0..1360.
	 */
	public int clampCameraX(int cx) {
		cx = (short) (cx - scrollFocusX);

		cx = (short) Math.max(cx, 0);
		cx = (short) Math.min(cx, mapSize[0] * tileWidth - viewWidth);
		return cx;
	}

	/**
	 * Works like clampCameraX on rows. For example, 20 rows of 16 px with viewHeight 320 give an
	 * upper limit of 0, so the result is always 0.
	 */
	public int clampCameraY(int cy) {
		cy = (short) (cy - scrollFocusY);
		cy = (short) Math.max(cy, 0);
		cy = (short) Math.min(cy, mapSize[1] * tileHeight - viewHeight);
		return cy;
	}

	/**
	 * Per axis, the camera moves scrollSpeed pixels toward (target - focus) and snaps there once
	 * within scrollSpeed. For example, with cx 500, cameraX 300 and focus 88 the gap is 112, so
	 * cameraX becomes 312, and the camera keeps stepping on later calls until the gap is 12 or
	 * less.
	 */
	public void followTarget(int cx, int cy) {
		if (Math.abs(cx - cameraX - scrollFocusX) > scrollSpeed) {
			if (cx - cameraX - scrollFocusX >= scrollSpeed) {
				cameraX += scrollSpeed;
			} else {
				cameraX -= scrollSpeed;
			}
		} else {
			cameraX = (short) (cx - scrollFocusX);
		}
		// The clamp applies the lower bound first, so on a map narrower than the view the result
		// is negative, as in clampCameraX.
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);

		if (Math.abs(cy - cameraY - scrollFocusY) > scrollSpeed) {
			if (cy - cameraY - scrollFocusY >= scrollSpeed) {
				cameraY += scrollSpeed;
			} else {
				cameraY -= scrollSpeed;
			}
		} else {
			cameraY = (short) (cy - scrollFocusY);
		}
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);

	}

	/**
	 * Returns true only for a non-empty cell whose definition has flag 1 and whose type bits are
	 * 0; off-map, empty and no-map cases give false.
	 */
	public boolean isSolidZeroAt(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}

		// tileIdOf always gives 0..63, but the lookup still needs that id to be below
		// tileFlags.length.
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], TILE_KIND_1)) {
			if (tileTypeOf(tileIndexAt(x, y)) == TILE_KIND_0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Same as isSolidZeroAt except that it requires type bits equal to 1.
	 */
	public boolean isSolidOneAt(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}

		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], TILE_KIND_1)) {
			if (tileTypeOf(tileIndexAt(x, y)) == TILE_KIND_1) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * True when the cell's definition has flag 0, whatever its type; false off-map or with no map.
	 */
	public boolean isTileFlag0At(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], TILE_KIND_0)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the same test as isTileFlag0At.
	 */
	public boolean isTileFlag0AtAlt(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x,
				y))], TILE_KIND_0)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs both flag 0 and type bits of 1.
	 */
	public boolean isFlag0AndTypeOneAt(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], TILE_KIND_0) && tileTypeOf(tileIndexAt(x, y)) == TILE_KIND_1) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike the flag tests above, it returns true off-map, on empty cells and with no map; only a
	 * present tile whose definition lacks flag 15 blocks.
	 */
	public boolean isPassableSidewaysAt(int x, int y) {
		if (tileMap == null) {
			return true;
		}
		if (tileIndexAt(x, y) == -1) {
			return true;
		}
		if (!SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 15)) {
			return false;
		}
		return true;
	}

	/**
	 * Follows the same pattern as isPassableSidewaysAt, using bit 13.
	 */
	public boolean isPassableUpwardAt(int x, int y) {
		if (tileMap == null) {
			return true;
		}
		if (tileIndexAt(x, y) == -1) {
			return true;
		}
		if (!SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 13)) {
			return false;
		}
		return true;
	}

	/**
	 * A cell counts as clear if its definition has flag 0 or has all of flags 15, 14 and 13;
	 * off-map and empty cells also count as clear.
	 */
	public boolean isClearAt(int x, int y) {
		if (tileMap == null) {
			return true;
		}
		if (tileIndexAt(x, y) == -1) {
			return true; // no tile
		}
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], TILE_KIND_0)) {
			return true;
		}
		if (SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 15) && SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 14) && SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 13)) {
			return true;
		}

		return false;
	}

	/**
	 * Inverted test: a present tile is floor when its definition lacks flag 14; off-map, empty and
	 * no-map cases return false.
	 */
	public boolean isFloorAt(int x, int y) {
		if (tileMap == null) {
			return false;
		}
		if (tileIndexAt(x, y) == -1) {
			return false;
		}
		if (!SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 14)) {
			return true;
		}
		return false;
	}

	/**
	 * Performs the same test as isPassableSidewaysAt.
	 */
	public boolean isOpenAt(int x, int y) {
		if (tileMap == null) {
			return true;
		}
		if (tileIndexAt(x, y) == -1) {
			return true;
		}
		if (!SpriteRenderer.hasFlag(tileFlags[tileIdOf(tileIndexAt(x, y))], (byte) 15)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the raw cell byte, or -1 for positions outside the grid, including negative x. A
	 * stored 0xFF byte also reads as -1, so callers cannot tell it from off-map.
	 */
	private byte tileIndexAt(int x, int y) {
		int p = (x / tileWidth) * mapSize[1] + y / tileHeight;
		if (p < 0 || p >= tileMap.length
				|| y >= mapSize[1] * tileHeight
				|| x > mapSize[0] * tileWidth) {
			return -1;
		} else if (x < 0) {
			return -1;
		}
		return tileMap[p];
	}

	/**
	 * Takes the top two bits of the byte; the arithmetic shift followed by the mask works for
	 * negative bytes too. For example, 0x85 (-123) shifts to -2 and masks to 2.
	 */
	public static int tileTypeOf(int i) {
		// first two bits store the type val
		int k;
		k = ((i >> 6) & 0x3);
		return k;
	}

	/**
	 * Extracts bit 6 of the cell byte: shifting left 1 then right 7 brings that bit down to
	 * position 0.
	 */
	public static int tileFlagOf(int i) {
		return ((i << 1) >> 7) & 0x1;
	}

	public static int tileIdOf(int i) {
		// last 6 bits stores the id val
		return (i & 0x3F);
	}

	/**
	 * Maps a signed byte to 0..255; for example, -56 becomes 200.
	 */
	static int unsignedByte(byte b) {
		int i = b;
		if (i < 0) {
			i = 256 + i;
		}
		return i;
	}

	/**
	 * Each row's position is multiplied by e. The loop stops at the first row that starts right of
	 * the view, so rows must be sorted by x; rows ending left of the camera are skipped.
	 */
	public void drawSprites(int id, short[][] s, boolean alt, int t, int e) {
		short u = (short) SpriteRenderer.getImage(id).getWidth();
		short v = (short) SpriteRenderer.getImage(id).getHeight();
		for (int i = 0; i < s.length; i++) {
			int a, b;
			a = s[i][0] * e;
			b = s[i][1] * e;

			if (a > cameraX + viewWidth) {
				return;
			}
			if (a + u >= cameraX) {
				SpriteRenderer.drawRegion(id, a, b, 0, 0, u, v, Graphics.TOP | Graphics.LEFT, (byte) 0, t);
			}
		}
	}

	/**
	 * Each row draws r copies of the image side by side, u pixels apart, with r read from column
	 * 2. The early return again expects rows sorted by x.
	 */
	public void drawTiledSprites(int id, short[][] s, boolean alt, int t) {

		byte w = (byte) 0;
		short u = (short) SpriteRenderer.getImage(id).getWidth();
		short v = (short) SpriteRenderer.getImage(id).getHeight();
		for (int i = 0; i < s.length; i++) {
			byte r = 1;
			// A table whose first row has only two columns is treated as one copy per row.
			if (s[0].length == 2) {
				r = (byte) 1;
			} else {
				r = (byte) s[i][2];
			}
			if (s[i][0] > cameraX + viewWidth) {
				return;
			}
			if (s[i][0] + u * r >= cameraX) {
				for (byte j = 0; j < r; j++) {
					SpriteRenderer.drawRegion(id, s[i][0] + j * u, s[i][1], 0, 0, u, v, 36,
							w, t);
				}
			}
		}
	}

	public static int tileIdOfCell(int i) {
		// last 6 bits stores the id val
		return (i & 0x3F);
	}

	/**
	 * An empty or off-map cell gives -1, which masks to 63.
	 */
	public int tileIdAt(int p, int q) {
		return tileIdOfCell(tileIndexAt(p, q));
	}

	/**
	 * The resource layout is columns and rows as unsigned bytes, tile width and height as signed
	 * bytes, then columns*rows cell bytes in column order. After these come a short count and, for
	 * each definition, a length byte, that many name bytes and a short flag word, with shorts read
	 * big-endian by DataInputStream.
	 */
	public void loadMapFile(String a) {
		tileMap = null;
		tileFlags = null;

		DataInputStream d = new DataInputStream(getClass().getResourceAsStream(a));

		try {
			mapSize[0] = unsignedByte(d.readByte());
			mapSize[1] = unsignedByte(d.readByte());
			// Read as signed bytes, so tile sizes above 127 px would come out negative.
			tileWidth = d.readByte();
			tileHeight = d.readByte();
			// Sized from the header, so the file must hold exactly columns*rows cell bytes before
			// the definition count, or the following fields are misread.
			tileMap = new byte[mapSize[0] * mapSize[1]];
			d.readFully(tileMap);

			short c = d.readShort();
			tileNames = new String[c];
			tileFlags = new short[c];

			byte len;
			byte[] data;

			for (int i = 0; i < c; i++) {
				// The name length is a signed byte, so each name must be 0..127 bytes long.
				len = d.readByte();
				data = new byte[len];
				d.readFully(data);
				tileNames[i] = new String(data);
				tileFlags[i] = d.readShort();
			}
			d.close();

		} catch (IOException ye) {
			ye.printStackTrace();
		}

	}

	/**
	 * Sets the row's state to i and restarts its counter at 0. On a kind-3 trigger a non-zero
	 * state starts its blink-and-respawn sequence, and on other kinds it stops findItemHit from
	 * returning that row.
	 */
	public void setItemState(byte i, int index, short[][] s) {
		s[index][4] = (byte) 0;
		s[index][3] = i;
	}

	byte[] tileSteps = new byte[] { -1, -1, -1, -1, (byte) 1, (byte) 1, (byte) 1, (byte) 1 };

	int itemWidth;

	int itemHeight;

	public static final byte PROP_KIND_0 = 0;

	public static final byte PROP_KIND_1 = 1;

	public static final byte PROP_KIND_2 = 2;

	public static final byte PROP_KIND_3 = 3;

	public static final byte PROP_KIND_4 = 4;

	public static final byte PROP_KIND_5 = 5;

	public static final byte PROP_KIND_6 = 6;

	public static final byte PROP_KIND_7 = 7;

	public static final byte PROP_KIND_8 = 8;

	public static final byte PROP_KIND_9 = 9;

	public static final byte PROP_KIND_10 = 10;

	public static final byte PROP_KIND_11 = 11;

	public static final byte PROP_KIND_12 = 12;

	public static final byte PROP_KIND_13 = 13;

	public static final byte PROP_KIND_14 = 14;

	public static final byte PROP_KIND_15 = 15;

	public static final byte PROP_KIND_16 = 16;

	public static final byte PROP_KIND_17 = 17;

	public static final byte PROP_KIND_18 = 18;

	public void updateItems() {
		if (triggers == null) {
			return;
		}

		// Vertical bob offsets; frameCount % 6 walks them, so a sprite rises to -4 px and returns
		// over six frames (frame 9 gives index 3, -4).
		byte[] move = new byte[] { -1, -2, -3, -4, -3, -2 };
		for (int i = 0; i < triggers.length; i++) {
			switch (triggers[i][2]) {
				case TRIGGER_KIND_0:
					// A kind-0 trigger stays visible until its state is set to 1.
					if (triggers[i][3] != 1) {
						SpriteRenderer.drawImage(40, triggers[i][0] - 2, triggers[i][1] + 6, 36,
								(byte) 0, 50);
					}
					break;
				case TRIGGER_KIND_1:
					move = new byte[] { -1, -2, -3, -4, -3, -2 };
					SpriteRenderer.drawRegion(85, triggers[i][0] + 5, triggers[i][1] + 6, 0, 15, 5, 2, 36,
							(byte) 0, 25);
					SpriteRenderer.drawRegion(85, triggers[i][0] + 5, triggers[i][1] + 6 - 2 + move[GameCanvas.frameCount % 6], 0, 0, 5, 15, 36,
							(byte) 0, 25);
					// Once its state is 1, the counter in column 5 counts five calls and then
					// resets the state to 0, making the trigger active again.
					if (triggers[i][3] == 1) {
						triggers[i][5]++;
						if (triggers[i][5] >= 5) {
							triggers[i][5] = 0;
							triggers[i][3] = 0;
						}
					}
					break;
				case TRIGGER_KIND_2:
					move = new byte[] { -1, -2, -3, -4, -3, -2 };
					if (triggers[i][3] == 0) {
						SpriteRenderer.drawRegion(3, triggers[i][0] - 9, triggers[i][1] + move[GameCanvas.frameCount % 6], 0, 0, 18, 18, 36,
								(byte) 0, 25);
					}
					break;

				case TRIGGER_KIND_3:

					// While the state is 0 the closed frame is shown; any other state runs a
					// sequence on column 4.
					if (triggers[i][3] == 0) {
						SpriteRenderer.drawRegion(17, triggers[i][0] - 5, triggers[i][1] + 6, 0, 0, 26, 19, 36,
								(byte) 0, 25);
					} else {
						// Counts 0 to 5 are drawn, then only odd counts, so 6, 8 and 10 are blank;
						// the count stops at 10, so the trigger stays hidden afterwards.
						if (triggers[i][4] >= 5) {
							if (triggers[i][4] % 2 != 0) {
								SpriteRenderer.drawRegion(17, triggers[i][0] - 5, triggers[i][1] + 6, 0, 19, 26, 30,
										36, (byte) 0, 25);
							}
						} else {
							SpriteRenderer.drawRegion(17, triggers[i][0] - 5, triggers[i][1] + 6, 0, 19, 26, 30, 36,
									(byte) 0, 25);

						}
						// At step 6, exactly once, the trigger whose index is in column 5 becomes
						// active again at this trigger's position.
						if (triggers[i][4] == 6) {
							triggers[triggers[i][5]][3] = 0;
							triggers[triggers[i][5]][0] = triggers[i][0];
							triggers[triggers[i][5]][1] = triggers[i][1];
						}
						triggers[i][4]++;
						if (triggers[i][4] >= 10) {
							triggers[i][4] = 10;
						}

					}
					break;

				case TRIGGER_KIND_4:
					// Column 5 cycles 0..4 only while the trigger is active.
					if (triggers[i][3] == 0) {
						move = new byte[] { -1, -2, -3, -4, -3, -2 };
						SpriteRenderer.drawRegion(13, triggers[i][0] + 4, triggers[i][1] + 6 - 2 + move[GameCanvas.frameCount % 6], 15, 0, 7, 16, 36,
								(byte) 0, 25);
						triggers[i][5]++;
						if (triggers[i][5] >= 5) {
							triggers[i][5] = 0;
						}
					}

					break;

			}
		}
	}

	/**
	 * Returns the index of the first trigger of kind it that is active (state 0) and whose box
	 * meets the rectangle (x, y, w, h), or -1 if none does or the level has no triggers.
	 */
	public int findItemHit(int x, int y, int w, int h, int it) {
		if (triggers == null) {
			return -1;
		}

		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i][2] != it) {
				continue; // only return relevant data
			}
			switch (triggers[i][2]) {
				case TRIGGER_KIND_0:
					// The box size goes into the shared itemWidth and itemHeight fields, which
					// keep the last kind's size after the call.
					itemWidth = 16;
					itemHeight = 10;
					break;
				case TRIGGER_KIND_1:
					itemWidth = 16;
					itemHeight = 16;
					break;
				case TRIGGER_KIND_2:
					itemWidth = 16 * 2;
					itemHeight = 32 * 2;
					break;

				case TRIGGER_KIND_3:
					itemWidth = 16;
					itemHeight = 16;
					break;

				case TRIGGER_KIND_4:
					itemWidth = 16;
					itemHeight = 16;
					break;

			}

			switch (triggers[i][2]) {

				case TRIGGER_KIND_0:
				case TRIGGER_KIND_1:
				case TRIGGER_KIND_3:
				case TRIGGER_KIND_4:
					if (SpriteRenderer.intersects(triggers[i][0], triggers[i][1],
							itemWidth, itemHeight, x, y, w, h)) {

						// A hit on an inactive trigger does not end the search, so a later active
						// trigger of the same kind can still be returned.
						if (triggers[i][3] == 0) {
							return i;
						}
					}
					break;

				// Kind 2 uses a box centred on its point: it stands half its height below y. For a
				// trigger at (848, 256) the box spans x 832..864 and y 224..288.
				case TRIGGER_KIND_2:
					if (SpriteRenderer.intersects(triggers[i][0] - itemWidth / 2,
							triggers[i][1] + itemHeight / 2, itemWidth,
							itemHeight, x, y, w, h)) {
						if (triggers[i][3] == 0) {
							return i;
						}
					}
					break;

			}

		}
		return -1;
	}

	byte flashStep = 0;

	/**
	 * Draws two nested one-pixel outlines of the view in colours that pulse through the table, one
	 * step per call; after nine steps it clears invert and resets.
	 */
	public void drawFlash() {

		int[] colors = new int[] { 0xFF0000, 0xC10000, 0x8E0002, 0xC10000, 0xFF0000, 0xC10000, 0x8E0002, 0xC10000, 0xFF0000 };

		SpriteRenderer.drawRect((byte) 1, cameraX, cameraY, viewWidth - 1, viewHeight - 1, false, Graphics.TOP
				| Graphics.LEFT, colors[flashStep], 9000);
		SpriteRenderer.drawRect((byte) 1, cameraX + 1, cameraY + 1, viewWidth - 3, viewHeight - 3, false, Graphics.TOP
				| Graphics.LEFT, colors[flashStep], 9000);

		// The reset happens at the table length, so flashStep stays within 0..8 for the next call.
		flashStep++;
		if (flashStep >= colors.length) {
			invert = false;
			flashStep = 0;
		}

	}

	/**
	 * Draws each prop according to its kind in column 2; a kind with no case draws nothing.
	 */
	public void drawProps() {
		// Nothing is drawn while c.propsHidden is set.
		if (props == null || c.propsHidden) {
			return;
		}
		for (int i = 0; i < props.length; i++) {

			switch (props[i][2]) {
				case PROP_KIND_0:
					SpriteRenderer.drawImage(52, props[i][0] - 9, props[i][1], 36,
							(byte) 0, 50);
					// Two 3x8 flickers above the image take source x 0 on frames divisible by 3
					// and x 4 on the others.
					SpriteRenderer.drawRegion(38, props[i][0] - 4, props[i][1] - 32,
							GameCanvas.frameCount % 3 == 0 ? 0 : 4, 0, 3, 8, 36, (byte) 0,
							50);

					SpriteRenderer.drawRegion(38, props[i][0] + 16, props[i][1] - 32,
							GameCanvas.frameCount % 3 == 0 ? 0 : 4, 0, 3, 8, 36, (byte) 0,
							50);

					break;

				case PROP_KIND_1:
					SpriteRenderer.drawImage(86, props[i][0] - 5, props[i][1], 36,
							props[i][4] == 0 ? (byte) 0 : (byte) 1, 50);
					break;

				case PROP_KIND_2:
					SpriteRenderer.drawImage(87, props[i][0] - 32, props[i][1], 36,
							props[i][4] == 0 ? (byte) 0 : (byte) 1, 50);
					break;

				case PROP_KIND_3:
					SpriteRenderer.drawImage(55, props[i][0] - 25, props[i][1], 20,
							(byte) 0, 25);
					break;

				case PROP_KIND_4:
					SpriteRenderer.drawImage(56, props[i][0] - 20, props[i][1] + 10, 36,
							(byte) 0, 25);
					break;

				case PROP_KIND_5:
					SpriteRenderer.drawImage(18, props[i][0], props[i][1], 36,
							(byte) 0, 50);

					break;

				case PROP_KIND_6:
					// Animation table: over a 14-frame cycle, frames 0-9 show frame 0, frames
					// 10-11 frame 1 and frames 12-13 frame 2; for example, frameCount 25 gives 25
					// % 14 = 11, so source x 32.
					byte[] lf = new byte[] {
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 };
					// Seven segments of image 42 are stacked 16 px apart upward from y, and image
					// 41 caps them 111 px above y.
					for (int j = 0; j < 7; j++) {
						SpriteRenderer.drawImage(42, props[i][0] + 9, props[i][1] - j * 16,
								36, (byte) 0, 15);
					}
					SpriteRenderer.drawImage(41, props[i][0] - 14, props[i][1] - 16 * 7 + 1, 36,
							(byte) 0, 15);
					SpriteRenderer.drawRegion(51, props[i][0] - 23, props[i][1] - 41 - 32, 32 * lf[GameCanvas.frameCount % 14], 0, 32, 41, 36,
							(byte) 0, 15);
					break;

				case PROP_KIND_7:
					for (int j = 0; j < 7; j++) {
						SpriteRenderer.drawImage(42, props[i][0] + 9, props[i][1] - j * 16,
								36, (byte) 0, 15);
					}
					SpriteRenderer.drawImage(41, props[i][0] - 14, props[i][1] - 16 * 7 + 1, 36,
							(byte) 0, 15);
					break;

				case PROP_KIND_8:
					SpriteRenderer.drawImage(48, props[i][0] - 8, props[i][1] + 2, 36,
							(byte) 0, 25);
					break;

				case PROP_KIND_9:
					lf = new byte[] {
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 };
					SpriteRenderer.drawRegion(51, props[i][0] - 8, props[i][1], 32 * lf[GameCanvas.frameCount % 14], 0, 32, 41, Graphics.TOP | Graphics.LEFT, (byte) 0,
							15);
					break;

				case PROP_KIND_10:
					lf = new byte[] {
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 };
					SpriteRenderer.drawImage(55, props[i][0] - 25, props[i][1], 20,
							(byte) 0, 25);
					for (int j = 0; j < 3; j++) {
						SpriteRenderer.drawRegion(51, props[i][0] - 29, props[i][1] + 10 + j * 34, 32 * lf[GameCanvas.frameCount % 14], 0, 32, 41, Graphics.TOP | Graphics.LEFT, (byte) 0,
								25);
					}
					break;

				case PROP_KIND_11:
					int w;
					// Direction 0 lays column-4 segments of 32 px to the right and puts image 8 at
					// the end; for example {0, 160, 11, 0, 7, 0} draws segments from x 0 to 192
					// and the end at 224. Direction 1 mirrors this to the left with transform 1.
					if (props[i][3] == 0) {
						for (int j = 0; j < props[i][4]; j++) {
							SpriteRenderer.drawImage(7, props[i][0] + j * 32, props[i][1], 36,
									(byte) 0, 50);
						}
						SpriteRenderer.drawImage(8, props[i][0] + props[i][4] * 32,
								props[i][1], 36, (byte) 0, 50);
					}
					if (props[i][3] == 1) {
						for (int j = 0; j < props[i][4]; j++) {
							SpriteRenderer.drawImage(7, props[i][0] - 32 - j * 32,
									props[i][1], 36, (byte) 1, 50);
						}
						SpriteRenderer.drawImage(8, props[i][0] - props[i][4] * 32 - 16,
								props[i][1], 36, (byte) 1, 50);
					}
					break;

				case PROP_KIND_12:
					// A diagonal of column-4 steps, each 16 px across and 16 px down from y - 32,
					// running right for direction 0 and left for direction 1. For example {384,
					// 208, 12, 1, 6, 0} steps from (384, 176) to (304, 256) and puts image 91 at
					// (283, 272).
					int p = 16;
					if (props[i][3] == 0) {
						for (int j = 0; j < props[i][4]; j++) {
							SpriteRenderer.drawImage(90, props[i][0] + j * p, props[i][1]
									- 32 + j * p, 20, (byte) 1, 50);
						}
						SpriteRenderer.drawImage(90, props[i][0] - 5, props[i][1] - 32 - 5,
								20, (byte) 1, 50);

						SpriteRenderer.drawImage(91, props[i][0] + props[i][4] * p, props[i][1]
								- 32 + props[i][4] * p, 20, (byte) 1,
								50);
					}
					if (props[i][3] == 1) {
						for (int j = 0; j < props[i][4]; j++) {
							SpriteRenderer.drawImage(90, props[i][0] - j * p,
									props[i][1] - 32 + j * p, 20, (byte) 0, 50);
						}
						SpriteRenderer.drawImage(90, props[i][0] + 5,
								props[i][1] - 32 - 5, 20, (byte) 0,
								50);
						SpriteRenderer.drawImage(91, props[i][0] - props[i][4] * p - 5,
								props[i][1] - 32 + props[i][4] * p, 20, (byte) 0, 50);
					}
					break;

				case PROP_KIND_13:
					SpriteRenderer.drawImage(95, props[i][0], props[i][1] + 3, 36,
							(byte) 0, 25);
					break;

				case PROP_KIND_14:
					SpriteRenderer.drawImage(92, props[i][0], props[i][1] + 3, 36,
							(byte) 0, 25);
					break;

				case PROP_KIND_15:
					SpriteRenderer.drawImage(5, props[i][0], props[i][1], 36,
							(byte) 0, 50);
					// Image 5 marks both ends, (column 4 - 1) * 16 px apart, and image 6 fills
					// every 32 px between them. With length 26 at x 544 the ends fall at 544 and
					// 944, with 12 fillers from 560 to 912.
					SpriteRenderer.drawImage(5, props[i][0] + (props[i][4] - 1) * 16,
							props[i][1], 36, (byte) 0, 50);
					for (int j = 0; j < (props[i][4] - 2) / 2; j++) {
						SpriteRenderer
								.drawImage(6, props[i][0] + 16 + j * 2 * 16, props[i][1],
										36, (byte) 0,
										50);
					}
					break;

				case PROP_KIND_16:
					p = 0;
					w = 66;

					// Direction 1 shifts the image 66 px left and draws it with transform 1.
					SpriteRenderer.drawImage(88, props[i][0] + (props[i][3] == 0 ? p : -w),
							props[i][1], Graphics.TOP | Graphics.LEFT,
							props[i][3] == 0 ? (byte) 0 : (byte) 1, 19);
					break;
				case PROP_KIND_17:
					SpriteRenderer.drawImage(102, props[i][0], props[i][1],
							Graphics.TOP | Graphics.LEFT, (byte) 0, 19);
					break;

				case PROP_KIND_18:
					SpriteRenderer.drawImage(103, props[i][0], props[i][1],
							Graphics.TOP | Graphics.LEFT, (byte) 0, 19);
					break;

			}
		}
	}
}
