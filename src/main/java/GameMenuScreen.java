/*
 * Runs the in-game pause menu: a column of tab icons on the left and a content pane on the right
 * for the maps, equipment and bag, attribute points, skill tree, quests and system options. Its
 * state is a set of plain fields: mode is -1 while tabs are being browsed and equals the entered
 * tab's index afterwards, and subState picks the sub-screen within that tab. handleKey reacts to
 * GameCanvas.heldKeys, moves cursors and changes mode and subState, then clears the keys so each
 * press acts once. update calls clampCursor to wrap cursors and refresh the hovered skill node.
 * paint redraws the whole menu from these fields, placing the pointer from positions worked out
 * while drawing. reset loads the page and title images that paint draws each frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏菜单屏幕.
 * 游戏主菜单和操作屏幕.
 */
public class GameMenuScreen {
	/**
	 * Owning screen; supplies the hero, tile map, markers, message and info panels, and the
	 * closeMenu and exitToMenu calls this menu relies on.
	 */
	private GameScreen2 game;
	/**
	 * -1 while the tab column is being browsed; otherwise the entered tab's index, because
	 * entering copies tab into mode, so mode values line up with the tab constants used in the
	 * switches.
	 */
	private int mode = -1;/*主菜单页*/
	/**
	 * Meaning depends on mode. In the bag, 0 is grid navigation, 1 the item context menu, 2
	 * choosing a gem target and 3 choosing a hotkey. Several handlers set it to -1 just before an
	 * unconditional increment so that it settles back at 0.
	 */
	private int subState = 0;/*游戏菜单子状态*/
	/**
	 * Single selection index that every tab reuses for its own list: map type or stage, attribute
	 * row, skill id, quest entry or scroll line, system entry, or bag context-menu row.
	 */
	private int cursor = 0;/*列表菜单光标*/
	private Image titleImage = null;
	private Image pageImage = null;/*左侧页图片*/
	private Image bigMapImage = null;
	private Image bigMapPointImage = null;
	private Image statIcons = null;
	/**
	 * Item the bag tab points at, taken either from an equipment slot or from the inventory; it
	 * drives the context menu, the stat deltas and the info panel.
	 */
	private StageData selectedItem = null;/*选择物品*/
	private StageData pendingItem = null;
	/**
	 * Labels of the context menu that is currently open; rebuilt whenever an item or skill is
	 * confirmed and read back by index when a row is chosen.
	 */
	private String[] menuItems = null;/*菜单列表数组*/
	
	/* 菜单页编号 */
	private final int tabBigMap = 0;
	private final int tabBag = 1;
	private final int tabStatus = 2;
	private final int tabSkill = 3;
	private final int tabQuests = 4;
	private final int tabSystem = 5;
	
	/** 当前菜单标签, 主菜单光标 */
	private int tab = 0;
	/** 左边标签高亮行 */
	private int sideTab = 0;
	/** 选中的子列表类型 */
	private int listMode = 0;
	/** 地图类型名称 */
	private String[] mapNames = { "世界地图", "小地图" };
	/** 装备页动画帧 */
	int animTick = 0;
	
	/** 物品列数 */
	private int gridCols = 0;
	/** 物品行数 */
	private int gridRows = 0;
	/** 物品网格滚动行 */
	private int scrollRow = 0;
	/** 装备格和物品格光标 */
	private int listCursor = 0;
	
	/** 技能树当前偏移 */
	private int[] dragOffset = { 100, 100};
	/** 技能树缓动目标坐标 */
	private int[] dragStart = new int[2];
	/** 是否需要重新加载内容 */
	public boolean needReload = false;
	
	/** 当前技能节点 */
	private Item hoveredNode = null;
	/** 技能树下一结点 */
	private Item nextNode = null;
	
	private int focusX = 0;
	/**
	 * Second-level index: the chosen system entry (0 to 4), the highlighted row of the skill menu
	 * or hotkey list, or the side-quest row remembered while its text is open.
	 */
	private int subIndex = 0;
	
	/** 任务类型名称 */
	private String[] taskTypeNames = { "主线任务", "支线任务" };
	/** 显示文本行 */
	private String[] taskTexts = null;
	/** 支线任务id */
	private int[] taskIds = null;
	/** 选项列表名称 */
	private String[] menuLabels = { "返回游戏", "保存游戏", "游戏帮助",
			"游戏设置", "回主菜单" };
	
	/** 音乐开关 */
	private boolean musicOn = false;
	/** 音量 */
	private int volume = 0;
	/**
	 * True while the skill context menu has been replaced by the hotkey list, so the next confirm
	 * stores the skill in a key slot instead of running a menu action.
	 */
	boolean awaitingInput = false;

	/**
	 * Only keeps the owner; no image is loaded until reset runs.
	 */
	public GameMenuScreen(GameScreen2 game) {
		this.game = game;
	}

	/**
	 * Returns the menu to browsing the first tab, with every index cleared and mode -1.
	 */
	public void reset() {
		this.subIndex = 0;
		this.cursor = 0;
		this.tab = 0;
		this.sideTab = 0;
		this.mode = -1;
		this.subState = 0;
		// Music flag and volume are copied from the live settings, so the settings page starts
		// from current values and only writes them back when confirmed.
		this.musicOn = GameScreen2.musicPlaying;
		this.volume = Config.volume;
		// 资源延迟加载：页图和标题
		this.pageImage = Collision.loadImage(pageImage, "/packagefont.png");
		this.titleImage = Collision.loadImage(titleImage, "/diwen.png");
	}

	/** 每帧更新: 修正光标和当前技能节点 */
	public void update() {
		// Bounds and wrapping for the quest, skill and system tabs are applied here rather than in
		// handleKey; this step also refreshes the hovered skill node and advances the hero's frame
		// on the world map.
		clampCursor();
	}

	/** 释放菜单图片 */
	public void release() {
		// Drops every menu image reference; reset reloads the page and title images, paint reloads
		// the stat icons on the bag tab, and drawBigMap reloads the map images.
		titleImage = null;
		pageImage = null;
		bigMapImage = null;
		bigMapPointImage = null;
		statIcons = null;
	}

