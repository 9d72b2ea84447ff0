import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThenShowsSplashInfoSoundPromptAndTrialBeforeTheMainMenu() {
        Phone.start("RollRush.jad");
        Phone.waitFor(39);
        Phone.waitFor(40);
        Phone.waitFor(1);
        Phone.fire();
        // Property 10 turns the trial on: the launch is counted and the plays left are shown.
        Phone.waitFor(44);
        // The first start counts one launch in the pc record.
        assertEquals(1, Device.loadRecord("pc")[0]);
        Phone.ticks(2);
        assertTrue("the plays-left screen is drawn", Phone.colours() > 3);
        Phone.softKey(1);
        Phone.waitFor(0);
        // After the trial screen is left, the main menu offers its commands.
        assertTrue(Phone.commands().size() > 0);
    }
}
