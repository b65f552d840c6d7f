import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Opening screen: asks whether to play music. The left soft key or OK answers yes, the right soft
 * key or Back answers no; by touch, the bottom-left and bottom-right corners do the same.
 */
public class TitleScreen
{
    /**
     * True while the question waits for its answer. MainCanvas.finishTitle leaves the intro once it
     * is false.
     */
    public static boolean finished = true;
    public static boolean soundChoice = false;    // 玩家的音乐选择

    /**
     * The canvas is still null here, since QTBJ.screen is assigned after MainCanvas is built.
     */
    public TitleScreen(MIDlet midlet, MainCanvas canvas)
    {
        finished = true;
        soundChoice = false;
    }

    public void paint(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setFont(MainCanvas.font);
        g.setColor(0xffffff);
        String question = "是否开启音乐？";
        g.drawString(question, (MainCanvas.screenWidth - MainCanvas.font.stringWidth(question)) / 2,
                (MainCanvas.screenHeight - MainCanvas.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // The answers sit over the soft keys, in the corners that pointerPressed reads.
        int y = MainCanvas.screenHeight - MainCanvas.font.getHeight() - 4;
        g.drawString("是", 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("否", MainCanvas.screenWidth - MainCanvas.font.stringWidth("否") - 4, y, Graphics.TOP | Graphics.LEFT);
    }

    // 按键：与 MainCanvas 的 keyOk、keyBack 同一组键码
    public void keyPressed(int keyCode)
    {
        switch (keyCode) {
            case GameUtil.keySoftLeftAlt:
            case GameUtil.keyLeftSoft:
            case 21:
                answer(true);
                break;
            case GameUtil.keySoftRightAlt:
            case GameUtil.keyRightSoft:
            case GameUtil.keyGameA:
            case 22:
                answer(false);
                break;
        }
    }

    public void pointerPressed(int x, int y)
    {
        if (GameUtil.contains(x, y, 0, MainCanvas.screenHeight - 40, 60, 40))
            answer(true);
        if (GameUtil.contains(x, y, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - 40, 60, 40))
            answer(false);
    }

    private void answer(boolean music)
    {
        soundChoice = music;
        finished = false;
    }

    /**
     * Nothing is loaded for this screen, so there is nothing to release.
     */
    public void dispose()
    {
    }
}
