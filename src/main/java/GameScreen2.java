/*
 * Runs the main game world as one Scene: init loads the tables, the animations and either the
 * start map or a saved slot. After that, update() handles held keys and advances whatever
 * gameState selects, and paint() draws that state with popups, sliding tips, the marquee, scroll
 * text and the purchase bar layered on top. Overlay modes such as dialog, menu, bag, shop, repair,
 * transition and loading are entered with pushState and left with popState, which save and restore
 * gameState through stateStack. The map is drawn from an off-screen tile image used as a ring
 * buffer; the scroll methods move the camera point viewX/viewY, move the hero with it, and paint
 * newly exposed edge rows or columns. Scripts are Vectors in scriptTable: updateMain or the
 * confirm key puts one into pendingScript, nextScriptNode hands out its nodes one at a time as
 * currentNode, and updateScript runs each node by its opcode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many methods reach the hero and the lists through the static instance as well as through this,
 * so the object returned by getInstance is the one all of them see.
 */
public class GameScreen2 implements Scene
{
  /**
   * Set by init right after the animations load, just before the monster animation cache is
   * filled.
   */
  long startTime = 0L;
  long endTime = 0L;

  /**
   * Created lazily by getInstance and cleared by destroy, so the next getInstance call builds a
   * fresh scene while the other static fields keep their values.
   */
  static GameScreen2 instance = null;
  static GameCanvas canvas = null;

  /**
   * Mode read by update and paint: 1 walking, 4 dialog, 5 camera moving to a script target, 6
   * scripted walks, 7 repair screen, 8 script menu, 9 screen transition, 10 bag, 11 scripted
   * teleport, 12 shop, 13 loading; it stays -1 until init runs.
   */
  static byte gameState = -1;
  /** Stack of suspended screen states, 0 marks a free slot */
  static int[] stateStack = new int[5];

  static boolean firstRun = true;
  static Config config = null;
  static boolean debugMode = false;
  int slotCount = 3;
  int rowLimit = 4;

  /**
   * Collision reads every layer of this map except the last; drawing goes through drawTile for the
   * buffer and drawTopLayer for the layer painted over sprites.
   */
  TileMap tileMap = new TileMap();
  AnimationCache animationCache = new AnimationCache(this);
  MoveEffects moveEffects = new MoveEffects(this);

  /**
   * Shared by two timers: updateTalkTimer reloads it to 3 as the typing delay, and the tip panel
   * in paint reloads it to 4 and uses it as the number of frames the panel stays fully shown.
   */
  int messageTimer = 3;
  /**
   * Camera focus point in map pixels; the scroll methods change it, and the walking code moves the
   * hero by exactly the change, so it follows the hero's position.
   */
  int viewX = -1;
  int viewY = -1;
  /**
   * Set when the hero's swing damages a monster; while it is set, updateMain holds the hero's
   * animation and counts hitTimer down, clearing the flag once hitTimer is 2 or lower.
   */
  boolean hitFlag = false;
  static Vector frameDelays = new Vector();

  static int currentMap = 1;
  String tipText = null;

  Hero hero;
  DialogTable dialog = null;
  static int loadCounter = 0;

  /**
   * Actors other than the hero, found by id for dialog, emotes and scripted moves; in script grids
   * id 0 stands for the hero, which is kept in the hero field instead.
   */
  Vector actors = new Vector();
  /**
   * Pruned and updated each tick in updateMain; drawWorld applies the hero's hits to them and
   * their hits to the hero.
   */
  Vector monsters = new Vector();
  Vector effectTargets = new Vector(3);
  Vector sortedEffects = new Vector(5);
  Vector battleEffects = new Vector(5);
  Vector pendingEffects = new Vector(5);
  /**
   * Items lying on the map, placed on a 16-pixel grid by addEffect: kind 0 is taken with the
   * confirm key, while kinds 1 and 2 are pulled to the hero by updateDrops, kind 2 paying ef.item
   * as gold.
   */
  Vector effects = new Vector();
  /**
   * Each kind 0 pickup adds a pair {map id, recordId} here.
   */
  Vector rewards = new Vector(5);
  /**
   * Rows {a, b, c, value} managed by setFlagStates and removeFlagsByType; a new row is the script
   * node's own array, not a copy.
   */
  Vector flagStates = new Vector(5);
  /**
   * Map effects added by opcode 43; updateMain advances them and removes each once its loopCount
   * reaches 0, and drawWorld draws them above the top tile layer.
   */
  Vector extraTargets = new Vector(5);
  /**
   * Rows {monster typeIndex, kill count}; a typeIndex of -1 marks a free row. A kill is counted
   * only when a tracked monster finishes fading out in drawWorld.
   */
  int[][] killRecords = {{-1, 0}};

  SceneLoader sceneLoader = new SceneLoader(this);

  /**
   * MapMarker areas drawn with fountHintAnim; standing in one while facing its kind selects its
   * script as the pending trigger.
   */
  Vector markers = new Vector();
  /**
   * Each entry is a Vector whose elements 0 and 1 are the trigger type and id, element 2 the
   * script id, element 3 a start flag or a condition array, and elements from 4 on the ScriptNodes
   * to run.
   */
  Vector scriptTable = new Vector();
  /**
   * pendingScript holds the script whose nodes are being handed out; pendingTrigger is the script
   * found this tick from position, which waits for the confirm key when its element 3 is not 0.
   */
  Vector pendingScript = null;
  Vector pendingTrigger = null;
  /**
   * Pairs {argB, argA} from script nodes, kept free of duplicates by addCollected.
   */
  Vector collected = new Vector();
  /**
   * Triples from node optionValues, stored as the node's own arrays.
   */
  Vector flagList = new Vector();
  ScriptNode currentNode = null;
  /**
   * Index of the next node in pendingScript; it starts at 4 to skip the four header elements.
   */
  int scriptIndex = 4;
  /**
   * While true, drawWorld draws nothing at all. It is set after a map change and cleared by
   * beginTransition.
   */
  boolean scriptRunning = false;

  public boolean running = true;
  static int idleCount = 0;
  /**
   * Static, so it survives destroy; init and restartGame set it back to 2000.
   */
  static int gold = 2000;
  static boolean musicPlaying = false;
  static int socketLuck = 0;
  int maxSkillLevel = 9;
  /**
   * Countdown shown at the top right: drawWorld lowers numberValue by one per pass, and
   * findAutoScript starts trigger (2, 3) once it reaches 0.
   */
  boolean showNumber = false;
  int numberValue = 0;
  /**
   * Shows the key hint button. It is set when a dialog page is full or a trigger waits for
   * confirmation, and cleared by the confirm key or when no trigger is pending.
   */
  boolean waitingKey = false;
  /**
   * Id of the actor whose movement the camera copies in state 6; -1 means none, and findActor maps
   * 0 to the hero.
   */
  int followTarget = -1;

  /** 菜单 */
  int menuCursor = 0;
  /**
   * Parallel to menuActions: confirming runs menuActions[menuCursor] as a script id.
   */
  String[] menuLabels;
  int[] menuActions;

  /** 系统提示信息 */
  Vector messages = new Vector();
  /**
   * messageY is how far the tip panel has slid down from above the top edge, from 0 up to
   * lineHeight + 10.
   */
  boolean messageShowing;
  int messageY = 0;

  /** 中心位置提示信息 */
  Vector popupLines = new Vector();
  /**
   * While true, update returns before advancing anything, so the game waits until every page has
   * been dismissed.
   */
  boolean popupShowing;

  /** 滚动提示信息 */
  String[] scrollLines = null;
  /**
   * scrollHeight is the visible panel height and scrollY the top of the first text line, starting
   * at the canvas bottom.
   */
  boolean scrollShowing;
  int scrollSpeed = 0;
  int scrollHeight = 0;
  int scrollY = 0;

  /** 走马灯信息 */
  String marqueeText;
  /**
   * marqueeX is the text's x, starting at the canvas width; marqueeHeight is the panel height as
   * it grows and shrinks.
   */
  boolean marqueeShowing;
  int marqueeHeight = 0;
  int marqueeWidth = 0;
  int marqueeSpeed = 0;
  int marqueeX = 0;

  /**
   * Wrapped dialog lines: pageStart is the first visible line, pageIndex the line being typed, and
   * charIndex how many of its characters are shown.
   */
  String[] pageLines = null;
  String speakerName;
  int visibleLines = 2;
  int charWidth = GameCanvas.charWidth;
  int lineHeight = GameCanvas.lineHeight;
  /**
   * Index into DialogTable.entries and also the actor id that gets the speaking emote; 0 is the
   * hero, whose portrait goes on the left and name box on the right.
   */
  int speakerId;
  Image speakerImage;
  int pageIndex;
  int charIndex;
  int pageStart;
  int gap = GameCanvas.charWidth;

  /**
   * Chooses the pattern in drawTransition and updateTransition. fadeSize is the current cell size,
   * fadeStep the cell spacing, fadeCols and fadeRows the cell counts, and fadeWidths the
   * per-column widths in modes 6 to 9.
   */
  int transitionMode = 0;
  int fadeSize = 40;
  int fadeCols = 0;
  int fadeRows = 0;
  int[] fadeWidths = null;
  int fadeStep = 10;
  int fadeStepMax = 10;
  Image darkImage;
  /**
   * Copied from the node when its mode is 2 or 3, otherwise -1.
   */
  int speakMode;
  /**
   * When true, drawWorld paints only black plus darkImage centered.
   */
  boolean darkScreen;
  /**
   * Values 0 to 2 draw the growing box steps, and 3 draws the full dialog.
   */
  int speakStage = 0;
  /**
   * Percentage from 0 to 100 drawn as the bar in drawLoading.
   */
  int loadProgress;
  String[] loadingLines;
  static String[] hintTexts;
  static Image blankImage;
  static Image goldImage;
  static Image jiao1Image;
  static Image jiao2Image;
  static Image jiao3Image;
  static Image arrowImage;
  static Image smallNumImage;
  static Image talkImage;
  static Animation pointAnim;
  static Animation buttonAnim;
  static Image pageImage;
  static Image expImage;
  Animation motionAnim;
  Animation fountHintAnim;
  Animation fightUiAnim;
  Animation appearAnim;
  Animation shineAnim;
  Animation boxAnim;
  Animation behitAnim;
  Animation fadongAnim;
  Animation mbehitAnim;
  Animation upAnim;
  Animation sshAnim;
  Image bloodImage;
  Image delayImage;
  Image hurtNumImage;
  Image hurtEngImage;
  Image uiImage;
  Animation shadowAnim;
  Image portraitImage;
  /**
   * shineAction is 0 during the first half of a scripted teleport and 1 after the sprites have
   * moved; shineFrame is the shine frame from 0 to 5.
   */
  int shineAction = 0;
  int shineFrame = 0;

  /**
   * The repair, shop and bag screens are created on entry and set back to null by processInput
   * once their handler leaves their state.
   */
  EquipRepairScreen repairScreen = null;
  Image uiBackground = null;
  ShopScreen shopScreen = null;
  GameMenuScreen bagScreen = null;
  public final int screenType;
  /**
   * Set by init to the larger of lineHeight + 2 and 20, e.g. 20 for a line height of 12 and 24 for
   * 22.
   */
  static int slotSize;
  boolean ready;
  /**
   * Added to by shiftCamera; the constructor starts both at -1.
   */
  int shiftX;
  int shiftY;
  /** Map view: visible tile counts, camera origin and ring-buffered tile image */
  int visCols;
  int visRows;
  int camX;
  int camY;
  /**
   * Tile counts of mapBuffer: the whole map when it is small, otherwise one more than the visible
   * count, so a partly scrolled edge tile is always in the buffer.
   */
  int bufCols;
  int bufRows;
  /**
   * Screen position of the buffer's logical top-left corner; scrolling moves it until a whole tile
   * has passed, and then a new edge is drawn and it jumps back by one tile.
   */
  int drawOffX;
  int drawOffY;
  Image mapBuffer;
  Graphics bufferGraphics;
  /**
   * Map column and row shown at the buffer's logical left and top edges.
   */
  int firstCol;
  int firstRow;
  /**
   * Physical buffer column and row that hold firstCol and firstRow; logical column k lives at
   * physical column (ringCol + k) % bufCols, which lets scrolling redraw one edge instead of the
   * whole buffer.
   */
  int ringCol;
  int ringRow;
  /**
   * hitRegion is the hero's attack box in screen coordinates, taken when hitTimer is 0 and kept
   * while hitTimer counts down from 8.
   */
  Region hitRegion;
  int hitTimer;
  /**
   * -1 means no shake; otherwise drawWorld jitters shakeX and shakeY each pass by subtracting
   * shakeMode * 2 and adding a random amount up to shakeMode * 4, then resets both to 0.
   */
  int shakeMode;
  int shakeX;
  int shakeY;
  /**
   * Shared animation clock, wrapped back to 0 after passing 1000.
   */
  static int tickCount = 0;
  boolean scriptMoving;
  int tickBonus;
  int bonusCounter;
  /**
   * Ticks spent in row 0, which drives the regeneration in updateMain.
   */
  int idleTicks;
  /**
   * HP restored per regeneration step; MP gets half, e.g. 2 and 1.
   */
  int regenAmount;
  /**
   * Extra heal figure drawn once by drawWorld and then cleared.
   */
  int shownHeal;
  boolean showHpGain;
  boolean showMpGain;
  /**
   * Set together with waitingKey for triggers; drawWorld centers the hint for one pass and clears
   * it.
   */
  boolean centerHint;

  /**
   * When a scene already exists, it is returned and the given canvas is ignored.
   */
  public static GameScreen2 getInstance(GameCanvas gameCanvas)
  {
    if (instance == null) {
      instance = new GameScreen2(gameCanvas);
    }
    return instance;
  }

  public GameScreen2(GameCanvas cc)
  {
    // The -1 values mark view fields that loadMapView has not yet computed.
    screenType = 9;
    ready = false;
    shiftX = -1;
    shiftY = -1;
    visCols = -1;
    visRows = -1;
    camX = -1;
    camY = -1;
    bufCols = -1;
    bufRows = -1;
    drawOffX = -1;
    drawOffY = -1;
    mapBuffer = null;
    bufferGraphics = null;
    firstCol = -1;
    firstRow = -1;
    hitRegion = null;
    hitTimer = 0;
    shakeMode = -1;
    shakeX = 0;
    shakeY = 0;
    scriptMoving = false;
    tickBonus = 0;
    bonusCounter = 0;
    idleTicks = 0;
    regenAmount = 2;
    shownHeal = 0;
    showHpGain = false;
    showMpGain = false;
    centerHint = false;
    canvas = cc;
    // Caches the canvas size, which the drawing and layout code read instead of querying the
    // canvas.
    canvas.canvasWidth = canvas.getWidth();
    canvas.canvasHeight = canvas.getHeight();
  }

  public void pause() {
  }

  public void enter() {
    // Each entry reloads everything through init.
    init();
  }

  public void exit() {
    // destroy drops this scene's lists and sets instance to null.
    destroy();
  }

  // 获取提示信息
  static void loadHints() {
    // Reads a header "@count=N" ended by CRLF, then N entries each written as "@text|". For
    // "@count=2\r\n@a|@b|" the array gets "a" and then "b", each search resuming at the previous
    // '|'.
    String text = canvas.readText("/option/hintTxt.txt");
    int pos = 0;
    int randCount = 0;
    randCount = text.indexOf("@count=", pos);
    randCount = text.indexOf("=", randCount);
    hintTexts = new String[Integer.parseInt(text.substring(randCount + 1, text.indexOf("\r\n", randCount)))];
    for (int i = 0; i < hintTexts.length; i++) {
      randCount = text.indexOf("@", randCount);
      pos = text.indexOf("|", randCount);
      hintTexts[i] = text.substring(randCount + 1, pos);
      randCount = pos;
    }
  }

  /**
   * Loading order matters: tables and animations must exist before loadInitData builds the hero. A
   * pending load slot loads that saved game, and otherwise the start map from init.txt is used.
   */
  public void init() {
    // The screen size is read again because the loading bar and the view layout below depend on
    // it.
    canvas.canvasHeight = canvas.getHeight();
    canvas.canvasWidth = canvas.getWidth();
    // gameState is set directly rather than pushed, and the stack is emptied, so the popState
    // inside enterMap finds no saved state and leaves 13 until the last line sets 1.
    gameState = 13;
    stateStack = new int[5];
    gold = 2000;
    loadProgress = 0;
    // E.g. a line height of 16 gives 20 and one of 22 gives 24.
    slotSize = GameCanvas.lineHeight + 2 > 20 ? GameCanvas.lineHeight + 2 : 20;

    loadHints();

    MagicManager.loadMagics();
    // Every addLoadProgress call repaints and waits for the paint to finish, so the bar advances
    // during this blocking load: several steps of 10, and loadMap forces 100 on a new game.
    addLoadProgress(10, false);

    TaskConfig.load();

    DialogTable.load();
    addLoadProgress(10, false);
    TileMap.parseMapValues(canvas);
    // Pattern and unit tables persist across entries and are read only the first time.
    if (UnitDatabase.patterns == null) {
      UnitDatabase.loadPatterns();
    }
    if (UnitDatabase.units == null) {
      UnitDatabase.loadUnits();
    }
    ItemData.loadItemData();

    BigMapLoader.loadBigMap();
    loadAnimations();
    addLoadProgress(10, false);
    startTime = System.currentTimeMillis();
    if (animationCache.monsterNames == null) {
      animationCache.load(canvas);
    }
    loadInitData();
    addLoadProgress(10, false);
    boolean loaded = false;
    // The requested slot is consumed here, so a later entry starts a new game unless a slot is
    // requested again.
    if (GameCanvas.pendingLoadSlot != -1) {
      loaded = new Tutorial(this, canvas).loadSlot(GameCanvas.pendingLoadSlot);
      Object marker = null;
      GameCanvas.pendingLoadSlot = -1;
    }
    addLoadProgress(10, false);

    // A new game resets task state, loads the start map from init.txt and gives the starting kit;
    // a loaded game re-enters the saved map at the saved position snapped down to a multiple of 4.
    if (!loaded) {
      resetTaskProgress();
      loadMap(currentMap);
      initPlayerTeam();
    } else {
      enterMap(currentMap, hero.posX / 4 * 4, hero.posY / 4 * 4, hero.getDirection(), true);
      hero.afterLoad();
    }
    gameState = 1;
  }

  /**
   * prog 0 restarts the bar at 0, other values add and cap at 100, and done forces 100; e.g. 90
   * plus 20 gives 100.
   */
  public void addLoadProgress(int prog, boolean done)
  {
    if (done) {
      loadProgress = 100;
    } else {
      if (prog == 0) {
        loadProgress = 0;
      }
      loadProgress += prog;
      if (loadProgress > 100) {
        loadProgress = 100;
      }
    }
    canvas.repaint();
    canvas.serviceRepaints();
  }

  public void resetTaskProgress()
  {
    // All tasks go back to not started and unfinished, and the collected pairs are dropped.
    for (int i = 0; i < TaskConfig.tasks.length; i++) {
      TaskConfig.tasks[i].finished = false;
      TaskConfig.tasks[i].status = 0;
    }
    collected.removeAllElements();
  }

  void restartGame() {
    // The map is re-entered first; level 1 is then set before resetAll, so the recomputed stats
    // use level 1.
    enterMap(currentMap, hero.posX, hero.posY, hero.getDirection(), true);
    hero.level = 1;
    ready = true;
    gold = 2000;
    hero.resetAll();
  }

