/*
 * Runs the map part of the game: a menu of ten areas (sceneKind 1) and, for the chosen area, a
 * world picture of ten places per page (sceneKind 0), with pop-up panels chosen by sceneId drawn
 * over either. Each frame, handleKey steps any running script first and then routes input by
 * sceneId. Only state 2, which has no panel, reaches updateScene and cursor movement, while
 * paintScene draws the scene and then the panel. Choosing a place in handleCellAction charges
 * Settings stats, stores a reward in pendingValue and opens a panel that pays it out. Taps only
 * set the MainCanvas key flags that handleKey reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps scene and panel state in plain fields rather than in per-panel objects. enterScene resets
 * a scene and loadPanelImages resets a panel, so a field added for one panel must be cleared in
 * loadPanelImages or it carries into the next one. Several fields change meaning with the panel:
 * for example, selection is a button index in panels 12 and 13 but an animation counter in 9 and
 * 10.
 */
public class GameScene {
    /**
     * Owning canvas. Its mapPosition, heroScripts, heroScriptSlots, dayCount, tutorialActive and
     * hasSpecialItem are read and written here, so this scene shares that state with the rest of
     * the game.
     */
    MainCanvas game;
    /**
     * 0 for the world picture and 1 for the area menu, set only by enterScene. It is -1 until the
     * constructor calls enterScene, and paintScene and updateScene do nothing for any other value.
     */
    private int sceneKind = -1;
    /**
     * Active panel: 2 means none, 3 a dialog, 4 a message box, 5 to 11 the timed reward panels, 12
     * the shop, 13 the rank panel and 14 the list built in slotRows. loadPanelImages sets it after
     * loading, while openDialog, selectCell, setHeroCount and showMenuImage set 3 directly without
     * a reset.
     */
    private int sceneId = -1;
    /**
     * Built only for panel 14. It has one row per Settings.counts entry equal to 3, in index
     * order, with that index in column 0 and column 1 left at 0. It is null in every other panel,
     * and painting and pointer handling in panel 14 read its length.
     */
    public int[][] slotRows;
    /**
     * The one running script. startScript creates it only when this is null, and
     * enterSceneOrUpdate drops it once it has finished.
     */
    public ScriptInterpreter script;
    /**
     * Images of the current scene, replaced by enterScene. The same index can mean different
     * pictures in the two scenes: index 3 is the area title strip in both, but index 6 is the
     * place cursor only in the world.
     */
    public Image[] sceneImages;
    /**
     * Images of the current panel, rebuilt by loadPanelImages and left null for ids it has no case
     * for, such as 2 and 3. openDialog fills slots 0 to 2 with portrait images instead.
     */
    public Image[] uiImages;
    /**
     * Picture drawn over the world map, set by showMenuImage. enterScene and loadPanelImages clear
     * it only while eventTriggered is false, so an event picture survives the panel changes of its
     * dialog. While it is set, paintWorld hides the place cursor, the side arrow and the hero
     * markers.
     */
    public Image overlayImage;
    /**
     * Area chosen in the menu, 0 to 9. It picks the title row and the iconPositions and
     * menuMarkers entries, and its parity picks the world page.
     */
    public int menuIndex = 0;
    /**
     * World page: 0 for even areas and 1 for odd ones, as set by updateMenu. page * 10 is the
     * first cellTable row of the page.
     */
    public int page = 0;
    /**
     * Place under the cursor, 0 to 9 within the page, kept equal to rowPlan[row][column] by every
     * move. The matching cellTable row is cursor + page * 10.
     */
    public int cursor = 0;
    /**
     * 0 for the upper row of places and 1 for the lower one; together with column it picks cursor.
     */
    public int row = 0;
    /**
     * Position along the row, 0 to 4.
     */
    public int column = 0;
    /**
     * Description of the place under the cursor, wrapped lazily in paintWorld. Every cursor move
     * sets it to null, so the next paint rewraps the new place's text and restarts textScroll.
     */
    public String[] wrappedText;
    /**
     * Wrapped name, price and description of the shop entry at itemIndex. It is set to null on
     * every item change so that paintScene rebuilds it.
     */
    public String[] itemText;
    /**
     * Upward scroll, in pixels, of a world description longer than two lines; updateScene advances
     * it.
     */
    public int textScroll = 0;
    /**
     * Upward scroll of itemText in the shop, advanced while painting rather than in an update.
     */
    public int itemTextScroll;
    /**
     * Added to drawing and hit-test positions in both scenes to move the whole layout sideways.
     */
    int offsetX;
    /**
     * Vertical counterpart of offsetX, also added to drawing and hit-test positions.
     */
    int offsetY;
    /**
     * Horizontal shift of the world picture, copied from cellTable column 2 on each update; it is
     * either 0 or shiftX.
     */
    public int cellX;
    /**
     * Vertical shift of the world picture, added to every map y position. The map band itself
     * starts 40 pixels below it.
     */
    public int cellY;
    /**
     * Negative when screenWidth is below 304, so cells that use this shift see the right part of
     * the picture; a 240-pixel screen gives -64. cellTable reads it during initialisation, which
     * works because fields initialise in declaration order. MainCanvas.screenWidth must be set
     * before construction.
     */
    public int shiftX = MainCanvas.screenWidth - 304;
    // per cell: unused, place type, x shift, cursor transform, cursor x, cursor y, column, row
    public int[][] cellTable = new int[][]{{0, 3, 0, 4, 32, 29, 0, 0},
            {0, 9, 0, 4, 87, 20, 1, 0},
            {0, 5, this.shiftX, 4, 143, 22, 2, 0},
            {0, 0, this.shiftX, 4, 203, 34, 3, 0},
            {0, 8, this.shiftX, 4, 263, 43, 4, 0},
            {0, 7, this.shiftX, 4, 259, 91, 4, 1},
            {0, 1, this.shiftX, 4, 185, 67, 3, 1},
            {0, 4, 0, 4, 133, 87, 2, 1},
            {0, 2, 0, 4, 86, 79, 1, 1},
            {0, 6, 0, 4, 21, 92, 0, 1},
            {0, 0, 0, 4, 78, 29},
            {0, 1, this.shiftX, 4, 148, 38},
            {0, 9, this.shiftX, 0, 150, 21},
            {0, 6, this.shiftX, 4, 219, 33},
            {0, 7, this.shiftX, 4, 274, 29},
            {0, 5, this.shiftX, 4, 242, 77},
            {0, 3, 0, 4, 194, 86},
            {0, 2, 0, 4, 113, 91},
            {0, 8, 0, 4, 63, 84},
            {0, 4, 0, 4, 24, 60}};
    /**
     * Per area: the x and y of the bobbing arrow drawn by paintMenu, then an x and y that
     * updateMenu adds 4 to for the centre of the closing wipe. Both pairs are relative to the
     * centred map picture.
     */
    int[][] iconPositions = new int[][]{{17, 31, 18, 39},
            {47, 23, 48, 31},
            {61, 66, 62, 74},
            {85, 44, 86, 52},
            {111, 23, 112, 31},
            {111, 74, 112, 82},
            {142, 40, 143, 48},
            {138, 82, 139, 90},
            {174, 70, 176, 78},
            {197, 39, 198, 47}};
    /**
     * Wipe from menu to world. updateMenu sets it with transitionTimer at screenHeight and shrinks
     * the circle to 0; enterScene(0) keeps the flag, and updateWorld then grows the circle back
     * and clears it. While it is set, no place can be chosen and the description text is hidden.
     */
    public boolean scrolling;
    /**
     * Radius of the clear circle that fillOutsideCircle leaves during scrolling or fading; 0 means
     * fully black. It moves by screenHeight / 10 per update, so each half of a wipe takes about
     * ten updates, for example 32-pixel steps on a 320-pixel screen.
     */
    public int transitionTimer;
    /**
     * Centre of the wipe circle: the chosen place's cursor spot when leaving the world, or the
     * area icon when leaving the menu.
     */
    public int animX;
    public int animY;
    /**
     * Wipe from world to menu. handleCellAction sets it on a place of type 0, updateWorld shrinks
     * the circle and calls enterScene(1), and updateMenu grows the circle back and clears the
     * flag.
     */
    public boolean fading;
    /**
     * Reward that handleCellAction computes before opening a panel from 5 to 11. handleKey pays it
     * out over time, or all at once on select, and counts it down as points are paid.
     */
    public int pendingValue;
    /**
     * Wrapped lines for the message box of panel 4 and the pop-ups of panels 12 and 13. Each block
     * is centred by the width of its first line.
     */
    public String[] message;
    /**
     * Step within the current panel. It is the animation frame in panels 5 to 7, and the mode in
     * panel 12 (0 choice, 1 buying, 2 selling) and panel 13 (0 choice, 1 confirm, 2 result).
     */
    public int subState;
    /**
     * Update counter for the timed steps of panels 5 to 11.
     */
    public int waitTicks;
    /**
     * In panels 5 to 7, true while waiting between animation steps and false when the next step is
     * due.
     */
    public boolean actionDone;
    /**
     * Highlighted button, 0 or 1, in panels 12 and 13. In panel 9 it is the figure frame, 0 to 3,
     * and in panel 10 a 0-to-50 counter whose two halves face the figure each way.
     */
    public int selection;
    /**
     * Number of 35-pixel frames the shop strip shows; this matches the 105-pixel clip in
     * paintScene.
     */
    public int visibleRows = 3;
    /**
     * Strip position at rest; an item that would fall left of it is scrolled back into view.
     */
    public int scrollOffset = 0;
    /**
     * Pixel shift of the shop strip: a multiple of 35 that is 0 or negative as later items scroll
     * into view.
     */
    public int scrollPos = this.scrollOffset;
    /**
     * Selected entry, which is a shop record, an owned item or a slotRows row depending on the
     * panel.
     */
    public int itemIndex;
    /**
     * Shows the message pop-up in panels 12 and 13. handleKey swallows keys while it is up and
     * hides it after 20 frames.
     */
    public boolean showMessage;
    /**
     * Counts updates in panel 9 so that the figure frame advances every third one.
     */
    public int animStep;
    /**
     * Marker image for hero scripts, loaded once by the constructor.
     */
    public Image cursorImage;
    /**
     * Set by checkEvent when the end event starts. It keeps overlayImage alive across resets and
     * makes handleKey and handlePointer page the dialog in panel 3 without a script. It is cleared
     * when panel 14 starts the chosen script.
     */
    boolean eventTriggered = false;
    /**
     * Wrapped dialog text, shown two lines at a time; null hides the text.
     */
    public String[] dialogLines = null;
    /**
     * Speaker passed to openDialog; 25 means no portrait.
     */
    int dialogKind = 0;
    /**
     * Index of the first dialog line shown. It stays even because it starts at 0 and grows by 2.
     */
    public int dialogPos;
    public int resetCounter = 0;
    /**
     * Pixels the portrait sits beyond its screen edge. openDialog starts it at the portrait width,
     * script state 47 halves it down to 1, and advanceDialog sets it to 100 for the next speaker.
     */
    public int portraitOffset;
    /**
     * 0 draws the portrait at the right edge and 1 draws it mirrored at the left; paintDialog
     * copies it from the parity of the script's lineIndex.
     */
    public int portraitSide;
    /**
     * Blinking prompt image of the dialog box. paintDialog loads it on first use, and enterScene
     * and loadPanelImages clear it.
     */
    public Image chestImage;
    /**
     * Progress of the curtain that uncovers a new overlay in paintWorld. showMenuImage sets it to
     * 0, and each paint adds 5 until it stops at 60, where no curtain is drawn.
     */
    int fadeTimer = 60;
    /**
     * The slot in game.heroScripts whose event started the current script. Set in runHeroScripts and
     * read by finishPendingScript.
     */
    public int pressedSlot;

    /**
     * Moves to the first place of the page and removes the picture shift. page is left alone
     * because updateMenu sets it right after this call.
     */
    public void resetCursor() {
        this.cellX = 0;
        this.cursor = 0;
        this.row = 0;
        this.column = 0;
    }

    /**
     * mapPosition[5] of 2 means the position was saved in the menu, so resume there; otherwise
     * open the world. Only the first day script starts, because startScript ignores later calls
     * while a script exists.
     */
    public GameScene(MainCanvas game) {
        this.game = game;
        // Loaded here rather than in enterScene, so the hero marker stays available through every
        // scene change.
        this.cursorImage = GameUtil.loadImage("Menu/39");
        if (game.mapPosition[5] == 2) {
            this.enterScene(1);
        } else {
            this.enterScene(0);
        }
        if (game.tutorialActive) {
            if (game.dayCount == 0) {
                this.startScript("Tou/JC-01");
            }
            if (game.dayCount == 15) {
                this.startScript("Tou/JC-09");
            }
            if (game.dayCount == 23) {
                this.startScript("Tou/JC-13");
            }
        }
    }

    /**
     * Records in MainCanvas.archiveSlots that the slot is used, and where: the area index in the
     * world, or 10 in the menu, which is one past the last area. The change is saved at once
     * through saveArchiveSlots.
     */
    public void markSlot(int slot) {
        MainCanvas.archiveSlots[slot][0] = 1;
        if (sceneKind == 0) {
            MainCanvas.archiveSlots[slot][1] = menuIndex;
        } else {
            MainCanvas.archiveSlots[slot][1] = 10;
        }
        game.saveArchiveSlots();
    }

    /**
     * Snapshot of the position, with [5] = 1 for world and 2 for menu, read once by enterScene.
     * heroScriptSlots mirrors heroScripts: 1 for an empty slot, otherwise 0 plus lineIndex. It must be
     * at least as long as heroScripts.
     */
    public void saveState() {
        this.game.mapPosition[0] = this.menuIndex;
        this.game.mapPosition[1] = this.page;
        this.game.mapPosition[2] = this.cursor;
        this.game.mapPosition[3] = this.row;
        this.game.mapPosition[4] = this.column;
        if (this.sceneKind == 0) {
            this.game.mapPosition[5] = 1;
        } else {
            this.game.mapPosition[5] = 2;
        }
        // When the game has no hero scripts, heroScriptSlots is left untouched and keeps its
        // earlier values.
        if (this.game.heroScripts != null) {
            for (int i = 0; i < this.game.heroScripts.length; i++) {
                if (this.game.heroScripts[i] != null) {
                    this.game.heroScriptSlots[i][0] = 0;
                    this.game.heroScriptSlots[i][1] = this.game.heroScripts[i].lineIndex;
                } else {
                    this.game.heroScriptSlots[i][0] = 1;
                }
            }
        }
    }

