/*
 * Shows a block of text wrapped to the widget width and scrolls it in animated steps. setText
 * wraps the text with wrapText and works out the content height and step size. handleKey starts a
 * step through startScroll, and each paint call then moves the offset half a step until the target
 * is reached. paint draws only while dirty is set, and it keeps dirty set until the animation
 * stops.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Widget {

    public TextFont font;
    private String[] lines;
    /**
     * Added to every line's y; 0 puts the first line at the top, and negative values bring later
     * lines into view.
     */
    private int scrollOffset = 0;
    /**
     * Offset at which the current step stops.
     */
    private int scrollLimit = 0; 
    private int contentHeight = 0;
    private int lineStep = 0;
    // -1 while the offset decreases, 1 while it increases, 0 when idle
    private byte scrollDir = 0; 
    /**
     * When set, reaching scrollLimit starts another step in the same direction instead of
     * stopping.
     */
    private boolean repeatScroll = false; 

    public int padding = 0;
    public int alignment = Graphics.LEFT; 
    public int anchor = Graphics.TOP;

    public final void setText(String pText) {
        int lineSpacing = font.lineHeight() + 1;
        lines = null;
        System.gc();

        // Padding is taken off both sides so the lines fit inside the clip that paint sets.
        lines = wrapText(pText, width - (padding << 1), font);

        contentHeight = (lines.length * lineSpacing) + 2;

        // A step is one and a half line spacings. An 11 px spacing gives 16 px, moved 8 px per
        // paint, so one step takes two frames.
        lineStep = (lineSpacing + (lineSpacing >> 1)); 

        dirty = true; 
    }

    public final void paint(Graphics g) {
        int i;
        int totalLines = lines.length;
        int currentY = 1; 
        int lineHeight = font.lineHeight() + 1;
        int textX = 1 + padding; 

        // textX must match the alignment passed to font.draw: 1 + padding for left, the middle for
        // centre, and the right edge minus padding for right.
        switch(alignment) {
        case Graphics.HCENTER:
            {
                textX = width >> 1; 
            }
            break;
        case Graphics.RIGHT:
            {
                textX = width - 2 - padding; 
            }
            break;
        }

        if(scrollDir != 0) {
            switch(scrollDir) {
            case -1:
                scrollOffset -= (lineStep >> 1);

                if(scrollOffset <= scrollLimit) {
                    scrollOffset = scrollLimit;

                    if(repeatScroll) {
                        startScroll(Canvas.DOWN);
                    } else {
                        scrollDir = 0;
                    }
                }
                break;
            case 1:
                scrollOffset += (lineStep >> 1);

                if(scrollOffset >= scrollLimit) {
                    scrollOffset = scrollLimit;

                    if(repeatScroll) {
                        startScroll(Canvas.UP);
                    } else {
                        scrollDir = 0;
                    }
                } 
                break;
            }
        }

        if(!dirty) {
            return;
        }

        if(height < contentHeight) {
            display.scrollable = true;

            // scrollState is 1 when the bottom is reached, 2 at the top and 3 in between; it
            // changes only when the content is taller than the view.
            if(scrollOffset + contentHeight <= height) {
                GameCanvas.scrollState = 1;
            } else if(scrollOffset == 0) {
                GameCanvas.scrollState = 2;
            } else {
                GameCanvas.scrollState = 3;
            }
        }

        // Short text anchored VCENTER is centred by moving the offset rather than the lines.
        if(contentHeight < height) {
            if(anchor == Graphics.VCENTER) {
                scrollOffset = (height >> 1) - (contentHeight >> 1);
            }
        }

        g.setClip(padding, padding, width - (padding << 1), height - (padding << 1));
 
        for(i = 0; i < totalLines; i++) {
            // Skips lines lying wholly above the view and lines starting at or below its bottom.
            if((scrollOffset + currentY) < (-lineHeight) || (scrollOffset + currentY) >= height) {
            } else {
                font.draw(g, lines[i], textX, scrollOffset + currentY + padding, (Graphics.TOP | alignment));
            }
            currentY += lineHeight;
        }

        // dirty stays set while a step runs, so the next paint keeps moving the text.
        if(scrollDir == 0)
            dirty = false;
    }

    // 1 scrolls back toward the first line, 6 toward the last one
    private void startScroll(int pDir) {
        switch(pDir) {
        case Canvas.UP:
            // The target never goes past 0, the offset that shows the first line at the top.
            scrollLimit = scrollOffset + lineStep;

            if(scrollLimit > 0)
                scrollLimit = 0;

            scrollDir = 1;
            break;

        case Canvas.DOWN:
            scrollLimit = scrollOffset - lineStep;

            // Stops the target where the last line meets the bottom. With height 100, content 150,
            // offset -40 and step 16, the target of -56 is clamped to -50.
            if(scrollLimit + contentHeight < height)
                scrollLimit = -contentHeight + height;

            scrollDir = -1;
            break;
        }
    }

    public final void handleKey(int pKey, boolean pPressed) {
        // Keys are ignored until the current step ends.
        if(scrollDir != 0) {
            return;
        }

        if(pPressed) {
            // Only content taller than the view starts a step, but any key still marks the widget
            // for one redraw.
            if(contentHeight > height) {
                startScroll(display.translateKey(pKey));
            }
        }
        dirty = true;
    }

    public final void onEnter() {}

    public final void resetScroll() {
        scrollOffset = 0;
    }

    // Splits the text at spaces into lines narrower than the width; '\n' forces a break.
    public static String[] wrapText(String pText, int width, TextFont font) {
        Vector wrappedLines  = new Vector();
        StringBuffer currentLine = new StringBuffer();
        int wordStart = 0;
        int totalChars = pText.length();

        char currentChar;

        String str = null;

        int i = 0;

        for(i = 0; i < totalChars; i++) { 
            currentChar = pText.charAt(i);

            // A word ends at a space, a newline or the last character, and a trailing space stays
            // attached to the word.
            if(currentChar == ' ' || i == (totalChars - 1) || currentChar == '\n') {
                str = pText.substring(wordStart, i + 1);

                // If adding the word would reach or pass the width, the line so far is emitted
                // first, so a word wider than the width still gets a line of its own.
                if(font.stringWidth(currentLine.toString()) + font.stringWidth(str) >= width) {
                    wrappedLines.addElement(currentLine.toString());
                    currentLine.setLength(0);
                }

                if(currentChar == '\n') {
                    // The newline itself is left out, and the line is emitted even when it is
                    // empty, so blank lines in the text are kept.
                    str = pText.substring(wordStart, i);
                    currentLine.append(str);

                    wrappedLines.addElement(currentLine.toString());
                    currentLine.setLength(0);
 
                    str = null;
                }

                if(str != null) {
                    currentLine.append(str);
                }

                wordStart = i + 1;
            }
        }

        // Adds the text after the last break; an empty string yields an empty array.
        if(currentLine.length() > 0)
            wrappedLines.addElement(currentLine.toString());

        String[] result = new String[wrappedLines.size()];

        wrappedLines.copyInto(result);

        System.gc();

        return result;
    }
}