	/**
	 * 绘制游戏菜单.
	 * 
	 * 左侧为标签栏, 右侧为当前标签的内容, 子菜单由子状态变量管理.
	 */
	public void paint(Graphics g) {
		/*
		 * 重绘背景
		 */

		g.setClip(0, 0, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight);
		// The whole canvas is cleared each frame because every tab and overlay is redrawn from the
		// fields.
		g.setColor(12191766);
		g.fillRect(0, 0, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight);
		Collision.drawPanel(g, 0, 0, GameScreen2.canvas.canvasWidth,
				GameScreen2.canvas.canvasHeight, false, 1);

		/*
		 * 绘制侧边栏
		 */

		/* 光标坐标 */
		int tempX = -30;
		// The pointer starts at (-30, -30), off-screen, and stays hidden unless a branch below
		// moves it onto the selected element.
		int tempY = -30;

		/* 侧边栏起点 */
		int sideX = 8;
		int sideY = 35;
		int tabShift = 0;

		/* 绘制标签背景 */
		for (int row = 0; row < 3; row++) {
			/* 选中标签高亮 */
			if (row == sideTab) {
				// The highlighted row is drawn 3 pixels further left than the others.
				g.setColor(Collision.SELECT_COLOR);
				tabShift = -3;
			} else {
				g.setColor(5639182);
				tabShift = 0;
			}
			g.fillRoundRect(sideX + tabShift,
					sideY + row * 35, 30, 31, 5, 5);

			// The column shows three tabs; frame row + tab - sideTab keeps the current tab on row
			// sideTab. For example, tab 3 with sideTab 1 shows frames 2, 3 and 4.
			Collision.drawFrame(g, pageImage, sideX + 3 + tabShift,
					(sideY + row * 35) + 3, 13, 25, row + tab - sideTab);
		}

		/* 绘制右侧面板背景 */
		g.setColor(8781833);
		// Rounded panel behind the content area, extending 20 pixels beyond it to the left and
		// top.
		g.fillRoundRect(sideX + 20, sideY - 20, GameScreen2.canvas.canvasWidth - sideX
				* 2 - 25, GameScreen2.canvas.canvasHeight - sideY * 2 + 40 + 3, 15,
				15);

		/* 绘制内容区 */
		g.setColor(5639182);
		// Content rectangle; on a 240x320 canvas it is x 38, y 25, width 179, height 273. Several
		// tabs shrink or move it locally before drawing.
		int middleX = sideX + 30;
		int middleY = sideY - 10;
		int middleWidth = GameScreen2.canvas.canvasWidth - sideX * 2 - 45;
		int middleHeight = GameScreen2.canvas.canvasHeight - sideY * 2 + 23;
		g.fillRect(middleX, middleY, middleWidth, middleHeight);

		/* 绘制背景图像 */
		Collision.drawImageCenter(g, titleImage, middleX + middleWidth / 2, middleY
				+ middleHeight / 2);

		/*
		 * 绘制标签内容
		 */
		switch (tab) {

		case tabBigMap:
		{
			/* 光标位置 */
			int titlePos = -1;
			// -1 leaves the list unhighlighted while tabs are browsed; the cursor is shown only
			// once the map tab is entered.
			if (mode == 0) {
				titlePos = cursor;
			}
			Collision.drawMenuList(GameScreen2.canvas, mapNames, g, titlePos,
					middleX, middleY, middleWidth, middleHeight);
		}
			break;

		// Bag tab: six equipment slots with stat readouts on top, the hero sprite, and a scrolling
		// inventory grid filling the rest.
		case tabBag:

			/* 属性图标 */
			statIcons = Collision.loadImage(statIcons, "/suxing.png");

			/* 装备列表原点 */
			int tempSize = 0;
			int listX = middleX + 8;
			int listY = middleY + 5;
			// Wide canvases get an extra 15-pixel spacing, which also turns on the numeric stat
			// values next to the icons.
			if (GameScreen2.canvas.canvasWidth > 200) {
				tempSize = 15;
			}

			/* 装备图标抖动 */
			int jitterY = 0;
			// The jitter only plays while a set bonus is active. Every third frame the icons are
			// nudged up by a random offset of up to 2 pixels; on other frames jitterY stays 0.
			if (game.hero.setBonusLevel != -1) {
				// Jitter only plays while a set bonus is active.
				animTick++;
				if (animTick == 3) {
					jitterY -= Collision.randomOffset(2);
					animTick = 0;
				}
			}

			/*
			 * 绘制右侧菜单装备面板
			 */

			/* 绘制装备表槽和图标 */
			for (int row = 0; row < 3; row++) {
				// Six equipment slots are drawn as three rows of two; slot index row * 2 + col is
				// also the listCursor value that selects that slot.
				for (int col = 0; col < 2; col++) {

					/* 绘制物品槽 */
					Collision.drawPanel(g,
							listX + col * (30 + GameScreen2.slotSize),
							listY, GameScreen2.slotSize,
							GameScreen2.slotSize, true, -1);

					/* 绘制属性名称 */
					if (row * 2 + col + 5 <= 9) {

						/* 属性图片 */
						Collision.drawFrame(g, statIcons, listX
								+ 30 + GameScreen2.slotSize * 2 + tempSize,
								middleY + 14 * (row * 2 + col) + 5,
								25, 13, row * 2 + col + 5);

						/* 属性点数 */
						if (tempSize != 0) {
							// Stat icons go beside slots 0 to 4, showing stat index slot + 5 (5 to
							// 9); values are drawn only when tempSize is non-zero, that is, on
							// wide canvases.
							game.hero.drawStat(
									g,
									row * 2 + col + 5,
									listX + 30 + GameScreen2.slotSize * 2
											+ tempSize * 2 + 25,
									middleY + 14 * (row * 2 + col) + 10,
									0);
						}

						/* 选中物品的属性差值 */
						if ((selectedItem != null)
								&& (selectedItem.group < 6)) {
							// Comparison deltas are drawn only for a selected item whose group is
							// below 6; the last argument switches to the compact layout on narrow
							// canvases.
							game.hero.drawItemDelta(g, row * 2
									+ col, selectedItem, listX + 30
									+ GameScreen2.slotSize * 2 + tempSize
									* 3 + (tempSize / 2) + 25,
									middleY + 14 * (row * 2 + col) + 10, tempSize == 0);
						}
					}

					/* 当前光标 */
					if ((listCursor == row * 2 + col) && (mode != -1)) {
						// The pointer lands on an equipment slot only when listCursor is 0 to 5
						// and the tab has been entered.
						tempX = listX + col * (30 + GameScreen2.slotSize) + 10;
						tempY = listY + 10;
					}

					/* 已装备物品 */
					if (game.hero.equipped[row * 2 + col] != null) {
						// Equipped icons are centred in their slots, assuming 16-pixel icons; slot
						// 0 never jitters.
						ItemData.drawItemIcon(game.hero.equipped[row * 2 + col],
								g, listX + col
								* (30 + GameScreen2.slotSize)
								+ (GameScreen2.slotSize - 16) / 2 + 1, listY
								+ (GameScreen2.slotSize - 16) / 2
								+ (row * 2 + col != 0 ? jitterY : 0)
								+ 1, true);
					}
				}

				/* 下一行 */
				listY += GameScreen2.slotSize + 4;
			}

			// Hero sprite is drawn between the two slot columns, centred vertically on the
			// equipment block.
			game.animationCache.getFrame(game.hero.spriteId, game.hero.spriteType).draw(g,
					listX + GameScreen2.slotSize + 15, (listY + GameScreen2.slotSize - (middleY + 5))
					/ 2 + middleY + 5, 1, game.hero.frame, false);
			middleX += 5;
			middleWidth -= 10;
			/* 重置列表和列表高度 */
			middleHeight = middleY + middleHeight - listY - 10;
			middleY = listY + 5;

			// Each cell takes slotSize + 4 pixels; for example, a width of 169 with slotSize 20
			// gives 7 columns. handleKey uses gridCols and gridRows to scroll, so it depends on
			// this tab having been painted.
			gridCols = middleWidth / (GameScreen2.slotSize + 4);
			gridRows = middleHeight / (GameScreen2.slotSize + 4);

			/* 物品网格原点 */
			int gridX = middleX
					+ (middleWidth - (
							(gridCols * (GameScreen2.slotSize + 4)) - 4)) / 2;
			// The grid is centred in its area; the used size drops the trailing 4-pixel gap after
			// the last cell.
			int gridY = middleY
					+ (middleHeight - (
							(gridRows * (GameScreen2.slotSize + 4)) - 4)) / 2;

			/*
			 * 绘制物品背景颜色
			 */

			g.setColor(9854976);
			g.fillRect(gridX - 8, gridY - 8, (gridCols
					* (GameScreen2.slotSize + 4))
					- 4 + 16, (gridRows * (GameScreen2.slotSize + 4)) - 4 + 16);
			Collision.drawPanel(g, gridX - 8, gridY - 8,
					(gridCols * (GameScreen2.slotSize + 4)) - 4 + 16,
					(gridRows * (GameScreen2.slotSize + 4)) - 4 + 16, false, 2);

			/*
			 * 绘制物品列表
			 */

			/* 背包物品总数 */
			int itemCount = game.hero.inventory.size();

			/* 绘制物品表的行和槽 */
			for (int row = 0; row < gridRows; row++) {
				for (int col = 0; col < gridCols; col++) {

					/* 绘制物品槽 */
					Collision.drawPanel(g,
							gridX + col * (GameScreen2.slotSize + 4),
							gridY + row * (GameScreen2.slotSize + 4),
							GameScreen2.slotSize,
							GameScreen2.slotSize,
							true, -1);

					/*
					 * 根据滚动行计算物品索引
					 */
					int itemIndex = (row + scrollRow) * gridCols + col;

					/* 光标位置 */
					if ((listCursor - 6 == itemIndex) && (mode != -1)) {
						// listCursor 0 to 5 are equipment slots, so inventory item n corresponds
						// to listCursor n + 6. itemIndex is offset by scrollRow whole rows.
						tempX = gridX + col
						* (GameScreen2.slotSize + 4)
						+ ((GameScreen2.slotSize - 16) / 2) + 10;
						tempY = gridY + row
						* (GameScreen2.slotSize + 4)
						+ ((GameScreen2.slotSize - 16) / 2) + 10;
					}

					/* 绘制物品图标 */
					if ((itemIndex < itemCount) && (itemIndex >= 0)) {
						// Cells beyond the inventory size are drawn as empty slots.
						ItemData.drawItemIcon(
								(StageData) game.hero.inventory
										.elementAt(itemIndex),
								g, gridX
										+ col
										* (GameScreen2.slotSize + 4)
										+ ((GameScreen2.slotSize - 16) / 2)
										+ 1,
								gridY
										+ row
										* (GameScreen2.slotSize + 4)
										+ ((GameScreen2.slotSize - 16) / 2)
										+ 1, true);
					}
				}
			}

			break;

		case tabStatus:// 2
			// Row spacing for the bars grows from 16 to 22 on canvases taller than 290 pixels.
			int lineHeight1 = 16;
			if (GameScreen2.canvas.canvasHeight > 290) {
				lineHeight1 = 22;
			}

			/* 人物 */
			int frameSize[] = game.animationCache.getFrame(game.hero.spriteId,
					game.hero.spriteType).getSize(9, 0);
			// Hero is drawn with action 9, frame 0; half its frame height positions the level
			// badge just below it.
			game.animationCache.getFrame(game.hero.spriteId, game.hero.spriteType).draw(
					g,
					middleX + (middleWidth / 4) - 8,
					middleY
					+ lineHeight1 * 3 / 2
							+ frameSize[1] / 2, 9, 0, false);

			g.setColor(89, 123, 213);
			// Level badge: frame 3 of the bar-label strip with the hero's level drawn over it.
			Collision.drawFrame(g, GameScreen2.expImage,
					(middleWidth / 4)
							- 20
							+ middleX, middleY
							+ lineHeight1 * 3 / 2
							+ frameSize[1] / 2 + 5, 24, 7, 3);
			Collision.drawLabel(
					g,
					middleWidth / 4 + middleX,
					middleY
							+ lineHeight1 * 3 / 2
							+ frameSize[1] / 2 + 5,
					String.valueOf(game.hero.level), 0, false);

			/* 绘制生命/法力/经验条 */
			for (int i = 0; i < 3; i++) {

				// One bar each for hp, mp and experience, spaced lineHeight1 apart. The height is
				// a third of (half the area minus 41), capped at 10.
				drawStatBar(
						g,
						middleX + (middleWidth / 2) - 5,
						middleY + 5 + i * lineHeight1,
						middleWidth / 2,
						(middleHeight / 2 - 21 - 20) / 3 > 10 ? 10
								: (middleHeight / 2 - 21 - 20) / 3, i);
			}

			/*
			 * 绘制左右背景，然后绘制属性值.
			 */

			g.setColor(Collision.PANEL_COLOR);
			// The lower panel holds the stats in two columns separated by a three-line divider.
			g.fillRect(middleX, middleY + lineHeight1 * 3 + 10, middleWidth,
					middleHeight - lineHeight1 * 3 - 10);
			Collision.drawPanel(g, middleX, middleY + lineHeight1 * 3 + 10,
					middleWidth, middleHeight - lineHeight1 * 3 - 10, false, 3);

			/* 绘制分割线 */
			g.setColor(16763648);
			g.drawLine(middleX + (middleWidth / 2),
					middleY + lineHeight1 * 3 + 3 + 10, middleX
							+ (middleWidth / 2),
							middleY + middleHeight - 3);

			g.setColor(10253824);
			g.drawLine(middleX + (middleWidth / 2) - 1,
					middleY + lineHeight1 * 3 + 3 + 10, middleX
							+ (middleWidth / 2) - 1,
							middleY + middleHeight - 3);
			g.drawLine(middleX + (middleWidth / 2) + 1,
					middleY + lineHeight1 * 3 + 3 + 10, middleX
							+ (middleWidth / 2) + 1,
							middleY + middleHeight - 3);

			/* 每个单元格的高度 */
			int statHeight = (middleHeight - lineHeight1 * 3 - 10) / 6;

			/* 宽屏时右侧留白 */
			int statOffset = GameScreen2.canvas.canvasWidth > 200 ? 10 : 0;

			/* 绘制属性点数 */
			for (int j = 0; j < 2; j++) {
				// Two columns of five stats: index i + j * 5, so the left column holds 0 to 4 and
				// the right 5 to 9. Each row is statHeight + 1 tall, statHeight being a sixth of
				// the panel.
				for (int i = 0; i < 5; i++) {

					/* 绘制属性图标 */
					Collision.drawFrame(g, statIcons, middleX + 4 + (statHeight - 13)
							/ 2 + j * middleWidth / 2, middleY + lineHeight1 * 3
							+ 13 + i * (statHeight + 1)
							+ ((statHeight - 13) / 2), 25, 13, i + j * 5);

					/* 绘制属性加分 */
					game.hero.drawBonusDelta(g, i + j * 5, middleX
							- 10, middleY + lineHeight1 * 3 + 16 + i
							* (statHeight + 1) + ((statHeight - 13) / 2));

					/* 文本纵坐标 */
					int textY = middleY + lineHeight1 * 3 + 16 + i
							* (statHeight + 1) + ((statHeight - 13) / 2);

					/* 绘制属性值 */
					game.hero.drawStat(g, i + j * 5, middleX
							+ ((j + 1) * middleWidth / 2)
							- game.hero.getStatWidth(i + j * 5)
							* 7 - 3 - statOffset, textY, 0);

					/* 中心位置 */
					int centerX = middleX + (middleWidth / 2)
					- statOffset;

					/* 绘制属性点动画 */
					if (j == 0 && i != 4) {
						// Arrows appear only on left-column rows 0 to 3. The left one shows when
						// that attribute has a pending bonus, and the right one when unspent
						// attribute points remain; both shift by 1 pixel every 3 ticks.
						g.setColor(6962177);

						if (((i == 0) && (game.hero.bonusStrength != 0))
								|| ((i == 1) && (game.hero.bonusAgility != 0))
								|| ((i == 2) && (game.hero.bonusIntellect != 0))
								|| ((i == 3) && (game.hero.bonusStamina != 0))) {
							g.fillTriangle(
									centerX - 26 - GameScreen2.tickCount / 3 % 2,
									textY,
									centerX - 26 - GameScreen2.tickCount / 3 % 2,
									textY + 7,
									centerX - 32 - GameScreen2.tickCount / 3 % 2,
									textY + 3);
						}

						if (game.hero.attributePoints != 0) {
							g.fillTriangle(
									centerX + GameScreen2.tickCount / 3 % 2,
									textY,
									centerX + GameScreen2.tickCount / 3 % 2,
									textY + 7,
									centerX + GameScreen2.tickCount / 3 % 2 + 6,
									textY + 3);
						}
					}

					/* 光标位置 */
					if (mode == 2) {
						// When the stats tab is entered, the pointer follows cursor down the left
						// column, centred on that stat's value width.
						tempX = middleX
								+ (middleWidth / 2)
								- game.hero.getStatWidth(cursor)
								* 7 / 2 - 3;
						tempY = middleY + lineHeight1 * 3 + 16 + cursor
								* (statHeight + 1)
								+ ((statHeight - 13) / 2);
					}
				}
			}
			break;

		case tabSkill:// 技能
		{
			/* 技能点 */
			String skillPoints = "技能点：";
			// The label and stat index 10 are right-aligned in the header, which takes two text
			// lines.
			Collision.drawText(g, skillPoints, middleX + middleWidth
					- GameCanvas.font.stringWidth(skillPoints) - 20,
					middleY + game.lineHeight / 2, 65280, 0);
			game.hero.drawStat(g, 10, middleX + middleWidth
					- game.hero.getStatWidth(10) * 7 - 3,
					middleY + game.lineHeight / 2 + (game.lineHeight - 7) / 2, 0);
			// The tree area starts two lines lower and loses five lines of height, three of which
			// the toolbar below uses.
			middleY += game.lineHeight * 2;
			middleHeight -= game.lineHeight * 5;

			if (mode == 3) {
				/* 首次进入时把技能树缓动到中心 */
				if (needReload) {
					// On entry, dragStart becomes the centre of the tree area less a 16-pixel
					// node, and dragOffset eases toward it each frame; needReload clears on
					// arrival.
					dragStart[0] = middleX + (middleWidth - 16) / 2;
					dragStart[1] = middleY + (middleHeight - 16) / 2;
					easeTowards(dragOffset, dragStart);
					// 到达目标后停止
					if ((dragOffset[0] == dragStart[0])
							&& (dragOffset[1] == dragStart[1])) {
						needReload = false;
					}
				} else {
					// Otherwise the tree eases back to dragStart after commitMove has jumped
					// dragOffset, so the newly selected node slides into place.
					easeTowards(dragOffset, dragStart);
				}

				// 选择技能时光标跟随当前节点
				if (subState == 0) {
					// While a node is being chosen, the pointer sits 15 pixels inside the node at
					// dragOffset.
					tempX = dragOffset[0] + 15;
					tempY = dragOffset[1] + 15;
				}
				// 绘制技能树
				MagicManager.drawTree(cursor, g, middleX, middleY, middleWidth,
						middleHeight, dragOffset);
			} else {
				// 未进入技能页时使用默认偏移
				int[] defaultPos = new int[2];
				// Until the tab is entered, the tree is drawn at a fixed offset of 100, 100.
				defaultPos[0] = 100;
				defaultPos[1] = 100;
				MagicManager.drawTree(cursor, g, middleX, middleY, middleWidth,
						middleHeight, defaultPos);
			}

			Collision.drawPanel(g, middleX, middleY, middleWidth, middleHeight,
					false, 3);

			// The clip is restored to the full screen before the toolbar is drawn below the tree
			// area.
			g.setClip(0, 0, GameScreen2.canvas.canvasWidth, GameScreen2.canvas.canvasHeight);
			// 绘制底部工具行
			g.setColor(Collision.PANEL_COLOR);
			g.fillRect(middleX, middleY + middleHeight, middleWidth,
					game.lineHeight * 3);

			g.drawImage(GameScreen2.talkImage, middleX + middleWidth
					- GameScreen2.talkImage.getWidth() - 4, middleY
					+ middleHeight + game.lineHeight * 3 - 4
					- GameScreen2.talkImage.getHeight(), 0);
			Collision.drawImageRegion(g, GameScreen2.talkImage, 0, 0,
					GameScreen2.talkImage.getWidth(), GameScreen2.talkImage
							.getHeight(), 2, middleX + 4, middleY
							+ middleHeight + game.lineHeight * 3 - 4
							- GameScreen2.talkImage.getHeight(), 0);

			Collision.drawPanel(g, middleX, middleY + middleHeight, middleWidth,
					game.lineHeight * 3, false, 2);
			// 在工具行上绘制技能名称
			if (mode == 3) {
				// The selected skill's name is centred in the toolbar, but only while the tab is
				// entered.
				Collision.drawText(
						g,
						MagicManager.getMagic(cursor).name,
						middleX + (middleWidth - GameCanvas.font
								.stringWidth(MagicManager.getMagic(cursor).name)) / 2,
						middleY + middleHeight + game.lineHeight, 3350528,
						14197504);
			}
		}
			break;

		case tabQuests:

			// This tab shows the main/side quest lists (taskTypeNames). subState 0 is the type list,
			// subState 1 with listMode 1 is the side quest list, and anything else is a quest's
			// description text.
			if (subState == 0) {
				// Quest-type list; the cursor is highlighted only while the quests tab is entered.
				int titlePos = -1;
				if (mode == 4) {
					titlePos = cursor;
				}

				Collision.drawMenuList(GameScreen2.canvas, taskTypeNames, g, titlePos,
						middleX, middleY, middleWidth, middleHeight);
			} else if ((subState == 1) && (listMode == 1)) {
				/* 绘制任务列表 */
				g.setColor(16777215);

				/* 显示支线任务列表 */
				Collision.drawScrollText(GameScreen2.canvas, g, taskTexts, cursor, middleX,
						middleY, middleWidth, middleHeight, true);
			} else {

				// Description text is loaded once per needReload from /option/taskintro/<id>.txt,
				// using the main task id or the chosen side task id. The first character is
				// dropped and the rest is wrapped to the width less 40.
				if (needReload) {

					taskTexts = null;
					StringBuffer readData = new StringBuffer("/option/taskintro/");

					/* 查找索引 */
					if (listMode == 0) {
						readData.append(game.hero.mainTaskId);
					} else {
						readData.append(taskIds[cursor]);
					}
					readData.append(".txt");

					/* 读取选中的文本 */
					String sourceText = GameScreen2.canvas.readText(readData.toString());

					/* 按指定宽度分割字符串 */
					taskTexts = Collision.wrapText(
							sourceText.substring(1, sourceText.length()),
							middleWidth - 40, GameScreen2.canvas);

					// From here on, cursor holds the scroll position returned by drawScrollText
					// rather than a list index.
					needReload = false;
				}

				/* 文本颜色 */
				g.setColor(16777215);

				/* 更新光标位置 */
				cursor = Collision.drawScrollText(GameScreen2.canvas, g, taskTexts,
						cursor, middleX, middleY, middleWidth, middleHeight,
						false);
			}

			break;

		case tabSystem:

			// System entries come from menuLabels; entry 2 is help text, 1 the save slots, 3 the
			// music and volume page, and 4 the return confirmation drawn later.
			if (subState == 0) {
				int titlePos = -1;
				if (mode == 5) {
					titlePos = cursor;
				}
				Collision.drawMenuList(GameScreen2.canvas, menuLabels, g, titlePos,
						middleX, middleY, middleWidth, middleHeight);
			} else if (subState == 1) {

				if (subIndex == 2) {

					// Help text is read and wrapped once per needReload, and then scrolled with
					// cursor like the quest text.
					if (needReload) {
						taskTexts = null;

						/* 读取帮助文本 */
						taskTexts = Collision.wrapText(
								GameScreen2.canvas.readText("/help"),
								middleWidth - 40, GameScreen2.canvas);
						needReload = false;
					}

					/* 绘制字体颜色 */
					g.setColor(16777215);

					/* 更新光标位置 */
					cursor = Collision.drawScrollText(GameScreen2.canvas, g,
							taskTexts, cursor, middleX, middleY, middleWidth,
							middleHeight, false);

				} else if (subIndex == 1) {

					// The three save slot names are copied once per needReload into taskTexts,
					// which the help and quest pages also use for text.
					if (needReload) {
						taskTexts = null;

						taskTexts = new String[3];

						taskTexts[0] = GameScreen2.canvas.saveNames[0];
						taskTexts[1] = GameScreen2.canvas.saveNames[1];
						taskTexts[2] = GameScreen2.canvas.saveNames[2];
						needReload = false;
					}

					/* 绘制列表 */
					Collision.drawMenuList(GameScreen2.canvas, taskTexts, g, cursor,
							middleX, middleY, middleWidth, middleHeight);

				} else if (subIndex == 3) {
					// A grey box marks the current music state, over the left half for on and the
					// right half for off; a second box marks the volume row when cursor is 1.
					g.setColor(100, 100, 100);

					/* 显示音乐是否打开 */

					g.fillRect(middleX + ((middleWidth / 2 - game.charWidth * 5) / 2)
							+ (musicOn ? 0 : middleWidth / 2), middleY
							+ ((middleHeight / 2 - game.lineHeight) / 2) - 2,
							game.charWidth * 5, game.lineHeight + 4);

					/* 选中音量行 */
					if (cursor == 1) {
						g.fillRect(
								middleX
										+ ((middleWidth / 2 - game.charWidth * 4) / 2),
								(middleY + (middleHeight / 2)
										- (game.lineHeight / 2) - 2),
								game.charWidth * 4, game.lineHeight + 4);
					}

					/* 绘制文本 */
					g.setColor(255, 255, 255);
					g.drawString("音乐开", middleX
							+ ((middleWidth / 2 - game.charWidth * 3) / 2),
							middleY + ((middleHeight / 2 - game.lineHeight) / 2), 0);

					g.drawString("音乐关", middleX
							+ ((middleWidth / 2 - game.charWidth * 3) / 2)
							+ middleWidth / 2,
							middleY + ((middleHeight / 2 - game.lineHeight) / 2), 0);

					g.drawString("音量", middleX
							+ ((middleWidth / 2 - game.charWidth * 2) / 2),
							middleY + (middleHeight / 2) - (game.lineHeight / 2),
							0);

					/* 已填充的音量格数 */
					int filledBars = volume / 10;
					/* 每格的宽度和高度增量 */
					int eachVolumeWidth = middleWidth / 18;
					// Ten bars rise from left to right, one every two bar widths. volume / 10 of
					// them are filled and the rest outlined; for example, volume 70 fills bars 0
					// to 6. Bar i is 10 + i * eachVolumeHeight tall, and all bars share the same
					// bottom edge.
					int eachVolumeHeight = (middleHeight - 20) / 22;

					for (int i = 0; i < 10; i++) {

						if (i < filledBars) {
							g.fillRect(
									middleX + (eachVolumeWidth / 2) + i
											* eachVolumeWidth * 2,
									middleY + (middleHeight - 20)
											- i * eachVolumeHeight,
									eachVolumeWidth, i * eachVolumeHeight + 10);
						} else {
							g.drawRect(
									middleX + (eachVolumeWidth / 2) + i
											* eachVolumeWidth * 2,
									middleY + (middleHeight - 20)
											- i * eachVolumeHeight,
									eachVolumeWidth, i * eachVolumeHeight + 10);
						}
					}
				}
			}

			break;

		default:
			break;
		}

		/*
		 * 右边菜单
		 */

		switch (mode) {

		/* 侧边栏箭头 */
		case -1:

			/* 上箭头 */
			if (sideTab != 0) {
				// The arrows bob 0, 2 or 4 pixels as tickCount advances. The up arrow is hidden
				// on the top row and the down arrow on the bottom row.
				Collision.drawFrame(g, GameScreen2.arrowImage, sideX + 3, sideY
						- 17 + GameScreen2.tickCount / 3 % 3 * 2, 13, 13, 0);
			}
			/* 下箭头 */
			if (sideTab != 2) {
				// Arrows move 0, 2 or 4 pixels in opposite directions as tickCount advances.
				Collision.drawFrame(g, GameScreen2.arrowImage, sideX + 3, sideY
						+ 2 + 105 - GameScreen2.tickCount / 3 % 3 * 2, 13, 13, 1);
			}

			break;

		/* 地图页 */
		case 0:

			switch (subState) {

			case 1:

				if (listMode == 0) {
					/* 世界地图 */
					int[] mapPos = drawBigMap(g);
					// The world map returns the scaled position of the stage under cursor, so the
					// pointer marks it.
					tempX = mapPos[0];
					tempY = mapPos[1];

				} else {
					/* 小地图 */
					drawMiniMap(g, middleX, middleY, middleWidth, middleHeight);
				}

				break;

			default:
				break;
			}

			break;

		/* 物品页上下文菜单 */
		case 1:

			switch (subState) {

			case 1:
			case 3:

				// Context menu, four characters wide, one row per entry of menuItems.
				int menuWidth = game.charWidth * 4 + 10;

				int menuHeight = menuItems.length * (game.lineHeight + 4) + 6;

				/* 菜单不能完全显示在画布上 */
				if ((tempX + menuWidth) > GameScreen2.canvas.canvasWidth) {
					// The menu opens where the bag tab just placed the pointer over the selected
					// cell, so it relies on the tab switch above running first. It flips left or
					// up when it would cross the canvas edge.
					tempX -= menuWidth;
				}

				/* 超出底部 */
				if ((tempY + menuHeight) > GameScreen2.canvas.canvasHeight) {
					tempY -= menuHeight;
				}

				Collision.drawPanel(g, tempX, tempY, menuWidth, menuHeight, true,
						3);

				g.setColor(0);

				/* 绘制该物品可用按钮 */
				for (int i = 0; i < menuItems.length; i++) {

					g.drawString(menuItems[i], tempX + 5, tempY + 5
							+ i * (game.lineHeight + 4),
							0);
				}

				// The pointer then moves onto the highlighted row of the menu.
				tempX += game.lineHeight * 3;
				tempY += 10 + cursor * (game.lineHeight + 4);

				break;

			default:
				break;
			}

			break;

		/* 属性分配确认 */
		case 2:

			if (subState == 1) {
				// The confirmation dialog returns where to draw the pointer for its highlighted
				// choice.
				int[] pos = Collision.drawConfirm(game, "是否确定属性分配？", g, cursor);
				tempX = pos[0];
				tempY = pos[1];
			}

			break;

		/* 技能菜单 */
		case 3:

			if (subState == 1) {

				/* 菜单尺寸 */
				int menuWidth = game.charWidth * 4 + 10;

				int menuHeight = menuItems.length * (game.lineHeight + 4) + 6;

				Collision.drawPanel(g, middleX + (middleWidth - menuWidth) / 2, middleY
						+ (middleHeight - menuHeight) / 2, menuWidth,
						menuHeight, true, 3);

				g.setColor(78, 143, 212);

				/* 绘制可用选项 */
				for (int i = 0; i < menuItems.length; i++) {

					g.drawString(
							menuItems[i],
							middleX + (middleWidth - menuWidth) / 2 + 5,
							middleY + (middleHeight - menuHeight) / 2 + 5 + i
									* (game.lineHeight + 4), 0);
				}

				// The skill menu is centred in the tree area; its pointer follows subIndex,
				// because cursor still holds the skill id.
				tempX = middleX + (middleWidth - menuWidth) / 2 + (menuWidth / 3)
						* 2;
				tempY = middleY + (middleHeight - menuHeight) / 2 + 10 + subIndex
						* (game.lineHeight + 4);
			}

			break;

		/* 返回主菜单确认 */
		case 5:

			// Shown only after system entry 4 has been opened.
			if ((subState == 1) && (subIndex == 4)) {
				int[] pos = Collision.drawConfirm(game, "是否返回主菜单", g, cursor);
				tempX = pos[0];
				tempY = pos[1];
			}

			break;

		default:
			break;
		}

		/*
		 * 绘制光标
		 */

		GameScreen2.pointAnim.draw(g, tempX, tempY, 0, GameScreen2.tickCount / 3 % 3,
				false);

		GameScreen2.drawPageArrows(g, 0);
	}

