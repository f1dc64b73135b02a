/*
 * Drives the game's menu flow through one shared instance: it loads fonts, images and country
 * names in numbered stages, builds the menus and routes their commands. On its first call
 * loadStage sets up the canvas and a splash Painter, and each stage fills static image fields on
 * QuizBattleScreen. buildMenus, reached through rebuildMenus, then creates the menus and the match
 * screen. The menus and the info text send commands to onMenuCommand, while the name TextBox sends
 * them to commandAction. Most state lives in static fields that other classes read directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuController implements CommandListener {

    /**
     * Cleared by quit, so a later getInstance call builds a new controller.
     */
    private static MenuController instance = null;

    private BChallenge challenge;
    public static GameCanvas canvas;
    private Painter mainView;

    public static Image iconImage;

    public static TextFont smallFont; 
    public static TextFont titleFont; 

    public static QuizBattleScreen matchScreen;

    public static Menu mainMenu;
    public static Menu settingsMenu;
    public static Menu modeMenu;
    public static Menu countryMenu;

    public static ScrollText infoText;

    public static Command okCommand;
    public static Command acceptCommand;
    public static Command backCommand;

    public static int boardWidth = 0;
    public static int boardHeight = 0;

    public static String[] countryNames = null;
    /**
     * Null until a name is entered; while it is null, starting a match from the main menu asks for
     * the name first.
     */
    public static String playerName = null;
    /**
     * Index into countryNames, updated only when the country menu is confirmed with OK.
     */
    public static int selectedCountry = 0;

    /**
     * Holds up to 10 characters; the constructor attaches its accept command and listener.
     */
    public static TextBox nameBox = new TextBox(Strings.texts[Strings.NAME_TITLE], "", 10, TextField.ANY);

    /**
     * Each readImage call takes the next image from the stream, so the order of the calls decides
     * which field gets which image.
     */
    public static DataReader imageLoader; 
    private static DataReader uiLoader; 

    public static MenuController getInstance(BChallenge pChallenge) {
        if(instance == null) {
            instance = new MenuController(pChallenge);
        }
        return instance;
    }

    private MenuController(BChallenge pChallenge) {
        challenge = pChallenge;

        Engine.start();

        okCommand     = new Command(Strings.texts[Strings.OK], Command.OK, 1);
        acceptCommand = new Command(Strings.texts[Strings.ACCEPT], Command.OK, 1);
        backCommand   = new Command(Strings.texts[Strings.BACK], Command.BACK, 1);

        nameBox.addCommand(acceptCommand);
        nameBox.setCommandListener(this);
        // Shows the stored name, or the default one when none has been entered.
        nameBox.setString((playerName == null ? Strings.texts[Strings.DEFAULT_NAME] : playerName));
    }

    // Loads resources step by step; the first call also sets up fonts, readers and the canvas.
    public final void loadStage(int pStage) throws IOException { 
        // mainView is null before the first call and again after rebuildMenus, so calling
        // loadStage after rebuildMenus would repeat this setup.
        if(mainView == null) {
            smallFont = TextFont.load("/font", "small");
            titleFont = TextFont.load("/font", "title");

            imageLoader = new DataReader(getClass().getResourceAsStream("/imgs"));
            uiLoader = new DataReader(getClass().getResourceAsStream("/ui"));

            smallFont.spacing = -1;

            canvas = GameCanvas.create(128, 160, titleFont, challenge); 

            canvas.setBusy(true); 
            mainView = new Painter(this);
            Painter.font = smallFont;
            Painter.image = null;
            canvas.setScreen(mainView);
        }

        // Stages must run in ascending order: stages 1 and 2 read imageLoader in turn, and stages
        // 3 to 5 read uiLoader in turn, so reordering them would put images in the wrong fields.
        switch(pStage) {
        case 0:
            GameCanvas.reset();
            mainView.setImage(GameCanvas.loadImage("/sp.png"));
            canvas.setBusyState(true, 0); 
            break;

        case 1:
            // The frame map comes from its own stream, which is closed as soon as the frames are
            // read.
            DataReader mapLoader = new DataReader(getClass().getResourceAsStream("/sportmap"));
            QuizBattleScreen.frameImages = mapLoader.readFrames();
            mapLoader.close();
            
            GameCanvas.backgroundImage = imageLoader.readImage();

            break;

        case 2:
            QuizBattleScreen.markerImage = imageLoader.readImage();
            QuizBattleScreen.bannerImage = imageLoader.readImage();
            QuizBattleScreen.cardImage = imageLoader.readImage();
            QuizBattleScreen.headerBar = imageLoader.readImage();
            QuizBattleScreen.hudImage = imageLoader.readImage();
            break; 

        case 3:
            QuizBattleScreen.numberImage = uiLoader.readImage();
            QuizBattleScreen.figureImage = uiLoader.readImage();
            QuizBattleScreen.shadowImage = uiLoader.readImage();
            QuizBattleScreen.clockImage = uiLoader.readImage();
            QuizBattleScreen.roundImage = uiLoader.readImage();
            break; 

        case 4:
            QuizBattleScreen.heartImage = uiLoader.readImage();
            QuizBattleScreen.digitImage = uiLoader.readImage();
            // The result is dropped, but the read moves uiLoader past this image so that stage 5
            // gets the right ones.
            uiLoader.readImage();
            break; 

        case 5: 
            QuizBattleScreen.cellImage = GameCanvas.loadImage("/flag.png");
            QuizBattleScreen.boxImage = uiLoader.readImage(); 

            iconImage = uiLoader.readImage(); 

            // uiLoader is closed here, so no stage that reads it may run after stage 5.
            uiLoader.close();

            // countryNames must be filled before buildMenus, which builds the country menu and a
            // settings label from it.
            loadCountries();

            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Needs stage 5 to have run, because it reads countryNames and iconImage.
     */
    private void buildMenus() {
        canvas.setBusy(false);
        GameCanvas.reset();

        canvas.setBusyState(false, 0); 

        GameCanvas.gridSize = 25;
        GameCanvas.centerX = (canvas.viewWidth >> 1);
        GameCanvas.borderWidth = 1;
        GameCanvas.borderHeight = 2;
        GameCanvas.halfWidth = (canvas.width >> 1);
        GameCanvas.halfHeight = (canvas.viewHeight >> 1);
        GameCanvas.colorLight = 0x121825;
        GameCanvas.colorDark  = 0x20628c;
        GameCanvas.colorAccent   = 0x456486;

        mainMenu = new Menu();
        mainMenu.font = smallFont;
        mainMenu.columns = 4;
        mainMenu.rows = 1;

        // Labels are four consecutive text entries from MENU_ITEM_BASE, in the order that
        // onMenuCommand handles as cases 0 to 3.
        for(int i = 0; i < 4; i++) {
            mainMenu.addItem( Strings.texts[Strings.MENU_ITEM_BASE + i], iconImage, 2);
        }

        mainMenu.layout(true, 5);
        mainMenu.title = Strings.texts[Strings.MAIN_TITLE]; 
        mainMenu.addCommand(okCommand);
        mainMenu.selectCommand = okCommand;
        mainMenu.listener = this; 

        infoText = new ScrollText(); 
        infoText.padding = 2;
        // Language 1 aligns the info text left; the others align it right.
        infoText.alignment = ((Strings.languageId == 1) ? Graphics.LEFT : Graphics.RIGHT);
        infoText.font = smallFont;
        infoText.listener = this;

        modeMenu = new Menu();
        modeMenu.font = smallFont;
        modeMenu.columns = 4;
        modeMenu.rows = 1;
        modeMenu.addItem( Strings.texts[Strings.MODE_0], iconImage, 2); 
        modeMenu.addItem( Strings.texts[Strings.MODE_1], iconImage, 2);

        modeMenu.layout(true, 5);
        modeMenu.title = Strings.texts[Strings.MODE_TITLE]; 
        modeMenu.addCommand(okCommand);
        modeMenu.addCommand(backCommand);
        modeMenu.selectCommand = okCommand;
        modeMenu.listener = this; 

        countryMenu = new Menu();
        countryMenu.font = smallFont;
        countryMenu.columns = 4;
        countryMenu.rows = 1;
        countryMenu.title = Strings.texts[Strings.COUNTRY_TITLE]; 

        int i;
        for(i = 0; i < countryNames.length; i++) {
            countryMenu.addItem( countryNames[i], iconImage, 2);
        }

        countryMenu.setSelected(0);
        countryMenu.layout(true, 4);
        countryMenu.selectCommand = okCommand;
        countryMenu.addCommand(backCommand);
        countryMenu.listener = this; 

        settingsMenu = new Menu();
        settingsMenu.font = smallFont;
        settingsMenu.columns = 2;
        settingsMenu.rows = 1;
        settingsMenu.title = Strings.texts[Strings.SETTINGS_TITLE]; 
        settingsMenu.wrapCursor = true; 

        settingsMenu.addCommand(backCommand);
        settingsMenu.selectCommand = okCommand;
        settingsMenu.listener = this; 

        // The three labels are set again each time the settings menu is opened from the main menu,
        // so only the values (language, name and country captions) are fixed here.
        settingsMenu.addItem("VAL", iconImage, 2);
        settingsMenu.getItem(0).value = Strings.texts[Strings.SETTING_VALUE_0]; 
        settingsMenu.addItem("VAL", iconImage, 2);
        settingsMenu.getItem(1).value = Strings.texts[Strings.SETTING_VALUE_1]; 
        settingsMenu.addItem(countryNames[selectedCountry], iconImage, 2);
        settingsMenu.getItem(2).value = Strings.texts[Strings.SETTING_VALUE_2]; 

        settingsMenu.layout(true, 0); 

        // Created after the menus; both the main menu and the name box depend on it when they
        // start a match.
        matchScreen = new QuizBattleScreen(this);

        canvas.setScreen(mainMenu);
    }

    public final void rebuildMenus() {
        buildMenus();
        // Drops the splash Painter so the garbage collector can reclaim it.
        mainView = null;
        System.gc();
    }

    public final void showMainScreen() {
        // Switches back to the canvas only when another Displayable, such as the name box, is
        // showing.
        if(challenge.display.getCurrent() != canvas) {
            challenge.display.setCurrent(canvas); 
        }
    }

    private void showNameBox() {
        challenge.display.setCurrent(nameBox); 
    }

    private static void showMatchScreen() {
        canvas.setBusy(true); 
        // Restarted before the screen is switched, so the match screen is already reset when it is
        // first shown.
        matchScreen.restart();

        canvas.setScreen(matchScreen);
    }

    public final void quit() {
        Engine.stop(); 
        canvas.stop(); 
        instance = null;
        challenge.notifyDestroyed(); 
    }

    private void loadCountries() throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/countries.dat"));

        // The first byte gives the number of names and is read as a signed byte, so the file can
        // hold at most 127; each name follows as a UTF string.
        countryNames = new String[stream.readByte()];
        int i;

        for(i = 0; i < countryNames.length; ++i) {
            countryNames[i] = stream.readUTF(); 
        }

        stream.close(); 
    }

    // Draws a row of boxes at the bottom of the canvas; boxes up to "highlight" are filled brighter.
    public static void drawProgress(Graphics g, int highlight, int total) {
        int i;
        // Boxes are width/32 pixels square and start every size + 2 pixels. On a 128 px canvas
        // that gives 4 px boxes every 6 px, so five boxes span 30 px, the row starts at x 49, and
        // the boxes fall at 49, 55, 61, 67 and 73.
        int spriteSize = (canvas.width >> 5);
        i = (canvas.width >> 1) - (((spriteSize + 2) * total) >> 1);

        g.setColor(0x20628c);
        // The outline leaves a 1 px gap around the boxes, and its bottom edge sits one pixel above
        // the canvas bottom.
        g.drawRect(i - 2, canvas.height - 1 - spriteSize - 4, ((spriteSize + 2) * total) + 1, spriteSize + 3);

        for(i = 0; i < total; i++) {
            // Boxes 0 through highlight are bright, so a highlight of -1 lights none and a
            // highlight of 2 lights three.
            if(highlight >= i) {
                g.setColor(0x20628c);
            } else {
                g.setColor(0x0d2b4b);
            }
            g.fillRect((((canvas.width >> 1) - (((spriteSize + 2) * total) >> 1)) + ((spriteSize + 2) * i)), canvas.height - 1 - spriteSize - 2, spriteSize, spriteSize);
        }
    }

    private static void showInfo(String pTitle, String pText, Command pFooterCommand) {
        infoText.clear(); 
        infoText.addCommand(backCommand);

        if(pFooterCommand != null)
            infoText.addCommand(pFooterCommand);

        infoText.title = pTitle;
        infoText.setText(pText); 

        canvas.setScreen(infoText);
    }

    private void handleSettingsAction() {
        switch(settingsMenu.selectedIndex) {
        case 0:
            // Cycles the language through 0, 1 and 2 and saves it; the label is the text at
            // LANGUAGE_BASE plus the new value.
            Settings.language++;

            if(Settings.language > 2)
                Settings.language = 0;

            settingsMenu.getItem(0).label = Strings.texts[Strings.LANGUAGE_BASE + Settings.language];
            Settings.saveLanguage();
            break;

        case 1:
            showNameBox();
            break;

        case 2:
            canvas.setScreen(countryMenu);
            break;
        }
    }

    public final void onMenuCommand(Widget pWidget, Command command) {
        if(pWidget == mainMenu) {
            if(command == okCommand) { 
                switch(mainMenu.selectedIndex) {
                case 0:
                    // While matchInProgress is set, the mode menu is shown first. Otherwise the name
                    // is asked for once, before the first match.
                    if(matchScreen.matchInProgress) {
                        canvas.setScreen(modeMenu);
                    } else {
                        if(playerName == null) {
                            showNameBox();
                        } else {
                            showMatchScreen();
                        }
                    }
                    break;

                case 1:
                    settingsMenu.getItem(0).label = Strings.texts[Strings.LANGUAGE_BASE + Settings.language];
                    settingsMenu.getItem(1).label = (playerName == null ? Strings.texts[Strings.DEFAULT_NAME] : playerName);
                    settingsMenu.getItem(2).label = countryNames[selectedCountry];
                    canvas.setScreen(settingsMenu);
                    break;

                case 2:
                    showInfo(Strings.texts[Strings.INFO_TITLE], Strings.texts[Strings.INFO_TEXT], null);
                    break;

                case 3:
                    challenge.destroyApp(true);
                    break;
                }
            }
        } else if(pWidget == infoText) {
            // Any command from the info text returns to the main menu with its first item
            // selected.
            mainMenu.setSelected(0);
            canvas.setScreen(mainMenu);
        } else if(pWidget == countryMenu) {
            if(command == okCommand) {
                // Only OK stores the choice; back leaves selectedCountry as it was, and both
                // return to settings.
                selectedCountry = countryMenu.selectedIndex;
                settingsMenu.getItem(2).label = countryNames[selectedCountry];
            }
            canvas.setScreen(settingsMenu);
        } else if(pWidget == modeMenu) {
            if(command == okCommand) {
                // Mode 1 clears matchInProgress before the match starts; mode 0 leaves it set.
                if(modeMenu.selectedIndex == 1) {
                    matchScreen.matchInProgress = false;
                } 
                showMatchScreen();
            } else if(command == backCommand) {
                mainMenu.setSelected(0);
                canvas.setScreen(mainMenu);
            }
        } else if(pWidget == settingsMenu) {
            if(command == okCommand) {
                handleSettingsAction();
            } else {
                mainMenu.setSelected(0);
                canvas.setScreen(mainMenu);
            }
        }
    }

    public final void commandAction(Command pCommand, Displayable pWidget) {
        if(pCommand == acceptCommand) {
            if(pWidget == nameBox) {
                // An empty or null entry keeps the previous name, and the default is used only
                // when no name exists yet.
                if(nameBox.getString() != null) {
                    if(nameBox.getString().length() > 0) {
                        playerName = nameBox.getString();
                    }
                }

                if(playerName == null) {
                    playerName = Strings.texts[Strings.DEFAULT_NAME];
                }

                settingsMenu.getItem(1).label = playerName;

                // The main menu is still the canvas screen only when the box was opened from its
                // first item, so a name entered from settings does not start a match.
                if(canvas.currentScreen == mainMenu) {
                    showMatchScreen();
                }

                // Runs after showMatchScreen, so in both cases the display returns from the text
                // box to the canvas.
                showMainScreen();
            } 
        }
    }
}
