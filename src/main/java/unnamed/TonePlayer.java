package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Plays queued tone sequences on a background thread.
 */
public final class TonePlayer extends Thread implements PlayerListener {
    
    /**
     * Sequences waiting to play. Vector methods are synchronized, so callers on other threads can
     * add while run() removes.
     */
    private final Vector queue = new Vector(2);
    
    private boolean playing;
    private boolean stopRequested;
    
    private Player player = null;
    
    /**
     * ToneControl format: version, tempo, one block of note and duration pairs, then a command to
     * play that block.
     */
    private static final byte[] toneSequence0 = new byte[] {
        ToneControl.VERSION, 1,
        ToneControl.TEMPO, 35,
        ToneControl.BLOCK_START, 0,
        60, 5,
        55, 15,
        ToneControl.BLOCK_END, 0,
        ToneControl.PLAY_BLOCK, 0,
    };
    
    private static final byte[] toneSequence1 = new byte[] {
        ToneControl.VERSION, 1,
        ToneControl.TEMPO, 35,
        ToneControl.BLOCK_START, 0,
        70, 5,
        ToneControl.SILENCE, 3,
        75, 15,
        ToneControl.BLOCK_END, 0,
        ToneControl.PLAY_BLOCK, 0,
    };
    
    /**
     * The thread starts as soon as the object is built.
     */
    public TonePlayer() {
        start();
    }
    
    /**
     * run() leaves at its next flag check and closes the last player; clearing the queue first
     * drops anything not yet played.
     */
    public final void shutdown() {
        queue.removeAllElements();
        stopRequested = true;
        synchronized (this) {
            notifyAll();
        }
    }
    
    public final void playTone(int index) {
        byte[] tone = null;
        
        switch(index) {
            case 0:
                tone = toneSequence0;
                break;
            case 1:
                tone = toneSequence1;
                break;
            // Indexes other than 0 and 1 are ignored.
            default:
                return;
        }
        
        queue.addElement(tone);
        queue.trimToSize();
        
        synchronized (this) {
            notifyAll();
        }
    }
    
    public final void run() {
        for (;;) {
            // Waits only while the queue is empty; playTone's notifyAll wakes it. The check is made
            // under the lock they notify with, so no notification comes between it and the wait.
            try {
                synchronized(this) {
                    if (queue.isEmpty() && !stopRequested) {
                        wait();
                    }
                }
            }
            catch (InterruptedException e) {}
            
            if (stopRequested) {
                break;
            }
            
            try {
                // Each sequence gets its own player, which the listener closes on end or stop. The
                // sequence leaves the queue first, so one that cannot be played is dropped.
                byte[] toneSeq = (byte[]) queue.firstElement();
                queue.removeElement(queue.firstElement());
                player = Manager.createPlayer("device://tone");
                player.realize();
                player.addPlayerListener(this);
                ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
                toneControl.setSequence(toneSeq);
                player.start();
            }
            catch (Exception e) {
                // A player that did not start gets no end event to close it.
                if (player != null && player.getState() != Player.STARTED) {
                    player.close();
                }
            }
        }
        
        // Releases the last player when the loop ends.
        if (player != null && player.getState() != Player.CLOSED) {
            player.close();
        }
    }
    
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)) {
            player.close();
        }
        else if (event.equals(PlayerListener.CLOSED)) {
            playing = false;
        }
    }
}
