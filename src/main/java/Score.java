/**
 * A number question: its text and the right answer.
 */
public class Score {
    public String round;
    // The right answer: the number, or for a MultipleChoice the index of the right answer.
    public int points;

    public Score(String pText, int pAnswer) {
        round = pText;
        points = pAnswer;
    }
}
