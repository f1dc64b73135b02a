/*
 * Runs one quiz match on screen, from loading through card picking, questions and standings, until
 * it returns to the main menu. update() loads images and game data over several frames in state 0.
 * In state 1 it calls settings.tick() and then updateFrame(), which moves the current command
 * through its numbered steps by stopwatch time and input flags, and calls settings.advance() when
 * a step is done. changePhase() runs enterPhase() under the same lock that updateFrame() holds;
 * enterPhase() sets titles, wrapped texts, flags and the stopwatch for the new command.
 * handleKey() only records input in shared fields such as inputReceived, pendingSelect,
 * selectedIndex and inputBuffer, which updateFrame() reads on the next frame. paint() draws from
 * the same fields and steps.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so images, panels, titles and wrapped texts are shared by every
 * instance, and each new instance replaces the panels and avatar rows.
 */
public final class QuizBattleScreen extends Widget {
    /**
     * Built with this screen; gives the active player, question, result stack and the flags done,
     * ready and pending that steer the steps below.
     */
    private Settings settings;
    /**
     * Restarted by reset() whenever a command or timed step begins; getElapsed() drives timeouts
     * and the elapsed field drives the countdown digits.
     */
    private Format stopwatch = new Format();
    
    /**
     * Toggled by the pound key in state 1, and by any key while already paused; setActive() also
     * sets it. While it is true, update() does nothing but mark answerPanel dirty.
     */
    public static boolean paused = false;
    /**
     * 0 loads, 1 plays, 6 leaves for the main menu; a failed image read sets -1, which neither
     * update() nor paint() handles.
     */
    public int state = 0;
    /**
     * The command last passed to enterPhase(); updateFrame(), handleKey() and paint() all switch
     * on it.
     */
    private int command;
    /**
     * Sub-step within the current command; enterPhase() resets it to 0 unless that command starts
     * later, as 26, 28 and an eliminated player in 100 do.
     */
    private int step;
    /**
     * Sub-step of state 0 (0 to 3 while loading) and of state 6 (0, then 1 on the frame before
     * exiting).
     */
    private int phase;
    private MenuController host;
    private static String[] questionLines;
    /**
     * When true and questionLines is set, paint() draws the question box on top of the current
     * command's drawing.
     */
    private boolean waiting = false;
    /**
     * Height of GameCanvas.gameImage, read once on load; panels and player lists are centred
     * inside this band below the background image.
     */
    private int panelHeight;

    /**
     * backgroundImage and footerImage are loaded by update() in state 0. cellImage, boxImage and
     * numberImage must already be set before the constructor runs, because it divides their
     * widths.
     */
    public static Image backgroundImage = null;
    public static Image footerImage = null;
    public static Image cardImage = null;
    public static Image[] frameImages;
    public static Image markerImage;
    public static Image bannerImage;
    public static Image headerBar;
    public static Image heartImage;
    public static Image hudImage;
    public static Image digitImage;
    /**
     * Width of one of the ten glyphs in digitImage, computed on each start of state 0.
     */
    private int digitWidth;
    public static Image roundImage;
    public static Image figureImage;
    public static Image clockImage;
    public static Image shadowImage;
    public static Image cellImage;
    /**
     * cellImage holds one cell per entry of MenuController.countryNames; drawCell() cuts cell
     * index at x = index * cellWidth.
     */
    public static int cellWidth = 0;
    public static Image boxImage;
    /**
     * boxImage holds three frames side by side.
     */
    public static int boxWidth = 0;
    public static Image numberImage;
    /**
     * numberImage holds nine frames; drawPlayerScore() cycles through them.
     */
    private static int numberWidth;

    /**
     * -1 draws the footer scores as plain text; 0 to 8 animates the scores of highlighted players.
     */
    private int highlightIndex = -1;
    
    /**
     * Updated on every loading frame and passed to both settings.load() calls.
     */
    private static Engine engine = new Engine();
    
    /**
     * Loading frame counter, reset only by setState(0); paint() turns it into the progress bar.
     */
    private static int animTick = 0;
    /**
     * titleText, textAlign and titleWidth are set together by setTitle(), or textAlign alone by
     * enterPhase().
     */
    private static String titleText;
    private static int textAlign = Graphics.LEFT;
    private static short titleWidth;
    /**
     * Frame counter for the sideways title scroll; the title moves one pixel every two frames.
     */
    private static int scrollOffset = 0;
    /**
     * Horizontal board scroll added to originX wherever cards are drawn; moveCard() changes it by
     * a thirty-second of the width.
     */
    private static int shiftX = 0;
    private static int originY = 0;
    private static int originX = 0;
    /**
     * When true, paint() draws the idle cards before the background image; enterPhase() sets it by
     * default and most commands clear it.
     */
    private static boolean animating = false;
    /**
     * Current scroll direction in moveCard(): -1 left, 1 right, 0 free to pick either.
     */
    private byte moveDirection = 0;
    /**
     * Lines shown in the 29 pixel message bar; wrapped to the full display width.
     */
    private static String[] messageLines;
    /**
     * Set by key handlers on FIRE or any key in some steps; updateFrame() reads it and clears it
     * when it acts on it.
     */
    private boolean inputReceived = false;
    /**
     * scrollPos, scrollDir and scrollPause form the message bar scroll state that scrollMessage()
     * advances.
     */
    private static int scrollPos = 0;
    private static byte scrollDir = 1;
    private static int scrollPause = 0;

    /**
     * choicePanel offers two options in command 24; answerPanel shows four answers in commands 29
     * to 31.
     */
    private static Menu choicePanel;
    private static int choicePanelHeight;
    private static Menu answerPanel;
    private static int answerPanelHeight;
    
    /**
     * Digits typed in commands 18 and 34; handleDigitKey() keeps it at nine characters or fewer.
     */
    private StringBuffer inputBuffer = new StringBuffer();
    
    private int frameCounter = 0;
    /**
     * Blink counter that advanceTick() cycles through 0 to 7; values up to 3 and values above 3
     * form the two halves of each blink.
     */
    private int tickCounter = 0;
    /**
     * Source y offset in iconImage: 0 shows its top half, half the image height shows its bottom
     * half.
     */
    private int inputOffset = 0;
    
    private static String prompt = "";
    /**
     * Number of player rows drawn; -1 and 0 draw none, since the drawing loop then never runs.
     */
    private static int rowsShown = -1;
    
    /**
     * Three rows, so updateAvatars() needs a list of at most three entries.
     */
    private static ListRow[] avatars;
    
    /**
     * Written by drawPlayerList() during paint and read right after by drawPlayers() to place the
     * score line above the list.
     */
    private int listTop = 0;
    private int selectedIndex = 0;
    private Card focusedCard = null;
    /**
     * Set by handleCursorKey() after a new card is found; updateFrame() then moves the focus and
     * title to that card.
     */
    private boolean pendingSelect = false;

    /**
     * Footer order: chosenPlayer first, then the others in Settings.players order, filled in
     * command 1.
     */
    private static ListItem[] players = new ListItem[3];
    
    /**
     * Set on entering state 1 and cleared only in command 100; update() uses it to decide between
     * resuming and reloading.
     */
    public boolean matchInProgress = false;

