/*
 * Shows a tabbed in-game menu panel centred on the screen, with four tabs: a main list with story,
 * sound, quit-confirm and save pages, a stats page, an item-equip page and a counts list.
 * setScreen picks a tab, resets all per-tab state and loads that tab's images. paint draws the
 * shared frame and tab bar, then the content for screenState and subState. tick reads the static
 * key flags in MainCanvas and changes that state. The pointer handlers mostly set those same key
 * flags, so a tap takes effect on the next tick. In reduced mode only tab 0 exists and its list is
 * one row shorter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the panel geometry and all navigation state for one menu session. paint and tick both read
 * screenState, subState, selectedIndex, cursor and scrollY, so they must agree on what each value
 * means per tab.
 */
public class MenuScreen{
    MainCanvas game;
    // state
    public int screenState=0; // current tab, 0..3
    /**
     * Ranges over 0..4 in full mode and 0..3 in reduced mode, and wraps at both ends in tick.
     */
    public int selectedIndex=0; // current option selection
    /**
     * Values used by paint and tick: 0 is the option list, 1 story, 2 sound, 3 quit confirm and 4
     * the save slots.
     */
    public int subState=0; // sub page of tab 0
    /**
     * Each tab fills this array differently, so an index such as images[3] means a different
     * picture per tab. In reduced mode entries 4 and 5 of tab 0 stay null, but that mode never
     * opens the save page that would draw them.
     */
    public Image[] images;
    /**
     * Pixel offset of the scrolling item info text in tab 2. paint advances it, so the scroll
     * speed follows the paint rate.
     */
    private int scrollOffset;
    /**
     * Wrapped info text of the selected item in tab 2. Null means it must be rewrapped on the next
     * paint.
     */
    public String[] lines;
    public Image menuImage;
    /**
     * Rows visible in the tab 2 list, each 32 px tall. Three rows match the 96 px clip height used
     * in paint.
     */
    public int visibleRows=3;
    /**
     * scrollY is added to the y of every list row. It moves in 32 px steps in tab 2 and 24 px
     * steps in tab 3, and goes negative as the list scrolls down past scrollBase.
     */
    public int scrollBase=0;
    public int scrollY=scrollBase;
    /**
     * Selected row of the save page, the tab 2 item list and the tab 3 counts list. It is kept
     * separate from selectedIndex, which only the tab 0 option list uses.
     */
    public int cursor;
    /**
     * Top-left corner of the panel. Every drawing and hit-box position below is relative to it.
     */
    public int originX, originY;
    public int panelWidth = 176;
    public int panelHeight = 204;
    /**
     * Besides disabling tab switching, it limits the tab bar to one tab and removes one row from
     * the option list.
     */
    public boolean reducedMode; // limited menu without tab switching
    /**
     * menuImage is loaded once and shared by the frame and every tab. The origin centres the
     * panel: for a 240x320 screen it is ((240-176)/2, (320-204)/2) = (32, 58).
     */
    public MenuScreen(MainCanvas g,boolean redMode){
        game=g;
        reducedMode=redMode;
        menuImage=GameUtil.loadImage("Menu/8");
        originX = (MainCanvas.screenWidth - panelWidth) / 2;
        originY = (MainCanvas.screenHeight - panelHeight) / 2;
        setScreen(0);
    }
    /**
     * Resets every per-tab value, the frame counter, the pressed keys and the game's text scroll,
     * so a key held while switching tabs is not applied again to the new tab. The old image array
     * is dropped and replaced with the new tab's set.
     */
    private void setScreen(int s){
        screenState = s; MainCanvas.frameCount=0; MainCanvas.clearKeys(); selectedIndex = 0; subState = 0; images = null;
        game.textScroll = 0; scrollOffset = 0; lines = null; scrollBase = 0; scrollY = scrollBase; cursor = 0;
        switch(screenState){
            // In tab 0, images[0] is half of a list row button, images[1] a strip of option labels
            // 12 px high with a normal column at x 0 and a highlighted column at x 59, images[2]
            // the back row, images[3] an arrow and images[5] the save slot frames.
            case 0: images = new Image[6]; images[0] = GameUtil.loadImage("Menu/11"); images[1] = GameUtil.loadImage("Menu/10");
                    images[2] = GameUtil.loadImage("Menu/1"); images[3] = GameUtil.loadImage("Menu/7");
                    if(!reducedMode){ images[4] = GameUtil.loadImage("Menu/0"); images[5] = GameUtil.loadImage("Menu/4"); }
                    break;
            // Tab 1 needs images[4] as the digit strip for GameUtil.drawNumber and images[5] as
            // the rank label strip.
            case 1: images = new Image[7]; images[0] = GameUtil.loadImage("Menu/13"); images[1] = GameUtil.loadImage("Menu/12");
                    images[2] = GameUtil.loadImage("Menu/17"); images[3] = GameUtil.loadImage("Menu/18");
                    images[4] = GameUtil.loadImage("Gace/5"); images[5] = GameUtil.loadImage("Menu/14");
                    images[6] = GameUtil.loadImage("Menu/1"); break;
            // Tab 2 uses images[0] for slot boxes, [1] for the cursor, [2] for the equipped
            // marker, [3] for arrows, [4] for an empty row frame, and [5] with [6] for the figure
            // in the slot area.
            case 2: images = new Image[8]; images[0] = GameUtil.loadImage("Menu/20"); images[1] = GameUtil.loadImage("Menu/21");
                    images[2] = GameUtil.loadImage("Menu/22"); images[3] = GameUtil.loadImage("Menu/23");
                    images[4] = GameUtil.loadImage("Dplay/3"); images[5] = GameUtil.loadImage("Ren/0");
                    images[6] = GameUtil.loadImage("Ren/1"); images[7] = GameUtil.loadImage("Menu/1"); break;
            // Tab 3 uses images[0] for labels, [1] for the count digits, [2] for arrows, [3] and
            // [4] for the selected and normal row halves, and [5] for the back row.
            case 3: images = new Image[6]; images[0] = GameUtil.loadImage("Menu/13"); images[1] = GameUtil.loadImage("Menu/24");
                    images[2] = GameUtil.loadImage("Menu/25"); images[3] = GameUtil.loadImage("Menu/26"); images[4] = GameUtil.loadImage("Menu/27");
                    images[5] = GameUtil.loadImage("Menu/1"); break;
            default: break;
        }
    }

