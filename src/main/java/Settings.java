import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The match: the players, the board and the questions; it plays the two computer players and
 * moves the screen from phase to phase with changePhase.
 *
 * Each player in turn picks a free field (10-12). While free fields remain, a number question for
 * all (17-20): the closest answer, then the quickest, wins round x 100 points and picks a field
 * (14-16). Then roundCount rounds in which each player in turn attacks or passes (24-25). An attack
 * is a duel against one opponent (26-28) on a question with four answers (29-32): if the attacker
 * alone is right, it takes the opponent's field and up to round x 100 of its points; if the
 * opponent alone is right, the attack fails; both right goes to a deciding number question
 * (33-36); both wrong changes nothing. A player left without a field is out. The standings (100)
 * follow the last round, or end the match when fewer than two players are left.
 */
public final class Settings {
    private static final String STORE = "settings";

    public static ListItem[] players = new ListItem[3];
    public static ListItem chosenPlayer = null;
    public static Card[] cards = new Card[0];
    public static int round = 1;
    public static int roundCount = 3;
    // The time to answer, in ms.
    public static long timeLimit = 15000L;
    public static int language = 1;

    // The player whose turn it is.
    public ListItem activePlayer = null;
    public Score question = null;
    public AvatarList stack = new AvatarList();
    // The chosenPlayer answers the current question.
    public boolean done = false;
    // The attack-or-pass choice is made.
    public boolean ready = false;
    // The winner of the duel, or null; pending is 1 when it won something.
    public ListItem attacker = null;
    public int pending = 0;

    private QuizBattleScreen screen;
    private int phase = 0;
    private int turn = 0;
    private int questionNumber = 0;
    private boolean confirmed = false;
    private boolean decided = false;
    private boolean attack = false;
    private boolean even = false;
    private CardDeck free = new CardDeck();
    private CardDeck duel = new CardDeck();
    private Vector numbers = new Vector();
    private Vector choices = new Vector();
    private int numbersUsed = 0;
    private int choicesUsed = 0;
    // Who answers the current question, and when each computer player acts (ms into the phase).
    private boolean[] answering = new boolean[3];
    private long[] due = new long[3];
    private Format clock = new Format();

    public Settings(QuizBattleScreen pScreen) {
        screen = pScreen;
    }

