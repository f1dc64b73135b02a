/**
 * A question with four answers; answer is the index of the right one.
 */
public final class MultipleChoice extends Score {
    public String[] answers;

    public MultipleChoice(String pText, String[] pAnswers, int pRight) {
        super(pText, pRight);
        answers = pAnswers;
    }
}
