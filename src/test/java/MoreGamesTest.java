/*
 * One Right then Select on the main menu picks the entry after the first, since the cursor starts
 * at 0; the test then waits for the MIDlet to end and for the host to print the portal link.
 */
import org.junit.Test;

/** More games opens the portal link and quits. */
public class MoreGamesTest
{
    @Test
    public void moreGamesOpensThePortalAndQuits() throws Exception
    {
        GameDriver.startAtMenu();
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the MIDlet to end", () -> GameDriver.ended());
        GameDriver.waitFor("the portal link", () -> GameDriver.hostPrinted("http://portal.example/go/game"));
    }
}
