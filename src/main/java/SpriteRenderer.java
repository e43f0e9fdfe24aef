import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite queue everything is drawn through. Each draw call queues one command in the next
 * slot with its depth, in world coordinates. Once per paint GameCanvas sorts spriteOrder by
 * spriteDepth, renders each slot less the camera and empties the queue.
 * Image id n is the resource "/n.png"; map tile i is image 200 + i.
 */
public final class SpriteRenderer
{
	static final int MAX_SPRITES = 1024;
	// Command kinds. Rectangles, arcs and text use the kind bytes their callers pass.
	static final byte REGION = 0;
	static final byte RECT = 1;
	static final byte ARC = 2;
	static final byte TEXT = 4;
	// The callers' transforms 0 none, 1 mirrored left-right, 2 top-bottom, 3 both, as MIDP's.
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	static int spriteCount;
	static int[] spriteOrder = new int[MAX_SPRITES];
	static int[] spriteDepth = new int[MAX_SPRITES];
	// Per slot: kind, image id or colour, x, y, srcX or start angle, srcY or arc angle, width,
	// height, anchor, transform or fill or outline, second colour.
	static int[][] commands = new int[MAX_SPRITES][11];
	static String[] texts = new String[MAX_SPRITES];
	static Image[] images = new Image[264];

	private static void queue(int kind, int id, int x, int y, int a, int b, int w, int h, int anchor, int mode, int color, String text, int depth)
	{
		int slot = spriteCount++;
		spriteOrder[slot] = slot;
		spriteDepth[slot] = depth;
		texts[slot] = text;
		int[] c = commands[slot];
		c[0] = kind;
		c[1] = id;
		c[2] = x;
		c[3] = y;
		c[4] = a;
		c[5] = b;
		c[6] = w;
		c[7] = h;
		c[8] = anchor;
		c[9] = mode;
		c[10] = color;
	}

	public static void render(Graphics g, int slot)
	{
		int[] c = commands[slot];
		int x = c[2] - StageMap.cameraX;
		int y = c[3] - StageMap.cameraY;
		switch (c[0])
		{
			case REGION:
				g.drawRegion(getImage(c[1]), c[4], c[5], c[6], c[7], TRANSFORMS[c[9]], x, y, c[8]);
				break;
			case TEXT:
				if (c[9] == 1)
				{
					g.setColor(c[1]);
					g.drawString(texts[slot], x - 1, y, c[8]);
					g.drawString(texts[slot], x + 1, y, c[8]);
					g.drawString(texts[slot], x, y - 1, c[8]);
					g.drawString(texts[slot], x, y + 1, c[8]);
				}
				g.setColor(c[10]);
				g.drawString(texts[slot], x, y, c[8]);
				break;
			default:
				if ((c[8] & Graphics.HCENTER) != 0) x -= c[6] / 2;
				else if ((c[8] & Graphics.RIGHT) != 0) x -= c[6];
				if ((c[8] & Graphics.VCENTER) != 0) y -= c[7] / 2;
				else if ((c[8] & Graphics.BOTTOM) != 0) y -= c[7];
				g.setColor(c[1]);
				if (c[0] == RECT && c[9] == 1) g.fillRect(x, y, c[6], c[7]);
				else if (c[0] == RECT) g.drawRect(x, y, c[6], c[7]);
				else if (c[9] == 1) g.fillArc(x, y, c[6], c[7], c[4], c[5]);
				else g.drawArc(x, y, c[6], c[7], c[4], c[5]);
		}
	}

	// A region of an image.
	public static void draw(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth)
	{
		queue(REGION, id, x, y, srcX, srcY, w, h, anchor, transform, 0, null, depth);
	}