    /**
     * Builds the two option panels and the avatar rows, and splits the sprite strips into frame
     * widths; the strip images must be loaded beforehand.
     */
    public QuizBattleScreen(MenuController controller) {
        super();
        host = controller;
        settings = new Settings(this);

        choicePanel = new Menu();
        choicePanel.wrapCursor = false;
        choicePanel.columns = 1;
        choicePanel.font = MenuController.smallFont;
        choicePanel.spacing = 2;
        
        // Option index 0 becomes true in settings.setResult() in command 24; index 1 becomes
        // false.
        choicePanel.addItem(Strings.texts[Strings.OPTION_FIRST], MenuController.iconImage, 2);
        choicePanel.addItem(Strings.texts[Strings.OPTION_SECOND], MenuController.iconImage, 2);

        answerPanel = new Menu();
        answerPanel.color = 16635532;
        answerPanel.wrapCursor = false;
        answerPanel.columns = 1;
        answerPanel.font = MenuController.smallFont;
        answerPanel.spacing = 2;

        // Integer division drops any spare pixels: a 250 pixel strip over 10 countries gives cells
        // 25 wide.
        cellWidth = cellImage.getWidth() / MenuController.countryNames.length;
        boxWidth = boxImage.getWidth() / 3;
        numberWidth = numberImage.getWidth() / 9;

        // Exactly four items; command 29 fills four answers and deliverAnswer() addresses items by
        // index.
        for (int i = 0; i < 4; i++) {
            answerPanel.add(new AnswerItem(answerPanel));
        }

        avatars = new ListRow[3];

        for (int i = 0; i < 3; i++) {
            avatars[i] = new ListRow(this);
        }
    }

    /**
     * Case 0 also resets the loading counter and then shares the phase reset with 6; case 1 fixes
     * the board origin. Any other value, such as -1, is only stored.
     */
    private void setState(int newState) {
        switch (newState) {
            case 0:
                animTick = 0;
                // Fall through
            case 6:
                phase = 0;
                break;
            case 1:
                matchInProgress = true;
                // The ">> 1" halves the whole difference, because >> binds looser than + and -.
                // The origin is half the free space between background and footer below the
                // background, moved up by half of MenuController.boardHeight. Example: height 320,
                // background 40, footer 30, boardHeight 200 gives 40 + 125 - 100 = 65.
                originY = backgroundImage.getHeight()
                        + (display.height - backgroundImage.getHeight() - footerImage.getHeight() >> 1)
                        - (MenuController.boardHeight >> 1);
                // A thirty-second of the width: 7 px at a width of 240, so the board starts 7 px
                // from the left edge.
                originX = display.width >> 5;
                break;
        }
        state = newState;
    }

    /**
     * The width is cached as a short for drawTitleText(), which compares it with the bar width on
     * every frame.
     */
    private static void setTitle(String text) {
        titleText = text;
        titleWidth = (short) MenuController.smallFont.stringWidth(text);
    }

    /**
     * Wraps to the width less a sixteenth: 240 - 15 = 225 px at a width of 240.
     */
    private void wrapQuestion(String text) {
        questionLines = ScrollText.wrapText(text, display.width - (display.width >> 4), MenuController.smallFont);
    }

    private void wrapMessage(String text) {
        messageLines = ScrollText.wrapText(text, display.width, MenuController.smallFont);
    }
    
    /**
     * A non-negative Strings.direction puts the active player's name before the text; a negative
     * one puts it after.
     */
    private String formatPlayerName(String text) {
        if (Strings.direction >= 0) {
            return new StringBuffer().append(settings.activePlayer.name).append(text).toString();
        }
        return new StringBuffer().append(text).append(settings.activePlayer.name).toString();
    }
    
    /**
     * Resets step and the message scroll and sets animating by default; each case then overrides
     * what it needs. Fall-through chains share setup: 26 into 10 and 14, 28 into 12 and 16, 33
     * into 17, and 19/35 into 18/34 into 31 into 30. command is only stored at the end.
     */
    private void enterPhase(int newCommand) {
        step = 0;
        scrollPos = 0;
        animating = true;

        switch (newCommand) {
            case 1: {
                shiftX = 0;
                rowsShown = 0;
                // Slot 0 holds chosenPlayer, so the others start at slot 1; this fills players
                // only when Settings.players has chosenPlayer and at most two others.
                int next = 1;

                players[0] = Settings.chosenPlayer;
                for (int i = 0; i < Settings.players.length; i++) {
                    if (Settings.players[i] != Settings.chosenPlayer) {
                        players[next++] = Settings.players[i];
                    }
                }
                textAlign = Graphics.HCENTER;
                setTitle("");
                break;
            }
            case 26:
                // With shiftX = -originX, the board is drawn starting at x 0.
                shiftX = -originX;
                animating = false;

                // Puts the first two cards on either side of the centre. Width 240 and cardWidth
                // 40 give x = 120 - 7 - 20 = 93 and x = 120 + 7 + 20 = 147.
                settings.activePlayer.cards.get(0).x = (display.width >> 1) - (display.width >> 5) - (Card.cardWidth >> 1);
                settings.activePlayer.cards.get(0).y = MenuController.boardHeight >> 1;

                settings.activePlayer.cards.get(1).x = (display.width >> 1) + (display.width >> 5) + (Card.cardWidth >> 1);
                settings.activePlayer.cards.get(1).y = settings.activePlayer.cards.get(0).y;

                // Step 1 survives the shared setup, and updateFrame() advances command 26 right
                // away.
                step = 1;
                // Fall through
            case 10:
            case 14:
                // Selection and focus always start on the active player's first card.
                selectedIndex = 0;
                focusedCard = settings.activePlayer.cards.get(selectedIndex);
                textAlign = Graphics.LEFT;

                switch (newCommand) {
                    case 10:
                        setTitle(formatPlayerName(Strings.texts[Strings.TURN_TITLE]));
                        if (settings.isHumanTurn()) {
                            wrapQuestion(Strings.texts[Strings.TURN_HINT]);
                        } else {
                            wrapQuestion(formatPlayerName(Strings.texts[Strings.TURN_HINT_OTHER]));
                        }
                        break;
                    case 14: {
                        setTitle(settings.isHumanTurn()
                                ? Strings.texts[Strings.QUESTION_TITLE]
                                : formatPlayerName(Strings.texts[Strings.TURN_TITLE]));
                        wrapQuestion(
                            Strings.replace(
                                Strings.replace(
                                    Strings.replace(Strings.texts[Strings.QUESTION_INFO], "%point%", 
                                            Integer.toString(Settings.round * 100)), 
                                    "%round%",
                                    Integer.toString(Settings.round)), 
                                "%question%", Integer.toString(settings.getQuestionNumber())));
                        break;
                    }
                    case 26:
                        setTitle(settings.isHumanTurn()
                                ? Strings.texts[Strings.DUEL_TITLE]
                                : formatPlayerName(Strings.texts[Strings.DUEL_TITLE_OTHER]));
                        if (settings.isHumanTurn()) {
                            wrapQuestion(Strings.texts[Strings.DUEL_HINT]);
                        } else {
                            wrapQuestion(formatPlayerName(Strings.texts[Strings.DUEL_TITLE_OTHER]));
                        }
                        break;
                }
                break;
            case 11:
            case 15:
            case 27:
                // Card-picking commands: the stopwatch times the pick, and the blink counter
                // starts from 0.
                animating = false;
                inputReceived = false;
                tickCounter = 0;
                stopwatch.reset();
                break;
            case 28:
                animating = false;
                // Command 28 skips the scroll of step 0 and starts blinking the focused card at
                // once.
                step = 1;
                stopwatch.reset();
                // Fall through
            case 12:
            case 16:
                waiting = false;
                // Focuses the card recorded in activePlayer.focus, not the player's own selection.
                focusedCard = settings.activePlayer.focus;

                // Only command 12 clears the highlight; updateFrame() sets it again after 1500 ms.
                if (newCommand == 12) {
                    focusedCard.highlighted = false;
                }
                break;
            case 33:
                wrapQuestion(Strings.texts[Strings.NOTICE_TEXT]);
                setTitle(Strings.texts[Strings.NOTICE_TITLE]);
                // The notice box stays on screen until updateFrame() clears waiting after 6000 ms.
                waiting = true;
                stopwatch.reset();
                // Fall through
            case 17:
                // Command 33 shares the input reset with 17 but keeps its own notice title. Both
                // show the text of settings.question in the message bar.
                inputBuffer.setLength(0);
                if (newCommand == 17) {
                    textAlign = Graphics.LEFT;
                    setTitle(Strings.texts[Strings.ANSWER_TITLE]);
                }
                wrapMessage(settings.question.text);
                animating = false;
                break;
            case 19:
            case 35:
                textAlign = Graphics.HCENTER;
                setTitle(Strings.texts[Strings.RESULT_TITLE]);
                // Rows stay hidden until updateTimedStep() starts revealing them.
                rowsShown = -1;
                updateAvatars(settings.stack, (byte) 0);
                // Fall through
            case 18:
            case 34:
                // The prompt is reset for input commands and results alike, since paint() draws it
                // only in 17, 18 and 34.
                prompt = Strings.texts[Strings.INPUT_PROMPT];
                // Fall through
            case 31:
                if (newCommand == 31) {
                    textAlign = Graphics.HCENTER;
                    setTitle(Strings.texts[Strings.RESULT_TITLE]);
                }
                // Hands settings.attacker to the static AnswerItem state before the answer panel
                // is drawn.
                AnswerItem.setAttacker(settings.attacker);
                // Fall through
            case 30:
                animating = false;
                inputReceived = false;
                tickCounter = 0;
                stopwatch.reset();
                break;
            case 20:
            case 36:
                animating = false;
                // Fall through
            case 32:
                // Starts the score animation, which updateFrame() runs for 3 s.
                highlightIndex = 0;
                stopwatch.reset();
                break;
            case 24: 
                // Idle cards are drawn only on a turn that is not the human's.
                animating = !settings.isHumanTurn();
                inputReceived = false;
                setTitle(Strings.texts[Strings.CHOICE_TITLE]);
                wrapMessage(Strings.texts[Strings.CHOICE_TEXT]);
                // Pre-selects option 0, so a timeout counts as that option.
                choicePanel.setSelected(0);
                stopwatch.reset();
                break;
            case 25:
                animating = false;
                stopwatch.reset();
                // When settings.ready is already set, no wait text is wrapped and updateFrame()
                // advances on the next frame.
                if (!settings.ready) {
                    wrapQuestion(formatPlayerName(Strings.texts[Strings.WAIT_TEXT]));
                }
                break;
            case 29:
                animating = false;
                textAlign = Graphics.LEFT;
                setTitle(new StringBuffer().append(settings.activePlayer.name)
                        .append(Strings.texts[Strings.VERSUS])
                        .append(settings.activePlayer.opponent.name).toString());
                if (!settings.done) {
                    // Selection -1 shows no answer as chosen until settings.done is set.
                    answerPanel.setSelected(-1);
                } else {
                    answerPanel.setSelected(0);
                }
                wrapMessage(settings.question.text);
                // answerPanel was built with exactly four items, so the answers of
                // settings.question need at least four entries.
                for (int i = 0; i < 4; i++) {
                    ((AnswerItem) answerPanel.getItem(i))
                            .setText(((MultipleChoice) settings.question).answers[i]);
                }
                break;
            case 100:
                animating = false;
                rowsShown = -1;
                // Mode 1 shows the final standings rather than the round result.
                updateAvatars(settings.stack, (byte) 1);
                // Cleared first so that, when neither text below applies, step 2 of updateFrame()
                // leaves at once because questionLines is null.
                questionLines = null;

                // rank -1 means the chosen player is out: the standings skip straight to step 2
                // and wait for a key.
                if (Settings.chosenPlayer.rank == -1) {
                    wrapQuestion(Strings.texts[Strings.OUT_TEXT]);
                    step = 2;
                    waiting = true;
                } else if (settings.stack.get(0) == Settings.chosenPlayer) {
                    wrapQuestion(Strings.texts[Strings.LEAD_TEXT]);
                }
                textAlign = Graphics.HCENTER;
                setTitle(Strings.texts[Strings.STANDINGS_TITLE]);
                stopwatch.reset();
                // Clearing matchInProgress makes the next restart load a new game instead of
                // resuming.
                matchInProgress = false;
                break;
        }
        command = newCommand;
    }