    /**
     * Switches to the given scene kind and rebuilds its images. Panel state is reset through
     * loadPanelImages(2), so a scene always starts with no panel. Keys and frameCount are cleared
     * so that the press which caused the switch is not handled again.
     */
    private void enterScene(int kind) {
        this.sceneKind = kind;
        MainCanvas.frameCount = 0;
        MainCanvas.clearKeys();
        this.sceneImages = null;
        this.wrappedText = null;
        if (!this.eventTriggered) {
            this.overlayImage = null;
        }
        this.chestImage = null;
        this.loadPanelImages(2);
        switch (kind) {
            case 0:
                // A saved world position (mapPosition[5] == 1) is restored once; setting the flag
                // to 0 stops later world entries from reusing it.
                if (this.game.mapPosition[5] == 1) {
                    this.menuIndex = this.game.mapPosition[0];
                    this.page = this.game.mapPosition[1];
                    this.cursor = this.game.mapPosition[2];
                    this.row = this.game.mapPosition[3];
                    this.column = this.game.mapPosition[4];
                    this.game.mapPosition[5] = 0;
                }
                this.sceneImages = new Image[12];
                this.sceneImages[0] = GameUtil.loadImage("Dplay/0");
                // The world picture depends on page, so it is reloaded on each entry: Menu/28 for
                // page 0 and Menu/29 for page 1.
                this.sceneImages[1] = GameUtil.loadImage("Menu/" + (28 + this.page));
                this.sceneImages[2] = GameUtil.loadImage("Menu/30");
                this.sceneImages[3] = GameUtil.loadImage("Menu/31");
                this.sceneImages[4] = GameUtil.loadImage("Menu/32");
                this.sceneImages[5] = GameUtil.loadImage("Menu/33");
                this.sceneImages[6] = GameUtil.loadImage("Menu/0");
                this.sceneImages[7] = GameUtil.loadImage("Menu/7");
                this.sceneImages[8] = GameUtil.loadImage("Menu/15");
                this.sceneImages[9] = GameUtil.loadImage("Menu/16");
                this.sceneImages[10] = GameUtil.loadImage("Menu/34");
                this.sceneImages[11] = GameUtil.loadImage("Gace/5");
                break;
            case 1:
                // A saved menu position (mapPosition[5] == 2) is restored once, in the same way as
                // for the world.
                if (this.game.mapPosition[5] == 2) {
                    this.menuIndex = this.game.mapPosition[0];
                    this.page = this.game.mapPosition[1];
                    this.cursor = this.game.mapPosition[2];
                    this.row = this.game.mapPosition[3];
                    this.column = this.game.mapPosition[4];
                    this.game.mapPosition[5] = 0;
                }
                // Only slots 0 to 5 are filled for the menu; paintMenu draws no slot above 5.
                this.sceneImages = new Image[12];
                this.sceneImages[0] = GameUtil.loadImage("Dplay/0");
                this.sceneImages[1] = GameUtil.loadImage("Menu/35");
                this.sceneImages[2] = GameUtil.loadImage("Menu/23");
                this.sceneImages[3] = GameUtil.loadImage("Menu/31");
                this.sceneImages[4] = GameUtil.loadImage("Menu/34");
                this.sceneImages[5] = GameUtil.loadImage("Menu/33");
                break;
            default:
                break;
        }
    }

