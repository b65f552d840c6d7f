/*
 * Tests the script interpreter's commands by running short line arrays on a free-play town map and
 * recording the first line of each dialogue. The run helper installs a fresh interpreter as the
 * scene's script and returns once the scene drops it or the map is replaced. The tests are ordered
 * by name because a_ starts the free-play game that all later tests share, and d_ ends that game.
 */
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The rules of the story scripts, run on the town map as the game runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
    static MainCanvas game;
    static GameScene scene;

    /**
     * Runs these script lines on the map, paging each dialogue with Select, and returns the lines
     * that were shown, in order, once the script has ended.
     */
    static Vector run(String... lines) throws Exception
    {
        ScriptInterpreter script = new ScriptInterpreter(game, "Tou/0");
        // Overwriting lines before the interpreter is installed means the scene runs only the
        // given lines.
        script.lines = lines;
        scene.script = script;
        Vector shown = new Vector();
        // A ten-second limit turns a stalled script into a failure that names the line index and
        // what has been shown so far.
        long end = System.currentTimeMillis() + 10000;
        while (scene.script == script && game.sceneScreen == scene) {
            assertTrue("the script stalls on line " + script.lineIndex + ", having shown " + shown, System.currentTimeMillis() < end);
            // Only when op 47 is current and dialogue lines are up is the first line recorded and
            // Select pressed; otherwise the loop sleeps 20 ms and checks again.
            if (script.currentOp == 47 && scene.dialogLines != null) {
                shown.addElement(scene.dialogLines[0]);
                GameDriver.key(GameDriver.SELECT);
            } else {
                Thread.sleep(20);
            }
        }
        return shown;
    }

    @Test
    public void a_freeMovesTheCursorToThePlace() throws Exception
    {
        scene = GameDriver.freePlay();
        game = GameDriver.canvas;
        GameDriver.walkTo(0);
        // Walking to place 0 leaves the cursor on 3; free(9) moves it to the cell whose column 1
        // holds 9, here cell 1.
        assertEquals(3, scene.cursor);
        run("free(9)");
        assertEquals(1, scene.cursor);
        assertEquals(9, scene.cellTable[scene.cursor][1]);
    }

    @Test
    public void b_ifChainsRunOneBranch() throws Exception
    {
        // gs is 0 here, so the first chain takes else, the second takes if and the third takes
        // elseif; the &(a) line inside the skipped branch is skipped with it.
        Vector shown = run("if(gs==1)", "&(a)", "say(25,wrong if)", "else()", "say(25,else)", "endif()",
                "if(gs==0)", "say(25,if)", "else()", "say(25,wrong else)", "endif()",
                "if(gs==1)", "say(25,wrong if)", "elseif(gs==0)", "say(25,elseif)", "else()", "say(25,wrong else)", "endif()");
        assertEquals("[else, if, elseif]", shown.toString());
    }

    @Test
    public void c_goJumpsOverLinesWithoutParentheses() throws Exception
    {
        // go(end) resumes at the &(end) label, so the say between them never shows; the # line has
        // no parentheses.
        assertEquals("[jumped]", run("go(end)", "#", "say(25,wrong)", "&(end)", "say(25,jumped)").toString());
    }

    @Test
    public void d_loadMoveActorAndGameEndStepOn() throws Exception
    {
        assertEquals("[moved]", run("load_start()", "moveActor(0,1)", "load_end()", "say(25,moved)", "gameEnd()").toString());
        // gameEnd() returns to the main menu, and that reset turns tutorialActive on again.
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        assertTrue("the game was reset", game.tutorialActive);
    }
}
