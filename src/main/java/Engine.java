import java.io.IOException;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

/**
 * The loading work of a match, spread over frames: open() hands it a question file and each
 * update() reads a few of its lines. A number question is a line "answer|text", a question with
 * four answers "right|text|answer0|answer1|answer2|answer3" (right: 0 to 3). It also holds the
 * random source of the match.
 */
public final class Engine {
    private static final int LINES_PER_UPDATE = 4;
    public static Random random = new Random();
    // The engine whose file is open, closed by stop().
    private static Engine current = null;
    private Reader reader = null;
    private Vector target;

    public static void start() {
        random = new Random();
    }

    public static void stop() {
        if(current != null) {
            current.close();
        }
    }

    // Reads the previous file to its end first.
    public final void open(String pResource, Vector pTarget) throws IOException {
        while(reader != null) {
            update();
        }
        target = pTarget;
        target.removeAllElements();
        reader = Strings.open(pResource);
        current = this;
    }

    public final void update() throws IOException {
        for(int i = 0; i < LINES_PER_UPDATE && reader != null; i++) {
            String line = Strings.readLine(reader);
            if(line == null) {
                close();
            } else if(line.length() > 0) {
                target.addElement(parse(line));
            }
        }
    }

    private void close() {
        try {
            reader.close();
        } catch(IOException e) {
            // Nothing is left to read either way.
        }
        reader = null;
        current = null;
    }

    private static Score parse(String pLine) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while((end = pLine.indexOf('|', start)) >= 0) {
            parts.addElement(pLine.substring(start, end));
            start = end + 1;
        }
        parts.addElement(pLine.substring(start));

        int answer = Integer.parseInt((String)parts.elementAt(0));
        if(parts.size() == 2) {
            return new Score((String)parts.elementAt(1), answer);
        }
        String[] answers = new String[4];
        for(int i = 0; i < 4; i++) {
            answers[i] = (String)parts.elementAt(2 + i);
        }
        return new MultipleChoice((String)parts.elementAt(1), answers, answer);
    }
}
