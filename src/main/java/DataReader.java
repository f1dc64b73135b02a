import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads images one after another from a resource: each is an int length and that many bytes of
 * PNG. A set of frames is a count byte and that many images.
 */
public final class DataReader {
    private DataInputStream stream;

    public DataReader(InputStream pStream) {
        stream = new DataInputStream(pStream);
    }

    public final Image readImage() throws IOException {
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public final Image[] readFrames() throws IOException {
        Image[] frames = new Image[stream.readByte()];
        for(int i = 0; i < frames.length; i++) {
            frames[i] = readImage();
        }
        return frames;
    }

    public final void close() throws IOException {
        stream.close();
    }
}