    // frame background and navigation drawing
    public void drawFrame(Graphics g){
        // The black body starts 6 px below the origin, leaving room for the raised selected tab.
        // The light fill is inset by one pixel and starts below the tab bar.
        g.setColor(0,0,0);
        g.fillRect(originX, originY+6, panelWidth, panelHeight-6);
        g.setColor(0xff,0xcc,0x99);
        g.fillRect(originX+1, originY+20, panelWidth-2, panelHeight-22);
        // Tiles one 5x40 border strip five times along each edge. Transform 0 keeps it vertical
        // for the side edges at 33 px steps. Transform 4, mirror and rotate 270, turns it
        // horizontal for the top and bottom at 32 px steps.
        for(int i=0; i <5; i++){
            g.drawRegion(menuImage, 75, 25, 5, 40, 0, originX+1, originY-5+18+10+i*33, 0);
            g.drawRegion(menuImage, 75, 25, 5, 40, 0, originX+panelWidth-5-1, originY-5+18+10+i*33, 0);
            g.drawRegion(menuImage, 75, 25, 5, 40, 4, originX+1+i*32, originY+panelHeight-5-1, 0);
            g.drawRegion(menuImage, 75, 25, 5, 40, 4, originX+1+i*32, originY+18+1, 0);
        }
        // The same corner piece is used twice, and transform 2 mirrors it for the right corner.
        g.drawRegion(menuImage, 69, 2, 12, 10, 0, originX+1, originY+panelHeight-11, 0);
        g.drawRegion(menuImage, 69, 2, 12, 10, 2, originX+panelWidth-12-1, originY+panelHeight-11, 0);
        // Entries 0..3 are the unselected tab labels and entries 4..7 the selected ones, so the
        // selected label is found at screenState+4.
        int[][] map={{0,0,24,12},{24,0,22,12},{46,0,23,12},{50,57,23,12},
                {0,25,36,14},{36,25,36,13},{0,39,36,13},{36,38,36,14}};
        // In reduced mode only the first tab is drawn, since no other tab can be opened.
        int count = reducedMode ? 1 : 4;
        for(int i=0; i <count; i++){
            g.drawRegion(menuImage, 0, 12, 50, 13, 0, originX+2+i*41, originY+9, 0);
            g.drawRegion(menuImage, map[i][0], map[i][1], map[i][2], map[i][3], 0, originX+12+i*42, originY+10, 0);
        }
        // The selected tab background is 18 px tall instead of 13 and sits 3 px higher, so it
        // overlaps the frame. Tab 3 is shifted one more pixel right. For tab 2 the x is
        // originX+1+82.
        g.drawRegion(menuImage, 0, 52, 50, 18, 0, originX+1+(screenState!=3?0:1)+screenState*41, originY+6, 0);
        g.drawRegion(menuImage, map[screenState+4][0], map[screenState+4][1], map[screenState+4][2], map[screenState+4][3], 0, originX+10+screenState*41, originY+8, 0);
        // A right arrow appears unless the last tab is shown, and a left arrow unless the first is
        // shown. They use different transforms of the same corner piece.
        if(screenState!=3) g.drawRegion(menuImage, 69, 2, 12, 10, 3, originX+panelWidth-12-1, originY+18, 0);
        if(screenState !=0) g.drawRegion(menuImage, 69, 2, 12, 10, 1, originX+1, originY+18, 0);
    }

