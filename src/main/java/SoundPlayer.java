/*
 * Background thread that plays sounds taken from named entries of the bundled /res.pak resource,
 * one Player per entry, at a shared volume. The constructor realizes and prefetches each player;
 * playTrack records a request under the object lock, and run polls for it every 100 ms. A request
 * stops the running player, deallocates it when switching tracks, and then starts the requested
 * one. The thread must be started by the caller; shutdown ends the loop, after which run closes
 * all players.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread {

    private Player[] players;
    /**
     * Volatile so a shutdown call from another thread is seen by the polling loop.
     */
    private volatile boolean running;
    public boolean enabled;
    /**
     * -1 means no request is waiting; currentIndex is -1 until a track has started.
     */
    private int pendingIndex;
    private int loopCount;
    private int currentIndex;

    public SoundPlayer(String[] resources, String[] types, int volume) {
        running = true;
        enabled = true;
        pendingIndex = -1;
        loopCount = 1;
        currentIndex = -1;
        int playerCount = resources.length;
        players = new Player[playerCount];
        for (int i = 0; i < playerCount; i++) {
            // Each entry opens its own copy of the resource stream. A failing entry is left null
            // and any request for it fails silently in run.
            try {
                InputStream stream = getClass().getResourceAsStream("/res.pak");
                PakInputStream pakStream = new PakInputStream(stream, resources[i]);
                players[i] = Manager.createPlayer(pakStream, types[i]);
                players[i].realize();
                VolumeControl volCtrl = (VolumeControl) ((Controllable) players[i])
                        .getControl("VolumeControl");
                if (volCtrl != null) {
                    volCtrl.setLevel(volume);
                }
                players[i].prefetch();
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (running) {
            int index;
            // Taken and cleared at once, so a request made while a track starts waits for the
            // next poll; a failed request is not retried.
            synchronized (this) {
                index = pendingIndex;
                pendingIndex = -1;
            }
            if (index >= 0) {
                try {
                    if (currentIndex >= 0) {
                        // Only a started player is stopped.
                        if ((players[currentIndex]).getState() != Player.PREFETCHED) {
                            (players[currentIndex]).stop();
                        }
                        // Switching tracks frees the old player's resources and prefetches the new
                        // one; replaying the same track just restarts it.
                        if (currentIndex != index) {
                            (players[currentIndex]).deallocate();
                            (players[index]).prefetch();
                        }
                    }
                    (players[index]).setLoopCount(loopCount);
                    (players[index]).start();
                    currentIndex = index;
                } catch (Exception e) {
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        // Runs once the loop ends, so players are closed on the thread that used them.
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    (players[i]).close();
                }
            } catch (Exception e) {
            }
            players[i] = null;
        }
    }

    public final synchronized void playTrack(int index) {
        // While disabled, requests are dropped rather than queued, and each accepted request plays
        // once.
        if (enabled) {
            pendingIndex = index;
            loopCount = 1;
        }
    }

    public final void shutdown() {
        running = false;
    }
}