  void loadInitData()
  {
    // The hero exists before parsing because every value read below is written into it.
    hero = new Hero(this, (byte) 0, 0, 0, 0);

    String s = canvas.readText("/option/init.txt");
    int startPos = 0;
    int eqPos = 0;
    int strPos = 0;
    s.indexOf("@DeBug");
    // The result of the @DeBug search is discarded, so the value read is the one after the first
    // '=' in the file, and that entry has to come first. A value ending in F turns debugging off;
    // any other value leaves the flag as it is.
    eqPos = s.indexOf("=");
    strPos = s.indexOf("|", eqPos + 1);
    if (s.substring(eqPos + 1, strPos).endsWith("F"))
    {
      GameCanvas.debugEnabled = false;
    }

    // Each later entry is "@key=value|": the value lies between the '=' after the key and the next
    // '|', and parseInt throws on anything that is not a plain integer.
    eqPos = s.indexOf("=", s.indexOf("@currentSence"));
    strPos = s.indexOf("|", eqPos + 1);
    currentMap = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@manX"));
    strPos = s.indexOf("|", eqPos + 1);
    int mapX = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@manY"));
    strPos = s.indexOf("|", eqPos + 1);
    int mapY = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@manDir"));
    strPos = s.indexOf("|", eqPos + 1);
    int mapDir = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    // Positions snap down to a multiple of 4, e.g. 103 becomes 100.
    hero.posX = mapX / 4 * 4;
    hero.posY = mapY / 4 * 4;
    // Row 0 is the standing row, the one updateMain checks for regeneration.
    hero.setState(mapDir, 0, -1);

    eqPos = s.indexOf("=", s.indexOf("@initpower"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.startStrength = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@inittec"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.startIntellect = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@initknowledge"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.startStamina = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@initphysical"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.startAgility = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@initluck"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.startEvasion = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownHp"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.hpPerAgility = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownMp"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.mpPerStamina = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownPattack"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.attackPerStrength = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownPdel"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.defensePerAgility = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownTattack"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.magicPerIntellect = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@grownTdel"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.magicResistPerStamina = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());

    eqPos = s.indexOf("=", s.indexOf("@level"));
    strPos = s.indexOf("|", eqPos + 1);
    hero.level = Integer.parseInt(s.substring(eqPos + 1, strPos).toString());
    // resetAll runs after the level is read, so the reset stats use the configured level.
    hero.resetAll();
  }

  public void initPlayerTeam()
  {
    // Every skill gets a state at level 3, scaled by moveEffects for that level; its cooldown is
    // later counted down by updateCooldowns.
    for (int i = 0; i < Hero.skillStates.length; i++) {
      Item magic = MagicManager.getMagic(i);
      Hero.skillStates[i] = new BattleEffect(instance, magic.aniId, magic.id, 1);
      Hero.skillStates[i].level = 3;
      moveEffects.scaleByLevel(Hero.skillStates[i]);
    }

    // The four slots hold magic ids, which drive the HUD icons and the cooldown shading.
    hero.skillSlots[0] = 12;
    hero.skillSlots[1] = 4;
    hero.skillSlots[2] = 7;
    hero.skillSlots[3] = 10;
    // Fills the six equipment slots: slot 0 is StageData(0, 9) whose first four rows are {7, 7, 1}
    // and last row {7, 2, 1}, and slots 1 to 5 are StageData(i, 10) with rows whose second values
    // are 4, 10, 14, 15 and a random value.
    for (int i = 0; i < 6; i++) {
      Object marker = null;
      StageData record;
      if (i == 0) {
        record = new StageData(i, 9);
        for (int j = 0; j < 5; j++) {
          record.entries[j][0] = 7;
          if (j > 3)
            record.entries[j][1] = 2;
          else
            record.entries[j][1] = 7;
          record.entries[j][2] = 1;
        }
      } else {
        record = new StageData(i, 10);
        for (int j = 0; j < 5; j++) {
          record.entries[j][0] = 7;
          if (j == 0)
            record.entries[j][1] = 4;
          else if (j == 1)
            record.entries[j][1] = 10;
          else if (j == 2)
            record.entries[j][1] = 14;
          else if (j == 3)
            record.entries[j][1] = 15;
          else if (j == 4) {
            record.entries[j][1] = Collision.random(15);
          }
          record.entries[j][2] = 1;
        }
      }
      hero.equipped[i] = record;
    }
    // Two stacks of 25 are added and bound to the quick slots as {group, id}, the same pair
    // drawWorld passes to createItemInstance; a quick slot whose item is gone is cleared there.
    StageData record = new StageData(6, 2);
    record.frameCount = 25;
    hero.inventory.addElement(record);
    hero.quickSlots[0][0] = 6;
    hero.quickSlots[0][1] = 2;
    Object marker = null;
    StageData record2 = new StageData(6, 5);
    record2.frameCount = 25;
    hero.inventory.addElement(record2);
    hero.quickSlots[1][0] = 6;
    hero.quickSlots[1][1] = 5;

    // Base stats are set before recalculateStats, and hp and mp are filled only after it has
    // produced maxHp and maxMp.
    hero.baseStrength = 150;
    hero.baseAgility = 150;
    hero.baseIntellect = 70;
    hero.baseStamina = 150;
    hero.maxAttributePoints = 0;
    hero.recalculateStats();
    hero.hp = hero.maxHp;
    hero.mp = hero.maxMp;
    // The start kit's weapon is drawn once its animations are loaded.
    hero.loadWeaponAnims();
  }

  static void loadImages() {
    // Static images shared by the overlays and HUD, including the menu pointer and the key hint
    // button; they are not cleared by destroy.
    goldImage = Collision.loadImage(goldImage, "/gold.png");
    talkImage = Collision.loadImage(talkImage, "/talk.png");
    jiao1Image = Collision.loadImage(jiao1Image, "/jiao1.png");
    jiao2Image = Collision.loadImage(jiao2Image, "/jiao2.png");
    jiao3Image = Collision.loadImage(jiao3Image, "/jiao3.png");
    arrowImage = Collision.loadImage(arrowImage, "/arrow.png");
    smallNumImage = Collision.loadImage(smallNumImage, "/smallNum.png");
    expImage = Collision.loadImage(expImage, "/exp.png");
    pageImage = Collision.loadImage(pageImage, "/page.png");
    pointAnim = new Animation("/point.ani");
    buttonAnim = new Animation("/anniu.ani");
  }

  void loadAnimations() {
    // Per-scene animations and images used by drawWorld and the HUD; destroy sets them back to
    // null.
    motionAnim = new Animation("/motion.ani");
    fountHintAnim = new Animation("/fountHint.ani");
    fightUiAnim = new Animation("/fightUI.ani");
    appearAnim = new Animation("/apear.ani");
    shineAnim = new Animation("/shanguang.ani");
    boxAnim = new Animation("/box.ani");
    behitAnim = new Animation("/behit.ani");
    fadongAnim = new Animation("/fadong.ani");
    upAnim = new Animation("/up.ani");
    sshAnim = new Animation("/ssh.ani");
    mbehitAnim = new Animation("/mbehit.ani");
    shadowAnim = new Animation("/Shadow.ani");

    bloodImage = Collision.loadImage(bloodImage, "/blood.png");
    hurtNumImage = Collision.loadImage(hurtNumImage, "/hurtNum.png");
    hurtEngImage = Collision.loadImage(hurtEngImage, "/hurtEng.png");
    uiImage = Collision.loadImage(uiImage, "/uik.png");
    delayImage = Collision.loadImage(delayImage, "/delay.png");
    portraitImage = Collision.loadImage(portraitImage, "/touxiang.png");
  }

  static void drawPageArrows(Graphics g, int dir) {
    // Case 0 has no break, so after its left piece it also draws the right piece from case 1.
    switch (dir) {
    case 0:
      Collision.drawImagePart(g, pageImage, 12, canvas.canvasHeight - 12, 0, 0, 13, 7);
    case 1:
      Collision.drawImagePart(g, pageImage, canvas.canvasWidth - 21, canvas.canvasHeight - 13, 2, 7, 9, 9);
      break;
    case 2:
      Collision.drawImagePart(g, pageImage, 12, canvas.canvasHeight - 12, 0, 0, 13, 7);
      Collision.drawImagePart(g, pageImage, canvas.canvasWidth - 29, canvas.canvasHeight - 15, 13, 1, 21, 14);
      break;
    default:
      break;
    }
  }

  void loadMap(int id)
  {
    // The view centers on the hero's current position, so callers set the hero's position first,
    // as enterMap does.
    viewX = hero.posX;
    viewY = hero.posY;
    canvas.clearKeys();
    hero.standStill();
    StringBuffer path = new StringBuffer("/maps/");
    // E.g. map id 3 gives the path "/maps/3.map".
    path.append(String.valueOf(String.valueOf(id)).concat(".map"));
    loadMapView(path.toString(), viewX, viewY);
    // While loading, the bar jumps to 100 once the tile view is built, before sceneLoader loads
    // the map's content.
    if (gameState == 13)
      addLoadProgress(10, true);
    sceneLoader.load(id);
    System.gc();
  }

  void processInput() {
    // While a purchase code is active, only keys 32 and 64 are handled; any other key returns at
    // once without being cleared.
    if (Purchase.currentCode != -1) {
      switch (GameCanvas.heldKeys) {
      // Key 32 confirms: while Purchase.hasMore() is true each press counts one step. When count
      // reaches total it is reduced by total, a success popup appears and the code is applied;
      // e.g. with total 2, the first press continues and the second applies.
      case 32:
        if (Purchase.hasMore()) {
          Purchase.count++;
          if (Purchase.count == Purchase.total) {
            Purchase.count -= Purchase.total;
            popupLines.removeAllElements();
            addMessage("\u8d2d\u4e70\u6210\u529f");
            applyCode(Purchase.currentCode);
            Purchase.currentCode = -1;
          } else {
            Purchase.continuing = true;
            popupLines.removeAllElements();
            String msg = Purchase.nextMessage(Purchase.currentCode, null);
            if (msg != null) {
              addMessage(msg);
            }
          }
          canvas.clearKeys();
          return;
        }
        // When no further step is possible the purchase fails with a popup. For code 8 the
        // overlays are also cleared and nextScreen is set to 1.
        popupLines.removeAllElements();
        addMessage("\u8d2d\u4e70\u5931\u8d25");
        switch (Purchase.currentCode) {
        case 8:
          popupLines.removeAllElements();
          messages.removeAllElements();
          scrollLines = null;
          marqueeText = null;
          GameCanvas.nextScreen = 1;
          break;
        default:
          break;
        }
        Purchase.currentCode = -1;
        canvas.clearKeys();
        return;
      // Key 64 cancels; for code 8 it clears all transient state, which also sets nextScreen to 1.
      // The break lets this key go on through the popup and state handling below.
      case 64:
        switch (Purchase.currentCode) {
        case 8:
          popupLines.removeAllElements();
          messages.removeAllElements();
          clearTransient();
          break;
        default:
          break;
        }
        Purchase.currentCode = -1;
        break;
      default:
        return;
      }
    }
    // Any key removes one popup page, and the flag drops once no pages are left.
    if (popupShowing) {
      if (!popupLines.isEmpty())
        popupLines.removeElementAt(0);
      if (popupLines.isEmpty()) {
        popupShowing = false;
      }
      Purchase.currentCode = -1;
      canvas.clearKeys();
      return;
    }
    switch (gameState) {
    case 1:
      handleWalkKey();
      break;
    case 4:
      handleTalkKey();
      break;
    // The repair, bag and shop handlers may change gameState themselves; when they do, the
    // reference to their screen is dropped.
    case 7:
      repairScreen.handleKey();
      if (gameState != 7) {
        repairScreen = null;
      }
      break;
    case 8:
      handleMenuKey();
      break;
    case 10:
      bagScreen.handleKey();
      if (gameState != 10)
        bagScreen = null;
      break;
    case 12:
      shopScreen.update();
      if (gameState != 12)
        shopScreen = null;
      break;
    default:
      break;
    }
  }

  // 购买物品功能实现
  void applyCode(int code) {
    // Codes 0, 1, 2, 7, 9 and 11 to 13 mark the code as unlocked, 3 adds 3000 gold, 4 gives three
    // level-ups, 5 and 6 give items, 8 revives the hero, and 10 adds 5 skill points.
    switch (code) {
    case -1:
      break;
    case 0:
      Purchase.markUnlocked(code);
      addMessage("\u53cc\u500d\u7ecf\u9a8c\u5f00\u542f");
      break;
    case 1:
      Purchase.markUnlocked(code);
      addMessage("\u53cc\u500d\u91d1\u5e01\u5f00\u542f");
      break;
    case 2:
      Purchase.markUnlocked(code);
      addMessage("\u53cc\u500d\u6389\u843d\u5f00\u542f");
      break;
    case 3:
      gold += 3000;
      addMessage("\u5f97\u52303000\u91d1\u5e01");
      break;
    case 4:
      for (int i = 0; i < 3; i++) {
        hero.levelUp();
      }
      addMessage("\u7b49\u7ea7\u63d0\u53473\u7ea7");
      break;
    case 5: {
      int kind = Collision.random(5);
      // A random kind k is given once at level 10, or 9 when k is 0.
      giveItems(kind, 10 - (kind == 0 ? 1 : 0), 1, true);
      break;
    }
    case 6:
      // Kind 7 is given once, at level Collision.random(5) * 3 + 2.
      giveItems(7, Collision.random(5) * 3 + 2, 1, true);
      break;
    case 7:
      Purchase.markUnlocked(code);
      addMessage("\u5373\u4f7f\u4fdd\u5b58\u5f00\u542f");
      bagScreen.needReload = true;
      break;
    case 8: {
      // The revive restores visibility, stand state and full hp and mp, clears status and battle
      // effects, and stops every monster's attack.
      hero.visible = true;
      hero.active = true;
      hero.setState(hero.getDirection(), 0, -1);
      hero.hp = hero.maxHp;
      hero.mp = hero.maxMp;
      hero.statusType = -1;
      battleEffects.removeAllElements();
      sortedEffects.removeAllElements();
      hero.effectType = -1;
      int size = monsters.size();
      for (int i = 0; i < size; i++) {
        ((Monster) monsters.elementAt(i)).attacking = false;
      }
      hero.attacking = false;
      hero.pending = false;
      break;
    }
    case 9:
      Purchase.markUnlocked(code);
      addMessage("\u4f20\u9001\u529f\u80fd\u5f00\u542f");
      break;
    case 10:
      hero.skillPointBonus += 5;
      hero.skillPoints += 5;
      addMessage("\u6280\u80fd\u70b9\u589e\u52a05\u70b9");
      break;
    case 11:
    case 12:
    case 13:
      Purchase.markUnlocked(code);
      addMessage("\u5267\u60c5\u5f00\u542f");
      break;
    default:
      System.out.print("sms error".concat(String.valueOf(String.valueOf(code))));
      break;
    }
    // Tutorial 0 is shown after every code, including -1 and unknown codes.
    new Tutorial(instance, canvas).show(0);
    Object marker = null;
  }

  public void handleKeyIdle()
  {
    // Every key is discarded.
    switch (GameCanvas.heldKeys) {
    default:
      canvas.clearKeys();
      return;
    }
  }

  public void handleMenuKey()
  {
    // Keys 1, 4, 512 and 2048 move the cursor up and 2, 8, 8192 and 32768 move it down, wrapping
    // at both ends; e.g. with three entries, up from 0 goes to 2.
    switch (GameCanvas.heldKeys) {
    case 1:
    case 4:
    case 512:
    case 2048:
      menuCursor--;
      if (menuCursor < 0) {
        menuCursor = menuActions.length - 1;
      }
      break;
    case 2:
    case 8:
    case 8192:
    case 32768:
      menuCursor++;
      if (menuCursor > menuActions.length - 1) {
        menuCursor = 0;
      }
      break;
    case 16:
    case 4096:
      // The chosen script is queued before the menu state is popped; its nodes run once walking
      // state 1 resumes, because updateScript runs only there.
      runScript(menuActions[menuCursor]);
      popState();
      break;
    default:
      break;
    }
    canvas.clearKeys();
  }

  public void handleTalkKey()
  {
    // The confirm and 64 keys first finish typing the current line, then scroll one line, and at
    // the end clear the speaker's talking emote and close the dialog. E.g. a line of length 10 at
    // charIndex 4 jumps to 9.
    if ((GameCanvas.heldKeys == 16) || (GameCanvas.heldKeys == 4096) || (GameCanvas.heldKeys == 64)) {
      if (charIndex < pageLines[pageIndex].length() - 1) {
        charIndex = pageLines[pageIndex].length() - 1;
      } else if (pageStart + visibleLines < pageLines.length) {
        pageStart++;
      } else {
        if (speakerId != 0) {
          int size = actors.size();
          for (int i = 0; i < size; i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.id == speakerId) {
              actor.emote = -1;
              break;
            }
          }
        } else {
          hero.emote = -1;
        }
        popState();
      }
    }
    canvas.clearKeys();
  }

