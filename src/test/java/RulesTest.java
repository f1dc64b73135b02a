/*
 * Tests the match rules directly on the Settings object held by the running game's match screen.
 * Before each test the emulator is started once and the main menu is awaited. Settings are then
 * reset and prepared, two loads run through an Engine, and players 0 to 2 are bound. Most tests
 * set owners, ranks, points and answers by hand, call one rule method and check the order, owner
 * and command it leaves. One test instead drives the real screen with key presses. Settings keeps
 * much of its state in static fields, which all tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the match rests on, on the loaded game's own Settings.
 */
public class RulesTest {
    private Settings settings;
    private ListItem human;
    private ListItem first;
    private ListItem second;

    @Before
    public void newMatch() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 10000);
        MenuController.playerName = "Tester";
        settings = Phone.settings();
        settings.reset();
        Settings.prepare();
        Engine engine = new Engine();
        settings.load((byte)0, engine);
        settings.load((byte)1, engine);
        // Ten engine updates give the loads frames to run in; the question-count test relies on
        // the lists being filled by then.
        for(int i = 0; i < 10; i++) {
            engine.update();
        }
        human = Settings.players[0];
        first = Settings.players[1];
        second = Settings.players[2];
    }

    /**
     * Sets the owner of each listed index of Settings.cards to the player; other cards keep their
     * owners.
     */
    private void own(ListItem player, int... fields) {
        for(int field : fields) {
            Settings.cards[field].owner = player;
        }
    }

    @Test
    public void numberAnswersRankByDistanceThenTimeAndNoAnswerLast() {
        // The right answer is 100. second and first are both 10 away, so second's 3000 ms beats
        // first's 4000 ms. human's -2000 at 6000 ms must rank last.
        settings.question = new Score("?", 100);
        human.answer(-2000, 6000);
        first.answer(110, 4000);
        second.answer(90, 3000);
        AvatarList list = new AvatarList();
        list.add(human);
        list.add(first);
        list.add(second);
        settings.rank(list, false);
        assertSame(second, list.get(0));
        assertSame(first, list.get(1));
        assertSame(human, list.get(2));

        human.points = 300;
        first.points = 500;
        second.points = 100;
        // With the flag true, the order follows points instead: 500, 300, 100.
        settings.rank(list, true);
        assertSame(first, list.get(0));
        assertSame(human, list.get(1));
        assertSame(second, list.get(2));
    }

    @Test
    public void duelIsWonOnlyByTheOneWhoAloneIsRight() {
        settings.activePlayer = human;
        human.opponent = first;
        settings.question = new MultipleChoice("?", new String[] { "a", "b", "c", "d" }, 2);
        // The right choice is 2, and the four pairs cover only human right, only first right, both
        // wrong and both right. The last two leave no attacker and pending 0.
        int[][] answers = { { 2, 1 }, { 0, 2 }, { 1, 3 }, { 2, 2 } };
        ListItem[] winners = { human, first, null, null };
        for(int i = 0; i < answers.length; i++) {
            human.answer(answers[i][0], 1000);
            first.answer(answers[i][1], 1000);
            settings.judgeDuel();
            assertSame(winners[i], settings.attacker);
            assertEquals(winners[i] == null ? 0 : 1, settings.pending);
        }
        // After the last case, where both were right, the private flag even must be set.
        assertTrue((Boolean)Phone.field(settings, "even"));
    }

    @Test
    public void transferMovesTheFieldAndPointsAndPutsAPlayerWithoutFieldsOut() {
        own(human, 0);
        own(first, 1, 2);
        Settings.round = 2;
        first.points = 150;
        human.focus = new Card(1, 0, 0);
        // human takes card 1, which first owned. Ownership and all 150 of first's points move to
        // human; first still holds card 2, so its rank stays 0.
        settings.transfer(human, first);
        assertSame(human, Settings.cards[1].owner);
        assertEquals(150, human.points);
        assertEquals(0, first.points);
        assertEquals(0, first.rank);

        human.focus = new Card(2, 0, 0);
        // Taking card 2, first's last card, puts first out with rank -1.
        settings.transfer(human, first);
        assertEquals(-1, first.rank);
        assertEquals(2, first.bonus);
    }

    @Test
    public void duelWithOneOpponentLeftStakesTwoOfItsFields() {
        own(human, 0);
        own(first, 1, 2);
        // With second out, first is the only opponent, so both staked cards must be first's and
        // must differ.
        second.rank = -1;
        settings.activePlayer = human;
        settings.startDuel();
        assertEquals(2, human.cards.count);
        assertSame(first, human.cards.get(0).owner);
        assertSame(first, human.cards.get(1).owner);
        assertNotSame(human.cards.get(0).index, human.cards.get(1).index);
        assertEquals(26, Phone.command());
    }

    @Test
    public void turnsSkipPlayersWhoAreOutAndTheMatchEndsAfterTheLastRound() {
        second.rank = -1;
        own(human, 0);
        own(first, 1);
        // With two rounds and two active players, turns go first, human (round 2), first. The
        // fourth call ends the match with all three players on the stack.
        Settings.roundCount = 2;
        settings.activePlayer = human;
        settings.nextTurn();
        assertSame(first, settings.activePlayer);
        assertEquals(24, Phone.command());
        settings.nextTurn();
        assertSame(human, settings.activePlayer);
        assertEquals(2, Settings.round);
        settings.nextTurn();
        settings.nextTurn();
        assertEquals(100, Phone.command());
        assertEquals(3, settings.stack.count);
        // Puts the static round count back to 3 for later tests; this is skipped if an assertion
        // above fails.
        Settings.roundCount = 3;
    }

    @Test
    public void theMatchEndsWhenFewerThanTwoPlayersAreLeft() {
        first.rank = -1;
        second.rank = -1;
        human.points = 200;
        // Only human is left, so nextTurn ends the match at once. The stack holds human first, and
        // its count carries the 200 points.
        settings.nextTurn();
        assertEquals(100, Phone.command());
        assertSame(human, settings.stack.get(0));
        assertEquals(200, human.count);
    }

    @Test
    public void aPlayerWhoIsOutSeesTheOutTextAtTheStandingsUntilAKey() {
        // Starts a match from the main menu through the real screen and waits up to 15 s for
        // command 10. Then it puts out the chosen player and player 1.
        Phone.press(Phone.FIRE);
        Phone.waitForCommand(10, 15000);
        Settings.chosenPlayer.rank = -1;
        Settings.players[1].rank = -1;
        Phone.settings().nextTurn();
        QuizBattleScreen screen = MenuController.matchScreen;
        Phone.waitFor(() -> Phone.command() == 100 && (Integer)Phone.field(screen, "step") == 2, 2000);
        assertTrue((Boolean)Phone.field(screen, "waiting"));
        String[] lines = (String[])Phone.field(screen, "questionLines");
        // Only the first line of the split question text is compared, as a prefix of the whole out
        // text.
        assertTrue(Strings.texts[Strings.OUT_TEXT].startsWith(lines[0]));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == MenuController.mainMenu, 5000);
    }

    @Test
    public void questionsAreLoadedOverFramesInTheTextsLanguage() {
        java.util.Vector numbers = (java.util.Vector)Phone.field(settings, "numbers");
        java.util.Vector choices = (java.util.Vector)Phone.field(settings, "choices");
        assertEquals(14, numbers.size());
        assertEquals(12, choices.size());
        Score number = (Score)numbers.elementAt(0);
        assertFalse(number instanceof MultipleChoice);
        assertTrue(number.answer > 0);
        MultipleChoice choice = (MultipleChoice)choices.elementAt(0);
        assertEquals(4, choice.answers.length);
        assertTrue(choice.answer >= 0 && choice.answer < 4);
    }

    @Test
    public void computerPlayersAreRightOnlyPartOfTheTime() throws Exception {
        settings.question = new MultipleChoice("?", new String[] { "a", "b", "c", "d" }, 1);
        java.lang.reflect.Method guess = Settings.class.getDeclaredMethod("guess");
        guess.setAccessible(true);
        int right = 0;
        // Between 61 and 179 of the 200 guesses must hit choice 1, so a guesser that is always
        // right or never right fails.
        for(int i = 0; i < 200; i++) {
            int answer = (Integer)guess.invoke(settings);
            assertTrue(answer >= 0 && answer < 4);
            if(answer == 1) {
                right++;
            }
        }
        assertTrue(right > 60 && right < 180);
    }

    @Test
    public void stopwatchLeavesOutTheTimeNothingReadsIt() throws Exception {
        Format stopwatch = new Format();
        stopwatch.reset();
        Thread.sleep(600);
        // 600 ms of real sleep must show as at most 200 on the stopwatch. 4350 ms is shown with
        // one decimal as 4.3, not rounded up to 4.4.
        assertTrue(stopwatch.getElapsed() <= 200);
        assertEquals("4.3", Format.formatTime(4350));
    }

    @Test
    public void textsLoadPerLanguageWithTheirDirection() throws Exception {
        Strings.load(0);
        assertEquals(-1, Strings.direction);
        assertEquals(0, Strings.languageId);
        // Loading language 0 then 1 switches the static direction from -1 to 1.
        Strings.load(1);
        assertEquals(1, Strings.direction);
        assertEquals("", Strings.texts[Strings.EMPTY_LABEL]);
        assertTrue(Strings.texts[Strings.INFO_TEXT].indexOf('\n') > 0);
        // Checks that replace swaps every occurrence of the token, not only the first.
        assertEquals("1 of 1", Strings.replace("%a% of %a%", "%a%", "1"));
    }
}
