package app.sprite;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sounds of one pack, MIDI for music and WAV for effects, one at a time. Requests are
 * started on the player's own thread (run), so the game loop never waits for the device. Where
 * the device has no audio, failures are logged and the game goes on.
 */
public class SoundPlayer implements Runnable, PlayerListener {

    private boolean music;
    private String pack;
    private Hashtable players = new Hashtable();
    private Hashtable loops = new Hashtable();

    private Player current;
    private String currentName;
    private int volume = 100;

    /**
     * The request run starts next, and the one that follows it once it ends.
     */
    private String requestName;
    private int requestLoop;
    private String nextName;
    private int nextLoop;

    public SoundPlayer(boolean music) {
        this.music = music;
    }

    /**
     * Replaces the loaded sounds with names from pack; loopCounts[i] is the loop count of names[i]
     * when it starts a sequence.
     */
    public synchronized void load(String pack, String[] names, int[] loopCounts) {
        stop();
        closeAll();
        this.pack = pack;
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                loops.put(names[i], new Integer(loopCounts[i]));
                playerFor(names[i]);
            }
        }
    }

    /**
     * loop is the number of times to play, -1 for ever.
     */
    public synchronized void play(String name, int loop) {
        nextName = null;
        request(name, loop);
    }

    /**
     * Plays first with its loaded loop count, then second with loop.
     */
    public synchronized void playSequence(String first, String second, int loop) {
        Integer n = (Integer) loops.get(first);
        request(first, n != null ? n.intValue() : 1);
        nextName = second;
        nextLoop = loop;
    }

    private void request(String name, int loop) {
        requestName = name;
        requestLoop = loop;
        notify();
    }

    public void run() {
        while (true) {
            String name;
            int loop;
            synchronized (this) {
                while (requestName == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                name = requestName;
                loop = requestLoop;
                requestName = null;
                start(name, loop);
            }
        }
    }

    private void start(String name, int loop) {
        halt(true);
        Player p = playerFor(name);
        if (p == null) {
            return;
        }
        try {
            p.setLoopCount(loop);
            current = p;
            currentName = name;
            applyVolume();
            p.start();
        } catch (Exception e) {
            GameUtils.logException(e);
        }
    }

    /**
     * The player of a loaded name; a name not loaded yet is read from the pack now.
     */
    private Player playerFor(String name) {
        Player p = (Player) players.get(name);
        if (p != null || pack == null) {
            return p;
        }
        MediaResource res = new ResourceLoader(pack, false).load(name);
        if (res == null) {
            return null;
        }
        p = music ? res.createMidiPlayer() : res.createWavPlayer();
        if (p == null) {
            return null;
        }
        try {
            p.realize();
            p.prefetch();
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        p.addPlayerListener(this);
        players.put(name, p);
        return p;
    }

    /**
     * Starts the rest of a sequence when its first sound ends.
     */
    public synchronized void playerUpdate(Player player, String event, Object data) {
        if (player == current && PlayerListener.END_OF_MEDIA.equals(event) && nextName != null) {
            request(nextName, nextLoop);
            nextName = null;
        }
    }

    /**
     * Stops and rewinds; the current name is forgotten.
     */
    public synchronized void stop() {
        requestName = null;
        nextName = null;
        halt(true);
        currentName = null;
    }

    /**
     * Stops where it is; getCurrentName still tells what played.
     */
    public synchronized void pause() {
        requestName = null;
        halt(false);
    }

    private void halt(boolean rewind) {
        if (current == null) {
            return;
        }
        try {
            current.stop();
            if (rewind) {
                current.setMediaTime(0);
            }
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        current = null;
    }

    private void closeAll() {
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
        loops.clear();
    }

    public synchronized boolean isStopped() {
        return current == null || current.getState() != Player.STARTED;
    }

    public synchronized String getCurrentName() {
        return currentName;
    }

    /**
     * Level 0..100; higher values play at full level.
     */
    public synchronized void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    private void applyVolume() {
        if (current == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume > 100 ? 100 : volume);
        }
    }
}
