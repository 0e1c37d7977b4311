/*
 * Runs a shop-and-inventory screen with two views. When itemIndex names a shop group, it lists
 * that group's categories and their available items and sells them to the hero; when itemIndex is
 * NONE, it shows the hero's inventory as a grid for selling and repairing. Both views move through
 * MODE_LIST, MODE_DETAIL and MODE_CONFIRM: handleKey steps mode up or down, and setMode sets the
 * cursors for the new mode, while stepping below MODE_LIST to -1 releases images and pops the
 * owner's state. paint draws from the same fields and also computes columnCount, rowCount and
 * menuItems, which handleKey then reads, so a paint must come before keys are handled. Money is
 * the static GameScreen2.gold, changed by buy and onMenuAction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EquipRepairScreen {
	/**
	 * Released in setMode when mode reaches -1.
	 */
	private Image weaponIcon = null;
	/**
	 * Entries of the inventory popup menu; paint rebuilds them every frame in MODE_DETAIL and
	 * setMode(false) clears them, so handleKey indexes the array built by the last paint.
	 */
	private String[] menuItems;

	private GameScreen2 owner;
	// shop index, or NONE when the player's own inventory is shown
	private int itemIndex;
	/**
	 * Chosen position that survives mode changes: a grid slot in the inventory view, and an index
	 * into the current category's items array in the shop view.
	 */
	private int savedCursor;
	/**
	 * Meaning depends on mode: a category row or grid slot in MODE_LIST, an item index or popup
	 * entry in MODE_DETAIL, and 0 or 1 in MODE_CONFIRM, where 1 means yes.
	 */
	private int cursor;
	/**
	 * One of the MODE_ constants, or -1 while the screen is being left.
	 */
	private int mode;
	/**
	 * Category index within ItemData.shopItemIds[itemIndex]; it follows cursor while in MODE_LIST.
	 */
	private int subIndex;
	/**
	 * Vertical pixel offset of the scrolling description text; paint advances it and any key in
	 * the shop view resets it to 0.
	 */
	int scrollOffset = 0;

	private static final int MODE_LIST = 0;
	private static final int MODE_DETAIL = 1;
	private static final int MODE_CONFIRM = 2;
	private static final int NONE = -1;
	/**
	 * Popup label chosen in MODE_DETAIL, carried out by onMenuAction only after the player
	 * confirms.
	 */
	private String pendingAction = null;
	/**
	 * Count of available items in the current category, recomputed when setMode enters MODE_DETAIL
	 * with reset.
	 */
	private int newItemCount;
	/**
	 * Position of the selection counted among available items only; paint uses it to decide how
	 * many rows to scroll past.
	 */
	private int rowOffset;
	/**
	 * Confirmation question shown in the inventory view's MODE_CONFIRM; null draws nothing.
	 */
	private String message;

	public EquipRepairScreen(GameScreen2 owner, int itemIndex) {
		message = null;
		pendingAction = null;
		this.owner = owner;
		this.itemIndex = itemIndex;
		mode = MODE_LIST;
		cursor = 0;
		subIndex = 0;
		savedCursor = 0;
		// A shop group with a single category has nothing to choose in MODE_LIST, so the screen
		// opens straight on that category's items.
		if (this.itemIndex != NONE
				&& ItemData.shopItemIds[this.itemIndex].length == 1){
			setMode(MODE_DETAIL, true);
		}
		loadIcon(this.itemIndex);
	}

	public void loadIcon(int i) {

		weaponIcon = Collision.loadImage(weaponIcon, "/itempng/weaponicon.png");
	}

	/**
	 * Switches to mode i. The shop view passes reset true, which recounts available items and
	 * restores the item row; the inventory view passes false, which only places the cursor for the
	 * new mode. Any call that ends at -1 leaves the screen.
	 */
	public void setMode(int i, boolean reset) {
		mode = i;
		if (reset) {
			newItemCount = 0;
			cursor = 0;
			// Returning to the category list forgets the chosen item row and its scroll position.
			if (mode == MODE_LIST) {
				savedCursor = 0;
				rowOffset = 0;
			}
			if (mode == MODE_DETAIL) {
				// Restores the item row last chosen in this group rather than always starting at
				// the top; hidden items at that row are stepped over.
				cursor = savedCursor;
				for (int j = 0; j < ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length; j++) {
					if (ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].available) {
						newItemCount++;
					} else if (j == cursor) {
						cursor++;
					}
				}
				savedCursor = cursor;
			}
		} else {
			// Clearing menuItems makes paint rebuild the popup for the newly selected slot.
			menuItems = null;
			if (mode == MODE_DETAIL) {
				this.message = null;
				cursor = 0;
			} else if (mode == MODE_LIST) {
				// Back in the grid, the cursor returns to the slot that was opened.
				cursor = savedCursor;
			} else if (mode == MODE_CONFIRM)
				cursor = 1;
		}

		// leaving the screen
		if (mode == -1) {
			weaponIcon = null;
			// Only the inventory view, which calls with reset false, clears the cached item icons.
			if (!reset)
				ItemData.clearItemIcons();
			owner.uiBackground = null;
			owner.popState();
		}
	}

	/**
	 * Grid size in slots, computed by paint from the canvas size and read by handleKey for row
	 * moves and scrolling.
	 */
	private int rowCount;
	private int columnCount;
	/**
	 * Index of the first grid row shown; a slot's inventory index is (row + scrollRow) *
	 * columnCount + column.
	 */
	private int scrollRow = 0;
	
	/**
	 * Draws the whole screen each frame, collecting the selection pointer position in cX and cY
	 * along the way, then draws the pointer and gold total last so they sit on top.
	 */
	public void paint(Graphics g) {
		String label = "";
		int cX = 0, cY = 0;
		g.setColor(255, 255, 255);
		g.setClip(0, 0, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight);
		g.drawImage(owner.uiBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		int px = 0, py = 0;
		int cellSize = GameScreen2.slotSize;
		if (itemIndex != NONE) {
			// Shop layout: a 40-pixel header, a left column gap*4 wide listing categories, then on
			// the right an items panel above a description panel.
			Collision.drawPanel(g, px, py, GameScreen2.canvas.canvasWidth, 40, false, 1);
			py = 40;
			Collision.drawPanel(g, px, py, owner.gap * 4, GameScreen2.canvas.canvasHeight - py, false, 2);
			px += owner.gap;
			py += 10;
			g.setColor(9, 62, 80);
			for (int i = 0; i < ItemData.shopItemIds[itemIndex].length; i++) {
				g.drawString(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][i]].label, px, py,
						Graphics.LEFT | Graphics.TOP);
				if (mode == MODE_LIST && i == cursor) {
					cX = px;
					cX += GameCanvas.font
							.stringWidth(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][i]].label);
					cY = py + owner.lineHeight / 2 + 1;
				}
				py += owner.lineHeight + 2;
			}
			py = 40;
			px += owner.gap * 3;
			// The items panel takes two thirds of the height below the header; a canvas height of
			// 320 gives h = 280 / 3 * 2 = 186, and the description panel gets the remaining 93.
			int h = (GameScreen2.canvas.canvasHeight - py) / 3 * 2;
			Collision.drawPanel(g, px, py, GameScreen2.canvas.canvasWidth - px, h, false, 2);
			Collision.drawPanel(g, px, py + h, GameScreen2.canvas.canvasWidth - px, GameScreen2.canvas.canvasHeight
					- (py + h) - 1, false, 3);
			py += 10;
			px += owner.gap;
			int x1 = px;
			// Number of rows that fit, each cellSize plus 4 pixels tall; with h = 186 and cellSize
			// 30 that is 171 / 34 = 5.
			int rowsPerFrame = (h - 15) / (cellSize + 4);
			// Available items to skip so that the row at rowOffset is the last one shown; with
			// rowOffset 6 and 5 rows per frame, two are skipped and available items 2 to 6 appear.
			// A zero or negative value skips none.
			int skip = rowOffset - rowsPerFrame + 1;
			// Bounds of the description panel, later used as its clip rectangle.
			int cH = GameScreen2.canvas.canvasHeight - (py - 10 + h);
			int cW = GameScreen2.canvas.canvasWidth - px;
			int cX1 = px;
			int cY1 = py + h;
			int row = 0;
			String[] str = null;
			if (mode == MODE_DETAIL) {
				// In MODE_DETAIL the pointer sits at the right edge of the icon cells; its y is
				// set when the selected row is drawn.
				cX = x1 + cellSize - 3;
			}
			for (int j = 0; j < ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length; j++) {
				if (!ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].available)
					continue;
				// skip rows scrolled out above the visible area
				if (skip > 0) {
					skip--;
					continue;
				}
				row++;
				Collision.drawPanel(g, x1, py, cellSize, cellSize, true, 3);
				ItemData.drawItemIcon(new StageData(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].typeIndex,
						ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].slot), g, x1 + (cellSize - 16)
						/ 2, py + (cellSize - 16) / 2, true);
				int x2 = x1 + cellSize
						+ 4;
				label = ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].name;
				Collision.drawPanel(g, x2, py, GameScreen2.canvas.canvasWidth - x2 - 10, cellSize, true, 3);
				g.setColor(0);
				g.drawString(label, x2 + 5, py + 4, Graphics.LEFT
						| Graphics.TOP);
				x2 += 5 + GameCanvas.font
						.stringWidth(label);
				Collision.drawRegion(g, GameScreen2.goldImage, x2, py + 4, 16, 16, 1);
				g.setColor(0);
				g.drawString(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j].price
						+ "", x2 + 16, py + 4,
						Graphics.LEFT | Graphics.TOP);
				// The selected item is matched by its full array index, savedCursor, and its
				// description is wrapped to the panel width for drawing below.
				if (mode == MODE_DETAIL && j == savedCursor) {
					cY = py + owner.lineHeight / 4 * 3 + 1;
					str = Collision.wrapText(ItemData.describeItem(ItemData.createItemInstance(
							ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[j])), cW, GameScreen2.canvas);
				}
				// Stops before py advances past the last row that fits.
				if (row == rowsPerFrame)
					break;
				py += cellSize + 4;

			}
			switch (mode) {
			case MODE_DETAIL:
				if (!owner.scrollShowing) {
					g.setColor(9, 62, 80);
					// Clipped to the description panel minus 20 pixels at the bottom, so scrolled
					// lines stay inside it.
					g.setClip(cX1, cY1, cW, cH - 20);
					for (int j = 0; j < str.length; j++) {
						Collision.drawLine(GameScreen2.canvas, g, str[j], cX1, cY1 - scrollOffset, 0);
						cY1 += owner.lineHeight + 2;
					}
					// scroll the description text and wrap around
					scrollOffset += 2;
					if (scrollOffset > str.length * (owner.lineHeight + 2)) {
						// Once the whole text has scrolled past, the offset turns negative so the
						// text comes in again from below.
						scrollOffset = -GameScreen2.canvas.canvasHeight + cY1 - cH;
					}
					// Restores the full clip so the pointer and gold drawn afterwards are not cut
					// off.
					g.setClip(0, 0, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight);
				}
				break;
			case MODE_CONFIRM:
				StringBuffer buf = new StringBuffer();
				buf.append("是否购买  #"
						+ ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[savedCursor].name + "/  ?");
				// The returned pair becomes the pointer position for the current yes/no choice.
				int[] pointer = Collision.drawText(owner, buf.toString(), g, cursor);
				cX = pointer[0];
				cY = pointer[1];
				break;
			}

		} else {
			// Inventory layout: a full-screen panel with an inner grid panel inset 15 pixels at
			// the sides and 20 at top and bottom.
			Collision.drawPanel(g, px, py, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight, false, 1);
			px += 15;
			py += 20;

			Collision.drawPanel(g, px, py, GameScreen2.canvas.canvasWidth - 30, GameScreen2.canvas.canvasHeight - 40, false, 3);
			// Slots that fit with 4 pixels between them; a 240-pixel-wide canvas with cellSize 30
			// gives (240 - 34) / 34 = 6 columns.
			columnCount = (GameScreen2.canvas.canvasWidth - 30 - 4) / (cellSize + 4);
			rowCount = (GameScreen2.canvas.canvasHeight - 40 - 4) / (cellSize + 4);
			// Centres the grid in its panel: 6 columns of 34 pixels in 210 leave (210 - 204 + 4) /
			// 2 = 5 pixels on the left.
			int x1 = px + (GameScreen2.canvas.canvasWidth - 30 - columnCount * (cellSize + 4) + 4) / 2;
			int y1 = py + (GameScreen2.canvas.canvasHeight - 40 - rowCount * (cellSize + 4) + 4) / 2;
			int c = owner.hero.inventory.size();
			for (int r = 0; r < rowCount; r++) {
				for (int con = 0; con < columnCount; con++) {
					Collision.drawPanel(g, x1 + con * (cellSize + 4), y1 + r * (cellSize + 4), cellSize, cellSize,
							true, -1);
					int index = (r + scrollRow) * columnCount + con;
					// Slots past the last item stay as empty frames.
					if (index < c && owner.hero.inventory.size() != 0) {
						ItemData.drawItemIcon(((StageData) owner.hero.inventory.elementAt(index)), g,
								x1 + con * (cellSize + 4) + (cellSize - 16) / 2, y1
										+ r * (cellSize + 4) + (cellSize - 16) / 2, true);
					}
				}
			}
			if (mode == MODE_LIST) {
				cX = x1
						+ cursor % columnCount * (cellSize + 4) + cellSize / 2;
				cY = y1
						+ (cursor / columnCount - scrollRow) * (cellSize + 4) + cellSize / 2;
				// Bobbing arrows mark hidden rows, one above when scrolled down and one below when
				// items lie past the last visible row; tickCount / 3 % 3 * 2 moves them by 0, 2 or
				// 4 pixels.
				if (scrollRow != 0) {
					Collision.drawRegion(g, GameScreen2.arrowImage, px + (GameScreen2.canvas.canvasWidth - 30) / 2 - 6, py - 5 + GameScreen2.tickCount / 3 % 3 * 2, 13, 13,
							0);
				}
				if (c > (scrollRow + rowCount) * columnCount) {
					Collision.drawRegion(g, GameScreen2.arrowImage, px + (GameScreen2.canvas.canvasWidth - 30) / 2 - 6,
							py + 5 - 16
									+ GameScreen2.canvas.canvasHeight - 40 - GameScreen2.tickCount / 3 % 3 * 2,
							13, 13, 1);
				}
			} else if (mode == MODE_DETAIL) {
				StageData item = ((StageData) owner.hero.inventory.elementAt(savedCursor));
				ItemDef def = ItemData.getItemDefOf(item);
				// For items whose group count is 0 the popup gains a first entry showing repair
				// state, "已修理" at full durability and "可修理" otherwise; other items get only sell
				// and repair-all.
				if (ItemData.itemTypes[item.group].count == 0) {
					menuItems = new String[3];
					if (item.frameCount == def.maxDurability)
						menuItems[0] = "已修理";
					else
						menuItems[0] = "可修理";
					menuItems[1] = "卖出";
					menuItems[2] = "全部修理";
				} else {
					menuItems = new String[2];
					menuItems[0] = "卖出";
					menuItems[1] = "全部修理";
				}
				// Anchors the popup at the centre of the selected slot.
				x1 = x1
						+ savedCursor
						% columnCount
						* (cellSize + 4) + cellSize / 2;
				y1 = y1
						+ (savedCursor / columnCount - scrollRow)
						* (cellSize + 4) + cellSize / 2;
				int w = owner.gap * 4 + 15, h = owner.lineHeight
						* menuItems.length + 10;
				// keep the popup menu inside the grid
				if (savedCursor % columnCount > columnCount / 2)
					x1 -= w;
				if (savedCursor / columnCount - scrollRow > rowCount / 2)
					y1 -= h;
				Collision.drawPanel(g, x1, y1, w, h, true, 3);
				g.setColor(0);
				for (int j = 0; j < menuItems.length; j++) {
					g.drawString(menuItems[j], x1 + 5, y1 + 2 + j * owner.lineHeight,
							Graphics.LEFT | Graphics.TOP);
				}
				// Pointer x grows with the entry's character count times gap.
				cX = x1 + menuItems[cursor].length() * owner.gap;
				cY = y1 + 10 + cursor * owner.lineHeight;
			} else if (message != null) {
				int[] pointer = Collision.drawText(owner, message, g, cursor);
				cX = pointer[0];
				cY = pointer[1];
			}
		}
		// tickCount / 3 % 3 cycles the pointer through three frames.
		GameScreen2.pointAnim.drawFrame(g, cX, cY, 0, GameScreen2.tickCount / 3 % 3, false);
		Collision.drawRegion(g, GameScreen2.goldImage, GameScreen2.canvas.canvasWidth - 78, GameScreen2.canvas.canvasHeight - 20, 16, 16, 0);
		g.setColor(0);
		g.drawString(GameScreen2.gold + "",
				GameScreen2.canvas.canvasWidth - 60, GameScreen2.canvas.canvasHeight - 18, 0);
	}

	public void updateIdle() {
		if (itemIndex == NONE) {
		}
	}

	/**
	 * Charges the selected item's price and gives the hero a new instance of it; a price equal to
	 * gold is allowed and leaves 0. Either way a message with the result is queued.
	 */
	public void buy() {
		StringBuffer buf = new StringBuffer();
		buf
				.append("购买 #")
				.append(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[savedCursor].name);
		if (ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[savedCursor].price <= GameScreen2.gold) {
			GameScreen2.gold -= ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[savedCursor].price;
			owner.hero.addItem(ItemData
					.createItemInstance(ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[savedCursor]));
			buf.append("/ 成功");
			owner.addMessage(buf.toString());
		} else {
			buf.append("/ 失败");
			owner.addMessage(buf.toString());
		}
	}

	/**
	 * Carries out a confirmed popup action on the item at savedCursor, then steps mode back one;
	 * handleKey steps back once more after this call, so a confirmed action ends in MODE_LIST.
	 */
	public void onMenuAction(String menuItem) {
		if (menuItem.equals("可修理")) {
			StageData d = (StageData) owner.hero.inventory.elementAt(savedCursor);
			ItemDef def = ItemData.getItemDefOf(d);
			// repairCost is called again to charge, so it must run before durability is restored.
			if (repairCost(savedCursor) <= GameScreen2.gold) {

				GameScreen2.gold -= repairCost(savedCursor);
				d.frameCount = def.maxDurability;
				owner.addTipMessage(def.name + "修复成功");
			} else {
				owner.addTipMessage("余额不足");
			}
		} else if (menuItem.equals("卖出")) {
			// Gold is credited before the item is removed, since sellPrice reads the item from the
			// inventory.
			GameScreen2.gold += sellPrice(savedCursor);
			owner.addTipMessage("获得" + sellPrice(savedCursor) + "金");
			StageData item = owner.hero.getItemAt(savedCursor);
			if (ItemData.itemTypes[item.group].count != 0) {
				// Steps savedCursor back so it stays within the shrinking list: for groups with
				// nonzero count only when frameCount is 1, and never below slot 0.
				if (savedCursor > 0) {
					if (item.frameCount == 1)
						savedCursor--;
				}
			} else {
				if (savedCursor > 0)
					savedCursor--;
			}
			owner.hero.removeItem(item);
		} else if (menuItem.equals("全部修理")) {
			// Repair-all covers items with group below 6 and is all-or-nothing: nothing is
			// repaired unless the whole sum is affordable.
			int sum = 0;
			int c = owner.hero.inventory.size();
			for (int j = 0; j < c; j++) {
				if (((StageData) owner.hero.inventory.elementAt(j)).group < 6)
					sum += repairCost(j);
			}
			if (sum <= GameScreen2.gold) {
				for (int j = 0; j < c; j++) {
					if (((StageData) owner.hero.inventory.elementAt(j)).group < 6) {
						StageData item = ((StageData) owner.hero.inventory.elementAt(j));
						item.frameCount = ItemData.getItemDefOf(item).maxDurability;
					}
				}
				GameScreen2.gold -= sum;
				owner.addTipMessage("全部装备修复成功");
			} else {
				owner.addTipMessage("余额不足");
			}
		}
		setMode(--mode, false);
	}

	/**
	 * Handles a popup choice in MODE_DETAIL, either queuing a notice and stepping back or building
	 * the confirmation message; handleKey then steps mode up by one.
	 */
	public void prepareAction(String menuItem) {
		pendingAction = menuItem;
		message = null;
		if (menuItem.equals("已修理")) {
			owner.addMessage("装备无需修理");
			// Stepping back to MODE_LIST here is undone by handleKey's following step up, so the
			// player stays in the popup with cursor 0.
			setMode(--mode, false);
		} else if (menuItem.equals("可修理")) {
			StageData item = ((StageData) owner.hero.inventory.elementAt(savedCursor));
			ItemDef def = ItemData.getItemDefOf(item);
			message = def.name + " 耐久"
					+ item.frameCount + "-" + def.maxDurability
					+ " 需" + repairCost(savedCursor) + "金是否修理？";
		} else if (menuItem.equals("卖出")) {
			StageData d = (StageData) owner.hero.inventory.elementAt(savedCursor);
			ItemDef def = ItemData.getItemDefOf(d);
			// Items of a group with count 3 cannot be sold; the same step back and forth keeps the
			// popup open.
			if (ItemData.itemTypes[d.group].count == 3) {
				owner.addMessage("任务物品不能卖出");
				setMode(--mode, false);
			} else
				message = def.name + sellPrice(savedCursor) + "确定？";
		} else if (menuItem.equals("全部修理")) {
			int sum = 0;
			int c = owner.hero.inventory.size();
			for (int i = 0; i < c; i++) {
				if (((StageData) owner.hero.inventory.elementAt(i)).group < 6)
					sum += repairCost(i);
			}
			message = "装备全部修复需" + sum + "金";
		}
	}

	/**
	 * Sell price is a tenth of def.price, truncated; for groups with count 0 it is scaled by
	 * frameCount / maxDurability in integer division, which is 1 only at full durability. With
	 * price 250 the result is 25 when full and 0 at 30 of 50.
	 */
	int sellPrice(int i) {
		StageData d = (StageData) owner.hero.inventory.elementAt(i);
		ItemDef def = ItemData.getItemDefOf(d);
		int rate = 1;
		if (ItemData.itemTypes[d.group].count == 0) {
			rate = d.frameCount / def.maxDurability;
		}
		return def.price * rate / 10;
	}

	/**
	 * Cost is 0 at full durability and the whole def.price otherwise, because frameCount /
	 * maxDurability truncates to 0 below the maximum; price 250 at 30 of 50 costs 250.
	 */
	int repairCost(int i) {
		StageData d = (StageData) owner.hero.inventory.elementAt(i);
		ItemDef def = ItemData.getItemDefOf(d);
		int rate = d.frameCount / def.maxDurability;
		return def.price - rate * def.price;
	}

	/**
	 * Handles the key in GameCanvas.heldKeys; each case lists two or three codes that trigger the
	 * same move.
	 */
	public void handleKey() {
		if (itemIndex == NONE) {
			switch (GameCanvas.heldKeys) {
			case 1:
			case 512:
				if (mode == MODE_LIST) {
					if (cursor >= columnCount)
						cursor -= columnCount;
					if (cursor < scrollRow * columnCount)
						scrollRow--;
					savedCursor = cursor;
				} else if (mode == MODE_DETAIL) {
					cursor--;
					if (cursor < 0)
						cursor = menuItems.length - 1;
				} else
					cursor = 0;
				break;
			case 2:
			case 32768:
				if (mode == MODE_LIST) {
					int c = owner.hero.inventory.size();
					// Start index of the last grid row, from which down does nothing: 14 items in
					// 6 columns give 12, and exactly 12 items give 6.
					int maxIndex = c % columnCount != 0 ? (c / columnCount * columnCount)
							: c - columnCount;
					if (cursor < maxIndex)
						cursor += columnCount;
					// Moving down onto a shorter last row lands on the last item; cursor 11 with
					// 14 items goes to 17 and is clamped to 13.
					if (cursor >= c && c != 0)
						cursor = c - 1;
					// Scrolls one row when the cursor passes the last visible row.
					if (cursor >= (scrollRow + rowCount) * columnCount)
						scrollRow++;
					savedCursor = cursor;
				} else if (mode == MODE_DETAIL) {
					cursor++;
					if (cursor > menuItems.length - 1)
						cursor = 0;
				} else
					cursor = 1;
				break;
			case 4:
			case 2048:
				if (mode == MODE_LIST) {
					if (cursor > 0)
						cursor--;
					if (cursor < scrollRow * columnCount)
						scrollRow--;
					savedCursor = cursor;
				} else if (mode == MODE_DETAIL) {
					cursor--;
					if (cursor < 0)
						cursor = menuItems.length - 1;
				} else
					cursor = 1;
				break;
			case 8:
			case 8192:
				if (mode == MODE_LIST) {
					if (cursor < owner.hero.inventory.size() - 1)
						cursor++;
					if (cursor >= (scrollRow + rowCount) * columnCount)
						scrollRow++;
					savedCursor = cursor;
				} else if (mode == MODE_DETAIL) {
					cursor++;
					if (cursor > menuItems.length - 1)
						cursor = 0;
				} else
					cursor = 0;
				break;
			// Confirm runs the pending action in MODE_CONFIRM only when cursor is 1, then steps
			// back; in other modes it prepares the chosen popup action (MODE_DETAIL only) and
			// steps forward.
			case 16:
			case 32:
			case 4096: {
				if (mode == MODE_CONFIRM) {
					if (cursor == 1) {
						onMenuAction(pendingAction);
					}
					setMode(--mode, false);
				} else {
					if (mode == MODE_DETAIL)
						prepareAction(menuItems[cursor]);
					// With an empty inventory there is nothing to open, so confirm steps back
					// instead, which from MODE_LIST leaves the screen.
					if (owner.hero.inventory.size() == 0) {
						setMode(--mode, false);
						break;
					}
					setMode(++mode, false);
				}
				break;
			}
			// Back steps mode down; from MODE_LIST this reaches -1 and leaves.
			case 64:
				setMode(--mode, false);
				break;
			default:
				break;
			}
		} else {
			// Any key restarts the description scroll from the top.
			scrollOffset = 0;
			switch (GameCanvas.heldKeys) {
			case 1:
			case 4:
			case 512:
			case 2048:
				cursor--;
				break;
			case 2:
			case 8:
			case 8192:
			case 32768:
				cursor++;
				break;
			case 16:
			case 32:
			case 4096: {
				if (mode == MODE_CONFIRM) {
					if (cursor == 1) {
						buy();
					}
					// After buying or declining, returns to the item list with the row restored by
					// setMode.
					setMode(--mode, true);
				} else {
					setMode(++mode, true);
				}
				break;
			}
			case 64:
				setMode(--mode, true);
				break;
			default:
				break;
			}
			switch (mode) {
			case MODE_LIST:
				// The category cursor wraps at both ends.
				if (cursor >= ItemData.shopItemIds[itemIndex].length)
					cursor = 0;
				else if (cursor < 0)
					cursor = ItemData.shopItemIds[itemIndex].length - 1;
				subIndex = cursor;
				break;
			case MODE_DETAIL:
				// move to the previous or next available item, wrapping around
				if (savedCursor > cursor) {
					rowOffset--;
					if (cursor < 0) {
						cursor = ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length - 1;
						// Wrapping to the last item scrolls the list to its end.
						rowOffset = newItemCount;
					}
					while (!ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[cursor].available) {
						cursor--;
						if (cursor < 0)
							cursor = ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length - 1;
					}
				} else {
					// Confirm and back leave cursor unchanged after setMode, so the downward
					// search is skipped for them.
					if (GameCanvas.heldKeys == 16
							|| GameCanvas.heldKeys == 4096
							|| GameCanvas.heldKeys == 32
							|| GameCanvas.heldKeys == 64)
						break;
					rowOffset++;
					if (cursor > ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length - 1) {
						cursor = 0;
						rowOffset = 0;
					}
					while (!ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items[cursor].available) {
						cursor++;
						if (cursor > ItemData.itemTypes[ItemData.shopItemIds[itemIndex][subIndex]].items.length - 1) {
							cursor = 0;
							rowOffset = 0;
						}
					}
				}
				// Records the row so the next key and paint use it.
				savedCursor = cursor;
				break;
			case MODE_CONFIRM:
				// The yes/no choice wraps between 0 and 1.
				if (cursor < 0)
					cursor = 1;
				if (cursor > 1)
					cursor = 0;
				break;
			default:
				break;
			}
		}
		GameScreen2.canvas.clearKeys();
	}

}