    // Scrolls the board towards the card; returns false once it is in view.
    private boolean moveCard(Card card) {
        // Each call moves the board by a thirty-second of the width, 7 px at a width of 240.
        // moveDirection keeps a scroll going the same way until the card passes the centre line or
        // the board hits a limit. The left limit is display.width - MenuController.boardWidth -
        // 2 * originX; the right limit is originX. When neither move applies, moveDirection is
        // cleared and false returned.
        if (moveDirection <= 0 && card.x + shiftX > (display.width >> 1) - originX 
                && shiftX > display.width - MenuController.boardWidth - (originX << 1)) {
            // Cards are drawn at card.x + originX + shiftX, so card.x + shiftX is compared with
            // the centre less originX. At width 240 with originX 7, the card counts as centred at
            // 113.
            shiftX -= display.width >> 5;
            moveDirection = -1;
            return true;
        } else if (moveDirection >= 0 && card.x + shiftX < (display.width >> 1) - originX 
                && shiftX < originX) {
            shiftX += display.width >> 5;
            moveDirection = 1;
            return true;
        } else {
            moveDirection = 0;
            return false;
        }
    }
    
    /**
     * Step 0 reveals rows, and step 1 waits for the limit or a key. Reaching step 2 is the signal
     * callers check for.
     */
    private void updateTimedStep(long elapsed, long limit) {
        switch (step) {
            case 0:
                // One more row is revealed every 1500 ms: after 4600 ms rowsShown is 3. Once every
                // row of settings.stack is shown, the stopwatch restarts for step 1.
                rowsShown = (int) (elapsed / 1500L);
                if (rowsShown >= settings.stack.count) {
                    stopwatch.reset();
                    step++;
                }
                break;
            case 1:
                // A key press ends the wait early; otherwise the step holds until elapsed reaches
                // limit.
                if (elapsed < limit && !inputReceived) {
                    break;
                }
                inputReceived = false;
                step++;
                break;
        }
    }
    
    /**
     * The comparison uses the value before the increment: 7 > 6 resets to 0, so the counter cycles
     * through the eight values 0 to 7.
     */
    private void advanceTick() {
        if (tickCounter++ > 6) {
            tickCounter = 0;
        }
    }
    
    /**
     * Records the answer and its time on the chosen player before settings.select() reads them,
     * then drops any key press that came with it.
     */
    private void submitAnswer(int answer, long time) {
        setTitle(Strings.texts[Strings.ANSWERED_TITLE]);
        Settings.chosenPlayer.answer(answer, time);
        settings.select(Settings.chosenPlayer);
        inputReceived = false;
    }

