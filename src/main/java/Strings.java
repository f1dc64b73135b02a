import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The texts of one language. The file /textsN.txt (UTF-8) of language N holds the direction on its
 * first line (1: a label comes before its number, -1: a name comes after its text), then one text a
 * line in the order of the indices below; "\n" in a line is a line break.
 */
public final class Strings {
    public static final int OK = 0;
    public static final int BACK = 1;
    public static final int ACCEPT = 2;
    public static final int OPTIONS = 3;
    public static final int ABOUT = 4;
    public static final int HINT = 5;
    public static final int NAME_TITLE = 6;
    public static final int DEFAULT_NAME = 7;
    public static final int MAIN_TITLE = 8;
    public static final int MODE_TITLE = 9;
    public static final int COUNTRY_TITLE = 10;
    public static final int SETTINGS_TITLE = 11;
    public static final int INFO_TITLE = 12;
    public static final int INFO_TEXT = 13;
    // Four main menu items: start, settings, info, exit.
    public static final int MENU_ITEM_BASE = 14;
    public static final int MODE_0 = 18;
    public static final int MODE_1 = 19;
    // The three languages' names.
    public static final int LANGUAGE_BASE = 20;
    public static final int SETTING_VALUE_0 = 23;
    public static final int SETTING_VALUE_1 = 24;
    public static final int SETTING_VALUE_2 = 25;
    public static final int LOADING = 26;
    public static final int SCORE_SUFFIX = 27;
    public static final int NO_ANSWER = 28;
    public static final int EMPTY_LABEL = 29;
    public static final int ROUND_SUFFIX = 30;
    public static final int OPTION_FIRST = 31;
    public static final int OPTION_SECOND = 32;
    public static final int TURN_TITLE = 33;
    public static final int TURN_HINT = 34;
    public static final int TURN_HINT_OTHER = 35;
    public static final int QUESTION_TITLE = 36;
    public static final int QUESTION_INFO = 37;
    public static final int DUEL_TITLE = 38;
    public static final int DUEL_TITLE_OTHER = 39;
    public static final int DUEL_HINT = 40;
    public static final int NOTICE_TEXT = 41;
    public static final int NOTICE_TITLE = 42;
    public static final int ANSWER_TITLE = 43;
    public static final int RESULT_TITLE = 44;
    public static final int INPUT_PROMPT = 45;
    public static final int INPUT_SENT = 46;
    public static final int CHOICE_TITLE = 47;
    public static final int CHOICE_TEXT = 48;
    public static final int WAIT_TEXT = 49;
    public static final int VERSUS = 50;
    public static final int OUT_TEXT = 51;
    public static final int LEAD_TEXT = 52;
    public static final int STANDINGS_TITLE = 53;
    public static final int ANSWERED_TITLE = 54;
    public static final int NO_ATTACK_TEXT = 55;
    public static final int ATTACK_BY_PLAYER_TEXT = 56;
    public static final int ATTACK_TEXT = 57;
    public static final int ATTACK_ON_PLAYER_TEXT = 58;
    public static final int POINTS_LABEL = 59;
    // The names of the board's fields, by field index.
    public static final int CARD_NAMES = 60;

    public static String[] texts;
    public static int languageId;
    public static int direction;

    public static void load(int pLanguage) throws IOException {
        Reader reader = open("/texts" + pLanguage + ".txt");
        direction = Integer.parseInt(readLine(reader).trim());
        Vector lines = new Vector();
        String line;
        while((line = readLine(reader)) != null) {
            lines.addElement(replace(line, "\\n", "\n"));
        }
        reader.close();
        texts = new String[lines.size()];
        lines.copyInto(texts);
        languageId = pLanguage;
    }

    public static Reader open(String pResource) throws IOException {
        InputStream stream = Strings.class.getResourceAsStream(pResource);
        if(stream == null) {
            throw new IOException("missing " + pResource);
        }
        return new InputStreamReader(stream, "UTF-8");
    }

    // The next line without its line break, or null at the end.
    public static String readLine(Reader pReader) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while((c = pReader.read()) != -1 && c != '\n') {
            if(c != '\r') {
                line.append((char)c);
            }
        }
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    // Every occurrence of pKey in pText replaced by pValue.
    public static String replace(String pText, String pKey, String pValue) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while((found = pText.indexOf(pKey, start)) >= 0) {
            result.append(pText.substring(start, found)).append(pValue);
            start = found + pKey.length();
        }
        return result.append(pText.substring(start)).toString();
    }
}
