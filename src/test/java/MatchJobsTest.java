/*
 * Plays one match of one round, with a 6000 ms time limit, as the player Tester, by pressing keys
 * through Phone and reading the match screen and Settings. The tests share the running match, so
 * each one picks up where the one before it stopped, and the name-ascending method order keeps
 * them in sequence. playUntil answers every prompt it knows until a given command shows, so a test
 * can skip ahead without scripting each turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One match played from the main menu through the keys, a job a test, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchJobsTest {
    /**
     * The command that playUntil last acted on, or -1 for none. It keeps a prompt that stays on
     * screen across polls from being answered twice.
     */
    private static int acted = -1;

    /**
     * Runs once before all jobs. The name and the settings are set before FIRE starts the match,
     * so the match is built with them.
     */
    @BeforeClass
    public static void startMatch() {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 10000);
        MenuController.playerName = "Tester";
        Settings.roundCount = 1;
        Settings.timeLimit = 6000L;
        Phone.press(Phone.FIRE);
    }

    private static QuizBattleScreen screen() {
        return MenuController.matchScreen;
    }

    /**
     * Presses each decimal digit and then FIRE; 407 gives '4', '0', '7', FIRE.
     */
    private static void typeNumber(int number) {
        String digits = Integer.toString(number);
        for(int i = 0; i < digits.length(); i++) {
            Phone.press(digits.charAt(i));
        }
        Phone.press(Phone.FIRE);
    }

    // Plays on as the human player would, right and quick, until the command comes up.
    private static void playUntil(int command, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Returns only when the target command shows while state is 1. It fails once millis have
        // passed, so a stalled match cannot hang the run.
        while(Phone.command() != command || screen().state != 1) {
            assertTrue("command " + command + " not reached", System.currentTimeMillis() < end);
            int now = Phone.command();
            Settings settings = Phone.settings();
            int step = (Integer)Phone.field(screen(), "step");
            if(now != acted && screen().state == 1) {
                boolean act = false;
                // Commands 11, 15, 24 and 27 get FIRE only on the human turn. On a computer turn
                // nothing is pressed and acted is left as it was.
                if((now == 11 || now == 15 || now == 24 || now == 27) && settings.isHumanTurn()) {
                    Phone.press(Phone.FIRE);
                    act = true;
                } else if((now == 18 || now == 34) && settings.done && step == 0) {
                    typeNumber(settings.question.answer);
                    act = true;
                } else if(now == 30 && settings.done && step == 0) {
                    for(int i = 0; i < settings.question.answer; i++) {
                        Phone.press(Phone.DOWN);
                    }
                    Phone.press(Phone.FIRE);
                    act = true;
                }
                if(act) {
                    acted = now;
                }
            }
            // A command outside the handled set clears acted, so a handled command that comes back
            // in a later turn is acted on anew.
            if(now != acted && now != 11 && now != 15 && now != 18 && now != 24 && now != 27 && now != 30 && now != 34) {
                acted = -1;
            }
            try {
                Thread.sleep(20);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // acted is static, so it is cleared here; otherwise the next call could skip its first
        // prompt.
        acted = -1;
    }

    @Test
    public void job07StartLoadsTheBoardAndQuestionsThenPlays() {
        assertSame(screen(), Phone.screen());
        Phone.waitFor(() -> screen().state == 1 && Phone.command() >= 1, 15000);
        assertEquals(9, Settings.cards.length);
        assertEquals(310, MenuController.boardWidth);
        assertEquals(112, MenuController.boardHeight);
        assertSame(Settings.chosenPlayer, Settings.players[0]);
        assertEquals("Tester", Settings.chosenPlayer.name);
        assertNotSame(Settings.players[1].country, Settings.players[2].country);
    }

    @Test
    public void job08PickMovesTheCursorAndTakesTheField() {
        Phone.waitForCommand(11, 10000);
        assertTrue(Phone.settings().isHumanTurn());
        Object first = Phone.field(screen(), "focusedCard");
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.field(screen(), "focusedCard") != first, 2000);
        Card picked = (Card)Phone.field(screen(), "focusedCard");
        // FIRE waits until step is back at 0. After command 12, the focused field and the chosen
        // player's card point to each other.
        Phone.waitFor(() -> (Integer)Phone.field(screen(), "step") == 0, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForCommand(12, 2000);
        assertSame(Settings.chosenPlayer, picked.owner);
        assertSame(picked, Settings.chosenPlayer.card);
    }

    @Test
    public void job09ComputerPlayersPickByThemselves() {
        Phone.waitForCommand(17, 60000);
        for(int i = 1; i < 3; i++) {
            assertNotNull(Settings.players[i].card);
            assertSame(Settings.players[i], Settings.players[i].card.owner);
        }
    }

    @Test
    public void job10NumberQuestionTypesDeletesSendsAndRanks() {
        Phone.waitForCommand(18, 5000);
        // The key code -8 deletes the last digit, as the assertion checks: 4, 0, 9 and then -8
        // leave 40.
        Phone.press('4', '0', '9', -8);
        assertEquals("40", Phone.field(screen(), "inputBuffer").toString());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Settings.chosenPlayer.value == 40, 2000);
        Phone.waitForCommand(19, 10000);
        Settings settings = Phone.settings();
        assertEquals(3, settings.stack.count);
        int right = settings.question.answer;
        // The three entries must be ranked by distance from the answer, with ties allowed. With
        // answer 50 and values 48, 40, 70, the distances 2, 10, 20 pass.
        for(int i = 1; i < 3; i++) {
            assertTrue(Math.abs(settings.stack.get(i - 1).value - right) <= Math.abs(settings.stack.get(i).value - right));
        }
        ListItem winner = settings.stack.get(0);
        Phone.waitForCommand(20, 10000);
        assertEquals(100, winner.points);
        assertTrue(winner.highlighted);
    }

    @Test
    public void job11NoEntryByTheTimeLimitIsNoAnswer() {
        // playUntil returns as soon as command 18 shows, so nothing is typed and the time limit
        // runs out. The chosen player then holds -2000 and ranks last of three.
        playUntil(18, 60000);
        Phone.waitForCommand(19, 10000);
        assertEquals(-2000, Settings.chosenPlayer.value);
        assertSame(Settings.chosenPlayer, Phone.settings().stack.get(2));
    }

    @Test
    public void job12PauseStopsTheMatchAndAnyKeyResumes() {
        // '#' pauses the match: for 1.5 s neither the command nor the stack count may change. A
        // key such as '5' resumes it.
        Phone.press('#');
        assertTrue(QuizBattleScreen.paused);
        int command = Phone.command();
        int shown = Phone.settings().stack.count;
        try {
            Thread.sleep(1500);
        } catch(InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(command, Phone.command());
        assertEquals(shown, Phone.settings().stack.count);
        Phone.press('5');
        assertFalse(QuizBattleScreen.paused);
        // Hiding the canvas, as a call does, pauses the match too.
        MenuController.canvas.hideNotify();
        assertTrue(QuizBattleScreen.paused);
        Phone.press('5');
        assertFalse(QuizBattleScreen.paused);
    }

    @Test
    public void job13LeaveAndContinueWhereItWasLeft() {
        // The match is left with '*' at command 14 and stays in progress. FIRE on the main menu
        // then opens the mode menu, and its first item returns to the same screen, still at
        // command 14.
        playUntil(14, 60000);
        Phone.press('*');
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 5000);
        assertTrue(screen().matchInProgress);
        Phone.press(Phone.FIRE);
        assertSame(MenuController.modeMenu, Phone.screen());
        MenuController.modeMenu.setSelected(0);
        Phone.press(Phone.FIRE);
        assertSame(screen(), Phone.screen());
        Phone.waitFor(() -> screen().state == 1, 5000);
        assertEquals(14, Phone.command());
    }

    @Test
    public void job14AttackOrPassIsChosenOnTheHumanTurn() {
        playUntil(24, 300000);
        Settings settings = Phone.settings();
        // playUntil stops at 24 whoever's turn it is. On a computer turn, ready must be false at
        // 25, and play goes on to the human's 24.
        if(!settings.isHumanTurn()) {
            Phone.waitForCommand(25, 2000);
            assertFalse(settings.ready);
            playUntil(24, 60000);
        }
        assertTrue(settings.isHumanTurn());
        Phone.press(Phone.FIRE);
        Phone.waitForCommand(27, 5000);
        assertEquals(2, settings.activePlayer.cards.count);
    }

    @Test
    public void job15DuelTakesTheFieldWhenOnlyTheAttackerIsRight() {
        Settings settings = Phone.settings();
        // RIGHT focuses the second card, which belongs to the opponent, and FIRE on it leads to
        // command 28.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.field(screen(), "focusedCard") == settings.activePlayer.cards.get(1), 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForCommand(28, 2000);
        ListItem opponent = settings.activePlayer.opponent;
        int field = settings.activePlayer.focus.index;
        assertSame(settings.activePlayer.cards.get(1).owner, opponent);
        // playUntil types the right answer. If the opponent is right too, play goes on to 33;
        // otherwise, by 32, the field belongs to the chosen player as attacker.
        playUntil(31, 30000);
        assertEquals(settings.question.answer, Settings.chosenPlayer.value);
        if(opponent.value == settings.question.answer) {
            playUntil(33, 20000);
        } else {
            assertSame(Settings.chosenPlayer, settings.attacker);
            Phone.waitForCommand(32, 10000);
            assertSame(Settings.chosenPlayer, Settings.cards[field].owner);
        }
    }

    @Test
    public void job16StandingsRankByPointsAndReturnToTheMenu() {
        // Standings come out highest points first, and the first entry's count equals its points.
        playUntil(100, 300000);
        AvatarList standings = Phone.settings().stack;
        assertEquals(3, standings.count);
        assertTrue(standings.get(0).points >= standings.get(1).points);
        assertTrue(standings.get(1).points >= standings.get(2).points);
        assertEquals(standings.get(0).points, standings.get(0).count);
        Phone.waitFor(() -> (Integer)Phone.field(screen(), "step") == 2, 15000);
        // With a standings text the screen waits for a key.
        if(Phone.field(screen(), "questionLines") != null) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 5000);
        assertFalse(screen().matchInProgress);
    }

    @Test
    public void job17ModeMenuStartsANewMatchOrGoesBack() {
        // Here FIRE leads straight to command 10. After '*', FIRE and SOFT_LEFT end on the main
        // menu again.
        Phone.press(Phone.FIRE);
        Phone.waitForCommand(10, 15000);
        Phone.press('*');
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 5000);
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertSame(MenuController.mainMenu, Phone.screen());
        // The mode menu's second item starts over: state goes back to 0 and every player's points
        // are 0.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertSame(screen(), Phone.screen());
        Phone.waitFor(() -> screen().state == 0, 2000);
        Phone.waitForCommand(10, 15000);
        for(int i = 0; i < 3; i++) {
            assertEquals(0, Settings.players[i].points);
        }
    }
}