	/* 从一组坐标开始缓动 */
	public void easeTowards(int[] position, int[] moveTo) {
		/* 比较始点和终点 */
		int px = position[0] - moveTo[0];
		// Each call halves the remaining gap on each axis, with Java division truncating toward
		// zero; a gap of 1 would halve to 0, so it is closed outright. From 100 toward 119, x goes
		// 109, 114, 116, 117, 118, 119. The exact arrival is what paint and the skill-key handlers
		// test for with equality.
		int py = position[1] - moveTo[1];

		/* 每次移动一半距离, 最后一个像素直接补齐 */
		if (px < 0) {
			position[0] -= px / 2;
			if (px == -1) {
				position[0] += 1;
			}
		} else if (px > 0) {
			position[0] -= px / 2;
			if (px == 1) {
				position[0] -= 1;
			}
		}

		if (py < 0) {
			position[1] -= py / 2;
			if (py == -1) {
				position[1] += 1;
			}
		} else if (py > 0) {
			position[1] -= py / 2;
			if (py == 1) {
				position[1] -= 1;
			}
		}
	}

	/* 绘制生命/法力/经验条 */
	public void drawStatBar(Graphics g, int x, int y, int Width, int Height,
			int type) {

		/* 当前值和最大值 */
		int value = 0;
		int scale = 0;

		// type 0 selects hp, 1 selects mp, and any other value selects experience against
		// nextLevelExp.
		if (type == 0) {
			value = game.hero.hp;
			scale = game.hero.maxHp;
		} else if (type == 1) {
			value = game.hero.mp;
			scale = game.hero.maxMp;
		} else {
			value = game.hero.experience;
			scale = game.hero.nextLevelExp;
		}

		Collision.drawFrame(g, GameScreen2.expImage, x, y, 24, 7, type);

		/* 绘制条状文本 */
		StringBuffer barText = new StringBuffer(String.valueOf(value));
		barText.append("/");
		barText.append(scale);

		// The value/max text is right-aligned at 7 pixels per character; for example, "45/120" is
		// 6 characters and starts 42 pixels from the right edge.
		Collision.drawLabel(g, (x + Width) - barText.length() * 7, y,
				barText.toString(), type, false);

		g.setColor(0, 0, 0);
		// Two nested outlines; the fill starts inside the inner one.
		g.drawRect(x, y + 8, Width, Height);
		g.drawRect(x + 1, y + 9, Width - 2, Height - 2);

		if (type == 0) {
			g.setColor(14680082);
		} else if (type == 1) {
			g.setColor(865749);
		} else {
			g.setColor(1947392);
		}

		// Fill width is (Width - 4) * value / scale + 1, multiplied before dividing to keep
		// precision. For example, Width 80 with hp 30 of 120 gives 76 * 30 / 120 + 1 = 20.
		g.fillRect(x + 2, y + 10, (Width - 4) * value / scale + 1, Height - 4
				+ 1);
	}

