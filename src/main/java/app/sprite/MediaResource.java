/*
 * Wraps encoded media bytes and decodes them on demand into an Image or a WAV or MIDI Player. Each
 * create method reads a new stream over the same array, so it can be called again; on failure it
 * logs through GameUtils and returns null. The size and reference count are only reported by
 * toString.
 */
package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaResource {
    private byte[] data;
    private int size;
    private short refCount;

    /**
     * Keeps buf itself, not a copy; sz is stored as given.
     */
    MediaResource(byte[] buf, byte flags, int sz) throws Exception {
        data = buf;
        size = sz;
        refCount = 0;
    }

    public Image createImage() {
        Image img = null;
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            img = Image.createImage(din);
            din.close();
            din = null;
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        return img;
    }

    public Player createWavPlayer() {
        Player player = null;
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            player = Manager.createPlayer(din, "audio/x-wav");
            din.close();
            din = null;
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        return player;
    }

    public Player createMidiPlayer() {
        Player player = null;
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            player = Manager.createPlayer(din, "audio/midi");
            din.close();
            din = null;
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        return player;
    }

    /**
     * Returns the held array itself, so changes to it affect later decodes.
     */
    public byte[] getData() {
        return data;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append("refCount=");
        sb.append(refCount);
        sb.append(", buffer=");
        // Appends the array's default object string, not its contents.
        sb.append(data);
        sb.append(", memSize=");
        sb.append(size);
        sb.append(']');

        return sb.toString();
    }
}
