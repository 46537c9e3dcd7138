import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndShowsTheMainMenu() {
        // Launching and reaching the main menu must yield exactly these item ids, in order.
        GameHarness game = new GameHarness().start().toMainMenu();
        // Adventure, Quick play, Awards, Options, Help, About, Exit: More games stays hidden without its URL
        assertArrayEquals(new int[] {8, 24, 25, 4, 3, 26, 5}, game.menuItems());
    }
}
