/*
 * Drives the menus with keys from a started MIDlet. Each test first returns to the main menu with
 * its first item selected, then walks one menu path and checks the screen shown and the stored
 * values. Settings is the main menu's second item; its items are language, name and country, in
 * that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs, played from the MIDlet's start through the keys.
 */
public class MenuJobsTest {
    /**
     * Up to three SOFT_LEFT presses back out of any screen an earlier test left open.
     */
    @Before
    public void toMainMenu() {
        Phone.start();
        for(int i = 0; i < 3 && Phone.screen() != MenuController.mainMenu; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 10000);
        MenuController.mainMenu.setSelected(0);
    }

    private static void openSettingsItem(int index) {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertSame(MenuController.settingsMenu, Phone.screen());
        MenuController.settingsMenu.setSelected(index);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void startLoadsEveryStageAndShowsTheMainMenu() {
        // The images, the twelve country names and the main menu's labels must all be present once
        // start finishes.
        assertNotNull(QuizBattleScreen.digitImage);
        assertNotNull(MenuController.iconImage);
        assertNotNull(GameCanvas.backgroundImage);
        assertEquals(12, MenuController.countryNames.length);
        assertEquals("Start", MenuController.mainMenu.getItem(0).label);
    }

    @Test
    public void infoScrollsAndReturnsToTheMainMenu() {
        // The third main menu item opens the info text. Its scrollState reaches 2 by itself and 3
        // after DOWN.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertSame(MenuController.infoText, Phone.screen());
        Phone.waitFor(() -> GameCanvas.scrollState == 2, 2000);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> GameCanvas.scrollState == 3, 2000);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(MenuController.mainMenu, Phone.screen());
    }

    @Test
    public void languageCyclesAndIsStoredForTheNextStart() {
        int before = Settings.language;
        openSettingsItem(0);
        // Each FIRE on the language item advances it modulo 3 and stores it. Starting from 2, one
        // press gives 0, and two more give 1 and then 2 again.
        int chosen = (before + 1) % 3;
        assertEquals(chosen, Settings.language);
        assertEquals(Strings.texts[Strings.LANGUAGE_BASE + chosen], MenuController.settingsMenu.getItem(0).label);
        assertEquals(chosen, Settings.loadLanguage());
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(before, Settings.loadLanguage());
    }

    @Test
    public void nameBoxKeepsThePreviousNameOnAnEmptyEntry() {
        openSettingsItem(1);
        Phone.waitFor(() -> MenuController.nameBox.isShown(), 5000);
        MenuController.nameBox.setString("Ann");
        // The text box is accepted by calling commandAction with acceptCommand directly. An empty
        // entry leaves both the name and its label at Ann.
        MenuController.getInstance(null).commandAction(MenuController.acceptCommand, MenuController.nameBox);
        assertEquals("Ann", MenuController.settingsMenu.getItem(1).label);
        MenuController.nameBox.setString("");
        MenuController.getInstance(null).commandAction(MenuController.acceptCommand, MenuController.nameBox);
        assertEquals("Ann", MenuController.playerName);
        assertEquals("Ann", MenuController.settingsMenu.getItem(1).label);
    }

    @Test
    public void countryIsStoredOnOkAndLeftOnBack() {
        openSettingsItem(2);
        assertSame(MenuController.countryMenu, Phone.screen());
        // DOWN twice and FIRE choose country 2 and return to settings. Reopening the menu, moving
        // and pressing SOFT_LEFT leaves the stored country at 2.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertSame(MenuController.settingsMenu, Phone.screen());
        assertEquals(2, MenuController.selectedCountry);
        assertEquals(MenuController.countryNames[2], MenuController.settingsMenu.getItem(2).label);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.SOFT_LEFT);
        assertSame(MenuController.settingsMenu, Phone.screen());
        assertEquals(2, MenuController.selectedCountry);
    }

    @Test
    public void startAsksForTheNameTheFirstTimeThenShowsTheMatch() {
        // With no name set, Start asks for one before the match screen shows.
        MenuController.playerName = null;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MenuController.nameBox.isShown(), 5000);
        MenuController.nameBox.setString("Neda");
        MenuController.getInstance(null).commandAction(MenuController.acceptCommand, MenuController.nameBox);
        assertSame(MenuController.matchScreen, Phone.screen());
        Phone.waitFor(() -> MenuController.canvas.isShown(), 5000);
        Phone.waitFor(() -> MenuController.matchScreen.state == 1 && Phone.command() >= 10, 10000);
        assertEquals("Neda", Settings.chosenPlayer.name);
        Phone.press('*');
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 5000);
    }

    @Test
    public void menusWrapOnlyWhereTheyAreSetTo() {
        // UP at the top of the main menu stays at 0, but the settings menu wraps from 0 to its
        // last item, 2.
        Phone.press(Phone.UP);
        assertEquals(0, MenuController.mainMenu.selectedIndex);
        Phone.press(Phone.DOWN, Phone.FIRE);
        MenuController.settingsMenu.setSelected(0);
        Phone.press(Phone.UP);
        assertEquals(2, MenuController.settingsMenu.selectedIndex);
    }
}