    /**
     * Besides drawing, paint changes state in tab 2: it wraps the info text and advances
     * scrollOffset. It therefore has to run for the info text to appear and scroll.
     */
    public void paint(Graphics g){
        drawFrame(g);
        switch(screenState){
            case 0: { switch(subState){
                    case 0: {
                        // Each row is 102 px wide: a 51 px half plus a mirrored copy drawn with
                        // transform 2. The row is centred, so with panelWidth 176 it starts at
                        // originX+37, and rows are 20 px apart.
                        int startX = originX + (panelWidth - 102) / 2;
                        int startY = originY + 50; int[] idx;
                        if (!reducedMode) {
                            // idx maps a visible row to a label in images[1], whose y is idx*12.
                            // Label 2 is skipped here, so row 2 shows label 3 at y 36.
                            int[] all = {0, 1, 3, 4, 5};
                            idx = all;
                            for (int i = 0; i < idx.length; i++) {
                                g.drawImage(images[0], startX, startY + i * 20, 0);
                                g.drawRegion(images[0], 0, 0, 51, 17, 2, startX + 51, startY + i * 20, 0);
                                g.drawRegion(images[1], 0, 0 + idx[i] * 12, 59, 12, 0, startX + 20, startY + 3 + i * 20, 0);
                            }
                            // The selected row is drawn again over its normal label, using the
                            // highlighted column at x 59.
                            g.drawRegion(images[1], 59, 0 + idx[selectedIndex] * 12, 59, 12, 0, startX + 20, startY + 3 + selectedIndex * 20, 0);
                        } else {
                            // Reduced mode also skips label 1, leaving four rows to match maxIndex
                            // 3 in tick.
                            int[] onlyStory = {0, 3, 4, 5};
                            idx = onlyStory;
                            for (int i = 0; i < idx.length; i++) {
                                g.drawImage(images[0], startX, startY + i * 20, 0);
                                g.drawRegion(images[0], 0, 0, 51, 17, 2, startX + 51, startY + i * 20, 0);
                                g.drawRegion(images[1], 0, 0 + idx[i] * 12, 59, 12, 0, startX + 20, startY + 3 + i * 20, 0);
                            }
                            g.drawRegion(images[1], 59, 0 + idx[selectedIndex] * 12, 59, 12, 0, startX + 20, startY + 3 + selectedIndex * 20, 0);
                        }
                        // The back row sits in the same 50x14 rectangle at the bottom right that
                        // onPointerPressed tests for keyBack.
                        game.drawMenuRow(g, images[2], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                        break; }
                    case 1: {
                        game.drawMenuRow(g, images[2], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                        // The game draws the story text from game.textScroll, which tick changes
                        // on this page.
                        game.drawStoryText(g, originX + 15, originY + 35, 0);
                        // One arrow image is drawn with transform 6 and transform 5, rotations of
                        // 270 and 90, so the two copies point opposite ways. The 13x11 region
                        // becomes 11x13 when rotated, the same size as the hit boxes in
                        // onPointerPressed.
                        g.drawRegion(images[3], 0, 0, 13, 11, 6, originX + panelWidth - 120, originY + panelHeight - 20, 0);
                        g.drawRegion(images[3], 0, 0, 13, 11, 5, originX + panelWidth - 85, originY + panelHeight - 20, 0);
                        break; }
                    case 2: {
                        game.drawMenuRow(g, images[2], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                        // Each string is centred horizontally by its font width and placed 20 px
                        // above or below the panel's vertical centre.
                        String s=(game.soundOn?"音乐：<开>":"音乐：<关>");
                        GameUtil.drawOutlinedString(g, s, originX+(panelWidth-MainCanvas.font.stringWidth(s))/2, originY+(panelHeight-MainCanvas.font.getHeight())/2-20, 0, 0xffffff, 0);
                        s="<按上下键调整>";
                        GameUtil.drawOutlinedString(g, s, originX+(panelWidth-MainCanvas.font.stringWidth(s))/2, originY+(panelHeight-MainCanvas.font.getHeight())/2+20, 0, 0xffffff, 0);
                        break; }
                    // The question is centred in the panel. The two answers sit near the bottom
                    // corners, where onPointerPressed places 40x40 tap areas.
                    case 3: { String s="是否返回主菜单？"; GameUtil.drawOutlinedString(g, s, originX+(panelWidth-MainCanvas.font.stringWidth(s))/2,
                            originY+(panelHeight-MainCanvas.font.getHeight())/2, 0, 0xffffff, 0);
                        GameUtil.drawOutlinedString(g, "是", originX+10, originY+panelHeight-MainCanvas.font.getHeight()*2, 0, 0xffffff, 0);
                        GameUtil.drawOutlinedString(g, "否", originX+panelWidth-MainCanvas.font.stringWidth("否")-10, originY+panelHeight-MainCanvas.font.getHeight()*2, 0, 0xffffff, 0);
                        break; }
                    // Each slot is a 158x39 box: a 79 px half plus its mirror, 50 px apart, so
                    // slot 2 is at originY+140. archiveSlots[i][0] == 0 marks an empty slot
                    // (frames at y 117 and 78). Otherwise archiveSlots[i][1] indexes academyNames
                    // for the label.
                    case 4: { String[] prefix={"存档一　","存档二　","存档三　"};
                        for(int i=0;i<MainCanvas.archiveSlots.length; i++){
                            int px=originX+9, py=originY+40+i*50;
                            if(MainCanvas.archiveSlots[i][0]==0){
                                g.drawRegion(images[5], 0, 117, 79, 39, 0, px, py, 0);
                                g.drawRegion(images[5], 0, 117, 79, 39, 2, px+79, py, 0);
                                // The highlight frame is drawn only when frameCount is a multiple
                                // of 4, so the selected slot flashes one frame in four. Its text
                                // is pink instead of white.
                                if(cursor==i){ if((MainCanvas.frameCount%4)==0){ g.drawRegion(images[5], 0, 78, 79, 39, 0, px, py, 0);
                                        g.drawRegion(images[5], 0, 78, 79, 39, 2, px+79, py, 0);
                                    }
                                    String t="无存档";
                                    GameUtil.drawOutlinedString(g, t, px+(158-MainCanvas.font.stringWidth(t))/2, py+(39-MainCanvas.font.getHeight())/2, 0, 0xff99cc, 0);
                                }else{
                                    String t="无存档";
                                    GameUtil.drawOutlinedString(g, t, px+(158-MainCanvas.font.stringWidth(t))/2, py+(39-MainCanvas.font.getHeight())/2, 0, 0xffffff, 0);
                                }
                            }else{
                                g.drawRegion(images[5], 0, 39, 79, 39, 0, px, py, 0);
                                g.drawRegion(images[5], 0, 39, 79, 39, 2, px+79, py, 0);
                                if(cursor==i){
                                    if((MainCanvas.frameCount%4)==0){
                                        g.drawRegion(images[5], 0, 0, 79, 39, 0, px, py, 0);
                                        g.drawRegion(images[5], 0, 0, 79, 39, 2, px+79, py, 0);
                                    }
                                    // The label is centred in the 158 px box using the width of
                                    // the prefix and name together.
                                    String t=prefix[i]+MainCanvas.academyNames[MainCanvas.archiveSlots[i][1]];
                                    GameUtil.drawOutlinedString(g, t, px+(158-MainCanvas.font.stringWidth(prefix[i]+MainCanvas.academyNames[MainCanvas.archiveSlots[i][1]]))/2, py+(39-MainCanvas.font.getHeight())/2, 0, 0xff99cc, 0);
                                }else{
                                    String t=prefix[i]+MainCanvas.academyNames[MainCanvas.archiveSlots[i][1]];
                                    GameUtil.drawOutlinedString(g, t, px+(158-MainCanvas.font.stringWidth(prefix[i]+MainCanvas.academyNames[MainCanvas.archiveSlots[i][1]]))/2, py+(39-MainCanvas.font.getHeight())/2, 0, 0xffffff, 0);
                                }
                            }
                        }
                        game.drawMenuRow(g, images[2], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                        break; }
                }
                break; }
            // side shifts every row of the stats page up by 7 px.
            case 1: { int side = 7;
                game.drawMenuItem(g, images[0], 0, originX+10, originY+30-side);
                // Settings.rank indexes this table with a value of 0..6. Only values below 6 have
                // a gold entry and the extra rows drawn below.
                int[] salary={60,120,160,220,260,320,480};
                g.drawRegion(images[1], 0, 0, 25, 14, 0, originX+10, originY+60-side, 0);
                // drawNumber takes 7 px per digit, so the icon after the salary is offset by the
                // digit count. For 120 it lands 21 px after originX+40.
                GameUtil.drawNumber(g, images[4], String.valueOf(salary[Settings.rank]), originX+37, originY+60+2-side);
                g.drawRegion(images[1], 29, 0, 13, 14, 0, originX+10+25+5+String.valueOf(salary[Settings.rank]).length()*7, originY+60-side, 0);
                g.drawRegion(images[1], 0, 28, 37, 13, 0, originX+10, originY+100-side, 0);
                g.drawImage(images[2], originX+10+42, originY+108-5, 0);
                g.setColor(0x33,0xff,0x00);
                // Each bar is at most 80 px wide, scaled by current over max plus bonus with
                // integer division. Stamina 30 of 120 gives 20 px. statBonus[0] goes with stamina,
                // [2] with charm and [1] with knowledge.
                g.fillRect(originX+10+42+1, originY+108-5+1, 80*Settings.stamina/(Settings.maxStamina+Settings.statBonus[0]), 3);
                g.drawImage(images[3], originX+10+42+37, originY+100-3-5,0);
                // The current value is right-aligned to end at the separator image by subtracting
                // 7 px per digit. The maximum is drawn 7 px after it.
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.stamina), originX+10+42+37-String.valueOf(Settings.stamina).length()*7, originY+100-3-5);
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.maxStamina+Settings.statBonus[0]), originX+10+42+37+7, originY+100-3-5);
                g.drawRegion(images[1], 37, 28, 36, 13, 0, originX+10, originY+120-side, 0);
                g.drawImage(images[2], originX+10+42, originY+128-5, 0);
                g.setColor(0xff,0x00,0xff);
                g.fillRect(originX+10+42+1, originY+128-5+1, 80*Settings.charm/(Settings.maxCharm+Settings.statBonus[2]),3);
                g.drawImage(images[3], originX+10+42+37, originY+120-3-5,0);
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.charm), originX+10+42+37-String.valueOf(Settings.charm).length()*7, originY+120-3-5);
                GameUtil.drawNumber(g, images[4],String.valueOf(Settings.maxCharm+Settings.statBonus[2]), originX+10+42+37+7, originY+120-3-5);
                g.drawRegion(images[1], 0, 55, 37, 14, 0, originX+10, originY+140-side, 0);
                g.drawImage(images[2], originX+10+42, originY+148-5, 0);
                g.setColor(0x00,0x9b,0xff);
                g.fillRect(originX+10+42+1, originY+148-5+1, 80*Settings.knowledge/(Settings.maxKnowledge+Settings.statBonus[1]),3);
                g.drawImage(images[3], originX+10+42+37, originY+140-3-5,0);
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.knowledge), originX+10+42+37-String.valueOf(Settings.knowledge).length()*7, originY+140-3-5);
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.maxKnowledge+Settings.statBonus[1]), originX+10+42+37+7, originY+140-3-5);
                g.drawRegion(images[1], 37, 55, 37, 14, 0, originX+10, originY+160-side+2, 0);
                g.drawRegion(images[1], 61, 41, 13, 14, 0, originX+10+37, originY+160-side+2, 0);
                // Silver has no bar and is drawn as a number after its two label images.
                GameUtil.drawNumber(g, images[4], String.valueOf(Settings.silver), originX+10+37+15, originY+160+3-side+2);
                // Below the top rank the rank label sits at the right of the salary row, with the
                // gold target and experience rows. At rank 6 the label moves to the left side,
                // lower down. Either way it is read from images[5] at y rank*12.
                if(Settings.rank !=6){
                    g.drawRegion(images[1], 0, 14, 85, 14, 0, originX+10, originY+78-side, 0);
                    int[] gold={1965,2123,2344,2617,2950,3368};
                    GameUtil.drawNumber(g, images[4], String.valueOf(gold[Settings.rank]), originX+10+90, originY+78+2-side);
                    g.drawRegion(images[5], 0, 0+Settings.rank*12, 49,12, 0, originX+100, originY+42-side, 0);
                    g.drawRegion(images[1], 0, 41, 60, 14, 0, originX+10, originY+180-side+2, 0);
                    GameUtil.drawNumber(g, images[4], String.valueOf(Settings.experience), originX+10+65, originY+180+2-side+2);
                }else{
                    g.drawRegion(images[5], 0, 0+Settings.rank*12, 49,12, 0, originX+10, originY+80-side, 0);
                }
                game.drawMenuRow(g, images[6], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                break; }
            // The five slot boxes come from boxPos. Slot i is later drawn into boxPos[i], so
            // Settings.slots must have at most five entries for this tab.
            case 2: { g.drawImage(images[6], originX+3+100, originY+39+35, 0);
                g.drawImage(images[5], originX+100, originY+35, 0);
                int[][] boxPos={{105,25},{75,60},{75,100},{135,60},{135,100}};
                for(int i=0; i<boxPos.length; i++) g.drawImage(images[0], originX+boxPos[i][0], originY+boxPos[i][1], 0);
                // The 7x10 arrow is rotated with transforms 4 and 6 into a 10x7 shape, matching
                // the up and down hit boxes in onPointerPressed.
                g.drawRegion(images[3], 0, 0, 7, 10, 4, originX+29, originY+25, 0);
                g.drawRegion(images[3], 0, 0, 7, 10, 6, originX+29, originY+25+106, 0);
                // Corner pieces and edge strips outline the info text box. Its 153x45 clip is set
                // later at originY+142.
                g.drawRegion(menuImage, 50, 20, 4, 5, 0, originX+10, originY+140, 0);
                g.drawRegion(menuImage, 50, 20, 4, 5, 1, originX+10, originY+185, 0);
                g.drawRegion(menuImage, 50, 20, 4, 5, 2, originX+160, originY+140, 0);
                g.drawRegion(menuImage, 50, 20, 4, 5, 3, originX+160, originY+185, 0);
                g.drawRegion(menuImage, 73, 26, 2, 40, 0, originX+10, originY+140+5, 0);
                g.drawRegion(menuImage, 73, 26, 2, 40, 2, originX+160+2, originY+140+5, 0);
                for(int k=0; k<4; k++){
                    g.drawRegion(menuImage, 73, 26, 2, 41, 4, originX+10+4+k*35, originY+140, 0);
                    g.drawRegion(menuImage, 73, 26, 2, 41, 6, originX+10+4+k*35, originY+188, 0);
                }
                // With fewer than three items, three empty frames are drawn first so the window
                // never shows blank rows. Item rows are then drawn over them.
                if(Settings.items.size()<3){
                    for(int k=0; k<3; k++){
                        g.drawImage(images[4], originX+20, originY+35+k*32, 0);
                    }
                }
                if(Settings.items.size()>0){
                    // The cursor frame is drawn before the clip is set, under the item rows, at
                    // the same y formula the rows use: originY+35+scrollY+cursor*32.
                    g.drawImage(images[1], originX+20, originY+35+scrollY+cursor*32, 0);
                    // The clip is 27 px wide and 96 px high, three 32 px rows, so rows scrolled
                    // out of the window are cut off.
                    g.setClip(originX+20, originY+35, 27, 96);
                    for(int i=0; i<Settings.items.size(); i++){
                        // Settings.items holds Hero objects, and the cursor row indexes the same
                        // Vector in tick.
                        Hero h=(Hero)Settings.items.elementAt(i);
                        if(cursor!=i){
                            g.drawImage(images[4], originX+20, originY+35+scrollY+i*32, 0);
                        }else{
                            try{
                                // The info text is wrapped only once per selected item. Cursor
                                // moves in tick() set lines to null, which triggers a rewrap and
                                // restarts the scroll.
                                if (lines == null) {
                                    scrollOffset = 0;
                                    String infoText = h.name + "\n" + h.description;
                                    lines = GameUtil.wrapText(infoText, 140);
                                }
                            }catch(Exception e){e.printStackTrace();}
                        }
                        // Each icon is an 18x20 cell from game.menuBackground chosen by h.index,
                        // so index 3 is read from x 54.
                        g.drawRegion(game.menuBackground, 0+h.index*18, 0, 18, 20, 0, originX+24, originY+37+scrollY+ i*32, 0);
                        for(int k=0; k<Settings.slots.length; k++){
                            // -1 marks an empty slot. An item that sits in any slot gets the
                            // equipped marker.
                            if(Settings.slots[k]!=-1 && Settings.slots[k]==h.index){
                                // The equipped marker overlaps the lower part of the row, 19 px
                                // below the icon.
                                g.drawImage(images[2], originX+37, originY+54+scrollY+i*32, 0);
                            }
                        }
                    }
                    // The clip is reset to the whole panel before the slot icons, which lie
                    // outside the list window.
                    g.setClip(originX, originY, panelWidth,panelHeight);
                    // 绘制槽位英雄图标
                    for(int i=0; i<Settings.slots.length; i++){
                        if(Settings.slots[i] != -1){
                            // Slot values are item indexes, so the same 18 px icon cell is drawn,
                            // inset by 4 and 3 px inside its box.
                            g.drawRegion(game.menuBackground, 0 + Settings.slots[i] * 18, 0, 18, 20, 0, originX + boxPos[i][0] + 4, originY + boxPos[i][1] + 3, 0);
                        }
                    }
                    // Text of more than two lines starts at originY+180, below the box, and moves
                    // up 2 px per paint. It resets after travelling the height of the text plus
                    // three blank lines, each line being font height + 2. With a 12 px font and 5
                    // lines that is (5+3)*14 = 112 px, or 56 paints. Shorter text stays still at
                    // originY+145.
                    if(lines !=null){
                        int ty=0;
                        if (lines.length > 2) {
                            ty = originY + 180;
                            if (scrollOffset < (lines.length * (MainCanvas.font.getHeight() + 2) + 3 * (MainCanvas.font.getHeight() + 2))) {
                                scrollOffset += 2;
                            } else {
                                scrollOffset = 0;
                            }
                        } else {
                            ty = originY + 145;
                        }
                        // This clip limits the text to the box, then the panel clip is restored
                        // for the back row.
                        g.setClip(originX+10, originY+142, 153, 45);
                        g.setColor(0,0,0);
                        GameUtil.drawLinesHighlighted(g, lines, originX+20, ty-scrollOffset, 0, 10, MainCanvas.font);
                        g.setClip(originX, originY, panelWidth,panelHeight);
                    }
                }
                game.drawMenuRow(g, images[7], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                break; }
            // Row i uses label m[i+1], so entry 0 of this table is not used by the loop.
            case 3: { int[][] m={{0,25,37,14},{42,25,37,14},{0,39,37,14},{42,39,37,14},{0,53,37,14},{42,53,37,14},{0,67,37,14},{42,67,37,14}};
                // The selected row frame is 154 px wide, a 77 px half plus its mirror. Other rows
                // draw images[4] instead, so only the cursor row keeps images[3].
                g.drawImage(images[3], originX+(panelWidth-154)/2, originY+40+scrollY+cursor*24, 0);
                g.drawRegion(images[3], 0, 0,77, 21, 2, originX+(panelWidth-154)/2+ 77, originY+40+scrollY+ cursor*24, 0);
                // 144 px is six 24 px rows, which matches the 120 px limit in tick for the lowest
                // cursor row offset.
                g.setClip(originX+(panelWidth-154)/2,originY+40,154,144);
                for(int i=0; i<Settings.counts.length; i++){
                    if(cursor !=i){
                        g.drawImage(images[4],originX+(panelWidth-154)/2,originY+40+scrollY+i*24, 0);
                        g.drawRegion(images[4], 0, 0, 77, 21, 2, originX+(panelWidth-154)/2+77, originY+40+scrollY+i*24, 0);
                    }
                    g.drawRegion(images[0], m[i + 1][0], m[i + 1][1], m[i + 1][2], m[i + 1][3], 0, originX+(panelWidth-154)/2+40, originY+43+scrollY+i*24, 0);
                    // Each count picks a 19 px tall digit cell, so a count of 2 is read from y 38.
                    g.drawRegion(images[1], 0, 0+Settings.counts[i]*19, 24, 19, 0, originX+(panelWidth-154)/2+10+80, originY+43+scrollY+i*24, 0);
                }
                g.setClip(originX, originY, panelWidth,panelHeight);
                // The up arrow is shown once the cursor has left the first row. The down arrow is
                // shown while cursor is at most 5.
                if(cursor>0) g.drawRegion(images[2], 0, 0, 12, 12, 4, originX+(panelWidth-154)/2+71, originY+25, 0);
                if(cursor<=5) g.drawRegion(images[2], 0, 0, 12, 12, 6, originX+(panelWidth-154)/2+71, originY+185, 0);
                game.drawMenuRow(g, images[5], 2, originX + panelWidth - 50, originY + panelHeight - 15);
                break; }
        }
    }

    /**
     * Each handled key flag is cleared with clearKeys, so one press acts once. In the lists,
     * keyLeft or key2 moves the selection up and keyRight or key8 moves it down, while up, down, 4
     * and 6 switch tabs.
     */
    public void tick(){
        // left/right move screens filter
        if(!reducedMode){ if(MainCanvas.keyUp || MainCanvas.key4){ MainCanvas.clearKeys(); if(screenState>0) screenState--; setScreen(screenState); }
            if(MainCanvas.keyDown || MainCanvas.key6){ MainCanvas.clearKeys(); if(screenState<3) screenState++; setScreen(screenState); }
        }
        // tick per current sub screen
        switch(screenState){
            case 0:
                switch(subState){
                    case 0: { // main menu
                        int maxIndex = reducedMode ? 3 : 4;
                        if(MainCanvas.keyLeft || MainCanvas.key2){
                            MainCanvas.clearKeys();
                            // Moving above the first row wraps to maxIndex: in reduced mode, from
                            // 0 to 3.
                            if(selectedIndex>0) selectedIndex--; else selectedIndex = maxIndex;
                        }
                        if(MainCanvas.keyRight || MainCanvas.key8){
                            MainCanvas.clearKeys();
                            if(selectedIndex < maxIndex) selectedIndex++; else selectedIndex = 0; // wrap to first
                        }
                        if(MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk){ MainCanvas.clearKeys();
                            switch(selectedIndex){
                                // The first option and the back key both leave the menu, choosing
                                // the destination from game.menuMode.
                                case 0: if(game.menuMode==0) game.setSubScreen(MainCanvas.STATE_TOWN_MAP); else game.setSubScreen(MainCanvas.STATE_CLASS); break;
                                // Because reduced mode drops a row, the same index opens different
                                // pages. In full mode 1, 2, 3 and 4 open pages 4, 1, 2 and 3; in
                                // reduced mode 1, 2 and 3 open pages 1, 2 and 3. The cursor is
                                // reset so the save page starts at slot one.
                                case 1: if(!reducedMode) { cursor=0; subState=4; } else subState=1; break; // archive -> archive sub
                                case 2: subState = reducedMode ? 2 : 1; break;
                                case 3: subState = reducedMode ? 3 : 2; break;
                                case 4: if(!reducedMode) subState=3; break;
                                default: break;
                            }
                        }
                        if(MainCanvas.keyBack){ MainCanvas.clearKeys(); if(game.menuMode==0) game.setSubScreen(MainCanvas.STATE_TOWN_MAP); else game.setSubScreen(MainCanvas.STATE_CLASS);} break; }
                    case 1: { // story
                        if(MainCanvas.keyLeft || MainCanvas.key2){ MainCanvas.clearKeys(); if(game.textScroll>0) game.textScroll--; }
                        // Forward scrolling needs at least a page of text and stops at
                        // maxScroll-linesPerPage+3. With maxScroll 10 and linesPerPage 6,
                        // textScroll stops at 7.
                        if(MainCanvas.keyRight || MainCanvas.key8){ MainCanvas.clearKeys(); if(GameUtil.maxScroll>=game.linesPerPage && game.textScroll < GameUtil.maxScroll-game.linesPerPage+3) game.textScroll++; }
                        if(MainCanvas.keyBack){ MainCanvas.clearKeys(); subState=0; } break; }
                    case 2: { // settings
                        // Either direction flips the setting, so both arrows act as a toggle.
                        if(MainCanvas.keyLeft || MainCanvas.key2 || MainCanvas.keyRight || MainCanvas.key8){ MainCanvas.clearKeys(); game.soundOn = !game.soundOn; }
                        if(MainCanvas.keyBack){ MainCanvas.clearKeys(); subState=0; } break; }
                    case 3: { // confirm
                        // Only keyOk confirms here, not keySelect or key5. The game data is reset
                        // before leaving for the main menu.
                        if(MainCanvas.keyOk){ MainCanvas.clearKeys(); game.menuCursor = 0; game.resetGameData(); game.setScreen(MainCanvas.STATE_MENU);}
                        if(MainCanvas.keyBack){ MainCanvas.clearKeys(); subState=0; } break; }
                    case 4: { // archive save
                        if(MainCanvas.keyLeft || MainCanvas.key2){ MainCanvas.clearKeys(); if(cursor>0) cursor--; }
                        if(MainCanvas.keyRight || MainCanvas.key8){ MainCanvas.clearKeys(); if(cursor<2) cursor++; }
                        // The slot is marked on sceneScreen before the matching save method runs,
                        // and the page then returns to the option list.
                        if(MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk){ MainCanvas.clearKeys(); game.sceneScreen.markSlot(cursor);
                            switch(cursor){case 0: game.saveSlot1(); break; case 1: game.saveSlot2(); break; case 2: game.saveSlot3(); break;}
                            subState=0; }
                        if(MainCanvas.keyBack){ MainCanvas.clearKeys(); subState=0; } break; }
                }
                break;
            case 2: { // item equip list
                // h.type picks the slot. Type 5 items cannot be equipped. Selecting the item
                // already in its slot empties the slot, and stats are recomputed after every
                // change.
                if(MainCanvas.keySelect || MainCanvas.key5 || MainCanvas.keyOk){ MainCanvas.clearKeys(); if(Settings.items.size() > 0){ Hero h = (Hero)Settings.items.elementAt(cursor); if(h.type !=5) {
                    // The slot array is indexed by h.type, so equipping an item replaces whatever
                    // that slot held.
                    if(Settings.slots[h.type] == h.index) Settings.slots[h.type] = -1; else Settings.slots[h.type] = h.index; game.computeStats();
                } }
                }
                // When the new row would sit above the window, scrollY moves down 32 px. For
                // scrollY -32 and cursor 1, stepping to 0 gives -32 < 0, so scrollY becomes 0.
                // Clearing lines makes paint wrap the new item's text.
                if(MainCanvas.keyLeft || MainCanvas.key2){ MainCanvas.clearKeys(); if(Settings.items.size() > 0){ if(cursor <=0 ) cursor=0; else { cursor--; if(scrollY + cursor*32 < scrollBase) scrollY += 32; lines=null; } } }
                // The lowest visible row offset is scrollBase+(visibleRows-1)*32 = 64. Stepping
                // from cursor 2 to 3 with scrollY 0 gives 96 > 64, so scrollY becomes -32.
                if(MainCanvas.keyRight || MainCanvas.key8){ MainCanvas.clearKeys(); if(Settings.items.size() > 0){ if(cursor >= Settings.items.size()-1) cursor = Settings.items.size()-1; else { cursor++; if(scrollY + cursor*32 > scrollBase + (visibleRows-1)*32) scrollY -= 32; lines=null; } } } break; }
            case 3: { // counts list
                // Same scrolling as tab 2, with 24 px rows and a 120 px limit for the lowest row
                // offset.
                if(MainCanvas.keyLeft || MainCanvas.key2){ MainCanvas.clearKeys(); if(cursor <=0) cursor=0; else { cursor--; if(scrollY + cursor*24 < scrollBase) scrollY += 24; } }
                if(MainCanvas.keyRight || MainCanvas.key8){ MainCanvas.clearKeys(); if(cursor >= Settings.counts.length-1) cursor = Settings.counts.length-1; else { cursor++; if(scrollY + cursor*24 > scrollBase + 120) scrollY -= 24; } } break; }
        }
    }
    /**
     * A tap on an unselected row only selects it and returns at once. A tap on the row already
     * selected sets keySelect. Most other taps set MainCanvas key flags that the next tick handles
     * like key presses.
     */
    public void onPointerPressed(int x,int y){
        // Tab hit boxes are 41x13, one per tab starting at originX+2. Opening a tab resets its
        // state before the tab-specific checks below run.
        if(!reducedMode){ for(int i=0; i<4; i++){ if(GameUtil.contains(x,y, originX + 2 + i*41, originY + 9, 41, 13)){ screenState = i; setScreen(screenState); } } }
        switch(screenState){
            case 0:
                switch(subState){
                    case 0:
                        {
                            int startX2 = originX + (panelWidth - 102) / 2;
                            int startY2 = originY + 50;
                            if (!reducedMode) {
                                for (int i = 0; i < 5; i++) {
                                    if (GameUtil.contains(x, y, startX2, startY2 + i * 20, 102, 17)) {
                                        // With row 0 selected, a tap on row 2 sets selectedIndex
                                        // to 2 and returns. A second tap on row 2 sets keySelect,
                                        // which tick turns into that option.
                                        if (selectedIndex != i) { selectedIndex = i; return; }
                                        MainCanvas.keySelect = true;
                                    }
                                }
                            } else {
                                // Reduced mode tests four rows, matching the four drawn.
                                for (int i = 0; i < 4; i++) {
                                    if (GameUtil.contains(x, y, startX2, startY2 + i * 20, 102, 17)) {
                                        if (selectedIndex != i) { selectedIndex = i; return; }
                                        MainCanvas.keySelect = true;
                                    }
                                }
                            }
                            if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                            break;
                        }
                    case 1:
                        // These 11x13 boxes cover the rotated story arrows. They feed the same
                        // flags tick uses to scroll the text.
                        if(GameUtil.contains(x,y, originX + panelWidth - 120, originY+panelHeight-20,11,13)) MainCanvas.keyLeft = true;
                        if(GameUtil.contains(x,y, originX + panelWidth - 85, originY+panelHeight-20,11,13)) MainCanvas.keyRight = true;
                        if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                        break;
                    case 2:
                        // This tap toggles the sound directly instead of setting a key flag, so it
                        // takes effect at once.
                        if(GameUtil.contains(x,y, originX + 20, originY + 50, 140, 120)) { game.soundOn = !game.soundOn; }
                        if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                        break;
                    case 3:
                        // The yes box sets keyOk because tick's confirm page accepts only keyOk.
                        if(GameUtil.contains(x,y, originX, originY + 160, 40, 40)) MainCanvas.keyOk = true;
                        if(GameUtil.contains(x,y, originX + panelWidth-40, originY + 160, 40, 40)) MainCanvas.keyBack = true;
                        break;
                    case 4:
                        for(int i=0; i<MainCanvas.archiveSlots.length; i++){
                            if(GameUtil.contains(x,y, originX + 9, originY + 40 + i * 50, 158, 39)) {
                                // The same select-then-confirm taps apply to the save slot boxes.
                                if (cursor != i) { cursor = i; return; }
                                MainCanvas.keySelect = true;
                            }
                        }
                        if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                        break;
                }
                break;
            case 1:
                if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true; break;
            case 2:
                // The arrow boxes set keyLeft and keyRight, which tick treats as up and down in
                // the item list.
                if(GameUtil.contains(x,y, originX + 29, originY + 25, 10, 7)) MainCanvas.keyLeft = true;
                if(GameUtil.contains(x,y, originX + 29, originY + 25+106, 10, 7)) MainCanvas.keyRight = true;
                // Only the highlighted item row accepts a tap. Other rows are reached with the
                // arrow hit boxes above.
                if(GameUtil.contains(x,y, originX + 20, originY + 35+scrollY+cursor*32, 27, 28)) MainCanvas.keySelect = true;
                if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                break;
            case 3:
                if(GameUtil.contains(x,y, originX + panelWidth - 50, originY + panelHeight - 15, 50, 14)) MainCanvas.keyBack = true;
                // The arrow boxes sit where paint draws the counts list arrows. They are active
                // even when the arrows are hidden, and tick keeps the cursor in range.
                if(GameUtil.contains(x,y, originX + (panelWidth-154)/2+71, originY+25, 12, 12)) MainCanvas.keyLeft = true;
                if(GameUtil.contains(x,y, originX + (panelWidth-154)/2+71, originY+185, 12, 12)) MainCanvas.keyRight = true;
                break;
        }
    }

    /**
     * Dragging is ignored on this screen.
     */
    public void onPointerDragged(int x,int y){}
    /**
     * Lets the game loop drive input handling through the same entry point, separate from paint.
     */
    public void update(){ tick(); }
}