    /**
     * Resets every panel field, loads the image set for id and then makes id the active panel.
     * Callers rely on this reset: showText's null check on message, the reward panels starting at
     * subState 0, and frameCount restarting at 0 for the pop-up timers.
     */
    public void loadPanelImages(int id) {
        MainCanvas.frameCount = 0;
        MainCanvas.inputLocked = false;
        MainCanvas.clearKeys();
        this.message = null;
        this.uiImages = null;
        // Kept while eventTriggered is set, so the event picture stays over the map during the
        // event's dialog and list.
        if (!this.eventTriggered) {
            this.overlayImage = null;
        }
        this.subState = 0;
        this.selection = 0;
        this.scrollPos = 0;
        this.itemIndex = 0;
        this.showMessage = false;
        this.itemText = null;
        this.chestImage = null;
        this.slotRows = null;
        switch (id) {
            case 4:
                this.uiImages = new Image[2];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                break;
            // Ids 5 to 11 share slots 0 to 6, which hold the panel frame, the background and the
            // images paintStats uses. They differ only in the figure images from slot 7 on.
            case 5:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/3");
                this.uiImages[8] = GameUtil.loadImage("Ren/2");
                this.uiImages[9] = GameUtil.loadImage("Ren/0");
                break;
            case 6:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/4");
                this.uiImages[8] = GameUtil.loadImage("Ren/2");
                this.uiImages[9] = GameUtil.loadImage("Ren/0");
                break;
            case 7:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/5");
                this.uiImages[8] = GameUtil.loadImage("Ren/6");
                this.uiImages[9] = GameUtil.loadImage("Ren/0");
                break;
            case 8:
                this.uiImages = new Image[11];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/0");
                this.uiImages[8] = GameUtil.loadImage("Ren/7");
                this.uiImages[9] = GameUtil.loadImage("Ren/8");
                this.uiImages[10] = GameUtil.loadImage("Ren/9");
                break;
            case 9:
                this.uiImages = new Image[12];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/10");
                this.uiImages[8] = GameUtil.loadImage("Ren/11");
                this.uiImages[9] = GameUtil.loadImage("Ren/12");
                this.uiImages[10] = GameUtil.loadImage("Ren/13");
                this.uiImages[11] = GameUtil.loadImage("Ren/14");
                break;
            case 10:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/0");
                this.uiImages[8] = GameUtil.loadImage("Ren/1");
                this.uiImages[9] = GameUtil.loadImage("Ren/9");
                break;
            case 11:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/G_");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Ren/0");
                this.uiImages[8] = GameUtil.loadImage("Ren/9");
                this.uiImages[9] = GameUtil.loadImage("Ren/15");
                break;
            // Ids 12 and 13 put button images in slot 2 instead of the background, and add
            // highlight and label images from slot 7 on.
            case 12:
                this.uiImages = new Image[8];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/11");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Menu/37");
                break;
            case 13:
                this.uiImages = new Image[10];
                this.uiImages[0] = GameUtil.loadImage("Menu/30");
                this.uiImages[1] = GameUtil.loadImage("Menu/1");
                this.uiImages[2] = GameUtil.loadImage("Menu/11");
                this.uiImages[3] = GameUtil.loadImage("Menu/12");
                this.uiImages[4] = GameUtil.loadImage("Menu/17");
                this.uiImages[5] = GameUtil.loadImage("Menu/18");
                this.uiImages[6] = GameUtil.loadImage("Gace/5");
                this.uiImages[7] = GameUtil.loadImage("Menu/37");
                this.uiImages[8] = GameUtil.loadImage("Menu/38");
                this.uiImages[9] = GameUtil.loadImage("Menu/14");
                break;
            case 14: {
                // Two passes: the first counts the Settings.counts entries equal to 3 to size
                // slotRows, and the second fills in their indices. For counts {3, 0, 3}, the rows
                // hold 0 and 2.
                int count = 0;
                int j = 0;
                for (int i = 0; i < Settings.counts.length; i++) {
                    if (Settings.counts[i] == 3) {
                        count++;
                    }
                }
                this.slotRows = new int[count][2];
                for (int i2 = 0; i2 < Settings.counts.length; i2++) {
                    if (Settings.counts[i2] == 3) {
                        this.slotRows[j][0] = i2;
                        j++;
                    }
                }
                this.uiImages = new Image[5];
                this.uiImages[0] = GameUtil.loadImage("Menu/13");
                this.uiImages[1] = GameUtil.loadImage("Menu/24");
                this.uiImages[2] = GameUtil.loadImage("Menu/25");
                this.uiImages[3] = GameUtil.loadImage("Menu/26");
                this.uiImages[4] = GameUtil.loadImage("Menu/27");
                break;
            }
            default:
                break;
        }
        // Set last, after the images exist, because paintScene chooses what to draw from sceneId.
        this.sceneId = id;
    }

    /**
     * Draws the world: the tiled background, the map band with the place cursor and side arrow,
     * the description box with place name and scrolling text, the area title with silver, and the
     * soft-key labels. paintScene draws any panel over it.
     */
    public void paintWorld(Graphics g) {
        // Tiles per axis are screenWidth / 70 and screenHeight / 70, plus one to cover the
        // remainder, placed at the image's own size.
        int tilesX = MainCanvas.screenWidth / 70;
        int tilesY = MainCanvas.screenHeight / 70;
        for (int i = 0; i < tilesX + 1; i++) {
            for (int j = 0; j < tilesY + 1; j++) {
                g.drawImage(this.sceneImages[0], i * this.sceneImages[0].getWidth(), j * this.sceneImages[0].getHeight(), 0);
            }
        }
        // Map picture shifted by cellX. Its band starts 40 pixels down and is 142 pixels high,
        // which the border strips and description box below depend on.
        g.drawImage(this.sceneImages[1], this.cellX + this.offsetX, this.cellY + 40 + this.offsetY, 0);
        if (this.overlayImage != null) {
            g.drawImage(this.overlayImage, this.offsetX, this.cellY + 40 + this.offsetY, 0);
        }
        // Curtain over a new overlay: ten 24-pixel columns, each covered by a black bar (24 -
        // fadeTimer) + (9 - i) * 4 wide, floored at 0. At fadeTimer 0, column 0 gets 60 pixels and
        // column 9 gets 24. Column 9 clears at 24 and column 0 at 60, so the picture is uncovered
        // from the right.
        if (this.fadeTimer < 60) {
            g.setColor(0, 0, 0);
            for (int i2 = 0; i2 < 10; i2++) {
                g.fillRect(24 * i2, this.cellY + 40 + this.offsetY, (24 - this.fadeTimer) + ((9 - i2) * 4) < 0 ? 0 : (24 - this.fadeTimer) + ((9 - i2) * 4), 142);
            }
            this.fadeTimer += 5;
        }
        // Index into cellTable and the marker tables; page 1 uses rows 10 to 19.
        int cellIndex = this.cursor + (this.page * 10);
        if (this.overlayImage == null) {
            // Cursor image, transformed by cellTable column 3 and placed at columns 4 and 5. It
            // jitters 1 pixel on odd frames: in y for transform 4 and in x for transform 0.
            g.drawRegion(this.sceneImages[6], 0, 0, 17, 15, this.cellTable[cellIndex][3], (this.cellX + this.offsetX + this.cellTable[cellIndex][4]) + (this.cellTable[cellIndex][3] == 4 ? 0 : MainCanvas.frameCount % 2 == 0 ? 0 : 1), ((this.cellY + 40) + this.offsetY + this.cellTable[cellIndex][5]) + (this.cellTable[cellIndex][3] == 0 ? 0 : MainCanvas.frameCount % 2 == 0 ? 0 : 1), 0);
            if (this.game.hasSpecialItem) {
                paintHeroMarkers(g);
            }
            // The arrow is at the right edge while the picture is unshifted and mirrored at the
            // left edge while it is shifted, so it appears on the side of the picture that is off
            // screen.
            if (this.cellX == 0) {
                g.drawImage(this.sceneImages[7], (MainCanvas.screenWidth - 14) + (MainCanvas.frameCount % 2 == 0 ? 0 : 1), this.cellY + 40 + this.offsetY + 65, 0);
            } else {
                g.drawRegion(this.sceneImages[7], 0, 0, 13, 11, 2, 0 + (MainCanvas.frameCount % 2 == 0 ? 0 : 1), this.cellY + 40 + this.offsetY + 65, 0);
            }
        }
        // Border strips along the top and bottom of the map band, using enough 17-pixel tiles to
        // cross the screen.
        for (int i3 = 0; i3 < (MainCanvas.screenWidth / 17) + 1; i3++) {
            g.drawRegion(this.sceneImages[2], 12, 0, 17, 11, 0, 0 + (i3 * 17), this.offsetY + 40, 0);
            g.drawRegion(this.sceneImages[2], 12, 0, 17, 11, 0, 0 + (i3 * 17), (this.offsetY + 40 + 142) - 11, 0);
        }
        // Top of the description box, 5 pixels below the map band; 187 with zero offsets.
        int dialogTop = this.offsetY + 40 + 142 + 5;
        g.setColor(255, 255, 255);
        // With zero offsets, the white box starts at x 5 and is screenWidth - 10 wide (230 on a
        // 240-pixel screen) and 91 high. The edge and corner tiles below outline it.
        g.fillRect(this.offsetY + 5, dialogTop, this.offsetY + MainCanvas.screenWidth - 11 - 5 - (this.offsetY + 5) + 11, 91);
        for (int i4 = 0; i4 < 8; i4++) {
            g.drawRegion(this.sceneImages[2], 29, 0, 3, 10, 0, this.offsetY + 5, (dialogTop + 1) + (i4 * 10), 0);
            g.drawRegion(this.sceneImages[2], 29, 0, 3, 10, 0, this.offsetY + MainCanvas.screenWidth - 11 + 3, (dialogTop + 1) + (i4 * 10), 0);
        }
        // Places (screenWidth - 21) / 10 + 1 edge tiles, rotated by transform 4, along the top and
        // bottom; that is 22 tiles on a 240-pixel screen.
        for (int i5 = 0; i5 < (this.offsetY + MainCanvas.screenWidth - 11 - 5 - (this.offsetY + 5)) / 10 + 1; i5++) {
            g.drawRegion(this.sceneImages[2], 29, 0, 3, 10, 4, (this.offsetY + 5) + (i5 * 10), dialogTop, 0);
            g.drawRegion(this.sceneImages[2], 29, 0, 3, 10, 4, (this.offsetY + 5) + (i5 * 10), dialogTop + 88, 0);
        }
        // Corners use the Sprite transform constants 0 to 3: plain at top left, flipped vertically
        // at bottom left, mirrored at top right and rotated 180 at bottom right.
        g.drawRegion(this.sceneImages[2], 0, 0, 11, 11, 0, this.offsetY + 5, dialogTop, 0);
        g.drawRegion(this.sceneImages[2], 0, 0, 11, 11, 1, this.offsetY + 5, dialogTop + 80, 0);
        g.drawRegion(this.sceneImages[2], 0, 0, 11, 11, 2, this.offsetY + MainCanvas.screenWidth - 11 - 5, dialogTop, 0);
        g.drawRegion(this.sceneImages[2], 0, 0, 11, 11, 3, this.offsetY + MainCanvas.screenWidth - 11 - 5, dialogTop + 80, 0);
        g.drawImage(this.sceneImages[9], this.offsetY + 15, dialogTop + 5, 0);
        // Place name: the row at place type * 14 of the 14-pixel name strip, drawn between the
        // name frame and its mirrored copy.
        g.drawRegion(this.sceneImages[8], 0, 0 + (this.cellTable[cellIndex][1] * 14), 49, 14, 0, (this.offsetY + 15) + 19, (dialogTop + 5) + 2, 0);
        g.drawRegion(this.sceneImages[9], 0, 0, 19, 17, 2, (this.offsetY + 15) + 19 + 49, dialogTop + 5, 0);
        int titleX = this.offsetX;
        int titleY = this.offsetY + 8;
        // Area title: the frame, a mirrored right cap 76 pixels further on, and the menuIndex row
        // of the 22-pixel title strip.
        g.drawImage(this.sceneImages[10], titleX, titleY, 0);
        g.drawRegion(this.sceneImages[10], 0, 0, 15, 22, 2, (titleX + 15) + 61, titleY, 0);
        g.drawRegion(this.sceneImages[3], 0, 0 + (this.menuIndex * 22), 61, 22, 0, titleX + 15, titleY, 0);
        g.drawImage(this.sceneImages[4], MainCanvas.screenWidth - 90, titleY + 5, 0);
        // Silver is right-aligned at 7 pixels per digit with a 5-pixel margin, so 1234 starts at
        // screenWidth - 33.
        GameUtil.drawNumber(g, this.sceneImages[11], String.valueOf(Settings.silver), MainCanvas.screenWidth - String.valueOf(Settings.silver).length() * 7 - 5, titleY + 5 + 2);
        try {
            // Wrapped lazily to the box width minus 40, so a cursor move that nulls wrappedText
            // causes one rewrap and resets textScroll. If wrapping throws, wrappedText stays null
            // and the wrap is tried again on the next paint.
            if (this.wrappedText == null) {
                this.textScroll = 0;
                this.wrappedText = GameUtil.wrapText(MainCanvas.placeDescriptions[this.cellTable[cellIndex][1]], this.offsetY + MainCanvas.screenWidth - 11 - 5 - (this.offsetY + 5) + 11 - 40);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Text is hidden during a wipe. Up to two lines sit fixed 30 pixels into the box. Longer
        // text starts 90 pixels in, below the 55-pixel clip, and rises by textScroll.
        if (!this.scrolling && !this.fading && this.wrappedText != null) {
            int startY = this.wrappedText.length > 2 ? dialogTop + 90 : dialogTop + 30;
            g.setClip(this.offsetY + 5, dialogTop + 30, this.offsetY + MainCanvas.screenWidth - 11 - 5 - (this.offsetY + 5) + 11, 55);
            g.setColor(0, 0, 0);
            GameUtil.drawLines(g, this.wrappedText, this.offsetX + 5 + 20, startY - this.textScroll, 0, 10, MainCanvas.font);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // Soft-key labels are left out for the dialog and list panels. The right label uses the
        // row at 0 in states 2 and 4 and the row at 30 otherwise; the left label always uses the
        // row at 60.
        if (this.sceneId != 3 && this.sceneId != 14) {
            if (this.sceneId != 2 && this.sceneId != 4) {
                g.drawRegion(this.sceneImages[5], 0, 30, 60, 30, 0, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - 30, 0);
            } else {
                g.drawRegion(this.sceneImages[5], 0, 0, 60, 30, 0, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - 30, 0);
            }
            g.drawRegion(this.sceneImages[5], 0, 60, 60, 30, 0, 0, MainCanvas.screenHeight - 30, 0);
        }
    }

    /**
     * World update: finishes a wipe, handles the select key, keeps cellX in step with cursor and
     * moves the cursor with the direction keys.
     */
    public void updateWorld() {
        // Opening half of the wipe from the menu; input unlocks once the circle reaches
        // screenHeight.
        if (this.scrolling) {
            if (this.transitionTimer < MainCanvas.screenHeight) {
                this.transitionTimer += MainCanvas.screenHeight / 10;
            } else {
                this.transitionTimer = 0;
                this.scrolling = false;
                MainCanvas.inputLocked = false;
            }
        }
        // Closing half of the wipe to the menu. enterScene(1) leaves fading set so that updateMenu
        // can open the circle again.
        if (this.fading) {
            if (this.transitionTimer > 0) {
                this.transitionTimer -= MainCanvas.screenHeight / 10;
            } else {
                this.transitionTimer = 0;
                enterScene(1);
            }
        }
        // No place can be chosen while the wipe from the menu is still running.
        if (!this.scrolling) {
            handleCellAction();
        }
        // rowPlan snakes: row 0 holds cells 0 to 4 left to right and row 1 holds 9 down to 5, so
        // column c of row 1 is cell 9 - c. selectCell and handlePointer repeat this table, and
        // all copies must stay equal.
        int[][] rowPlan = {new int[]{0, 1, 2, 3, 4}, new int[]{9, 8, 7, 6, 5}};
        // Recomputed on each update, so any change to cursor, including those made by selectCell
        // or a tap, shifts the picture by the next frame.
        this.cellX = this.cellTable[this.cursor][2];
        // Keys are mapped rotated: key 2 or left goes to the upper row and key 8 or right to the
        // lower row, while key 4 or up and key 6 or down step the column. From row 0, column 2
        // (cell 2), right moves to row 1, column 2, which is cell 7.
        if (MainCanvas.key2 || MainCanvas.keyLeft) {
            MainCanvas.clearKeys();
            if (this.row == 1) {
                this.row = 0;
                this.cursor = rowPlan[this.row][this.column];
                this.wrappedText = null;
            }
        }
        if (MainCanvas.key8 || MainCanvas.keyRight) {
            MainCanvas.clearKeys();
            if (this.row == 0) {
                this.row = 1;
                this.cursor = rowPlan[this.row][this.column];
                this.wrappedText = null;
            }
        }
        // Column stays within 0 to 4. A move past either end is ignored but still consumes the
        // key.
        if (MainCanvas.key4 || MainCanvas.keyUp) {
            MainCanvas.clearKeys();
            if (this.column > 0) {
                this.column--;
                this.cursor = rowPlan[this.row][this.column];
                this.wrappedText = null;
            }
        }
        if (MainCanvas.key6 || MainCanvas.keyDown) {
            MainCanvas.clearKeys();
            if (this.column < 4) {
                this.column++;
                this.cursor = rowPlan[this.row][this.column];
                this.wrappedText = null;
            }
        }
    }

    /**
     * Draws the scene, then the active panel over it, then the wipe last so that it covers both.
     */
    public void paintScene(Graphics g) {
        switch (this.sceneKind) {
            case 0:
                paintWorld(g);
                break;
            case 1:
                paintMenu(g);
                break;
            default:
                break;
        }
        if (this.sceneId == 3) {
            paintDialog(g, this.offsetX, this.offsetY);
        }
        if (this.sceneId == 14) {
            // Slot list: a panel 25 pixels high per row, centred on screen, with 154-pixel row
            // bars 24 pixels apart. The selected row uses a different bar and a cursor that shifts
            // 1 pixel on three frames out of four.
            int wPanel = 176;
            int hPanel = this.slotRows.length * 25;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.sceneImages[2], xPanel, yPanel, wPanel, hPanel, 16777215);
            int[][] frames = {new int[]{0, 25, 37, 14}, new int[]{42, 25, 37, 14}, new int[]{0, 39, 37, 14}, new int[]{42, 39, 37, 14}, new int[]{0, 53, 37, 14}, new int[]{42, 53, 37, 14}, new int[]{0, 67, 37, 14}, new int[]{42, 67, 37, 14}};
            int topY = 10;
            g.drawImage(this.uiImages[3], xPanel + ((wPanel - 154) / 2), yPanel + topY + (this.itemIndex * 24), 0);
            g.drawRegion(this.uiImages[3], 0, 0, 77, 21, 2, xPanel + ((wPanel - 154) / 2) + 77, yPanel + topY + (this.itemIndex * 24), 0);
            g.drawImage(this.sceneImages[6], (xPanel + 10 + ((wPanel - 154) / 2)) + (MainCanvas.frameCount % 4 == 0 ? 0 : 1), (yPanel + 3 + topY) + (this.itemIndex * 24), 0);
            for (int i = 0; i < this.slotRows.length; i++) {
                if (this.itemIndex != i) {
                    g.drawImage(this.uiImages[4], xPanel + ((wPanel - 154) / 2), yPanel + topY + (i * 24), 0);
                    g.drawRegion(this.uiImages[4], 0, 0, 77, 21, 2, xPanel + ((wPanel - 154) / 2) + 77, yPanel + topY + (i * 24), 0);
                }
                // The row label frame is the stored counts index plus one, so the frames table
                // covers indices 0 to 6.
                int frame = this.slotRows[i][0] + 1;
                g.drawRegion(this.uiImages[0], frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 0, xPanel + ((wPanel - 154) / 2) + 40, yPanel + topY + 3 + (i * 24), 0);
                g.drawRegion(this.uiImages[1], 0, 57, 24, 19, 0, xPanel + ((wPanel - 154) / 2) + 10 + 80, yPanel + topY + 3 + (i * 24), 0);
            }
        }
        // Rank panel: two choice buttons in mode 0, the cost and experience with two rows in mode
        // 1, and the new rank in mode 2. paintStats fills the bottom 50 pixels.
        if (this.sceneId == 13) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            int panelKitX = xPanel + 5;
            int panelKitY = (yPanel + 204) - 50;
            paintPanel(g, this.uiImages[0], panelKitX, yPanel + 10, 166, 130, 3355443);
            paintStats(g, panelKitX, panelKitY);
            if (this.subState == 0) {
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 40, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 40, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 80, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 80, 0);
                g.drawRegion(this.uiImages[7], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 40 + (this.selection * 40), 0);
                g.drawRegion(this.uiImages[7], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 40 + (this.selection * 40), 0);
                g.drawRegion(this.uiImages[8], 0, 0, 47, 11, 0, xPanel + 32 + 27, yPanel + 40 + 3, 0);
                g.drawRegion(this.uiImages[8], 0, 11, 47, 11, 0, xPanel + 32 + 27, yPanel + 80 + 3, 0);
            }
            if (this.subState == 1) {
                g.drawRegion(this.uiImages[3], 0, 14, 85, 14, 0, xPanel + 15, yPanel + 25, 0);
                // Cost of the next rank, indexed by the current rank 0 to 5; handleKey keeps mode
                // 1 from opening at rank 6.
                int[] priceLevel = {1965, 2123, 2344, 2617, 2950, 3368};
                GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(priceLevel[Settings.rank]), xPanel + 15 + 90, yPanel + 25 + 2);
                g.drawRegion(this.uiImages[3], 0, 41, 60, 14, 0, xPanel + 15, yPanel + 55, 0);
                GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.experience), xPanel + 15 + 70, yPanel + 55 + 2);
                this.game.drawMenuRow(g, this.uiImages[1], 1, xPanel + ((wPanel - 50) / 2), yPanel + 90);
                this.game.drawMenuRow(g, this.uiImages[1], 2, xPanel + ((wPanel - 50) / 2), yPanel + 120);
                g.drawImage(this.sceneImages[6], (xPanel + 40) + (MainCanvas.frameCount % 2 == 0 ? 0 : 1), yPanel + 90 + (this.selection * 30), 0);
            }
            if (this.subState == 2) {
                g.setColor(255, 255, 255);
                g.drawString("\u5347\u7ea7\u6210\u529f\uff01", xPanel + 10 + ((166 - MainCanvas.font.stringWidth("\u5347\u7ea7\u6210\u529f\uff01")) / 2), yPanel + 30, 0);
                // The rank name is the Settings.rank row of the 12-pixel strip.
                g.drawRegion(this.uiImages[9], 0, 0 + (Settings.rank * 12), 49, 12, 0, (xPanel + 5) + 58, yPanel + 60, 0);
                // Read after Settings.rank++ has run, so ranks 1 to 6 index the seven entries.
                int[] priceLevel2 = {60, 120, 160, 220, 260, 320, 480};
                // Centres the label, number and suffix in the 166-pixel inner panel. For 120, the
                // group is 25 + 21 + 13 = 59 pixels wide and starts at 4 + 53 = 57.
                int keyPanelX = 4 + ((166 - ((25 + (String.valueOf(priceLevel2[Settings.rank]).length() * 7)) + 13)) / 2);
                g.drawRegion(this.uiImages[3], 0, 0, 25, 14, 0, xPanel + keyPanelX, yPanel + 90, 0);
                GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(priceLevel2[Settings.rank]), xPanel + keyPanelX + 25, yPanel + 92);
                g.drawRegion(this.uiImages[3], 29, 0, 13, 14, 0, xPanel + 25 + 2 + (String.valueOf(priceLevel2[Settings.rank]).length() * 7) + keyPanelX, yPanel + 90, 0);
            }
            // Pop-up three font lines high and screenWidth - 20 wide, centred on screen, with its
            // text centred by the first line.
            if (this.showMessage && this.message != null) {
                paintPanel(g, this.uiImages[0], (MainCanvas.screenWidth - (MainCanvas.screenWidth - 20)) / 2, (MainCanvas.screenHeight - (MainCanvas.font.getHeight() * 3)) / 2, MainCanvas.screenWidth - 20, MainCanvas.font.getHeight() * 3, 16777215);
                g.setColor(0, 0, 0);
                GameUtil.drawLines(g, this.message, (MainCanvas.screenWidth - (MainCanvas.screenWidth - 20)) / 2 + (((MainCanvas.screenWidth - 20) - MainCanvas.font.stringWidth(this.message[0])) / 2), (MainCanvas.screenHeight - (MainCanvas.font.getHeight() * 3)) / 2 + (((MainCanvas.font.getHeight() * 3) - (this.message.length * (MainCanvas.font.getHeight() + 2))) / 2), 0, 10, MainCanvas.font);
            }
        }
        // Shop: mode 0 picks buy or sell, and modes 1 and 2 show a three-frame strip of items with
        // arrows and a description box.
        if (this.sceneId == 12) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            int panelKitX = xPanel + 5;
            int panelKitY = (yPanel + 204) - 50;
            paintPanel(g, this.uiImages[0], panelKitX, yPanel + 10, 166, 130, 3355443);
            paintStats(g, panelKitX, panelKitY);
            if (this.subState == 0) {
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 40, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 40, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 80, 0);
                g.drawRegion(this.uiImages[2], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 80, 0);
                g.drawRegion(this.uiImages[7], 0, 0, 51, 17, 0, xPanel + 32, yPanel + 40 + (this.selection * 40), 0);
                g.drawRegion(this.uiImages[7], 0, 0, 51, 17, 2, xPanel + 32 + 51, yPanel + 40 + (this.selection * 40), 0);
                g.drawRegion(this.uiImages[7], 0, 17, 23, 11, 0, xPanel + 32 + 39, yPanel + 40 + 3, 0);
                g.drawRegion(this.uiImages[7], 23, 17, 23, 11, 0, xPanel + 32 + 39, yPanel + 80 + 3, 0);
            }
            if (this.subState == 1 || this.subState == 2) {
                // Three fixed frames 35 pixels apart, then the highlight frame at itemIndex
                // shifted by scrollPos. The clip hides icons outside the 105-pixel window.
                for (int i2 = 0; i2 < 3; i2++) {
                    paintPanel(g, this.uiImages[0], panelKitX + 30 + 2 + (i2 * 35), yPanel + 20, 30, 25, 12696509);
                }
                paintPanel(g, this.uiImages[0], panelKitX + 30 + 2 + this.scrollPos + (this.itemIndex * 35), yPanel + 20, 30, 25, 16744512);
                g.setClip(panelKitX + 30 + 2, yPanel + 20, 105, 25);
                if (this.subState == 1) {
                    // The shop always shows 16 record icons at 18-pixel steps in menuBackground.
                    // subState 2 shows owned items by their own index.
                    for (int i3 = 0; i3 < 16; i3++) {
                        g.drawRegion(this.game.menuBackground, 0 + (i3 * 18), 0, 18, 20, 0, panelKitX + 30 + 7 + this.scrollPos + (i3 * 35), yPanel + 26, 0);
                    }
                } else {
                    // Owned items come from Settings.items. Only the selected one gets its text,
                    // with a sale price of half the item price.
                    for (int i4 = 0; i4 < Settings.items.size(); i4++) {
                        Hero hero = (Hero) Settings.items.elementAt(i4);
                        g.drawRegion(this.game.menuBackground, 0 + (hero.index * 18), 0, 18, 20, 0, panelKitX + 30 + 7 + this.scrollPos + (i4 * 35), yPanel + 26, 0);
                        if (this.itemIndex == i4) {
                            try {
                                if (this.itemText == null) {
                                    this.itemTextScroll = 0;
                                    this.itemText = GameUtil.wrapText("\u540d\u79f0\uff1a" + hero.name + "\n" + "\u4ef7\u683c\uff1a" + hero.price / 2 + "\u4e24" + "\n" + "\u63cf\u8ff0\uff1a" + hero.description, 130);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Arrows on both sides of the strip, the left one mirrored; handlePointer maps
                // taps near them to up and down.
                g.drawImage(this.sceneImages[7], panelKitX + 140, yPanel + 20 + 12, 0);
                g.drawRegion(this.sceneImages[7], 0, 0, 13, 11, 2, panelKitX + 10, yPanel + 20 + 12, 0);
                paintPanel(g, this.uiImages[0], panelKitX + 2, yPanel + 60, 162, 80, 16777215);
                // Shop text uses the record at itemIndex, with its full price.
                if (this.subState == 1) {
                    try {
                        if (this.itemText == null) {
                            this.itemTextScroll = 0;
                            this.itemText = GameUtil.wrapText("\u540d\u79f0\uff1a" + Settings.records[this.itemIndex].name + "\n" + "\u4ef7\u683c\uff1a" + Settings.records[this.itemIndex].price + "\u4e24" + "\n" + "\u63cf\u8ff0\uff1a" + Settings.records[this.itemIndex].description, 130);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (this.itemText != null) {
                    int startY2;
                    // More than three lines scroll up 2 pixels per paint, starting 145 pixels
                    // down, and start over after (lines + 3) line heights. With a 12-pixel font
                    // and 5 lines, that is 8 * 14 = 112 pixels. Shorter text stays fixed.
                    if (this.itemText.length > 3) {
                        startY2 = yPanel + 145;
                        if (this.itemTextScroll < (this.itemText.length * (MainCanvas.font.getHeight() + 2)) + (3 * (MainCanvas.font.getHeight() + 2))) {
                            this.itemTextScroll += 2;
                        } else {
                            this.itemTextScroll = 0;
                        }
                    } else {
                        startY2 = yPanel + 75;
                    }
                    g.setColor(0, 0, 0);
                    g.setClip(panelKitX + 2, yPanel + 66, 162, 80);
                    GameUtil.drawLines(g, this.itemText, panelKitX + 15, startY2 - this.itemTextScroll, 0, 10, MainCanvas.font);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
            }
            if (this.showMessage && this.message != null) {
                paintPanel(g, this.uiImages[0], (MainCanvas.screenWidth - (MainCanvas.screenWidth - 20)) / 2, (MainCanvas.screenHeight - (MainCanvas.font.getHeight() * 3)) / 2, MainCanvas.screenWidth - 20, MainCanvas.font.getHeight() * 3, 16777215);
                g.setColor(0, 0, 0);
                GameUtil.drawLines(g, this.message, (MainCanvas.screenWidth - (MainCanvas.screenWidth - 20)) / 2 + (((MainCanvas.screenWidth - 20) - MainCanvas.font.stringWidth(this.message[0])) / 2), (MainCanvas.screenHeight - (MainCanvas.font.getHeight() * 3)) / 2 + (((MainCanvas.font.getHeight() * 3) - (this.message.length * (MainCanvas.font.getHeight() + 2))) / 2), 0, 10, MainCanvas.font);
            }
        }
        // Panels 5 to 11 share the frame, a 170-by-142 background and paintStats, and differ only
        // in the figure drawn over them.
        if (this.sceneId == 11) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            int figureX = xPanel + 50;
            int figureY = yPanel + 90;
            g.drawImage(this.uiImages[9], figureX, figureY, 0);
            g.drawImage(this.uiImages[7], figureX + 6, figureY - 39, 0);
            // Part of the figure is skipped on every fourth frame, so it blinks.
            if (MainCanvas.frameCount % 4 != 0) {
                g.drawImage(this.uiImages[8], figureX + 19, figureY - 4, 0);
            }
        }
        if (this.sceneId == 10) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            int figureX = xPanel + 20;
            int figureY = yPanel + 80;
            // selection counts from 0 to 50 in handleKey. Below 25 the figure faces one way;
            // otherwise it is mirrored 70 pixels to the right.
            if (this.selection < 25) {
                g.drawImage(this.uiImages[8], figureX, figureY, 0);
                g.drawImage(this.uiImages[7], figureX - 2, figureY - 39, 0);
                if (MainCanvas.frameCount % 4 != 0) {
                    g.drawImage(this.uiImages[9], figureX + 11, figureY - 4, 0);
                }
            } else {
                g.drawRegion(this.uiImages[8], 0, 0, 27, 59, 2, figureX + 70, figureY, 0);
                g.drawRegion(this.uiImages[7], 0, 0, 37, 41, 2, figureX + 67 - 2, figureY - 39, 0);
                if (MainCanvas.frameCount % 4 != 0) {
                    g.drawRegion(this.uiImages[9], 0, 0, 5, 3, 2, figureX + 67 + 18 - 2, figureY - 4, 0);
                }
            }
        }
        if (this.sceneId == 9) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            int figureX = xPanel + 80;
            int figureY = yPanel + 20;
            // Per selection 0 to 3: the image slot and the x and negated y offsets of the figure,
            // then the x offset of slot 11 below it. Frame 0 puts the figure at figureX - 26,
            // figureY + 57.
            int[][] frames2 = {new int[]{7, -26, -57, -21, -95}, new int[]{8, -14, -61, -26, -98}, new int[]{9, -25, -60, -26, -98}, new int[]{10, -13, -60, -24, -98}};
            g.drawImage(this.uiImages[frames2[this.selection][0]], figureX + frames2[this.selection][1], figureY - frames2[this.selection][2], 0);
            g.drawImage(this.uiImages[11], figureX + frames2[this.selection][3], figureY + 24, 0);
        }
        if (this.sceneId == 8) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            int figureX = xPanel + 80;
            int figureY = yPanel + 100;
            g.drawImage(this.uiImages[8], figureX, figureY, 0);
            g.drawImage(this.uiImages[9], figureX - 2, figureY - 15, 0);
            g.drawImage(this.uiImages[7], figureX - 8, figureY - 55, 0);
            if (MainCanvas.frameCount % 4 != 0) {
                g.drawImage(this.uiImages[10], figureX + 4, figureY - 20, 0);
            }
        }
        if (this.sceneId == 7) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            int figureX = xPanel + 50;
            int figureY = yPanel + 100;
            g.drawImage(this.uiImages[8], figureX, figureY, 0);
            // Mode 0 and the other modes show two different regions of slot 7.
            if (this.subState == 0) {
                g.drawRegion(this.uiImages[7], 0, 0, 19, 15, 0, figureX + 10, figureY - 6, 0);
            } else {
                g.drawRegion(this.uiImages[7], 19, 0, 29, 15, 0, figureX, figureY - 6, 0);
            }
            g.drawImage(this.uiImages[9], figureX + 4, figureY - 41, 0);
        }
        if (this.sceneId == 6) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            // The figure flips to a mirrored pose 50 pixels to the right when subState is not 0.
            if (this.subState == 0) {
                g.drawRegion(this.uiImages[7], 0, 0, 43, 29, 0, (xPanel + 25) - 20, (yPanel + 100) - 29, 0);
                g.drawRegion(this.uiImages[8], 0, 0, 24, 39, 0, xPanel + 25, yPanel + 100, 0);
                g.drawRegion(this.uiImages[9], 0, 0, 37, 41, 0, (xPanel + 25) - 8, (yPanel + 100) - 51, 0);
            } else {
                int shiftX = 50;
                g.drawRegion(this.uiImages[7], 0, 0, 43, 29, 2, xPanel + 25 + 1 + shiftX, (yPanel + 100) - 29, 0);
                g.drawRegion(this.uiImages[8], 0, 0, 24, 39, 2, xPanel + 25 + shiftX, yPanel + 100, 0);
                g.drawRegion(this.uiImages[9], 0, 0, 37, 41, 2, ((xPanel + 25) - 5) + shiftX, (yPanel + 100) - 51, 0);
            }
        }
        if (this.sceneId == 5) {
            int wPanel = 176;
            int hPanel = 204;
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 3355443);
            g.drawRegion(this.uiImages[2], 0, 0, wPanel - 6, 142, 0, xPanel + 3, yPanel + 10, 0);
            paintStats(g, xPanel + 5, (yPanel + 204) - 50);
            // Four regions of slot 7, one for each subState from 0 to 3.
            int[][] frames3 = {new int[]{0, 0, 30, 18}, new int[]{30, 0, 29, 18}, new int[]{59, 0, 29, 18}, new int[]{88, 0, 30, 18}};
            g.drawImage(this.uiImages[9], (xPanel + 25) - 4, (yPanel + 100) - 57, 0);
            g.drawRegion(this.uiImages[7], frames3[this.subState][0], frames3[this.subState][1], frames3[this.subState][2], frames3[this.subState][3], 0, (xPanel + 25) - 7, (yPanel + 100) - 18, 0);
            g.drawImage(this.uiImages[8], xPanel + 25, yPanel + 100, 0);
        }
        // Message box four lines high and screenWidth - 40 wide, with one button row at its bottom
        // edge.
        if (this.sceneId == 4) {
            int wPanel = MainCanvas.screenWidth - 40;
            int hPanel = 4 * (MainCanvas.font.getHeight() + 2);
            int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
            int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
            paintPanel(g, this.uiImages[0], xPanel, yPanel, wPanel, hPanel, 16777215);
            this.game.drawMenuRow(g, this.uiImages[1], 1, xPanel + ((wPanel - 50) / 2), (yPanel + hPanel) - 11);
            g.setColor(0, 0, 0);
            if (this.message != null) {
                GameUtil.drawLines(g, this.message, xPanel + ((wPanel - MainCanvas.font.stringWidth(this.message[0])) / 2), yPanel + ((hPanel - (this.message.length * (MainCanvas.font.getHeight() + 2))) / 2), 0, 10, MainCanvas.font);
            }
        }
        if (this.scrolling || this.fading) {
            g.setColor(0, 0, 0);
            GameUtil.fillOutsideCircle(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.animX, this.animY, this.transitionTimer);
        }
    }

    /**
     * Draws stamina, charm and knowledge 15 pixels apart, each as a bar and as value / maximum.
     * The maximum is the Settings base plus statBonus index 0, 2 or 1. A bar is 48 * value /
     * maximum pixels wide, so 30 of 60 gives 24, and the maximum must be nonzero. Numbers are
     * right-aligned at 7 pixels per digit, with the separator image between them.
     */
    public void paintStats(Graphics g, int x, int y) {
        paintPanel(g, this.uiImages[0], x, y, 166, 45, 3355443);
        int wPanel = 166;
        int hPanel = 45;
        g.drawRegion(this.uiImages[3], 0, 28, 37, 13, 0, x + 10, y + 5, 0);
        g.setColor(51, 255, 0);
        g.fillRect(x + 10 + 40 + 1, y + 10 + 1, 48 * Settings.stamina / (Settings.maxStamina + Settings.statBonus[0]), 3);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 0, x + 10 + 40, y + 10, 0);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 2, x + 10 + 40 + 25, y + 10, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.stamina), x + wPanel - String.valueOf(Settings.maxStamina + Settings.statBonus[0]).length() * 7 - 15 - 7 - String.valueOf(Settings.stamina).length() * 7, y + 7);
        g.drawImage(this.uiImages[5], x + wPanel - String.valueOf(Settings.maxStamina + Settings.statBonus[0]).length() * 7 - 15 - 7, y + 7, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.maxStamina + Settings.statBonus[0]), x + wPanel - String.valueOf(Settings.maxStamina + Settings.statBonus[0]).length() * 7 - 15, y + 7);
        g.drawRegion(this.uiImages[3], 37, 28, 36, 13, 0, x + 10, y + 5 + 15, 0);
        g.setColor(255, 0, 255);
        g.fillRect(x + 10 + 40 + 1, y + 5 + 20 + 1, 48 * Settings.charm / (Settings.maxCharm + Settings.statBonus[2]), 3);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 0, x + 10 + 40, y + 5 + 20, 0);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 2, x + 10 + 40 + 25, y + 5 + 20, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.charm), x + wPanel - String.valueOf(Settings.maxCharm + Settings.statBonus[2]).length() * 7 - 15 - 7 - String.valueOf(Settings.charm).length() * 7, y + 7 + 15);
        g.drawImage(this.uiImages[5], x + wPanel - String.valueOf(Settings.maxCharm + Settings.statBonus[2]).length() * 7 - 15 - 7, y + 7 + 15, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.maxCharm + Settings.statBonus[2]), x + wPanel - String.valueOf(Settings.maxCharm + Settings.statBonus[2]).length() * 7 - 15, y + 7 + 15);
        g.drawRegion(this.uiImages[3], 0, 55, 37, 14, 0, x + 10, y + 5 + 15 + 15, 0);
        g.setColor(0, 155, 255);
        g.fillRect(x + 10 + 40 + 1, y + 5 + 20 + 15 + 1, 48 * Settings.knowledge / (Settings.maxKnowledge + Settings.statBonus[1]), 3);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 0, x + 10 + 40, y + 5 + 20 + 15, 0);
        g.drawRegion(this.uiImages[4], 0, 0, 25, 5, 2, x + 10 + 40 + 25, y + 5 + 20 + 15, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.knowledge), x + wPanel - String.valueOf(Settings.maxKnowledge + Settings.statBonus[1]).length() * 7 - 15 - 7 - String.valueOf(Settings.knowledge).length() * 7, y + 7 + 15 + 15);
        g.drawImage(this.uiImages[5], x + wPanel - String.valueOf(Settings.maxKnowledge + Settings.statBonus[1]).length() * 7 - 15 - 7, y + 7 + 15 + 15, 0);
        GameUtil.drawNumber(g, this.uiImages[6], String.valueOf(Settings.maxKnowledge + Settings.statBonus[1]), x + wPanel - String.valueOf(Settings.maxKnowledge + Settings.statBonus[1]).length() * 7 - 15, y + 7 + 15 + 15);
    }

    /**
     * Draws a framed box. It fills innerWidth by innerHeight + 11 with color, tiles 3-by-10 edge
     * pieces down both sides and, rotated, along the top and bottom, then places the four 11-pixel
     * corners with Sprite transforms 0 to 3. The box therefore ends innerHeight + 11 pixels below
     * y.
     */
    public void paintPanel(Graphics g, Image img, int x, int y, int innerWidth, int innerHeight, int color) {
        int innerWidth2 = innerWidth;
        int innerHeight2 = innerHeight;
        g.setColor(color);
        g.fillRect(x, y, innerWidth2, innerHeight2 + 11);
        for (int i = 0; i < (innerHeight2 / 10) + 1; i++) {
            g.drawRegion(img, 29, 0, 3, 10, 0, x, (y + 1) + (i * 10), 0);
            g.drawRegion(img, 29, 0, 3, 10, 0, (x + innerWidth2) - 3, (y + 1) + (i * 10), 0);
        }
        // innerWidth / 10 edge tiles; when the width is not a multiple of 10, the right-hand
        // corner covers the remaining gap.
        for (int i2 = 0; i2 < innerWidth2 / 10; i2++) {
            g.drawRegion(img, 29, 0, 3, 10, 4, x + (i2 * 10), y, 0);
            g.drawRegion(img, 29, 0, 3, 10, 4, x + (i2 * 10), y + innerHeight2 + 8, 0);
        }
        g.drawRegion(img, 0, 0, 11, 11, 0, x, y, 0);
        g.drawRegion(img, 0, 0, 11, 11, 1, x, y + innerHeight2, 0);
        g.drawRegion(img, 0, 0, 11, 11, 2, (x + innerWidth2) - 11, y, 0);
        g.drawRegion(img, 0, 0, 11, 11, 3, (x + innerWidth2) - 11, y + innerHeight2, 0);
    }

    /**
     * Opens the message box with content wrapped to screenWidth - 100. loadPanelImages clears
     * message first, so the null check always wraps the new text. If wrapping throws, the box
     * shows no text but still closes on select.
     */
    public void showText(String content) {
        loadPanelImages(4);
        try {
            if (this.message == null) {
                this.message = GameUtil.wrapText(content, (MainCanvas.screenWidth - 40) - 60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for the end event: area 7, place type 1 under the cursor, rank 6, charm of at least
     * 134, and any Settings.counts entry equal to 3. On a match it shows overlay 1 and opens a
     * dialog with no portrait; handleKey then pages it and opens the list of those entries. The
     * loop only tests whether such an entry exists.
     */
    public boolean checkEvent() {
        int cellIndex = this.cursor + (this.page * 10);
        if (this.menuIndex == 7 && this.cellTable[cellIndex][1] == 1) {
            for (int i = 0; i < Settings.counts.length; i++) {
                if (Settings.counts[i] == 3 && Settings.rank == 6 && Settings.charm >= 134) {
                    this.eventTriggered = true;
                    showMenuImage(1);
                    openDialog(25, "\u81f3\u6b64\u795d\u82f1\u53f0\u7684\u6545\u4e8b\u5c31\u544a\u4e00\u6bb5\u843d\u4e86\uff0c\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u60a8\u8ba4\u4e3a\u8c01\u624d\u662f\u795d\u82f1\u53f0\u6700\u6700\u60c5\u6295\u610f\u5408\u7684\u4f34\u4fa3\u5462\uff1f\u5feb\u5728\u4e0b\u9762\u7684\u9009\u9879\u4e2d\u628a\u4ed6\u6311\u51fa\u6765\u5427~");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only on a select key. Event and hero scripts are checked first and consume the press.
     * Costs are deducted before the panel opens, and pendingValue carries the reward that
     * handleKey then applies.
     */
    public void handleCellAction() {
        // Index into cellTable for the place under the cursor.
        int label = this.cursor + (this.page * 10);
        if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
            return;
        }
        MainCanvas.clearKeys();
        // A matched event or hero script replaces the place's own action for this press.
        if (!checkEvent() && !runHeroScripts()) {
            this.waitTicks = 0;
            switch (this.cellTable[label][1]) {
                // Place type 0 starts the wipe back to the menu, centred where paintWorld draws
                // the cursor.
                case 0:
                    this.fading = true;
                    this.transitionTimer = MainCanvas.screenHeight;
                    this.animX = this.cellX + this.offsetX + this.cellTable[label][4] + (this.cellTable[label][3] == 4 ? 0 : MainCanvas.frameCount % 2 == 0 ? 0 : 1);
                    this.animY = ((this.cellY + 40) + this.offsetY + this.cellTable[label][5]) + (this.cellTable[label][3] == 0 ? 0 : MainCanvas.frameCount % 2 == 0 ? 0 : 1);
                    break;
                // Type 1 opens the rank panel at no cost.
                case 1:
                    loadPanelImages(13);
                    break;
                // Costs 10 silver, 1 knowledge and 3 charm; panel 9 then raises maxStamina by 2 if
                // pendingValue is positive. The first message shows only when all three fall
                // short. Otherwise the first shortfall in the order silver, knowledge, charm picks
                // the message, so silver 20, knowledge 0, charm 0 gets the knowledge message.
                case 2:
                    if (Settings.silver < 10 && Settings.knowledge < 1 && Settings.charm < 3) {
                        showText("\u94f6\u4e24\u4e0e\u5b66\u8bc6\u4e0e\u9b45\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        return;
                    }
                    if (Settings.silver >= 10) {
                        if (Settings.knowledge >= 1) {
                            if (Settings.charm >= 3) {
                                Settings.silver -= 10;
                                Settings.knowledge--;
                                Settings.charm -= 3;
                                this.pendingValue = GameUtil.randomInt(0, 1);
                                loadPanelImages(9);
                                break;
                            }
                            showText("\u9b45\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                            break;
                        }
                        showText("\u5b66\u8bc6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 17 silver and 1 stamina; panel 5 then adds 8 knowledge, capped at the
                // maximum.
                case 3:
                    if (Settings.silver < 17 && Settings.stamina < 1) {
                        showText("\u94f6\u4e24\u4e0e\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        return;
                    }
                    if (Settings.silver >= 17) {
                        if (Settings.stamina >= 1) {
                            Settings.silver -= 17;
                            Settings.stamina--;
                            this.pendingValue = 8;
                            loadPanelImages(5);
                            break;
                        }
                        showText("\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 15 silver, 1 stamina and 1 charm; panel 10 raises maxKnowledge by 1 when
                // the random pendingValue is positive.
                case 4:
                    if (Settings.silver < 15 && Settings.stamina < 1 && Settings.charm < 1) {
                        showText("\u94f6\u4e24\u4e0e\u4f53\u529b\u4e0e\u9b45\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        return;
                    }
                    if (Settings.silver >= 15) {
                        if (Settings.stamina >= 1) {
                            if (Settings.charm >= 1) {
                                Settings.silver -= 15;
                                Settings.stamina--;
                                Settings.charm--;
                                this.pendingValue = GameUtil.randomInt(0, 1);
                                loadPanelImages(10);
                                break;
                            }
                            showText("\u9b45\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                            break;
                        }
                        showText("\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 25 silver and refills stamina. pendingValue is the shortfall, so a maximum
                // of 60 plus a bonus of 5 with stamina at 40 gives 25 points for panel 7.
                case 5:
                    if (Settings.silver >= 25) {
                        Settings.silver -= 25;
                        this.pendingValue = Settings.maxStamina + Settings.statBonus[0] - Settings.stamina;
                        loadPanelImages(7);
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 9 silver, 7 stamina and 4 knowledge; panel 8 raises maxCharm by 1 when the
                // random pendingValue is positive.
                case 6:
                    if (Settings.silver < 9 && Settings.stamina < 7 && Settings.knowledge < 4) {
                        showText("\u94f6\u4e24\u4e0e\u4f53\u529b\u4e0e\u5b66\u8bc6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        return;
                    }
                    if (Settings.silver >= 9) {
                        if (Settings.stamina >= 7) {
                            if (Settings.knowledge >= 4) {
                                Settings.silver -= 9;
                                Settings.stamina -= 7;
                                Settings.knowledge -= 4;
                                this.pendingValue = GameUtil.randomInt(0, 1);
                                loadPanelImages(8);
                                break;
                            }
                            showText("\u5b66\u8bc6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                            break;
                        }
                        showText("\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 5 silver; panel 11 then restores up to 20 stamina.
                case 7:
                    if (Settings.silver >= 5) {
                        Settings.silver -= 5;
                        this.pendingValue = 20;
                        loadPanelImages(11);
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 5 stamina and opens the shop panel 12.
                case 8:
                    if (Settings.stamina >= 5) {
                        Settings.stamina -= 5;
                        this.pendingValue = 0;
                        loadPanelImages(12);
                        break;
                    }
                    showText("\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                // Costs 22 silver and 19 stamina; panel 6 then adds 5 charm, capped at the
                // maximum.
                case 9:
                    if (Settings.silver < 22 && Settings.stamina < 19) {
                        showText("\u94f6\u4e24\u4e0e\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        return;
                    }
                    if (Settings.silver >= 22) {
                        if (Settings.stamina >= 19) {
                            Settings.silver -= 22;
                            Settings.stamina -= 19;
                            this.pendingValue = 5;
                            loadPanelImages(6);
                            break;
                        }
                        showText("\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                        break;
                    }
                    showText("\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the area menu: the tiled background, the map placed at (screenHeight - 145) / 2, the
     * area title, a bobbing arrow over menuIndex, both soft-key labels and, when the special item
     * is held, the hero markers.
     */
    public void paintMenu(Graphics g) {
        int tilesX = MainCanvas.screenWidth / 70;
        int tilesY = MainCanvas.screenHeight / 70;
        for (int i = 0; i < tilesX + 1; i++) {
            for (int j = 0; j < tilesY + 1; j++) {
                g.drawImage(this.sceneImages[0], i * this.sceneImages[0].getWidth(), j * this.sceneImages[0].getHeight(), 0);
            }
        }
        g.drawImage(this.sceneImages[1], 0 + this.offsetX, ((MainCanvas.screenHeight - 145) / 2) + this.offsetY, 0);
        int titleX = this.offsetX;
        int titleY = this.offsetY + 40;
        g.drawImage(this.sceneImages[4], titleX, titleY, 0);
        g.drawRegion(this.sceneImages[4], 0, 0, 15, 22, 2, (titleX + 15) + 61, titleY, 0);
        g.drawRegion(this.sceneImages[3], 0, 0 + (this.menuIndex * 22), 61, 22, 0, titleX + 15, titleY, 0);
        // Arrow rotated by transform 6 at the area's iconPositions spot, rising 1 pixel on odd
        // frames.
        g.drawRegion(this.sceneImages[2], 0, 0, 7, 10, 6, (0 + this.offsetX) + this.iconPositions[this.menuIndex][0], ((MainCanvas.screenHeight - 145) / 2) + this.offsetY + this.iconPositions[this.menuIndex][1] - (MainCanvas.frameCount % 2 == 0 ? 0 : 1), 0);
        g.drawRegion(this.sceneImages[5], 0, 0, 60, 30, 0, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - 30, 0);
        g.drawRegion(this.sceneImages[5], 0, 60, 60, 30, 0, 0, MainCanvas.screenHeight - 30, 0);
        if (this.game.hasSpecialItem) {
            paintHeroMarkers(g);
        }
    }

    /**
     * Menu update: finishes a wipe, starts the wipe into the world on select, and steps menuIndex
     * with key 4 or up and key 6 or down, clamped to 0 to 9.
     */
    public void updateMenu() {
        // Closing half toward the world. enterScene(0) keeps scrolling set so that updateWorld
        // opens the circle.
        if (this.scrolling) {
            if (this.transitionTimer > 0) {
                this.transitionTimer -= MainCanvas.screenHeight / 10;
            } else {
                this.transitionTimer = 0;
                enterScene(0);
            }
        }
        // Opening half after leaving the world; input unlocks once the circle reaches
        // screenHeight.
        if (this.fading) {
            if (this.transitionTimer < MainCanvas.screenHeight) {
                this.transitionTimer += MainCanvas.screenHeight / 10;
            } else {
                this.transitionTimer = 0;
                this.fading = false;
                MainCanvas.inputLocked = false;
            }
        }
        // Select while no wipe is closing: resets the cursor and picks the page by parity, so area
        // 3 uses page 1 and cellTable rows 10 to 19. The wipe is centred 4 pixels inside the
        // area's second iconPositions pair.
        if (!this.scrolling && (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk)) {
            MainCanvas.clearKeys();
            this.transitionTimer = MainCanvas.screenHeight;
            resetCursor();
            this.page = this.menuIndex % 2 == 0 ? 0 : 1;
            this.animX = 0 + this.offsetX + this.iconPositions[this.menuIndex][2] + 4;
            this.animY = (MainCanvas.screenHeight - 145) / 2 + 4 + this.offsetY + this.iconPositions[this.menuIndex][3];
            this.scrolling = true;
        }
        if (MainCanvas.key4 || MainCanvas.keyUp) {
            MainCanvas.clearKeys();
            if (this.menuIndex > 0) {
                this.menuIndex--;
            }
        }
        if (MainCanvas.key6 || MainCanvas.keyDown) {
            MainCanvas.clearKeys();
            if (this.menuIndex < 9) {
                this.menuIndex++;
            }
        }
    }

    /**
     * handleKey calls this only while no panel is open.
     */
    public void updateScene() {
        switch (this.sceneKind) {
            case 0:
                // The world description scrolls 2 pixels per update when it is longer than two
                // lines, restarting after (lines + 3) line heights. Four lines of a 12-pixel font
                // restart at 98 pixels, every 49 updates.
                if (!this.scrolling && !this.fading && this.wrappedText != null && this.wrappedText.length > 2) {
                    if (this.textScroll < (this.wrappedText.length * (MainCanvas.font.getHeight() + 2)) + (3 * (MainCanvas.font.getHeight() + 2))) {
                        this.textScroll += 2;
                    } else {
                        this.textScroll = 0;
                    }
                }
                updateWorld();
                break;
            case 1:
                updateMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame input and panel logic. Input is locked during wipes, and any script runs before
     * the panel. The back key becomes select except in states 2, 12 and 13, which handle back
     * themselves, and state 4, which ignores it. Back in a reward panel therefore applies the rest
     * of the reward at once.
     */
    public void handleKey() {
        if (this.scrolling || this.fading) {
            MainCanvas.inputLocked = true;
        }
        enterSceneOrUpdate(true);
        if (this.sceneId == 4 && MainCanvas.keyBack) {
            MainCanvas.clearKeys();
            return;
        }
        if (this.sceneId != 2 && this.sceneId != 13 && this.sceneId != 12 && MainCanvas.keyBack) {
            MainCanvas.clearKeys();
            MainCanvas.key5 = true;
        }
        // In state 3 without an event, the dialog waits for the script instead, whose state 47
        // pages it in runScript.
        switch (this.sceneId) {
            case 2:
                updateScene();
                break;
            case 3:
                if (this.eventTriggered) {
                    if (!MainCanvas.keySelect && !MainCanvas.key5) {
                        break;
                    }
                    MainCanvas.clearKeys();
                    MainCanvas.frameCount = 0;
                    // On the last pair of lines, the list panel 14 opens instead of paging. With 4
                    // lines, position 0 moves to 2, and at 2 the test 3 >= 3 holds.
                    if (this.dialogPos + 1 >= this.dialogLines.length - 1) {
                        this.dialogPos = 0;
                        this.portraitOffset = 100;
                        loadPanelImages(14);
                        break;
                    }
                    this.dialogPos += 2;
                }
                break;
            case 4:
                if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                    MainCanvas.clearKeys();
                    loadPanelImages(2);
                }
                break;
            // Select moves all remaining pendingValue into knowledge at once, capped at the
            // maximum plus bonus, and closes the panel.
            case 5:
                if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                    MainCanvas.clearKeys();
                    Settings.knowledge += this.pendingValue;
                    if (Settings.knowledge > Settings.maxKnowledge + Settings.statBonus[1]) {
                        Settings.knowledge = Settings.maxKnowledge + Settings.statBonus[1];
                    }
                    loadPanelImages(2);
                }
                // Otherwise four animation updates (subState 1, 2, 3, then back to 0) pay one
                // knowledge point and are followed by a 21-update wait, so 8 points take about 200
                // updates. The panel closes when pendingValue is spent or knowledge is at its cap.
                if (!this.actionDone) {
                    if (3 <= this.subState++) {
                        this.subState = 0;
                        this.waitTicks = 0;
                        this.actionDone = true;
                        if (this.pendingValue > 0) {
                            this.pendingValue--;
                            if (Settings.knowledge < Settings.maxKnowledge + Settings.statBonus[1]) {
                                Settings.knowledge++;
                                break;
                            }
                            loadPanelImages(2);
                            break;
                        }
                        loadPanelImages(2);
                    }
                    break;
                }
                if (20 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    this.actionDone = false;
                }
                break;
            // Alternates a one-update animation step, with subState cycling 0, 1, 2, and a
            // 21-update wait. After each wait, one point of pendingValue goes to charm, and the
            // panel closes when none is left or charm is at its cap. Select applies the rest at
            // once, capped.
            case 6:
                if (!this.actionDone) {
                    if (this.subState < 2) {
                        this.subState++;
                        this.waitTicks = 0;
                        this.actionDone = true;
                    } else {
                        this.subState = 0;
                        this.waitTicks = 0;
                        this.actionDone = true;
                    }
                } else if (20 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    this.actionDone = false;
                    if (this.pendingValue > 0) {
                        this.pendingValue--;
                        if (Settings.charm < Settings.maxCharm + Settings.statBonus[2]) {
                            Settings.charm++;
                        } else {
                            loadPanelImages(2);
                        }
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                Settings.charm += this.pendingValue;
                if (Settings.charm > Settings.maxCharm + Settings.statBonus[2]) {
                    Settings.charm = Settings.maxCharm + Settings.statBonus[2];
                }
                loadPanelImages(2);
                break;
            // Same cycle as panel 6, with the points paid into stamina.
            case 7:
                if (!this.actionDone) {
                    if (this.subState < 2) {
                        this.subState++;
                        this.waitTicks = 0;
                        this.actionDone = true;
                    } else {
                        this.subState = 0;
                        this.waitTicks = 0;
                        this.actionDone = true;
                    }
                } else if (20 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    this.actionDone = false;
                    if (this.pendingValue > 0) {
                        this.pendingValue--;
                        if (Settings.stamina < Settings.maxStamina + Settings.statBonus[0]) {
                            Settings.stamina++;
                        } else {
                            loadPanelImages(2);
                        }
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                Settings.stamina += this.pendingValue;
                if (Settings.stamina > Settings.maxStamina + Settings.statBonus[0]) {
                    Settings.stamina = Settings.maxStamina + Settings.statBonus[0];
                }
                loadPanelImages(2);
                break;
            // After 61 updates, maxCharm rises by 1 if pendingValue is positive, and the panel
            // closes either way. Select adds pendingValue at once.
            case 8:
                if (60 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    if (this.pendingValue > 0) {
                        Settings.maxCharm++;
                        this.pendingValue--;
                        loadPanelImages(2);
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                Settings.maxCharm += this.pendingValue;
                loadPanelImages(2);
                break;
            // selection steps from 0 to 3 every third update for the figure frame. After 61
            // updates, or at once on select, maxStamina rises by 2 if pendingValue is positive,
            // and the panel closes.
            case 9:
                this.animStep++;
                if (this.animStep > 2) {
                    this.animStep = 0;
                    if (this.selection < 3) {
                        this.selection++;
                    } else {
                        this.selection = 0;
                    }
                }
                if (60 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    if (this.pendingValue > 0) {
                        Settings.maxStamina += 2;
                        this.pendingValue--;
                        loadPanelImages(2);
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                if (this.pendingValue > 0) {
                    Settings.maxStamina += 2;
                }
                loadPanelImages(2);
                break;
            // selection counts from 0 to 50 to turn the figure. After 61 updates, maxKnowledge
            // rises by 1 if pendingValue is positive; select adds pendingValue at once.
            case 10:
                if (this.selection < 50) {
                    this.selection++;
                } else {
                    this.selection = 0;
                }
                if (60 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    if (this.pendingValue > 0) {
                        Settings.maxKnowledge++;
                        this.pendingValue--;
                        loadPanelImages(2);
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                Settings.maxKnowledge += this.pendingValue;
                loadPanelImages(2);
                break;
            // Pays one stamina point every 16 updates until pendingValue is spent or stamina is at
            // its cap, so 20 points take 320 updates. Select applies the rest, capped.
            case 11:
                if (15 <= this.waitTicks++) {
                    this.waitTicks = 0;
                    this.actionDone = false;
                    if (this.pendingValue > 0) {
                        this.pendingValue--;
                        if (Settings.stamina < Settings.maxStamina + Settings.statBonus[0]) {
                            Settings.stamina++;
                        } else {
                            loadPanelImages(2);
                        }
                    } else {
                        loadPanelImages(2);
                    }
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5 && !MainCanvas.keyOk) {
                    break;
                }
                MainCanvas.clearKeys();
                Settings.stamina += this.pendingValue;
                if (Settings.stamina > Settings.maxStamina + Settings.statBonus[0]) {
                    Settings.stamina = Settings.maxStamina + Settings.statBonus[0];
                }
                loadPanelImages(2);
                break;
            // Shop. A pop-up swallows keys until 20 frames have passed. The mode blocks run in the
            // order 2, 1, 0, and every key is cleared as it is read, so one press takes only one
            // step; back in mode 1 or 2 returns to mode 0 without that block seeing the key.
            case 12:
                if (this.showMessage) {
                    MainCanvas.clearKeys();
                    if (MainCanvas.frameCount > 20) {
                        this.showMessage = false;
                    }
                }
                if (!this.showMessage) {
                    // selling owned items
                    if (this.subState == 2) {
                        if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                            MainCanvas.clearKeys();
                            // Sells the item at itemIndex for half its price with integer
                            // division, so a price of 25 gives 12.
                            if (Settings.items.size() > 0) {
                                this.message = null;
                                this.showMessage = true;
                                MainCanvas.frameCount = 0;
                                Hero hero = (Hero) Settings.items.elementAt(this.itemIndex);
                                // Items other than type 5 are refused while equipped
                                // (slots[type] == index). Type 5 skips this check.
                                if (hero.type != 5) {
                                    if (Settings.slots[hero.type] != hero.index) {
                                        if (this.message == null) {
                                            this.message = GameUtil.wrapText("\u51fa\u552e\u6210\u529f\uff0c\u83b7\u5f97" + hero.price / 2 + "\u4e24", (MainCanvas.screenWidth - 40) - 60);
                                        }
                                        this.itemText = null;
                                        // Count and silver change only for a price of 0 or more;
                                        // the pop-up shows either way.
                                        if (hero.price >= 0) {
                                            hero.count--;
                                            Settings.silver += hero.price / 2;
                                        }
                                        // When the last copy is gone, the item leaves the list and
                                        // the next item slides into itemIndex. If the removed item
                                        // was last, the selection and the strip return to the
                                        // start.
                                        if (hero.count <= 0) {
                                            Settings.items.removeElementAt(this.itemIndex);
                                            if (this.itemIndex == Settings.items.size()) {
                                                this.itemIndex = 0;
                                                this.scrollPos = this.scrollOffset;
                                            }
                                        }
                                    } else if (this.message == null) {
                                        this.message = GameUtil.wrapText("\u5df2\u88c5\u5907\u9053\u5177\uff0c\u65e0\u6cd5\u51fa\u552e", (MainCanvas.screenWidth - 40) - 60);
                                    }
                                } else {
                                    if (this.message == null) {
                                        this.message = GameUtil.wrapText("\u51fa\u552e\u6210\u529f\uff0c\u83b7\u5f97" + hero.price / 2 + "\u4e24", (MainCanvas.screenWidth - 40) - 60);
                                    }
                                    this.itemText = null;
                                    if (hero.price >= 0) {
                                        hero.count--;
                                        Settings.silver += hero.price / 2;
                                    }
                                    if (hero.count <= 0) {
                                        // Selling the last type-5 item clears hasSpecialItem,
                                        // which gates the hero markers in paintWorld and
                                        // paintMenu.
                                        if (this.game.hasSpecialItem) {
                                            this.game.hasSpecialItem = false;
                                        }
                                        Settings.items.removeElementAt(this.itemIndex);
                                        if (this.itemIndex == Settings.items.size()) {
                                            this.itemIndex = 0;
                                            this.scrollPos = this.scrollOffset;
                                        }
                                    }
                                }
                            }
                        }
                        if (MainCanvas.keyBack) {
                            MainCanvas.clearKeys();
                            this.message = null;
                            this.itemIndex = 0;
                            this.scrollPos = 0;
                            this.subState = 0;
                        }
                        // Up moves the selection left, and the strip shifts 35 pixels right once
                        // the item would sit left of scrollOffset. From scrollPos -35, going to
                        // item 0 gives -35 < 0, so scrollPos returns to 0.
                        if (MainCanvas.keyUp || MainCanvas.key4) {
                            MainCanvas.clearKeys();
                            if (Settings.items.size() > 0) {
                                if (this.itemIndex <= 0) {
                                    this.itemIndex = 0;
                                } else {
                                    this.itemIndex--;
                                    if (this.scrollPos + (this.itemIndex * 35) < this.scrollOffset) {
                                        this.scrollPos += 35;
                                    }
                                    this.itemText = null;
                                }
                            }
                        }
                        // Down moves the selection right. Item 3 at scrollPos 0 would sit at 105,
                        // past the last visible slot at 70, so the strip shifts to -35.
                        if (MainCanvas.keyDown || MainCanvas.key6) {
                            MainCanvas.clearKeys();
                            if (Settings.items.size() > 0) {
                                if (this.itemIndex >= Settings.items.size() - 1) {
                                    this.itemIndex = Settings.items.size() - 1;
                                } else {
                                    this.itemIndex++;
                                    if (this.scrollPos + (this.itemIndex * 35) > this.scrollOffset + ((this.visibleRows - 1) * 35)) {
                                        this.scrollPos -= 35;
                                    }
                                    this.itemText = null;
                                }
                            }
                        }
                    }
                    // buying from the shop
                    if (this.subState == 1) {
                        if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                            MainCanvas.clearKeys();
                            this.message = null;
                            this.showMessage = true;
                            MainCanvas.frameCount = 0;
                            // Buys one of record itemIndex if silver covers its price;
                            // game.addItem receives the record index.
                            if (Settings.silver >= Settings.records[this.itemIndex].price) {
                                if (this.message == null) {
                                    this.message = GameUtil.wrapText("\u8d2d\u4e70\u6210\u529f", (MainCanvas.screenWidth - 40) - 60);
                                }
                                Settings.silver -= Settings.records[this.itemIndex].price;
                                this.game.addItem(this.itemIndex, 1);
                            } else if (this.message == null) {
                                this.message = GameUtil.wrapText("\u8d2d\u4e70\u5931\u8d25\uff0c\u94f6\u4e24\u4e0d\u8db3", (MainCanvas.screenWidth - 40) - 60);
                            }
                        }
                        if (MainCanvas.keyUp || MainCanvas.key4) {
                            MainCanvas.clearKeys();
                            if (this.itemIndex <= 0) {
                                this.itemIndex = 0;
                            } else {
                                this.itemIndex--;
                                this.itemText = null;
                                if (this.scrollPos + (this.itemIndex * 35) < this.scrollOffset) {
                                    this.scrollPos += 35;
                                }
                            }
                        }
                        if (MainCanvas.keyDown || MainCanvas.key6) {
                            MainCanvas.clearKeys();
                            // The shop has 16 records, indices 0 to 15.
                            if (this.itemIndex >= 15) {
                                this.itemIndex = 15;
                            } else {
                                this.itemIndex++;
                                this.itemText = null;
                                if (this.scrollPos + (this.itemIndex * 35) > this.scrollOffset + ((this.visibleRows - 1) * 35)) {
                                    this.scrollPos -= 35;
                                }
                            }
                        }
                        if (MainCanvas.keyBack) {
                            MainCanvas.clearKeys();
                            this.message = null;
                            this.itemIndex = 0;
                            this.scrollPos = 0;
                            this.subState = 0;
                        }
                    }
                    // Mode 0: left or key 2 picks buy, right or key 8 picks sell, select enters
                    // that mode with a fresh strip, and back closes the shop.
                    if (this.subState == 0) {
                        if (MainCanvas.key2 || MainCanvas.keyLeft) {
                            MainCanvas.clearKeys();
                            this.selection = 0;
                        }
                        if (MainCanvas.key8 || MainCanvas.keyRight) {
                            MainCanvas.clearKeys();
                            this.selection = 1;
                        }
                        if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                            MainCanvas.clearKeys();
                            this.message = null;
                            this.itemIndex = 0;
                            this.scrollPos = 0;
                            this.itemText = null;
                            if (this.selection == 0) {
                                this.subState = 1;
                                return;
                            }
                            if (this.selection == 1) {
                                this.subState = 2;
                                return;
                            }
                        }
                        if (MainCanvas.keyBack) {
                            MainCanvas.clearKeys();
                            loadPanelImages(2);
                        }
                    }
                }
                break;
            // Rank panel. Mode 2, the rank-up result, drops back to mode 0 after 20 frames.
            case 13:
                if (this.showMessage) {
                    MainCanvas.clearKeys();
                    if (MainCanvas.frameCount > 20) {
                        this.showMessage = false;
                    }
                }
                if (this.subState == 2 && MainCanvas.frameCount > 20) {
                    this.subState = 0;
                    this.selection = 0;
                }
                if (!this.showMessage) {
                    if (this.subState == 1) {
                        if (MainCanvas.key2 || MainCanvas.keyLeft) {
                            MainCanvas.clearKeys();
                            this.selection = 0;
                        }
                        if (MainCanvas.key8 || MainCanvas.keyRight) {
                            MainCanvas.clearKeys();
                            this.selection = 1;
                        }
                        if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                            MainCanvas.clearKeys();
                            // Confirm pays levelPrice[rank] from experience and raises the rank;
                            // rank 0 with 2000 experience leaves 35 experience at rank 1. Too
                            // little experience shows a pop-up instead.
                            if (this.selection == 0) {
                                int[] levelPrice = {1965, 2123, 2344, 2617, 2950, 3368};
                                if (Settings.experience >= levelPrice[Settings.rank]) {
                                    this.subState = 2;
                                    Settings.experience -= levelPrice[Settings.rank];
                                    Settings.rank++;
                                    MainCanvas.frameCount = 0;
                                } else {
                                    MainCanvas.frameCount = 0;
                                    this.message = null;
                                    this.showMessage = true;
                                    if (this.message == null) {
                                        this.message = GameUtil.wrapText("\u5347\u7ea7\u5931\u8d25\u7ecf\u9a8c\u503c\u4e0d\u8db3", (MainCanvas.screenWidth - 40) - 60);
                                    }
                                }
                                return;
                            }
                            if (this.selection == 1) {
                                this.selection = 0;
                                this.subState = 0;
                                return;
                            }
                        }
                        if (MainCanvas.keyBack) {
                            MainCanvas.clearKeys();
                            this.selection = 0;
                            this.subState = 0;
                        }
                    }
                    if (this.subState == 0) {
                        if (MainCanvas.key2 || MainCanvas.keyLeft) {
                            MainCanvas.clearKeys();
                            this.selection = 0;
                        }
                        if (MainCanvas.key8 || MainCanvas.keyRight) {
                            MainCanvas.clearKeys();
                            this.selection = 1;
                        }
                        if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                            MainCanvas.clearKeys();
                            this.message = null;
                            this.itemIndex = 0;
                            this.scrollPos = 0;
                            this.itemText = null;
                            if (this.selection == 0) {
                                // The cost table has no entry for rank 6, so mode 1 is refused
                                // there with a pop-up.
                                if (Settings.rank != 6) {
                                    this.subState = 1;
                                } else {
                                    MainCanvas.frameCount = 0;
                                    this.message = null;
                                    this.showMessage = true;
                                    if (this.message == null) {
                                        this.message = GameUtil.wrapText("\u5f53\u524d\u804c\u4f4d\u5df2\u5347\u7ea7\u6700\u9ad8", (MainCanvas.screenWidth - 40) - 60);
                                    }
                                }
                                return;
                            }
                            // The other button saves the world position with flag 1, the same
                            // snapshot saveState makes, and switches to the class screen.
                            // enterScene(0) restores that position when the world is entered
                            // again.
                            if (this.selection == 1) {
                                this.subState = 2;
                                this.game.mapPosition[0] = this.menuIndex;
                                this.game.mapPosition[1] = this.page;
                                this.game.mapPosition[2] = this.cursor;
                                this.game.mapPosition[3] = this.row;
                                this.game.mapPosition[4] = this.column;
                                this.game.mapPosition[5] = 1;
                                this.game.setSubScreen(MainCanvas.STATE_CLASS);
                                return;
                            }
                        }
                        if (MainCanvas.keyBack) {
                            MainCanvas.clearKeys();
                            loadPanelImages(2);
                        }
                    }
                }
                break;
            // Slot list: select starts the script named after the chosen counts index and clears
            // eventTriggered. Left and right move the selection, and scrollPos is kept in 24-pixel
            // steps, with room for five rows past the first before it shifts.
            case 14:
                if (MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk) {
                    MainCanvas.clearKeys();
                    startScript("Tou/j" + this.slotRows[this.itemIndex][0]);
                    this.eventTriggered = false;
                }
                if (MainCanvas.keyLeft || MainCanvas.key2) {
                    MainCanvas.clearKeys();
                    if (this.itemIndex <= 0) {
                        this.itemIndex = 0;
                    } else {
                        this.itemIndex--;
                        if (this.scrollPos + (this.itemIndex * 24) < this.scrollOffset) {
                            this.scrollPos += 24;
                        }
                    }
                }
                if (!MainCanvas.keyRight && !MainCanvas.key8) {
                    break;
                }
                MainCanvas.clearKeys();
                if (this.itemIndex >= this.slotRows.length - 1) {
                    this.itemIndex = this.slotRows.length - 1;
                    break;
                }
                this.itemIndex++;
                if (this.scrollPos + (this.itemIndex * 24) > this.scrollOffset + 120) {
                    this.scrollPos -= 24;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows text as a dialog from the given speaker. Speakers up to 7 have their own portrait,
     * higher ones share one, and 25 loads nothing and draws no portrait. portraitOffset starts at
     * the portrait width, fully off screen, so state 47 can slide it in. uiImages is reused when
     * present, so it must have at least three slots.
     */
    public void openDialog(int speaker, String text) {
        this.dialogKind = speaker;
        MainCanvas.frameCount = 0;
        this.dialogLines = null;
        if (this.uiImages == null) {
            this.uiImages = new Image[3];
        }
        if (this.dialogKind != 25) {
            if (this.dialogKind <= 7) {
                this.uiImages[0] = GameUtil.loadImage("Tou/" + speaker);
            } else {
                this.uiImages[0] = GameUtil.loadImage("Tou/8");
            }
            this.uiImages[1] = GameUtil.loadImage("Tou/g_" + (speaker + 1));
            this.uiImages[2] = GameUtil.loadImage("Tou/kon");
            this.portraitOffset = this.uiImages[0].getWidth();
        } else {
            this.portraitOffset = 0;
        }
        // Wrapped to screenWidth - 32 and shown from the first pair of lines.
        this.dialogLines = GameUtil.wrapText(text, MainCanvas.screenWidth - 32);
        this.dialogPos = 0;
        this.sceneId = 3;
    }

    public void drawImageIfPresent(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws the dialog box under the map band, a blinking prompt, the speaker portrait with its
     * name frame, and two lines of text at a fixed spot.
     */
    private void paintDialog(Graphics g, int offsetX, int offsetY) {
        if (this.script != null) {
            // An even lineIndex puts the portrait on the right; an odd one draws it mirrored on
            // the left. portraitOffset pushes it off screen toward its own side.
            this.portraitSide = this.script.lineIndex % 2;
        }
        paintPanel(g, this.sceneImages[2], offsetX + 5, offsetY + 40 + 142 + 5, offsetY + MainCanvas.screenWidth - 11 + 1, offsetY + 80, 16777215);
        if (this.chestImage == null) {
            this.chestImage = GameUtil.loadImage("Tou/cua_lei");
        }
        // The prompt alternates between two poses every two frames.
        if (MainCanvas.frameCount / 2 % 2 == 0) {
            g.drawRegion(this.chestImage, 0, 11, 19, 10, 0, (MainCanvas.screenWidth - 19) / 2 + 0, MainCanvas.screenHeight - 35 + 20, 0);
            g.drawRegion(this.chestImage, 19, 4, 10, 17, 0, (MainCanvas.screenWidth - 19) / 2 + 7, MainCanvas.screenHeight - 35 + 5, 0);
        } else {
            g.drawRegion(this.chestImage, 0, 0, 19, 11, 0, (MainCanvas.screenWidth - 19) / 2 + 0, MainCanvas.screenHeight - 35 + 19, 0);
            g.drawRegion(this.chestImage, 19, 4, 10, 17, 0, (MainCanvas.screenWidth - 19) / 2 + 7, MainCanvas.screenHeight - 35 + 0, 0);
        }
        if (this.dialogKind != 25 && this.uiImages != null && this.uiImages[0] != null) {
            if (this.portraitSide == 0) {
                // Right side: the portrait ends at the right edge plus portraitOffset and sits on
                // the top of the box, with the 79-by-25 name frame centred on its bottom. A
                // 79-by-100 portrait with offset 0 on a 240-pixel screen puts the frame at x 161,
                // y 162.
                drawImageIfPresent(g, this.uiImages[0], MainCanvas.screenWidth - this.uiImages[0].getWidth() + this.portraitOffset, offsetY + 40 + 142 + 5 - this.uiImages[0].getHeight(), 0);
                int boxX = MainCanvas.screenWidth - this.uiImages[0].getWidth() + (this.uiImages[0].getWidth() - 79) / 2 + this.portraitOffset;
                int boxY = offsetY + 40 + 142 + 5 - this.uiImages[0].getHeight() + (this.uiImages[0].getHeight() - 25);
                drawImageIfPresent(g, this.uiImages[2], boxX, boxY, 0);
                drawImageIfPresent(g, this.uiImages[1], boxX + 21, boxY + 8, 0);
            } else {
                // Left side: the portrait is mirrored at x 5 and moved left by portraitOffset, and
                // its name frame moves with it.
                g.drawRegion(this.uiImages[0], 0, 0, this.uiImages[0].getWidth(), this.uiImages[0].getHeight(), 2, 5 - this.portraitOffset, offsetY + 40 + 142 + 5 - this.uiImages[0].getHeight(), 0);
                int boxX = 5 + (this.uiImages[0].getWidth() - 79) / 2 - this.portraitOffset;
                int boxY = offsetY + 40 + 142 + 5 - this.uiImages[0].getHeight() + (this.uiImages[0].getHeight() - 25);
                drawImageIfPresent(g, this.uiImages[2], boxX, boxY, 0);
                drawImageIfPresent(g, this.uiImages[1], boxX + 21, boxY + 8, 0);
            }
        }
        if (this.dialogLines == null) {
            return;
        }
        int tx = 10;
        int ty = 206;
        g.setColor(0, 0, 0);
        // Shows the pair starting at dialogPos, or the last line alone when it has no partner.
        if (this.dialogPos < this.dialogLines.length - 1) {
            g.drawString(this.dialogLines[this.dialogPos], offsetX + tx, offsetY + ty, 0);
            g.drawString(this.dialogLines[this.dialogPos + 1], offsetX + tx, offsetY + ty + MainCanvas.font.getHeight() + 4, 0);
        } else {
            g.drawString(this.dialogLines[this.dialogPos], offsetX + tx, offsetY + ty, 0);
        }
    }

    /**
     * At the last pair, ends the dialog: it clears the text, hides the next portrait 100 pixels
     * out and advances the script, and currentOp -1 makes enterSceneOrUpdate step the script on
     * the next frame. Otherwise it pages two lines on.
     */
    private void advanceDialog() {
        if (this.dialogPos + 1 >= this.dialogLines.length - 1) {
            this.dialogLines = null;
            this.dialogPos = 0;
            this.portraitOffset = 100;
            this.script.advance();
            this.script.currentOp = -1;
        } else {
            this.dialogPos += 2;
        }
    }

    /**
     * Scans the current page's ten cellTable rows for placeType, and the last match wins.
     * Row and column come from the page-0 row of the same cell, since page-1 rows hold neither.
     * The cursor moves through row and column so rowPlan stays consistent. It then clears the
     * overlay and shows dialog state 3.
     */
    public void selectCell(int placeType) {
        this.overlayImage = null;
        int idx = this.page * 10;
        int[][] rowPlan = {new int[]{0, 1, 2, 3, 4}, new int[]{9, 8, 7, 6, 5}};
        for (int i = 0; i < 10; i++) {
            if (this.cellTable[i + idx][1] == placeType) {
                this.row = this.cellTable[i][7];
                this.column = this.cellTable[i][6];
                this.cursor = rowPlan[this.row][this.column];
                this.wrappedText = null;
                this.cellX = this.cellTable[this.cursor][2];
            }
        }
        this.sceneId = 3;
    }

    /**
     * Writes the count for hero and shows state 3. A value of 3 puts that index into the list
     * built for panel 14.
     */
    public void setHeroCount(int hero, int count) {
        Settings.counts[hero] = count;
        this.sceneId = 3;
    }

    /**
     * Loads overlay imageIndex (0 to 4) from the names table and restarts the paintWorld curtain
     * by setting fadeTimer to 0.
     */
    public void showMenuImage(int imageIndex) {
        this.fadeTimer = 0;
        String[] names = {"G_0", "G_1", "G_3", "G_9", "G_"};
        this.overlayImage = GameUtil.loadImage("Menu/" + names[imageIndex]);
        this.sceneId = 3;
    }

    /**
     * True when the cursor is on the given area and place type and rank and charm meet the minima;
     * the script is started under Tou/. It returns true even when a script is already running, in
     * which case startScript ignores the call.
     */
    public boolean matchEvent(int area, int place, int minRank, int minCharm, String scriptName) {
        int idx = this.cursor + (this.page * 10);
        if (this.menuIndex == area && this.cellTable[idx][1] == place && Settings.rank >= minRank && Settings.charm >= minCharm) {
            startScript("Tou/" + scriptName);
            return true;
        }
        return false;
    }

    /**
     * After an event script ends, the hero script at pressedSlot that triggered it is dropped if
     * finished; otherwise it is resumed.
     */
    public void finishPendingScript() {
        if (this.game.heroScripts != null && this.game.heroScripts[this.pressedSlot] != null) {
            if (this.game.heroScripts[this.pressedSlot].isFinished()) {
                this.game.heroScripts[this.pressedSlot] = null;
            } else {
                // Advancing the script and clearing currentOp lets paintHeroMarkers or
                // runHeroScripts step it again.
                this.game.heroScripts[this.pressedSlot].advance();
                this.game.heroScripts[this.pressedSlot].currentOp = -1;
            }
        }
    }

    /**
     * Painting also steps hero scripts: finished ones are dropped and state -1 ones are stepped. In
     * state 18, args[0] is the area and args[1] the place type. A marker is drawn on every cell of
     * the current page with that type, or on the area in the menu.
     */
    public void paintHeroMarkers(Graphics g) {
        // Marker spots per cellTable row, with page 1 in rows 10 to 19, relative to the shifted
        // map in the same way as the cursor.
        int[][] markers = {{32, 49}, {84, 46}, {140, 48}, {205, 56}, {259, 66}, {255, 113}, {180, 94}, {130, 112}, {83, 103},
                {23, 116}, {76, 52}, {142, 71}, {169, 17}, {216, 56}, {270, 53}, {238, 96}, {190, 113}, {107, 113},
                {57, 105}, {20, 79}};
        // Marker spots per area in the menu.
        int[][] menuMarkers = {{11, 46}, {41, 38}, {55, 81}, {79, 58}, {105, 38}, {105, 89}, {136, 55}, {132, 97}, {169, 85},
                {191, 54}};
        if (this.game.heroScripts != null) {
            for (int i = 0; i < this.game.heroScripts.length; i++) {
                // Finished scripts are dropped before stepping, so they never draw a marker.
                if (this.game.heroScripts[i] != null && this.game.heroScripts[i].isFinished()) {
                    this.game.heroScripts[i] = null;
                }
                if (this.game.heroScripts[i] != null) {
                    if (this.game.heroScripts[i].currentOp == -1) {
                        this.game.heroScripts[i].step();
                    }
                    if (this.game.heroScripts[i].currentOp == 18) {
                        if (this.sceneKind == 0) {
                            if (this.menuIndex == GameUtil.parseIntSafe(this.game.heroScripts[i].args[0])) {
                                int place = GameUtil.parseIntSafe(this.game.heroScripts[i].args[1]);
                                for (int k = 0; k < 10; k++) {
                                    if (place == this.cellTable[k + this.page * 10][1]) {
                                        g.drawImage(this.cursorImage, this.cellX + this.offsetX + markers[k + this.page * 10][0],
                                                this.cellY + 40 + this.offsetY + markers[k + this.page * 10][1], 0);
                                    }
                                }
                            }
                        } else if (this.sceneKind == 1) {
                            // In the menu, the marker goes on the area given by args[0], whatever
                            // the place type.
                            int area = GameUtil.parseIntSafe(this.game.heroScripts[i].args[0]);
                            g.drawImage(this.cursorImage, 0 + this.offsetX + menuMarkers[area][0], (MainCanvas.screenHeight - 145) / 2 + this.offsetY + menuMarkers[area][1], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * In state 18, args 0 to 4 are area, place type, minimum rank, minimum charm and script name.
     * The first match wins and its slot is recorded for finishPendingScript. Hero scripts in other
     * states are only logged.
     */
    public boolean runHeroScripts() {
        if (this.game.heroScripts != null) {
            for (int i = 0; i < this.game.heroScripts.length; i++) {
                if (this.game.heroScripts[i] != null && this.game.heroScripts[i].isFinished()) {
                    this.game.heroScripts[i] = null;
                }
                if (this.game.heroScripts[i] != null) {
                    if (this.game.heroScripts[i].currentOp == -1) {
                        this.game.heroScripts[i].step();
                    }
                    if (this.game.heroScripts[i].currentOp == 18) {
                        if (matchEvent(GameUtil.parseIntSafe(this.game.heroScripts[i].args[0]), GameUtil.parseIntSafe(this.game.heroScripts[i].args[1]),
                                GameUtil.parseIntSafe(this.game.heroScripts[i].args[2]), GameUtil.parseIntSafe(this.game.heroScripts[i].args[3]),
                                this.game.heroScripts[i].args[4])) {
                            this.pressedSlot = i;
                            return true;
                        }
                    } else {
                        System.out.println("\u6267\u884c\u8bed\u53e5\u5e8f\u5217" + this.game.heroScripts[i].currentOp);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the interpreter only when none is running; later calls are ignored until
     * enterSceneOrUpdate drops the finished script.
     */
    public final void startScript(String name) {
        if (this.script == null) {
            this.script = new ScriptInterpreter(this.game, name);
        }
    }

    /**
     * Acts on a state the script is waiting in. States 22, 37 and 46 resume it at once, 26
     * advances dayCount and switches the game screen, 30 and 58 reset the game and open screen
     * 2, and 47 slides the portrait and pages the dialog.
     */
    private void runScript() {
        switch (this.script.currentOp) {
            case -1:
                System.out.println("run_Script---Script.SCRIPT_RUNNING");
                break;
            case 22:
                this.script.advance();
                this.script.currentOp = -1;
                break;
            case 26:
                // Ends the day: dayCount rises and the class screen is shown.
                this.game.dayCount++;
                this.game.setSubScreen(MainCanvas.STATE_CLASS);
                break;
            case 30:
            case 58:
                this.game.resetGameData();
                this.game.setScreen(MainCanvas.STATE_MENU);
                break;
            case 37:
                this.script.advance();
                this.script.currentOp = -1;
                break;
            case 46:
                this.script.advance();
                this.script.currentOp = -1;
                break;
            case 47:
                // portrait slides in, then waits for a key to page the dialog
                if (this.portraitOffset > 0) {
                    // Halving the offset slides the portrait in quickly: 100 becomes 50, 25, 13,
                    // 7, 4, 2 and then stays at 1, since 1 / 2 is 0.
                    this.portraitOffset -= this.portraitOffset / 2;
                }
                if (!MainCanvas.keySelect && !MainCanvas.key5) {
                    break;
                }
                MainCanvas.clearKeys();
                MainCanvas.frameCount = 0;
                advanceDialog();
                break;
            default:
                System.out.println("run_Script---other " + this.script.currentOp);
                break;
        }
    }

    /**
     * When a script has finished, the day-23 run also clears tutorialActive and moves dayCount to 100, so
     * the constructor's checks for days 0, 15 and 23 no longer fire. The panel is reset before the
     * script is dropped, and then the hero script that triggered it is resumed.
     */
    private void enterSceneOrUpdate(boolean run) {
        if (run) {
            if (this.script != null && this.script.isFinished()) {
                if (this.game.tutorialActive && this.game.dayCount == 23) {
                    this.game.tutorialActive = false;
                    this.game.dayCount = 100;
                }
                loadPanelImages(2);
                this.script = null;
                finishPendingScript();
            }
            if (this.script != null) {
                // currentOp -1 means no wait is pending, so the script is stepped; any other value
                // is a wait that runScript handles.
                if (this.script.currentOp == -1) {
                    this.script.step();
                } else {
                    runScript();
                }
            }
        }
    }

    /**
     * Turns a tap into the MainCanvas key flags that handleKey reads, or moves the selection
     * directly. A first tap on an item selects it, and a second tap on the same item sets
     * keySelect.
     */
    public void handlePointer(int px, int py) {
        // While the script waits in state 47, any tap pages the dialog.
        if (this.script != null && this.script.currentOp != -1) {
            switch (this.script.currentOp) {
                case 47:
                    if (GameUtil.contains(px, py, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
                        MainCanvas.keySelect = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // These 60-by-30 corner boxes match the soft-key labels drawn by paintWorld and paintMenu:
        // bottom left acts as ok and bottom right as back.
        if (GameUtil.contains(px, py, 0, MainCanvas.screenHeight - 30, 60, 30)) {
            MainCanvas.keyOk = true;
        }
        if (GameUtil.contains(px, py, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - 30, 60, 30)) {
            MainCanvas.keyBack = true;
        }
        switch (this.sceneId) {
            case 2:
                switch (this.sceneKind) {
                    case 0: {
                        int[][] rowPlan = {{0, 1, 2, 3, 4}, {9, 8, 7, 6, 5}};
                        // per area: column, row, x, y, width, height
                        if (this.page == 0) {
                            int[][] hitAreas = {{0, 0, 16, 38, 50, 46}, {1, 0, 75, 31, 40, 39}, {2, 0, 126, 32, 52, 42},
                                    {3, 0, 193, 42, 41, 34}, {4, 0, 243, 51, 54, 41}, {4, 1, 236, 96, 56, 46},
                                    {3, 1, 163, 83, 61, 43}, {2, 1, 120, 94, 40, 48}, {1, 1, 73, 88, 42, 40},
                                    {0, 1, 7, 94, 50, 48}};
                            for (int k = 0; k < hitAreas.length; k++) {
                                if (GameUtil.contains(px, py, this.cellX + this.offsetX + hitAreas[k][2], this.cellY + 40 + this.offsetY + hitAreas[k][3], hitAreas[k][4], hitAreas[k][5])) {
                                    int hitRow = hitAreas[k][1];
                                    int hitColumn = hitAreas[k][0];
                                    if (this.cursor != rowPlan[hitRow][hitColumn]) {
                                        this.row = hitAreas[k][1];
                                        this.column = hitAreas[k][0];
                                        this.cursor = rowPlan[this.row][this.column];
                                        this.wrappedText = null;
                                        return;
                                    }
                                    MainCanvas.keySelect = true;
                                }
                            }
                            return;
                        }
                        int[][] hitAreas = {{0, 0, 61, 34, 49, 44}, {1, 0, 124, 45, 56, 49}, {2, 0, 158, 6, 38, 35},
                                {3, 0, 202, 35, 45, 47}, {4, 0, 252, 30, 52, 48}, {4, 1, 228, 84, 44, 40},
                                {3, 1, 180, 96, 40, 46}, {2, 1, 98, 101, 45, 41}, {1, 1, 50, 89, 41, 45},
                                {0, 1, 11, 67, 35, 40}};
                        for (int k = 0; k < hitAreas.length; k++) {
                            if (GameUtil.contains(px, py, this.cellX + this.offsetX + hitAreas[k][2], this.cellY + 40 + this.offsetY + hitAreas[k][3], hitAreas[k][4], hitAreas[k][5])) {
                                int hitRow = hitAreas[k][1];
                                int hitColumn = hitAreas[k][0];
                                if (this.cursor != rowPlan[hitRow][hitColumn]) {
                                    this.row = hitAreas[k][1];
                                    this.column = hitAreas[k][0];
                                    this.cursor = rowPlan[this.row][this.column];
                                    this.wrappedText = null;
                                    return;
                                }
                                MainCanvas.keySelect = true;
                            }
                        }
                        return;
                    }
                    // Menu: one box per area index, 0 to 9, relative to the centred map.
                    case 1: {
                        int[][] hitAreas = {{13, 35, 18, 16}, {43, 27, 19, 18}, {56, 70, 20, 17}, {81, 47, 18, 17},
                                {107, 24, 19, 20}, {105, 74, 20, 21}, {137, 41, 22, 23}, {133, 83, 22, 22},
                                {169, 72, 24, 21}, {191, 40, 25, 22}};
                        for (int k = 0; k < hitAreas.length; k++) {
                            if (GameUtil.contains(px, py, 0 + this.offsetX + hitAreas[k][0], (MainCanvas.screenHeight - 145) / 2 + this.offsetY + hitAreas[k][1], hitAreas[k][2], hitAreas[k][3])) {
                                if (this.menuIndex != k) {
                                    this.menuIndex = k;
                                    return;
                                }
                                MainCanvas.keySelect = true;
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
            // Only the event dialog takes taps here; script dialogs page through state 47 above.
            case 3:
                if (this.eventTriggered) {
                    if (GameUtil.contains(px, py, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
                        MainCanvas.keySelect = true;
                    }
                }
                break;
            case 4:
                if (GameUtil.contains(px, py, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
                    MainCanvas.keySelect = true;
                }
                break;
            case 12: {
                int wPanel = 176;
                int hPanel = 204;
                int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
                int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
                int panelKitX = xPanel + 5;
                int panelKitY = yPanel + 204 - 50;
                if (!this.showMessage) {
                    // The 20-pixel boxes around the strip arrows act as up and down, and a tap on
                    // the strip acts as select.
                    if (this.subState == 1 || this.subState == 2) {
                        if (GameUtil.contains(px, py, panelKitX + 10 - 3, yPanel + 20 + 12 - 5, 20, 20)) {
                            MainCanvas.keyUp = true;
                        }
                        if (GameUtil.contains(px, py, panelKitX + 140 - 5, yPanel + 20 + 12 - 5, 20, 20)) {
                            MainCanvas.keyDown = true;
                        }
                        if (GameUtil.contains(px, py, panelKitX + 30 + 2, yPanel + 20, 96, 34)) {
                            MainCanvas.keySelect = true;
                        }
                    }
                    // Button rows 40 pixels apart, matching the buttons paintScene draws.
                    if (this.subState == 0) {
                        for (int k = 0; k < 2; k++) {
                            if (GameUtil.contains(px, py, xPanel + 32, yPanel + 40 + k * 40, 166, 17)) {
                                if (this.selection != k) {
                                    this.selection = k;
                                    return;
                                }
                                MainCanvas.keySelect = true;
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                int wPanel = 176;
                int hPanel = 204;
                int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
                int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
                if (!this.showMessage) {
                    if (this.subState == 1) {
                        // Confirm and cancel rows at 90 and 120, the same spots where paintScene
                        // draws them with drawMenuRow.
                        int[][] buttons = {{xPanel + (wPanel - 50) / 2, yPanel + 90, 50, 14}, {xPanel + (wPanel - 50) / 2, yPanel + 120, 50, 14}};
                        for (int k = 0; k < buttons.length; k++) {
                            if (GameUtil.contains(px, py, buttons[k][0], buttons[k][1], buttons[k][2], buttons[k][3])) {
                                if (this.selection != k) {
                                    this.selection = k;
                                    return;
                                }
                                MainCanvas.keySelect = true;
                            }
                        }
                    }
                    if (this.subState == 0) {
                        for (int k = 0; k < 2; k++) {
                            if (GameUtil.contains(px, py, xPanel + 32, yPanel + 40 + k * 40, 166, 17)) {
                                if (this.selection != k) {
                                    this.selection = k;
                                    return;
                                }
                                MainCanvas.keySelect = true;
                            }
                        }
                    }
                }
                break;
            }
            // Rows of the slot list at the same 24-pixel steps that paintScene uses.
            case 14: {
                int wPanel = 176;
                int hPanel = this.slotRows.length * 25;
                int xPanel = (MainCanvas.screenWidth - wPanel) / 2;
                int yPanel = (MainCanvas.screenHeight - hPanel) / 2;
                int topY = 10;
                for (int k = 0; k < this.slotRows.length; k++) {
                    if (GameUtil.contains(px, py, xPanel + (wPanel - 154) / 2, yPanel + topY + k * 24, 154, 21)) {
                        if (this.itemIndex != k) {
                            this.itemIndex = k;
                            return;
                        }
                        MainCanvas.keySelect = true;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