	public static void drawRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth)
	{
		draw(id, x, y, srcX, srcY, w, h, anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth)
	{
		draw(id, x, y, srcX, srcY, w, h, anchor, transform, depth);
	}

	public static void drawSpriteRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth)
	{
		draw(id, x, y, srcX, srcY, w, h, anchor, transform, depth);
	}

	// A whole image.
	public static void draw(int id, int x, int y, int anchor, byte transform, int depth)
	{
		Image image = getImage(id);
		draw(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
	}

	public static void drawImage(int id, int x, int y, int anchor, byte transform, int depth)
	{
		draw(id, x, y, anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, int anchor, byte transform, int depth)
	{
		draw(id, x, y, anchor, transform, depth);
	}

	public static void drawSpriteFrame(int id, int x, int y, int anchor, byte transform, int depth)
	{
		draw(id, x, y, anchor, transform, depth);
	}

	// A cell {srcX, srcY, w, h} of an image.
	public static void draw(int id, int x, int y, byte[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell[0], cell[1], cell[2], cell[3], anchor, transform, depth);
	}

	public static void draw(int id, int x, int y, short[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell[0], cell[1], cell[2], cell[3], anchor, transform, depth);
	}

	public static void drawClip(int id, int x, int y, byte[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell, anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, byte[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell, anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, short[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell, anchor, transform, depth);
	}

	public static void drawSpriteSegment(int id, int x, int y, short[] cell, int anchor, byte transform, int depth)
	{
		draw(id, x, y, cell, anchor, transform, depth);
	}

	// A number, its decimal digits left to right from x, each the digit's cell of the image, gap
	// px apart.
	public static void drawSprite(byte value, int x, int y, byte[][] digitCells, int id, int gap, int depth)
	{
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++)
		{
			byte[] cell = digitCells[digits.charAt(i) - '0'];
			draw(id, x, y, cell, 36, (byte) 0, depth);
			x += cell[2] + gap;
		}
	}

	// Text in one colour.
	public static void draw(byte kind, String text, int x, int y, int anchor, int color, int depth)
	{
		queue(TEXT, 0, x, y, 0, 0, 0, 0, anchor, 0, color, text, depth);
	}

	// Text in the second colour over a one-pixel outline in the first.
	public static void draw(byte kind, String text, int x, int y, int anchor, int outline, int color, int depth)
	{
		queue(TEXT, outline, x, y, 0, 0, 0, 0, anchor, 1, color, text, depth);
	}

	// A rectangle, filled or outlined, placed by its anchor.
	public static void draw(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth)
	{
		queue(RECT, color, x, y, 0, 0, w, h, anchor, fill ? 1 : 0, 0, null, depth);
	}

	public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth)
	{
		draw(kind, x, y, w, h, fill, anchor, color, depth);
	}

	// An arc, filled or outlined, placed by its anchor.
	public static void draw(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int depth)
	{
		queue(ARC, color, x, y, startAngle, arcAngle, w, h, anchor, fill ? 1 : 0, 0, null, depth);
	}

	public static void drawSprite(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int depth)
	{
		draw(kind, x, y, w, h, startAngle, arcAngle, fill, anchor, color, depth);
	}

	public static Image getImage(int id)
	{
		if (images[id] == null)
		{
			try
			{
				images[id] = Image.createImage("/" + id + ".png");
			} catch (java.io.IOException e)
			{
				e.printStackTrace();
			}
		}
		return images[id];
	}

	public static void loadSprite(int id)
	{
		getImage(id);
	}

	public static void loadSprites(int id)
	{
		getImage(id);
	}

	// Tile i of the map becomes image 200 + i, loaded from the resource of its name.
	public static void loadImages(String[] names, int mode)
	{
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				images[200 + i] = Image.createImage("/" + names[i]);
			} catch (java.io.IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void release(int id)
	{
		images[id] = null;
	}

	public static void hide(int id)
	{
		release(id);
	}

	public static void clearAll()
	{
		images = new Image[images.length];
	}

	public static void clearCache()
	{
		clearAll();
	}

	public static void load(int[] ids)
	{
		for (int i = 0; i < ids.length; i++) getImage(ids[i]);
	}

	public static void setSprites(int[] ids)
	{
		load(ids);
	}

	public static void unload(int[] ids)
	{
		for (int i = 0; i < ids.length; i++) release(ids[i]);
	}

	public static boolean hasFlag(short flags, byte bit)
	{
		return (flags >> bit & 1) != 0;
	}

	// A rectangle stands on its point, as the game draws with anchor 36: it covers x .. x + w
	// across and y - h .. y up.
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
	}
}
