import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet cut into actions of frames, read from a .ani text file:
 * "@img=" the sheet path, "@actions=" the action count, then for each action "@frames=" its frame
 * count followed by one line per frame "sx,sy,w,h,ox,oy[,bx,by,bw,bh[,hx,hy,hw,hh]]". Every line
 * ends in CRLF. The frame is drawn at (x+ox, y+oy); the body box b and the hit box h are relative
 * to (x, y), and a missing box has size 0.
 */
public class Animation {
	Image image;
	int[][][] frames;

	/**
	 * A missing file leaves frames and image null; drawing then does nothing.
	 */
	public Animation(String path) {
		String text = GameScreen2.canvas.readText(path);
		int begin = text.indexOf("@img=");
		// Without "@img=" nothing else is read, so frames and image stay null and every query
		// below gives its empty answer.
		if(begin == -1) {
			return;
		}

		int end = text.indexOf("\r\n", begin);
		image = Collision.loadImage(null, text.substring(begin + 5, end));
		begin = text.indexOf("@actions=", end);
		end = text.indexOf("\r\n", begin);
		// The offset 9 skips the "@actions=" tag; the count runs up to the CRLF.
		int[][][] table = new int[Integer.parseInt(text.substring(begin + 9, end))][][];

		for(int a = 0; a < table.length; ++a) {
			begin = text.indexOf("@frames=", end);
			end = text.indexOf("\r\n", begin);
			table[a] = new int[Integer.parseInt(text.substring(begin + 8, end))][];
			for(int f = 0; f < table[a].length; ++f) {
				// Frame lines follow the "@frames=" line directly: the +2 steps over the previous
				// CRLF, so no blank line may come between them.
				begin = end + 2;
				end = text.indexOf("\r\n", begin);
				// 14 slots, so frames that leave out the body or hit box read 0 there.
				table[a][f] = Collision.parseInts(text.substring(begin, end), 14);
			}
		}

		frames = table;
	}

	public void release() {
		frames = null;
		image = null;
	}

	/**
	 * The frame record, or null for an action or frame that does not exist.
	 */
	int[] getFrame(int action, int frame) {
		if(frames == null || action < 0 || action >= frames.length || frame < 0 || frame >= frames[action].length) {
			return null;
		}

		return frames[action][frame];
	}

	/**
	 * Draws nothing when the image is missing or the action or frame does not exist.
	 */
	public void draw(Graphics g, int x, int y, int action, int frame, boolean flip) {
		int[] f = getFrame(action, frame);
		if(f == null || image == null) {
			return;
		}

		// Mirrored, the offset is measured leftward from x: x=100, ox=5, w=20 draws at 75..95, the
		// mirror image of 105..125.
		g.drawRegion(image, f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : 0, flip ? x - f[4] - f[2] : x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int x, int y, int action, int frame, boolean flip) {
		draw(g, x, y, action, frame, flip);
	}

	/**
	 * Never 0, since callers take the tick modulo this count.
	 */
	public int getFrameCount(int action) {
		if(frames == null || action < 0 || action >= frames.length || frames[action].length == 0) {
			return 1;
		}

		return frames[action].length;
	}

	public int frameCount(int action) {
		return getFrameCount(action);
	}

	public int getStateCount() {
		return frames == null ? 0 : frames.length;
	}

	public int getCount() {
		return getStateCount();
	}

	/**
	 * {width, height} of the frame, {0, 0} when it does not exist.
	 */
	public int[] getSize(int action, int frame) {
		int[] f = getFrame(action, frame);
		return f == null ? new int[]{0, 0} : new int[]{f[2], f[3]};
	}

	/**
	 * A new body box relative to the anchor on each call; all 0 when the frame has none.
	 */
	public Region getRegion(int action, int frame) {
		int[] f = getFrame(action, frame);
		return f == null ? new Region() : new Region(f[6], f[7], f[8], f[9]);
	}

	/**
	 * A new attack box relative to the anchor, or null when the frame has none.
	 */
	public Region getHitRegion(int action, int frame) {
		int[] f = getFrame(action, frame);
		// A hit box of size 0 by 0 counts as missing, even if its position is set.
		if(f == null || f[12] == 0 && f[13] == 0) {
			return null;
		}

		return new Region(f[10], f[11], f[12], f[13]);
	}
}
