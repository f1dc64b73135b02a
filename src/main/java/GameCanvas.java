/*
 * Runs a fixed-rate frame loop on its own thread and draws into an off-screen buffer that paint()
 * copies to the screen. setScreen installs the widget and sizes it for the current mode. Each
 * frame updates the widget, then redraws it only when it is dirty or redraw is set. Frames, key
 * dispatch and screen changes all synchronize on the canvas, so a key or a new screen never lands
 * in the middle of an update or paint. setBusy switches between the full-screen game mode and the
 * menu mode with its bars.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phone's screen. It runs the frame loop (update and paint of the current widget), passes keys
 * to the widget and the soft keys to its commands. In the full-screen game mode (busy) the widget
 * owns the whole screen; in the menu mode the canvas draws a title bar above it and the command
 * labels below it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 1: the end of a scrolled text is in view, 2: its start, 3: neither.
    public static int scrollState = 0;
    public static Image backgroundImage = null;
    public static Image gameImage = null;
    public static int gridSize;
    public static int centerX;
    public static int borderWidth;
    public static int borderHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int colorLight;
    public static int colorDark;
    public static int colorAccent;
    private static int scrollX = 0;
    private static int scrollY = 0;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public Widget currentScreen = null;
    // Paints every frame, not only when the widget is dirty.
    public boolean redraw = false;
    public boolean scrollable = false;
    public boolean loading = false;
    public int progress = 0;

    private TextFont font;
    private BChallenge midlet;
    private Image buffer;
    private boolean busy = false;
    private boolean running = true;
    private int barHeight;

    /**
     * pWidth and pHeight are the least screen size the game is laid out for.
     */
    public static GameCanvas create(int pWidth, int pHeight, TextFont pFont, BChallenge pMidlet) {
        // Width and height never fall below the requested layout size, so the buffer may be larger
        // than the real screen. With a 12-pixel line, barHeight is 16, and a height of 320 leaves
        // viewHeight 320 - 32 = 288 for the widget between the two bars.
        GameCanvas canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        canvas.font = pFont;
        canvas.midlet = pMidlet;
        canvas.width = Math.max(pWidth, canvas.getWidth());
        canvas.height = Math.max(pHeight, canvas.getHeight());
        canvas.barHeight = pFont.lineHeight() + 4;
        canvas.viewWidth = canvas.width;
        canvas.viewHeight = canvas.height - (canvas.barHeight << 1);
        canvas.buffer = Image.createImage(canvas.width, canvas.height);
        // The frame thread starts at once, but frame() does nothing until setScreen gives it a
        // widget.
        new Thread(canvas).start();
        return canvas;
    }

    public static void reset() {
        // Clears the scroll arrows and puts gameImage back at the top-left corner.
        scrollState = 0;
        setScroll(0, 0);
    }

    public static Image loadImage(String pName) throws java.io.IOException {
        return Image.createImage(pName);
    }

    // Where the game mode draws gameImage, under the widget.
    public static void setScroll(int pX, int pY) {
        scrollX = pX;
        scrollY = pY;
    }

    // The soft keys.
    public static boolean isActionKey(int pKey) {
        return pKey == -6 || pKey == -7;
    }

    public final synchronized void setScreen(Widget pWidget) {
        currentScreen = pWidget;
        pWidget.display = this;
        // The size is fixed here from the mode at the time of the call, so call setBusy before
        // setScreen; a later setBusy only marks the widget dirty and does not resize it.
        pWidget.width = busy ? width : viewWidth;
        pWidget.height = busy ? height : viewHeight;
        // Each new widget starts with no scroll arrows; it must set scrollable and scrollState
        // itself.
        scrollable = false;
        scrollState = 0;
        pWidget.dirty = true;
        pWidget.onEnter();
    }

    public final synchronized void setBusy(boolean pBusy) {
        busy = pBusy;
        if(currentScreen != null) {
            currentScreen.dirty = true;
        }
    }

    public final synchronized void setBusyState(boolean pLoading, int pProgress) {
        loading = pLoading;
        progress = pProgress;
        if(currentScreen != null) {
            currentScreen.dirty = true;
        }
    }

    // The game action of a key: 1 up, 2 left, 5 right, 6 down, 8 fire, 0 none.
    public final int translateKey(int pKey) {
        try {
            // getGameAction throws IllegalArgumentException for a key code the phone does not
            // know, which is mapped to 0 here.
            return getGameAction(pKey);
        } catch(IllegalArgumentException e) {
            return 0;
        }
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while(running) {
            long start = System.currentTimeMillis();
            try {
                // A RuntimeException from a widget is printed and the loop goes on, so one bad
                // frame does not stop the display.
                frame();
            } catch(RuntimeException e) {
                e.printStackTrace();
            }
            // The loop aims at 50 ms per frame but always sleeps at least 10 ms: a frame that took
            // 45 ms leaves 5, so the loop sleeps 10.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch(InterruptedException e) {
                // An interrupt ends the frame thread for good.
                return;
            }
        }
    }

    private synchronized void frame() {
        if(currentScreen == null) {
            return;
        }
        // update runs on every frame, even when nothing is painted afterwards.
        currentScreen.update();

        Widget widget = currentScreen;
        // Nothing here clears dirty; the widget's own paint must do that, or it is redrawn on
        // every frame.
        if(!redraw && !widget.dirty) {
            return;
        }
        Graphics g = buffer.getGraphics();
        if(busy) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if(gameImage != null) {
                g.drawImage(gameImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            }
            widget.paint(g);
        } else {
            paintMenuMode(g, widget);
        }
        repaint();
    }

    private void paintMenuMode(Graphics g, Widget widget) {
        g.setColor(colorLight);
        g.fillRect(0, 0, width, height);
        if(backgroundImage != null) {
            g.drawImage(backgroundImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The widget paints in its own coordinates; the translation moves its origin below the
        // title bar and the clip keeps it between the bars.
        g.translate(0, barHeight);
        g.setClip(0, 0, viewWidth, viewHeight);
        widget.paint(g);
        // The translation and clip are undone before the bars are drawn over the whole buffer.
        g.translate(0, -barHeight);
        g.setClip(0, 0, width, height);

        g.setColor(colorDark);
        g.fillRect(0, 0, width, barHeight);
        g.fillRect(0, height - barHeight, width, barHeight);
        g.setColor(colorAccent);
        g.drawLine(0, barHeight - borderWidth, width, barHeight - borderWidth);
        g.drawLine(0, height - barHeight, width, height - barHeight);

        if(widget.title != null) {
            font.draw(g, widget.title, centerX, barHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        Command left = command(widget, true);
        Command right = command(widget, false);
        int labelY = height - (barHeight >> 1);
        if(left != null) {
            font.draw(g, left.getLabel(), borderHeight, labelY, Graphics.LEFT | Graphics.VCENTER);
        }
        if(right != null) {
            font.draw(g, right.getLabel(), width - borderHeight, labelY, Graphics.RIGHT | Graphics.VCENTER);
        }

        if(scrollable) {
            int size = barHeight >> 2;
            g.setColor(0xffffff);
            // Bit 1 of scrollState draws an upward triangle just above the label line and bit 2 a
            // downward one just below it, so 3 draws both.
            if((scrollState & 1) != 0) {
                g.fillTriangle(halfWidth - size, labelY, halfWidth + size, labelY, halfWidth, labelY - size);
            }
            if((scrollState & 2) != 0) {
                g.fillTriangle(halfWidth - size, labelY + 1, halfWidth + size, labelY + 1, halfWidth, labelY + 1 + size);
            }
        }
    }

    // As on the phone's own screens, the left soft key takes the widget's BACK command and the
    // right soft key its first other one.
    private static Command command(Widget pWidget, boolean pBack) {
        for(int i = 0; i < pWidget.commands.size(); i++) {
            Command command = (Command)pWidget.commands.elementAt(i);
            if((command.getCommandType() == Command.BACK) == pBack) {
                return command;
            }
        }
        return null;
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int pKey) {
        key(pKey, true);
    }

    protected final void keyRepeated(int pKey) {
        key(pKey, true);
    }

    protected final void keyReleased(int pKey) {
        key(pKey, false);
    }

    private synchronized void key(int pKey, boolean pPressed) {
        Widget widget = currentScreen;
        if(widget == null) {
            return;
        }
        // When the widget has commands, the soft keys go only to them and never reach handleKey; a
        // release does nothing. Without commands, the soft keys reach handleKey like any other
        // key.
        if(isActionKey(pKey) && !widget.commands.isEmpty()) {
            // Key -6, the left soft key, asks for the BACK command.
            Command command = command(widget, pKey == -6);
            if(pPressed && command != null && widget.listener != null) {
                widget.listener.onMenuCommand(widget, command);
            }
            return;
        }
        widget.handleKey(pKey, pPressed);
    }

    // A match that is hidden pauses; a key resumes it.
    protected final void hideNotify() {
        // pauseApp itself checks whether a running match is shown, so any other screen is left as
        // it is.
        midlet.pauseApp();
    }

    protected final void showNotify() {
        if(currentScreen != null) {
            // Forces the next frame to repaint the buffer after the screen was hidden.
            currentScreen.dirty = true;
        }
    }
}