    /**
     * Synchronized with changePhase(), so a new command cannot be set up in the middle of a
     * frame's step. break labelMain leaves the whole command switch, which skips any advanceTick()
     * after the inner switch.
     */
    private synchronized void updateFrame() {
        labelMain:
        switch (command) {
            case 1:
                // Command 1 needs no frames; the setup in enterPhase() is enough.
                settings.advance();
                break;
            case 10:
            case 14: {
                switch (step) {
                    case 0:
                        // Step 0 scrolls the board until the focused card is in view, step 1 holds
                        // for 3 s, and step 2 advances.
                        if (!moveCard(focusedCard)) {
                            stopwatch.reset();
                            step++;
                            break labelMain;
                        }
                        break;
                    case 1: {
                        if (stopwatch.getElapsed() >= 3000L) {
                            step++;
                            break labelMain;
                        }
                        break;
                    }
                    case 2:
                        settings.advance();
                        break;
                }
                break;
            }
            case 11:
            case 15:
            case 27:
                // On a computer turn only the blink counter runs; the selection comes from
                // settings.
                if (settings.isHumanTurn()) {
                    switch (step) {
                        case 0:
                            if (pendingSelect) {
                                pendingSelect = false;
                                focusedCard = settings.activePlayer.cards.get(selectedIndex);
                                // The title names the card, taken from the CARD_NAMES range by
                                // focusedCard.index.
                                setTitle(Strings.texts[Strings.CARD_NAMES + focusedCard.index]);

                                // In command 27 the board does not scroll to the new card.
                                if (command != 27) {
                                    step = 1;
                                }
                            }
                            // FIRE confirms whatever card selectedIndex points at; step 2 matches
                            // no case, so nothing more happens until the command changes.
                            if (inputReceived) {
                                Settings.chosenPlayer.select(selectedIndex);
                                settings.confirm();
                                step = 2;
                            }
                            break;
                        case 1:
                            if (!moveCard(focusedCard)) {
                                step = 0;
                            }
                            break;
                    }
                }

                advanceTick();
                break;
            case 12:
            case 16:
            case 28:
                switch (step) {
                    case 0:
                        // A computer pick first scrolls the board to the card; a human pick is
                        // already in view.
                        if (!settings.isHumanTurn()) {
                            if (!moveCard(focusedCard)) {
                                stopwatch.reset();
                                step++;
                                break labelMain;
                            }
                            break;
                        }
                        stopwatch.reset();
                        step++;
                        break labelMain;
                    case 1: {
                        long elapsed = stopwatch.getElapsed();
                        // Timeline: under 1500 ms the card blinks; from 1500 to 3000 ms command 12
                        // highlights it and the others hold tickCounter at 3; past 3000 ms
                        // settings.advance().
                        if (elapsed < 1500L) {
                            advanceTick();
                            break labelMain;
                        }
                        if (elapsed > 3000L) {
                            settings.advance();
                            break labelMain;
                        }
                        if (command == 12) {
                            focusedCard.highlighted = true;
                            break labelMain;
                        }
                        // 3 % 3 == 0, so paint() keeps drawing the focused card without blinking.
                        tickCounter = 3;
                        break;
                    }
                }
                break;
            case 17:
            case 29:
            case 33: {
                // Command 33 shows its notice for 6 s; 17 and 29 need only the setup done in
                // enterPhase().
                if (command == 33) {
                    if (stopwatch.getElapsed() > 6000L) {
                        waiting = false;
                        settings.advance();
                    }
                } else {
                    settings.advance();
                }
                break;
            }
            case 18:
            case 34: {
                scrollMessage();

                // Until settings.done is set, only the message scrolls and the blink runs; no
                // typing is timed.
                if (settings.done) {
                    switch (step) {
                        case 0: {
                            long elapsed = stopwatch.getElapsed();

                            // Shows the icon's bottom half in the second half of each blink, once
                            // at least one digit is typed.
                            inputOffset = 
                                inputBuffer.length() <= 0 || tickCounter <= 3 ? 
                                    0 
                                    : MenuController.iconImage.getHeight() >> 1;
                            // The time is capped at the limit: a 20000 ms limit and 20040 ms
                            // elapsed records 20000.
                            if (inputReceived || elapsed >= Settings.timeLimit) {
                                if (elapsed > Settings.timeLimit) {
                                    elapsed = Settings.timeLimit;
                                }
                                prompt = Strings.texts[Strings.INPUT_SENT];
                                // An empty entry is submitted as -2000
                                submitAnswer(
                                    inputBuffer.length() <= 0 ? 
                                        -2000 : Integer.parseInt(inputBuffer.toString())
                                    , elapsed);
                                step = 1;
                            }
                            break;
                        }
                        // After sending, the icon stays on its bottom half.
                        case 1:
                            inputOffset = MenuController.iconImage.getHeight() >> 1;
                            break;
                    }
                }

                advanceTick();
                break;
            }
            case 19:
            case 35: {
                updateTimedStep(stopwatch.getElapsed(), 500L);
                // updateTimedStep() sets step 2 once the rows are shown and 500 ms or a key have
                // passed.
                if (step == 2) {
                    settings.advance();
                }
                advanceTick();
                break;
            }
            case 20:
            case 32:
            case 36: {
                long elapsed = stopwatch.getElapsed();
                // highlightIndex cycles 0 to 8 for the first 3 s, then stays -1 (plain scores)
                // until 5 s, when highlights are cleared and the match advances.
                if (elapsed >= 5000L) {
                    // Reads exactly three entries of Settings.players.
                    for (int i = 0; i < 3; i++) {
                        Settings.players[i].highlighted = false;
                    }
                    if (command == 32) {
                        waiting = false;
                    }
                    highlightIndex = -1;
                    settings.advance();
                } else {
                    // Post-increment again: the value 8 wraps to 0, so the cycle is 0 to 8, nine
                    // frames.
                    if (highlightIndex++ == 8) {
                        highlightIndex = 0;
                    }
                    if (elapsed >= 3000L) {
                        highlightIndex = -1;
                    }
                }
                break;
            }
            case 24: 
                if (settings.isHumanTurn()) {
                    choicePanel.update();
                    long elapsed = stopwatch.getElapsed();
                    if (inputReceived || elapsed >= Settings.timeLimit) {
                        // On timeout the option that is selected at that moment counts;
                        // enterPhase() pre-selected option 0.
                        settings.setResult(choicePanel.selectedIndex == 0);
                    }
                }
                break;
            case 25: {
                // Once settings.ready is set, nothing waits.
                if (settings.ready) {
                    settings.advance();
                    break;
                }
                long elapsed = stopwatch.getElapsed();
                if (settings.isHumanTurn()) {
                    // The human sees option 1 blink with the even and odd blink values for 3 s; a
                    // computer turn waits 6 s.
                    answerPanel.setSelected(tickCounter % 2 == 0 ? 1 : -1);
                    answerPanel.update();
                    advanceTick();
                    if (elapsed >= 3000L) {
                        settings.advance();
                    }
                } else if (elapsed >= 6000L) {
                    settings.advance();
                }
                break;
            }
            case 26:
                settings.advance();
                break;
            case 30:
                answerPanel.update();
                scrollMessage();
                // Step 0 without settings.done simply moves to step 1. With done set, it waits for
                // FIRE or the time limit before sending.
                switch (step) {
                    case 0:
                        if (settings.done) {
                            long elapsed = stopwatch.getElapsed();
                            if (inputReceived || elapsed >= Settings.timeLimit) {
                                if (elapsed > Settings.timeLimit) {
                                    elapsed = Settings.timeLimit;
                                }
                                if (inputReceived) {
                                    submitAnswer(answerPanel.selectedIndex, elapsed);
                                } else {
                                    // A timeout sends -2 with the full time limit, not the capped
                                    // elapsed time.
                                    submitAnswer(-2, Settings.timeLimit);
                                }
                                // Clears the selection so the sent choice is no longer shown as
                                // chosen.
                                answerPanel.setSelected(-1);
                            } else {
                                break;
                            }
                            step = 1;
                            break;
                        }
                        step++;
                        break;
                }
                advanceTick();
                break;
            case 31: {
                long elapsed = stopwatch.getElapsed();

                switch (step) {
                    case 0: {
                        animating = false;
                        answerPanel.update();
                        // From 2.5 s the panel alternates between question.answer and -1 with
                        // the blink cycle. At 5 s, step 1 restarts the stopwatch and shows the
                        // outcome text in the question box for 500 ms before advancing.
                        if (elapsed >= 2500L) {
                            answerPanel.setSelected(
                                tickCounter > 3 ? settings.question.answer : -1);
                        }

                        if (elapsed >= 5000L) {
                            step = 1;
                        }

                        if (step == 1) {
                            animating = true;
                            waiting = true;
                            stopwatch.reset();
                            // NO_ATTACK_TEXT is used unless something is pending and the compared
                            // player is settings.activePlayer. Otherwise the text depends on
                            // whether the chosen player is settings.activePlayer, its opponent, or
                            // neither, with the names filled in.
                            if (settings.pending == 0) {
                                wrapQuestion(Strings.texts[Strings.NO_ATTACK_TEXT]);
                            } else if (settings.attacker != null && settings.attacker == settings.activePlayer) {
                                String message;

                                if (settings.attacker == Settings.chosenPlayer) {
                                    message = 
                                        Strings.replace(Strings.texts[Strings.ATTACK_BY_PLAYER_TEXT], 
                                        "%attacked%", settings.activePlayer.opponent.name);
                                } else if (settings.attacker.opponent != Settings.chosenPlayer) {
                                    message = Strings.replace(
                                            Strings.replace(
                                                    Strings.texts[Strings.ATTACK_TEXT], "%attacker%", 
                                                    settings.activePlayer.name), "%attacked%", 
                                                    settings.activePlayer.opponent.name);
                                } else {
                                    message = 
                                        Strings.replace(
                                            Strings.texts[Strings.ATTACK_ON_PLAYER_TEXT], "%attacker%", 
                                            settings.activePlayer.name);
                                }
                                wrapQuestion(message);
                            } else {
                                wrapQuestion(Strings.texts[Strings.NO_ATTACK_TEXT]);
                            }
                        }
                        break;
                    }
                    case 1:
                        // The outcome text stays in view for 500 ms before the match advances.
                        if (elapsed >= 500L) {
                            settings.advance();
                        }
                        break;
                }                   
                advanceTick();
                break;
            }
            case 100: {
                long elapsed = stopwatch.getElapsed();
                switch (step) {
                    case 0:
                    case 1:
                        // Reveals rows every 1500 ms and then waits up to 1500 ms more, or for a
                        // key.
                        updateTimedStep(elapsed, 1500L);
                        if (step == 2) {
                            waiting = true;
                            break labelMain;
                        }
                        break;
                    case 2:
                        // When no text was wrapped, nothing waits for dismissal and the screen
                        // leaves at once; setState(6) then exits on the second following update().
                        if (inputReceived || questionLines == null) {
                            inputReceived = false;
                            waiting = false;
                            setState(6);
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Clears the command flow and settings before a fresh load; a resume skips this.
     */
    private void resetState() {
        step = 0;
        command = 0;
        animating = false;
        inputReceived = false;
        settings.reset();
    }

    /**
     * Paused frames return before any state logic, so stopwatch-based steps keep counting while
     * paused.
     */
    public final void update() {
        if (paused) {
            answerPanel.dirty = true;
            return;
        }
        
        labelMain:
        switch (state) {
            case 0: 
                try {
                    switch (phase) {
                        case 0:
                            // Three images are read in this order from MenuController.imageLoader,
                            // which is then closed; the null check means later restarts do not
                            // read again.
                            if (backgroundImage == null) {
                                backgroundImage = MenuController.imageLoader.readImage();
                                footerImage = MenuController.imageLoader.readImage();
                                GameCanvas.gameImage = MenuController.imageLoader.readImage();
                                panelHeight = GameCanvas.gameImage.getHeight();
                                MenuController.imageLoader.close();
                            }

                            display.redraw = true;
                            digitWidth = digitImage.getWidth() / 10;
                            // exitGame() sets the scroll back to 0, 0.
                            GameCanvas.setScroll(0, backgroundImage.getHeight());

                            // matchInProgress is set on entering state 1 and cleared only by command
                            // 100. A restart during an unfinished game therefore jumps to phase 3
                            // and resumes without resetState or a reload. After the standings, a
                            // restart loads a new game.
                            if (matchInProgress) {
                                phase = 3;
                                break labelMain;
                            }
                            resetState();
                            // Panel heights are cached once per load for centring in paint().
                            answerPanelHeight = answerPanel.getHeight();
                            choicePanelHeight = choicePanel.getHeight();
                            Settings.prepare();
                            settings.load((byte) 0, engine);
                            phase++;                        
                            break labelMain;
                        case 1:
                            engine.update();
                            animTick++;
                            // Loading is spread over frames: the second settings.load runs at tick
                            // 22 and loading ends at tick 43. paint draws animTick / 4 out
                            // of 10, so tick 43 gives 10.
                            if (animTick == 22) {
                                settings.load((byte) 1, engine);
                                phase++;
                                break labelMain;
                            }
                            break;
                        case 2:
                            // Phases 1 and 2 only pump the engine and count frames: 22 frames, the
                            // second load, then 21 more.
                            engine.update();
                            animTick++;
                            if (animTick == 43) {
                                phase++;
                                break labelMain;
                            }
                            break;
                        case 3:
                            // Runs for both a fresh load and a resume, just before play starts.
                            System.gc();
                            setState(1);
                            break;
                    }
                } catch (IOException e) {
                    // State -1 has no case in update() or paint(), so the screen stops changing.
                    setState(-1);
                }
                break;
            case 1:
                if (frameCounter++ == 5) {
                    frameCounter = 0;
                }
                // Settings are ticked before updateFrame() reads its flags on the same frame.
                settings.tick();
                updateFrame();
                break;
            case 6:
                // setState(6) sets phase 0, so the first frame only sets phase 1 and the loading
                // screen is painted once before exitGame() runs.
                if (phase == 1) {
                    exitGame();
                    break;
                }
                phase = 1;
                break;
        }
    }
    
    /**
     * Resets the canvas scroll and busy state before handing the display back to the main menu.
     */
    private void exitGame() {
        GameCanvas.setScroll(0, 0);
        display.redraw = false;
        display.setBusy(false);
        display.setScreen(MenuController.mainMenu);
    }
    
    /**
     * Digits are always accepted up to nine; other keys act only when something is typed. An empty
     * entry can therefore be sent only by the time limit, as -2000.
     */
    private void handleDigitKey(int key) {
        if (key >= '0' && key <= '9') {
            // Nine digits keep the value within int range: 999999999 < 2147483647. append(key -
            // '0') appends the digit's value, so '7' adds "7".
            if (inputBuffer.length() < 9) {
                inputBuffer.append(key - '0');
            }
        } else if (inputBuffer.length() > 0) {
            int action = display.translateKey(key);
            // Key -8 always deletes, whatever translateKey() maps it to.
            if (key == -8) {
                action = Canvas.LEFT;
            }
            switch (action) {
                case Canvas.LEFT: 
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    break;
                case Canvas.FIRE: 
                    inputReceived = true;
                    break;
            }
        }
    }
    
    /**
     * Looks for the closest card in the pressed direction within a cone: a candidate is skipped
     * when its offset across the direction is more than twice its offset along it. From (100,100)
     * going up, (130,80) stays (30 <= 40) and (150,80) is skipped (50 > 40). Returns -1 when
     * nothing qualifies.
     */
    private int findNearestCard(int direction) {
        int count = settings.activePlayer.cards.count;
        Card current = settings.activePlayer.cards.get(selectedIndex);
        // A start value no real squared distance on screen exceeds, so the first candidate found
        // is always taken.
        int bestDistance = 9999999;
        int bestIndex = -1;
        
        // The strict comparisons in each direction case exclude the current card. An unlisted
        // action filters nothing, so the current card wins at distance 0.
        for (int i = 0; i < count; i++) {
            Card candidate = settings.activePlayer.cards.get(i);

            switch (direction) {
                case Canvas.UP:
                    if (current.y <= candidate.y) {
                        continue;
                    }
                    if (Math.abs(current.x - candidate.x) > Math.abs(current.y - candidate.y) * 2) {
                        continue;
                    }
                    break;
                case Canvas.LEFT:
                    if (current.x <= candidate.x) {
                        continue;
                    }
                    
                    if (Math.abs(current.y - candidate.y) > Math.abs(current.x - candidate.x) * 2) {
                        continue;
                    }
                    break;
                case Canvas.RIGHT:
                    if (current.x >= candidate.x) {
                        continue;
                    }
                    
                    if (Math.abs(current.y - candidate.y) > Math.abs(current.x - candidate.x) * 2) {
                        continue;
                    }
                    break;
                case Canvas.DOWN:
                    if (current.y >= candidate.y) {
                        continue;
                    }
                    
                    if (Math.abs(current.x - candidate.x) > Math.abs(current.y - candidate.y) * 2) {
                        continue;
                    }
                    break;
            }
            
            // Squared distance avoids a square root and keeps the same order: (130,80) from
            // (100,100) gives 900 + 400 = 1300.
            int dy = current.y - candidate.y;
            int dx = current.x - candidate.x;
            int distance = dx * dx + dy * dy;
            if (bestDistance > distance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }
    
    /**
     * FIRE confirms; any other mapped key moves the selection only when a card lies in that
     * direction, and updateFrame() applies the move.
     */
    private void handleCursorKey(int key) {
        int action = display.translateKey(key);
        if (action == Canvas.FIRE) {
            inputReceived = true;
        } else {
            int nearest;
            if (action != 0 && (nearest = findNearestCard(action)) > -1) {
                selectedIndex = nearest;
                pendingSelect = true;
            }
        }
    }
    
    /**
     * The menu moves its selection before FIRE is flagged, so updateFrame() reads the selection
     * that includes this key.
     */
    private void handlePanelKey(Menu menu, int key, boolean pressed) {
        menu.handleKey(key, pressed);
        if (display.translateKey(key) == Canvas.FIRE) {
            inputReceived = true;
        }
    }
    
    /**
     * Acts only on presses. In state 1, the pound key toggles pause, and while paused any key
     * unpauses and is consumed.
     */
    public final void handleKey(int key, boolean pressed) {
        if (pressed) {
            if (state == 1 && (key == Canvas.KEY_POUND || paused)) {
                paused = !paused;
                return;
            }
            switch (state) {
                case 1:
                    switch (command) {
                        case 11:
                        case 15:
                        case 27:
                            if (step == 0) {
                                if (settings.isHumanTurn()) {
                                    handleCursorKey(key);
                                }
                            }
                            break;
                        case 18:
                        case 34:
                            if (settings.done) {
                                if (step == 0) {
                                    handleDigitKey(key);
                                }
                            }
                            break;
                        case 19:
                        case 35:
                            if (step == 1) {
                                inputReceived = true;
                            }
                            break;
                        case 24:
                            if (settings.isHumanTurn()) {
                                handlePanelKey(choicePanel, key, pressed);
                            }
                            break;
                        case 30:
                            if (settings.done) {
                                handlePanelKey(answerPanel, key, pressed);
                            }
                            break;
                        case 100:
                            if(step >= 1) {
                                inputReceived = true;                            
                            }
                            break;
                    }
                    break;
            }
            // Action keys and the star key leave the match from any command except the listed
            // ones, where these keys carry input. The check reads command whatever the state is.
            if (pressed && (GameCanvas.isActionKey(key) || key == Canvas.KEY_STAR)) {
                switch (command) {
                    case 0:
                    case 6:
                    case 18:
                    case 30:
                    case 34:
                    case 100:
                        break;
                    default:
                        setState(6);
                }
            }
        }
    }
    
    /**
     * Centre of the band under the header bar: background 40, header 30 and panelHeight 120 give
     * 40 + 30 + 45 = 115.
     */
    private int getPanelY() {
        return backgroundImage.getHeight() + headerBar.getHeight() + 
            (panelHeight - headerBar.getHeight() >> 1);
    }
    
    /**
     * Line height always comes from smallFont, even when another font draws. When centered is set,
     * y moves up by half the block: 3 lines of 12 px start 18 px higher.
     */
    private void drawWrappedLines(
            Graphics graphics, String[] lines, int x, int y, int anchor, boolean centered, TextFont font) {
        if (centered) {
            y -= lines.length * MenuController.smallFont.lineHeight() >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            font.draw(graphics, lines[i], x, y, anchor | Graphics.TOP);
            y += MenuController.smallFont.lineHeight();
        }
    }
    
    /**
     * Centres the string on x and y, and each character picks glyph char - '0', so only the digits
     * 0 to 9 belong in it. "42" with glyphs 8 wide centred at 120 starts at x 112.
     */
    public final void drawDigits(Graphics graphics, String digits, int x, int y) {
        int length = digits.length();
        int left = x - (length * digitWidth >> 1);
        int top = y - (digitImage.getHeight() >> 1);
        for (int i = 0; i < length; i++) {
            graphics.drawRegion(
                digitImage, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, 
                        digitImage.getHeight(), 0, 
                    left + i * digitWidth, top, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Height is the lines plus extraHeight plus one and a quarter lines of margin: 2 lines of 12
     * px with no extra give 24 + 12 + 3 = 39. The box spans from width/64 for width - width/32 (x
     * 3, 233 wide at 240). Returns the top so callers can place content inside.
     */
    private int drawQuestionBox(Graphics graphics, int extraHeight) {
        int boxHeight = questionLines.length * MenuController.smallFont.lineHeight() 
                + extraHeight + (MenuController.smallFont.lineHeight() + 
                (MenuController.smallFont.lineHeight() >> 2));
        
        int boxTop = (display.height >> 1) - (boxHeight >> 1);
        graphics.setColor(798289);
        graphics.fillRect(
            display.width >> 6, boxTop, display.width 
            - (display.width >> 5), boxHeight);
        graphics.setColor(16777215);
        graphics.drawRect(
            display.width >> 6, boxTop, display.width 
            - (display.width >> 5), boxHeight);
        
        // The text block moves down by five eighths of extraHeight to leave room for the content
        // placed above it.
        drawWrappedLines(
            graphics, questionLines, display.width >> 1, 
            (display.height >> 1) + (extraHeight >> 1) 
                + (extraHeight >> 3), Graphics.HCENTER, true, MenuController.smallFont);
        return boxTop;
    }
    
    /**
     * The country cell is centred half a line below the box top, inside the space reserved by
     * extraHeight.
     */
    private void drawQuestionPanel(Graphics graphics) {
        int boxTop = drawQuestionBox(graphics, cellImage.getHeight());
        drawCell(
            graphics, settings.activePlayer.country, (display.width >> 1) - (cellWidth >> 1), 
                boxTop + (MenuController.smallFont.lineHeight() >> 1));
    }
    
    /**
     * Both country cells sit a quarter of panelHeight below the background, one on each side of
     * the centred versus text with 1 px gaps.
     */
    private void drawAnswerHeader(Graphics graphics) {
        int top = backgroundImage.getHeight() 
                + (panelHeight >> 2) - (cellImage.getHeight() >> 1);
        int versusWidth = MenuController.smallFont.stringWidth(Strings.texts[Strings.VERSUS]);
        
        drawCell(
            graphics, 
            settings.activePlayer.country, 
            (display.width >> 1) - (versusWidth >> 1) - 1 - cellWidth, top);
        drawCell(
            graphics, 
            settings.activePlayer.opponent.country, (display.width >> 1) + (versusWidth >> 1) 
                + 1, top);
        MenuController.smallFont.draw(
            graphics, Strings.texts[Strings.VERSUS], display.width >> 1, 
                top + (cellImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // Scrolls the message bar back and forth when the text is taller than the 29 pixel window.
    private void scrollMessage() {
        int textHeight = messageLines.length * MenuController.smallFont.lineHeight();
        if (29 < textHeight) {
            // Moves 1 px, then waits one call, so the text crawls a pixel every two calls. It
            // pauses 5 calls at the bottom and 10 at the top; a 41 px text scrolls between 0 and
            // 12.
            if (scrollPause == 0) {
                scrollPos += scrollDir * 1;
                if (scrollPos >= textHeight - 29) {
                    scrollDir = -1;
                    scrollPause = 5;
                } else if (scrollPos <= 0) {
                    scrollDir = 1;
                    scrollPause = 10;
                } else {
                    scrollPause = 1;
                }
            } else {
                scrollPause--;
            }
        }
    }
    
    /**
     * The clip limits the text to the 29 px window under the background. The clip is then reset
     * from the saved width and height at origin 0, 0.
     */
    private void drawMessageBar(Graphics graphics, boolean withText) {
        graphics.drawImage(headerBar, 0, backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        
        if (withText) {
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, backgroundImage.getHeight() + 1, display.width
                    , 29);
            drawWrappedLines(
                graphics, messageLines, display.width >> 1, 
                    backgroundImage.getHeight() + 1 - scrollPos, Graphics.HCENTER, false, MenuController.smallFont);
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
    }
    
    /**
     * The HUD shows the seconds left, rounded up: a 30000 ms limit at 12500 ms elapsed gives
     * (17500 + 999) / 1000 = 18, and any time past the limit shows 0.
     */
    private void drawTimer(Graphics graphics, boolean visible) {
        if (visible) {
            graphics.drawImage(hudImage, display.width - hudImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            // Blinks once ten seconds have passed
            if (stopwatch.elapsed >= 10000L && tickCounter <= 3) {
                return;
            }
            drawDigits(graphics, Long.toString((Settings.timeLimit - Math.min(stopwatch.elapsed, Settings.timeLimit) + 999) / 1000), 
                    display.width - (hudImage.getWidth() >> 1), 
                    hudImage.getHeight() >> 1);
        }
    }

    /**
     * roundImage has two frames: frame 1 for rounds up to Settings.round, frame 0 for later ones,
     * so round 2 of 5 shows two frame 1 icons. Anchor 20 is TOP | LEFT.
     */
    private void drawRounds(Graphics graphics) {
        int iconWidth = roundImage.getWidth() >> 1;
        int x = display.width - Settings.roundCount * iconWidth - (iconWidth >> 2);
        for (int i = 0; i < Settings.roundCount; i++) {
            graphics.drawRegion(
                roundImage, iconWidth * (i > (Settings.round - 1) ? 0 : 1), 0, iconWidth, 
                    roundImage.getHeight(), 0, x, 
                display.height - (footerImage.getHeight() >> 1) 
                    - (footerImage.getHeight() >> 2) - (roundImage.getHeight() >> 1), 
                20);
            x += iconWidth;
        }
    }

    /**
     * Rows follow the list order, and index i tells each row its position.
     */
    private static void updateAvatars(AvatarList list, byte mode) {
        for (int i = 0; i < list.count; i++) {
            avatars[i].setData(list.get(i), mode, i);
        }
    }

    /**
     * Strings.direction 1 puts the label before the number; any other value puts it after.
     */
    private String getScoreText() {
        if (Strings.direction == 1) {
            return new StringBuffer()
                    .append(Strings.texts[Strings.POINTS_LABEL])
                    .append(Integer.toString(settings.question.answer))
                    .toString();
        }
        return new StringBuffer()
                .append(Integer.toString(settings.question.answer))
                .append(Strings.texts[Strings.POINTS_LABEL])
                .toString();
    }
    
    /**
     * The score line blinks with the second half of each tickCounter cycle, drawn just above the
     * list.
     */
    private void drawPlayers(Graphics graphics, int count) {
        drawPlayerList(graphics, count, MenuController.smallFont.lineHeight() >> 2);
        
        if (tickCounter > 3) {
            MenuController.smallFont.draw(
                graphics, 
                getScoreText(), 
                display.width >> 1, listTop - (MenuController.smallFont.lineHeight() >> 3), Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    /**
     * listTop centres all settings.stack.count rows, even when fewer are drawn, so rows do not
     * shift as they are revealed. Rows are the figure height plus 3 px apart.
     */
    private void drawPlayerList(Graphics graphics, int count, int offset) {
        listTop = backgroundImage.getHeight() 
                + offset + (panelHeight >> 1) 
                - (figureImage.getHeight() * settings.stack.count >> 1);
        int rowY = listTop;
        for (int i = 0; i < count; i++) {
            graphics.drawImage(
                figureImage, 
                (display.width >> 1) - (figureImage.getWidth() >> 1), rowY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(
                shadowImage, 
                (display.width >> 1) - (shadowImage.getWidth() >> 1), rowY, Graphics.TOP | Graphics.LEFT);           
            avatars[i].paintRow(graphics, rowY);
            rowY += figureImage.getHeight() + 3;
        }
    }

    /**
     * The countdown is hidden in step 1, after the answer is sent.
     */
    private void drawAnswerPanel(Graphics graphics, boolean withTimer) {
        if (withTimer) {
            drawTimer(graphics, step != 1);
        }
        int panelY = getPanelY();
        drawMessageBar(graphics, true);
        answerPanel.paint(graphics, 0, panelY - (answerPanelHeight >> 1));
    }

    public static void drawCell(Graphics graphics, int index, int x, int y) {
        graphics.drawRegion(
            cellImage, index * cellWidth, 0, cellWidth, cellImage.getHeight(), 0, 
            x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawBox(Graphics graphics, int index, int x, int y) {
        graphics.drawRegion(boxImage, index * boxWidth, 0, boxWidth, boxImage.getHeight(), 0,
            x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws as many frames as the score has digits, right to left from x. Each frame is
     * |highlightIndex - 3i| mod 9, not the digit itself: highlightIndex 2 and i = 1 give frame 1.
     */
    private void drawPlayerScore(Graphics graphics, ListItem player, int x, int y) {
        int length = Integer.toString(player.points).length();

        for (int i = 0; i < length; i++) {
            graphics.drawRegion(
                numberImage, 
                Math.abs(highlightIndex - i * 3) % 9 * numberWidth, 0, numberWidth,
                    numberImage.getHeight(), 0, x - (i + 1) * numberWidth, 
                y - (numberImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Footer cards run left to right in players order, each one cardImage wide, with the score
     * right-aligned 4 px inside.
     */
    private void drawScores(Graphics graphics) {
        int x = 0;
        int width = cardImage.getWidth();
        int length = players.length;
        int height = cardImage.getHeight();
        for (int i = 0; i < length; i++) {
            ListItem player = players[i];
            graphics.drawImage(cardImage, x, display.height - height, 0);
            drawCell(
                graphics, player.country, x + 1, 
                display.height - (height >> 1) - (cellImage.getHeight() >> 1));
            // Scores animate only for highlighted players while highlightIndex is 0 or more.
            if (highlightIndex > -1 && player.highlighted) {
                drawPlayerScore(graphics, player, x 
                    + width - 4, display.height 
                        - (height >> 1));
            } else {
                MenuController.smallFont.draw(
                    graphics, Integer.toString(player.points), x 
                        + width - 4, display.height 
                            - (height >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }
            x += width;
        }
    }
    
    /**
     * Mode 1 puts the owner's country cell under each card; mode 0 adds the card each player
     * holds.
     */
    private void drawCards(Graphics graphics, byte mode) {
        for (int i = 0; i < settings.activePlayer.cards.count; i++) {
            Card card = settings.activePlayer.cards.items[i];
            card.draw(graphics, originX + shiftX, originY);
            if (mode == 1) {
                drawCell(
                    graphics, card.owner.country, card.x 
                        - (cellWidth >> 1), originY + card.y 
                            + (markerImage.getHeight() >> 1) + 2);
            }
        }
        
        if (mode == 0) {
            for (int i = 0; i < 3; i++) {
                ListItem player = Settings.players[i];
                if (player.card != null) {
                    player.card.draw(
                        graphics, originX + shiftX, originY);
                }
            }
        }
    }
    
    /**
     * Draws unowned cards, highlighted cards and the focused card from the full Settings.cards
     * list.
     */
    private void drawIdleCards(Graphics graphics) {
        int length = Settings.cards.length;
        for (int i = 0; i < length; i++) {
            Card card = Settings.cards[i];
            if (card.owner == null 
                || card.highlighted || card == focusedCard) {
                card.draw(graphics, originX + shiftX, originY);
            }
        }
    }
    
    /**
     * Clears the whole screen to black before drawing the centred text.
     */
    private void drawTitle(Graphics graphics, String text) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, display.width, display.height);
        MenuController.titleFont.draw(graphics, text, display.width >> 1, display.height >> 1, Graphics.HCENTER);
    }
    
    /**
     * Commands that show the HUD timer narrow the space for the title.
     */
    private void drawTitleText(Graphics graphics) {
        int limit = display.width - 4;
        switch (command) {
            case 17:
            case 18:
            case 19:
            case 23:
            case 24:
            case 25:
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 35:
                limit -= hudImage.getWidth();
                break;
        }
        
        // Titles wider than the bar scroll sideways
        if (titleWidth > limit) {
            // An overflow of 20 px scrolls for 40 frames and holds at the end until scrollOffset
            // passes 60, then starts again from the left.
            int shift = Math.min(titleWidth - limit, scrollOffset >> 1);
            MenuController.smallFont.draw(
                graphics, 
                titleText, 3 - shift, backgroundImage.getHeight() >> 1, Graphics.VCENTER | Graphics.LEFT);
            if (scrollOffset++ > (titleWidth - limit) * 3) {
                scrollOffset = 0;
            }
        } else {
            MenuController.smallFont.draw(
                graphics, titleText, 
                textAlign == Graphics.LEFT ? 3 : display.width 
                    >> 1, backgroundImage.getHeight() >> 1, textAlign | Graphics.VCENTER);
        }
    }
    
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
            case 6:
                drawTitle(graphics, Strings.texts[Strings.LOADING]);

                // The progress bar shows only during loading phases 1 and 2; state 6 and the other
                // phases show just the loading text.
                if (state != 0 || phase <= 0 || phase >= 3) {
                    break;
                }
                MenuController.drawProgress(graphics, animTick / 4, 10);
                break;
            case 1:
                if (animating) {
                    drawIdleCards(graphics);
                }
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (titleText != null) {
                    drawTitleText(graphics);
                }

                switch (command) {
                    case 0:
                        drawTitle(graphics, Strings.texts[Strings.LOADING]);
                        break;
                    case 10:
                    case 14:
                        drawQuestionPanel(graphics);
                        break;
                    case 11:
                    case 15:
                    case 27: {
                        boolean humanTurn = settings.isHumanTurn();
                        // Command 27 shows the owners' country cells under the cards.
                        drawCards(graphics, command == 27 ? (byte) 1 : (byte) 0);

                        if (humanTurn && step == 0) {
                            focusedCard.drawFocused(
                                graphics, originX + shiftX, originY);
                        }
                        
                        if (command == 27) {
                            drawWrappedLines(
                                graphics, questionLines, display.width 
                                    >> 1, backgroundImage.getHeight() 
                                        + (display.height 
                                                - backgroundImage.getHeight() 
                                                - footerImage.getHeight()
                                            >> 2), Graphics.HCENTER, true, 
                                            MenuController.smallFont);
                            break;
                        }

                        if (!humanTurn) {
                            drawQuestionPanel(graphics);
                        }
                        break;
                    }
                    case 28:
                        drawCards(graphics, (byte) 1);
                        drawAnswerHeader(graphics);
                        // Fall through
                    case 12:
                    case 16:
                        switch (step) {
                            case 1:
                                // The focused card shows on every third tick value, or steadily
                                // while updateFrame() holds tickCounter at 3.
                                if (tickCounter % 3 == 0) {
                                    focusedCard.drawFocused(
                                        graphics, originX 
                                            + shiftX, originY);
                                }
                                break;
                            case 2:
                                if (command == 28) {
                                    focusedCard.draw(
                                        graphics, originX 
                                            + shiftX, originY);
                                }
                                break;
                        }
                        break;
                    case 17:
                    case 18:
                    case 34:
                        drawMessageBar(graphics, true);
                        if (settings.done) {
                            int panelY = getPanelY();
                            graphics.drawImage(
                                figureImage, 
                                (display.width >> 1) - (figureImage.getWidth() 
                                        >> 1), 
                                panelY - figureImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                            // Draws half of iconImage; inputOffset chooses which half.
                            graphics.drawRegion(
                                MenuController.iconImage, 0, inputOffset, 
                                    MenuController.iconImage.getWidth(), 
                                    MenuController.iconImage.getHeight() 
                                        >> 1, 0, 
                                (display.width 
                                        >> 1) 
                                    - (MenuController.iconImage.getWidth() 
                                            >> 1), 
                                panelY + 2, Graphics.TOP | Graphics.LEFT);

                            MenuController.smallFont.draw(
                                graphics, prompt, display.width >> 1, 
                                panelY + 2 + (MenuController.iconImage.getHeight() 
                                        >> 2), Graphics.HCENTER | Graphics.VCENTER);
                            drawDigits(
                                graphics, inputBuffer.toString(), 
                                    display.width >> 1, 
                                    panelY - (figureImage.getHeight() 
                                            >> 1));

                            switch (step) {
                                case 0:
                                    // Blinking input cursor
                                    if (tickCounter <= 3) {
                                        graphics.setColor(16777215);
                                        // The cursor sits just right of the typed digits, a
                                        // quarter glyph further out once any digit is typed.
                                        graphics.fillRect(
                                            (display.width 
                                                    >> 1) + (inputBuffer.length() 
                                                        * digitWidth >> 1) 
                                                + (inputBuffer.length() > 0 
                                                        ? digitWidth >> 2 
                                                        : 0), 
                                            panelY - (figureImage.getHeight() >> 1) 
                                                - (digitImage.getHeight() 
                                                        >> 1), 
                                            digitImage.getHeight() >> 2, 
                                            digitImage.getHeight());
                                    }
                                    drawTimer(graphics, true);
                                    break;
                                case 1:
                                    drawTimer(graphics, false);
                                    break;
                            }
                            break;
                        }
                        drawTimer(graphics, false);
                        break;
                    case 19:
                    case 20:
                    case 35:
                    case 36:
                        drawPlayers(graphics, rowsShown);
                        break;
                    case 24:
                        if (settings.isHumanTurn()) {
                            drawMessageBar(graphics, true);
                            choicePanel.paint(
                                graphics, 0, getPanelY() 
                                    - (choicePanelHeight 
                                        >> 1));
                        }
                        break;
                    case 25:
                        if (!settings.ready) {
                            if (!settings.isHumanTurn()) {
                                drawQuestionPanel(graphics);
                            } else {
                                drawMessageBar(graphics, true);
                                choicePanel.paint(
                                    graphics, 0, getPanelY() 
                                        - (choicePanelHeight 
                                            >> 1));
                            }
                        }
                        break;
                    case 29:
                    case 30:
                        drawAnswerPanel(graphics, true);
                        break;
                    case 31:
                        if (step == 0) {
                            drawAnswerPanel(graphics, false);
                            break;
                        }
                        break;
                    case 100:
                        switch (step) {
                            case 0:
                            case 1:
                                drawPlayerList(graphics, rowsShown, 0);
                                break;
                        }
                        break;
                }

                // Drawn after the command content, so the box covers it.
                if (waiting && questionLines != null) {
                    drawQuestionBox(graphics, 0);
                }

                // The footer, the chosen player's name and the scores show for every command but
                // 0.
                if (command != 0) {
                    graphics.drawImage(footerImage, 0, display.height, Graphics.BOTTOM | Graphics.LEFT);
                    
                    if (Settings.chosenPlayer != null) {
                        MenuController.smallFont.draw(
                            graphics, 
                            Settings.chosenPlayer.name, 
                            display.width / 6, display.height 
                                - (footerImage.getHeight() >> 1) + 1, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    drawScores(graphics);

                    // The round icons show only for commands 13 to 32.
                    if (command > 12 && command < 33) {
                        drawRounds(graphics);
                    }
                }
                break;
        }
    }
    
    /**
     * Takes the same lock as updateFrame(), so the new command's setup does not overlap a frame's
     * step.
     */
    public final void changePhase(int newCommand) {
        synchronized (this) {
            enterPhase(newCommand);
        }
    }

    public static void deliverAnswer(ListItem player) {
        // A negative value sends nothing; otherwise it must address one of the four items.
        if (player.value >= 0) {
            ((AnswerItem) answerPanel.getItem(player.value))
                    .receive(player);
        }
    }
    
    /**
     * Leaving the screen pauses it and returning resumes it, through the same flag that the pound
     * key toggles.
     */
    public final void setActive(boolean active) {
        paused = !active;
    }
    
    public final void restart() {
        // Starts state 0 again; whether the game resumes or reloads depends on matchInProgress.
        phase = 0;
        setState(0);
    }
}
