import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game: one of the phone's fonts with its own color and line spacing. The font file
 * holds a count byte, then for each font: name (UTF), face, style and size bytes, color (int) and
 * spacing (byte).
 */
public final class TextFont {
    // Pixels added to the phone font's height between lines.
    public int spacing;
    public int color;
    private Font font;

    public static TextFont load(String pResource, String pName) throws IOException {
        DataInputStream stream = new DataInputStream(TextFont.class.getResourceAsStream(pResource));
        try {
            int count = stream.readByte();
            for(int i = 0; i < count; i++) {
                TextFont textFont = new TextFont();
                String name = stream.readUTF();
                textFont.font = Font.getFont(stream.readByte(), stream.readByte(), stream.readByte());
                textFont.color = stream.readInt();
                textFont.spacing = stream.readByte();
                if(name.equals(pName)) {
                    return textFont;
                }
            }
        } finally {
            stream.close();
        }
        throw new IOException("no font " + pName + " in " + pResource);
    }

    public final int stringWidth(String pText) {
        return font.stringWidth(pText);
    }

    public final int lineHeight() {
        return font.getHeight() + spacing;
    }

    public final void draw(Graphics g, String pText, int pX, int pY, int pAnchor) {
        draw(g, pText, pX, pY, pAnchor, color);
    }

    // Takes VCENTER, and anchors without a vertical or horizontal part, which the phone's
    // drawString does not.
    public final void draw(Graphics g, String pText, int pX, int pY, int pAnchor, int pColor) {
        if((pAnchor & Graphics.VCENTER) != 0) {
            pY -= font.getHeight() >> 1;
            pAnchor = (pAnchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if((pAnchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            pAnchor |= Graphics.TOP;
        }
        if((pAnchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            pAnchor |= Graphics.LEFT;
        }
        g.setColor(pColor);
        g.setFont(font);
        g.drawString(pText, pX, pY, pAnchor);
    }
}