    public static int loadLanguage() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if(store.getNumRecords() > 0) {
                    return store.getRecord(1)[0];
                }
            } finally {
                store.closeRecordStore();
            }
        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
        return language;
    }

    public static void saveLanguage() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = { (byte)language };
            if(store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 1);
            } else {
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // A new match: the player of this phone and two computer players from other countries.
    public static void prepare() {
        int countries = MenuController.countryNames.length;
        chosenPlayer = new ListItem(MenuController.playerName, MenuController.selectedCountry);
        players[0] = chosenPlayer;
        for(int i = 1; i < 3; i++) {
            int country;
            do {
                country = Engine.random.nextInt(countries);
            } while(country == MenuController.selectedCountry || (i == 2 && country == players[1].country));
            players[i] = new ListItem(MenuController.countryNames[country], country);
        }
    }

    public final void reset() {
        phase = 0;
        round = 1;
        turn = 0;
        questionNumber = 0;
        activePlayer = null;
    }

    // Part 0: the board and the number questions; part 1: the questions with four answers.
    public final void load(byte pPart, Engine pEngine) throws IOException {
        if(pPart == 0) {
            loadBoard();
            pEngine.open("/numbers" + Strings.languageId + ".txt", numbers);
            numbersUsed = 0;
        } else {
            pEngine.open("/choices" + Strings.languageId + ".txt", choices);
            choicesUsed = 0;
        }
    }

    // The file /board: width and height (shorts), a count byte, then x and y (shorts) of each field.
    private static void loadBoard() throws IOException {
        DataInputStream stream = new DataInputStream(Settings.class.getResourceAsStream("/board"));
        MenuController.boardWidth = stream.readShort();
        MenuController.boardHeight = stream.readShort();
        cards = new Card[stream.readByte()];
        for(int i = 0; i < cards.length; i++) {
            cards[i] = new Card(i, stream.readShort(), stream.readShort());
        }
        stream.close();
        Card.cardWidth = QuizBattleScreen.markerImage.getWidth();
    }

    public final boolean isHumanTurn() {
        return activePlayer == Settings.chosenPlayer;
    }

    public final int getQuestionNumber() {
        return questionNumber;
    }

    // The human picked activePlayer.focus.
    public final void confirm() {
        confirmed = true;
    }

    // A player answered; the ranking waits for all who answer.
    public final void select(ListItem pPlayer) {
        stack.add(pPlayer);
        answering[indexOf(pPlayer)] = false;
    }

    // The human's choice: true attacks, false passes.
    public final void setResult(boolean pFirst) {
        attack = pFirst;
        decided = true;
    }

    private void go(int pPhase) {
        phase = pPhase;
        clock.reset();
        screen.changePhase(pPhase);
    }

    private static int indexOf(ListItem pPlayer) {
        for(int i = 0; i < 3; i++) {
            if(players[i] == pPlayer) {
                return i;
            }
        }
        return -1;
    }

    // Every frame of play, before the screen's own update.
    public final void tick() {
        long time = clock.getElapsed();
        switch(phase) {
        case 0:
            go(1);
            break;
        case 11:
        case 15:
        case 27:
            if(!isHumanTurn() && time >= due[0]) {
                activePlayer.select(Engine.random.nextInt(activePlayer.cards.count));
                confirmed = true;
            }
            if(confirmed) {
                confirmed = false;
                if(phase == 27) {
                    activePlayer.opponent = activePlayer.focus.owner;
                } else {
                    take(activePlayer, activePlayer.focus);
                }
                go(phase + 1);
            }
            break;
        case 18:
        case 30:
        case 34:
            for(int i = 0; i < 3; i++) {
                if(answering[i] && players[i] != chosenPlayer && time >= due[i]) {
                    players[i].answer(guess(), due[i]);
                    select(players[i]);
                }
            }
            if(!answering[0] && !answering[1] && !answering[2]) {
                finishAnswers();
            }
            break;
        case 24:
            if(!isHumanTurn()) {
                due[0] = 1000 + Engine.random.nextInt(2000);
                go(25);
            } else if(decided) {
                ready = true;
                go(25);
            }
            break;
        case 25:
            if(!ready && time >= due[0]) {
                decide();
            }
            break;
        }
    }

    // When a phase's own time is over.
    public final void advance() {
        switch(phase) {
        case 1:
            turn = 0;
            activePlayer = players[0];
            startPick(10);
            break;
        case 10:
        case 14:
        case 26:
            confirmed = false;
            due[0] = 1000 + Engine.random.nextInt(1500);
            go(phase + 1);
            break;
        case 12:
            if(++turn < 3) {
                activePlayer = players[turn];
                startPick(10);
            } else {
                nextQuestion();
            }
            break;
        case 16:
            nextQuestion();
            break;
        case 17:
        case 29:
        case 33:
            startAnswers(phase + 1);
            break;
        case 19:
            stack.get(0).points += round * 100;
            stack.get(0).highlighted = true;
            go(20);
            break;
        case 20:
            activePlayer = stack.get(0);
            startPick(14);
            break;
        case 25:
            if(!ready) {
                decide();
            }
            if(attack) {
                startDuel();
            } else {
                nextTurn();
            }
            break;
        case 28:
            choicesUsed = draw(choices, choicesUsed);
            question = (Score)choices.elementAt(choicesUsed - 1);
            startQuestion(29, activePlayer, activePlayer.opponent);
            break;
        case 31:
            if(attacker == activePlayer) {
                transfer(activePlayer, activePlayer.opponent);
            }
            go(32);
            break;
        case 32:
            if(even) {
                nextNumber();
                startQuestion(33, activePlayer, activePlayer.opponent);
            } else {
                nextTurn();
            }
            break;
        case 35:
            attacker = stack.get(0);
            pending = 1;
            if(attacker == activePlayer) {
                transfer(activePlayer, activePlayer.opponent);
            }
            go(36);
            break;
        case 36:
            nextTurn();
            break;
        }
    }

    private void startPick(int pPhase) {
        free.clear();
        for(int i = 0; i < cards.length; i++) {
            if(cards[i].owner == null) {
                free.add(cards[i]);
            }
        }
        activePlayer.cards = free;
        go(pPhase);
    }

    private static void take(ListItem pPlayer, Card pCard) {
        pCard.owner = pPlayer;
        pCard.highlighted = true;
        pPlayer.card = pCard;
    }

    // A number question for all while free fields remain, else the first round of attacks.
    private void nextQuestion() {
        for(int i = 0; i < cards.length; i++) {
            if(cards[i].owner == null) {
                nextNumber();
                startQuestion(17, null, null);
                return;
            }
        }
        turn = 0;
        activePlayer = players[0];
        startChoice();
    }

    private void nextNumber() {
        numbersUsed = draw(numbers, numbersUsed);
        question = (Score)numbers.elementAt(numbersUsed - 1);
    }

    // Moves a random one of the questions not yet asked to position pUsed; returns the new count
    // of asked questions. Once all were asked they are asked again.
    private int draw(Vector pQuestions, int pUsed) {
        if(pUsed >= pQuestions.size()) {
            pUsed = 0;
        }
        int pick = pUsed + Engine.random.nextInt(pQuestions.size() - pUsed);
        Object picked = pQuestions.elementAt(pick);
        pQuestions.setElementAt(pQuestions.elementAt(pUsed), pick);
        pQuestions.setElementAt(picked, pUsed);
        questionNumber++;
        return pUsed + 1;
    }

    // pFirst null: all players answer.
    private void startQuestion(int pPhase, ListItem pFirst, ListItem pSecond) {
        stack.clear();
        for(int i = 0; i < 3; i++) {
            answering[i] = pFirst == null || players[i] == pFirst || players[i] == pSecond;
        }
        done = answering[0];
        go(pPhase);
    }

    // Called after startQuestion: each computer player that answers gets its time.
    private void startAnswers(int pPhase) {
        for(int i = 0; i < 3; i++) {
            players[i].value = -1;
            due[i] = 1500 + Engine.random.nextInt(4000);
        }
        go(pPhase);
    }

    // A computer player's answer: right part of the time.
    private int guess() {
        int right = question.answer;
        if(question instanceof MultipleChoice) {
            return Engine.random.nextInt(5) < 3 ? right : (right + 1 + Engine.random.nextInt(3)) % 4;
        }
        int spread = right / 10 + 2;
        return Math.max(0, right - spread + Engine.random.nextInt(2 * spread + 1));
    }

    private void finishAnswers() {
        if(phase == 30) {
            judgeDuel();
            go(31);
            QuizBattleScreen.deliverAnswer(activePlayer);
            QuizBattleScreen.deliverAnswer(activePlayer.opponent);
            return;
        }
        rank(stack, false);
        go(phase + 1);
    }

    // The winner of the duel's question: the only one who is right, else none.
    final void judgeDuel() {
        boolean attackerRight = activePlayer.value == question.answer;
        boolean opponentRight = activePlayer.opponent.value == question.answer;
        even = attackerRight && opponentRight;
        attacker = (attackerRight == opponentRight) ? null : (attackerRight ? activePlayer : activePlayer.opponent);
        pending = (attacker == null) ? 0 : 1;
    }

    // Sorts by points (pByPoints), or by the distance of the answer, then its time.
    final void rank(AvatarList pList, boolean pByPoints) {
        for(int last = pList.count - 1; last > 0; last--) {
            for(int i = 0; i < last; i++) {
                ListItem a = pList.get(i);
                ListItem b = pList.get(i + 1);
                boolean swap = pByPoints ? b.points > a.points
                        : distance(b) < distance(a) || (distance(b) == distance(a) && b.elapsed < a.elapsed);
                if(swap) {
                    pList.swap(i);
                }
            }
        }
    }

    private long distance(ListItem pPlayer) {
        return pPlayer.value < 0 ? Long.MAX_VALUE : Math.abs(pPlayer.value - question.answer);
    }

    private void startChoice() {
        ready = false;
        decided = false;
        attacker = null;
        pending = 0;
        even = false;
        go(24);
    }

    // The computer player's choice: mostly an attack.
    private void decide() {
        attack = Engine.random.nextInt(4) != 0;
        ready = true;
    }

    // The two fields at stake: one of each opponent's, or two of the only opponent's.
    final void startDuel() {
        duel.clear();
        for(int i = 0; i < 3; i++) {
            if(players[i] != activePlayer && players[i].rank != -1) {
                duel.add(stake(players[i], -1));
            }
        }
        if(duel.count == 1) {
            duel.add(stake(duel.get(0).owner, duel.get(0).index));
        }
        activePlayer.cards = duel;
        go(26);
    }

    // A copy of a random field of pOwner, another than pOther where it has one.
    private static Card stake(ListItem pOwner, int pOther) {
        Vector owned = new Vector();
        for(int i = 0; i < cards.length; i++) {
            if(cards[i].owner == pOwner && (cards[i].index != pOther)) {
                owned.addElement(cards[i]);
            }
        }
        Card field = owned.isEmpty() ? cards[pOther] : (Card)owned.elementAt(Engine.random.nextInt(owned.size()));
        Card copy = new Card(field.index, field.x, field.y);
        copy.owner = pOwner;
        return copy;
    }

    // The winner takes the field at stake and up to round x 100 of the loser's points.
    final void transfer(ListItem pWinner, ListItem pLoser) {
        take(pWinner, cards[pWinner.focus.index]);
        int points = Math.min(pLoser.points, round * 100);
        pWinner.points += points;
        pLoser.points -= points;
        pWinner.highlighted = true;
        for(int i = 0; i < cards.length; i++) {
            if(cards[i].owner == pLoser) {
                return;
            }
        }
        pLoser.rank = -1;
        pLoser.bonus = round;
    }

    final void nextTurn() {
        int left = 0;
        for(int i = 0; i < 3; i++) {
            if(players[i].rank != -1) {
                left++;
            }
        }
        do {
            if(++turn == 3) {
                turn = 0;
                round++;
            }
        } while(players[turn].rank == -1);

        if(left < 2 || round > roundCount) {
            round = Math.min(round, roundCount);
            stack.clear();
            for(int i = 0; i < 3; i++) {
                players[i].count = players[i].points;
                stack.add(players[i]);
            }
            rank(stack, true);
            go(100);
            return;
        }
        activePlayer = players[turn];
        startChoice();
    }
}
