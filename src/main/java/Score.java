/**
 * A number question: its text and the right answer.
 */
public class Score {
    public String text;
    // The right answer: the number, or for a MultipleChoice the index of the right answer.
    public int answer;

    public Score(String pText, int pAnswer) {
        text = pText;
        answer = pAnswer;
    }
}