	public int[] drawBigMap(Graphics g) {

		/* 资源延迟加载：世界地图 */
		bigMapImage = Collision.loadImage(bigMapImage, "/bigmap.png");
		// The map image is drawn at the origin, and all stage positions are scaled to the canvas.
		g.drawImage(bigMapImage, 0, 0, 0);

		/* 资源延迟加载：世界地图小点 */
		bigMapPointImage = Collision.loadImage(bigMapPointImage,
				"/bigMapPoint.png");

		/*
		 * 绘制世界地图中所有关卡点
		 */

		for (int i = 0; i < BigMapLoader.stages.length; i++) {

			/* 判断是否发送 */
			int pointFrame = 0;
			// Stage coordinates are laid out for 240x320: x * canvasWidth * 1000 / 240000 equals x
			// * canvasWidth / 240, so x 120 on a 176-wide canvas gives 88. Points are shifted 7
			// pixels to centre the 14-pixel marker, and stages for which isSent holds use frame 1.
			if (BigMapLoader.isSent(i)) {
				pointFrame = 1;
			}

			/* 按屏幕尺寸缩放关卡标志坐标 */
			Collision.drawFrame(
					g,
					bigMapPointImage,
					(BigMapLoader.stages[i].width - 7) * GameScreen2.canvas.canvasWidth * 1000 / 240000,
					(BigMapLoader.stages[i].height - 7) * GameScreen2.canvas.canvasHeight * 1000 / 320000,
					14, 14, pointFrame);
		}

		/* 当前所在关卡 */
		int currentStage = BigMapLoader.findCurrentStage();

		/* 绘制关卡名称 */
		int nameSize = GameCanvas.font.stringWidth(BigMapLoader.stages[cursor].name);
		// The name of the stage under cursor goes in a panel at the top right, sized to the text
		// plus 10 pixels.
		Collision.drawPanel(g, GameScreen2.canvas.canvasWidth - nameSize - 10, 0, nameSize + 10,
				game.lineHeight + 6, true, 3);
		g.setColor(0);
		g.drawString(BigMapLoader.stages[cursor].name, GameScreen2.canvas.canvasWidth - nameSize
				- 5, 3, 0);

		/* 绘制人物站立点 */

		game.animationCache.getFrame(game.hero.spriteId, game.hero.spriteType).draw(g,
				BigMapLoader.stages[currentStage].width * GameScreen2.canvas.canvasWidth * 1000 / 240000,
				BigMapLoader.stages[currentStage].height * GameScreen2.canvas.canvasHeight * 1000 / 320000,
				game.hero.action, game.hero.frame, false);
		/* 返回光标所在关卡的位置 */
		return new int[] {
				BigMapLoader.stages[cursor].width * GameScreen2.canvas.canvasWidth * 1000 / 240000,
				BigMapLoader.stages[cursor].height * GameScreen2.canvas.canvasHeight * 1000 / 320000 };
	}

