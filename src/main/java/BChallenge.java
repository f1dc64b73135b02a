import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts the game here. The loading runs in its own thread, so that the
 * canvas shows the splash and the progress meanwhile.
 */
public final class BChallenge extends MIDlet implements Runnable {
    public Display display;
    private MenuController controller = null;

    protected void startApp() {
        if(display == null) {
            display = Display.getDisplay(this);
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            // The language chosen in the settings takes effect here, before any text is read.
            Settings.language = Settings.loadLanguage();
            Strings.load(Settings.language);
            controller = MenuController.getInstance(this);

            for(int stage = 0; stage <= 5; stage++) {
                controller.loadStage(stage);
                MenuController.canvas.setBusyState(true, stage);
                controller.showMainScreen();
                // The splash stays long enough to be seen.
                Thread.sleep(200);
            }
            controller.rebuildMenus();
            controller.showMainScreen();
        } catch(Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
        QuizBattleScreen match = MenuController.matchScreen;
        if(match != null && MenuController.canvas.currentScreen == match && match.state == 1) {
            match.setActive(false);
        }
    }

    public void destroyApp(boolean pUnconditional) {
        if(controller != null) {
            controller.quit();
        }
    }
}
