import javax.microedition.lcdui.Graphics;

/**
 * SMS mall, opened with the right soft key while walking (GameScreen2 state 12). update only runs
 * while a key is down, so it is the key handler; the purchase prompt is drawn on top by
 * GameScreen2.paint.
 */
public class ShopScreen {
	/**
	 * Purchase codes on sale. 7 (save) is bought from the save menu, 8 (revive) on death and
	 * 11-13 by the story.
	 */
	static final int[] codes = {0, 1, 2, 3, 4, 5, 6, 9, 10};
	GameScreen2 owner;
	String[] labels;
	int cursor = 0;

	public ShopScreen(GameScreen2 owner) {
		this.owner = owner;
		labels = new String[codes.length];
		for (int i = 0; i < codes.length; ++i) {
			// Labels are built once here, so Shop must already be filled by parseConfig; a price
			// changed later is not shown.
			labels[i] = Shop.productNames[codes[i]] + " " + Shop.productPrices[codes[i]] + "元";
		}
	}

	public void open() {
		cursor = 0;
	}

	public void update() {
		// The switch tests the whole mask, so two keys held together match no case. Up, left and
		// the digits 2 and 4 move up; down, right, 6 and 8 move down, both wrapping.
		switch (GameCanvas.heldKeys) {
			case 1:
			case 4:
			case 512:
			case 2048:
				--cursor;
				if (cursor < 0) {
					cursor = codes.length - 1;
				}
				break;
			case 2:
			case 8:
			case 8192:
			case 32768:
				++cursor;
				if (cursor > codes.length - 1) {
					cursor = 0;
				}
				break;
			case 16:
			case 32:
			case 4096:
				// The message shows only when requestPurchase returns true.
				if (Purchase.requestPurchase(codes[cursor])) {
					owner.addMessage("已开启");
				}
				break;
			case 64:
				owner.popState();
		}
		// Keys are cleared after every pass, so one press moves the cursor once.
		GameScreen2.canvas.clearKeys();
	}

	public void paint(Graphics g) {
		GameCanvas c = GameScreen2.canvas;
		g.setClip(0, 0, c.canvasWidth, c.canvasHeight);
		g.setColor(12191766);
		g.fillRect(0, 0, c.canvasWidth, c.canvasHeight);
		Collision.drawPanel(g, 0, 0, c.canvasWidth, c.canvasHeight, false, 1);
		g.setColor(0xFFFFFF);
		g.drawString("商城", (c.canvasWidth - GameCanvas.font.stringWidth("商城")) / 2, 8, 0);
		Collision.drawMenuList(c, labels, g, cursor, 10, GameCanvas.lineHeight + 12, c.canvasWidth - 20, c.canvasHeight - GameCanvas.lineHeight - 40);
		GameScreen2.drawPageArrows(g, 0);
	}
}
