/*
 * Runs the whole game on a canvas. A thread started in the constructor loads the fonts, then loops
 * about every 83 ms, and each paint dispatches on screenState to boot loading, splash, menus,
 * level loading, gameplay, pause, results, scrolling text or link pages. Gameplay shares static
 * state: 70 pooled entity objects and 30 effect objects, entity records packed in entityInfo, a
 * 2-bit collision map, a wrapping back buffer redrawn in strips, and a byte-code cutscene
 * interpreter. Data comes from indexed pack files through openResource, then readResource, then
 * closeResource, in that order. Keys are turned into bit masks and edge-detected once per frame,
 * and settings persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * The canvas set by the constructor; the static game loop repaints and services repaints through
   * it.
   */
  private static GameCanvas instance;
  public static Random random = new Random();
  public static Display display;
  /**
   * Current screen, dispatched by renderScreen: 1 splash, 2 boot loading, 4 start prompt, 5 menus,
   * 6 level loading, 8 gameplay, 9 pause, 10 and 14 scrolling text, 15 results, 16 link pages.
   * Setting it to 0 ends gameLoop and the application.
   */
  public static int screenState;
  /**
   * Per-screen frame counter. setScreen and setMenu reset it, and screens use it to draw a static
   * backdrop only on the first frame, to blink prompts, or to reveal result lines in stages.
   */
  public static int frameTimer;
  /**
   * Counts updateObjects calls; gameLoop sets it to 0 once before the first frame.
   */
  public static int cycleCount;
  /**
   * Set by pause and hideNotify. While true, paint returns at once and gameLoop spins without
   * repainting.
   */
  public static boolean repaintPaused;
  /**
   * Guards paint against running again while a previous paint is still rendering.
   */
  public static boolean painting;
  /**
   * Index 1 is the font used for titles and selected items, index 0 the smaller body font; both
   * come from the "/d1" pack.
   */
  public static SpriteSet[] fontSets = new SpriteSet[2];
  /**
   * 41 sprite sets indexed like the 4-byte records of entityRefs. Index 40 holds the HUD, arrow
   * and soft key frames, 36 is used for the particle head and 8 for level decorations.
   */
  public static SpriteSet[] libSprites;
  // key sequence that toggles the level unlock cheat on the main menu
  public static final int[] cheatKeys = {2, 8, 128, 512};
  /**
   * Position reached in cheatKeys; any other key on the main menu sets it back to 0.
   */
  public static int cheatIndex;
  public static boolean cheatOn;
  /**
   * Number of levels the level menu lets the player reach; saved as byte 3 of the settings record.
   */
  public static int levelsOpen = 1;
  /**
   * Level that the Continue entry loads; saved as byte 4 of the settings record.
   */
  public static int continueLevel;
  /**
   * Graphics of the paint in progress. renderScreen sets it and clears it to null afterwards, so
   * every drawing helper may only run inside a paint.
   */
  public static Graphics graphics;
  /**
   * Pool of 70 objects for level entities. An object is live when slot is not -1; slot holds the
   * entity number, or 10000 for objects not tied to an entity record.
   */
  public static GameObject[] objectPool;
  /**
   * Stack of free objectPool indices. Entries from poolFreeCount upward are free, so allocation
   * takes poolFreeList[poolFreeCount] and increments the count, and release decrements it and
   * writes the index back.
   */
  public static int[] poolFreeList = new int[70];
  public static int poolFreeCount = 0;
  /**
   * Pool of 30 short-lived objects. A free object has slot -1; a live one has slot equal to its
   * own index and flag 0x80000 set.
   */
  public static GameObject[] effectPool;
  /**
   * Actors addressed by id in cutscene opcodes; endScript clears all 30.
   */
  public static GameObject[] scriptObjects;
  /**
   * Up to 20 objects kept in insertion order; removal shifts the tail down.
   */
  public static GameObject[] sceneObjects;
  public static int sceneObjectCount;
  /**
   * Up to 10 objects that updateCameraAndRender updates after the camera has moved each frame.
   */
  public static GameObject[] cameraObjects;
  public static int cameraObjectCount;
  /**
   * Static decoration draws, three ints per entry: packed word, x, y. The packed word holds the
   * animation frame in bits 0-7, a near-view flag 0x100, a flip flag 0x200 and the sprite set
   * index from bit 10.
   */
  public static int[] renderEntries;
  public static int renderCount;
  /**
   * Scratch object used to test decoration positions against the view and to draw decorations into
   * the back buffer.
   */
  public static GameObject decorationObject;
  /**
   * Spawn state per entity: -1 not spawned, a pool index while spawned, -9999 removed for good.
   */
  public static int[] objectSlots = new int[512];
  public static int entityCount = 0;
  /**
   * Depth-sorted draw list rebuilt every gameplay frame from live pool and effect objects.
   */
  public static GameObject[] visibleObjects;
  public static int visibleCount = 0;
  /**
   * Raw entity records of the current level, from the "/l0b" pack.
   */
  public static byte[] levelData;
  /**
   * Initial x and y of each entity, two shorts per entity.
   */
  public static short[] entityPositions;
  /**
   * Packed per-entity records written by saveEntity. The code reads offset 0 for checkSpawn, 1 for
   * the sprite, 2 and 3 for the position, 4 for flags and 9 for the key findObject matches.
   */
  public static int[] entityInfo;
  /**
   * Start offset of each entity's record in entityInfo, with one extra entry marking the end of
   * the last record.
   */
  public static short[] entityIndex;
  /**
   * Scratch object loadEntities uses to place an entity and serialize it into entityInfo.
   */
  public static GameObject tempObject;
  public static int infoIndex;
  /**
   * Map size in 8-pixel tiles.
   */
  public static int mapWidth;
  public static int mapHeight;
  public static short[] mapTiles;
  /**
   * One byte per map cell: the low 7 bits pick a background tile, 127 meaning none, and the high
   * bit flips it.
   */
  public static byte[] backgroundData;
  public static short[] tileTypes;
  /**
   * Same layout as backgroundData, for the foreground tile layer.
   */
  public static byte[] foregroundData;
  /**
   * Collision map with a 2-bit value per cell, four cells per byte; getTileCell reads it and
   * setTileCell edits it.
   */
  public static byte[] tileAttrs;
  public static Image[] fgTiles;
  public static Image[] bgTiles;
  /**
   * Index of the loaded level, -1 when none is loaded.
   */
  public static int currentLevel;
  /**
   * Taken from the level header; picks the tile images, the music track and the horizontal camera
   * lead.
   */
  public static int tilesetId;
  /**
   * Level that the level loader loads next.
   */
  public static int selectedLevel;
  /**
   * One record per level: tileset id, sprite count, then that many sprite ids.
   */
  public static byte[] levelHeader;
  /**
   * Entity type table searched by loadEntities.
   */
  public static byte[] entitySprites;
  /**
   * Four bytes per library sprite: byte 0 is the "/s" pack number, or negative for sprites in the
   * "/s" pack loaded once at boot; byte 1 is the resource index inside that pack.
   */
  public static byte[] entityRefs;
  /**
   * Step counter of the boot loader and the level loader; each frame runs at most one step.
   */
  public static int loadStep;
  /**
   * Pre-rendered loading label that the level loader reveals behind its growing progress bar.
   */
  public static Image progressImage;
  public static Graphics progressGraphics;
  private static int[] gradientStart;
  private static int[] gradientEnd;
  /**
   * Two tip string ids per level, shown at the start and from step 40 of level loading; -1 asks
   * for a random tip.
   */
  public static final int[][] levelTipIds;
  public static final int[] randomTipIds;
  public static int tipId;
  /**
   * Undo log of collision edits as pairs of old value and cell number; 400 entries hold 200 edits.
   */
  public static int[] tileChangeLog;
  /**
   * Index of the last used tileChangeLog entry, -1 when empty.
   */
  public static int tileChangeCount;
  public static String levelTitle;
  /**
   * Set by hideNotify on the result screen so its backdrop is drawn again when the screen returns.
   */
  public static boolean titleRedraw;
  /**
   * When true the camera eases toward its target; when false it jumps to the target each frame.
   */
  public static boolean cameraFollow;
  /**
   * Target camera position in 8.8 fixed point. Camera values are the negated world coordinates of
   * the view's top-left corner, so they are 0 or negative.
   */
  public static int targetCameraX;
  public static int targetCameraY;
  /**
   * Screen offsets, in 8.8 fixed point, used when cameraMask bits 0x10 and 0x20 lock the camera to
   * the target.
   */
  public static int lockCameraX;
  public static int lockCameraY;
  /**
   * Area object that can lock or bound the camera and wall off its rectangle in the collision map.
   */
  public static GameObject focusObject;
  /**
   * Area object that makes the map repeat horizontally between scrollMinX and scrollMaxX.
   */
  public static GameObject scrollObject;
  /**
   * Bounds of the scroll area in tiles.
   */
  public static int scrollMinX;
  public static int scrollMinY;
  public static int scrollMaxX;
  public static int scrollMaxY;
  /**
   * Origin of the scroll area in 8.8 fixed point; a tile is 8 pixels, so a tile number shifted
   * left by 11 gives this unit.
   */
  public static int scrollOffsetX;
  public static int scrollOffsetY;
  /**
   * Set by updateCamera when the target stands still; updateCameraAndRender then keeps the camera
   * from moving horizontally.
   */
  public static boolean cameraHold;
  /**
   * Remaining shake frames; each frame shifts the camera by half a pixel per remaining frame,
   * alternating sign.
   */
  public static int shakeTicks;
  public static boolean shakeVertical;
  /**
   * Playfield clip set by setClipRect and used by drawBackgroundTile.
   */
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  /**
   * Camera position actually drawn, in the same negated 8.8 units as the target.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Animated actor that walks along the level loader's progress bar.
   */
  public static GameObject loadingActor;
  /**
   * Set to 256 by resetLevel.
   */
  public static int fadeAmount;
  /**
   * When loadProgressMax is nonzero, drawLoadBar draws a bar of loadProgress out of
   * loadProgressMax.
   */
  public static int loadProgressMax;
  public static int loadProgress;
  /**
   * Tile and pixel origin of the view when the back buffer was last updated; -1 forces
   * drawDirtyTiles to redraw the whole buffer.
   */
  public static int lastTileY;
  public static int lastTileX;
  public static int lastPixelY;
  public static int lastPixelX;
  /**
   * Back buffer of 136 by 144 pixels, that is 17 by 18 tiles. It wraps in both directions, so only
   * newly exposed strips need drawing.
   */
  public static Image backBuffer;
  public static Graphics backBufferGraphics;
  /**
   * Requests a full back buffer redraw on the next drawDirtyTiles call.
   */
  public static boolean redrawPending;
  /**
   * When set, tile redraws clear the area to black and skip the background layer.
   */
  public static boolean fastDraw;
  /**
   * Cutscene byte code of the current level, from the "/l0b" pack.
   */
  public static byte[] scriptData;
  public static boolean scriptRunning;
  /**
   * Set to 0 for looping scripts and to 21 or 9 otherwise; setClipRect letterboxes the view only
   * while it is 0.
   */
  public static int transitionDelay;
  /**
   * Interpreter state: scriptBase is where the step's ops start, scriptJump where they end,
   * scriptEnd where the skip key jumps to, scriptPc the next op and scriptPause the frames left to
   * wait.
   */
  public static int scriptStep;
  public static int scriptBase;
  public static int scriptEnd;
  public static int scriptJump;
  public static int scriptPc;
  public static int scriptCounter;
  public static int scriptPause;
  /**
   * Looping scripts restart from scriptBase at their end and cannot be skipped.
   */
  public static boolean scriptLoop;
  /**
   * Script camera in 8.8 fixed point, moving toward scriptCamDeltaX and scriptCamDeltaY over
   * scriptCamFrames frames.
   */
  public static int scriptCamX;
  public static int scriptCamY;
  public static int scriptCamDeltaX;
  public static int scriptCamDeltaY;
  public static int scriptCamFrames;
  /**
   * Script panel: hudTarget is the requested bottom band height in pixels and hudOffset the
   * current height in 32-pixel steps.
   */
  public static int hudTarget;
  public static int hudOffset;
  public static boolean hudShow;
  public static boolean hudAnimating;
  /**
   * Script waiting to start and its frame delay; both -1 when none waits.
   */
  public static int pendingScript;
  public static int pendingScriptDelay;
  /**
   * Index into menuTable of the shown menu, -1 before any menu.
   */
  public static int menuId;
  public static int menuSelection;
  /**
   * Row of menuTable: item 0 is the title string, the last two are the left and right soft key
   * actions, and the items between are the entries, selectable as indices 1 to length-3.
   */
  public static byte[] menuItems;
  private static byte[][] menuTable;
  public static boolean musicOn;
  public static boolean vibrateOn;
  /**
   * Mode picked on menu 7, from 0 to 2.
   */
  public static int modeChoice;
  /**
   * Number of collectible entities in the level, counted by loadEntities and used by getRank.
   */
  public static int pointsTotal;
  /**
   * Selection of menu 0 or 3, kept while a submenu is open and restored when returning.
   */
  public static int savedSelection;
  public static int textLineCount;
  /**
   * Y of the first text line; it drops 2 pixels per frame.
   */
  public static int textScrollY;
  private static Image spImage;
  private static Image cpImage;
  private static Image logoImage;
  private static int introCounter;
  /**
   * keysNow is the mask held now, keysPrev the mask at the previous frame, keysPressed the newly
   * pressed bits this frame, keysReleased the keys let go before a frame saw them.
   */
  public static int keysPrev;
  public static int keysPressed;
  public static int keysNow;
  public static int keysReleased;
  private static Player player;
  /**
   * Music and sound resources; tracks below 7 are played as MIDI, the rest as WAV.
   */
  public static byte[][] soundData;
  public static int currentTrack;
  /**
   * Set only when pauseTrack stops the music, so resumeTrack restarts only music it stopped.
   */
  private static boolean musicPausedByHide;
  private static String[] strings;
  /**
   * Glyph positions of '0' and 'A' in the font alphabet, so digits and capitals map to glyphs by
   * offset.
   */
  public static final int digitBase;
  public static final int letterBase;
  /**
   * Scratch glyph list for one drawn text range, so a range may hold at most 75 characters.
   */
  public static short[] textGlyphs;
  /**
   * Extra advance per glyph for font sets 0 and 1.
   */
  public static final int[] charSpacing;
  /**
   * Width in pixels of the last text range drawn.
   */
  public static int textWidth;
  /**
   * Line bounds filled by wrapText: line n covers characters lineBreaks[n]+1 up to
   * lineBreaks[n+1].
   */
  private static short[] lineBreaks;
  /**
   * Page of wrapped text drawn by drawWrappedText, counted from 1.
   */
  private static int textPage;
  public static String resourceName;
  public static int resourceCount;
  /**
   * Index of the next unread entry while a pack is streamed.
   */
  public static int resourceReadPos;
  /**
   * Offsets from the pack header; there is one more offset than readable entries.
   */
  public static int[] resourceOffsets;
  /**
   * Entries of a preloaded pack; null while streaming.
   */
  public static byte[][] resourceBlobs;
  public static InputStream resourceStream;
  /**
   * Set once the link pages have been opened; until then the link entry of the main menu blinks an
   * icon.
   */
  public static boolean linksSeen;
  public static Image[] linkImages;
  /**
   * Link page shown, 0 to 3; pages 0-2 are single links and page 3 lists store links.
   */
  public static int menuPage;
  public static int urlActive;
  /**
   * Listed store links plus one, the exclusive upper bound of linkSelection.
   */
  public static int linkCount;
  public static int blinkTick;
  public static String[] appUrls;
  public static int linkSelection;
  public static String[] storeUrls;
  /**
   * Maps a listed row to its menuTable[14] entry index.
   */
  public static int[] linkIndexMap;
  public static int[] linkTextIds;
  public static int[] pageTitleIds;
  /**
   * 1 marks a link page as disabled; pages 0-2 when their URL is "DEL", page 3 when no store URL
   * is usable.
   */
  public static int[] urlDisabled;
  public static boolean urlsAvailable;
  private static int[] gradientColorA;
  private static int[] gradientColorB;
  private static int gradientBandHeight;
  private static int gradientBandCount;

  static {
    // Both pools are filled once here and reused; a slot of -1 marks every object free.
    objectPool = new GameObject[70];
    for (int i = 0; i < 70; i++) {
      objectPool[i] = new GameObject();
      objectPool[i].slot = -1;
    }
    effectPool = new GameObject[30];
    for (int i = 0; i < 30; i++) {
      effectPool[i] = new GameObject();
      effectPool[i].slot = -1;
    }
    scriptObjects = new GameObject[30];
    sceneObjects = new GameObject[20];
    cameraObjects = new GameObject[10];
    entityPositions = new short[1024];
    entityIndex = new short[512];
    tempObject = new GameObject();
    infoIndex = 0;
    // Center and edge colors of the level loader's background gradient.
    gradientStart = new int[]{69, 214, 174};
    gradientEnd = new int[]{0, 1, 21};
    levelTipIds = new int[][]{{63, 53}, {-1, -1}, {55, 65}, {56, 62}, {57, 58}, {-1, -1}, {59, -1}, {60, -1}};
    randomTipIds = new int[]{54, 61, 62, 64};
    cameraFollow = true;
    lockCameraX = 0;
    lockCameraY = 0;
    cameraHold = false;
    fadeAmount = 0;
    loadProgressMax = 0;
    loadProgress = 0;
    // Created once; every level redraws into it.
    backBuffer = Image.createImage(136, 144);
    backBufferGraphics = backBuffer.getGraphics();
    redrawPending = false;
    fastDraw = false;
    hudTarget = 0;
    hudOffset = 0;
    hudShow = false;
    hudAnimating = false;
    menuId = -1;
    // Each row: title string, entries, then the left and right soft key actions, with 50 meaning
    // no action.
    menuTable = new byte[][]{{50, 1, 16, 86, 2, 4, 5, 6, 50, 43}, {50, 7, 8, 9, 10, 11, 12, 13, 14, 42, 43},
        {2, 18, 20, 42, 44}, {50, 23, 2, 4, 24, 25, 6, 42, 43}, {50, 26, 28, 27}, {35, 36, 37, 50, 43},
        {50, 29, 31, 30}, {50, 39, 40, 41, 42, 43}, {50, 50, 43}, {50, 71, 50, 43}, {50, 72, 73, 75, 74},
        {71, 68, 70, 69}, {50, 32, 34, 33}, {50, 66, 42, 50}, {50, 94, 90, 92, 93, 42, 43}};
    musicOn = true;
    vibrateOn = true;
    modeChoice = 1;
    savedSelection = 1;
    textLineCount = 0;
    textScrollY = 0;
    spImage = null;
    cpImage = null;
    logoImage = null;
    introCounter = 0;
    musicPausedByHide = false;
    // Both offsets come from the same alphabet drawTextRange searches, so they stay in step with
    // it: digits start at 26 and capitals at 0.
    digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
        .indexOf('0');
    letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
        .indexOf('A');
    textGlyphs = new short[75];
    // Glyphs of font set 0 overlap by one pixel; font set 1 adds nothing.
    charSpacing = new int[]{-1, 0};
    lineBreaks = new short[100];
    textPage = 1;
    linkImages = null;
    menuPage = 0;
    urlActive = 0;
    linkCount = 0;
    blinkTick = 0;
    appUrls = null;
    linkSelection = 1;
    storeUrls = null;
    linkIndexMap = null;
    linkTextIds = new int[]{91, 97, 98};
    pageTitleIds = new int[]{87, 88, 89};
    urlDisabled = new int[]{0, 0, 0, 0};
    urlsAvailable = true;
    gradientColorA = new int[]{0, 1, 250};
    gradientColorB = new int[]{0, 0, 1};
    gradientBandHeight = 2;
    // 75 pixels from the centre to each edge, in bands of 2 pixels, gives 37 bands.
    gradientBandCount = 75 / gradientBandHeight;
  }

  /**
   * Takes the whole screen, becomes the shown display and starts the thread that runs run(), so
   * loading begins as soon as the object exists.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    instance = this;
    Display.getDisplay(GloftRRRA.instance).setCurrent(this);
    display = Display.getDisplay(GloftRRRA.instance);
    (new Thread(this)).start();
  }

  /**
   * Called to bring the canvas back after pause(); it shows the canvas again only if it was
   * paused, then asks for a repaint.
   */
  public final void resume() {
    if (repaintPaused) {
      repaintPaused = false;
      Display.getDisplay(GloftRRRA.instance).setCurrent(this);
    }
    repaint();
  }

  /**
   * Fonts load before the first paint because every loading frame draws text; screen 2 then loads
   * the rest one step per frame inside the loop.
   */
  public final void run() {
    Thread.yield();
    loadFonts();
    setScreen(2);
    gameLoop();
  }

  /**
   * All per-frame work, logic included, runs inside paint through renderScreen.
   */
  public final void paint(Graphics g) {
    if (repaintPaused || painting) {
      return;
    }
    painting = true;
    renderScreen(g);
    painting = false;
  }

  public static void pause() {
    repaintPaused = true;
  }

  public static void shutdown() {
    stopTrack();
    Display.getDisplay(GloftRRRA.instance).setCurrent(null);
  }

  /**
   * Each iteration is one frame: serviceRepaints blocks until paint has run, so logic and drawing
   * finish before the wait. An 83 ms frame is about 12 frames per second. Leaving the loop saves
   * settings and destroys the application.
   */
  private static void gameLoop() {
    cycleCount = 0;
    while (screenState != 0) {
      Thread.yield();
      if (repaintPaused) {
        continue;
      }
      long start = System.currentTimeMillis();
      instance.repaint();
      instance.serviceRepaints();
      // frame pacing, also stops waiting if the clock goes backwards
      while (System.currentTimeMillis() - start < 83L
          && System.currentTimeMillis() >= start) {
        Thread.yield();
      }
    }
    syncSettings(true);
    GloftRRRA.instance.destroyApp(true);
  }

  /**
   * vibrateOn is the menu toggle, saved as byte 1 of the settings record.
   */
  public static void vibrate(int duration) {
    if (vibrateOn) {
      display.vibrate(duration);
    }
  }

  /**
   * Clears keys so nothing stays held while hidden. During gameplay without a script it opens the
   * pause menu (menu 3, screen 9); the fall-through then selects the first pause entry, which is
   * also done when already paused.
   */
  public final void hideNotify() {
    clearKeys();
    repaintPaused = true;
    if (screenState == 15) {
      titleRedraw = true;
    } else {
      frameTimer = 0;
    }
    pauseTrack();
    switch (screenState) {
      case 8:
        pauseTrack();
        if (scriptRunning) {
          return;
        }
        setMenu(3, 1);
        setScreen(9);
        // fall through
      case 9:
        menuSelection = 1;
        break;
      default:
        break;
    }
  }

  /**
   * Forces a HUD redraw because the screen content may have been lost, and restarts music only on
   * screens that play it.
   */
  public final void showNotify() {
    repaintPaused = false;
    GameObject.redrawHud = true;
    if ((screenState == 5
        || screenState == 8
        || screenState == 4
        || screenState == 10
        || screenState == 14)
        && musicOn) {
      resumeTrack();
    }
  }

  /**
   * Loads both font sets from "/d1", calls clearFrame on every frame of each and then drops their
   * cache tables. It then reads the link URLs from the application properties. Any failure is
   * swallowed.
   */
  private static void loadFonts() {
    try {
      openResource("/d1", true);
      fontSets[1] = new SpriteSet();
      fontSets[1].load(readResource(1, false), 0);
      fontSets[0] = new SpriteSet();
      fontSets[0].load(readResource(0, false), 0);
      for (int j = 0; j < fontSets[1].frameCount; j++) {
        fontSets[1].clearFrame(j, 0, -1, -1);
      }
      fontSets[1].cache = null;
      fontSets[1].frameTable = null;
      fontSets[1].moduleCache = null;
      for (int k = 0; k < fontSets[0].frameCount; k++) {
        fontSets[0].clearFrame(k, 0, -1, -1);
      }
      fontSets[0].cache = null;
      fontSets[0].frameTable = null;
      fontSets[0].moduleCache = null;
      closeResource();
      loadAppUrls();
    } catch (Exception exception) {
    }
  }

  /**
   * Boot loading, one step per frame: 0 reads settings, the logo, the level header, entity tables
   * and strings; 1 loads sound; 2 loads the boot sprite sets; 5 allocates render buffers; 6 resets
   * level state; 8 loads menu images; 20 opens the splash. Other steps only move the progress bar.
   */
  private static void runLoadingStep() {
    graphics.setClip(0, 0, 128, 150);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 150);
    if (loadStep == 0) {
      try {
        logoImage = Image.createImage("/g");
      } catch (Exception exception) {
      }
      syncSettings(false);
      openResource("/d2", true);
      levelHeader = readResource(0, false);
      entitySprites = readResource(1, false);
      entityRefs = readResource(2, false);
      loadStrings(readResource(3, false));
      closeResource();
    } else if (loadStep == 1) {
      loadSoundData();
    } else if (loadStep == 2) {
      SpriteSet.setPoolSize(1, 0);
      libSprites = new SpriteSet[41];
      openResource("/s", true);
      int i = 0;
      int j = 0;
      while (i < 41) {
        // Only sprites with a negative pack byte live in "/s" and stay loaded; removeResource
        // drops the preloaded copy once the sprite set holds the data. The rest load per level in
        // drawLevelLoader.
        if (entityRefs[j] < 0) {
          libSprites[i] = new SpriteSet();
          libSprites[i].load(readResource(entityRefs[j + 1], false), 0);
          libSprites[i].loadMode = 1;
          libSprites[i].prepare();
          removeResource(entityRefs[j + 1]);
        }
        i++;
        j += 4;
      }
      loadingActor = new GameObject();
      loadingActor.spriteSet = libSprites[40];
      SpriteSet.setPoolSize(1, 50);
      closeResource();
    } else if (loadStep == 5) {
      renderEntries = new int[900];
      visibleObjects = new GameObject[70];
      tileChangeLog = new int[400];
      tileChangeCount = -1;
    } else if (loadStep == 6) {
      currentLevel = -1;
      resetLevel();
    } else if (loadStep != 7) {
      if (loadStep == 8) {
        try {
          spImage = Image.createImage("/sp");
          cpImage = Image.createImage("/cp");
        } catch (Exception exception) {
        }
      } else if (loadStep == 20) {
        setScreen(1);
        introCounter = 0;
      }
    }
    loadStep++;
    try {
      if (logoImage == null) {
        logoImage = Image.createImage("/g");
      }
      graphics.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.VCENTER);
    } catch (Exception exception) {
    }
    // After loadStep is incremented, step 10 gives 128*10/20 = 64 pixels, so the bar fills at step
    // 21.
    int barWidth = 128 * (loadStep - 1) / 20;
    graphics.setColor(0xff7402);
    graphics.fillRect(1, 142, barWidth, 1);
  }

  /**
   * Screens 6, 2 and 16 restart the step loaders and the death count; entering level loading also
   * stops play and music. Screens 5 and 16 unload level data. Entering gameplay clears keys so a
   * menu key press does not carry into play.
   */
  public static void setScreen(int screen) {
    if (screen == 6 || screen == 2 || screen == 16) {
      if (screen == 6) {
        GameObject.playing = false;
        GameObject.releaseAll();
        menuSelection = 1;
        stopTrack();
      }
      if (spImage != null) {
        spImage = null;
      }
      if (cpImage != null) {
        cpImage = null;
      }
      loadStep = 0;
      frameTimer = 0;
      GameObject.deaths = 0;
    }
    if (screen == 5) {
      unloadLevel();
    }
    if (screen == 8) {
      frameTimer = 0;
      clearKeys();
      menuSelection = 1;
      GameObject.redrawHud = true;
    }
    if (screen == 16) {
      unloadLevel();
    }
    screenState = screen;
    savedSelection = 1;
  }

  private static void renderScreen(Graphics g) {
    // keys that went down since the previous frame
    keysPressed = ~keysPrev & keysNow;
    keysPrev = keysNow;
    graphics = g;
    graphics.setClip(0, 0, 128, 150);
    switch (screenState) {
      case 1:
        drawSplashScreen();
        break;
      case 2:
        runLoadingStep();
        break;
      case 4:
        drawStartScreen();
        break;
      case 5:
        drawMenuScreen();
        break;
      case 6:
        drawLevelLoader();
        break;
      case 8:
        updateGameplay();
        break;
      case 9:
        drawPauseMenu();
        break;
      case 10:
      case 14:
        drawTextMenu();
        break;
      case 15:
        drawResultScreen();
        break;
      case 16:
        loadLinkMenuImages();
        break;
      default:
        break;
    }
    // A key pressed and released between frames stays in keysNow for this one frame so it still
    // counts as pressed, then is cleared here.
    if (keysReleased != 0) {
      keysNow = 0;
    }
    keysReleased = 0;
    graphics = null;
  }

  /**
   * For example finishing level 2 makes levelsOpen at least 4, sets continueLevel and
   * selectedLevel to 3, saves, and shows the result screen. Finishing level 7 or later saves
   * nothing.
   */
  public static void completeLevel() {
    if (currentLevel < 7) {
      // Beating level n unlocks up to n+2 in the count of open levels and records n+1 as the level
      // to continue from. Only levels before 7 save progress.
      if (levelsOpen < currentLevel + 2) {
        levelsOpen = currentLevel + 2;
      }
      continueLevel = currentLevel + 1;
      syncSettings(true);
    }
    selectedLevel = currentLevel + 1;
    setScreen(15);
    frameTimer = 0;
  }

  /**
   * Finds the first entity whose record at offset 9 matches typeId. A permanently removed match
   * returns null; otherwise the entity is bound to the next free pool slot and initialised.
   * Without a match it returns null and leaves the pool unchanged.
   */
  public static GameObject findObject(int typeId) {
    int i = poolFreeList[poolFreeCount];
    int j = 0;
    do {
      if (j >= entityCount) {
        break;
      }
      if (typeId == entityInfo[entityIndex[j] + 9]) {
        if (objectSlots[j] != -9999) {
          objectPool[i].setEntity(j);
          objectPool[i].slot = j;
          objectSlots[j] = i;
          poolFreeCount++;
          objectPool[i].init();
          break;
        } else {
          return null;
        }
      }
      j++;
    } while (true);
    if (j < entityCount) {
      return objectPool[i];
    } else {
      return null;
    }
  }

  /**
   * Takes the next free pool slot without linking an entity; slot is -1 while place runs and
   * callers set the final slot.
   */
  private static GameObject createObject(int type, int sprite, int x, int y, int[] params) {
    int i = poolFreeList[poolFreeCount];
    poolFreeCount++;
    System.arraycopy(params, 0, objectPool[i].params, 0, 11);
    objectPool[i].slot = -1;
    objectPool[i].place(type, sprite, x, y);
    return objectPool[i];
  }

  /**
   * Permanently removes an object: effect objects go to removeDynamicObject, pool objects return
   * their slot to the free stack and mark their entity -9999. An object not found in objectPool
   * changes nothing further.
   */
  public static void removeObject(GameObject object) {
    if (object == null) {
      return;
    }
    if ((object.flags & 0x80000) != 0) {
      removeDynamicObject(object);
      return;
    }
    if ((object.flags & 0x10000000) != 0) {
      // Flag 0x10000000 also marks the entity in GameObject.dirtyFlags.
      GameObject.dirtyFlags[object.slot] |= 1;
    }
    int i = 0;
    do {
      if (i >= 70) {
        break;
      }
      if (objectPool[i] == object) {
        break;
      }
      i++;
    } while (true);
    if (i != 70) {
      poolFreeCount--;
      poolFreeList[poolFreeCount] = i;
      if (object == GameObject.primary) {
        GameObject.primary = null;
      }
      // This marks the entity as permanently removed, so updateObjects and findObject never spawn
      // it again. saveEntity saves the object's current state back into the entity info.
      objectSlots[object.slot] = -9999;
      object.saveEntity(entityIndex[object.slot]);
      removeSceneObject(object);
      removeCameraObject(object);
    }
  }

  /**
   * Despawns an object that has gone out of range: its entity returns to -1 so updateObjects can
   * spawn it again, and saveEntity stores its state so the respawn resumes from it. The caller
   * must already have pushed its slot back on the free stack.
   */
  private static void releaseObject(GameObject object) {
    if (object == null) {
      return;
    }
    try {
      objectSlots[object.slot] = -1;
      object.saveEntity(entityIndex[object.slot]);
      removeSceneObject(object);
      removeCameraObject(object);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Frees an effect slot by setting slot to -1; objects without flag 0x80000 are ignored.
   */
  public static void removeDynamicObject(GameObject object) {
    if (object == null || (object.flags & 0x80000) == 0) {
      return;
    }
    if (object == GameObject.primary) {
      GameObject.primary = null;
    }
    object.slot = -1;
    removeSceneObject(object);
  }

  /**
   * Takes the first effect slot with slot -1, or returns null when all 30 are used. Params are
   * zeroed except params[1]; slot is -1 during place, then set to the object's own index.
   */
  public static GameObject createDynamicObject(int type, int sprite, int x, int y, int param) {
    int i = 0;
    do {
      if (i >= 30) {
        break;
      }
      if (effectPool[i].slot == -1) {
        break;
      }
      i++;
    } while (true);
    if (i == 30) {
      return null;
    }
    for (int k = 0; k < effectPool[i].params.length; k++) {
      effectPool[i].params[k] = 0;
    }

    effectPool[i].params[1] = param;
    effectPool[i].slot = -1;
    effectPool[i].place(type, sprite, x, y);
    effectPool[i].slot = i;
    effectPool[i].flags |= 0x80000;
    return effectPool[i];
  }

  /**
   * Returns the new index, or 0 without storing when all 20 places are full.
   */
  public static int addSceneObject(GameObject object) {
    if (sceneObjectCount == 20) {
      System.out.println("AddObject(AI objs) OVERFLOW !");
      return 0;
    }
    sceneObjects[sceneObjectCount] = object;
    sceneObjectCount++;
    return sceneObjectCount - 1;
  }

  /**
   * Removes only the first occurrence and shifts the rest down so order is kept.
   */
  public static void removeSceneObject(GameObject object) {
    for (int i = 0; i < sceneObjectCount; i++) {
      if (sceneObjects[i] == object) {
        for (int j = i; j < sceneObjectCount - 1; j++) {
          sceneObjects[j] = sceneObjects[j + 1];
        }
        sceneObjectCount--;
        return;
      }
    }
  }

  /**
   * Returns the new index, or 0 without storing when all 10 places are full.
   */
  public static int addCameraObject(GameObject object) {
    if (cameraObjectCount == 10) {
      System.out.println("AddObject(AI after cam objs) OVERFLOW !");
      return 0;
    }
    cameraObjects[cameraObjectCount] = object;
    cameraObjectCount++;
    return cameraObjectCount - 1;
  }

  public static void removeCameraObject(GameObject object) {
    for (int i = 0; i < cameraObjectCount; i++) {
      if (cameraObjects[i] == object) {
        for (int j = i; j < cameraObjectCount - 1; j++) {
          cameraObjects[j] = cameraObjects[j + 1];
        }
        cameraObjectCount--;
        return;
      }
    }
  }

  /**
   * Scans live pool objects for params[0] equal to type; used by script opcode 34 to bind a level
   * object as a script actor.
   */
  private static GameObject findObjectByType(int type) {
    int i = 0;
    do {
      if (i >= 70) {
        break;
      }
      if (objectPool[i].slot != -1) {
        if (objectPool[i].params[0] == type) {
          break;
        }
      }
      i++;
    } while (true);
    if (i < 70) {
      return objectPool[i];
    } else {
      return null;
    }
  }

  /**
   * For example frame 5, flipped, sprite 8 packs to 5 | 0x200 | 8 << 10 = 8709. The frame must fit
   * in 8 bits because bit 8 is the near-view flag.
   */
  public static void addRenderEntry(int x, int y, int sprite, int frame, boolean flipped) {
    renderEntries[renderCount * 3] = frame;
    if (flipped) {
      renderEntries[renderCount * 3] |= 0x200;
    }
    renderEntries[renderCount * 3] |= sprite << 10;
    renderEntries[renderCount * 3 + 1] = x;
    renderEntries[renderCount * 3 + 2] = y;
    renderCount++;
  }

  /**
   * Releases only per-level sprite sets (pack byte not negative); sets loaded at boot stay. All
   * map, tile and script data is dropped and currentLevel becomes -1.
   */
  private static void unloadLevel() {
    for (int i = 0; i < 41; i++) {
      if (entityRefs[i * 4] >= 0 && libSprites[i] != null) {
        libSprites[i].release();
        libSprites[i] = null;
      }
    }

    SpriteSet.setPoolSize(2, 0);
    mapTiles = null;
    backgroundData = null;
    fgTiles = null;
    bgTiles = null;
    tileTypes = null;
    foregroundData = null;
    tileAttrs = null;
    scriptData = null;
    levelData = null;
    currentLevel = -1;
    entityInfo = null;
  }

  /**
   * Clears per-level runtime state. Assets are unloaded only when a different level is selected,
   * so replaying the same level keeps them, and points survive when retrying.
   */
  private static void resetLevel() {
    cameraX = 0;
    cameraY = 0;
    targetCameraX = 0;
    targetCameraY = 0;
    fastDraw = false;
    loadProgressMax = 0;
    if (!GameObject.retrying) {
      GameObject.points = 0;
    }
    redrawPending = false;
    if (currentLevel != selectedLevel) {
      unloadLevel();
    }
    GameObject.releaseFocusAll();
    for (int i = 0; i < 70; i++) {
      objectPool[i].slot = -1;
    }

    for (int j = 0; j < 30; j++) {
      effectPool[j].slot = -1;
    }

    sceneObjectCount = 0;
    focusObject = null;
    scrollObject = null;
    renderCount = 0;
    decorationObject = null;
    entityInfo = null;
    entityCount = 0;
    setFullRedraw(false);
    fadeAmount = 256;
    lastTileX = -1;
    lastTileY = -1;
    lastPixelX = -1;
    lastPixelY = -1;
    shakeTicks = 0;
    pendingScript = -1;
    pendingScriptDelay = -1;
    if (libSprites[0] != null) {
      libSprites[0].palette = 0;
    }
    endScript();
  }

  /**
   * Replays the loaded level: flushTileChanges first undoes collision walls from the previous run,
   * then entities are rebuilt from levelData and the camera snaps to its target so play does not
   * start with a pan. Levels 4 and 5 open with script step 0 unless retrying.
   */
  public static void restartLevel() {
    resetLevel();
    flushTileChanges();
    loadEntities();
    lastTileY = -1;
    lastTileX = -1;
    GameObject.resetObjects();
    setScreen(8);
    updateCamera(true);
    cameraX = targetCameraX;
    cameraY = targetCameraY;
    lastTileX = -1;
    lastTileY = -1;
    if (!GameObject.retrying && (currentLevel == 4 || currentLevel == 5)) {
      startScript(0, false);
      transitionDelay = 9;
    }
  }

  private static void loadEntities() {
    for (int i = 0; i < 70; i++) {
      // Every pool slot starts free, in index order.
      poolFreeList[i] = i;
    }
    poolFreeCount = 0;
    pointsTotal = 0;
    infoIndex = 0;
    entityInfo = new int[6000];
    int pos = 0;
    if (levelData == null) {
      return;
    }
    int[] fields = new int[17];
    int[] params = new int[14];
    for (int i = 0; i < 512; i++) {
      objectSlots[i] = -1;
    }
    while (pos < levelData.length) {
      for (int i = 0; i < 17; i++) {
        fields[i] = 0;
      }
      // Each record is a field count followed by that many little-endian signed 16-bit values: id,
      // x, y, then up to 14 params. The fields array holds 17, so a count up to 17 fits.
      int count = levelData[pos++] & 0xff;
      for (int i = 0; i < count; i++) {
        fields[i] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
      }
      int id = fields[0];
      int x = fields[1];
      int y = fields[2];
      for (int i = 0; i < 14; i++) {
        params[i] = fields[i + 3];
      }
      // each entity type record is 4 bytes: id, 24-bit type and sprite
      int t;
      for (t = 0; t < 168 && id != (entitySprites[t] & 0xff); t += 4) {
      }
      if (t < 168) {
        // Type 65543 with params[1] 0 counts toward pointsTotal.
        int type = readInt(entitySprites, t) & 0xffffff;
        byte sprite = entitySprites[t + 3];
        if (type == 65543 && params[1] == 0) {
          pointsTotal++;
        }
        if (type == 65544) {
          // Only the first decoration record creates the object. Every decoration record, the first included,
          // also becomes a static render entry drawn into the back buffer with sprite 8.
          if (decorationObject == null) {
            decorationObject = createObject(type, sprite, x, y, params);
            decorationObject.slot = 10000;
          }
          addRenderEntry(x, y, 8, params[1], (params[2] & 1) != 0);
          continue;
        }
        // Types 196608 and 65540, and entities with params[2] bit 4 set, become pool objects that
        // stay alive (slot 10000); all other entities are streamed in and out by updateObjects.
        if (type != 196608 && type != 65540 && (params[2] & 4) == 0) {
          entityPositions[2 * entityCount] = (short) x;
          entityPositions[2 * entityCount + 1] = (short) y;
          System.arraycopy(params, 0, tempObject.params, 0, 11);
          tempObject.slot = entityCount;
          tempObject.place(type, sprite, x, y);
          entityInfo[infoIndex + 1] = sprite;
          entityIndex[entityCount] = (short) infoIndex;
          // saveEntity writes the entity info at infoIndex and returns the next free offset.
          // entityIndex[n] and entityIndex[n+1] therefore bound entity n's record, and
          // entityIndex[entityCount] ends up as the total used length.
          infoIndex = tempObject.saveEntity(infoIndex);
          entityIndex[entityCount + 1] = (short) infoIndex;
          entityCount++;
          continue;
        }
        // A record whose id is not in the type table creates nothing.
        createObject(type, sprite, x, y, params).slot = 10000;
      }
    }

    int[] trimmed = new int[entityIndex[entityCount]];
    System.arraycopy(entityInfo, 0, trimmed, 0, entityIndex[entityCount]);
    entityInfo = trimmed;
  }

  /**
   * Reads the map pack "/l0a0" followed by level+1: width at byte 0 and height at byte 2 of entry
   * 1, then the background, foreground and collision layers. Entries 0 and 2 are read and
   * discarded. The "/l0b" pack holds two entries per level, for example entities at 6 and script
   * at 7 for level 3.
   */
  private static void loadLevelMaps() {
    openResource("/l0a0" + (currentLevel + 1), false);
    readResource(0, false);
    byte[] sizes = readResource(1, false);
    readResource(2, false);
    backgroundData = readResource(3, false);
    foregroundData = readResource(4, false);
    tileAttrs = readResource(5, false);
    closeResource();
    mapWidth = readShort(sizes, 0);
    mapHeight = readShort(sizes, 2);
    openResource("/l0b", false);
    int i = currentLevel * 2;
    levelData = readResource(i, false);
    scriptData = readResource(i + 1, false);
    closeResource();
    cameraX = 0;
    cameraY = 0;
  }

  /**
   * Renders every module of the sprite set into its own image with the given palette; moduleSizes
   * holds two values per module, so there are length/2 images. Returns null if loading fails.
   */
  private static Image[] loadImageArray(String name, int palette) {
    Image[] images = null;
    try {
      openResource(name, true);
      SpriteSet tiles = new SpriteSet();
      tiles.load(readResource(0, false), 0);
      closeResource();
      images = new Image[tiles.moduleSizes.length / 2];
      tiles.palette = palette;
      for (int j = 0; j < tiles.moduleSizes.length / 2; j++) {
        images[j] = tiles.getImage(j);
      }

      tiles.release();
    } catch (Exception exception) {
    }
    return images;
  }

  /**
   * Level loading spread over frames: step 0 resets state, 10 loads maps, 11 loads level objects,
   * 22 loads sprite sets, 32 builds entities, 42 resizes the image pool, 54 and 55 load tiles, 67
   * starts play. Every frame also redraws the gradient, the tip and the progress bar.
   */
  private static void drawLevelLoader() {
    if (progressImage == null) {
      try {
        progressImage = Image.createImage(128, 13);
        progressGraphics = progressImage.getGraphics();
        progressGraphics.setClip(0, 0, 128, 13);
        progressGraphics.setColor(gradientEnd[0], gradientEnd[1],
            gradientEnd[2]);
        progressGraphics.fillRect(0, 0, 128, 13);
        drawText(
            progressGraphics,
            getString(17) + "..................................",
            5, 3, Graphics.TOP | Graphics.LEFT, 1, 0
        );

      } catch (Exception exception) {
      }
    }
    drawGradient(2, gradientStart, gradientEnd, 100);

    if (loadStep == 0) {
      // A random tip is picked only when the stored id is -1; later frames keep the chosen id, so
      // it does not change every frame.
      tipId = levelTipIds[selectedLevel][0];
    } else if (loadStep == 40) {
      tipId = levelTipIds[selectedLevel][1];
    }
    if (tipId == -1) {
      tipId = randomTipIds[GameObject.pickIndex() % 4];
    }

    drawWrappedText(
        graphics, getStringAt(tipId), 64, 75, 14, 18, Graphics.HCENTER | Graphics.VCENTER, 0, 0
    );

    if (loadStep == 0) {
      resetLevel();
      currentLevel = selectedLevel;
      loadingActor.spriteSet = libSprites[0];
      loadingActor.setAnim(0, 0);
      System.out.println(" ======Level_ResetStart====== " + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 10) {
      loadLevelMaps();
      loadingActor.setAnim(6, 0);
      System.out.println(" ======Level_LoadMaps====== " + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 11) {
      loadLevelSegment(currentLevel);
      loadingActor.setAnim(0, 0);
      System.out.println(" ======Level_loadSegment====== " + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 21) {
      loadingActor.setAnim(6, 0);
    } else if (loadStep == 22) {
      // skip the header records of the earlier levels
      int i = 0;
      int level = 0;
      while (level++ < currentLevel) {
        i += 2 + levelHeader[i + 1];
      }
      // The header record has a tileset byte, a count byte and count sprite ids, so skipping a
      // level adds 2 plus its count; with a first record of [3, 2, a, b] the second level starts
      // at index 4.
      tilesetId = levelHeader[i++];
      byte count = levelHeader[i++];
      byte openedLib = -1;
      SpriteSet.setPoolSize(2, 0);
      System.out.println(" SetPrecalImagesPoolSize " + Runtime.getRuntime().freeMemory());

      for (int l = 0; l < count; l++) {
        byte spriteId = levelHeader[i++];
        // Records in entityRefs are four bytes long. A pack is opened only when the library
        // differs from the previous sprite's, and packs are streamed forwards only, so sprites in
        // one pack must appear in increasing resource order.
        int ref = spriteId << 2;
        if (entityRefs[ref] >= 0) {
          if (openedLib != entityRefs[ref]) {
            openedLib = entityRefs[ref];
            openResource(
                "/s" + entityRefs[ref],
                false
            );
          }
          System.out.println(" Lib_Open " + Runtime.getRuntime().freeMemory());
          if (libSprites[spriteId] == null) {
            libSprites[spriteId] = new SpriteSet();
          }
          ref++;
          libSprites[spriteId].load(readResource(entityRefs[ref], false), 0);
          System.out.println(" ======_spr[]- " + spriteId + " ====== " + Runtime.getRuntime().freeMemory());
          libSprites[spriteId].loadMode = 2;
          libSprites[spriteId].prepare();
        }
      }

      closeResource();
      loadingActor.setAnim(0, 0);
    } else if (loadStep == 32) {
      loadEntities();
      syncSettings(true);
      loadingActor.setAnim(0, 0);
      System.out.println("==== Level_CreateEntities ====" + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 42) {
      SpriteSet.setPoolSize(2, 200);
      loadingActor.setAnim(0, 0);
    } else if (loadStep == 54) {
      fgTiles = loadImageArray(
          "/t" + tilesetId, 0
      );
      loadingActor.setAnim(6, 0);
      System.out.println(" ====Level_LoadTileset -- t ===" + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 55) {
      bgTiles = loadImageArray(
          "/ts" + tilesetId, 0
      );
      loadingActor.setAnim(0, 0);
      System.out.println("==== Level_LoadTileset -- ts ====" + Runtime.getRuntime().freeMemory());

    } else if (loadStep == 67) {
      lastTileY = -1;
      lastTileX = -1;
      GameObject.resetObjects();
      setScreen(8);
      tileChangeCount = -1;
      updateCamera(true);
      cameraX = targetCameraX;
      cameraY = targetCameraY;
      lastTileX = -1;
      lastTileY = -1;
      if (!GameObject.retrying && (currentLevel == 4 || currentLevel == 5)) {
        startScript(0, false);
        transitionDelay = 9;
      }
      playTrack(tilesetId);
    }

    loadStep++;
    // At 63 steps the bar reaches full width, so after the last work step the bar stays full.
    int barWidth = 128 * loadStep / 63;
    if (progressImage != null) {
      // The label is clipped to the bar width minus 5, so it appears as the bar grows.
      graphics.setClip(0, 127, barWidth - 5, 13);
      graphics.drawImage(progressImage, 0, 127, 0);
    }
    graphics.setClip(0, 0, 128, 150);
    graphics.setColor(0);
    if (loadingActor.anim != 6) {
      loadingActor.tick();
    }
    // Positions are 8.8 fixed point, so the actor walks at the bar's end on row 124.
    loadingActor.x = barWidth << 8;
    loadingActor.y = 124 << 8;
    loadingActor.draw(graphics);
  }

  /**
   * Returns the 2-bit collision value of a tile. Cells above or below the map, or left and right
   * of it without a scroll area, read as 1. With a scroll area, columns outside it wrap: with min
   * 10 and max 20, column 23 reads 10 + 13 % 10 = 13 and column 7 reads 20 - 3 % 10 = 17.
   */
  public static int getTileCell(int x, int y) {
    if ((x < 0 || x >= mapWidth) && scrollObject == null) {
      return 1;
    }
    if (y < 0 || y >= mapHeight) {
      return 1;
    }
    int column = x;
    if (scrollObject != null) {
      if (x > scrollMaxX) {
        column =
            scrollMinX +
                (x - scrollMinX) % (scrollMaxX - scrollMinX);
      } else if (x < scrollMinX) {
        column =
            scrollMaxX -
                (scrollMinX - x) % (scrollMaxX - scrollMinX);
      }
    }
    if (column < 0 || column >= mapWidth || y < 0 || y >= mapHeight) {
      return 1;
    }
    int cell = column + y * mapWidth;
    try {
      // four 2-bit cells are packed in each byte
      int shift = cell % 4 * 2;
      // For example cell 9 is in byte 2 at bit shift 2.
      return (tileAttrs[cell / 4] & 3 << shift) >> shift;
    } catch (Exception exception) {
    }
    return 0;
  }

  /**
   * Logs the old value and then the cell number before changing the cell, so flushTileChanges can
   * pop them in reverse.
   */
  private static void setTileCell(int x, int y, int value) {
    int cell = x + y * mapWidth;
    int shift = cell % 4 * 2;
    int mask = 3 << shift;
    tileChangeLog[++tileChangeCount] = (tileAttrs[cell / 4] & mask) >> shift;
    tileChangeLog[++tileChangeCount] = cell;
    tileAttrs[cell / 4] &= ~mask;
    tileAttrs[cell / 4] |= (value & 3) << shift;
  }

  /**
   * Undoes every logged edit newest first, restoring the map as loaded and leaving the count at
   * -1.
   */
  private static void flushTileChanges() {
    while (tileChangeCount >= 0) {
      int cell = tileChangeLog[tileChangeCount--];
      int shift = cell % 4 * 2;
      tileAttrs[cell / 4] &= ~(3 << shift);
      tileAttrs[cell / 4] |= tileChangeLog[tileChangeCount--] << shift;
    }
  }

  /**
   * Replaces GameObject's object table with the data of this level from "/d3".
   */
  private static void loadLevelSegment(int levelIndex) {
    GameObject.objectTable = null;
    openResource("/d3", true);
    GameObject.loadObjects(readResource(levelIndex, false));
    closeResource();
  }

  /**
   * One gameplay frame in order: a delayed script may start; a running script replaces all object
   * logic for the frame; otherwise objects update, the camera follows, the scene and HUD draw, and
   * objects tick. The right soft key opens the pause menu.
   */
  private static void updateGameplay() {
    if (pendingScriptDelay >= 0) {
      pendingScriptDelay--;
      if (pendingScriptDelay < 0) {
        startScript(pendingScript, false);
        pendingScript = -1;
      }
    }
    if (scriptRunning) {
      stepScript();
      if (scriptRunning) {
        updateCameraAndRender();
        drawHudPanel();
      }
      return;
    }
    updateObjects();
    // Object updates may change screen or start a script; the rest of the frame is then skipped.
    if (screenState != 8 || scriptRunning) {
      return;
    }
    updateCamera(false);
    updateCameraAndRender();
    // Main actor state 18, substate 2 draws the particle effect over the view and forces a HUD
    // redraw.
    if (GameObject.mainActor.state == 18
        && GameObject.mainActor.substate == 2) {
      drawParticles(null);
      GameObject.redrawHud = true;
    }
    if (GameObject.redrawHud) {
      drawHud();
      GameObject.redrawHud = false;
    }
    drawLoadBar();
    graphics.setClip(0, 0, 128, 150);
    fontSets[0].draw(graphics, 82, 118, 150, 0, 0, 0);
    drawObjects();
    if ((keysPressed & 0x10000) != 0) {
      pauseTrack();
      setMenu(3, 1);
      setScreen(9);
    }
  }

  /**
   * On its first frame it draws the frozen scene hatched with diagonal lines and black bands;
   * later frames redraw only the menu text over it. Freezing the camera target stops a pan when
   * play resumes.
   */
  private static void drawPauseMenu() {
    if (frameTimer == 0) {
      if (!scriptRunning) {
        targetCameraX = cameraX;
        targetCameraY = cameraY;
      }
      drawDirtyTiles(-cameraX >> 8, -cameraY >> 8);
      drawBackground();
      graphics.setClip(0, 0, 128, 150);
      graphics.setColor(0);
      for (int i = -150; i < 128; i += 3) {
        graphics.drawLine(i, 0, i + 150, 150);
      }

      graphics.fillRect(0, 0, 128, 32);
      graphics.fillRect(0, 118, 128, 32);
      frameTimer++;
    }
    graphics.setClip(0, 0, 128, 150);
    drawMenuItems(true);
    handleMenuInput();
  }

  /**
   * The level number, counted from 1, replaces the '*' in the title. Points, deaths and rank
   * appear after frames 10, 20 and 30. An early key press jumps straight to the full display; a
   * later one either shows menu 10 after the last level or loads the next level.
   */
  private static void drawResultScreen() {
    if (frameTimer == 0 || titleRedraw) {
      titleRedraw = false;
      levelTitle = getString(46);
      int mark = levelTitle.indexOf('*');
      levelTitle = levelTitle.substring(0, mark) + (currentLevel + 1) + levelTitle.substring(mark + 1, levelTitle.length());
      targetCameraX = cameraX;
      targetCameraY = cameraY;
      updateCameraAndRender();
      graphics.setClip(0, 0, 128, 150);
      graphics.setColor(0);
      for (int j = -150; j < 128; j += 3) {
        graphics.drawLine(j, 0, j + 150, 150);
      }

      graphics.fillRect(0, 0, 128, 32);
      graphics.fillRect(0, 118, 128, 32);
    }
    graphics.setClip(0, 0, 128, 150);
    drawText(graphics, levelTitle, 64, 40, Graphics.HCENTER | Graphics.TOP, 1, 0);
    if (frameTimer > 10) {
      drawText(graphics, getString(47) + ": " + GameObject.points, 64, 60, Graphics.HCENTER | Graphics.TOP, 1, 0);
    }
    if (frameTimer > 20) {
      drawText(graphics, getString(48) + ": " + GameObject.deaths, 64, 80, Graphics.HCENTER | Graphics.TOP, 1, 0);
    }
    if (frameTimer > 30) {
      drawText(graphics, getString(49) + ": " + getRank(), 64, 100, Graphics.HCENTER | Graphics.TOP, 1, 0);
    }
    drawSoftKeys(-1, 45);
    // 0x14020 combines the right soft key, mask 0x4000 and the '5' key.
    if ((keysPressed & 0x14020) != 0) {
      if (frameTimer < 30) {
        frameTimer = 30;
      } else {
        GameObject.deaths = 0;
        if (selectedLevel >= 8) {
          setScreen(5);
          setMenu(10, 1);
        } else {
          setScreen(6);
          GameObject.points = 0;
        }
      }
    }
    frameTimer++;
  }

  /**
   * Starts at 100 for all points, 80 for over half, else 60, then subtracts 20 per death. For
   * example 7 of 10 points and one death give 80 - 20 = 60, rank B.
   */
  private static char getRank() {
    int base;
    if (GameObject.points == pointsTotal) {
      base = 100;
    } else if (GameObject.points * 100 / pointsTotal > 50) {
      base = 80;
    } else {
      base = 60;
    }
    int score = base - 20 * GameObject.deaths;
    if (score >= 80) {
      return 'A';
    }
    if (score >= 60) {
      return 'B';
    } else {
      return 'C';
    }
  }

  /**
   * Streams entities in and out and updates everything live. Each entity is tested at its live or
   * saved position: flag 0x4000000 skips it, flag 0x100000 uses the view plus a 48-pixel margin,
   * any other is decided by checkSpawn. The focus object is never despawned. Exceptions end the
   * frame's updates silently.
   */
  private static void updateObjects() {
    try {
      cycleCount++;
      if (scrollObject == null) {
        for (int i = 0; i < entityCount; i++) {
          int info;
          if (objectSlots[i] == -9999 || ((info = entityInfo[entityIndex[i] + 4]) & 0x4000000) != 0) {
            continue;
          }
          int x;
          int y;
          if (objectSlots[i] >= 0) {
            x = objectPool[objectSlots[i]].x;
            y = objectPool[objectSlots[i]].y;
          } else {
            x = entityInfo[entityIndex[i] + 2];
            y = entityInfo[entityIndex[i] + 3];
          }
          boolean active;
          if ((info & 0x100000) == 0) {
            active = GameObject.checkSpawn(i, entityInfo[entityIndex[i]], x, y, entityIndex[i]);
          } else {
            // For example with the view's left edge at pixel 100, x must lie from 52 up to 276;
            // the view is 134 pixels tall for y.
            active = x >> 8 < 128 - (cameraX >> 8) + 48
                && x >> 8 >= -(cameraX >> 8) - 48
                && y >> 8 < 134 - (cameraY >> 8) + 48
                && y >> 8 >= -(cameraY >> 8) - 48;
          }
          if (active && objectSlots[i] == -1) {
            int slot = poolFreeList[poolFreeCount];
            poolFreeCount++;
            try {
              objectPool[slot].setEntity(i);
              objectPool[slot].flags |= 0x40000;
            } catch (Exception exception) {
            }
            objectPool[slot].slot = i;
            objectSlots[i] = slot;
          } else if (!active && objectSlots[i] >= 0
              && objectPool[objectSlots[i]] != focusObject) {
            poolFreeCount--;
            poolFreeList[poolFreeCount] = objectSlots[i];
            releaseObject(objectPool[objectSlots[i]]);
          }
        }

        // Newly spawned objects are initialised only after every spawn of this frame, so init sees
        // the full set of spawned objects.
        for (int i = 0; i < 70; i++) {
          if ((objectPool[i].flags & 0x40000) != 0) {
            objectPool[i].init();
            objectPool[i].flags &= ~0x40000;
          }
        }
      }
      GameObject.objectsDirty = false;
      for (int i = 0; i < 70; i++) {
        // Flag 0x200000 stops an object's updates while it is still drawn.
        if ((objectPool[i].flags & 0x200000) == 0 && objectPool[i].slot != -1) {
          objectPool[i].update();
        }
      }

      for (int i = 0; i < 30; i++) {
        if ((effectPool[i].flags & 0x200000) == 0 && effectPool[i].slot != -1) {
          effectPool[i].update();
        }
      }

    } catch (Exception exception) {
    }
  }

  /**
   * Runs tick on every live pool object and then every live effect object.
   */
  private static void drawObjects() {
    for (int i = 0; i < 70; i++) {
      if (objectPool[i].slot != -1) {
        objectPool[i].tick();
      }
    }

    for (int j = 0; j < 30; j++) {
      if (effectPool[j].slot != -1) {
        effectPool[j].tick();
      }
    }
  }

  /**
   * Computes the camera target from the main actor, or GameObject.cameraTarget when set. Screen
   * offsets are 8.8 fixed point: 16384 is x 64, the middle of the 128-pixel width, and 17152 is y
   * 67, half the 134-pixel playfield. With transition true it only places the target 30 or 97
   * pixels from the left, depending on facing, and 100 pixels down.
   */
  private static void updateCamera(boolean transition) {
    GameObject target = GameObject.mainActor;
    if (GameObject.cameraTarget != null) {
      target = GameObject.cameraTarget;
    }
    if (transition) {
      boolean facingRight = (target.flags & 1) == 0;
      targetCameraX = -target.x + (facingRight ? 7680 : 24832);
      targetCameraY = -target.y + 25600;
      return;
    }
    boolean special = target == GameObject.mainActor
        && (target.anim == 15 || target.anim == 14 || target.anim == 77);
    boolean lockX = false;
    boolean lockY = false;
    cameraHold = false;
    // cameraMask bits 1 and 2 centre an axis on the target, bits 4 and 8 freeze an axis, bits 0x10
    // and 0x20 apply lockCameraX and lockCameraY.
    if (GameObject.cameraMask != 0) {
      if ((GameObject.cameraMask & 1) != 0) {
        targetCameraX = -target.x + 16384;
        lockX = true;
      }
      if ((GameObject.cameraMask & 2) != 0) {
        targetCameraY = -target.y + 17152;
        lockY = true;
      }
      if ((GameObject.cameraMask & 4) != 0) {
        lockX = true;
      }
      if ((GameObject.cameraMask & 8) != 0) {
        lockY = true;
      }
      if ((GameObject.cameraMask & 0x10) != 0) {
        targetCameraX = -target.x + lockCameraX;
        lockX = true;
      }
      if ((GameObject.cameraMask & 0x20) != 0) {
        targetCameraY = -target.y + lockCameraY;
        lockY = true;
      }
    }
    if (focusObject != null && focusObject.slot != -1) {
      // Focus type 0 uses params 7 and 8 as fixed pixel offsets, -1 meaning free; type 5 freezes X
      // only while the main actor moves against direction params[2]; other types freeze an axis
      // whose two bounds are both zero.
      if (focusObject.params[9] == 0) {
        if (focusObject.params[7] != -1) {
          targetCameraX = -target.x + (focusObject.params[7] << 8);
          lockX = true;
        }
        if (focusObject.params[8] != -1) {
          targetCameraY = -target.y + (focusObject.params[8] << 8);
          lockY = true;
        }
      } else if (focusObject.params[9] == 5) {
        if (focusObject.params[7] != -1) {
          if (focusObject.params[2] == 0
              && GameObject.mainActor.velX < 0) {
            lockX = true;
          }
          if (focusObject.params[2] == 1
              && GameObject.mainActor.velX > 0) {
            lockX = true;
          }
        }
        if (focusObject.params[8] != -1) {
          lockY = true;
        }
      } else {
        if (focusObject.params[3] == 0
            && focusObject.params[5] == 0) {
          lockX = true;
        }
        if (focusObject.params[4] == 0
            && focusObject.params[6] == 0) {
          lockY = true;
        }
      }
    }
    if (!lockX) {
      if (target == GameObject.mainActor && target.state == 3) {
        targetCameraX = -target.x + 16384;
      } else if (GameObject.primary != null && GameObject.primary.velX != 0
          || GameObject.secondary != null && GameObject.secondary.velX != 0
          || GameObject.tertiary != null) {
        targetCameraX = -target.x + 16384;
      } else if (target == GameObject.mainActor
          && (target.anim == 15 || target.anim == 14)) {
        targetCameraX = -target.x + 16384;
      } else if (target.velX == 0 && !special
          && (GameObject.guard == null || GameObject.guard.state == 0)
          && GameObject.mainActor.anim != 79
          && (GameObject.primary == null || GameObject.primary.type != 65557
          || GameObject.primary.anim != 0)) {
        cameraHold = true;
      } else {
        boolean facingRight = (target.flags & 1) == 0;
        // The target is kept 32 or 96 pixels from the left on small tilesets and 42 or 85
        // otherwise, so the view leads in the facing direction.
        if (tilesetId < 2) {
          targetCameraX = -target.x + (facingRight ? 8192 : 24576);
        } else {
          targetCameraX = -target.x + (facingRight ? 10752 : 21760);
        }
      }
      // Keeps the target's box at least 10 pixels (2560) inside the left and right screen edges;
      // 32768 is the 128-pixel width.
      if (targetCameraX < -target.x - target.bounds[0] + 2560) {
        targetCameraX = -target.x - target.bounds[0] + 2560;
        cameraHold = false;
      } else if (targetCameraX - 32768 > -target.x - target.bounds[2] - 2560) {
        targetCameraX = -target.x - target.bounds[2] - 2560 + 32768;
        cameraHold = false;
      }
    }
    if (!lockY) {
      if (special) {
        targetCameraY = -target.y + 17152;
      } else if (GameObject.tertiary != null) {
        targetCameraY = -target.y + 17152;
      } else if (target == GameObject.mainActor && target.state == 1) {
        // In state 1 the camera moves only when the target's box comes within 36 pixels (9216) of
        // the top or bottom of the 134-pixel (34304) playfield.
        if (target.y + target.bounds[1] + targetCameraY < 9216) {
          targetCameraY = -target.y - target.bounds[1] + 9216;
        } else if (-targetCameraY + 34304 - target.y - target.bounds[3] < 9216) {
          targetCameraY = -(target.y + target.bounds[3] + 9216 - 34304);
        }
      } else if (target == GameObject.mainActor
          && (target.state == 3 || target.state == 7)) {
        targetCameraY = -target.y + 17152 + 5120;
      } else if (target != GameObject.mainActor) {
        targetCameraY = -target.y + 17152 + 12800;
      } else {
        int margin;
        if (tilesetId < 2) {
          margin = 33;
        } else {
          margin = 44;
        }
        // A short box puts the target's origin margin pixels above the playfield bottom; a tall
        // box puts its bottom at y 119 (30464).
        if (target.bounds[3] < margin << 8) {
          targetCameraY = -target.y + (134 - margin << 8);
        } else {
          targetCameraY = -target.y - target.bounds[3] + 30464;
        }
      }
    }
    // Focus types 1 and 2 keep the view inside the focus rectangle on each axis that has bounds.
    if (focusObject != null && focusObject.slot != -1
        && (focusObject.params[9] == 1 || focusObject.params[9] == 2)) {
      if (focusObject.params[3] != 0 || focusObject.params[5] != 0) {
        if (targetCameraX > -focusObject.x - (focusObject.params[3] << 8)) {
          targetCameraX = -focusObject.x
              - (focusObject.params[3] << 8);
        } else if (targetCameraX - 32768 < -focusObject.x
            - (focusObject.params[5] << 8)) {
          targetCameraX = (-focusObject.x - (focusObject.params[5] << 8)) + 32768;
        }
      }
      if (focusObject.params[4] != 0 || focusObject.params[6] != 0) {
        if (targetCameraY > -focusObject.y - (focusObject.params[4] << 8)) {
          targetCameraY = -focusObject.y
              - (focusObject.params[4] << 8);
        } else if (targetCameraY - 34304 < -focusObject.y
            - (focusObject.params[6] << 8)) {
          targetCameraY = (-focusObject.y - (focusObject.params[6] << 8)) + 34304;
        }
      }
    }
    // Masks without bit 31 last one frame; bit 31 keeps the mask until it is changed.
    if (GameObject.cameraMask != 0
        && (GameObject.cameraMask & 0x80000000) == 0) {
      GameObject.cameraMask = 0;
    }
  }

  /**
   * Params 3 to 6 are pixel offsets of the area's edges from the object, turned into tiles: with x
   * at pixel 800 and params[3] -64, the left column is (800 - 64) >> 3 = 92. The walls go through
   * setTileCell, so flushTileChanges removes them.
   */
  public static void setFocusObject(GameObject object) {
    focusObject = object;
    int left = (object.x >> 8) + object.params[3] >> 3;
    int top = (object.y >> 8) + object.params[4] >> 3;
    int right = (object.x >> 8) + object.params[5] >> 3;
    int bottom = (object.y >> 8) + object.params[6] >> 3;
    // wall off the focus area in the collision map
    if (focusObject.params[9] < 1 || focusObject.params[3] != 0
        || focusObject.params[5] != 0) {
      for (int y = top; y < bottom; y++) {
        setTileCell(right, y, 1);
        setTileCell(left, y, 1);
      }
    }
    if (focusObject.params[9] < 1 || focusObject.params[4] != 0
        || focusObject.params[6] != 0) {
      for (int x = left; x < right; x++) {
        setTileCell(x, top, 1);
        setTileCell(x, bottom, 1);
      }
    }
  }

  /**
   * Removes the focus object for good and undoes all logged collision edits, its walls included.
   */
  public static void clearFocusObject() {
    if (focusObject == null) {
      return;
    }
    removeObject(focusObject);
    focusObject = null;
    flushTileChanges();
  }

  /**
   * Converts the area's pixel bounds to tiles the same way as setFocusObject; the origin is the
   * left and top tiles in fixed point.
   */
  public static void setScrollObject(GameObject object) {
    scrollObject = object;
    scrollMinX =
        (object.x >> 8) + object.params[3] >> 3;
    scrollMinY =
        (object.y >> 8) + object.params[4] >> 3;
    scrollMaxX =
        (object.x >> 8) + object.params[5] >> 3;
    scrollMaxY =
        (object.y >> 8) + object.params[6] >> 3;
    scrollOffsetX = scrollMinX << 11;
    scrollOffsetY = scrollMinY << 11;
  }

  public static void endScroll() {
    if (scrollObject == null) {
      return;
    }
    // This takes the player's offset from the scroll origin and rounds it down to a whole number of
    // loop lengths. The whole world is then shifted back by that amount so positions return to the
    // unwrapped area. A loop length is (max-min) tiles times 8 pixels times 256.
    int shiftX =
        (GameObject.mainActor.x - scrollOffsetX)
            - (GameObject.mainActor.x - scrollOffsetX)
            % (scrollMaxX - scrollMinX << 11);
    int shiftY =
        (GameObject.mainActor.y - scrollOffsetY)
            - (GameObject.mainActor.y - scrollOffsetY)
            % (scrollMaxY - scrollMinY << 11);
    for (int k = 0; k < 70; k++) {
      if (objectPool[k].slot != -1) {
        objectPool[k].x -= shiftX;
        objectPool[k].y -= shiftY;
      }
    }

    for (int k = 0; k < 30; k++) {
      if (effectPool[k].slot != -1) {
        effectPool[k].x -= shiftX;
        effectPool[k].y -= shiftY;
      }
    }

    // The camera snaps to the new target, clamped vertically to the map, and the scroll object is
    // removed for good.
    updateCamera(false);
    int minY = -(mapHeight * 8 - 134 << 8);
    if (targetCameraY > 0) {
      targetCameraY = 0;
    }
    if (targetCameraY < minY) {
      targetCameraY = minY;
    }
    cameraX = targetCameraX;
    cameraY = targetCameraY;
    removeObject(scrollObject);
    scrollObject = null;
  }

  /**
   * A positive count shakes vertically, a negative one horizontally, for that many frames.
   */
  public static void startShake(int ticks) {
    if (ticks > 0) {
      shakeTicks = ticks;
      shakeVertical = true;
      return;
    }
    shakeTicks = -ticks;
    shakeVertical = false;
  }

  /**
   * The playfield is normally y 16 to 150 under the HUD; a script with transitionDelay 0 narrows
   * it to y 24 to 126.
   */
  private static void setClipRect() {
    int top = 16;
    int height = 134;
    if (scriptRunning && transitionDelay == 0) {
      top = 24;
      height = 102;
    }
    clipX = 0;
    clipY = top;
    clipW = 128;
    clipH = height;
  }

  /**
   * Moves the camera, updates camera objects, redraws the back buffer and draws depth-sorted
   * objects. With a scroll area the camera is not clamped horizontally so the view can wrap. For
   * example a 100-tile-wide map gives minX = -((800 - 128) << 8) = -172032.
   */
  private static void updateCameraAndRender() {
    int minX = -(mapWidth * 8 - 128 << 8);
    int minY = -(mapHeight * 8 - 134 << 8);
    if (scriptRunning) {
      cameraX = scriptCamX;
      cameraY = scriptCamY;
    } else if (cameraFollow) {
      if (scrollObject == null) {
        if (targetCameraX > 0) {
          targetCameraX = 0;
        }
        if (targetCameraX < minX) {
          targetCameraX = minX;
        }
      }
      if (targetCameraY > 0) {
        targetCameraY = 0;
      }
      if (targetCameraY < minY) {
        targetCameraY = minY;
      }
      // The step along the larger axis is capped at 60 pixels, or 20 when the actor is slow and
      // there is no primary or tertiary object; the other axis is scaled by the slope so the
      // direction holds. The camera then moves 4/5 of the capped step: dx 100 and dy 50 with cap
      // 20 become 20 and 10, a move of 16 and 8 pixels.
      int dx = targetCameraX - cameraX >> 8;
      int dy = targetCameraY - cameraY >> 8;
      int adx = dx > 0 ? dx : -dx;
      int ady = dy > 0 ? dy : -dy;
      int speedX = (GameObject.mainActor.velX > 0 ? GameObject.mainActor.velX : -GameObject.mainActor.velX) >> 8;
      int speedY = (GameObject.mainActor.velY > 0 ? GameObject.mainActor.velY : -GameObject.mainActor.velY) >> 8;
      int limit = 60;
      // cap the per-frame step along the dominant axis
      if (adx >= ady) {
        if (speedX < 10 && GameObject.tertiary == null
            && GameObject.primary == null) {
          limit = 20;
        }
        if (adx > limit) {
          int slope = (dy << 8) / dx;
          dx = dx > 0 ? limit : -limit;
          dy = dx * slope >> 8;
        }
      } else if (adx < ady) {
        if (speedY < 10 && GameObject.tertiary == null
            && GameObject.primary == null) {
          limit = 20;
        }
        if (ady > limit) {
          int slope = (dx << 8) / dy;
          dy = dy > 0 ? limit : -limit;
          dx = dy * slope >> 8;
        }
      }
      // cameraHold stops only horizontal easing, and not while a focus area is active.
      if (!cameraHold || focusObject != null) {
        cameraX += ((dx << 8) * 4) / 5;
      }
      cameraY += ((dy << 8) * 4) / 5;
    } else {
      cameraX = targetCameraX;
      cameraY = targetCameraY;
    }
    if (shakeTicks > 0) {
      // The offset is half a pixel per remaining frame, alternating in sign, so the shake fades
      // out.
      int offset = shakeTicks << 7;
      if ((shakeTicks & 1) != 0) {
        offset = -offset;
      }
      if (shakeVertical) {
        cameraY += offset;
      } else {
        cameraX += offset;
      }
      shakeTicks--;
    }
    if (scrollObject == null) {
      if (cameraX > 0) {
        cameraX = 0;
      }
      if (cameraX < minX) {
        cameraX = minX;
      }
    }
    if (cameraY > 0) {
      cameraY = 0;
    }
    if (cameraY < minY) {
      cameraY = minY;
    }
    // Camera objects update after the camera has moved, so they use this frame's view.
    GameObject.objectsDirty = true;
    for (int i = 0; i < cameraObjectCount; i++) {
      GameObject object;
      if (((object = cameraObjects[i]).flags & 0x200000) == 0 && object.slot >= 0) {
        object.update();
      }
    }

    int viewX = -(cameraX >> 8);
    int viewY = -(cameraY >> 8);
    try {
      for (int i = 0; i < renderCount; i++) {
        decorationObject.x = renderEntries[i * 3 + 1] << 8;
        decorationObject.y = renderEntries[i * 3 + 2] << 8;
        // This sets bit 0x100 on render entries near the view so that drawDirtyTiles redraws them
        // into the back buffer. decorationObject is used as a scratch position for the test.
        if (decorationObject.inView(8192, 8192)) {
          renderEntries[i * 3] |= 0x100;
        } else {
          renderEntries[i * 3] &= 0xfeff;
        }
      }

    } catch (Exception exception) {
    }
    setClipRect();
    try {
      drawDirtyTiles(viewX, viewY);
      drawBackground();
    } catch (Exception exception) {
    }
    try {
      graphics.setClip(clipX, clipY, clipW, clipH);
      if (!scriptRunning) {
        visibleCount = 0;
        // insert visible objects sorted by depth
        for (int i = 0; i < 70; i++) {
          GameObject object;
          // Flag 0x80000000 draws an object even off screen. Insertion stops at the first object
          // with equal or greater depth, so lower depth draws first.
          if ((object = objectPool[i]).slot != -1 && ((object.flags & 0x80000000) != 0 || object.inView(4096, 4096))) {
            int pos;
            for (pos = 0; pos < visibleCount
                && visibleObjects[pos].depth < object.depth; pos++) {
            }
            for (int j = visibleCount; j > pos; j--) {
              visibleObjects[j] = visibleObjects[j - 1];
            }

            visibleObjects[pos] = object;
            visibleCount++;
          }
        }

        for (int i = 0; i < 30; i++) {
          GameObject object;
          if ((object = effectPool[i]).slot != -1 && ((object.flags & 0x80000000) != 0 || object.inView(4096, 4096))) {
            int pos;
            for (pos = 0; pos < visibleCount
                && visibleObjects[pos].depth < object.depth; pos++) {
            }
            for (int j = visibleCount; j > pos; j--) {
              visibleObjects[j] = visibleObjects[j - 1];
            }

            visibleObjects[pos] = object;
            visibleCount++;
          }
        }

        for (int i = 0; i < visibleCount; i++) {
          visibleObjects[i].draw(graphics);
        }

      } else {
        drawScriptObjects();
      }
    } catch (Exception exception) {
    }
    // Without camera following, a shake also draws black strips at the top and bottom of the
    // playfield.
    if (!cameraFollow && shakeTicks > 0) {
      graphics.setClip(0, 16, 128, 134);
      graphics.setColor(0);
      graphics.fillRect(0, 16, 128, 2);
      graphics.fillRect(0, 148, 128, 2);
    }
  }

  /**
   * Draws the HUD strip: world number, one icon per life 10 pixels apart, and two coin digits from
   * frames 2 to 11 of sprite set 40.
   */
  private static void drawHud() {
    graphics.setClip(0, 0, 128, 16);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 16);
    libSprites[40].draw(graphics, 19, 0, 0, 0, 0, 0);
    libSprites[40].draw(graphics, 12, 20, 13, 0, 0, 0);
    libSprites[40].draw(graphics, 2 + (GameObject.world - 1), 30, 13, 0, 0, 0);
    for (int i = 0; i < GameObject.mainActor.lives; i++) {
      libSprites[40].draw(graphics, 0, 40 + i * 10, 13, 0, 0, 0);
    }

    libSprites[40].draw(graphics, 1, 81, 13, 0, 0, 0);
    libSprites[40].draw(graphics, 12, 93, 13, 0, 0, 0);
    libSprites[40].draw(graphics, 2 + GameObject.coins / 10, 105, 13, 0, 0, 0);
    libSprites[40].draw(graphics, 2 + GameObject.coins % 10, 113, 13, 0, 0, 0);
  }

  /**
   * The bar is red below one third, yellow below two thirds, green beyond; for example 40 of 90 is
   * yellow and 68 * 40 / 90 = 30 pixels wide.
   */
  private static void drawLoadBar() {
    if (loadProgressMax != 0) {
      setClipRegion(0, 0, 128, 134);
      if (loadProgress < loadProgressMax / 3) {
        graphics.setColor(0xff0000);
      } else if (loadProgress < (loadProgressMax * 2) / 3) {
        graphics.setColor(0xffff00);
      } else {
        graphics.setColor(65280);
      }
      graphics.fillRect(30, 30, (68 * loadProgress) / loadProgressMax, 6);
      graphics.setColor(0);
      graphics.drawRect(30, 30, 68, 6);
    }
  }

  /**
   * The next drawDirtyTiles call redraws the whole back buffer.
   */
  public static void setFullRedraw(boolean fast) {
    fastDraw = fast;
    redrawPending = true;
  }

  /**
   * Brings the wrapping back buffer up to date for the view origin x, y in pixels. Staying on the
   * same tile draws nothing; a first draw or a jump of a whole buffer redraws all 17 by 18 tiles;
   * otherwise only the newly exposed column and row strips are drawn. Decorations marked near the
   * view are then drawn again on top.
   */
  private static void drawDirtyTiles(int x, int y) {
    int tileX = x >> 3;
    int tileY = y >> 3;
    int lastX = lastPixelX >> 3;
    int lastY = lastPixelY >> 3;
    if (redrawPending) {
      redrawTileRect(tileX, tileY, tileX + 17, tileY + 18);
      redrawPending = false;
    } else {
      if (tileX == lastTileX && tileY == lastTileY) {
        lastTileX = tileX;
        lastTileY = tileY;
        lastPixelX = x;
        lastPixelY = y;
        return;
      }
      if (lastTileX == -1 && lastTileY == -1
          || Math.abs(tileX - lastX) >= 17 || Math.abs(tileY - lastY) >= 18) {
        redrawTileRect(tileX, tileY, tileX + 17, tileY + 18);
      } else {
        // redraw only the newly exposed column strip and row strip
        int baseX = x >= lastPixelX ? lastX : tileX;
        // For example moving right from tile 0 to tile 1 with no vertical tile change redraws
        // column 17 over the 18 visible rows, and the row strip is empty.
        int baseY = y >= lastPixelY ? lastY : tileY;
        int otherX = tileX + lastX - baseX;
        int otherY = tileY + lastY - baseY;
        int colFrom = lastPixelX < x ? baseX + 17 : baseX;
        int colTo = colFrom - baseX + otherX;
        // If the tile column did not change, the strip would be empty; it is widened by one column
        // on the side of movement so the partly exposed edge is refreshed.
        if (colFrom == colTo) {
          if (x > lastPixelX) {
            colFrom--;
          } else if (x < lastPixelX) {
            colTo++;
          }
        }
        int rowFrom = lastPixelY <= y ? otherY : baseY;
        redrawTileRect(colFrom, rowFrom, colTo, rowFrom + 18);
        int rowStart = lastPixelY < y ? baseY + 18 : baseY;
        int rowEnd = lastPixelY < y ? otherY + 18 : otherY;
        if (rowStart == rowEnd) {
          if (y > lastPixelY) {
            rowStart--;
          } else if (y < lastPixelY) {
            rowEnd++;
          }
        }
        redrawTileRect(otherX, rowStart, baseX + 17, rowEnd);
      }
    }
    lastTileX = tileX;
    lastTileY = tileY;
    lastPixelX = x;
    lastPixelY = y;
    for (int i = 0; i < renderCount; i++) {
      if (((renderEntries[i * 3] >> 8) & 1) == 1) {
        int entryX = renderEntries[i * 3 + 1];
        int entryY = renderEntries[i * 3 + 2];
        decorationObject.spriteSet = libSprites[(renderEntries[i * 3] >> 10) & 0xff];
        decorationObject.setAnim(renderEntries[i * 3] & 0xff, 16);
        if (((renderEntries[i * 3] >> 9) & 1) == 1) {
          decorationObject.flags |= 1;
        } else {
          decorationObject.flags &= ~1;
        }
        if (((renderEntries[i * 3] >> 10) & 0xff) == 8) {
          // Decoration sprite set 8 uses palette 0 before level 6 and palette 1 from level 6.
          decorationObject.spriteSet.palette = currentLevel < 6 ? 0 : 1;
        }
        decorationObject.spriteSet.drawing = true;
        decorationObject.spriteSet.drawAnimFrame(
            backBufferGraphics, decorationObject.anim, decorationObject.animFrame, entryX, entryY, decorationObject.flags, 0, 0
        );
        decorationObject.spriteSet.drawing = false;
      }
    }
  }

  /**
   * Draws one map cell into the back buffer: background first unless fastDraw, then foreground.
   * Index 127 means no tile and the high bit selects SpriteSet.transformFlip.
   */
  private static void drawTile(Graphics g, int index, int x, int y) {
    if (backgroundData == null || foregroundData == null) {
      return;
    }
    if (!fastDraw) {
      int back = backgroundData[index] & 0x7f;
      int backTransform = SpriteSet.transformNone;
      if ((backgroundData[index] & 0x80) == 128) {
        backTransform = SpriteSet.transformFlip;
      }
      if (back != 127 && bgTiles[back] != null) {
        g.drawRegion(
            bgTiles[back], 0, 0, 8, 8, backTransform, x, y, Graphics.TOP | Graphics.LEFT
        );
      }
    }
    int front = foregroundData[index] & 0x7f;
    int frontTransform = SpriteSet.transformNone;
    if ((foregroundData[index] & 0x80) == 128) {
      frontTransform = SpriteSet.transformFlip;
    }
    if (front != 127 && fgTiles[front] != null) {
      g.drawRegion(
          fgTiles[front], 0, 0, 8, 8, frontTransform, x, y, Graphics.TOP | Graphics.LEFT
      );
    }
  }

  /**
   * Draws tiles of columns left to right and rows top to bottom, with right and bottom exclusive,
   * into the back buffer at their wrapped positions. right is clamped to the map width only
   * without a scroll area, because with one columns wrap into the area. An empty range draws
   * nothing.
   */
  private static void redrawTileRect(int left, int top, int right, int bottom) {
    if (scrollObject == null && right > mapWidth) {
      right = mapWidth;
    }
    if (top < 0) {
      top = 0;
    }
    if (bottom > mapHeight) {
      bottom = mapHeight;
    }
    if (left == right || top == bottom) {
      return;
    }
    backBufferGraphics.setClip(
        0, 0, 136, 144
    );
    if (fastDraw) {
      // the back buffer wraps around, so the cleared area may be split
      backBufferGraphics.setColor(0);
      // For example columns 16 to 18 give fromX 128 and toX 144 % 136 = 8, so the area is cleared
      // as x 128 to 136 plus x 0 to 8.
      int fromX = (left << 3) % 136;
      int fromY = (top << 3) % 144;
      int toX = (right << 3) % 136;
      int toY = (bottom << 3) % 144;
      if (toX <= fromX && toY <= fromY) {
        backBufferGraphics.fillRect(
            fromX, fromY, 136 - fromX, 144 - fromY
        );
        backBufferGraphics.fillRect(0, 0, toX, toY);
        backBufferGraphics.fillRect(
            fromX, 0, 136 - fromX, toY
        );
        backBufferGraphics.fillRect(
            0, fromY, toX, 144 - fromY
        );
      } else if (toX <= fromX) {
        backBufferGraphics.fillRect(
            fromX, fromY, 136 - fromX, toY - fromY
        );
        backBufferGraphics.fillRect(
            0, fromY, toX, toY - fromY
        );
      } else if (toY <= fromY) {
        backBufferGraphics.fillRect(
            fromX, fromY, toX - fromX, 144 - fromY
        );
        backBufferGraphics.fillRect(
            fromX, 0, toX - fromX, toY
        );
      } else {
        backBufferGraphics.fillRect(
            fromX, fromY, toX - fromX, toY - fromY
        );
      }
    }
    for (int column = left; column < right; column++) {
      for (int row = top; row < bottom; row++) {
        int mapColumn = column;
        if (scrollObject != null) {
          if (column > scrollMaxX) {
            mapColumn =
                scrollMinX +
                    (column - scrollMinX) %
                        (scrollMaxX - scrollMinX);
          } else if (column < scrollMinX) {
            mapColumn =
                scrollMaxX -
                    (scrollMinX - column) %
                        (scrollMaxX - scrollMinX);
          }
        }
        int index = mapColumn + row * mapWidth;
        int bufferX = (column << 3) % 136;
        int bufferY = (row << 3) % 144;
        drawTile(backBufferGraphics, index, bufferX, bufferY);
      }
    }
  }

  /**
   * The view's top-left sits at offsetX, offsetY inside the wrapping buffer, so the buffer is
   * drawn in four parts. For example offsetX 100 shows buffer x 100 to 136 at screen x 0 and
   * buffer x 0 to 100 at screen x 36, all shifted down 16 pixels under the HUD.
   */
  private static void drawBackground() {
    int offsetX = -(cameraX >> 8);
    int offsetY = -(cameraY >> 8);
    offsetX %= 136;
    offsetY %= 144;
    int firstWidth = 136 - offsetX;
    int secondWidth = 136 - firstWidth;
    int firstHeight = 144 - offsetY;
    int secondHeight = 144 - firstHeight;

    drawBackgroundTile(0, 16, firstWidth, firstHeight, -offsetX, 16 - offsetY);
    drawBackgroundTile(firstWidth, 16, secondWidth, firstHeight, firstWidth, 16 - offsetY);
    drawBackgroundTile(0, 16 + firstHeight, firstWidth, secondHeight, -offsetX, 16 + firstHeight);
    drawBackgroundTile(
        firstWidth, 16 + firstHeight, secondWidth, secondHeight,
        firstWidth, 16 + firstHeight
    );
  }

  /**
   * Intersects one part with the playfield clip and draws the whole buffer at imageX, imageY so
   * the clip selects the wanted region; an empty part draws nothing.
   */
  private static void drawBackgroundTile(int x, int y, int width, int height, int imageX, int imageY) {
    int clippedWidth = width;
    int clippedHeight = height;
    if (x < clipX) {
      clippedWidth = width - clipX + x;
      x = clipX;
    }
    if (y < clipY) {
      clippedHeight = height - clipY + y;
      y = clipY;
    }
    if (x + clippedWidth > clipX + clipW) {
      clippedWidth = (clipX + clipW) - x;
    }
    if (y + clippedHeight > clipY + clipH) {
      clippedHeight = (clipY + clipH) - y;
    }
    if (clippedWidth <= 0 || clippedHeight <= 0) {
      return;
    }
    graphics.setClip(x, y, clippedWidth, clippedHeight);
    graphics.drawImage(backBuffer, imageX, imageY, 0);
  }

  /**
   * Looping scripts start with no transition delay and non-looping ones with 21 frames. Step 0
   * also runs its first ops at once, in the same frame.
   */
  private static void startScript(int step, boolean loop) {
    scriptRunning = true;
    if (loop) {
      scriptLoop = true;
      transitionDelay = 0;
    } else {
      scriptLoop = false;
      transitionDelay = 21;
    }
    seekScript(step);
    if (step == 0) {
      stepScript();
    }
  }

  /**
   * Step data starts at byte 1 as a sequence of steps, each with a 16-bit length; a nonzero length
   * is followed by a 16-bit skip offset and that many op bytes. For example a step of length 10 at
   * byte 1 has ops from 5 to 15. A negative skip offset stays negative so the skip key ends the
   * script.
   */
  private static void seekScript(int step) {
    scriptStep = 0;
    scriptBase = 1;
    scriptJump = readShort(scriptData, 1);
    while (scriptStep < step) {
      scriptStep++;
      if (scriptJump > 0) {
        scriptBase += 4 + scriptJump;
      } else {
        scriptBase += 2;
      }
      scriptJump = readShort(scriptData, scriptBase);
    }

    scriptBase += 2;
    if (scriptJump > 0) {
      scriptEnd = readShort(scriptData, scriptBase);
      scriptBase += 2;
      if (scriptEnd >= 0) {
        scriptEnd += scriptBase;
      }
    }
    scriptJump += scriptBase;
    scriptPc = scriptBase;
    scriptCounter = 0;
    scriptPause = 0;

    // The script camera starts at the current camera rounded to whole pixels.
    scriptCamX = cameraX & ~0xff;
    scriptCamY = cameraY & ~0xff;
    scriptCamDeltaX = 0;
    scriptCamDeltaY = 0;
    scriptCamFrames = 0;
  }

  /**
   * Returns control to gameplay: the camera snaps to the gameplay target and lastTileX and
   * lastTileY of -1 force a full back buffer redraw.
   */
  private static void endScript() {
    if (!scriptRunning) {
      return;
    }
    clearKeys();
    scriptRunning = false;
    scriptLoop = false;
    hudAnimating = false;
    for (int i = 0; i < 30; i++) {
      scriptObjects[i] = null;
    }

    cameraX = targetCameraX;
    cameraY = targetCameraY;
    lastTileX = -1;
    lastTileY = -1;
    shakeTicks = 0;
  }

  private static void stepScript() {
    if (hudAnimating) {
      return;
    }
    // the fire key skips the rest of a non-looping script
    if (!scriptLoop && scriptPc > scriptBase && (keysPrev & 0x20) != 0) {
      // A negative scriptEnd means the skip key ends the script; otherwise execution jumps to
      // scriptEnd unless it is already past it.
      if (scriptEnd < 0) {
        endScript();
        return;
      }
      if (scriptPc < scriptEnd) {
        scriptPc = scriptEnd;
        scriptPause = 0;
      }
    }
    // Each frame covers 1/n of the remaining distance, reaching the target exactly when n is 1:
    // from 0 to 1000 in 4 frames the camera goes 250, 500, 750, 1000.
    if (scriptCamFrames > 0) {
      scriptCamX =
          ((scriptCamFrames - 1) * scriptCamX + scriptCamDeltaX) /
              scriptCamFrames;
      scriptCamY =
          ((scriptCamFrames - 1) * scriptCamY + scriptCamDeltaY) /
              scriptCamFrames;
      scriptCamFrames--;
    }
    // Flag 0x20000000 stops an actor from ticking.
    for (int i = 0; i < 30; i++) {
      GameObject object;
      if (scriptObjects[i] != null
          && ((object = scriptObjects[i]).flags & 0x20000000) == 0) {
        object.tick();
      }
    }

    runScriptOps();
  }

  /**
   * Runs ops until a pause or the step's end. At the end, looping scripts restart from scriptBase
   * on the next frame and others end. Ops read their operands inline, and unknown opcodes consume
   * only the opcode byte.
   */
  private static void runScriptOps() {
    do {
      if (scriptPause > 0) {
        scriptPause--;
        return;
      }
      if (scriptPc >= scriptJump) {
        if (scriptLoop) {
          scriptPc = scriptBase;
          scriptCounter = 0;
          scriptPause = 0;
          return;
        }
        endScript();
        return;
      }
      byte opcode = scriptData[scriptPc++];
      scriptCounter++;
      switch (opcode) {
        case 11: {
          // Camera move: pixel x and y are negated into camera units and reached over the given
          // frames, or at once when it is 0.
          short x = readShort(scriptData, scriptPc);
          scriptPc += 2;
          short y = readShort(scriptData, scriptPc);
          scriptPc += 2;
          int frames = scriptData[scriptPc++] & 0xff;
          scriptCamDeltaX = -(x << 8);
          scriptCamDeltaY = -(y << 8);
          if (frames == 0) {
            scriptCamX = scriptCamDeltaX;
            scriptCamY = scriptCamDeltaY;
          }
          scriptCamFrames = frames;
          break;
        }
        case 21: {
          // Creates actor id; the two single skipped bytes are read and ignored, so the op takes 8
          // bytes after the opcode.
          int id = scriptData[scriptPc++] & 0xff;
          scriptPc++;
          int sprite = scriptData[scriptPc++] & 0xff;
          short x = readShort(scriptData, scriptPc);
          scriptPc += 2;
          short y = readShort(scriptData, scriptPc);
          scriptPc += 2;
          scriptPc++;
          scriptObjects[id] = new GameObject();
          scriptObjects[id].slot = -1;
          scriptObjects[id].place(0, sprite, x, y);
          scriptObjects[id].flags |= 0x8000000;
          break;
        }
        case 22: {
          int id = scriptData[scriptPc++] & 0xff;
          scriptObjects[id] = null;
          break;
        }
        case 23: {
          int id = scriptData[scriptPc++] & 0xff;
          int bits = readInt(scriptData, scriptPc);
          scriptPc += 4;
          scriptObjects[id].flags |= bits;
          break;
        }
        case 24: {
          int id = scriptData[scriptPc++] & 0xff;
          int bits = readInt(scriptData, scriptPc);
          scriptPc += 4;
          scriptObjects[id].flags &= ~bits;
          break;
        }
        case 25: {
          int id = scriptData[scriptPc++] & 0xff;
          int anim = scriptData[scriptPc++] & 0xff;
          // 255 stands for -1; both -1 return the actor to frameMode 0, otherwise the given
          // animation and frame are held with frameMode -1.
          if (anim == 255) {
            anim = -1;
          }
          int frame = scriptData[scriptPc++] & 0xff;
          if (frame == 255) {
            frame = -1;
          }
          if (anim < 0 && frame < 0) {
            scriptObjects[id].frameMode = 0;
            break;
          }
          scriptObjects[id].anim = anim;
          scriptObjects[id].animFrame = frame;
          scriptObjects[id].frameMode = -1;
          break;
        }
        case 26: {
          int id = scriptData[scriptPc++] & 0xff;
          int anim = scriptData[scriptPc++] & 0xff;
          scriptObjects[id].setAnim(anim, 0);
          break;
        }
        case 29: {
          int id = scriptData[scriptPc++] & 0xff;
          scriptObjects[id].destroy();
          break;
        }
        case 30: {
          int id = scriptData[scriptPc++] & 0xff;
          short x = readShort(scriptData, scriptPc);
          scriptPc += 2;
          short y = readShort(scriptData, scriptPc);
          scriptPc += 2;
          // Script positions are whole pixels; objects use 8.8 fixed point.
          scriptObjects[id].x = x << 8;
          scriptObjects[id].y = y << 8;
          break;
        }
        case 31: {
          int id = scriptData[scriptPc++] & 0xff;
          short velX = readShort(scriptData, scriptPc);
          scriptPc += 2;
          short velY = readShort(scriptData, scriptPc);
          scriptPc += 2;
          scriptObjects[id].velX = velX << 8;
          scriptObjects[id].velY = velY << 8;
          break;
        }
        case 33: {
          int id = scriptData[scriptPc++] & 0xff;
          int palette = scriptData[scriptPc++] & 0xff;
          scriptObjects[id].spriteSet.palette = palette;
          break;
        }
        case 34: {
          int id = scriptData[scriptPc++] & 0xff;
          int type = scriptData[scriptPc++] & 0xff;
          scriptObjects[id] = findObjectByType(type);
          break;
        }
        case 42:
          // Waits n frames counting the current one: a pause of 3 resumes on the fourth frame.
          scriptPause = scriptData[scriptPc++] & 0xff;
          break;
        case 43:
          onScriptCommand(scriptData[scriptPc++] & 0xff, scriptData[scriptPc++] & 0xff);
          break;
        case 46:
          // An operand of 0 shows the panel; the second operand is its bottom band height in
          // pixels.
          hudShow = (scriptData[scriptPc++] & 0xff) == 0;
          hudTarget = scriptData[scriptPc++] & 0xff;
          break;
        default:
          break;
      }
    } while (scriptPc != scriptJump);
  }

  /**
   * During a script only script actors are drawn; pool objects are hidden.
   */
  private static void drawScriptObjects() {
    try {
      for (int i = 0; i < 30; i++) {
        if (scriptObjects[i] != null && scriptObjects[i].inView(4096, 4096)) {
          scriptObjects[i].draw(graphics);
        }
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Grows or shrinks the panel one 32-pixel step per frame; hudAnimating blocks stepScript until
   * it finishes. A target of 64 takes two frames, since 2 * 32 is no longer below 64.
   */
  private static void drawHudPanel() {
    graphics.setClip(0, 0, 128, 150);
    hudAnimating = false;
    if (hudShow) {
      if (hudOffset * 32 < hudTarget) {
        hudOffset++;
        hudAnimating = true;
      }
    } else if (hudOffset > 0) {
      hudOffset--;
      hudAnimating = true;
    }
    int height = hudOffset * 32;
    if (hudOffset > 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 36);
      graphics.fillRect(0, 130, 128, height);
      graphics.setColor(-8076544);
      graphics.drawLine(0, 36, 128, 36);
      graphics.drawLine(0, 130, 128, 130);
      drawText(
          graphics, getStringAt(51), 64, 21, Graphics.HCENTER | Graphics.TOP, 0, 0
      );
    }
  }

  /**
   * Command 251 starts another script step, non-looping; other commands do nothing here.
   */
  public static void onScriptCommand(int command, int step) {
    if (command == 251) {
      startScript(step, false);
    }
  }

  /**
   * Remembers the selection when leaving menu 0 or 3 and restores it when a submenu returns to
   * either. Menu 7 preselects the saved mode, leaving menu 8 selects entry 3, and menu 5 selects
   * entry 2.
   */
  public static void setMenu(int menu, int selection) {
    if (menuId != 0 && menuId != 3) {
      if (menu == 0 || menu == 3) {
        selection = savedSelection;
      }
    } else {
      savedSelection = menuSelection;
    }
    if (menu == 7) {
      selection = modeChoice + 1;
    }
    if (menuId == 8) {
      selection = 3;
    }
    if (menu == 5) {
      selection = 2;
    }
    menuId = menu;
    menuItems = menuTable[menu];
    menuSelection = selection;
    frameTimer = 0;
  }

  /**
   * Fills with endColor, then draws bands from the middle row 75 outward. Band j has the colour
   * j/bands of the way from start to end; with height 100 and band height 2 there are 25 steps.
   */
  private static void drawGradient(int bandHeight, int[] startColor, int[] endColor, int height) {
    int bands = height / 2 / bandHeight;
    graphics.setColor(endColor[0], endColor[1], endColor[2]);
    graphics.fillRect(0, 0, 128, 150);
    for (int j = 0; j <= bands; j++) {
      graphics.setColor(startColor[0] + ((endColor[0] - startColor[0]) * j) / bands, startColor[1] + ((endColor[1] - startColor[1]) * j) / bands, startColor[2] + ((endColor[2] - startColor[2]) * j) / bands);
      graphics.fillRect(0, 75 - (j + 1) * bandHeight, 128, bandHeight);
      graphics.fillRect(0, 75 + j * bandHeight, 128, bandHeight);
    }
  }

  /**
   * Background images are skipped on menus 8, 5, 9, 10 and 13; menu 2 hides the lower image.
   */
  private static void drawMenuScreen() {
    graphics.setClip(0, 0, 128, 150);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 150);
    if (menuId != 8 && menuId != 5 && menuId != 9 && menuId != 10 && menuId != 13) {
      try {
        if (spImage == null) {
          spImage = Image.createImage("/sp");
        }
        if (cpImage == null) {
          cpImage = Image.createImage("/cp");
        }
      } catch (Exception exception) {
      }
      graphics.drawImage(spImage, 0, 0, 0);
      if (menuId != 2) {
        graphics.drawImage(cpImage, 31, 141, 0);
      }
    }
    drawMenuItems(false);
    handleMenuInput();
    frameTimer++;
  }

  /**
   * Menus 10 and 13 show wrapped text. Menus 3, 8, 5, 9 and the pause overlay list every entry,
   * the selected one highlighted. The other menus show only the selected entry at y 129 between
   * animated arrows.
   */
  private static void drawMenuItems(boolean overrideRedraw) {
    if (menuId != 2 || overrideRedraw) {
      drawText(graphics, getString(menuItems[0]), 64, menuId == 5 ? 55 : 15, Graphics.HCENTER | Graphics.TOP, 1, 0);
    }
    if (menuId == 10) {
      drawWrappedText(
          graphics, getString(menuItems[1]), 1, 50, 10, 25, Graphics.VCENTER | Graphics.LEFT, 0, 0
      );
      drawWrappedText(
          graphics, getString(menuItems[2]), 1, 100, 10, 25, Graphics.VCENTER | Graphics.LEFT, 0, 0
      );
    } else if (menuId == 13) {
      drawWrappedText(
          graphics, getString(menuItems[1]), 64, 75, 10, 25, Graphics.HCENTER | Graphics.VCENTER, 0, 0
      );
    } else if (menuId != 3 && menuId != 8 && menuId != 5
        && menuId != 9 && !overrideRedraw) {
      int width;
      // Action 86 is the link entry; until linksSeen it is shifted left 11 pixels and followed by
      // a blinking icon.
      if (menuItems[menuSelection] == 86) {
        drawText(graphics, getString(menuItems[menuSelection]), 128 - (linksSeen ? 0 : 22) >> 1, 129, Graphics.HCENTER | Graphics.TOP, 1, menuItems[menuSelection] == 86 ? 1 : 0);
        width = textWidth;
        if (!linksSeen) {
          if (frameTimer % 6 < 3) {
            libSprites[40].draw(
                graphics, 20, 64 + textWidth / 2 - 11 + 3, 129, 0, 0, 0
            );
          }
          width += 22;
        }
      } else {
        drawText(graphics, getString(menuItems[menuSelection]), 64, 129, Graphics.HCENTER | Graphics.TOP, 1, menuItems[menuSelection] == 86 ? 1 : 0);
        width = textWidth;
      }
      // Arrows appear only when there are at least two entries, and not on the level menu while
      // just one level is open.
      if (menuItems.length > 4 && (menuId != 1 || levelsOpen != 1)) {
        fontSets[1].draw(
            graphics, 78 + frameTimer % 3, 64 - width / 2 - 5, 129, 0, 0, 0
        );
        fontSets[1].draw(
            graphics, 81 + frameTimer % 3, 64 + width / 2 + 5, 129, 0, 0, 0
        );
      }
    } else {
      // Entries sit 14 pixels apart from y 55 on menu 5, 35 on menu 2 and 20 otherwise.
      for (int j = 1; j < menuItems.length - 2; j++) {
        drawText(
            graphics, getString(menuItems[j]), 64, (menuId == 5 ? 55 : menuId == 2 ? 35 : 20) + j * 14, Graphics.HCENTER | Graphics.TOP, 1, j == menuSelection ? 1 : 0
        );
        if (menuId == 5 && j == menuSelection) {
          fontSets[1].draw(
              graphics, 81, 64 - textWidth / 2 - 10, 55 + j * 14, 0, 0, 0
          );
          fontSets[1].draw(
              graphics, 78, 64 + textWidth / 2 + 10, 55 + j * 14, 0, 0, 0
          );
        }
      }
    }
    drawSoftKeys(
        menuItems[menuItems.length - 2],
        menuItems[menuItems.length - 1]
    );
  }

  /**
   * 42 and 43 draw icons, -1 draws nothing and other values are string ids; action 75 is hidden
   * when every link is disabled.
   */
  private static void drawSoftKeys(int left, int right) {
    if (left != 75 || !areUrlsDisabled()) {
      if (left == 42) {
        libSprites[40].draw(graphics, 16, 2, 148, 0, 0, 0);
      } else if (left == 43) {
        libSprites[40].draw(graphics, 17, 2, 148, 0, 0, 0);
      } else if (left != -1) {
        drawText(graphics, getString(left), 2, 148, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
      }
    }
    if (right != 75 || !areUrlsDisabled()) {
      if (right == 42) {
        libSprites[40].draw(graphics, 16, 116, 148, 0, 0, 0);
      } else if (right == 43) {
        libSprites[40].draw(graphics, 17, 116, 148, 0, 0, 0);
      } else if (right != -1) {
        drawText(graphics, getString(right), 126, 148, Graphics.BOTTOM | Graphics.RIGHT, 0, 0);
      }
    }
  }

  private static void handleMenuInput() {
    if (menuId == 0) {
      if ((keysPressed & cheatKeys[cheatIndex]) != 0) {
        // The keys must come in order; after the fourth, the cheat toggles and sets levelsOpen 8,
        // unlocking every level. A wrong key restarts the sequence.
        if (cheatIndex++ > 2) {
          // The fourth key in order toggles the cheat. Turning it off reloads the saved settings,
          // restoring levelsOpen.
          cheatOn = !cheatOn;
          cheatIndex = 0;
          if (cheatOn) {
            levelsOpen = 8;
          } else {
            syncSettings(false);
          }
        }
      } else if (keysPressed != 0) {
        cheatIndex = 0;
      }
    }
    // 0x1414 moves up and 0x2940 moves down. On menu 0, whose entries are actions 1, 16, 86, 2, 4,
    // 5 and 6, entry 2 (continue) is skipped while one level is open and entry 3 (links) while
    // links are disabled. The level menu wraps at levelsOpen unless the cheat is on.
    if ((keysPressed & 0x1414) != 0) {
      menuSelection--;
      if (menuId == 1 && !cheatOn && menuSelection <= 0) {
        menuSelection = levelsOpen;
      }
      if (menuId == 0 && menuSelection == 3 && areUrlsDisabled()) {
        menuSelection--;
      }
      if (menuId == 0 && levelsOpen == 1 && menuSelection == 2) {
        menuSelection--;
      }
      if (menuSelection <= 0) {
        menuSelection = menuItems.length - 3;
      }
    } else if ((keysPressed & 0x2940) != 0) {
      menuSelection++;
      if (menuId == 1 && !cheatOn && menuSelection > levelsOpen) {
        menuSelection = 1;
      }
      if (menuId == 0 && levelsOpen == 1 && menuSelection == 2) {
        menuSelection++;
      }
      if (menuId == 0 && menuSelection == 3 && areUrlsDisabled()) {
        menuSelection++;
      }
      if (menuSelection > menuItems.length - 3) {
        menuSelection = 1;
      }
    } else if ((keysPressed & 0x8000) != 0) {
      // Soft keys run the last two items of the row unless the item is 50.
      if (menuItems[menuItems.length - 2] != 50) {
        handleMenuAction(menuItems[menuItems.length - 2]);
      }
    } else if ((keysPressed & 0x10000) != 0) {
      if (menuItems[menuItems.length - 1] != 50) {
        handleMenuAction(menuItems[menuItems.length - 1]);
      }
    } else if ((keysPressed & 0x4020) != 0) {
      handleMenuAction(menuItems[menuSelection]);
    }
  }

  /**
   * Runs a menu action; ids with bit 0x10000 set do nothing. Actions 7 to 15 come from the level
   * menu: 7 shows the intro text, which then loads level 0, and 8 to 15 load levels 1 to 8. 43 and
   * 44 run the selected entry, and 42 goes back one menu.
   */
  private static void handleMenuAction(int action) {
    if ((action & 0x10000) != 0) {
      return;
    }
    switch (action &= 0xffff) {
      case 1:
        setMenu(7, 1);
        return;
      case 2:
        setMenu(2, 1);
        return;
      case 4:
        setMenu(13, 1);
        return;
      case 5:
        setScreen(10);
        layoutTextMenu();
        return;
      case 6:
        setMenu(4, 1);
        return;
      case 7:
        setScreen(14);
        layoutTextMenu();
        return;
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
        selectedLevel = action - 7;
        GameObject.releaseAll();
        setScreen(6);
        return;
      case 16:
        selectedLevel = continueLevel;
        GameObject.releaseAll();
        setScreen(6);
        return;
      case 18:
        musicOn = !musicOn;
        if (!musicOn) {
          stopTrack();
        }
        frameTimer = 0;
        syncSettings(true);
        return;
      case 20:
        vibrateOn = !vibrateOn;
        vibrate(700);
        frameTimer = 0;
        syncSettings(true);
        return;
      case 23:
        resumeTrack();
        setScreen(8);
        frameTimer = 0;
        return;
      case 24:
        setMenu(12, 1);
        return;
      case 25:
        setMenu(6, 1);
        frameTimer = 0;
        return;
      case 27:
        setScreen(0);
        return;
      case 28:
      case 31:
        if (screenState == 9) {
          setMenu(3, 1);
          frameTimer = 0;
          return;
        }
        setMenu(0, 1);
        return;
      case 30:
        setScreen(5);
        setMenu(0, 1);
        GameObject.resetStats();
        playTrack(5);
        return;
      case 33: {
        // Retry keeps the saved world and coins across restartLevel and restores the world if one
        // was saved.
        int world = GameObject.savedWorld;
        int coins = GameObject.savedCoins;
        GameObject.releaseAll();
        restartLevel();
        GameObject.savedWorld = world;
        if (GameObject.savedWorld != 0) {
          GameObject.world = GameObject.savedWorld;
        }
        GameObject.savedCoins = coins;
        return;
      }
      case 34:
        setMenu(3, 1);
        frameTimer = 0;
        return;
      case 36:
      case 37:
        // The first-run sound prompt: action 36 turns music on and 37 off.
        musicOn = action == 36;
        syncSettings(true);
        setScreen(4);
        playTrack(5);
        frameTimer = 0;
        return;
      case 39:
      case 40:
      case 41:
        modeChoice = action - 39;
        syncSettings(true);
        setMenu(1, 1);
        return;
      case 42:
        if (menuId == 1) {
          setMenu(7, 1);
          return;
        }
        if (menuId == 7) {
          setMenu(0, 1);
          return;
        }
        if (menuId == 3) {
          setScreen(8);
          frameTimer = 0;
          return;
        }
        if (menuId != 2 && menuId != 13) {
          break;
        }
        if (screenState == 9) {
          setMenu(3, 1);
          frameTimer = 0;
          return;
        }
        setMenu(0, 1);
        return;
      case 43:
      case 44:
        handleMenuAction(menuItems[menuSelection]);
        return;
      case 67:
        setMenu(8, 1);
        return;
      case 69:
        stopTrack();
        GameObject.releaseAll();
        // Advances currentLevel and restarts; stats are reset first unless mode 0 is selected.
        currentLevel++;
        if (modeChoice != 0) {
          GameObject.resetStats();
        }
        restartLevel();
        return;
      case 70:
        setScreen(5);
        setMenu(0, 1);
        GameObject.resetStats();
        playTrack(5);
        break;
      case 71:
      case 72:
      case 74:
        GameObject.resetStats();
        setMenu(0, 1);
        playTrack(5);
        return;
      case 75:
      case 86:
        if (!areUrlsDisabled()) {
          setScreen(16);
          GameObject.resetStats();
          linksSeen = true;
          syncSettings(true);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Wraps string 77 for screen 10 or string 76 for screen 14 at 25 characters per line and starts
   * the text at y 90.
   */
  private static void layoutTextMenu() {
    if (screenState == 10) {
      textLineCount = wrapText(getString(77), 0, 25);
    } else if (screenState == 14) {
      textLineCount = wrapText(getString(76), 0, 25);
    }
    textScrollY = 90;
  }

  private static void drawTextMenu() {
    graphics.setClip(0, 0, 128, 150);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 150);
    graphics.setClip(0, 30, 128, 90);
    for (int i = 0; i < textLineCount; i++) {
      if (textScrollY + 15 * i > 20 && textScrollY + 15 * i < 100) {
        if (screenState == 10) {
          drawTextRange(
              graphics, getString(77), lineBreaks[i] + 1, lineBreaks[i + 1], 64, textScrollY + 15 * i, Graphics.HCENTER | Graphics.TOP, 0, 0
          );
        } else {
          drawTextRange(
              graphics, getString(76), lineBreaks[i] + 1, lineBreaks[i + 1], 1, textScrollY + 15 * i, Graphics.TOP | Graphics.LEFT, 0, 0
          );
        }
      }
    }

    textScrollY -= 2;
    if (textScrollY + textLineCount * 15 < 20) {
      if (screenState == 10) {
        textScrollY = 90;
      } else {
        selectedLevel = 0;
        GameObject.releaseAll();
        setScreen(6);
      }
    }
    graphics.setClip(0, 135, 128, 15);
    if (screenState == 10) {
      drawSoftKeys(42, -1);
      if ((keysPressed & 0x8000) != 0) {
        setMenu(0, menuSelection);
        setScreen(5);
      }
    } else {
      drawSoftKeys(-1, 45);
      if ((keysPressed & 0x14020) != 0) {
        selectedLevel = 0;
        GameObject.releaseAll();
        setScreen(6);
      }
    }
  }

  private static void drawStartScreen() {
    graphics.setClip(0, 0, 128, 150);
    try {
      if (spImage == null) {
        spImage = Image.createImage("/sp");
      }
      if (cpImage == null) {
        cpImage = Image.createImage("/cp");
      }
    } catch (Exception exception) {
    }
    graphics.drawImage(spImage, 0, 0, 0);
    graphics.drawImage(cpImage, 31, 141, 0);
    // The prompt blinks 5 frames on, 5 off.
    if (frameTimer % 10 < 5) {
      drawText(
          graphics, getStringAt(52), 64, 129, Graphics.HCENTER | Graphics.TOP, 1, 0
      );
    }
    frameTimer++;
    if (keysPressed != 0) {
      setScreen(5);
      // With progress saved, returning to menu 0 restores selection 2, the continue entry.
      savedSelection = levelsOpen > 1 ? 2 : 1;
      setMenu(0, 1);
    }
  }

  /**
   * Frames 0 to 29 show the "/u" image with string 84, frames 30 to 69 show string 85, and frame
   * 70 opens the sound prompt, menu 5.
   */
  private static void drawSplashScreen() {
    try {
      if (introCounter < 30) {
        if (introCounter == 0) {
          logoImage = Image.createImage("/u");
        }
        graphics.setClip(0, 0, 128, 150);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 150);
        drawWrappedText(
            graphics, getStringAt(84), 64, 105, 10, 25, Graphics.HCENTER | Graphics.TOP, 0, 0
        );
        if (logoImage == null) {
          logoImage = Image.createImage("/u");
        }
        graphics.drawImage(logoImage, 64, 30, Graphics.HCENTER | Graphics.TOP);
      } else if (introCounter >= 30 && introCounter < 70) {
        graphics.setClip(0, 0, 128, 150);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 150);
        drawWrappedText(
            graphics, getStringAt(85), 64, 75, 10, 25, Graphics.HCENTER | Graphics.VCENTER, 0, 0
        );
      } else if (introCounter == 70) {
        textPage = 1;
        logoImage = null;
        setScreen(5);
        setMenu(5, 1);
      }
      introCounter++;
    } catch (Exception exception) {
    }
  }

  private static final void setClipRegion(int x, int y, int w, int h) {
    graphics.setClip(x, y, w, h);
  }

  private static void clearKeys() {
    keysPrev = 0;
    keysPressed = 0;
    keysNow = 0;
  }

  public final void keyPressed(int keyCode) {
    // Presses replace the mask, so only the most recent key counts as held.
    keysNow = keyCodeToMask(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    keysNow = keyCodeToMask(keyCode);
  }

  /**
   * A key a frame has already seen is simply cleared; one released before any frame saw it is kept
   * for one frame through keysReleased.
   */
  public final void keyReleased(int keyCode) {
    int mask = keyCodeToMask(keyCode);
    if ((keysPrev & mask) != 0) {
      keysNow &= ~mask;
      return;
    }
    keysReleased |= mask;
  }

  /**
   * Each key code maps to one bit, with paired negative and positive codes sharing a bit. Digits
   * '0' to '9' use bits 0 to 9, '*' 0x40000 and '#' 0x80000; unknown codes map to 0 and are
   * ignored.
   */
  private static int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -107:
      case -22:
        return 65536;
      case -106:
      case -21:
        return 32768;
      case -20:
      case 20:
        return 16384;
      case -6:
      case 6:
        return 2048;
      case -5:
      case 5:
        return 8192;
      case -2:
      case 2:
        return 4096;
      case -1:
      case 1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  private static void loadSoundData() {
    try {
      openResource("/d4", true);
      // A pack has one more offset than entries, so resourceCount - 1 entries are loaded.
      soundData = new byte[resourceCount - 1][];
      for (int i = 0; i < resourceCount - 1; i++) {
        soundData[i] = readResource(i, false);
      }

      closeResource();
    } catch (Exception exception) {
    }
  }

  /**
   * Does nothing with music off or when the track is already playing. Restarting the same track
   * reuses its player; otherwise the old player is closed and a new one is built from the sound
   * data. Failures are swallowed.
   */
  public static void playTrack(int track) {
    if (!musicOn) {
      return;
    }
    if (player != null && track == currentTrack && player.getState() == Player.STARTED) {
      return;
    }
    if (currentTrack >= 0) {
      stopTrack();
    }
    if (player != null && track == currentTrack) {
      try {
        player.start();
      } catch (Exception exception) {
      }
      currentTrack = track;
      return;
    }
    try {
      if (player != null) {
        player.close();
        player = null;
      }
      currentTrack = track;
      if (track < 7) {
        player = Manager.createPlayer(
            new ByteArrayInputStream(soundData[track]), "audio/midi"
        );
      } else {
        player = Manager.createPlayer(
            new ByteArrayInputStream(soundData[track]), "audio/x-wav"
        );
      }
      player.realize();
      player.start();
    } catch (Exception exception) {
    }
  }

  /**
   * Stops and releases resources but keeps the player, so playTrack can restart the same track
   * without rebuilding it.
   */
  private static void stopTrack() {
    try {
      if (player == null) {
        return;
      }
      if (player.getState() == Player.STARTED) {
        player.stop();
      }
      if (player.getState() == Player.PREFETCHED) {
        player.deallocate();
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Only music actually playing is paused, and only then is it marked for resumeTrack.
   */
  private static void pauseTrack() {
    if (musicOn && player != null && player.getState() == Player.STARTED) {
      try {
        player.stop();
        musicPausedByHide = true;
      } catch (Exception exception) {
      }
    }
  }

  private static void resumeTrack() {
    if (musicPausedByHide && musicOn && player != null) {
      try {
        player.start();
        musicPausedByHide = false;
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Reads the string table: 6 skipped bytes, a big-endian 16-bit count, then modified UTF-8
   * strings as DataInputStream reads them. The application version is then written into the about
   * text, string 77.
   */
  private static void loadStrings(byte[] data) {
    if (data == null) {
      return;
    }
    try {
      InputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      in.skip(6L);
      short count = in.readShort();
      strings = new String[count];
      for (int j = 0; j < count; j++) {
        strings[j] = in.readUTF();
      }

      in.close();
      bytes.close();
    } catch (Exception exception) {
    }
    // insert the MIDlet version after the ^VERS marker of the about text
    String version = GloftRRRA.instance.getAppProperty("MIDlet-Version");
    String about = strings[77];
    // The version, preceded by a space, goes just before the next '^' after the marker; '^' is
    // also the forced line break of wrapText.
    int marker = about.indexOf("^VERS") + 1;
    int end = about.indexOf('^', marker);
    if (version != null) {
      about = about.substring(0, end) + " " + version + about.substring(end);
    }
    strings[77] = about;
  }

  /**
   * Strings 18 and 20 are on/off labels: the next id is used when music or vibration is off.
   */
  private static String getString(int id) {
    if (id == 18) {
      return getStringAt(musicOn ? id : id + 1);
    }
    if (id == 20) {
      return getStringAt(vibrateOn ? id : id + 1);
    }
    return getStringAt(id);
  }

  /**
   * Ids outside the table give an empty string.
   */
  private static String getStringAt(int index) {
    if (index >= 0 && index < strings.length) {
      return strings[index];
    } else {
      return "";
    }
  }

  /**
   * First maps characters to glyphs and measures the total width, then applies the anchor and
   * draws. Unknown characters advance 4 pixels like a space. Each glyph advances by its width from
   * frameData plus the font's spacing; a range may hold at most 75 characters.
   */
  private static void drawTextRange(Graphics g, String str, int startIndex, int endIndex, int x, int y, int anchor, int glyphSet, int palette) {
    fontSets[glyphSet].palette = palette;
    int width = 0;
    byte height = fontSets[glyphSet].moduleSizes[1];
    for (int j = startIndex; j < endIndex; j++) {
      char c = str.charAt(j);
      int glyph;
      if (c >= 'A' && c <= 'Z') {
        glyph = c - 'A' + letterBase;
      } else if (c >= '0' && c <= '9') {
        glyph = c - '0' + digitBase;
      } else {
        glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
            .indexOf(c);
      }
      textGlyphs[j - startIndex] = (short) glyph;
      if (textGlyphs[j - startIndex] == -1) {
        width += 4;
      } else {
        width += fontSets[glyphSet].frameData[glyph * 4 + 2] + charSpacing[glyphSet];
      }
    }

    textWidth = width;
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    }
    for (int i = 0; i < endIndex - startIndex; i++) {
      if (textGlyphs[i] == -1) {
        x += 4;
      } else {
        fontSets[glyphSet].draw(
            g, textGlyphs[i], x, y, 0, 0, 0
        );
        x += fontSets[glyphSet].frameData[textGlyphs[i] * 4 + 2]
            + charSpacing[glyphSet];
      }
    }
  }

  private static void drawText(Graphics g, String str, int x, int y, int anchor, int glyphSet, int palette) {
    drawTextRange(g, str, 0, str.length(), x, y, anchor, glyphSet, palette);
  }

  /**
   * maxWidth counts characters, not pixels. A line breaks at its last space once it grows past
   * maxWidth, or at a '^'; a line with no space grows until a space or the end. For example "AB CD
   * EF" with width 4 gives lines "AB CD" and "EF", with lineBreaks -1, 5, 8.
   */
  private static int wrapText(String str, int startIndex, int maxWidth) {
    lineBreaks[0] = -1;
    int pos = startIndex;
    int length = str.length();
    int lines = 0;
    int lastSpace = 0;
    while (true) {
      if (pos < length && str.charAt(pos) != '^') {
        if (str.charAt(pos) == ' ') {
          lastSpace = pos;
        }
        if (pos - startIndex <= maxWidth || lastSpace == startIndex) {
          pos++;
          continue;
        }
        pos = lastSpace;
      }
      lineBreaks[lines + 1] = (short) pos;
      lines++;
      if (pos == length) {
        return lines;
      }
      pos++;
      startIndex = pos;
      lastSpace = pos;
    }
  }

  private static void drawWrappedText(Graphics g, String str, int x, int y, int lineSpacing, int maxWidth, int anchor, int glyphSet, int palette) {
    int lines = wrapText(str, 0, maxWidth);
    int pages = lines * lineSpacing / 150 + 1;
    int perPage = lines / pages + (lines % pages == 0 ? 0 : 1);
    int count = perPage;
    if (textPage <= pages) {
      if (textPage == pages) {
        count = lines - (pages - 1) * perPage;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
        y -= count * lineSpacing / 2;
      }
      int align = Graphics.HCENTER;
      if ((anchor & Graphics.LEFT) != 0) {
        align = Graphics.LEFT;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        align = Graphics.RIGHT;
      }
      for (int line = perPage * (textPage - 1); line < perPage * (textPage - 1) + count; line++) {
        drawTextRange(
            g, str, lineBreaks[line] + 1, lineBreaks[line + 1], x, y + lineSpacing * (line % perPage), align | Graphics.TOP, glyphSet, palette
        );
      }

      // the splash screen pages through long texts over time
      if (pages > 1 && screenState == 1 && introCounter == 30 + 40 / pages * textPage + 40 % pages) {
        // With 2 pages the splash screen turns to page 2 at frame 50.
        textPage++;
      }
    }
  }

  /**
   * Keeps settings in the first record of the "R4" store. Saving overwrites it or adds it; loading
   * without a record keeps the current values. Errors are swallowed and the store is closed either
   * way.
   */
  private static void syncSettings(boolean save) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("R4", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (save) {
        // The layout is music, vibrate, modeChoice, levelsOpen, continueLevel and linksSeen in
        // bytes 0-5; bytes 6-7 are unused. The first record is overwritten, or one is added if
        // none exists.
        byte[] record = new byte[8];
        record[0] = (byte) (musicOn ? 1 : 0);
        record[1] = (byte) (vibrateOn ? 1 : 0);
        record[2] = (byte) modeChoice;
        record[3] = (byte) levelsOpen;
        record[4] = (byte) continueLevel;
        record[5] = (byte) (linksSeen ? 1 : 0);
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), record, 0, record.length);
        } else {
          store.addRecord(record, 0, record.length);
        }
      } else if (records.hasNextElement()) {
        byte[] record = store.getRecord(records.nextRecordId());
        musicOn = record[0] != 0;
        vibrateOn = record[1] != 0;
        modeChoice = record[2];
        // levelsOpen is the number of levels open on the level menu. completeLevel raises it and the
        // level menu wraps at it.
        levelsOpen = record[3];
        continueLevel = record[4];
        linksSeen = record[5] != 0;
      }
      records.destroy();
    } catch (Exception ex) {
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Little-endian signed 16-bit: bytes 0x34, 0x12 give 0x1234.
   */
  public static short readShort(byte[] array, int offset) {
    return (short) (array[offset++] & 0xff | (array[offset] & 0xff) << 8);
  }

  /**
   * Little-endian 32-bit.
   */
  public static int readInt(byte[] array, int offset) {
    return array[offset++] & 0xff | (array[offset++] & 0xff) << 8 | (array[offset++] & 0xff) << 16 | (array[offset] & 0xff) << 24;
  }

  /**
   * Pack layout: a little-endian 16-bit count, count 32-bit offsets with the last marking the end,
   * then the data. Preloading reads every entry back to back from the stream and closes it;
   * otherwise the stream stays open for forward-only reads. Any open pack is closed first.
   */
  private static void openResource(String name, boolean preloadAll) {
    closeResource();
    resourceName = name;
    try {
      resourceStream = "a".getClass().getResourceAsStream(name);
      resourceCount = resourceStream.read() & 0xff;
      resourceCount += (resourceStream.read() & 0xff) << 8;
      resourceOffsets = new int[resourceCount];
      for (int k = 0; k < resourceCount; k++) {
        resourceOffsets[k] = resourceStream.read() & 0xff;
        resourceOffsets[k] += (resourceStream.read() & 0xff) << 8;
        resourceOffsets[k] += (resourceStream.read() & 0xff) << 16;
        resourceOffsets[k] += (resourceStream.read() & 0xff) << 24;
      }

      if (preloadAll) {
        resourceBlobs = new byte[resourceCount][];
        for (int l = 0; l < resourceCount - 1; l++) {
          int length = resourceOffsets[l + 1] - resourceOffsets[l];
          if (length > 0) {
            resourceBlobs[l] = new byte[length];
            new DataInputStream(resourceStream).readFully(resourceBlobs[l]);
          }
        }

        resourceStream.close();
        resourceStream = null;
      } else {
        resourceReadPos = 0;
      }
    } catch (Exception exception) {
    }
  }

  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
      } catch (Exception exception) {
      }
    }
    resourceName = null;
    resourceOffsets = null;
    resourceBlobs = null;
    resourceCount = 0;
  }

  /**
   * Drops a preloaded entry so its memory can be reclaimed.
   */
  private static void removeResource(int index) {
    if (index >= 0 && index < resourceCount - 1
        && resourceBlobs != null) {
      resourceBlobs[index] = null;
    }
  }

  /**
   * Returns entry index of the open pack, or null for an invalid index or an empty entry. A
   * streamed pack skips ahead from the last read entry and returns null for an entry before it, so
   * entries must be read in increasing order.
   */
  private static byte[] readResource(int index, boolean copy) {
    if (index < 0 || index >= resourceCount - 1) {
      return null;
    }
    int length = resourceOffsets[index + 1] - resourceOffsets[index];
    if (length == 0) {
      return null;
    }
    if (resourceBlobs != null) {
      if (copy) {
        byte[] entry = new byte[length];
        System.arraycopy(resourceBlobs, index, entry, 0, length);
        return entry;
      }
      return resourceBlobs[index];
    }
    // streamed resources can only be read forwards
    byte[] entry = null;
    try {
      if (index < resourceReadPos) {
        return null;
      }
      int gap = resourceOffsets[index] - resourceOffsets[resourceReadPos];
      DataInputStream in = new DataInputStream(resourceStream);
      if (gap > 0) {
        in.skipBytes(gap);
      }
      entry = new byte[length];
      in.readFully(entry);
      resourceReadPos = index + 1;
    } catch (Exception exception) {
    }
    return entry;
  }

  /**
   * Runs the link screen each frame: images are loaded once, app pages whose URL is "DEL" are
   * disabled, and the store page is disabled when no store URL is usable. The current page is then
   * drawn.
   */
  private static void loadLinkMenuImages() {
    try {
      if (linkImages == null) {
        linkImages = new Image[8];
        linkImages[0] = Image.createImage("/lj21");
        linkImages[1] = Image.createImage("/lj22");
        linkImages[2] = Image.createImage("/lj23");
        linkImages[3] = Image.createImage("/g");
        linkImages[4] = Image.createImage("/lj41");
        linkImages[5] = Image.createImage("/lj42");
        linkImages[6] = Image.createImage("/lj43");
        linkImages[7] = Image.createImage("/lj44");
      }
      if (linkIndexMap == null) {
        linkIndexMap = new int[4];
      }
      for (int i = 0; i < 3; i++) {
        if (appUrls[i] != null && appUrls[i].compareTo("DEL") == 0) {
          urlDisabled[i] = 1;
        }
      }
      urlDisabled[3] = noStoreUrls(storeUrls);
      urlsAvailable = hasMultiplePages(urlDisabled);
      drawLinkPage();
    } catch (Exception exception) {
    }
    frameTimer++;
  }

  /**
   * A disabled page only moves on to the next page this frame. Page 3 lists store links from
   * menuTable[14], each row with its image, and linkIndexMap records which entry each row shows.
   */
  private static void drawLinkPage() {
    if (urlDisabled[menuPage] == 1) {
      menuPage++;
      return;
    }
    blinkTick = (blinkTick + 1) % 5;
    graphics.setClip(0, 0, 128, 150);
    for (int i = 0; i <= gradientBandCount; i++) {
      graphics.setColor(gradientColorA[0] + (gradientColorB[0] - gradientColorA[0]) / gradientBandCount * i,
          gradientColorA[1] + (gradientColorB[1] - gradientColorA[1]) / gradientBandCount * i,
          gradientColorA[2] + (gradientColorB[2] - gradientColorA[2]) / gradientBandCount * i);
      graphics.fillRect(0, 75 - (i + 1) * gradientBandHeight, 128, gradientBandHeight);
      graphics.fillRect(0, 75 + i * gradientBandHeight, 128, gradientBandHeight);
    }
    graphics.drawImage(linkImages[menuPage], 64, 2, Graphics.HCENTER | Graphics.TOP);
    if (appUrls[menuPage] != null && appUrls[menuPage].indexOf("http://") >= 0) {
      urlActive = 1;
    }
    if (menuPage != 3 && urlActive != 1) {
      drawSoftKeys(menuItems[menuItems.length - 2], -1);
    } else {
      drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
    }
    // Side arrows appear only when more than one page is enabled.
    if (urlsAvailable) {
      libSprites[40].draw(graphics, 14, frameTimer % 2, 55, 0, 0, 0);
      libSprites[40].draw(graphics, 15, 128 - frameTimer % 2, 55, 0, 0, 0);
    }
    menuItems = menuTable[14];
    switch (menuPage) {
      case 0:
      case 1:
      case 2:
        drawWrappedText(graphics, getStringAt(pageTitleIds[menuPage]), 64, 127, 10, 25, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
        if (blinkTick != 0 && urlActive == 1) {
          graphics.setClip(0, 0, 128, 150);
          graphics.setColor(0xff0000);
          graphics.fillRect(31, 64, 70, 20);
          drawWrappedText(graphics, getStringAt(95), 64, 75, 10, 12, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
        }
        break;
      case 3: {
        drawText(graphics, getStringAt(linkTextIds[2]), 64, 42, Graphics.HCENTER | Graphics.VCENTER, 1, 1);
        int shown = 0;
        for (int i = 1; i < menuItems.length - 2; i++) {
          if (storeUrls[i - 1] != null && storeUrls[i - 1].compareTo("DEL") != 0
              && storeUrls[i - 1].indexOf("http://") >= 0) {
            linkIndexMap[shown] = i;
            shown++;
            graphics.setClip(30, 40 + shown * 20 - 3, 100, 33);
            int highlight = 0;
            if (linkSelection == shown && blinkTick != 0) {
              highlight = 1;
            }
            drawWrappedText(graphics, getString(menuItems[i]), 30, 40 + shown * 20, 10, 18, Graphics.LEFT, 0, highlight);
            graphics.setClip(11, 37 + shown * 20, 30, 30);
            graphics.drawImage(linkImages[3 + i], 11, 37 + shown * 20, Graphics.TOP | Graphics.LEFT);
            linkCount = shown + 1;
          }
        }
        break;
      }
      default:
        break;
    }
    handleLinkInput();
  }

  private static void handleLinkInput() {
    // Page keys wrap over pages 0 to 3 and skip disabled ones; the up and down masks move the
    // store selection with wrap. The left soft key returns to menu 0 on the links entry and frees
    // the images.
    if ((keysPressed & 0x2040) != 0) {
      urlActive = 0;
      linkSelection = 1;
      menuPage++;
      if (menuPage > 3) {
        menuPage -= 4;
      }
      if (urlDisabled[menuPage] == 1) {
        nextLinkPage(3);
      }
    } else if ((keysPressed & 0x1010) != 0) {
      urlActive = 0;
      linkSelection = 1;
      menuPage--;
      if (menuPage < 0) {
        menuPage += 4;
      }
      if (urlDisabled[menuPage] == 1) {
        prevLinkPage();
      }
    } else if ((keysPressed & 0x404) != 0) {
      if (linkSelection <= 1) {
        linkSelection = linkCount;
      }
      linkSelection--;
    } else if ((keysPressed & 0x900) != 0) {
      linkSelection++;
      if (linkSelection >= linkCount) {
        linkSelection = 1;
      }
    } else if ((keysPressed & 0x8000) != 0) {
      menuPage = 0;
      menuSelection = 3;
      setMenu(0, menuSelection);
      setScreen(5);
      linkImages = null;
      menuPage = 0;
      urlActive = 0;
      blinkTick = 0;
      linkIndexMap = null;
    } else if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
      try {
        if (menuPage == 3) {
          // The selected row maps through linkIndexMap to its menu entry, and entry i uses store
          // URL i - 1.
          GloftRRRA.instance.platformRequest(storeUrls[linkIndexMap[linkSelection - 1] - 1]);
        }
        if (urlActive == 1) {
          GloftRRRA.instance.platformRequest(appUrls[menuPage]);
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Steps back through pages, wrapping to 3, until an enabled page; at least one page must be
   * enabled or the recursion never ends.
   */
  private static void prevLinkPage() {
    urlActive = 0;
    linkSelection = 1;
    menuPage--;
    if (menuPage < 0) {
      menuPage += 4;
    }
    if (urlDisabled[menuPage] == 1) {
      prevLinkPage();
    }
  }

  /**
   * Steps forward through pages, wrapping after lastPage, until an enabled page.
   */
  private static void nextLinkPage(int lastPage) {
    urlActive = 0;
    linkSelection = 1;
    menuPage++;
    if (menuPage > lastPage) {
      menuPage -= lastPage + 1;
    }
    if (urlDisabled[menuPage] == 1) {
      nextLinkPage(lastPage);
    }
  }

  private static int noStoreUrls(String[] urls) {
    int count = 1;
    for (int i = 1; i < 5; i++) {
      count++;
      if (urls[i - 1] == null || urls[i - 1].compareTo("DEL") == 0 || urls[i - 1].indexOf("http://") < 0) {
        count--;
      }
    }
    if (count == 1) {
      return 1;
    }
    return 0;
  }

  /**
   * False only when exactly one page is enabled.
   */
  private static boolean hasMultiplePages(int[] disabled) {
    int enabled = 0;
    for (int i = 0; i < 4; i++) {
      if (disabled[i] == 0) {
        enabled++;
      }
    }
    if (enabled == 1) {
      return false;
    }
    return true;
  }

  /**
   * Reads link URLs from application properties; page 3 is always "DEL" because it is the store
   * list page.
   */
  private static void loadAppUrls() {
    appUrls = new String[4];
    storeUrls = new String[4];
    try {
      appUrls[0] = getUrl("URL-MMN");
      appUrls[1] = getUrl("URL-BBRK");
      appUrls[2] = getUrl("URL-ASP3");
      appUrls[3] = "DEL";
      storeUrls[0] = getUrl("URL-BS");
      storeUrls[1] = getUrl("URL-WH");
      storeUrls[2] = getUrl("URL-ACTION");
      storeUrls[3] = getUrl("URL-OPERATOR");
    } catch (Exception exception) {
    }
  }

  private static String getUrl(String key) {
    String url = GloftRRRA.instance.getAppProperty(key);
    // A missing property stays null; others are trimmed.
    return url == null ? null : url.trim();
  }

  /**
   * True only when every app URL is "DEL" and every store URL is missing, "DEL" or empty; any
   * other app URL, or a single usable store URL, returns false. Null arrays count as disabled.
   */
  private static boolean areUrlsDisabled() {
    int missing = 0;
    if (appUrls != null) {
      for (int i = 0; i < appUrls.length; i++) {
        if (appUrls[i] == null) {
          return false;
        }
        if (appUrls[i].compareTo("") == 0) {
          return false;
        }
        if (appUrls[i].compareTo("DEL") != 0) {
          return false;
        }
      }
    }
    if (storeUrls != null) {
      for (int i = 0; i < storeUrls.length; i++) {
        if (storeUrls[i] == null || storeUrls[i].compareTo("DEL") == 0 || storeUrls[i].compareTo("") == 0) {
          missing++;
        }
      }
      if (missing == 4) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Draws the particle effect into g, or the current paint graphics when g is null. The head
   * object and five trails are made on first use. A finished trail restarts only after at least
   * five frames since the last restart, so trails start staggered. The head picks a random
   * animation when its current one ends.
   */
  private static void drawParticles(Graphics g) {
    if (g == null) {
      g = graphics;
    }
    if (Trail.head == null) {
      Trail.head = new GameObject();
      Trail.head.spriteSet = libSprites[36];
    }
    if (Trail.trails == null) {
      Trail.trails = new Trail[5];
      for (int i = 0; i < 5; i++) {
        Trail.trails[i] = new Trail(i % 4);
      }
    }
    int width = (Trail.nextRandom(1800) >> 2) + 150 + 1;
    int points = (Trail.nextRandom(64) >> 1) + 32 + 1;
    Trail.index++;
    for (int i = 0; i < 5; i++) {
      if (Trail.trails[i].done && Trail.index > 4) {
        Trail.trails[i].setup(width, points, Trail.nextRandom(3) == 0);
        Trail.index = 0;
      }
      Trail.trails[i].update();
    }
    g.setClip(0, 0, 128, 134);
    Trail.head.tick();
    if (Trail.head.animDone) {
      int anim = Trail.nextRandom(13);
      Trail.head.setAnim(anim, 0);
    }
    for (int i = 0; i < 5; i++) {
      Trail.trails[i].render(g);
    }
  }

  /**
   * Drops the head object so the next drawParticles call creates it again.
   */
  public static void clearParticles() {
    Trail.head = null;
  }
}
