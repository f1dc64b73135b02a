/*
 * Starts the phone, waits for the main menu and presses FIRE on its fourth item; after that the
 * controller must have been cleared, so a new one is built, and the canvas field running must be
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidletThroughQuit() {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 10000);
        MenuController before = MenuController.getInstance(null);
        MenuController.mainMenu.setSelected(3);
        Phone.press(Phone.FIRE);
        // quit() cleared the controller, so the next call builds a new one.
        assertNotSame(before, MenuController.getInstance(null));
        assertEquals(Boolean.FALSE, Phone.field(MenuController.canvas, "running"));
    }
}