	/* 绘制小地图 */
	public void drawMiniMap(Graphics g, int x, int y, int Width, int Height) {


		int i, j;
		int tempSize = 0;
		// Cell size is the smaller of Width / columns and Height / rows. For example, 179 / 40 = 4
		// and 273 / 30 = 9 gives 4, so at least the full width in columns fits.
		if ((Width / game.tileMap.columns) > (Height / game.tileMap.rows)) {
			tempSize = Height / game.tileMap.rows;
		} else {
			tempSize = Width / game.tileMap.columns;
		}

		// Number of cells that fit across and down at that cell size.
		int widthSize = Width / tempSize;
		int heightSize = Height / tempSize;

		/* 主角所在格 */
		int centerX = game.hero.posX / 16;
		// The hero's cell comes from 16-pixel tiles, using the row above the one holding his y
		// position.
		int centerY = (game.hero.posY / 16) - 1;

		/* 绘制起始位置 */
		int startX = centerX - (widthSize / 2);
		int startY = centerY - (heightSize / 2);

		// The window is centred on the hero and pushed back inside the map at either edge.
		if (startX < 0) {
			startX = 0;
		} else if ((startX + widthSize) >= game.tileMap.columns) {
			startX = game.tileMap.columns - widthSize;
		}

		if (startY < 0) {
			startY = 0;
		} else if ((startY + heightSize) >= game.tileMap.rows) {
			startY = game.tileMap.rows - heightSize;
		}

		/* 地图小于视野时 */
		if (game.tileMap.columns < widthSize) {
			startX = 0;
			widthSize = game.tileMap.columns;
		}

		if (game.tileMap.rows < heightSize) {
			startY = 0;
			heightSize = game.tileMap.rows;
		}

		int miniX = x + (Width - (widthSize * tempSize)) / 2;
		int miniY = y + (Height - (heightSize * tempSize)) / 2;

		for (i = startX; i < (startX + widthSize); i++) {
			for (j = startY; j < (startY + heightSize); j++) {

				/* 主角所在格 */
				if ((i == centerX) && (j == centerY)) {

					/* 绘制闪烁色 */
					if ((GameScreen2.tickCount / 3 % 2) == 0) {
						g.setColor(13303664);
					} else {
						g.setColor(13434880);
					}
				}
				/* 标记格 */
				else if (isMarkedCell(i, j)) {
					g.setColor(0xFFFFFF);
				} else {

					/* 判断是否为阻挡 */
					if (game.getTileBlock(i, j) == 0) {
						g.setColor(0x6495ED);
					} else {
						g.setColor(1513239);
					}
				}

				g.fillRect(miniX + tempSize * (i - startX), miniY + tempSize
						* (j - startY), tempSize, tempSize);
			}
		}

		/* 绘制边框 */
		Collision.drawPanel(g, miniX - 5, miniY - 5, widthSize * tempSize + 10,
				heightSize * tempSize + 10, false, 2);
	}