  public void handleWalkKey()
  {
    // No walking or attacking while a script is queued.
    if (pendingScript != null) {
      return;
    }
    // Input is taken only for actions below 40 and outside rows 6 and 7, the rows drawWorld sets
    // when the hero is hurt and when he dies.
    if (hero.action < 40 && !hero.isInRow(6) && !hero.isInRow(7)) {
      // Status types 0 and 2 lock every key except 64 (shop) and 32 (bag).
      if (GameCanvas.heldKeys != 64 && GameCanvas.heldKeys != 32 && (hero.statusType == 0 || hero.statusType == 2)) {
        return;
      }
      switch (GameCanvas.heldKeys) {
      case 1:
      // Up: turn first, and if the step is free, walk and scroll; the hero then moves by exactly
      // the change scrollUp made to viewY, so a scroll refused at the map edge also stops the
      // hero.
      case 512: {
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 0) {
          hero.setState(0, 0, -1);
        }
        if (tryStep(hero, hero.getDirection()) == 0) {
          hero.setState(0, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollUp(hero.speed);
          hero.posX += oldX - viewX;
          hero.posY -= oldY - viewY;
          break;
        }
        // When blocked, checkPushDirection looks 16 pixels ahead: 1 slides the hero left (up for
        // horizontal moves), -1 slides right (down), and 0 leaves him in place.
        int pushRet = checkPushDirection(hero, hero.getDirection());
        if (pushRet == 0) {
          break;
        }
        if (pushRet == 1) {
          int oldX = viewX;
          int oldY = viewY;
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY += oldY - viewY;
          break;
        }
        int oldX = viewX;
        int oldY = viewY;
        scrollRight(hero.speed);
        hero.posX += viewX - oldX;
        hero.posY += oldY - viewY;
        break;
      }
      case 2:
      case 32768: {
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 1) {
          hero.setState(1, 0, -1);
        }
        if (tryStep(hero, hero.getDirection()) == 0) {
          hero.setState(1, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollDown(hero.speed);
          hero.posX += oldX - viewX;
          hero.posY += viewY - oldY;
          break;
        }
        int pushRet = checkPushDirection(hero, hero.getDirection());
        if (pushRet == 0) {
          break;
        }
        if (pushRet == 1) {
          int oldX = viewX;
          int oldY = viewY;
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY += oldY - viewY;
          break;
        }
        int oldX = viewX;
        int oldY = viewY;
        scrollRight(hero.speed);
        hero.posX += viewX - oldX;
        hero.posY += oldY - viewY;
        break;
      }
      case 4:
      case 2048: {
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 2) {
          hero.setState(2, 0, -1);
        }
        if (tryStep(hero, hero.getDirection()) == 0) {
          hero.setState(2, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY += oldY - viewY;
          break;
        }
        int pushRet = checkPushDirection(hero, hero.getDirection());
        if (pushRet == 0) {
          break;
        }
        if (pushRet == 1) {
          int oldX = viewX;
          int oldY = viewY;
          scrollUp(hero.speed);
          hero.posX += oldX - viewX;
          hero.posY -= oldY - viewY;
          break;
        }
        int oldX = viewX;
        int oldY = viewY;
        scrollDown(hero.speed);
        hero.posX += oldX - viewX;
        hero.posY += viewY - oldY;
        break;
      }
      case 5:
      case 2560:
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 2) {
          hero.setState(2, 0, -1);
        }
        // Diagonals try direction 4 to 7 without the sliding fallback, and the hero faces left or
        // right while moving.
        if (tryStep(hero, 4) == 0) {
          hero.setState(2, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollUp(hero.speed);
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY -= oldY - viewY;
        }
        break;
      case 6:
      case 34816:
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 2) {
          hero.setState(2, 0, -1);
        }
        if (tryStep(hero, 6) == 0) {
          hero.setState(2, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollDown(hero.speed);
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY -= oldY - viewY;
        }
        break;
      case 8:
      case 8192: {
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 3) {
          hero.setState(3, 0, -1);
        }
        if (tryStep(hero, hero.getDirection()) == 0) {
          hero.setState(3, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollRight(hero.speed);
          hero.posX += viewX - oldX;
          hero.posY += oldY - viewY;
          break;
        }
        int pushRet = checkPushDirection(hero, hero.getDirection());
        if (pushRet == 0) {
          break;
        }
        if (pushRet == 1) {
          int oldX = viewX;
          int oldY = viewY;
          scrollUp(hero.speed);
          hero.posX += oldX - viewX;
          hero.posY -= oldY - viewY;
          break;
        }
        int oldX = viewX;
        int oldY = viewY;
        scrollDown(hero.speed);
        hero.posX += oldX - viewX;
        hero.posY += viewY - oldY;
        break;
      }
      case 9:
      case 8704:
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 3) {
          hero.setState(3, 0, -1);
        }
        if (tryStep(hero, 5) == 0) {
          hero.setState(3, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollUp(hero.speed);
          scrollRight(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY -= oldY - viewY;
        }
        break;
      case 10:
      case 40960:
        hero.attacking = false;
        hero.pending = false;
        if (hero.getDirection() != 3) {
          hero.setState(3, 0, -1);
        }
        if (tryStep(hero, 7) == 0) {
          hero.setState(3, 1, -1);
          int oldX = viewX;
          int oldY = viewY;
          scrollDown(hero.speed);
          scrollRight(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY -= oldY - viewY;
        }
        break;
      case 16:
      case 4096:
        // Confirm picks up a box under the hero if one is there; otherwise it starts the waiting
        // trigger's script, or attacks when there is none, and never while an attack is already
        // running.
        if (waitingKey) {
          waitingKey = false;
        }
        if (!hero.attacking && !checkPickup()) {
          if (pendingTrigger == null) {
            hero.attack();
            break;
          }
          pendingScript = pendingTrigger;
          canvas.clearKeys();
        }
        break;
      // Each screen is prepared before its state is pushed, so walking state 1 is what popState
      // later restores.
      case 32:
        openBagScreen();
        pushState((byte) 10);
        break;
      case 64:
        openShopScreen();
        pushState((byte) 12);
        break;
      case 256:
      case 1024:
      case 16384:
      case 65536:
        // The held key value itself selects which of the four skill slots fires.
        hero.useSkill(GameCanvas.heldKeys);
        canvas.clearKeys();
        break;
      case 131072:
        hero.useQuickSlot(true);
        break;
      case 262144:
        hero.useQuickSlot(false);
        break;
      default:
        break;
      }
      return;
    }
  }

  /**
   * Lists the {column, row} tiles a box touches, column by column, so entry 0 is the top-left
   * tile. When an edge lies exactly on a tile boundary only the starting tile counts on that axis,
   * whatever the width; with 16-pixel tiles, x 20 and width 10 gives column 1 only, while x 32
   * gives column 2 alone.
   */
  int[][] getCoveredTiles(int r, int y, int w, int h) {
    int leftIdx = r / TileMap.tileWidth;
    int rightIdx;
    if (r % TileMap.tileWidth == 0) {
      rightIdx = leftIdx;
    } else {
      rightIdx = (r + w) / TileMap.tileWidth;
    }
    int topIdx = y / TileMap.tileHeight;
    int bottomIdx;
    if (y % TileMap.tileHeight == 0) {
      bottomIdx = topIdx;
    } else {
      bottomIdx = (y + h) / TileMap.tileHeight;
    }
    int[][] grid = new int[(rightIdx - leftIdx + 1) * (bottomIdx - topIdx + 1)][2];
    int p = 0;
    for (int leftIdx1 = leftIdx; leftIdx1 <= rightIdx; leftIdx1++) {
      for (int topIdx1 = topIdx; topIdx1 <= bottomIdx; topIdx1++) {
        grid[p][0] = leftIdx1;
        grid[p][1] = topIdx1;
        p++;
      }
    }
    return grid;
  }

  /** Whether the actor placed at (x, y) overlaps the hero or a monster */
  boolean isBlockedBySprite(Actor ac, int x, int y) {
    // Each sprite's region offsets are added to the tested position, so the boxes compared are in
    // map pixels.
    Region acReg = animationCache.getFrame(ac.spriteId, ac.spriteType).getRegion(ac.action, ac.frame);
    acReg.x += x;
    acReg.y += y;
    Region heroReg = animationCache.getFrame(hero.spriteId, hero.spriteType).getRegion(hero.action, hero.frame);
    heroReg.x += hero.posX;
    heroReg.y += hero.posY;
    // The hero skips the test against himself; any other actor is blocked by overlapping the hero.
    if (ac.id == 0 && ac.spriteType == 1 || !Collision.intersects(acReg.x, acReg.y, acReg.width, acReg.height, heroReg.x, heroReg.y, heroReg.width, heroReg.height)) {
      int size = monsters.size();
      for (int i = 0; i < size; i++) {
        Monster mb = (Monster) monsters.elementAt(i);
        Region mbReg = animationCache.getFrame(mb.spriteId, mb.spriteType).getRegion(mb.action, mb.frame);
        mbReg.x += mb.posX;
        mbReg.y += mb.posY;
        // A monster is not blocked by itself; any other overlapping monster blocks.
        if ((ac.id != mb.id || ac.spriteType != 0)
            && Collision.intersects(acReg.x, acReg.y, acReg.width, acReg.height, mbReg.x, mbReg.y, mbReg.width, mbReg.height)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Directions 0 to 3 are up, down, left and right, and 4 to 7 are up-left, up-right, down-left
   * and down-right. It returns 1 when the stepped box is blocked and 0 when it is free.
   */
  int tryStep(Actor ac, int direction) {
    int r = ac.posX;
    int y = ac.posY;
    Region acReg = animationCache.getFrame(ac.spriteId, ac.spriteType).getRegion(ac.action, ac.frame);
    switch (direction) {
    case 0:
      y -= ac.speed;
      break;
    case 1:
      y += ac.speed;
      break;
    case 2:
      r -= ac.speed;
      break;
    case 3:
      r += ac.speed;
      break;
    case 4:
      y -= ac.speed;
      r -= ac.speed;
      break;
    case 5:
      y -= ac.speed;
      r += ac.speed;
      break;
    case 6:
      y += ac.speed;
      r -= ac.speed;
      break;
    case 7:
      y += ac.speed;
      r += ac.speed;
      break;
    default:
      break;
    }

    // Sprites are tested before tiles, and any tile outside the map blocks.
    if (isBlockedBySprite(ac, r, y)) return 1;
    int[][] tiles = getCoveredTiles(r + acReg.x, y + acReg.y, acReg.width, acReg.height);
    for (int i = 0; i < tiles.length; i++) {
      if ((tiles[i][0] < 0) || (tiles[i][0] >= tileMap.columns) || (tiles[i][1] < 0) || (tiles[i][1] >= tileMap.rows)) {
        return 1;
      }
      // Every layer but the last is tested: an empty ground cell (layer 0 value 0) or any tile
      // with a nonzero attribute blocks.
      for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
        short v = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
        if ((layer == 0) && (v == 0)) {
          return 1;
        }
        if (tileMap.getTileAttribute(v) != 0) {
          return 1;
        }
      }
    }
    Object tmp = null;
    return 0;
  }

  /**
   * Probes one 16-pixel step ahead, with diagonals treated as up or down. It returns 1 if the
   * first (top-left) covered tile is open, -1 if only that tile is blocked, and 0 if both kinds of
   * tile are blocked, a sprite is in the way, or the probe hits the map edge.
   */
  public int checkPushDirection(Actor ac, int direction) {
    int r = ac.posX;
    int y = ac.posY;
    switch (direction) {
    case 0:
    case 4:
    case 5:
      y -= 16;
      break;
    case 1:
    case 6:
    case 7:
      y += 16;
      break;
    case 2:
      r -= 16;
      break;
    case 3:
      r += 16;
      break;
    default:
      break;
    }

    Region acReg = animationCache.getFrame(ac.spriteId, ac.spriteType).getRegion(ac.action, ac.frame);
    if (isBlockedBySprite(ac, r, y)) return 0;
    int[][] tiles = getCoveredTiles(r + acReg.x, y + acReg.y, acReg.width, acReg.height);
    // A box inside a single tile offers no side to slide toward.
    if (tiles.length == 1) return 0;
    int xPass = 1;
    int yPass = -1;
    for (int i = 0; i < tiles.length; i++) {
      if ((tiles[i][0] < 0) || (tiles[i][0] >= tileMap.columns) || (tiles[i][1] < 0) || (tiles[i][1] >= tileMap.rows)) {
        return 0;
      }
      for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
        short v = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
        if ((layer == 0) && (v == 0)) {
          return 0;
        }
        if (tileMap.getTileAttribute(v) != 0) {
          if (i == 0) xPass = 0; else {
            yPass = 0;
          }
        }
      }
    }
    if (xPass != 0) return xPass;
    if (yPass != 0) return yPass;
    return 0;
  }

  /**
   * Returns 1 for cells outside the map, for cells with no ground on layer 0, and for cells with a
   * blocking attribute in any layer but the last; placeEffect uses it to find a free cell.
   */
  int isBlockedTile(int x, int y) {
    if (x >= 0 && y >= 0 && x <= tileMap.columns - 1 && y <= tileMap.rows - 1) {
      for (int layer = 0; layer < tileMap.layers.length - 1; layer++) {
        short v = tileMap.layers[layer][x][y];
        if ((layer == 0) && (v == 0)) {
          return 1;
        }
        if (tileMap.getTileAttribute(v) != 0) {
          return 1;
        }
      }
      return 0;
    }
    return 1;
  }

  int getTileBlock(int x, int y) {
    return isBlockedTile(x, y);
  }

  void onMoved(Actor ac, int dx, int dy)
  {
  }

  void shiftCamera(int dx, int dy) {
    this.shiftX += dx;
    this.shiftY += dy;
  }

  void loadMapView(String path, int drawX, int drawY)
  {
    this.tileMap.load(path);
    // Tiles needed to cover the canvas, rounded up; e.g. 240 pixels of 16-pixel tiles needs 15,
    // and 250 pixels needs 16.
    int drawable = canvas.canvasWidth % TileMap.tileWidth != 0 ? canvas.canvasWidth / TileMap.tileWidth + 1 : canvas.canvasWidth / TileMap.tileWidth;
    int drawableH = canvas.canvasHeight % TileMap.tileHeight != 0 ? canvas.canvasHeight / TileMap.tileHeight + 1 : canvas.canvasHeight / TileMap.tileHeight;
    // A map less than two tiles wider than the screen is buffered whole and never scrolls
    // horizontally; e.g. 14 columns against 15 drawable keeps 14, while 17 columns uses 15 visible
    // and 16 buffered.
    if (this.tileMap.columns - 2 < drawable) {
      this.visCols = this.tileMap.columns;
      this.bufCols = this.tileMap.columns;
    } else {
      this.visCols = drawable;
      this.bufCols = (this.visCols + 1);
    }
    if (this.tileMap.rows - 2 < drawableH) {
      this.visRows = this.tileMap.rows;
      this.bufRows = this.tileMap.rows;
    } else {
      this.visRows = drawableH;
      this.bufRows = (this.visRows + 1);
    }
    // The buffer image is reused while the size is unchanged.
    if (this.mapBuffer == null || this.mapBuffer.getWidth() != TileMap.tileWidth * this.bufCols || this.mapBuffer.getHeight() != TileMap.tileHeight * this.bufRows) {
      this.mapBuffer = Image.createImage(TileMap.tileWidth * this.bufCols, TileMap.tileHeight * this.bufRows);
    }
    this.bufferGraphics = this.mapBuffer.getGraphics();

    // -1 centers the view on the map instead of a given point.
    if (drawX == -1) {
      this.viewX = (this.tileMap.columns * TileMap.tileWidth / 2 + TileMap.tileWidth);
      if (this.tileMap.columns % 2 != 0) this.viewX += TileMap.tileWidth / 2;
    }
    else
    {
      this.viewX = drawX;
    }
    if (drawY == -1) {
      this.viewY = (this.tileMap.rows * TileMap.tileHeight / 2);
      if (this.tileMap.rows % 2 != 0) this.viewY += TileMap.tileHeight / 2;
    }
    else
    {
      this.viewY = drawY;
    }
    updateViewBounds();
    // The first buffered column is the one holding camX, or the one before it when camX is on a
    // boundary; e.g. with 16-pixel tiles camX 40 gives 2 and camX 32 gives 1. It is then clamped
    // so the buffer stays inside the map.
    this.firstCol = (this.camX % TileMap.tileWidth != 0 ? this.camX / TileMap.tileWidth : this.camX / TileMap.tileWidth - 1);
    this.firstRow = (this.camY % TileMap.tileHeight != 0 ? this.camY / TileMap.tileHeight : this.camY / TileMap.tileHeight - 1);
    if (this.firstCol < 0) {
      this.firstCol = 0;
    } else if (this.firstCol > this.tileMap.columns - this.bufCols) {
      this.firstCol = (this.tileMap.columns - this.bufCols);
    }
    if (this.firstRow < 0) {
      this.firstRow = 0;
    } else if (this.firstRow > this.tileMap.rows - this.bufRows) {
      this.firstRow = (this.tileMap.rows - this.bufRows);
    }
    // The full redraw needs firstCol and firstRow set, and it resets the ring to 0.
    redrawBuffer();
    // E.g. camX 40, firstCol 2, 16-pixel tiles and 15 visible columns on a 240-pixel canvas give
    // drawOffX -(40 - 32) - 0 = -8.
    this.drawOffX = (-1 * (this.camX - this.firstCol * TileMap.tileWidth) - (this.visCols * TileMap.tileWidth - canvas.canvasWidth) / 2);
    this.drawOffY = (-1 * (this.camY - this.firstRow * TileMap.tileHeight) - (this.visRows * TileMap.tileHeight - canvas.canvasHeight) / 2);
  }

  /**
   * The move is undone when it would take viewY below 0 or the hero's frame above the map top.
   */
  void scrollUp(int dy) {
    this.viewY -= dy;
    if (this.viewY < 0) {
      this.viewY += dy;
      return;
    }
    Region heroReg = this.animationCache.getFrame(this.hero.spriteId, this.hero.spriteType).getRegion(this.hero.action, this.hero.frame);
    if (this.viewY + heroReg.y < 0) {
      this.viewY += dy;
      return;
    }
    this.updateViewBounds();
    // While the camera is pinned against the top or bottom of the map, only viewY changes and the
    // buffer stays still.
    int back = this.viewY - this.visRows * TileMap.tileHeight / 2;
    if ((back < 0) || (back >= this.tileMap.rows * TileMap.tileHeight - this.visRows * TileMap.tileHeight)) return;
    int new_drawOffY = this.drawOffY + dy;
    // Once the buffer edge would pass the top margin, a new top row is drawn and the offset drops
    // by a tile; e.g. margin 0, drawOffY -4 and dy 8 give 4, so a row is drawn and drawOffY
    // becomes -12.
    if (new_drawOffY > (canvas.canvasHeight - this.visRows * TileMap.tileHeight) / 2) {
      int new_firstRow = this.firstRow - 1;
      if (new_firstRow >= 0) {
        drawNewTopRow(new_firstRow);
        this.drawOffY = (new_drawOffY - TileMap.tileHeight);
      }
    } else {
      this.drawOffY = new_drawOffY;
    }
  }

  /**
   * The move is undone when it would pass the map's right edge, or the hero frame's right side
   * would.
   */
  void scrollRight(int dx)
  {
    this.viewX += dx;
    if (this.viewX > this.tileMap.columns * TileMap.tileWidth) {
      this.viewX -= dx;
      return;
    }
    Region heroReg = this.animationCache.getFrame(this.hero.spriteId, this.hero.spriteType).getRegion(this.hero.action, this.hero.frame);
    if (this.viewX + heroReg.x + heroReg.width > this.tileMap.columns * TileMap.tileWidth) {
      this.viewX -= dx;
      return;
    }
    this.updateViewBounds();
    int back = this.viewX - this.visCols * TileMap.tileWidth / 2;
    if ((back <= 0) || (back > this.tileMap.columns * TileMap.tileWidth - this.visCols * TileMap.tileWidth)) {
      return;
    }
    int new_drawOffX = this.drawOffX - dx;
    // A new right column is needed once the buffer's right edge moves inside the screen's right
    // margin; e.g. 16 buffered 16-pixel columns on a 240-pixel canvas with margin 0, drawOffX -12
    // and dx 8 give -20 + 256 = 236 < 240, so a column is drawn and drawOffX becomes -4.
    if (new_drawOffX + this.bufCols * TileMap.tileWidth < canvas.canvasWidth - (canvas.canvasWidth - this.visCols * TileMap.tileWidth) / 2) {
      int new_firstCol = this.firstCol + 1;
      if (new_firstCol + this.bufCols <= this.tileMap.columns) {
        drawNewRightCol(new_firstCol);
        this.drawOffX = (new_drawOffX + TileMap.tileWidth);
      }
    } else {
      this.drawOffX = new_drawOffX;
    }
  }

  void scrollDown(int dy) {
    this.viewY += dy;
    if (this.viewY > this.tileMap.rows * TileMap.tileHeight) {
      this.viewY -= dy;
      return;
    }
    if (this.viewY > this.tileMap.rows * TileMap.tileHeight) {
      this.viewY -= dy;
      return;
    }
    this.updateViewBounds();
    int back = this.viewY - this.visRows * TileMap.tileHeight / 2;
    if ((back <= 0) || (back > this.tileMap.rows * TileMap.tileHeight - this.visRows * TileMap.tileHeight)) return;
    int new_drawOffY = this.drawOffY - dy;
    // A new bottom row is drawn once the buffer's bottom edge rises above the screen's bottom
    // margin, but only if the map has a row left below it.
    if (new_drawOffY + this.bufRows * TileMap.tileHeight < canvas.canvasHeight - (canvas.canvasHeight - this.visRows * TileMap.tileHeight) / 2) {
      int new_firstRow = this.firstRow + 1;
      if (new_firstRow + this.bufRows <= this.tileMap.rows) {
        drawNewBottomRow(new_firstRow);
        this.drawOffY = (new_drawOffY + TileMap.tileHeight);
      }
    } else {
      this.drawOffY = new_drawOffY;
    }
  }

  /**
   * The move is undone when viewX or the hero frame's left side would go below 0.
   */
  void scrollLeft(int dx) {
    this.viewX -= dx;
    if (this.viewX < 0) {
      this.viewX += dx;
      return;
    }
    Region heroReg = this.animationCache.getFrame(this.hero.spriteId, this.hero.spriteType).getRegion(this.hero.action, this.hero.frame);
    if (this.viewX + heroReg.x < 0) {
      this.viewX += dx;
      return;
    }
    this.updateViewBounds();
    int back = this.viewX - this.visCols * TileMap.tileWidth / 2;
    if ((back < 0) || (back >= this.tileMap.columns * TileMap.tileWidth - this.visCols * TileMap.tileWidth)) return;
    int new_drawOffX = this.drawOffX + dx;
    if (new_drawOffX > (canvas.canvasWidth - this.visCols * TileMap.tileWidth) / 2) {
      int new_firstCol = this.firstCol - 1;
      if (new_firstCol >= 0) {
        drawNewLeftCol(new_firstCol);
        this.drawOffX = (new_drawOffX - TileMap.tileWidth);
      }
    } else {
      this.drawOffX = new_drawOffX;
    }
  }

  /**
   * ringRow steps back one row with wrap-around, and that physical row receives map row firstRow.
   * Columns are laid out around ringCol; e.g. with 16 buffered columns and ringCol 3, physical
   * column 3 gets firstCol and column 0 gets firstCol + 13.
   */
  void drawNewTopRow(int new_firstRow)
  {
    this.firstRow = new_firstRow;
    this.ringRow -= 1;
    if (this.ringRow < 0) this.ringRow = (this.bufRows - 1);
    if (this.bufferGraphics == null) {
      this.bufferGraphics = this.mapBuffer.getGraphics();
    }

    for (int i = 0; i < this.ringCol; i++) {
      this.tileMap.drawTile(this.bufferGraphics, i * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, i + this.firstCol + (this.bufCols - this.ringCol), this.firstRow);
    }

    for (int i = this.ringCol; i < this.bufCols; i++) {
      this.tileMap.drawTile(this.bufferGraphics, i * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, i - this.ringCol + this.firstCol, this.firstRow);
    }
    this.bufferGraphics = null;
  }

  /**
   * The physical row at ringRow, which held the row now scrolled off the top, gets the new bottom
   * map row; ringRow then advances so the next row becomes the logical top.
   */
  void drawNewBottomRow(int new_firstRow) {
    this.firstRow = new_firstRow;
    if (this.bufferGraphics == null) {
      this.bufferGraphics = this.mapBuffer.getGraphics();
    }

    for (int i = 0; i < this.ringCol; i++) {
      this.tileMap.drawTile(this.bufferGraphics, i * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, i + this.firstCol + (this.bufCols - this.ringCol), this.bufRows - 1 + this.firstRow);
    }

    for (int i = this.ringCol; i < this.bufCols; i++) {
      this.tileMap.drawTile(this.bufferGraphics, i * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, i - this.ringCol + this.firstCol, this.bufRows - 1 + this.firstRow);
    }

    this.ringRow += 1;
    if (this.ringRow % this.bufRows == 0) this.ringRow = 0;
    this.bufferGraphics = null;
  }

  /**
   * The physical column at ringCol, which held the column now scrolled off the left, gets the new
   * right map column; ringCol then advances with wrap-around.
   */
  void drawNewRightCol(int new_firstCol)
  {
    this.firstCol = new_firstCol;
    if (this.bufferGraphics == null) {
      this.bufferGraphics = this.mapBuffer.getGraphics();
    }

    for (int i = 0; i < this.ringRow; i++) {
      this.tileMap.drawTile(this.bufferGraphics, this.ringCol * TileMap.tileWidth, i * TileMap.tileHeight, this.bufCols - 1 + this.firstCol, i + this.firstRow + (this.bufRows - this.ringRow));
    }

    for (int i = this.ringRow; i < this.bufRows; i++) {
      this.tileMap.drawTile(this.bufferGraphics, this.ringCol * TileMap.tileWidth, i * TileMap.tileHeight, this.bufCols - 1 + this.firstCol, i - this.ringRow + this.firstRow);
    }

    this.ringCol += 1;
    if (this.ringCol % this.bufCols == 0) this.ringCol = 0;
    this.bufferGraphics = null;
  }

  /**
   * ringCol steps back first, and the freed physical column gets map column firstCol, with rows
   * placed around ringRow.
   */
  void drawNewLeftCol(int new_firstCol)
  {
    this.firstCol = new_firstCol;
    this.ringCol -= 1;
    if (this.ringCol < 0) this.ringCol = (this.bufCols - 1);
    if (this.bufferGraphics == null) {
      this.bufferGraphics = this.mapBuffer.getGraphics();
    }

    for (int i = 0; i < 1; i++) {
      for (int y = 0; y < this.ringRow; y++) {
        this.tileMap.drawTile(this.bufferGraphics, this.ringCol * TileMap.tileWidth, y * TileMap.tileHeight, this.firstCol, y + this.firstRow + (this.bufRows - this.ringRow));
      }
    }

    for (int i = 0; i < 1; i++) {
      for (int y = this.ringRow; y < this.bufRows; y++) {
        this.tileMap.drawTile(this.bufferGraphics, this.ringCol * TileMap.tileWidth, y * TileMap.tileHeight, this.firstCol, y - this.ringRow + this.firstRow);
      }
    }

    this.bufferGraphics = null;
  }

  /**
   * Draws every buffered tile that lies inside the map and resets the ring, so physical and
   * logical positions match again. It uses bufferGraphics and then drops it; later edge draws
   * fetch it again.
   */
  void redrawBuffer() {
    for (int x = 0; x < this.bufCols; x++) {
      for (int y = 0; (y < this.bufRows) && (
        (x + this.firstCol < this.tileMap.columns) && (y + this.firstRow < this.tileMap.rows)); y++) {
        this.tileMap.drawTile(this.bufferGraphics, x * TileMap.tileWidth, y * TileMap.tileHeight, x + this.firstCol, y + this.firstRow);
      }
    }

    this.bufferGraphics = null;
    this.ringCol = 0;
    this.ringRow = 0;
  }

  /**
   * camX centers the view on viewX, clamped to the map; e.g. a 640-pixel map with a 240-pixel view
   * gives 0 for viewX 100 and 400 for viewX 600.
   */
  void updateViewBounds() {
    this.camX = (this.viewX - this.visCols * TileMap.tileWidth / 2);
    if (this.camX < 0) {
      this.camX = 0;
    } else if (this.camX > this.tileMap.columns * TileMap.tileWidth - this.visCols * TileMap.tileWidth) {
      this.camX = (this.tileMap.columns * TileMap.tileWidth - this.visCols * TileMap.tileWidth);
    }

    this.camY = (this.viewY - this.visRows * TileMap.tileHeight / 2);
    if (this.camY < 0) {
      this.camY = 0;
    } else if (this.camY > this.tileMap.rows * TileMap.tileHeight - this.visRows * TileMap.tileHeight)
      this.camY = (this.tileMap.rows * TileMap.tileHeight - this.visRows * TileMap.tileHeight);
  }

  void drawMap(Graphics gr)
  {
    int dx = this.shakeX;
    int dy = this.shakeY;

    if (this.mapBuffer == null) return;
    // A map no larger than the screen is centered, whatever the scroll offsets say.
    if (this.tileMap.columns * TileMap.tileWidth <= canvas.canvasWidth)
      this.drawOffX = (canvas.canvasWidth - this.tileMap.columns * TileMap.tileWidth >> 1);
    if (this.tileMap.rows * TileMap.tileHeight <= canvas.canvasHeight)
      this.drawOffY = (canvas.canvasHeight - this.tileMap.rows * TileMap.tileHeight >> 1);
    // The ring-rotated buffer is drawn in up to four pieces so the map appears in order; e.g. with
    // ringCol 3 and 16 columns, physical columns 3 to 15 go first and columns 0 to 2 follow 13
    // tiles to the right.
    if ((this.ringCol == 0) && (this.ringRow == 0)) {
      gr.drawImage(this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy, 0);
    } else if ((this.ringCol != 0) && (this.ringRow == 0)) {
      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy, this.ringCol * TileMap.tileWidth, 0, (this.bufCols - this.ringCol) * TileMap.tileWidth, this.bufRows * TileMap.tileHeight);

      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx + (this.bufCols - this.ringCol) * TileMap.tileWidth, this.drawOffY + dy, 0, 0, this.ringCol * TileMap.tileWidth, this.bufRows * TileMap.tileHeight);
    }
    else if ((this.ringCol == 0) && (this.ringRow != 0)) {
      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy, 0, this.ringRow * TileMap.tileHeight, this.bufCols * TileMap.tileWidth, (this.bufRows - this.ringRow) * TileMap.tileHeight);

      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy + (this.bufRows - this.ringRow) * TileMap.tileHeight, 0, 0, this.bufCols * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);
    }
    else {
      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy, this.ringCol * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, (this.bufCols - this.ringCol) * TileMap.tileWidth, (this.bufRows - this.ringRow) * TileMap.tileHeight);

      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx, this.drawOffY + dy + (this.bufRows - this.ringRow) * TileMap.tileHeight, this.ringCol * TileMap.tileWidth, 0, (this.bufCols - this.ringCol) * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);

      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx + (this.bufCols - this.ringCol) * TileMap.tileWidth, this.drawOffY + dy, 0, this.ringRow * TileMap.tileHeight, this.ringCol * TileMap.tileWidth, (this.bufRows - this.ringRow) * TileMap.tileHeight);

      Collision.drawImagePart(gr, this.mapBuffer, this.drawOffX + dx + (this.bufCols - this.ringCol) * TileMap.tileWidth, this.drawOffY + dy + (this.bufRows - this.ringRow) * TileMap.tileHeight, 0, 0, this.ringCol * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);
    }
  }

  public void openBagScreen()
  {
    // The screen is created once and reset on every opening; the caller pushes state 10
    // afterwards.
    if (bagScreen == null) {
      bagScreen = new GameMenuScreen(this);
    }
    bagScreen.reset();
    canvas.clearKeys();
  }

  public void openShopScreen()
  {
    if (shopScreen == null) {
      shopScreen = new ShopScreen(this);
    }
    shopScreen.open();
    canvas.clearKeys();
  }

  public void paint(Graphics g) {
    // The base layer follows gameState; states 5, 6 and 11 draw the plain world because their work
    // happens in update.
    switch (gameState) {
    case 1:
    case 5:
    case 6:
    case 11:
      drawWorld(g);
      break;
    case 4:
      drawDialogBox(g);
      break;
    case 7:
      repairScreen.paint(g);
      break;
    case 8:
      drawMenuList(g);
      break;
    case 9:
      drawTransition(g);
      break;
    case 10:
      bagScreen.paint(g);
      break;
    case 12:
      shopScreen.paint(g);
      break;
    case 13:
      drawLoading(g);
      break;
    default:
      break;
    }

    if (popupShowing) {
      if (popupLines.isEmpty()) {
        popupShowing = false;
        // When the popup queue runs empty, paint returns here, so the overlays below skip this
        // frame.
        return;
      }
      String[] s = (String[]) popupLines.elementAt(0);
      Collision.drawPanel(g, -1, (canvas.canvasHeight - lineHeight * s.length - 10) / 2, canvas.canvasWidth, lineHeight * s.length + 10, true, 3);

      g.setColor(0);
      for (int k = 0; k < s.length; k++) {
        // Lines are centered, except during a purchase, when they start at x 20.
        Collision.drawRichText(canvas, g, s[k], Purchase.currentCode != -1 ? 20 : (canvas.canvasWidth - GameCanvas.font.stringWidth(s[k])) / 2, (canvas.canvasHeight - lineHeight * s.length - 10) / 2 + 5 + k * lineHeight, 0);
      }
    }

    if (messageShowing) {
      if (messages.isEmpty()) {
        messageShowing = false;
        return;
      }
      String m_Text = messages.elementAt(0).toString();
      // The tip slides in 2 pixels a frame until it is lineHeight + 10 tall, holds for
      // messageTimer frames, then slides out and is removed; e.g. a line height of 12 gives a
      // 22-pixel panel reached in 11 frames.
      if (messageTimer > 0) {
        messageY += 2;
        if (messageY > lineHeight + 10) {
          messageY = (lineHeight + 10);
          messageTimer--;
        }
      } else {
        messageY -= 2;
        if (messageY < 0) {
          messages.removeElementAt(0);
          messageTimer = 4;
          messageY = 0;
        }
      }

      Collision.drawPanel(g, 0, messageY - (lineHeight + 10), canvas.canvasWidth, lineHeight + 10, true, 3);

      g.setColor(0);
      Collision.drawRichText(canvas, g, m_Text, (canvas.canvasWidth - GameCanvas.font.stringWidth(m_Text)) / 2, messageY - lineHeight - 5, 0);
    }

    if (marqueeShowing) {
      if (this.marqueeText == null) {
        marqueeShowing = false;
        return;
      }
      // The marquee panel first grows 2 pixels a frame while the text waits at the right edge. The
      // text then moves left by marqueeSpeed, and once it is more than 10 pixels past the left
      // edge the panel shrinks and the marquee ends.
      if (this.marqueeX == canvas.canvasWidth) {
        this.marqueeHeight += 2;
        if (this.marqueeHeight > lineHeight + 10) {
          this.marqueeHeight = (lineHeight + 10);
          this.marqueeX -= this.marqueeSpeed;
        }
      } else if (this.marqueeX > -(this.marqueeWidth + 10)) {
        this.marqueeX -= this.marqueeSpeed;
      } else {
        this.marqueeX -= this.marqueeSpeed;
        this.marqueeHeight -= 2;
        if (this.marqueeHeight < 0) {
          this.marqueeHeight = 0;
          this.marqueeText = null;
          marqueeShowing = false;
          return;
        }
      }
      Collision.drawPanel(g, 0, canvas.canvasHeight - this.marqueeHeight, canvas.canvasWidth, lineHeight + 10, true, 3);

      g.setColor(0);
      g.setClip(10, 0, canvas.canvasWidth - 20, canvas.canvasHeight);
      Collision.drawRichText(canvas, g, this.marqueeText, this.marqueeX, canvas.canvasHeight - lineHeight - 5, 0);

      g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
    }

    if (scrollShowing)
    {
      if (this.scrollLines == null) {
        scrollShowing = false;
        return;
      }
      // The panel grows 4 pixels a frame until it is three lines tall, then the text rises by
      // scrollSpeed until it is (lines + 3) line steps above the bottom, and then the panel
      // shrinks away. E.g. two lines of height 12 rise until 80 pixels above the bottom, 40 frames
      // at speed 2.
      if ((this.scrollHeight < lineHeight * 3) && (this.scrollY == canvas.canvasHeight)) {
        this.scrollHeight += 4;
      }
      else if (this.scrollY >= canvas.canvasHeight - (this.scrollLines.length + 3) * (lineHeight + 4)) {
        this.scrollY -= this.scrollSpeed;
      } else {
        this.scrollHeight -= 4;
        if (this.scrollHeight <= 0) {
          this.scrollLines = null;
          scrollShowing = false;
          return;
        }
      }

      Collision.drawPanel(g, 0, canvas.canvasHeight - this.scrollHeight, canvas.canvasWidth, this.scrollHeight, true, 3);

      g.setColor(0);
      g.setClip(10, canvas.canvasHeight - lineHeight * 3 + 5, canvas.canvasWidth, lineHeight * 3 - 10);
      for (int k = 0; k < this.scrollLines.length; k++) {
        Collision.drawRichText(canvas, g, this.scrollLines[k], 10, this.scrollY + (lineHeight + 4) * k, 0);
      }

      g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
    }

    // While a purchase runs, each paint asks Purchase for its next message and queues it as a
    // popup, and the bottom bar shows its two labels.
    if (Purchase.currentCode != -1) {
      String msg = Purchase.nextMessage(Purchase.currentCode, null);
      if (msg != null) {
        addMessage(msg);
      }
      g.setColor(0);
      g.fillRect(0, canvas.canvasHeight - GameCanvas.lineHeight, canvas.canvasWidth, GameCanvas.lineHeight);

      g.setColor(16777215);
      g.drawString("\u8fd4\u56de", canvas.canvasWidth - GameCanvas.font.stringWidth("\u8fd4\u56de"), canvas.canvasHeight - GameCanvas.lineHeight, 0);

      g.setColor(16711680);
      g.drawString("\u70b9\u64ad", 0, canvas.canvasHeight - GameCanvas.lineHeight, 0);
    }
  }

  public void addTipMessage(String msg) {
    // The hold count is reset only when no tip is on screen, so a queued tip does not restart the
    // current one.
    if (messageY == 0) {
      messageTimer = 4;
    }
    messages.addElement(msg);
    messageShowing = true;
  }

  public void showScrollText(String text, boolean force) {
    // A new text replaces the current one only when nothing is scrolling or force is set; it wraps
    // to the canvas width minus 40 and starts below the screen.
    if (!scrollShowing || force) {
      scrollShowing = true;
      scrollLines = Collision.wrapText(text, canvas.canvasWidth - 40, canvas);
      if (scrollLines == null) {
        int counter = 0;
        counter++;
      }
      scrollSpeed = 2;
      scrollHeight = 0;
      scrollY = canvas.canvasHeight;
    }
  }

  public void showInfo(String text, boolean force) {
    showScrollText(text, force);
  }

  public void refreshPanel(String text, boolean force) {
    showScrollText(text, force);
  }

  /** Closes the info panel. */
  public void closePanel(int line) {
    // The line is ignored; clearing the lines lets paint end the panel on its next frame.
    scrollLines = null;
  }

  public void addMessage(String msg) {
    // Each call queues one popup page, and each key press in processInput removes one.
    popupLines.addElement(Collision.wrapText(msg, canvas.canvasWidth - 40, canvas));
    popupShowing = true;
  }

  public void showMarquee(String text, boolean urgent) {
    // A new marquee replaces the running one only when none is showing or urgent is set.
    if ((!marqueeShowing) || (urgent)) {
      marqueeShowing = true;
      this.marqueeText = text;
      this.marqueeWidth = GameCanvas.font.stringWidth(text);
      this.marqueeX = canvas.canvasWidth;
      this.marqueeSpeed = 2;
    }
  }

  /**
   * The world is drawn first, then black cells on top: squares for modes 0 and 1, full-height bars
   * for 2 and 3, full-width bars for 4 and 5, and per-column widths for 6 to 9.
   */
  public void drawTransition(Graphics g) {
    drawWorld(g);
    switch (transitionMode) {
    case 0:
    case 1:
      g.setColor(0, 0, 0);
      for (int i = 0; i <= fadeCols; i++)
        for (int j = 0; j <= fadeRows; j++)
          g.fillRect(i * fadeStep - fadeStep / 2, j * fadeStep - fadeStep / 2, fadeSize, fadeSize);
      break;
    case 2:
    case 3:
      g.setColor(0, 0, 0);
      for (int i = 0; i <= fadeCols; i++)
        g.fillRect(i * fadeStep - fadeStep / 2, 0, fadeSize, canvas.canvasHeight);
      break;
    case 4:
    case 5:
      g.setColor(0, 0, 0);
      for (int i = 0; i <= fadeRows; i++)
        g.fillRect(0, i * fadeStep - fadeStep / 2, canvas.canvasWidth, fadeSize);
      break;
    case 6:
    case 7:
    case 8:
    case 9:
      g.setColor(0, 0, 0);
      for (int i = 0; i < fadeCols; i++)
        g.fillRect(i * fadeStep - fadeStep / 2, 0, fadeWidths[i], canvas.canvasHeight);
      break;
    default:
      break;
    }
  }

  void drawMenuList(Graphics g)
  {
    drawWorld(g);

    // The panel is centered for the label count, and the pointer animation sits to the right of
    // the selected label.
    int h = this.menuLabels.length * lineHeight + 10;
    Collision.drawPanel(g, 0, (canvas.canvasHeight - h) / 2, canvas.canvasWidth, h, true, 2);

    for (int i = 0; i < this.menuLabels.length; i++) {
      Collision.drawBorderedText(g, this.menuLabels[i], (canvas.canvasWidth - GameCanvas.font.stringWidth(this.menuLabels[i])) / 2, (canvas.canvasHeight - h) / 2 + 5 + i * lineHeight, 0, 16777215);
    }

    pointAnim.draw(g, canvas.canvasWidth / 2 + GameCanvas.font.stringWidth(this.menuLabels[this.menuCursor]) / 2 + 10, (canvas.canvasHeight - h) / 2 + 10 + this.menuCursor * lineHeight, 0, tickCount / 3 % 3, false);
  }

  void drawDialogBox(Graphics g) {
    drawWorld(g);
    int dialogHeight = 2 * lineHeight + 10;
    g.setColor(Collision.PANEL_COLOR);
    // the dialog box grows over three frames before its content is drawn
    if (speakStage == 0) {
      Collision.drawPanel(g, 2 + (canvas.canvasWidth - 4) / 8 * 3, canvas.canvasHeight - dialogHeight / 8 * 3, (canvas.canvasWidth - 4) / 4, dialogHeight / 4, true, 3);

      this.speakStage += 1;
      return;
    }
    if (speakStage == 1) {
      Collision.drawPanel(g, 2 + (canvas.canvasWidth - 4) / 4, canvas.canvasHeight - dialogHeight / 4 * 3, (canvas.canvasWidth - 4) / 2, dialogHeight / 2, true, 3);

      this.speakStage += 1;
      return;
    }
    if (speakStage == 2) {
      Collision.drawPanel(g, 2 + (canvas.canvasWidth - 4) / 8, canvas.canvasHeight - dialogHeight / 8 * 7, (canvas.canvasWidth - 4) / 4 * 3, dialogHeight / 4 * 3, true, 3);

      this.speakStage += 1;
      return;
    }

    g.setColor(Collision.PANEL_COLOR);
    g.fillRect(0, canvas.canvasHeight - dialogHeight, canvas.canvasWidth, dialogHeight);

    g.drawImage(talkImage, canvas.canvasWidth - talkImage.getWidth() - 4, canvas.canvasHeight - 3 - talkImage.getHeight(), 0);

    Collision.drawRegion(g, talkImage, 0, 0, talkImage.getWidth(), talkImage.getHeight(), 2, 4, canvas.canvasHeight - 3 - talkImage.getHeight(), 0);

    Collision.drawPanel(g, 0, canvas.canvasHeight - dialogHeight, canvas.canvasWidth, dialogHeight, false, 2);
    if (speakerImage != null) {
      // The hero's portrait goes on the left and other speakers' on the right, while the name box
      // takes the opposite side.
      g.drawImage(speakerImage, speakerId == 0 ? 0 : canvas.canvasWidth - speakerImage.getWidth(), canvas.canvasHeight - dialogHeight - speakerImage.getHeight(), 0);
    }

    if (!speakerName.equals("")) {
      g.setColor(Collision.PANEL_COLOR);
      g.fillRect(speakerId != 0 ? 0 : canvas.canvasWidth - GameCanvas.font.stringWidth(speakerName) - 10 - 1, canvas.canvasHeight - dialogHeight - GameCanvas.lineHeight - 7, GameCanvas.font.stringWidth(speakerName) + 10, GameCanvas.lineHeight + 6);

      Collision.drawPanel(g, speakerId != 0 ? 0 : canvas.canvasWidth - GameCanvas.font.stringWidth(speakerName) - 10 - 1, canvas.canvasHeight - dialogHeight - GameCanvas.lineHeight - 7, GameCanvas.font.stringWidth(speakerName) + 10, GameCanvas.lineHeight + 6, false, 3);

      g.setColor(87, 234, 188);
      Collision.drawBorderedText(g, speakerName, speakerId != 0 ? 6 : canvas.canvasWidth - GameCanvas.font.stringWidth(speakerName) - 4, canvas.canvasHeight - dialogHeight - GameCanvas.lineHeight - 4, 10014310, 3154176);
    }

    if (pageLines == null) return;
    g.setColor(0);
    // Visible lines from pageStart are drawn whole, and the line being typed is cut at charIndex.
    for (int i = pageStart; i <= pageIndex; i++)
      Collision.drawRichText(canvas, g, i == pageIndex ? pageLines[pageIndex].substring(0, charIndex) : pageLines[i], 10, canvas.canvasHeight - dialogHeight + 5 + lineHeight * (i - pageStart), 0);

    if (waitingKey)
      buttonAnim.draw(g, canvas.canvasWidth - 10, canvas.canvasHeight, 0, tickCount / 5 % 2, false);
  }

  void drawWorld(Graphics g)
  {
    // Nothing is drawn while a map change waits for its transition, so the previous frame stays on
    // screen.
    if (scriptRunning) return;

    if (darkScreen) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
      if (darkImage != null) {
        g.drawImage(darkImage, (canvas.canvasWidth - darkImage.getWidth()) / 2, (canvas.canvasHeight - darkImage.getHeight()) / 2, 0);
      }
      return;
    }

    int originalColor = g.getColor();
    // The shake is random offsets redone every pass and zeroed at the end of drawWorld.
    if (shakeMode != -1) {
      shakeX -= shakeMode * 2;
      shakeX += Collision.random(shakeMode * 4);
      shakeY -= shakeMode * 2;
      shakeY += Collision.random(shakeMode * 4);
    }

    g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
    // The background fill uses whatever color the Graphics holds when drawWorld starts.
    g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
    drawMap(g);

    // Half of the visible tile area's overhang beyond the canvas; it is subtracted from every
    // sprite so sprites line up with the centered map.
    int px = (visCols * TileMap.tileWidth - canvas.canvasWidth) / 2;
    int py = (visRows * TileMap.tileHeight - canvas.canvasHeight) / 2;

    int offX = px + shakeX;
    int offY = py + shakeY;

    g.setColor(0, 0, 0);
    int size = effects.size();
    for (int i = 0; i < size; i++) {
      Effect ef = (Effect) effects.elementAt(i);
      // The drop's kind picks the animation action, and the frame follows tickCount.
      boxAnim.draw(g, ef.posX - camX - offX, ef.posY - camY - offY, ef.kind, tickCount / 3 % boxAnim.frameCount(ef.kind), false);
    }

    int markerCount = markers.size();
    for (int i = 0; i < markerCount; i++) {
      MapMarker m = (MapMarker) markers.elementAt(i);
      fountHintAnim.draw(g, m.x + m.width / 2 - camX - offX, m.y + m.height / 2 - camY - offY, m.kind, tickCount / 3 % fountHintAnim.frameCount(m.kind), false);
    }

    // Hero, actors, monsters and sortedEffects are drawn in one depth-sorted pass.
    Vector joined = joinVectors(joinVectors(joinVectors(actors, monsters), effectTargets), sortedEffects);
    joined.addElement(this.hero);
    Vector drawList = sortDrawList(joined);
    int rcount = drawList.size();
    Object etherealReg = null;
    // The hero's body box in screen coordinates, used below to test monster hits.
    Region heroReg = animationCache.getFrame(hero.spriteId, hero.spriteType).getRegion(hero.action, hero.frame);
    heroReg.x += hero.posX - camX - offX;
    heroReg.y += hero.posY - camY - offY;
    Object prev = null;

    for (int i = 0; i < rcount; i++) {
      Target t = (Target) drawList.elementAt(i);
      if (!t.active) {
        continue;
      }
      if ((t.id == 0) && (t.spriteType == 1)) {
        drawEffect(hero, g, t.posX - camX, t.posY - camY);
        // When standing and facing left, the weapon is drawn before the body so it appears behind
        // him.
        if ((hero.isInRow(0)) && (hero.getDirection() == 2) && (!hero.hidden)) {
          hero.weaponAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, t.action, t.frame, false);
        }
      }
      else if ((t.spriteType == 0) || (t.spriteType == 1)) {
        if (t.spriteType == 0) {
          Monster mb = findMonster(t.id);
          drawEffect(mb, g, t.posX - camX, t.posY - camY);
          if (mb.unitType.shadowType != -1) {
            shadowAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, mb.unitType.shadowType, 0, false);
          }
        }
        else if ((t.spriteType == 1) && (t.id != 15)) {
          shadowAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, 0, 0, false);
        }
      }

      if (t.visible) {
        // Only sprites near the screen are drawn, with 10 pixels of margin on the top and left
        // sides and 20 on the bottom and right.
        if ((t.posX - camX >= -10) && (t.posX - camX <= canvas.canvasWidth + 20) && (t.posY - camY >= -10) && (t.posY - camY <= canvas.canvasHeight + 20))
        {
          animationCache.getFrame(t.spriteId, t.spriteType).draw(g, t.posX - camX - offX, t.posY - camY - offY, t.action, t.frame, false);
        }
      }
      else if ((gameState == 11) && (t.spriteType == 1)) {
        shineAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, shineAction, shineFrame, false);
      }

      if ((t.id == 0) && (t.spriteType == 1) && (!hero.hidden)) {
        drawHitEffect(hero, g, t.posX - camX, t.posY - camY, 30);
        if (hero.skillActive) {
          fadongAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, 0, hero.skillFrame / 2, false);
          // The cast animation shows each frame for two passes and ends when skillFrame reaches
          // (frames - 1) * 2; e.g. 5 frames end at 8.
          if (hero.skillFrame == (fadongAnim.frameCount(0) - 1) * 2) {
            hero.skillFrame = 0;
            hero.skillActive = false;
          } else hero.skillFrame += 1;
        }
        else if (hero.damagedFlag) {
          behitAnim.draw(g, t.posX - camX - offX, t.posY - camY - 15 - offY, 2, hero.skillFrame / 2, false);
          if (hero.skillFrame == (behitAnim.frameCount(2) - 1) * 2) {
            hero.skillFrame = 0;
            hero.damagedFlag = false;
          } else hero.skillFrame += 1;
        }

        // While in an attack row, the attack box is captured when hitTimer is 0 and hitTimer is
        // set to 8. Because drawWorld lowers hitTimer by one at the end of each pass, monsters are
        // tested on the pass where it reads 6, so each swing lands once.
        if ((hero.isInRow(2)) || (hero.isInRow(3)) || (hero.isInRow(4)) || (hero.isInRow(8)) || (hero.isInRow(9)) || (hero.isInRow(0)))
        {
          if (hitTimer == 0) {
            hitRegion = animationCache.getFrame(t.spriteId, t.spriteType).getHitRegion(t.action, t.frame);
            if (hitRegion != null) {
              hitTimer = 8;
              hitRegion.x += t.posX - camX - offX;
              hitRegion.y += t.posY - camY - offY;
            }
          }

          if (hero.shineAnim != null) {
            hero.shineAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, 0, tickCount / 2 % 10, false);
          }
          if (hero.getDirection() != 2 || !hero.isInRow(0)) {
            hero.weaponAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, t.action, t.frame, false);
          }
          hero.swordGlowAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, t.action, t.frame, false);
        }
      }
      else if (t.spriteType == 0) {
        Monster mb = findMonster(t.id);
        Animation mbAnim = animationCache.getFrame(t.spriteId, t.spriteType);
        int[] frameSize = mbAnim.getSize(0, 0);
        drawHitEffect(mb, g, t.posX - camX - offX, t.posY - camY - offY, frameSize[1]);

        if ((mb.hitDirection >= 0) && (mb.hitDirection < behitAnim.getCount())) {
          behitAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY - frameSize[1] / 2, mb.hitDirection, mb.hitAnimTicks / 2, false);
          mb.hitAnimTicks += 1;
          if (mb.hitAnimTicks == behitAnim.frameCount(mb.hitDirection) * 2) {
            mb.hitDirection = -1;
          }
        }
        // A dead monster met during the damage frame is passed over; the others are still hit.
        if ((hitRegion != null) && (hitTimer == 6) && (mb.visible) && (mb.hp > 0)) {
          Region r = mbAnim.getRegion(t.action, t.frame);
          if (((hitRegion.width != 0) || (hitRegion.height != 0)) && Collision.intersects(hitRegion.x, hitRegion.y, hitRegion.width, hitRegion.height,
              r.x + t.posX - camX - offX, r.y + t.posY - camY - offY, r.width, r.height))
          {
            // The monster gets the hero's attack plus buff and combo; the row minus 2 is also
            // passed to takeDamage.
            int damage = mb.takeDamage(hero.attack + hero.attackBuff + hero.comboBonus, true, hero.getRow() - 2);

            // Combo damage is kept only while the hero is in row 9.
            if ((!hero.isInRow(9)) && (hero.comboBonus != 0)) {
              hero.comboBonus = 0;
            }
            // A critical hit is stored as negative, so the damage numbers can draw it with its
            // extra label.
            if (mb.criticalHit) {
              damage *= -1;
            }
            if (damage != 0) {
              hitFlag = true;
            }
            // Every eighth landed hit costs the weapon in equipped[0] one point of frameCount. At
            // 0 it is removed and the stats recalculated; below 10 a marquee shows the remaining
            // value.
            hero.hitCount += 1;
            if (hero.hitCount > 7) {
              hero.hitCount = 0;
              if (hero.equipped[0] != null) {
                hero.equipped[0].frameCount -= 1;
                if (hero.equipped[0].frameCount == 0) {
                  StringBuffer message = new StringBuffer(ItemData.getItemDefOf(hero.equipped[0]).name);
                  message.append(" *\u5df2\u635f\u574f/ ");
                  hero.equipped[0] = null;
                  hero.recalculateSetBonus();
                  hero.recalculateStats();
                  instance.addMessage(message.toString());
                }
                else if (hero.equipped[0].frameCount < 10) {
                  StringBuffer message = new StringBuffer(ItemData.getItemDefOf(hero.equipped[0]).name);
                  message.append(" \u8010\u4e45\u4e3a *");
                  message.append(hero.equipped[0].frameCount);
                  showMarquee(message.toString(), true);
                }
              }
            }

            // The monster is pushed along the hero's facing by 4 on a critical hit, otherwise by
            // 2.
            mb.tryMove(instance.hero.getDirection(), mb.criticalHit ? 4 : 2);
            if (mb.hp > 0)
              mb.pushDamage(damage);
          }
        }
        // A monster in attack row 2 hurts the hero only on the pass where its frameTimer is 4, so
        // each attack hits once.
        if (mb.isInRow(2)) {
          Region r = mbAnim.getHitRegion(t.action, t.frame);
          if (r != null) {
            if ((hero.hp <= 0) && (hero.isInRow(7))) {
              // When the hero lies dead in row 7, this break leaves the whole sprite loop, so
              // later sprites in the list are not drawn this pass.
              break;
            }
            if (((heroReg.width != 0) || (heroReg.height != 0)) && Collision.intersects(heroReg.x, heroReg.y, heroReg.width, heroReg.height,
                r.x + t.posX - camX - offX, r.y + t.posY - camY - offY, r.width, r.height)
                && mb.frameTimer == 4) {
              boolean critical = false;
              // The critical flag is set when Collision.random(60) plus the monster's level
              // exceeds the hero's evasion.
              if (Collision.random(60) + mb.level > hero.evasion) {
                critical = true;
              }

              int damage = hero.takeDamage(mb.attack + mb.attackBuff, critical);
              if (hero.critical) {
                damage *= -1;
              }
              // A held item of type 13 may inflict its effect on an unaffected hero with params[2]
              // percent chance, using params[0] as value and params[1] as duration.
              if ((mb.heldItem != null) && (mb.heldItem.type == 13) && (instance.hero.statusType == -1) && (damage != 0) && (Collision.random(100) < mb.heldItem.params[2]))
              {
                instance.hero.statusType = mb.heldItem.effect;
                instance.hero.statusValue = mb.heldItem.params[0];
                instance.hero.statusTimer = mb.heldItem.params[1];
              }
              // Any damage interrupts an attack with hurt row 6, and hp at or below 0 switches to
              // death row 7.
              if (damage != 0) {
                hero.setState(hero.getDirection(), 6, 1);
                hero.attacking = false;
              }
              hero.pushDamage(damage);
              if (hero.hp <= 0) {
                hero.setState(hero.getDirection(), 7, 1);
                hero.pending = true;
              }
            }
          }
        }
        // The fade starts only after all three damage number slots have cleared: a dead visible
        // monster turns invisible with fadeState 1.
        if ((mb.damageNumbers[0] == -1) && (mb.damageNumbers[1] == -1) && (mb.damageNumbers[2] == -1)) {
          if (mb.visible) {
            if (mb.hp <= 0) {
              mb.visible = false;
              mb.fadeState = 1;
            }
          } else if (mb.fadeState != -1) {
            // The fade shows five appearAnim frames for six passes each; afterwards a fading-out
            // monster is deactivated, counted in killRecords when tracked, and given onDeath,
            // while a fading-in one becomes visible.
            if (mb.fadeTimer / 6 != 5) {
              appearAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY, mb.fadeState, mb.fadeTimer++ / 6, false);
            }
            else {
              mb.fadeTimer = 0;
              if (mb.fadeState == 1) {
                mb.active = false;
                for (int c = 0; c < killRecords.length; c++) {
                  if (killRecords[c][0] == mb.typeIndex) {
                    killRecords[c][1] += 1;
                    break;
                  }
                }
                mb.onDeath();
              }
              else {
                mb.visible = true;
              }
              mb.fadeState = -1;
            }
          }
        }

        if (mb.hp > 0) {
          int barWidth = frameSize[0];
          // Filled width is scaled by the hp share; e.g. a 30-pixel frame at 45 of 90 hp fills 15
          // pixels.
          int filled = barWidth * 100 * mb.hp / mb.maxHp / 100;
          g.setColor(2367050);
          int barX = t.posX - camX - (barWidth + 2) / 2 - offX;
          int barY = t.posY - camY - offY + 2;
          g.drawRect(barX, barY, barWidth + 1, 4);
          // The bar is red when the monster is more than 3 levels above the hero, white when more
          // than 3 below, and green otherwise.
          if (mb.level - hero.level > 3) {
            g.setColor(16711680);
          } else if (hero.level - mb.level > 3) {
            g.setColor(16777215);
          } else {
            g.setColor(1044480);
          }
          g.fillRect(barX + 1, barY + 1, filled, 3);
        }
      }

      if (t.emote != -1) {
        // With emoteDone set, the emote is drawn once with action 0 and the flag is cleared.
        if (t.emoteDone) {
          motionAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY - 30, 0, tickCount / 3 % 3, false);
          t.emoteDone = false;
        } else {
          motionAnim.draw(g, t.posX - camX - offX, t.posY - camY - offY - 30, t.emote, tickCount / 3 % motionAnim.frameCount(t.emote), false);
        }
      }
    }

    // The attack box lasts until hitTimer counts down to 0.
    if (hitRegion != null) {
      if (hitTimer > 0) hitTimer -= 1;
      if (hitTimer == 0) hitRegion = null;
    }

    // The top tile layer is drawn over the sprites at the same buffer offsets, shake included.
    for (int x = firstCol; x < firstCol + bufCols; x++) {
      for (int y = firstRow; y < firstRow + bufRows; y++) {
        tileMap.drawTopLayer(g, (x - firstCol) * TileMap.tileWidth + drawOffX + shakeX, (y - firstRow) * TileMap.tileHeight + drawOffY + shakeY, x, y);
      }
    }

    if (!extraTargets.isEmpty()) {
      int ecount = extraTargets.size();
      for (int i = 0; i < ecount; i++) {
        Target et = (Target) extraTargets.elementAt(i);
        animationCache.getFrame(et.spriteId, et.spriteType).draw(g, et.posX - camX - offX, et.posY - camY - offY, et.action, et.frame, false);
      }
    }

    int effectCount = instance.battleEffects.size();
    for (int i = 0; i < effectCount; i++) {
      BattleEffect effect = (BattleEffect) battleEffects.elementAt(i);
      if (effect.visible) {
        animationCache.getFrame(effect.spriteId, effect.spriteType).draw(g, effect.posX - camX - offX, effect.posY - camY - offY, effect.action, effect.frame, false);
      }
    }

    for (int i = 0; i < rcount; i++) {
      Target t = (Target) drawList.elementAt(i);
      // Second pass over the hero and the monsters only, drawing their floating damage and
      // experience numbers above the sprites.
      if ((t.spriteType != 0) && ((t.spriteType != 1) || (t.id != 0)))
        continue;
      Object tmp = null;
      Actor ac;
      if (t.spriteType == 1)
        ac = this.hero;
      else {
        ac = findMonster(t.id);
      }
      int[] frameSize = animationCache.getFrame(t.spriteId, t.spriteType).getSize(0, 0);

      // Up to three queued numbers are stacked 5 pixels apart. Positive values are drawn plain, 0
      // as a hurtEng label alone, and negative values as their magnitude with a second label.
      for (int j = 2; j >= 0; j--) {
        if (ac.damageNumbers[j] != -1) {
          if (ac.damageNumbers[j] > 0) {
            Collision.drawImageNumber(g, hurtNumImage, t.posX - camX - offX, t.posY - camY - ac.textStack - offY - frameSize[1] - j * 5, String.valueOf(String.valueOf(ac.damageNumbers[j])).concat(""), 2 - j);
          }
          else if (ac.damageNumbers[j] == 0) {
            Collision.drawFrame(g, hurtEngImage, t.posX - camX - offX - 17, t.posY - camY - offY - 12 - frameSize[1] - ac.textStack - j * 5, 34, 14, (2 - j) * 2);
          }
          else if (ac.damageNumbers[j] < 0) {
            Collision.drawImageNumber(g, hurtNumImage, t.posX - camX - offX, t.posY - camY - offY - frameSize[1] - ac.textStack - j * 5, String.valueOf(String.valueOf(ac.damageNumbers[j] * -1)).concat(""), 2 - j);

            Collision.drawFrame(g, hurtEngImage, t.posX - camX - offX - 17, t.posY - camY - offY - 15 - frameSize[1] - ac.textStack - j * 5, 34, 14, (2 - j) * 2 + 1);
          }

          // textStack lifts the numbers a pixel per pass; once it passes 3, pushDamage(-1) is
          // called and the lift starts again at 0.
          ac.textStack += 1;
        }

        if ((t.spriteType == 1) && (t.id == 0) && (this.hero.recentExp[j] != -1)) {
          Collision.drawFrame(g, expImage, t.posX - camX - 22 - offX, t.posY - camY - offY - 40 - this.hero.expTextOffset - j * 3, 24, 7, 2);

          Collision.drawNumber(g, t.posX - camX - 5 - offX, t.posY - camY - offY - 40 - this.hero.expTextOffset - j * 3, "+".concat(String.valueOf(String.valueOf(this.hero.recentExp[j]))), 2, false);

          this.hero.expTextOffset += 1;
        }
      }
      if (this.hero.expTextOffset > 3) {
        this.hero.expTextOffset = 0;
        this.hero.pushExp(-1);
      }
      if (ac.textStack > 3) {
        ac.pushDamage(-1);
        ac.textStack = 0;
      }
    }

    shakeX = 0;
    shakeY = 0;

    Collision.drawFrame(g, goldImage, 46, 29, 16, 16, 0);

    Collision.drawNumber(g, 62, 34, "".concat(String.valueOf(String.valueOf(gold))), 0, false);

    // Shows the hero's current target: name, hp out of max and level.
    if (hero.target != null) {
      Collision.drawBorderedText(g, hero.target.unitType.name, 100, 0, 16724736, 0);

      Collision.drawNumber(g, 100, GameCanvas.lineHeight + 2, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(hero.target.hp))).append("/").append(hero.target.maxHp))), 2, false);

      Collision.drawFrame(g, expImage, 100, GameCanvas.lineHeight + 10, 24, 7, 3);

      Collision.drawNumber(g, 120, GameCanvas.lineHeight + 10, "".concat(String.valueOf(String.valueOf(hero.target.level))), 0, false);
    }

    int h = uiImage.getHeight() - 1;

    fightUiAnim.draw(g, 0, 0, 0, 0, false);
    g.drawImage(portraitImage, 11, 11, 0);
    fightUiAnim.draw(g, 0, canvas.canvasHeight - h, 0, 1, false);
    fightUiAnim.draw(g, canvas.canvasWidth, canvas.canvasHeight - h, 0, 2, false);

    Collision.drawFrame(g, expImage, 39, 5, 24, 7, 0);
    // Bar widths are out of 42 pixels (39 for mp); e.g. 50 of 100 hp gives 21.
    drawBar(g, 51, 7, 4200 * hero.hp / hero.maxHp / 100, 0);
    if (showHpGain) {
      Collision.drawNumber(g, 98, 5, "+".concat(String.valueOf(String.valueOf(regenAmount))), 2, false);
    }
    // shownHeal is drawn once and then cleared.
    if (shownHeal != 0) {
      Collision.drawNumber(g, 98, 5, "+".concat(String.valueOf(String.valueOf(shownHeal))), 2, false);

      shownHeal = 0;
    }

    Collision.drawFrame(g, expImage, 34, 13, 24, 7, 1);
    drawBar(g, 48, 15, 3900 * hero.mp / hero.maxMp / 100, 1);
    if (showMpGain) {
      Collision.drawNumber(g, 95, 13, "+".concat(String.valueOf(String.valueOf(regenAmount / 2))), 2, false);
    }

    Collision.drawFrame(g, expImage, 34, 22, 24, 7, 2);
    drawBar(g, 51, 24, 4200 * hero.experience / hero.nextLevelExp / 100, 2);

    Collision.drawFrame(g, expImage, 6, 34, 24, 7, 3);

    Collision.drawNumber(g, 18, 34, "".concat(String.valueOf(String.valueOf(hero.level))), 0, false);

    Collision.drawFrame(g, expImage, 30, canvas.canvasHeight - 33 - h, 24, 7, 4);

    Collision.drawFrame(g, expImage, canvas.canvasWidth - 40, canvas.canvasHeight - 33 - h, 24, 7, 5);

    for (int i = 0; i < 2; i++) {
      if (hero.quickSlots[i][0] != -1) {
        StageData record = ItemData.createItemInstance(hero.quickSlots[i][0], hero.quickSlots[i][1]);
        // A quick slot is cleared as soon as the hero no longer holds its item.
        if (hero.hasItem(record.group, record.slot, 1))
          ItemData.drawItemIcon(record, g, canvas.canvasWidth - 40 + 22 * i - i, canvas.canvasHeight - 20 - h + 1, false);
        else {
          hero.quickSlots[i][0] = -1;
        }
      }
    }
    for (int i = 0; i < 4; i++) {
      if (hero.skillSlots[i] != -1) {
        MagicManager.drawIconLazy(hero.skillSlots[i], g, 3 + 21 * i, canvas.canvasHeight - 20 - h + 1);

        Item magic = MagicManager.getMagic(hero.skillSlots[i]);
        BattleEffect skillState = Hero.skillStates[hero.skillSlots[i]];
        // The shade covers the share of cooldown left; e.g. cooldown 5 against a magic cooldown of
        // 9 shades 8 of 16 pixels, from the icon's middle down.
        Collision.drawImagePart(g, delayImage, 3 + 21 * i, canvas.canvasHeight - 20 + 1 - h + (16 - 16 * skillState.cooldown / (magic.cooldown + 1)), 0, 0, 16, 16 * skillState.cooldown / (magic.cooldown + 1));
      }
    }

    g.drawImage(uiImage, 0, canvas.canvasHeight - h, 0);
    Collision.drawRegion(g, uiImage, 0, 0, uiImage.getWidth(), h, 2, canvas.canvasWidth - uiImage.getWidth(), canvas.canvasHeight - h, 20);

    if (showNumber) {
      // The countdown is drawn in color 0 below 20, 1 below 100 and 2 otherwise, and drops by one
      // per pass down to 0.
      int color = 2;
      if (numberValue < 100) color = 1;
      if (numberValue < 20) color = 0;
      Collision.drawNumber(g, canvas.canvasWidth - 30, 0, String.valueOf(String.valueOf(numberValue)).concat(""), color, false);

      if (numberValue > 0) numberValue -= 1;
    }

    if (waitingKey) {
      buttonAnim.draw(g, centerHint ? canvas.canvasWidth / 2 : canvas.canvasWidth - 10, canvas.canvasHeight, 0,
        tickCount / 5 % 2, false);
      centerHint = false;
    }

    drawPageArrows(g, 2);

    if (hero.maxAttributePoints != 0) {
      sshAnim.draw(g, canvas.canvasWidth - 21, 0, 0, tickCount / 5 % 3, false);
    }

    if (hero.skillPoints != 0) {
      sshAnim.draw(g, canvas.canvasWidth - 21, 8, 1, tickCount / 5 % 3, false);
    }

    g.setColor(originalColor);
  }

  void drawLoading(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);

    int m_Height = 30;
    int m_Width = canvas.canvasWidth;
    int m_x = 3;
    int m_y = (canvas.canvasHeight - m_Height >> 1) - 30;
    String text = "\u88c5\u8f7d\u4e2d";
    g.setColor(255, 255, 255);
    g.drawString(text,
      canvas.getWidth() - GameCanvas.font.stringWidth(text) >> 1,
      m_y - GameCanvas.font.getHeight() - 5,
      0);

    Collision.drawPanel(g, m_x, m_y, m_Width, m_Height, true, 2);

    int m_bar_Width = canvas.canvasWidth - 20;
    int m_bar_x = 10;
    int m_bar_Height = 10;
    int m_bar_y = (canvas.canvasHeight - m_bar_Height >> 1) - 30;
    g.setColor(5386497);
    g.fillRect(m_bar_x, m_bar_y, m_bar_Width, m_bar_Height);
    g.setColor(12191766);
    // The fill is (width - 6) * loadProgress / 100 after the integer steps; e.g. a 220-pixel bar
    // at 50 percent fills 107.
    g.fillRect(m_bar_x + 3, m_bar_y + 1, (int) ((long) ((m_bar_Width - 6) * 100) * loadProgress / 100 / 100), m_bar_Height - 2);

    int startY = m_bar_y + 15 + m_bar_Height;
    g.setColor(255, 255, 255);
    if (loadingLines != null) {
      for (int i = 0; i < loadingLines.length; i++) {
        Collision.drawRichText(canvas, g, loadingLines[i], canvas.getWidth() - GameCanvas.font.stringWidth(loadingLines[i]) >> 1, startY, 0);

        startY += GameCanvas.font.getHeight();
      }
    }
  }

  public void drawEffect(Actor s, Graphics g, int posX, int posY)
  {
    // An effect animation with a single action is skipped here; drawHitEffect draws its last
    // action.
    if ((s.effectType != -1) && (s.effectAnim != null)) {
      if (s.effectAnim.getCount() == 1) return;
      s.effectAnim.draw(g, posX, posY, 0, s.effectFrame / 2, false);
    }
  }

  public void drawHitEffect(Actor e, Graphics g, int posX, int posY, int offY)
  {
    // Each pass lowers the status timer. Type 3 draws no overlay, and the status ends once the
    // timer goes below 0.
    if (e.statusType != -1) {
      if (e.statusTimer < 0) {
        e.statusType = -1;
      } else {
        e.statusTimer -= 1;
        if (e.statusType == 3) return;
        mbehitAnim.draw(g, posX, posY - offY - 30, e.statusType, e.statusTimer / 2 % mbehitAnim.frameCount(e.statusType), false);
      }
    }

    if ((e.effectType != -1) && (e.effectAnim != null)) {
      e.effectAnim.draw(g, posX, posY, e.effectAnim.getCount() - 1, e.effectFrame / 2, false);
      // The effect loops, restarting at frame 1 after its last frame; type -99 is dropped after
      // one cycle.
      if (e.effectFrame == (e.effectAnim.frameCount(0) - 1) * 2) {
        e.effectFrame = 1;
        if (e.effectType == -99) {
          e.effectType = -1;
          e.effectAnim = null;
        }
      } else {
        e.effectFrame += 1;
      }
    }
  }

  public Monster findMonster(int id) {
    // Returns null when no monster has the id.
    int size = monsters.size();
    for (int i = 0; i < size; i++) {
      if (((Monster) monsters.elementAt(i)).id == id) {
        return (Monster) monsters.elementAt(i);
      }
    }
    return null;
  }

  public Vector findDropsByType(int kind1, int kind2)
  {
    // Returns a new Vector with the drops of either kind; effects itself is not changed.
    int size = effects.size();
    Vector v = new Vector();
    for (int i = 0; i < size; i++) {
      Effect ef = (Effect) effects.elementAt(i);
      if ((ef.kind != kind1) && (ef.kind != kind2)) continue;
      v.addElement(ef);
    }

    return v;
  }

  /** Pulls nearby money and item drops towards the hero and collects them on contact */
  public void updateDrops()
  {
    Vector drops = findDropsByType(1, 2);
    if (drops.size() == 0) return;

    int size = drops.size();
    for (int i = 0; i < size; i++) {
      Effect ef = (Effect) drops.elementAt(i);
      // Only drops within 40 pixels of the hero are pulled.
      if (!Collision.intersects(ef.posX, ef.posY, 16, 16, instance.hero.posX - 40, instance.hero.posY - 40, 80, 80))
      {
        continue;
      }
      // Each axis moves 4 pixels toward the hero without overshooting; e.g. a drop 10 right and 6
      // above ends 6 right and 2 above.
      if (ef.posY > instance.hero.posY) {
        ef.posY -= 4;
        if (ef.posY < instance.hero.posY) ef.posY = instance.hero.posY;
      } else if (ef.posY < instance.hero.posY) {
        ef.posY += 4;
        if (ef.posY > instance.hero.posY) ef.posY = instance.hero.posY;
      }

      if (ef.posX > instance.hero.posX) {
        ef.posX -= 4;
        if (ef.posX < instance.hero.posX) ef.posX = instance.hero.posX;
      } else if (ef.posX < instance.hero.posX) {
        ef.posX += 4;
        if (ef.posX > instance.hero.posX) ef.posX = instance.hero.posX;
      }

      if (Collision.intersects(ef.posX, ef.posY, 16, 16, instance.hero.posX, instance.hero.posY, 16, 16))
      {
        if (ef.kind == 2) {
          gainMoney(ef.item, false);
        }
        else {
          giveItems(ef.item, ef.itemLevel, 1, false);
        }

        // A drop is collected once it overlaps the hero's 16-pixel box. It is removed from both
        // vectors, and the index and count step back so the next drop is not skipped.
        drops.removeElement(ef);
        effects.removeElement(ef);
        i--;
        size--;
      }
    }
  }

  public boolean checkPickup()
  {
    // Looks only at the first drop overlapping the hero: if it is not a kind 0 box it returns
    // false, otherwise it records, removes and gives the box's item and returns true.
    int ecount = effects.size();
    for (int i = 0; i < ecount; i++) {
      Effect ef = (Effect) effects.elementAt(i);
      if (Collision.intersects(ef.posX, ef.posY, 16, 16, instance.hero.posX, instance.hero.posY, 16, 16)) {
        if (ef.kind != 0) return false;
        int[] rd = { currentMap, ef.recordId };
        rewards.addElement(rd);
        effects.removeElementAt(i);
        giveItems(ef.item, ef.itemLevel, 1, false);
        i--;
        ecount--;
        return true;
      }
    }
    return false;
  }

  void drawBar(Graphics g, int rx, int ry, int val, int type) {
    // Draws val pixels in 6-pixel pieces: a start piece, middle pieces and an end piece placed
    // flush at val - 6. E.g. val 21 gives 4 pieces at 0, 6, 12 and 15, and val 0 draws nothing.
    int num = val % 6 == 0 ? val / 6 : val / 6 + 1;
    for (int i = 0; i < num; i++)
      if (i == 0) {
        Collision.drawFrame(g, instance.bloodImage, rx + i * 6, ry, 6, 4, type * 3);
      }
      else if (i == num - 1) {
        Collision.drawFrame(g, instance.bloodImage, rx + val - 6, ry, 6, 4, type * 3 + 2);
      }
      else
        Collision.drawFrame(g, instance.bloodImage, rx + i * 6, ry, 6, 4, type * 3 + 1);
  }

  /** Orders sprites by y, with overlay sprites after all others */
  Vector sortDrawList(Vector v)
  {
    // Insertion by posY, placing each sprite before the first with an equal or larger y, so equal
    // ys come out in reverse input order; e.g. ys 50a, 30, 50b give 30, 50b, 50a. Overlay sprites
    // are sorted the same way and appended.
    Vector a = new Vector();
    Vector b = new Vector();

    int size = v.size();
    for (int i = 0; i < size; i++) {
      Target t = (Target) v.elementAt(i);
      if (!t.overlay) {
        boolean added = false;
        int count2 = a.size();
        for (int j = 0; j < count2; j++) {
          Target tt = (Target) a.elementAt(j);
          if (t.posY <= tt.posY) {
            a.insertElementAt(t, j);
            added = true;
            break;
          }

          Object tmp = null;
        }

        if (!added) a.addElement(t);

        Object tmp = null;
      }
    }

    for (int i = 0; i < size; i++) {
      Target t = (Target) v.elementAt(i);
      if (t.overlay) {
        boolean added = false;
        int count2 = b.size();
        for (int j = 0; j < count2; j++) {
          Target tt = (Target) b.elementAt(j);
          if (t.posY <= tt.posY) {
            b.insertElementAt(t, j);
            added = true;
            break;
          }

          Object tmp = null;
        }

        if (!added) b.addElement(t);

        Object tmp = null;
      }
    }

    return joinVectors(a, b);
  }

  public Vector mergeBattleEffects(Vector x, Vector y) {
    // Copies both vectors into a new one, treating null as empty; an element of another class
    // fails the cast.
    Vector newV = new Vector();

    if (x != null) {
      for (int i = 0; i < x.size(); i++) {
        newV.addElement((BattleEffect) x.elementAt(i));
      }
    }
    if (y != null) {
      for (int i = 0; i < y.size(); i++) {
        newV.addElement((BattleEffect) y.elementAt(i));
      }
    }
    return newV;
  }

  public Vector joinVectors(Vector x, Vector y)
  {
    // Copies both vectors into a new one, treating null as empty; drawWorld uses it to build the
    // list it sorts.
    Vector newV = new Vector();

    if (x != null) {
      for (int i = 0; i < x.size(); i++) {
        newV.addElement((Target) x.elementAt(i));
      }
    }
    if (y != null) {
      for (int i = 0; i < y.size(); i++) {
        newV.addElement((Target) y.elementAt(i));
      }
    }

    return newV;
  }

  public void update()
  {
    // Keys are handled only while held. With no key held, a walking hero in state 1 is put back to
    // standing.
    if (GameCanvas.heldKeys != 0) {
      processInput();
    }
    else if ((hero != null) && (hero.isInRow(1)) && (gameState == 1)) hero.standStill();

    // A popup stops everything below, including the clock and all state updates.
    if (popupShowing) return;

    tickCount += 1;
    if (tickCount > 1000) tickCount = 0;

    switch (gameState) {
    case 1:
      updateMain();
      break;
    case 4:
      updateTalkTimer();
      break;
    case 5:
      updateMoveToTarget();
      break;
    case 6:
      updateActorsFollow();
      break;
    case 7:
      if (repairScreen == null) {
        popState();
        break;
      }
      repairScreen.updateIdle();
      break;
    case 9:
      updateTransition();
      break;
    case 10:
      if (bagScreen == null) {
        popState();
        break;
      }
      bagScreen.update();
      break;
    case 11:
      updateScriptMove();
      break;
    default:
      break;
    }

    // A queued script hands out its next node only when no node is running.
    if ((pendingScript != null) && (currentNode == null)) {
      nextScriptNode();
    }
    // Script nodes run only while walking, so a node that pushes another state waits until that
    // state is popped.
    if (gameState == 1)
      updateScript();
  }

  public void release()
  {
  }

  public void updateTransition()
  {
    int cancel = 0;
    // Modes 0, 2 and 4 grow the cells by 1 per tick until they are larger than fadeStep; modes 1,
    // 3 and 5 shrink them until they are below 0.
    switch (this.transitionMode) {
    case 0:
    case 2:
    case 4:
      this.fadeSize += 1;
      if (this.fadeSize > this.fadeStep) {
        cancel = 1;
      }
      break;
    case 1:
    case 3:
    case 5:
      this.fadeSize -= 1;
      if (this.fadeSize < 0)
        cancel = 1;
      break;
    case 6:
      // Mode 6 wipes left to right: each tick the first column still at 0 starts at 5 and the loop
      // stops there, earlier columns grow by 5, and columns above 30 snap back to fadeStep. It
      // ends when the last column equals fadeStep; mode 8 runs the same from the right.
      for (int i = 0; i < this.fadeWidths.length; i++) {
        if (this.fadeWidths[i] > 30) {
          this.fadeWidths[i] = this.fadeStep;
        } else {
          if (this.fadeWidths[i] == 0) {
            this.fadeWidths[i] += 5;
            break;
          }
          this.fadeWidths[i] += 5;
        }
      }

      if (this.fadeWidths[(this.fadeWidths.length - 1)] == this.fadeStep)
        cancel = 1;
      break;
    case 7:
      // Mode 7 shrinks columns from the left, starting each full-width column only after those
      // before it; it ends when the last column reaches 0, and mode 9 does the same from the
      // right.
      for (int i = 0; i < this.fadeWidths.length; i++) {
        if (this.fadeWidths[i] <= 0) {
          this.fadeWidths[i] = 0;
        } else {
          if (this.fadeWidths[i] == this.fadeStep) {
            this.fadeWidths[i] -= 5;
            break;
          }
          this.fadeWidths[i] -= 5;
        }
      }

      if (this.fadeWidths[(this.fadeWidths.length - 1)] == 0)
        cancel = 1;
      break;
    case 8:
      for (int i = this.fadeWidths.length - 1; i >= 0; i--) {
        if (this.fadeWidths[i] > 30) {
          this.fadeWidths[i] = this.fadeStep;
        } else {
          if (this.fadeWidths[i] == 0) {
            this.fadeWidths[i] += 5;
            break;
          }
          this.fadeWidths[i] += 5;
        }
      }

      if (this.fadeWidths[0] == this.fadeStep)
        cancel = 1;
      break;
    case 9:
      for (int i = this.fadeWidths.length - 1; i >= 0; i--) {
        if (this.fadeWidths[i] <= 0) {
          this.fadeWidths[i] = 0;
        } else {
          if (this.fadeWidths[i] == this.fadeStep) {
            this.fadeWidths[i] -= 5;
            break;
          }
          this.fadeWidths[i] -= 5;
        }
      }

      if (this.fadeWidths[0] == 0) {
        cancel = 1;
      }
      break;
    default:
      break;
    }
    // A finished transition returns to the state that began it.
    if (cancel != 0)
      popState();
  }

  public void moveByStep(int direction, int step)
  {
    // Directions 0 to 3 are up, down, left and right; other values do nothing.
    switch (direction) {
    case 0:
      scrollUp(step);
      break;
    case 1:
      scrollDown(step);
      break;
    case 2:
      scrollLeft(step);
      break;
    case 3:
      scrollRight(step);
      break;
    default:
      break;
    }
  }

  public void updateActorsFollow()
  {
    int x = 0; int y = 0;
    // The followed actor's position is read before any movement, so the camera can copy this
    // tick's step.
    if (this.followTarget != -1) {
      Actor a = findActor(this.followTarget);
      x = a.posX; y = a.posY;
    }

    if (hero.moving) {
      // Each walker steps toward its target and, on arrival, stands facing targetDir.
      if (hero.tryMoveTo(hero.targetX, hero.targetY, true)) {
        hero.moving = false;
        hero.targetX = 0;
        hero.targetY = 0;
        hero.setState(hero.targetDir, 0, -1);
      }
      else {
        hero.advanceFrame();
      }
    }

    int size = actors.size();
    for (int i = 0; i < size; i++) {
      Actor a = (Actor) actors.elementAt(i);
      if (!a.moving) continue;
      if (a.tryMoveTo(a.targetX, a.targetY, true)) {
        a.moving = false;
        a.targetX = 0;
        a.targetY = 0;
        a.setState(a.targetDir, 0, -1);
      }
      else {
        a.advanceFrame();
      }
    }

    if (followTarget != -1) {
      Actor a = findActor(this.followTarget);
      int curX = a.posX;
      int curY = a.posY;
      // The camera follows one axis per tick, horizontal first; e.g. an actor going from x 100 to
      // 104 scrolls right by 4.
      if (x - curX > 0)
        moveByStep(2, x - curX);
      else if (x - curX < 0)
        moveByStep(3, curX - x);
      else if (y - curY > 0)
        moveByStep(0, y - curY);
      else if (y - curY < 0) {
        moveByStep(1, curY - y);
      }
    }

    boolean finished = true;
    for (int i = 0; i < size; i++) {
      Actor a = (Actor) actors.elementAt(i);
      if (!a.moving) continue;
      finished = false;
    }

    if (hero.moving) finished = false;

    // The state ends only when neither the hero nor any actor is still moving.
    if (finished) {
      popState();
      followTarget = -1;
    }
  }

  public void updateScriptMove()
  {
    // tickCount is also raised here, on top of update's increment, so the shine runs at double
    // speed; the action switches every time shineFrame reaches 6.
    shineFrame = tickCount++ / 3 % 7;
    if (shineFrame == 6) {
      shineFrame = 0;
      // First switch: the listed sprites are placed at their grid position and facing (rows {id,
      // x, y, direction}, id 0 being the hero) and the shine changes to action 1.
      if (this.scriptMoving) {
        int size = actors.size();
        for (int i = 0; i < currentNode.grid.length; i++) {
          int[] g = currentNode.grid[i];
          if (g[0] != 0) {
            for (int p = 0; p < size; p++) {
              if (((Actor) actors.elementAt(p)).id != g[0]) continue;
              ((Actor) actors.elementAt(p)).moving = true;
              ((Actor) actors.elementAt(p)).posX = g[1];
              ((Actor) actors.elementAt(p)).posY = g[2];
              ((Actor) actors.elementAt(p)).setState(g[3], 0, -1);
              break;
            }
          }
          else
          {
            hero.posX = g[1];
            hero.posY = g[2];
            hero.setState(g[3], 0, -1);
          }
        }
        shineAction = 1;
        this.scriptMoving = false;
      } else {
        // Second switch: the sprites hidden by startScriptMove reappear, the node ends and the
        // state is popped.
        int size = actors.size();
        for (int i = 0; i < currentNode.grid.length; i++) {
          int[] g = currentNode.grid[i];
          if (g[0] != 0) {
            for (int p = 0; p < size; p++) {
              if (((Actor) actors.elementAt(p)).id != g[0]) continue;
              ((Actor) actors.elementAt(p)).visible = true;
              ((Actor) actors.elementAt(p)).hidden = false;
              break;
            }
          }
          else
          {
            hero.visible = true;
            hero.hidden = false;
          }
        }
        currentNode = null;
        popState();
      }
    }
  }

  public void updateMoveToTarget() {
    // The camera moves argB per tick on each axis toward (first, second) and the state ends when
    // both match exactly.
    if (viewX - currentNode.first > 0) {
      scrollLeft(currentNode.argB);
    } else if (viewX - currentNode.first < 0) {
      scrollRight(currentNode.argB);
    }
    if (viewY - currentNode.second > 0) {
      scrollUp(currentNode.argB);
    } else if (viewY - currentNode.second < 0) {
      scrollDown(currentNode.argB);
    }

    if ((viewY == currentNode.second) && (viewX == currentNode.first)) {
      popState();
      currentNode = null;
    }
  }

  /** Types the dialog text out one character at a time */
  public void updateTalkTimer()
  {
    messageTimer--;
    if (messageTimer <= 0) {
      messageTimer = 3;
      charIndex += 1;
      if ((pageLines != null) && (charIndex > pageLines[pageIndex].length())) {
        if ((pageIndex != pageLines.length - 1) && (pageIndex != visibleLines + pageStart - 1))
        {
          pageIndex += 1;
          charIndex = 0;
        } else {
          charIndex = pageLines[pageIndex].length();
          waitingKey = true;
        }
      }
    }
  }

  public void addEffect(Effect e)
  {
    // Drops share a 16-pixel grid: when the cell is taken, placeEffect moves the drop along a
    // spiral and the cell is checked again.
    int size = effects.size();
    int level = 1;
    while (GameCanvas.running) {
      boolean open = true;
      for (int i = 0; i < size; i++) {
        Effect ef1 = (Effect) effects.elementAt(i);
        if ((e.posX / 16 != ef1.posX / 16) || (e.posY / 16 != ef1.posY / 16))
          continue;
        open = false;
        break;
      }

      if (open) {
        effects.addElement(e);
        return;
      }
      level = placeEffect(e, level);
      level++;
    }
  }

  /** Moves the drop to the next free tile on a square spiral around its position */
  public int placeEffect(Effect p, int l)
  {
    // Walks a square spiral around the drop's cell, starting at index l, until isBlockedTile finds
    // an open cell. Ring n covers indexes from (2n - 1)^2 onward; e.g. l 1 is one up-left, l 2 one
    // left, and l 3 one down-left. The index used is returned so the caller resumes after it.
    int xCenter = p.posX / 16;
    int yCenter = p.posY / 16;
    int xCur = xCenter;
    int yCur = yCenter;
    while (GameCanvas.running) {
      int levelSize = 3;
      int levelN = 1;
      while (l > levelSize * levelSize) {
        levelSize += 2;
        levelN++;
      }

      int xStart = xCur;
      int yStart = yCur;
      int restValue = l - (levelSize - 2) * (levelSize - 2);
      int side = restValue / (levelSize - 1);
      int offset = restValue % (levelSize - 1);
      switch (side) {
      case 0:
        xStart -= levelN;
        yStart = yStart - levelN + offset;
        break;
      case 1:
        xStart = xStart - levelN + offset;
        yStart += levelN;
        break;
      case 2:
        xStart += levelN;
        yStart = yStart + levelN - offset;
        break;
      case 3:
        xStart = xStart + levelN - offset;
        yStart -= levelN;
        break;
      default:
        break;
      }

      if (isBlockedTile(xStart, yStart) == 0) {
        p.posX = (xStart * 16);
        p.posY = (yStart * 16);
        return l;
      }
      l++;
    }

    return l;
  }

  public void updateScript() {
    // Runs the current node once per tick by its opcode.
    if (currentNode == null) return;
    switch (currentNode.opcode) {
    case 0:
      changeMap();
      break;
    case 1:
      acceptTask();
      break;
    case 2:
      enterMap(currentMap, hero.posX, hero.posY, hero.getDirection(), false);
      break;
    case 3:
      // Status changes only on a task that has been started.
      if (TaskConfig.tasks[currentNode.argA].status != 0) {
        TaskConfig.tasks[currentNode.argA].status = currentNode.argB;
      }
      break;
    case 4:
      pushState((byte) 4);
      openDialog();
      break;
    case 5:
      setSpeakerBackground();
      break;
    case 6:
      runScript(currentNode.argA);
      break;
    case 7:
      addCollected();
      break;
    case 10:
      // Opcode 10 records the target actor's position and falls into 8, which pushes the
      // camera-move state 5.
      setupScriptTarget();
    case 8:
      pushState((byte) 5);
      break;
    case 9:
      pushState((byte) 6);
      setActorMoves();
      break;
    case 11:
      // argA -1 with an empty bag shows a popup instead of the repair screen.
      if ((currentNode.argA == -1) && (instance.hero.inventory.size() == 0)) {
        addMessage("\u80cc\u5305\u4e3a\u7a7a");
        break;
      }
      pushState((byte) 7);
      if (repairScreen == null) {
        repairScreen = new EquipRepairScreen(this, currentNode.argA);
      }
      uiBackground = Collision.loadImage(uiBackground, "/UIbg.png");
      break;
    case 12:
      pushState((byte) 8);
      menuLabels = currentNode.options;
      menuActions = currentNode.optionValues;
      menuCursor = 0;
      break;
    case 13:
      branchByItem();
      break;
    case 14:
      branchByGold();
      break;
    case 15:
      removeItem();
      break;
    case 16:
      loseMoney(currentNode.argA);
      break;
    case 17:
      giveItems(currentNode.first, currentNode.second, currentNode.count, true);
      break;
    case 18:
      gainMoney(currentNode.argA, true);
      break;
    case 19:
      beginTransition();
      break;
    case 20:
      completeTask();
      break;
    case 21:
      showMessageByKind();
      break;
    case 22:
      setEmotes();
      break;
    case 23:
      addFlag();
      break;
    case 24:
      removeFlag();
      break;
    case 25:
      removeCollected();
      break;
    case 26:
      unlockTeleport();
      break;
    case 27:
      pushState((byte) 11);
      startScriptMove();
      break;
    case 28:
      hero.recover();
      break;
    case 29:
      // Opcode 29 waits argA ticks: the node is kept until the count reaches 0.
      currentNode.argA -= 1;
      if (currentNode.argA <= 0) {
        currentNode = null;
        return;
      }
      break;
    case 30:
      setFlagStates();
      break;
    case 31:
      removeFlagsByType();
      break;
    case 32:
      grantPoints();
      break;
    case 33:
      addKillRecord();
      break;
    case 34:
      removeKillRecord();
      break;
    case 35:
      this.showNumber = true;
      this.numberValue = currentNode.argA;
      break;
    case 36:
      this.showNumber = false;
      this.numberValue = 0;
      break;
    case 37:
      cancelTask();
      break;
    case 38:
      hero.initStats();
      break;
    case 39:
      restartGame();
      break;
    case 40:
      startTutorial();
      break;
    case 41:
      shakeMode = currentNode.argA;
      break;
    case 42:
      clearTransient();
      break;
    case 43:
      addMapEffectsList();
      break;
    case 44:
      removeMapEffect();
      break;
    case 45:
      setPurchaseCode();
      break;
    case 46:
      branchByPurchase();
      break;
    default:
      break;
    }

    // After a map change, a new node is built from the next transition mode and the opcode for
    // beginTransition, so the fade runs next tick while scriptRunning hides the world.
    if (currentNode.opcode == 0) {
      scriptRunning = true;
      currentNode = new ScriptNode(++transitionMode, 19);
      return;
    }

    // Only nodes whose work goes on in a later state or tick are kept; all others end after one
    // run.
    if ((currentNode.opcode != 8) && (currentNode.opcode != 10) && (currentNode.opcode != 27) && (currentNode.opcode != 29)) {
      currentNode = null;
    }
  }

  public void setPurchaseCode() {
    Purchase.start(this.currentNode.argA);
  }

  public void changeMap() {
    marqueeText = null;
    scrollLines = null;

    // The loading state is pushed so paint shows the bar; enterMap pops it at its end.
    pushState((byte) 13);

    addLoadProgress(0, false);

    if (hintTexts != null) {
      loadingLines = Collision.wrapText(hintTexts[Collision.random(hintTexts.length - 1)], canvas.getWidth() - 10, canvas);
    }

    enterMap(currentNode.argA, currentNode.first, currentNode.second, currentNode.mode, true);
  }

  public void addMapEffectsList()
  {
    // Each grid row describes one map effect; element 6 is its loop count and element 7 equal to 1
    // marks it pending.
    for (int i = 0; i < currentNode.grid.length; i++) {
      int[] eff = currentNode.grid[i];
      Target t = new Target(this, (byte) eff[2], eff[0], eff[3], eff[4], 0, eff[5], (byte) 4, eff[1]);

      t.loopCount = eff[6];
      if (eff[7] == 1) {
        t.pending = true;
      }
      extraTargets.addElement(t);
    }
  }

  public void removeMapEffect()
  {
    // Removes only the first effect with the node's id.
    if (!extraTargets.isEmpty()) {
      for (int i = 0; i < extraTargets.size(); i++) {
        if (((Target) extraTargets.elementAt(i)).id == currentNode.argA) {
          extraTargets.removeElementAt(i);
          return;
        }
      }
      return;
    }
  }

  public void clearTransient()
  {
    // Empties every list, queued script and overlay and sets nextScreen to 1; the hero object
    // itself is kept.
    popupLines.removeAllElements();
    messages.removeAllElements();
    scrollLines = null;
    marqueeText = null;
    markers.removeAllElements();
    scriptTable.removeAllElements();
    pendingScript = null;
    pendingTrigger = null;
    collected.removeAllElements();
    flagList.removeAllElements();
    actors.removeAllElements();
    monsters.removeAllElements();
    effectTargets.removeAllElements();
    hero.effectType = -1;
    sortedEffects.removeAllElements();
    battleEffects.removeAllElements();
    pendingEffects.removeAllElements();
    effects.removeAllElements();
    rewards.removeAllElements();
    flagStates.removeAllElements();
    GameCanvas.nextScreen = 1;
  }

  public void exitToMenu() {
    clearTransient();
  }

  public void unlockTeleport()
  {
    // Row argA of sendTable holds a stage index and a flag, set here to 1; the stage's name goes
    // into the popup.
    BigMapLoader.sendTable[currentNode.argA][1] = 1;
    StringBuffer message = new StringBuffer("\u5f00\u901a $");
    message.append(BigMapLoader.stages[BigMapLoader.sendTable[currentNode.argA][0]].name);
    message.append("/ \u4f20\u9001\u70b9");
    addMessage(message.toString());
  }

  public void startTutorial() {
    new Tutorial(instance, canvas).show(currentNode.argA);
    Object marker = null;
  }

  public void addKillRecord()
  {
    int i;
    for (i = 0; i < killRecords.length; i++) {
      if (killRecords[i][0] == currentNode.argA) {
        return;
      }
    }
    if (i == killRecords.length) {
      int j;
      for (j = 0; j < killRecords.length; j++) {
        if (killRecords[j][0] == -1) {
          killRecords[j][0] = currentNode.argA;
          return;
        }
      }
      if (j == killRecords.length) {
        int[] record = {currentNode.argA, 0};
        killRecords = Collision.appendRow(killRecords, record);
      }
    }
  }

  public void removeKillRecord()
  {
    // The row is freed, with its count reset, so a later addKillRecord can reuse it.
    for (int i = 0; i < killRecords.length; i++) {
      if (killRecords[i][0] == currentNode.argA) {
        killRecords[i][0] = -1;
        killRecords[i][1] = 0;
        return;
      }
    }
  }

  public void grantPoints()
  {
    // argA 0 grants attribute points and sets maxAttributePoints to the new total, which turns on
    // the HUD indicator; any other value grants skill points.
    if (currentNode.argA == 0) {
      hero.attributePointBonus += currentNode.argB;
      hero.attributePoints += currentNode.argB;
      hero.maxAttributePoints = hero.attributePoints;
    } else {
      hero.skillPointBonus += currentNode.argB;
      hero.skillPoints += currentNode.argB;
    }
    StringBuffer message = new StringBuffer("\u5956\u52b1$");
    if (currentNode.argA == 0) {
      message.append("\u5c5e\u6027\u70b9/  *");
    } else {
      message.append("\u6280\u80fd\u70b9/  *");
    }
    message.append(currentNode.argB);
    message.append("/  \u70b9");
    addMessage(message.toString());
  }

  public void addFlag()
  {
    // The triple is added only if no stored triple has the same three values.
    boolean missing = true;
    int size = flagList.size();
    for (int i = 0; i < size; i++) {
      int[] flag = (int[]) flagList.elementAt(i);
      if ((flag[0] == currentNode.optionValues[0]) && (flag[1] == currentNode.optionValues[1]) && (flag[2] == currentNode.optionValues[2])) {
        missing = false;
        break;
      }
    }
    if (missing) {
      flagList.addElement(currentNode.optionValues);
    }
  }

  public void removeFlagsByType()
  {
    // Removes every flag state whose first value is argA, stepping the index back after each
    // removal.
    int count = flagStates.size();
    for (int o = 0; o < count; o++) {
      if (((int[]) flagStates.elementAt(o))[0] != currentNode.argA) continue;
      flagStates.removeElementAt(o);
      o--;
      count--;
    }
  }

  public void setFlagStates()
  {
    // Each grid row {a, b, c, value} updates the value of the stored row with the same first three
    // values, or is appended when there is none.
    int count = flagStates.size();
    for (int i = 0; i < currentNode.grid.length; i++) {
      int o;
      for (o = 0; o < count; o++) {
        int[] f = (int[]) flagStates.elementAt(o);
        if ((f[0] != currentNode.grid[i][0]) || (f[1] != currentNode.grid[i][1]) || (f[2] != currentNode.grid[i][2])) continue;
        f[3] = currentNode.grid[i][3];
        break;
      }

      if (o == count) {
        flagStates.addElement(currentNode.grid[i]);
        count++;
      }
    }
  }

  public void removeFlag()
  {
    // Removes only the first matching triple.
    int size = flagList.size();
    for (int i = 0; i < size; i++) {
      int[] flag = (int[]) flagList.elementAt(i);
      if ((flag[0] != currentNode.optionValues[0]) || (flag[1] != currentNode.optionValues[1]) || (flag[2] != currentNode.optionValues[2]))
      {
        continue;
      }
      flagList.removeElementAt(i);
      break;
    }
  }

  public void setEmotes() {
    // With no grid, every emote is cleared and emoteDone set; otherwise each row {id, emote} sets
    // that actor's emote, id 0 meaning the hero.
    if (currentNode.grid == null) {
      int size = actors.size();
      for (int i = 0; i < size; i++) {
        ((Actor) actors.elementAt(i)).emote = -1;
        ((Actor) actors.elementAt(i)).emoteDone = true;
      }
      hero.emote = -1;
      hero.emoteDone = true;
    }
    else {
      int size = actors.size();
      for (int i = 0; i < currentNode.grid.length; i++) {
        if (currentNode.grid[i][0] == 0) hero.emote = currentNode.grid[i][1];
        for (int j = 0; j < size; j++) {
          Actor a = (Actor) actors.elementAt(j);
          if (currentNode.grid[i][0] == 0) {
            hero.emote = currentNode.grid[i][1];
            break;
          }
          if (a.id != currentNode.grid[i][0])
            continue;
          a.emote = currentNode.grid[i][1];
          break;
        }
      }
    }
  }

  public void acceptTask()
  {
    // Ids below mainTaskCount are main tasks stored in hero.mainTaskId; higher ids set a side task
    // flag, e.g. id 12 with 10 main tasks sets sideTasks[2].
    TaskConfig.tasks[currentNode.argA].status = 1;
    TaskConfig.tasks[currentNode.argA].finished = false;
    String type = "\u4e3b\u7ebf\u4efb\u52a1 *";
    if (currentNode.argA < TaskConfig.mainTaskCount) {
      hero.mainTaskId = currentNode.argA;
    } else {
      hero.sideTasks[(currentNode.argA - TaskConfig.mainTaskCount)] = 1;
      type = "\u652f\u7ebf\u4efb\u52a1 $";
    }
    StringBuffer note = new StringBuffer("\u5f97\u5230");
    note.append(type);
    note.append(TaskConfig.tasks[currentNode.argA].title);
    note.append("/ \u4efb\u52a1");
    addMessage(note.toString());
  }

  public void cancelTask() {
    // The task goes back to not started and its hero entry is cleared.
    TaskConfig.tasks[currentNode.argA].finished = false;
    TaskConfig.tasks[currentNode.argA].status = 0;
    if (currentNode.argA < TaskConfig.mainTaskCount) {
      hero.mainTaskId = -1;
    } else {
      hero.sideTasks[(currentNode.argA - TaskConfig.mainTaskCount)] = 0;
    }
  }

  public void completeTask() {
    // Only a started task is marked finished, with status -1; the hero entry is cleared and the
    // popup shown either way.
    if (TaskConfig.tasks[currentNode.argA].status != 0) {
      TaskConfig.tasks[currentNode.argA].finished = true;
      TaskConfig.tasks[currentNode.argA].status = -1;
    }
    String type = "\u4e3b\u7ebf\u4efb\u52a1 *";
    if (currentNode.argA < TaskConfig.mainTaskCount) {
      hero.mainTaskId = -1;
    } else {
      hero.sideTasks[(currentNode.argA - TaskConfig.mainTaskCount)] = 0;

      Object tmp = null;
      type = "\u652f\u7ebf\u4efb\u52a1 $";
    }
    StringBuffer note = new StringBuffer("\u5b8c\u6210");
    note.append(type);
    note.append(TaskConfig.tasks[currentNode.argA].title);
    note.append("/ \u4efb\u52a1");
    addMessage(note.toString());
  }

  public void showMessageByKind()
  {
    // argA 0 shows a popup, 1 a sliding tip and 2 a marquee; other values show a popup.
    switch (currentNode.argA) {
    case 0:
      addMessage(currentNode.text);
      break;
    case 1:
      addTipMessage(currentNode.text);
      break;
    case 2:
      showMarquee(currentNode.text, false);
      break;
    default:
      addMessage(currentNode.text);
      break;
    }
  }

  public void beginTransition()
  {
    // Clearing scriptRunning lets drawWorld draw the world again under the transition.
    if (scriptRunning) {
      scriptRunning = false;
    }

    transitionMode = currentNode.argA;
    fadeStep = 0;
    switch (transitionMode) {
    case 0:
      fadeSize = 0;
      fadeStep = 20;
      break;
    case 1:
      fadeSize = 20;
      fadeStep = 20;
      break;
    case 2:
    case 4:
      fadeSize = 0;
      fadeStep = 16;
      break;
    case 3:
    case 5:
      fadeSize = 16;
      fadeStep = 16;
      break;
    case 6:
    case 7:
    case 8:
    case 9:
      fadeSize = 20;
      fadeStep = 20;
      break;
    default:
      break;
    }
    // Cell counts cover the canvas; e.g. mode 0 on a 240-pixel canvas uses fadeStep 20 because
    // fadeSize is 0, giving 13 columns.
    fadeCols = (canvas.canvasWidth / (fadeSize == 0 ? this.fadeStep : this.fadeSize) + 1);
    if ((transitionMode == 6) || (transitionMode == 7) || (transitionMode == 8) || (transitionMode == 9))
    {
      fadeWidths = new int[fadeCols];
    }
    if ((transitionMode == 7) || (transitionMode == 9)) {
      for (int i = 0; i < fadeWidths.length; i++) {
        fadeWidths[i] = fadeSize;
      }
    }
    fadeRows = (canvas.canvasHeight / (fadeSize == 0 ? this.fadeStep : this.fadeSize) + 1);

    pushState((byte) 9);
  }

  /** 扣除gold */
  public void loseMoney(int count) {
    // Gold cannot go negative: the amount is added back and a popup shown instead; e.g. 100 gold
    // minus 150 keeps 100.
    gold -= count;
    if (gold < 0) {
      gold += count;
      addMessage("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1");
    } else {
      StringBuffer message = new StringBuffer("\u5931\u53bb #");
      message.append(count);
      message.append("/\u91d1\u94b1");
      addMessage(message.toString());
    }
  }

  public void gainMoney(int count, boolean asPopup) {
    // asPopup chooses a popup over a sliding tip.
    gold += count;
    StringBuffer message = new StringBuffer("\u5f97\u5230 #");
    message.append(count);
    message.append("/\u91d1\u94b1");
    if (asPopup)
      addMessage(message.toString());
    else
      addTipMessage(message.toString());
  }

  /** 根据物品id 级别 */
  public void giveItems(int kindId, int itemLevel, int count, boolean asPopup) {
    // Kinds up to 6 are created one instance per count. Higher kinds are stacked, at most 50 per
    // stack in frameCount; e.g. 120 gives stacks of 50, 50 and 20.
    int num = count;
    if (kindId <= 6)
      for (int i = 0; i < num; i++) {
        StageData item = ItemData.createItemInstance(kindId, itemLevel);
        hero.addItem(item);
      }
    else {
      // stackable items are split into stacks of at most 50
      while (num > 0) {
        StageData item = ItemData.createItemInstance(kindId, itemLevel);
        if (num > 50) {
          item.frameCount = 50;
          num -= 50;
        } else {
          item.frameCount = num;
          num -= item.frameCount;
        }

        hero.addItem(item);
      }
    }

    StringBuffer msg = new StringBuffer("\u5f97\u5230 #");
    msg.append(ItemData.getItemDef(kindId, itemLevel).name);
    if (count == 1)
      msg.append("/");
    else {
      msg.append("/ x ");
      msg.append(count);
    }
    if (asPopup)
      addMessage(msg.toString());
    else {
      addTipMessage(msg.toString());
    }

    Object dTmp = null;
  }

  public void removeItem() {
    StringBuffer msg = new StringBuffer("\u5931\u53bb #");
    msg.append(ItemData.getItemDef(currentNode.first, currentNode.second).name);
    // count -99 is passed to consumeItems and shown like a single item.
    if (!hero.consumeItems(currentNode.first, currentNode.second, currentNode.count)) {
      addMessage("\u65e0\u6216\u4e0d\u591f\u6b64\u7269\u54c1");
    } else {
      if ((currentNode.count != 1) && (currentNode.count != -99)) {
        msg.append("/ x ");
        msg.append(currentNode.count);
      } else {
        msg.append("/");
      }
      addMessage(msg.toString());
    }

    Object dTmp = null;
  }

  public void branchByPurchase() {
    // Each branch replaces the queued script with the chosen one.
    if (Purchase.check(this.currentNode.argA))
      runScript(this.currentNode.first);
    else
      runScript(this.currentNode.second);
  }

  /** 通过金钱数目判断 */
  public void branchByGold() {
    if (currentNode.argA <= gold)
      runScript(currentNode.first);
    else
      runScript(currentNode.second);
  }

  public void branchByItem()
  {
    if (hero.hasItem(currentNode.itemKind, currentNode.argA, currentNode.count))
      runScript(currentNode.first);
    else
      runScript(currentNode.second);
  }

  public void setupScriptTarget()
  {
    followTarget = currentNode.argA;

    // The target's position becomes the node's destination for the camera move in state 5.
    Actor a = findActor(currentNode.argA);
    currentNode.first = a.posX;
    currentNode.second = a.posY;
  }

  public void setActorMoves()
  {
    // Each grid row {id, x, y, direction} starts a walk; updateActorsFollow moves the sprites and
    // ends the state.
    int size = actors.size();
    for (int i = 0; i < currentNode.grid.length; i++) {
      int[] g = currentNode.grid[i];
      if (g[0] != 0) {
        for (int p = 0; p < size; p++) {
          if (((Actor) actors.elementAt(p)).id != g[0]) continue;
          ((Actor) actors.elementAt(p)).moving = true;
          ((Actor) actors.elementAt(p)).targetX = g[1];
          ((Actor) actors.elementAt(p)).targetY = g[2];
          ((Actor) actors.elementAt(p)).targetDir = g[3];
          break;
        }
      }
      else {
        hero.moving = true;
        hero.targetX = g[1];
        hero.targetY = g[2];
        hero.targetDir = g[3];
      }
    }
  }

  public void startScriptMove()
  {
    // Hides the listed sprites and starts the shine; updateScriptMove moves them and shows them
    // again.
    shineAction = 0;
    shineFrame = 0;
    scriptMoving = true;
    int size = actors.size();
    for (int i = 0; i < currentNode.grid.length; i++) {
      int[] g = currentNode.grid[i];
      if (g[0] != 0) {
        for (int p = 0; p < size; p++) {
          if (((Actor) actors.elementAt(p)).id != g[0]) continue;
          ((Actor) actors.elementAt(p)).visible = false;
          ((Actor) actors.elementAt(p)).hidden = true;
          break;
        }
      }
      else {
        hero.visible = false;
        hero.hidden = true;
      }
    }
  }

  public Actor findActor(int id)
  {
    // Id 0 is the hero; returns null when no actor has the id.
    if (id == 0) {
      return hero;
    }
    int size = actors.size();
    for (int i = 0; i < size; i++) {
      if (((Actor) actors.elementAt(i)).id == id) {
        return (Actor) actors.elementAt(i);
      }
    }
    return null;
  }

  public void runScript(int scriptId)
  {
    // The queued script is replaced, and stays null when no script has the id.
    clearPending();
    pendingScript = findScriptById(scriptId);
  }

  public void addCollected()
  {
    // Stored as {argB, argA}, and only when that pair is not already present.
    int[] col = { currentNode.argB, currentNode.argA };

    int size = collected.size();
    for (int i = 0; i < size; i++) {
      int[] cl = (int[]) collected.elementAt(i);
      if ((cl[0] != col[0]) || (cl[1] != col[1])) continue;
      return;
    }

    collected.addElement(col);
  }

  public void removeCollected()
  {
    int size = collected.size();
    for (int i = 0; i < size; i++) {
      int[] col = (int[]) collected.elementAt(i);
      if ((col[0] != currentNode.argB) || (col[1] != currentNode.argA)) continue;
      collected.removeElementAt(i);
      break;
    }
  }

  public Vector findScriptById(int scriptId) {
    Vector match = null;
    // Scans the whole table, so the last entry with the id wins.
    int count = scriptTable.size();
    for (int i = 0; i < count; i++)
      if (Integer.parseInt(((Vector) scriptTable.elementAt(i)).elementAt(2).toString()) == scriptId)
        match = (Vector) scriptTable.elementAt(i);
    return match;
  }

  public void setSpeakerBackground()
  {
    // The blackout flag and optional image under /speakbg/ change how drawWorld paints while the
    // dialog shows.
    darkScreen = currentNode.blackout;
    if ((currentNode.label != null) && (!currentNode.label.equals("")))
      darkImage = Collision.loadImage(darkImage, Collision.concatPath(new StringBuffer("/speakbg/"), currentNode.label));
    else {
      darkImage = null;
    }
    if ((currentNode.mode == 2) || (currentNode.mode == 3))
      speakMode = currentNode.mode;
    else
      speakMode = -1;
  }

  public void openDialog()
  {
    // Combat effects and queued tips are cleared before the dialog opens.
    instance.sortedEffects.removeAllElements();
    hero.effectType = -1;
    instance.battleEffects.removeAllElements();
    if (messages != null) {
      messages.removeAllElements();
    }
    if (scrollLines == null) {
      scrollLines = null;
    }
    if (scrollLines != null) {
      scrollLines = null;
    }
    pageLines = Collision.wrapText(currentNode.text, canvas.canvasWidth - 24, canvas);
    // When no lines come back the state is popped at once, and drawDialogBox skips the text while
    // pageLines is null.
    if (pageLines == null) {
      popState();
    }
    speakerName = DialogTable.entries[currentNode.argA].name;
    speakerId = currentNode.argA;
    speakStage = 0;
    // The speaker shows emote 3 until handleTalkKey clears it at the end.
    if (speakerId != 0) {
      int size = actors.size();
      for (int i = 0; i < size; i++) {
        Actor a = (Actor) actors.elementAt(i);
        if (a.id != speakerId) continue;
        a.emote = 3;
        break;
      }
    } else {
      hero.emote = 3;
    }
    speakerImage = null;
    if (DialogTable.entries[speakerId].headName.equals(""))
      speakerImage = null;
    else {
      speakerImage = Collision.loadImage(speakerImage, Collision.concatPath(new StringBuffer("/head/"), DialogTable.entries[speakerId].headName.concat(".png")));
    }
    pageIndex = 0;
    charIndex = 0;
    pageStart = 0;
  }

  public void pushState(byte s) {
    // Saves gameState in the first free slot and switches; e.g. stack {1, 10, 0, 0, 0} in state 12
    // pushing 9 gives {1, 10, 12, 0, 0}. With all five slots taken the old state is not saved.
    for (int i = 0; i < stateStack.length; i++) {
      if (stateStack[i] != 0) continue;
      stateStack[i] = gameState;
      break;
    }

    gameState = s;
  }

  public void popState() {
    // Restores the most recently saved state and frees its slot; with an empty stack gameState is
    // left unchanged.
    for (int i = stateStack.length - 1; i >= 0; i--) {
      if (stateStack[i] != 0) {
        gameState = (byte) stateStack[i];
        stateStack[i] = 0;
        break;
      }
    }
  }

  public void closeMenu() {
    popState();
  }

  public void enterMap(int mapId, int rx, int ry, int direction, boolean showName)
  {
    // An open bag is released before the map changes.
    if (gameState == 10) {
      bagScreen.release();
      bagScreen = null;
    }
    currentMap = mapId;
    extraTargets.removeAllElements();
    animationCache.release();
    markers.removeAllElements();
    scriptTable.removeAllElements();
    actors.removeAllElements();
    effects.removeAllElements();
    monsters.removeAllElements();
    if (gameState == 13) addLoadProgress(10, false);
    effectTargets.removeAllElements();
    messages.removeAllElements();
    sortedEffects.removeAllElements();
    hero.effectType = -1;
    battleEffects.removeAllElements();
    // The hero's position is set before loadMap, which centers the view on it, snapped to a
    // multiple of 4.
    hero.posX = (rx / 4 * 4);
    hero.posY = (ry / 4 * 4);
    hero.setState(direction, 0, -1);
    if (gameState == 13) addLoadProgress(10, false);
    loadMap(mapId);
    if ((tipText != null) && (showName)) {
      addTipMessage(tipText);
    }
    // Ends the loading state that changeMap pushed.
    if (gameState == 13) popState();
  }

  public void nextScriptNode()
  {
    // Hands out the node at scriptIndex. When it was the last one the queue is cleared but that
    // node still runs; e.g. a script of 6 elements gives nodes 4 and 5, and the queue clears after
    // 5.
    currentNode = (ScriptNode) pendingScript.elementAt(scriptIndex);
    scriptIndex++;
    if (pendingScript.size() == scriptIndex) {
      clearPending();
    }
  }

  public void clearPending()
  {
    pendingScript = null;
    scriptIndex = 4;
  }

  void updateMain()
  {
    attackStep: {
      // attacking frames push the hero one step forward
      if (hero.isInRow(4) && hero.frame == 2 || hero.isInRow(2) && hero.frame == 1 || hero.isInRow(3) && hero.frame == 1) {
        switch (hero.getDirection()) {
        case 0:
          if (tryStep(hero, 0) == 0) {
            int oldX = viewX;
            int oldY = viewY;
            scrollUp(hero.speed);
            hero.posX += oldX - viewX;
            hero.posY -= oldY - viewY;
          }
          break attackStep;
        case 1:
          if (tryStep(hero, 1) == 0) {
            int oldX = viewX;
            int oldY = viewY;
            scrollDown(hero.speed);
            hero.posX += oldX - viewX;
            hero.posY += viewY - oldY;
            break attackStep;
          }
          break;
        case 2:
          break;
        case 3:
          if (tryStep(hero, 3) == 0) {
            int oldX = viewX;
            int oldY = viewY;
            scrollRight(hero.speed);
            hero.posX += viewX - oldX;
            hero.posY += oldY - viewY;
          }
          break attackStep;
        default:
          break attackStep;
        }
        if (tryStep(hero, 2) == 0) {
          int oldX = viewX;
          int oldY = viewY;
          scrollLeft(hero.speed);
          hero.posX -= oldX - viewX;
          hero.posY += oldY - viewY;
        }
      }
    }
    // standing still slowly regenerates hp and mp
    if (hero.isInRow(0)) {
      idleTicks++;
      if (idleTicks >= 50 && idleTicks % 20 == 0) {
        showHpGain = true;
        instance.hero.hp += regenAmount;
        if (instance.hero.hp >= instance.hero.maxHp) {
          showHpGain = false;
          instance.hero.hp = instance.hero.maxHp;
        }
        showMpGain = true;
        instance.hero.mp += regenAmount / 2;
        if (instance.hero.mp >= instance.hero.maxMp) {
          showMpGain = false;
          instance.hero.mp = instance.hero.maxMp;
        }
      } else if (idleTicks % 8 == 0) {
        showHpGain = false;
        showMpGain = false;
      }
    } else {
      showHpGain = false;
      showMpGain = false;
      idleTicks = 0;
    }
    updateCooldowns();
    updateDrops();
    // After a landed hit, the hero's animation pauses until hitTimer has run down to 2 or less.
    if (!hitFlag) {
      hero.advanceFrame();
    } else {
      if (hitTimer > 0) {
        hitTimer--;
      }
      if (hitTimer <= 2) {
        hitFlag = false;
      }
    }
    hero.tick();
    int actorCount = actors.size();
    for (int i = 0; i < actorCount; i++) {
      ((Actor) actors.elementAt(i)).updateAi();
    }
    int monsterCount = monsters.size();
    for (int i = 0; i < monsterCount; i++) {
      Monster mb = (Monster) monsters.elementAt(i);
      // Inactive monsters are removed unless their unit type is persistent.
      if (!mb.unitType.persistent && !mb.active) {
        monsters.removeElementAt(i);
        monsterCount--;
        i--;
      } else {
        mb.updateMonster();
      }
    }
    if (!extraTargets.isEmpty()) {
      int extraCount = extraTargets.size();
      for (int i = 0; i < extraCount; i++) {
        Target t = (Target) extraTargets.elementAt(i);
        t.advanceFrame();
        if (t.loopCount == 0) {
          extraTargets.removeElementAt(i);
          i--;
          extraCount = extraTargets.size();
        }
      }
    }
    // Battle effects are updated only when either effect list has entries.
    if (mergeBattleEffects(battleEffects, sortedEffects).size() != 0) {
      moveEffects.updateEffects();
    }
    pendingTrigger = null;
    Object tmp = null;
    // With nothing queued, the search order is the entry script (0, 0), then automatic scripts,
    // then a marker the hero stands in while facing, and then an actor he faces.
    if (pendingScript == null && currentNode == null) {
      pendingScript = findScript(0, 0);
      if (pendingScript == null) {
        pendingScript = findAutoScript();
      }
      if (pendingScript == null) {
        int markerCount = markers.size();
        for (int i = 0; i < markerCount; i++) {
          MapMarker marker = (MapMarker) markers.elementAt(i);
          if (overlapsMarker(hero, marker)) {
            pendingTrigger = findScript(1, marker.scriptId);
            break;
          }
        }
        if (pendingTrigger == null) {
          int npcCount = actors.size();
          for (int i = 0; i < npcCount; i++) {
            Target npc = (Actor) actors.elementAt(i);
            if (isFacingNextTo(hero, npc) && npc.visible) {
              pendingTrigger = findScript(0, npc.id);
              break;
            }
          }
        }
      }
    }
    // A trigger whose element 3 is 0 starts at once; any other value waits for confirm and shows
    // the centered hint.
    if (pendingTrigger != null && pendingScript == null) {
      if (Integer.parseInt(pendingTrigger.elementAt(3).toString()) == 0) {
        pendingScript = pendingTrigger;
      } else {
        waitingKey = true;
        centerHint = true;
      }
    }
    if (pendingTrigger == null) {
      waitingKey = false;
    }
  }

  public void updateCooldowns() {
    // Lowers each slotted skill's cooldown by one per tick, stopping at 0.
    for (int i = 0; i < hero.skillSlots.length; i++) {
      if (hero.skillSlots[i] != -1) {
        BattleEffect b = Hero.skillStates[hero.skillSlots[i]];
        if ((b != null) && (b.cooldown > 0)) {
          b.cooldown -= 1;
        }
      }
    }
  }

  /** Scripts that start by themselves: death, countdown end, item and kill conditions */
  public Vector findAutoScript() {
    Object match = null;

    // On death, script (2, 0) runs if present; otherwise purchase code 8 is offered, once.
    if (hero.hp <= 0 && hero.isFinished() && hero.isInRow(7)) {
      Vector check = findScript(2, 0);
      if ((check == null) && (Purchase.currentCode != 8)) {
        Purchase.start(8);
      }
      return check;
    }
    // The countdown reaching 0 hides it and selects script (2, 3).
    if ((showNumber) && (numberValue == 0)) {
      showNumber = false;
      return findScript(2, 3);
    }

    Vector itemScript = findScript(2, 1);
    if (itemScript != null) {
      // Element 3 of the item script is {kind, id, count}, passed to hasItem.
      int[] check = (int[]) itemScript.elementAt(3);
      if (hero.hasItem(check[0], check[1], check[2])) {
        return itemScript;
      }
    }
    Object tmp = null;

    Vector killScript = findScript(2, 2);
    if (killScript != null) {
      // Element 3 of the kill script holds the monster type at index 1 and the required count at
      // index 2.
      int[] killCheck = (int[]) killScript.elementAt(3);
      for (int k = 0; k < killRecords.length; k++) {
        if ((killRecords[k][0] == killCheck[1]) && (killRecords[k][1] >= killCheck[2])) {
          return killScript;
        }
      }
      Object tmp2 = null;
    }

    return null;
  }

  /**
   * Returns the first script whose header has this trigger type and trigger id. In use, type 0
   * means talk to actor triggerId (0 also meaning on entry), type 1 means marker script triggerId,
   * and type 2 means automatic conditions.
   */
  public Vector findScript(int triggerType, int triggerId)
  {
    int count = scriptTable.size();
    for (int i = 0; i < count; i++) {
      Vector trigger = (Vector) scriptTable.elementAt(i);
      if ((Integer.parseInt(trigger.elementAt(0).toString()) == triggerType) && (Integer.parseInt(trigger.elementAt(1).toString()) == triggerId))
      {
        return trigger;
      }
    }

    return null;
  }

  /** Whether b is next to a and a faces it */
  public boolean isFacingNextTo(Target a, Target b)
  {
    int px = a.posX;
    int py = a.posY;
    Region pr = animationCache.getFrame(a.spriteId, a.spriteType).getRegion(a.action, a.frame);

    int mx = b.posX;
    int my = b.posY;
    Region mr = animationCache.getFrame(b.spriteId, b.spriteType).getRegion(b.action, b.frame);

    // b must touch a's box widened by 15 pixels sideways or lengthened by 15 pixels vertically.
    // The direction to b then comes from the larger axis, ties going vertical; e.g. dx 10 and dy
    // -10 gives 0 (up).
    if ((!Collision.intersects(px + pr.x - 15, py + pr.y, pr.width + 30, pr.height, mx + mr.x, my + mr.y, mr.width, mr.height)) && (!Collision.intersects(px + pr.x, py + pr.y - 15, pr.width, pr.height + 30, mx + mr.x, my + mr.y, mr.width, mr.height)))
      return false;
    int dir = 0;
    int dx = b.posX - a.posX;
    int dy = b.posY - a.posY;
    if (Math.abs(dy) < Math.abs(dx)) {
      if (dx > 0)
        dir = 3;
      else
        dir = 2;
    } else if (dy > 0)
      dir = 1;
    else {
      dir = 0;
    }

    if (a.getDirection() != dir) return false;
    return true;
  }

  public boolean overlapsMarker(Target a, MapMarker b)
  {
    int px = a.posX;
    int py = a.posY;
    Region pr = animationCache.getFrame(a.spriteId, a.spriteType).getRegion(a.action, a.frame);

    // Marker kind 4 fires in any facing; kinds 0 to 3 need that facing.
    if ((Collision.intersects(px + pr.x, py + pr.y, pr.width, pr.height, b.x, b.y, b.width, b.height)) && ((b.kind == a.getDirection()) || (b.kind == 4)))
      return true;
    return false;
  }

  public void destroy()
  {
    // Drops this scene's references and the shared instance; the static images, gold and gameState
    // are kept.
    actors = null;
    monsters = null;
    effectTargets = null;
    sortedEffects = null;
    battleEffects = null;
    pendingEffects = null;
    effects = null;
    rewards = null;
    flagStates = null;
    extraTargets = null;
    tileMap = null;
    animationCache.release();
    killRecords = null;
    sceneLoader = null;
    markers = null;
    scriptTable = null;
    pendingScript = null;
    pendingTrigger = null;
    collected = null;
    flagList = null;
    motionAnim = null;
    fountHintAnim = null;
    fightUiAnim = null;
    appearAnim = null;
    shineAnim = null;
    boxAnim = null;
    behitAnim = null;
    fadongAnim = null;
    mbehitAnim = null;
    upAnim = null;
    sshAnim = null;
    bloodImage = null;
    delayImage = null;
    hurtNumImage = null;
    hurtEngImage = null;
    uiImage = null;
    shadowAnim = null;
    portraitImage = null;
    mapBuffer = null;
    instance = null;
  }

  public void reset()
  {
  }
}