	/* 判断格子是否有标记 */
	public boolean isMarkedCell(int tileX, int tileY) {

		// Linear scan of game.markers, comparing each marker's pixel position converted to
		// 16-pixel tiles; true on the first match.
		int markerCount = game.markers.size();

		for (int i = 0; i < markerCount; i++) {

			MapMarker mapMarker = (MapMarker) game.markers.elementAt(i);

			if ((tileX == mapMarker.x / 16)
					&& (tileY == mapMarker.y / 16)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 使光标停留在它有效的点.
	 */
	public void clampCursor() {

		// Switches on mode, not tab; the tab constants work as case labels because entering a tab
		// copies tab into mode.
		switch (mode) {

		case tabQuests:
			/* 任务类型光标的边界 */
			if (subState == 0) {
				if (cursor < 0) {
					// Both the quest-type list and the side-quest list wrap around at either end.
					cursor = taskTypeNames.length - 1;
				} else if (cursor > taskTypeNames.length - 1) {
					cursor = 0;
				}
			}

			/* 支线任务光标的边界 */
			if ((subState == 1) && (listMode == 1)) {
				if (taskIds != null) {
					if (cursor < 0) {
						cursor = taskIds.length - 1;
					} else if (cursor > taskIds.length - 1) {
						cursor = 0;
					}
				}
			}
			break;

		case tabSkill:
			/* 根据菜单状态调整 */
			switch (subState) {

			/* 选择技能 */
			case 0:
				// While nodes are being chosen, hoveredNode always mirrors the skill at cursor,
				// which the skill key handlers use to find neighbours.
				hoveredNode = null;
				hoveredNode = MagicManager.getMagic(cursor);
				break;

			/* 技能菜单 */
			case 1:
				// Context-menu row wraps over menuItems.
				if (subIndex < 0) {
					subIndex = menuItems.length - 1;
				} else if (subIndex >= menuItems.length) {
					subIndex = 0;
				}
				break;

			case 2:

				// Both out-of-range directions land on 3.
				if (subIndex < 0) {
					subIndex = 3;
				} else if (subIndex >= 4) {
					subIndex = 3;
				}
				break;
			}
			break;

		case tabSystem:

			if (subState == 0) {
				if (cursor < 0) {
					// Menu entries wrap, the music page has two rows (0 and 1), and the save list
					// has three.
					cursor = menuLabels.length - 1;
				} else if (cursor > menuLabels.length - 1) {
					cursor = 0;
				}
			}

			/* 音乐设置 */
			if ((subIndex == 3) && (subState == 1)) {
				if (cursor < 0) {
					cursor = 1;
				} else if (cursor > 1) {
					cursor = 0;
				}
			} else
				/* 三项列表 */
				if ((subIndex == 1) && (subState == 1)) {
					if (cursor < 0) {
						cursor = 2;
					} else if (cursor > 2) {
						cursor = 0;
					}
				}

			break;

		// While browsing, the column highlight follows tab: the first tab on row 0, the last on
		// row 2, and every other tab on the middle row, so the icon strip scrolls under it. There
		// is no break, so execution continues into the map case.
		case -1:
			/* 根据当前标签更新侧边栏高亮行 */
			if (tab == 0) {
				sideTab = 0;
			} else if (tab == 5) {
				sideTab = 2;
			} else {
				sideTab = 1;
			}
			/* 继续执行地图页的检查 */

		case tabBigMap:

			if ((listMode == 0) && (subState == 1)) {
				// Advances the hero's animation while the world map is open, because drawBigMap
				// draws his current frame.
				game.hero.advanceFrame();
			}

			break;

		default:
			break;
		}

		/* 离开地图页时释放世界地图图片 */
		if ((bigMapImage != null) && (mode != 0)) {

			// The world map images are kept only while the map tab is entered.
			bigMapImage = null;
			bigMapPointImage = null;
		}
	}

	/**
	 * 物品条目选择处理程序.
	 * 
	 * @param label 选中的菜单项
	 */
	void runItemAction(String label) {

		/* 整理背包 */
		if (label.equals("物品整理")) {
			// Sorting changes item positions, so the cursor returns to the first inventory cell at
			// the top of the grid.
			game.hero.sortInventory();

			/* 重置背包光标位置 */
			listCursor = 6;
			scrollRow = 0;
		}
		/* 装备物品 */
		else if (label.equals("装备")) {
			/* 物品移出背包后光标前移 */
			if (game.hero.equipItem(selectedItem, listCursor) && listCursor > 6) {
				// When equipping succeeds, the cursor steps back one cell unless it is already on
				// the first inventory cell.
				listCursor--;
			}
		}
		/* 设置快捷键 */
		else if (label.equals("快捷键")) {
			// Switches to the two-entry key list; with the final decrement subState ends at 3, the
			// hotkey choice.
			menuItems = null;
			menuItems = new String[2];
			menuItems[0] = "*键";
			menuItems[1] = "#键";
			subState = 4;
		}
		/* 使用物品 */
		else if (label.equals("使用")) {

			// Items whose frameCount is 1 reset the cursor to the first inventory cell before use.
			if (selectedItem.frameCount == 1) {
				listCursor = 6;
				scrollRow = 0;
			}
			game.hero.useItem(selectedItem);
		}

		/* 卸下装备 */
		else if (label.equals("卸下")) {
			game.hero.unequipItem(selectedItem);
		} else if (label.equals("镶嵌")) {
			/* 检查是否还有镶嵌孔 */
			if (game.hero.hasFreeGemSlot(selectedItem)) {

				// A free socket and at least 1000 gold raise subState by 2, so after the final
				// decrement it is 2, choosing the gem; otherwise only a message is shown.
				if (GameScreen2.gold >= 1000) {
					game.addMessage("确定镶嵌宝石");
					subState += 2;
				} else {
					game.addMessage("需要1000金币");
				}
			} else {
				game.addMessage("镶嵌已满");
			}
		}

		// Called from subState 1, so every label without its own adjustment returns to grid
		// navigation at 0.
		subState--;
		cursor = 0;
	}

	/**
	 * 技能条目选择处理程序.
	 * 
	 * @param label 选中的菜单项
	 */
	void runSkillAction(String label) {

		/* 获取当前技能 */
		Item hoveredMagic = MagicManager.getMagic(cursor);

		/* 快捷键，选择技能键位 */
		if (label.equals("快捷键")) {
			// Replaces the menu with the four skill key slots. subState goes 1 to 2 here, then to
			// 0 at the end, and handleKey's increment brings it back to 1 with awaitingInput set.
			menuItems = null;
			menuItems = new String[4];
			menuItems[0] = "1键";
			menuItems[1] = "3键";
			menuItems[2] = "7键";
			menuItems[3] = "9键";

			subIndex = 0;
			awaitingInput = true;
			subState++;
		} else if (label.equals("详细介绍")) {
			game.showInfo(MagicManager.getDescription(hoveredMagic), true);
		} else if (label.equals("购买点数")) {
			Purchase.requestPurchase(10);
		} else if (label.equals("修炼")) {

			/* 判断技能点 */
			if (game.hero.skillPoints == 0) {
				game.addMessage("没有技能点");
			} else {

				// Learning stores a new BattleEffect at level 1 in the skill's slot, then scales
				// it to that level.
				Hero.skillStates[cursor] = new BattleEffect(game,
						hoveredMagic.aniId, hoveredMagic.id, 1);

				game.moveEffects
				.scaleByLevel(Hero.skillStates[cursor]);

				/* 被动技能 */
				if (hoveredMagic.type == -1) {

					/* 属性加分技能 */
					if (hoveredMagic.costType == 0) {

						// Passive skills with costType 0 apply params[0] with params[1] and
						// recompute stats; costType 1 adds params[1] to regenAmount.
						game.moveEffects.applyStageChange(
								hoveredMagic.params[0],
								hoveredMagic.params[1]);
						game.hero.recalculateStats();
					}
					/* 更新经验技能 */
					else if (hoveredMagic.costType == 1) {

						game.regenAmount += hoveredMagic.params[1];

					}
				}

				game.hero.skillPoints--;
				StringBuffer messageString = new StringBuffer("《");
				messageString.append(hoveredMagic.name);
				messageString.append("》修炼成功");

				game.addMessage(messageString.toString());
			}

		} else if (label.equals("升级")) {

			if (game.hero.skillPoints == 0) {
				game.addMessage("没有技能点");
			} else {

				StringBuffer messageString = new StringBuffer("《");
				messageString.append(hoveredMagic.name);

				// Upgrades stop at game.maxSkillLevel, and then no point is spent. For stat skills
				// the upgrade applies params[2] instead of params[1].
				if (Hero.skillStates[cursor].level < game.maxSkillLevel) {
					Hero.skillStates[cursor].level++;

					game.moveEffects
					.scaleByLevel(Hero.skillStates[cursor]);

					/* 被动技能 */
					if (hoveredMagic.type == -1) {

						/* 属性加分技能 */
						if (hoveredMagic.costType == 0) {

							game.moveEffects.applyStageChange(
									hoveredMagic.params[0],
									hoveredMagic.params[2]);
							game.hero.recalculateStats();
						}
						/* 更新经验技能 */
						else if (hoveredMagic.costType == 1) {

							game.regenAmount += hoveredMagic.params[1];

						}
					}

					game.hero.skillPoints--;
					messageString.append("》升级成功");
				} else {
					messageString.append("》已到顶级");
				}

				game.addMessage(messageString.toString());
			}
		}

		// Called from subState 1; the drop to -1 plus handleKey's later increment returns to
		// choosing nodes, except after the hotkey branch.
		subState -= 2;
	}

	/** 移动到下一技能节点. */
	public void commitMove() {

		/* 获取移动坐标 */
		int[] targetPos = MagicManager.getOffset(cursor,
				nextNode.id);

		/* 从新位置缓动回原位置 */
		dragStart[0] = dragOffset[0];
		// dragStart keeps the old offset while dragOffset jumps by the distance between the two
		// nodes, so the tree eases back to where it was with the new node under the pointer. Skill
		// movement keys are ignored until the two match again.
		dragStart[1] = dragOffset[1];

		dragOffset[0] += targetPos[0];
		dragOffset[1] += targetPos[1];

		/* 更新当前技能 */
		cursor = nextNode.id;
		// hoveredNode is cleared so that clampCursor rebuilds it from the new cursor.
		hoveredNode = null;

	}

	/**
	 * 处理当前按下的键.
	 */
	public void handleKey() {

		// Dispatches on mode; each branch switches on the held key value, grouping several values
		// per action.
		switch (mode) {

		/* 切换标签 */
		case -1:
			switch (GameCanvas.heldKeys) {

			/* 切换上一个标签 */
			case 1:
			case 4:
			case 512:
				// Tab movement stops at both ends rather than wrapping: 0 stays at 0, and any
				// value past 4 is set to 5.
				tab--;
				if (tab == -1) {
					tab = tabBigMap;
				}

				break;

			/* 切换下一个标签 */
			case 2:
			case 8:
			case 32768:
				tab++;
				if (tab >= 5) {
					tab = tabSystem;
				}

				break;

			/* 选择当前标签 */
			case 16:
			case 32:
			case 4096:
				// Entering a tab copies its index into mode, which selects that tab's branch from
				// the next key onward.
				mode = tab;
				cursor = 0;

				break;

			/* 返回游戏 */
			case 64:

				closeMenu();
				break;
			default:
				break;
			}
			// Runs for every key while browsing, so a tab is always entered at subState 0.
			subState = 0;

			/* 在进入物品菜单时选择 1 个物品 */
			if (mode == tabBag) {
				// Entering the bag puts the cursor on the first inventory cell, and shows that
				// item's details when the bag is not empty.
				listCursor = 6;

				/* 背包不为空 */
				if (game.hero.inventory.size() != 0) {
					selectedItem = game.hero.getItemAt(0);

					/* 更新左侧物品信息 */
					game.showInfo(ItemData.describeItem(selectedItem), true);
				}

			}
			/* 进入技能菜单时重新定位技能树 */
			else if (mode == tabSkill) {
				// Makes paint ease the tree from its last offset to the centre of the area.
				needReload = true;
			}

			break;

		/* 地图 */
		case 0:
			switch (GameCanvas.heldKeys) {

			/* 上一个选项 */
			case 1:
			case 4:
			case 512:
				cursor--;
				break;

			/* 下一个选项 */
			case 2:
			case 8:
			case 32768:
				cursor++;
				break;

			case 16:
			case 32:
			case 4096:

				if (subState == 0) {

					// The hero's state changes before a map opens, and standStill undoes it when
					// the map is closed. The world map starts on the stage the hero is in.
					game.hero.setState(1, 1, -1);
					subState++;

					/* 复制索引以选择哪个地图 */
					listMode = cursor;
					cursor = 0;

					/* 光标移到当前关卡 */
					if (listMode == 0) {
						cursor = BigMapLoader.findCurrentStage();
					}

				} else if ((listMode == 0) && (subState == 1)) {
					/* 清空待处理列表 */
					game.pendingEffects.removeAllElements();

					/* 目标关卡不是当前关卡且可以传送 */
					if ((BigMapLoader.findCurrentStage() != cursor)
							&& (BigMapLoader.sendTable[cursor][1] == 1)) {

						/* 未购买时请求购买 */
						if (!Purchase.purchased) {
							// Teleporting applies only to a different stage whose
							// sendTable[cursor][1] is 1; until Purchase.purchased is set,
							// confirming requests purchase 9 instead.
							Purchase.requestPurchase(9);
						}
						else {
							/*重置选择*/
							game.hero.standStill();
							// The script is four "0" strings followed by two ScriptNodes, the
							// second built from the target stage's fields. It is handed to
							// game.pendingScript before the menu closes.
							Vector dispatch = new Vector(6);
							dispatch.addElement("0");
							dispatch.addElement("0");
							dispatch.addElement("0");
							dispatch.addElement("0");

							dispatch.addElement(new ScriptNode(1, 19));

							dispatch
									.addElement(new ScriptNode(
											BigMapLoader.stages[BigMapLoader.sendTable[cursor][0]].id,
											BigMapLoader.stages[BigMapLoader.sendTable[cursor][0]].count,
											BigMapLoader.stages[BigMapLoader.sendTable[cursor][0]].stride,
											BigMapLoader.stages[BigMapLoader.sendTable[cursor][0]].kind, 0));

							game.pendingScript = dispatch;
							closeMenu();

						}
					}
				}
				break;

			/* 返回 */
			case 64:

				// Back leaves the tab from the type list; from an open map it restores the hero
				// and returns to the type list.
				if (subState == 0) {
					mode = -1;
					cursor = 0;

				} else if (subState == 1) {

					/* 清空待处理列表 */
					game.pendingEffects.removeAllElements();
					game.hero.standStill();
					subState--;
					cursor = 0;
					listMode = 0;
				}
				break;
			default:
				break;
			}

			/* 世界地图光标循环 */
			if ((listMode == 0) && (subState == 1)) {
				// Stage selection wraps over every stage, and the info panel shows the label of
				// the stage under the cursor.
				if (cursor < 0) {
					cursor = BigMapLoader.stages.length - 1;
				} else if (cursor > BigMapLoader.stages.length - 1) {
					cursor = 0;
				}

				/* 显示关卡说明 */
				game.refreshPanel(BigMapLoader.stages[cursor].label, true);
			}
			/* 地图类型列表光标循环 */
			if (subState == 0) {
				if (cursor < 0) {
					cursor = mapNames.length - 1;
				} else if (cursor > mapNames.length - 1) {
					cursor = 0;
				}
			}
			break;

		/* 物品 */
		case 1:
			switch (GameCanvas.heldKeys) {

			/* 向上滚动背包网格 */
			case 1:
			case 512:

				if ((subState == 0) || (subState == 2)) {

					// While a gem is being chosen, the cursor may not leave the inventory, so
					// these moves stop at cell 7.
					if ((subState == 2) && (listCursor < 7)) {
						break;
					}

					/* 第一行 */
					if (listCursor > 0 && listCursor < 6 + gridCols) {
						// In the equipment slots and the first inventory row, this steps back one
						// cell; deeper rows move up a whole row. With 7 columns, 15 becomes 8 and
						// 8 becomes 7.
						listCursor--;
					}
					/* 使物品移动一行 */
					else if (listCursor >= gridCols + 6) {
						listCursor -= gridCols;
					}

					// Scrolls up once the cursor rises above the first visible row.
					if (listCursor < (scrollRow * gridCols) + 6) {
						scrollRow--;
					}
				} else if (subState == 1) {
					cursor--;
					if (cursor < 0) {
						cursor = menuItems.length - 1;
					}
				} else if (subState == 3) {
					cursor = 0;
				}
				break;

			/* 向下滚动背包网格 */
			case 2:
			case 32768:

				if ((subState == 0) || (subState == 2)) {

					int inventoryItems = game.hero.inventory.size();

					/* 装备格 */
					if (listCursor >= 0 && listCursor < 6) {
						// In the equipment slots, this steps forward one index, so the last slot
						// leads into the inventory at 6.
						listCursor++;
					} else {

						// lastRowStart is the first cell of the last inventory row. With 4 columns and
						// 10 items it is 8 + 6 = 14, so down only steps a full row from cursors
						// below 14.
						int lastRowStart = 6;
						// lastRowStart is the first cell of the last inventory row; with 4 columns
						// and 10 items it is 8 + 6 = 14, so this key steps a full row only from
						// cursors below 14.
						if (inventoryItems % gridCols != 0) {
							lastRowStart = (inventoryItems / gridCols) * gridCols + 6;
						} else {
							lastRowStart = inventoryItems - gridCols + 6;
						}

						if (listCursor < lastRowStart) {
							listCursor += gridCols;
						}
					}

					// The cursor is clamped to the last item, inventory size + 5.
					if (listCursor >= inventoryItems + 6) {
						listCursor = inventoryItems + 5;
					}

					/* 需要向下滚动 */
					if (listCursor - 6 >= (scrollRow + gridRows) * gridCols) {
						scrollRow++;
					}
				} else if (subState == 1) {
					cursor++;
					if (cursor == menuItems.length) {
						cursor = 0;
					}
				} else if (subState == 3) {
					cursor = 1;
				}
				break;

			/* 向左移动 */
			case 4:
			case 2048:

				if ((subState == 0) || (subState == 2)) {

					if ((subState == 2) && (listCursor < 7)) {
						break;
					}

					if (listCursor > 0) {
						listCursor--;
					}

					/* 需要向上滚动 */
					if ((listCursor) < (scrollRow * gridCols) + 6) {
						scrollRow--;
					}
				} else if (subState == 1) {
					cursor--;
					if (cursor < 0) {
						cursor = menuItems.length - 1;
					}
				} else if (subState == 3) {
					cursor = 0;
				}
				break;

			/* 向右移动 */
			case 8:
			case 8192:

				if ((subState == 0) || (subState == 2)) {

					// Moves forward one cell at most up to the last item, so an empty bag leaves
					// the cursor where it is.
					if (listCursor < game.hero.inventory.size() + 6 - 1) {
						listCursor++;

					}

					/* 需要向下滚动 */
					if (listCursor >= (scrollRow + gridRows) * gridCols + 6) {
						scrollRow++;
					}
				} else if (subState == 1) {
					cursor++;
					if (cursor == menuItems.length) {
						cursor = 0;
					}
				} else if (subState == 3) {
					cursor = 1;
				}
				break;

			/* 选中一个物品 */
			case 16:
			case 32:
			case 4096:

				// The clicked slot or cell fixes selectedItem and builds its menu. An empty slot
				// or an empty bag drops subState to -1, so the increment below leaves it at 0.
				if (subState == 0) {
					game.scrollLines = null;
					selectedItem = null;

					/* 装备格 */
					if (listCursor < 6) {

						selectedItem = game.hero.equipped[listCursor];

						/* 只有当装备中有东西的时候 */
						if (selectedItem != null) {
							menuItems = new String[1];
							menuItems[0] = "卸下";
						}
						/* 空槽 */
						else {
							subState -= 1;
						}

					}
					/* 背包区域 */
					else {

						if (game.hero.inventory.size() == 0) {
							subState -= 1;
						} else {

							selectedItem = game.hero.getItemAt(listCursor - 6);

							/* 根据物品类别生成菜单 */
							if (ItemData.itemTypes[selectedItem.group].count == 0) {

								if (selectedItem.entries == null) {
									menuItems = new String[2];
									menuItems[0] = "装备";
									menuItems[1] = "物品整理";
								} else {
									menuItems = new String[3];
									menuItems[0] = "装备";
									menuItems[1] = "镶嵌";
									menuItems[2] = "物品整理";
								}
							} else if (ItemData.itemTypes[selectedItem.group].count == 1) {

								menuItems = new String[3];
								menuItems[0] = "使用";
								menuItems[1] = "快捷键";
								menuItems[2] = "物品整理";
							} else {

								menuItems = new String[1];
								menuItems[0] = "物品整理";
							}
						}
					}

					subState++;

				} else if (subState == 1) {
					/* 执行菜单项 */
					game.scrollLines = null;
					runItemAction(menuItems[cursor]);
				}
				/*
				 * 选择要镶嵌的宝石
				 */
				else if (subState == 2) {
					game.scrollLines = null;

					/* 目标必须是宝石 */
					if (ItemData.itemTypes[game.hero
							.getItemAt(listCursor - 6).group].count == 2) {

						/* 检查镶嵌是否成功 */
						if (!game.hero.socketGem(selectedItem, game.hero
								.getItemAt(listCursor - 6))) {
							game.addMessage("镶嵌失败");
						} else {
							game.addMessage("镶嵌成功");
						}

						game.closePanel(-1);

						/* 消耗宝石和金币 */
						game.hero.removeItem(game.hero
								.getItemAt(listCursor - 6));
						game.loseMoney(1000);

						/* 重置 */
						subState = 0;
						listCursor = 6;
						scrollRow = 0;
						cursor = 0;

					} else {
						game.addTipMessage("该物品无法镶嵌");
					}
				} else if (subState == 3) {
					/* 更新对应键位的物品ID */
					game.hero.quickSlots[cursor][0] = selectedItem.group;

					game.hero.quickSlots[cursor][1] = selectedItem.slot;
					subState = 0;

				}
				break;

			/* 返回物品列表 */
			case 64:
				// Back from the grid leaves the tab; from any overlay it returns to the grid.
				if (subState == 0) {
					selectedItem = null;
					mode = -1;
					game.scrollLines = null;
				} else {
					/* 切换子状态 */
					subState = 0;
				}
				cursor = 0;
				break;
			default:
				break;
			}

			/* 更新选中物品 */
			if (listCursor >= 6 && (listCursor - 6) < game.hero.inventory.size()
					&& game.hero.inventory.size() != 0 && mode != -1
					&& subState == 0) {
				// After each key, selectedItem re-syncs with the cell under the cursor, but only
				// in grid navigation, so an open menu keeps its item.
				selectedItem = game.hero.getItemAt(listCursor - 6);
			}

			else if (listCursor < 6 && subState == 0) {

				if (game.hero.equipped[listCursor] == null) {
					selectedItem = null;
				} else {
					selectedItem = game.hero.equipped[listCursor];
				}

			}

			if ((selectedItem != null) && (subState == 0) && (mode != -1)) {
				/* 更新左侧物品信息 */
				game.showInfo(ItemData.describeItem(selectedItem), true);
			}

			/* 镶嵌时显示目标物品信息 */
			if (subState == 2 && listCursor >= 6) {
				// While a gem is being chosen, the info panel shows the candidate under the cursor
				// instead.
				game.showInfo(ItemData.describeItem(game.hero
						.getItemAt(listCursor - 6)), true);
			}

			if (listCursor < 6) {
				// The equipment rows are above the grid, so the grid is shown from its first row.
				scrollRow = 0;
			}

			break;

		/* 加分 */
		case 2:
			switch (GameCanvas.heldKeys) {

			/* 上一属性项 */
			case 1:
			case 512:

				// While the confirm dialog is open, these keys toggle cursor between its two
				// choices; otherwise cursor cycles over the four attribute rows.
				if ((subState == 1) && (cursor == 0)) {
					cursor = 1;
				} else {
					cursor--;
					if (cursor < 0) {
						cursor = 3;
					}
				}
				break;

			/* 下一属性项 */
			case 2:
			case 32768:

				if ((subState == 1) && (cursor == 1)) {
					cursor = 0;
				} else {
					cursor++;
					if (cursor > 3) {
						cursor = 0;
					}
				}
				break;

			/* 减分 */
			case 4:
			case 2048:

				if ((subState == 1) && (cursor == 0)) {
					cursor = 1;
				} else if (subState == 0) {
					// Each key takes or adds one point on the selected attribute, only while no
					// dialog is open.
					game.hero.addAttribute(cursor, -1);
				}
				break;

			/* 增加点数 */
			case 8:
			case 8192:

				if ((subState == 1) && (cursor == 1)) {
					cursor = 0;
				} else if (subState == 0) {
					game.hero.addAttribute(cursor, 1);
				}
				break;

			/* 选择 */
			case 16:
			case 32:
			case 4096:

				// Cursor 1 in the dialog commits the pending bonuses and 0 reverts them. In either
				// state, confirming opens the dialog only while bonuses are pending.
				if (subState == 1) {
					if (cursor == 1) {
						game.hero.commitBonuses();
					} else {
						game.hero.revertBonuses();
					}
					subState = 0;
				}

				if (game.hero.hasPendingBonuses()) {
					subState++;
					cursor = 0;
				}
				break;

			/* 返回左菜单 */
			case 64:
				if (subState == 0) {
					// Pending bonuses must be confirmed or reverted before the tab can be left.
					if (game.hero.hasPendingBonuses()) {
						subState++;
					} else {
						mode = -1;
					}
				}
				cursor = 0;
				break;
			default:
				break;
			}
			break;

		/* 设置技能 */
		case 3:
			switch (GameCanvas.heldKeys) {

			/* 上一节点 */
			case 1:
			case 512:

				// Nodes are reached through MagicManager: the prerequisite, the successor, or the
				// neighbour with rankId one lower or higher in the same rank. Each move is blocked
				// while the tree is still easing.
				if (subState == 0) {

					/* 缓动结束后才能移动 */
					if ((dragStart[0] == dragOffset[0])
							&& (dragStart[1] == dragOffset[1])) {

						nextNode = MagicManager.getPrerequisite(hoveredNode);

						if (nextNode != null) {
							commitMove();
						}

					}
				} else if ((subState == 1) || (subState == 2)) {
					// Inside the menu or key list, these keys move subIndex, and clampCursor wraps
					// it.
					subIndex--;
				}
				break;

			/* 下一节点 */
			case 2:
			case 32768:

				if (subState == 0) {

					/* 缓动结束后才能移动 */
					if ((dragStart[0] == dragOffset[0])
							&& (dragStart[1] == dragOffset[1])) {

						nextNode = MagicManager.findSuccessor(hoveredNode);

						if (nextNode != null) {
							commitMove();
						}

					}
				} else if ((subState == 1) || (subState == 2)) {
					subIndex++;
				}
				break;

			/* 同组前一节点 */
			case 4:
			case 2048:

				if (subState == 0) {

					/* 缓动结束后才能移动 */
					if ((dragStart[0] == dragOffset[0])
							&& (dragStart[1] == dragOffset[1])) {

						/* 查找 前驱 */
						nextNode = MagicManager.findMagic(hoveredNode.rank,
								hoveredNode.rankId - 1);

						/* 前驱存在 */
						if (nextNode != null) {
							MagicManager.getOffset(cursor,
									nextNode.id);
							commitMove();
						}

					}
				} else if ((subState == 1) || (subState == 2)) {
					subIndex--;
				}
				break;

			/* 同组后一节点 */
			case 8:
			case 8192:

				if (subState == 0) {

					/* 缓动结束后才能移动 */
					if ((dragStart[0] == dragOffset[0])
							&& (dragStart[1] == dragOffset[1])) {

						/* 查找 后继 */
						nextNode = MagicManager.findMagic(hoveredNode.rank,
								hoveredNode.rankId + 1);

						/* 后继存在 */
						if (nextNode != null) {
							commitMove();
						}
					}

				} else if ((subState == 1) || (subState == 2)) {
					subIndex++;
				}
				break;

			/* 选定技能 */
			case 16:
			case 32:
			case 4096:

				/* 创建子列表 */
				if (subState == 0) {

					// The menu is built from the skill's state. Without prerequisites it offers
					// details and buy points; unlearnt skills add learn; learnt passive skills add
					// upgrade; learnt active ones add upgrade and hotkey. The last two entries are
					// always details and buy points.
					menuItems = null;
					subIndex = 0;

					/* 未满足前置条件 */
					if (!game.hero.hasPrerequisites(cursor)) {

						menuItems = new String[2];
						menuItems[0] = "详细介绍";
						menuItems[menuItems.length - 1] = "购买点数";

					} else {
						/* 未修炼的技能 */
						if (Hero.skillStates[cursor] == null) {

							menuItems = new String[3];
							menuItems[0] = "修炼";

						} else {

							Item skill = MagicManager
									.getMagic(Hero.skillStates[cursor].magicId);

							/* 被动技能 */
							if (skill.type == -1) {
								menuItems = new String[3];
								menuItems[0] = "升级";

							} else {
								menuItems = new String[4];
								menuItems[0] = "升级";
								menuItems[1] = "快捷键";

							}
						}

						menuItems[menuItems.length - 2] = "详细介绍";
						menuItems[menuItems.length - 1] = "购买点数";
					}
				}

				if (subState == 1) {

					if (!awaitingInput) {
						// Either runs the chosen menu action, or, in the key list, stores the
						// skill id in skillSlots at the chosen slot. There subState is set to -1
						// so that the increment below returns it to 0.
						runSkillAction(menuItems[subIndex]);
					} else {

						/* 设置技能快捷键 */
						game.hero.skillSlots[subIndex] = cursor;

						subState = -1;
						awaitingInput = false;

					}
				}

				// From node selection, this opens the menu at subState 1.
				subState++;
				break;

			/* 返回 */
			case 64:

				if (subState == 0) {

					/* 重置技能树偏移 */
					dragOffset[0] = 250;
					dragOffset[1] = 250;

					mode = -1;
					cursor = 0;

					game.scrollLines = null;
				} else {
					subState = 0;
					awaitingInput = false;
				}

				break;
			default:
				break;
			}

			break;

		/* 任务菜单 */
		case 4:
			switch (GameCanvas.heldKeys) {

			/* 上一个选项 */
			case 1:
			case 4:
			case 512:
				cursor--;
				break;

			/* 下一个选项 */
			case 2:
			case 8:
			case 32768:
				cursor++;
				break;

			/* 选中显示任务目标 */
			case 16:
			case 32:
			case 4096:

				if (subState == 0) {
					// The chosen type goes into listMode. A missing main task, or loadBranchTasks
					// finding no side tasks, leaves subState at -1, so the increment keeps the
					// type list open.
					listMode = cursor;
					cursor = 0;

					if (listMode == 0) {
						if (game.hero.mainTaskId == -1) {
							subState = -1;
							game.addMessage("无主线任务");
						} else {
							needReload = true;
						}

					} else if (listMode == 1) {
						/* 加载支线任务数据 */
						loadBranchTasks();
					}

					subState++;

				} else if (subState == 1) {

					// The side-quest row is remembered in subIndex so that backing out of its text
					// can restore it.
					if (listMode == 1) {
						needReload = true;
						subIndex = cursor;
					}

					// Opening a quest's text also requires taskIds to be non-empty.
					if ((taskIds != null) && (taskIds.length != 0)) {
						subState++;
					}
				}

				break;

			/* 返回 */
			case 64:
				if (subState == 0) {
					mode = -1;
					cursor = 0;
				} else {
					// Backing out of side-quest text reloads the list, because taskTexts held the
					// description, and restores the cursor; back to the type list clears the text.
					subState--;
					if ((subState == 1) && (listMode == 1)) {
						loadBranchTasks();
						cursor = subIndex;
					} else if (subState == 0) {
						taskTexts = null;
					}
				}

				break;
			default:
				break;
			}

			break;

		/* 设置 */
		case 5:

			if ((subState == 1) && (subIndex == 3)) {

				switch (GameCanvas.heldKeys) {

				case 1:
				case 512:
					cursor--;
					break;

				case 2:
				case 32768:
					cursor++;
					break;

				case 4:
				case 2048:

					// Both left and right toggle music on row 0.
					if (cursor == 0) {
						if (musicOn) {
							musicOn = false;
						} else {
							musicOn = true;
						}
					} else {
						// Volume is changed in steps of 10 within 0 to 100.
						volume = Math.max(0, volume - 10);
					}

					break;

				case 8:
				case 8192:

					if (cursor == 0) {
						if (musicOn) {
							musicOn = false;
						} else {
							musicOn = true;
						}
					} else {
						volume = Math.min(100, volume + 10);
					}

					break;

				case 16:
				case 32:
				case 4096:

					// Confirm writes the volume and restarts or stops the track, then returns to
					// the system menu.
					GameScreen2.config.setVolume(volume);
					if (musicOn) {
						// Music on resumes Config.currentTrack, and music off plays -1.
						GameScreen2.config.playTrack(Config.currentTrack, -1);
					} else {
						GameScreen2.config.playTrack((byte) -1, -1);
					}
					subState--;
					cursor = 0;

					break;

				case 64:
					subState--;
					cursor = 0;

					break;
				default:
					break;
				}
			} else if ((subState == 1) && (subIndex == 4)) {

				/* 回到主菜单 */
				switch (GameCanvas.heldKeys) {

				case 1:
				case 4:
				case 512:
				case 2048:

					// The yes/no cursor wraps between 0 and 1; yes (1) leaves for the main menu,
					// and no resets the system tab.
					cursor--;

					if (cursor < 0) {
						cursor = 1;
					}
					break;
				case 2:
				case 8:
				case 8192:
				case 32768:

					cursor++;

					if (cursor > 1) {
						cursor = 0;
					}

					break;
				case 16:
				case 32:
				case 4096:

					/* 是 */
					if (cursor == 1) {
						game.exitToMenu();
					}
					/* 否 */
					else {
						subState = 0;
						subIndex = 0;
						cursor = 0;
					}

					break;
				default:
					break;
				}
			} else {

				switch (GameCanvas.heldKeys) {

				case 1:
				case 4:
				case 512:
					cursor--;
					break;

				case 2:
				case 8:
				case 32768:
					cursor++;
					break;

				case 16:
				case 32:
				case 4096:

					if (subState == 0) {
						// The chosen entry is kept in subIndex; entries 1 to 3 set needReload so
						// that paint loads their content once the increment below opens them.
						subIndex = cursor;
						cursor = 0;

						switch (subIndex) {

						/* 返回游戏 */
						case 0:
							closeMenu();
							break;

						case 1:
							/* 保存游戏 */
							needReload = true;
							break;

						case 2:
							/* 游戏帮助 */
							needReload = true;
							break;

						case 3:
							/* 游戏设置 */
							needReload = true;
							break;

						case 4:
							/* 回主菜单 */
							cursor = 0;
							break;
						default:
							break;
						}
					}
					/* 选择列表项 */
					else {

						if ((subIndex == 1) && (subState == 1)) {

							// Saving to the chosen slot happens only if requestPurchase(7) returns
							// true. The decrement cancels the increment below, so the slot list
							// stays open and is refreshed.
							if (Purchase.requestPurchase(7)) {
								Purchase.selectedIndex = cursor;
								new Tutorial(game, GameScreen2.canvas)
										.saveSlot(Purchase.selectedIndex);
							}

							needReload = true;
							subState--;
						}
					}

					// From the menu (subState 0) this opens the chosen entry as subState 1. Entry
					// 0 only returns to the game through closeMenu().
					subState++;
					break;

				case 64:
					// From the menu this also drops subState to -1; browsing resets it to 0 on the
					// next key.
					if (subState == 0) {
						mode = -1;
					}

					subState--;
					break;
				default:
					break;
				}
			}

			break;

		default:
			break;
		}

		/* 清除按键 */
		GameScreen2.canvas.clearKeys();
	}

	/* 加载支线任务 */
	public void loadBranchTasks() {

		/* 收集所有进行中的支线任务编号 */
		Vector itemList = new Vector();

		// Side tasks flagged 1 are collected as ids offset by TaskConfig.mainTaskCount and stored
		// as strings, then parsed back.
		for (int i = 0; i < game.hero.sideTasks.length; i++) {
			if (game.hero.sideTasks[i] == 1) {
				itemList.addElement("" + (i + TaskConfig.mainTaskCount));
			}
		}

		/* 任务数 */
		int taskCount = itemList.size();

		if (taskCount != 0) {
			taskTexts = null;
			taskIds = new int[taskCount];
			taskTexts = new String[taskCount];

			for (int i = 0; i < taskCount; i++) {

				taskIds[i] = Integer.parseInt(itemList.elementAt(i)
						.toString());

				// The list rows show each task's title in the same order as taskIds.
				taskTexts[i] = TaskConfig.tasks[taskIds[i]].title;
			}
		} else {
			// With no side tasks, subState -1 lets the caller's increment keep the type list open.
			subState = -1;
			game.addMessage("无支线任务");
		}

		itemList = null;
	}

	/* 关闭菜单回到游戏 */
	public void closeMenu() {
		// Closing is left to the owning screen.
		game.closeMenu();
	}
}
