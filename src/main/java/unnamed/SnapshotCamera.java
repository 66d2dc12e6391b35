/*
 * Drives one device camera through the Mobile Media API to take still snapshots for the MainScreen
 * it reports to. isReady moves the player from creation through realize, prefetch and start,
 * making one change and then calling itself again. When no saved value exists, it picks a snapshot
 * encoding from the video.snapshot.encodings system property and keeps the choice in a one-record
 * RMS store for later runs. Snapshot, calibration and autofocus requests only set a shared state
 * code and start or wake one worker thread. That thread runs the job in run and then waits on the
 * state object again. destroy sets the stop code, wakes the worker and closes the player.
 */
package unnamed;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Codes held in state: 0 no worker thread, 1 worker waiting, 2 snapshot, 3 calibration, 4
 * autofocus, 5 stop requested. Requests and the worker's switch to 1 are made while holding the
 * lock on state.
 */
public final class SnapshotCamera extends Processor implements Runnable, PlayerListener {
  /**
   * Capture locators that isReady tries in order; the first one Manager accepts becomes the
   * player.
   */
  private static String[] captureUrls = {
    "capture://image",
    "capture://video",
    "capture://camera",
    "capture://devcam0",
    "capture://devcam1"
  };
  
  /**
   * Size parameters appended to each encoding during calibration; the first pairing that yields a
   * snapshot is kept.
   */
  private static String[] sizeSuffixes = {
    "&width=320&height=240",
    "&width=240&height=320",
    "&width=640&height=480",
    "&width=480&height=640"
  };
  
  /**
   * RMS store meant to hold one record: the chosen encoding string, or a single space when none
   * was chosen.
   */
  private static String recordStoreName = "encoding";
  
  private static SnapshotCamera instance = null;
  
  private IntHolder3 state = new IntHolder3(0);
  private Thread captureThread = null;
  private Player player = null;
  private VideoControl videoControl = null;
  private Control focusControl = null;
  private Control zoomControl = null;
  private boolean snapshotReady = false;
  
  /**
   * 0 selects by size in isReady, 1 means only unsized encodings were listed, 2 means calibration
   * is pending and player ERROR events are ignored, 3 means calibration has run.
   */
  private int probeStage = 0;
  private String encodingName = null;
  /**
   * Either alternating Point and encoding-string entries, or plain encoding strings when no entry
   * carries a width; it stays null when a saved value was read.
   */
  private Vector encodings = null;
  
  private SnapshotCamera(MainScreen source) {
    super(source);
    
    // A saved value skips property parsing; a single space means "saved as none", which leaves
    // encodingName null so getSnapshot uses the platform default.
    String name = readSavedEncoding();
    if (name == null) {
      String list = System.getProperty("video.snapshot.encodings");
      Vector descending = new Vector();
      Vector explicit = new Vector();
      // Without the property, encodings is an empty vector and probeStage stays 0, so isReady
      // selects nothing.
      if (list == null) {
        encodings = explicit;
        return;
      }
      // Entries with width/height are stored as (Point, encoding) pairs ordered by their shorter side
      while (list != null) {
        int offset = list.indexOf("encoding");
        if (offset == -1) break;
        String entry = null;
        int space = list.indexOf(' ');
        if (space != -1) {
          entry = list.substring(offset, space);
          list = list.substring(space + 1);
        }
        else {
          entry = list;
          list = null;
        }
        // Entries without a width go to explicit, which is used only when no entry has a size.
        if ((offset = entry.indexOf("width")) == -1) {
          explicit.addElement(entry);
          continue;
        }
        String sizes = entry.substring(offset);
        int amp = sizes.indexOf('&');
        // For "encoding=jpeg&width=320&height=240", sizes is "width=320&height=240", widthText
        // "320", heightPart "&height=240" and heightText "240".
        String widthText = sizes.substring(sizes.indexOf('=') + 1, amp);
        String heightPart = sizes.substring(amp);
        int w = Integer.parseInt(widthText);
        String heightText = null;
        if ((space = heightPart.indexOf(' ')) == -1) {
          heightText = heightPart.substring(heightPart.indexOf('=') + 1);
        }
        else {
          heightText = heightPart.substring(heightPart.indexOf('=') + 1, space);
        }
        int h = Integer.parseInt(heightText);
        offset = 0;
        // Steps over the Point entries, skipping the string after each, to the first whose shorter
        // side is at least this one's, so pairs stay ascending by shorter side; inserting 240x320
        // into [176x208, 480x640] gives offset 2.
        Enumeration enumeration = descending.elements();
        while (enumeration.hasMoreElements()) {
          Point listed = (Point)enumeration.nextElement();
          if (Math.min(h, w) <= Math.min(listed.x, listed.y)) break;
          offset += 2;
          enumeration.nextElement();
        }
        descending.insertElementAt(new Point(w, h), offset++);
        descending.insertElementAt(entry, offset);
      }
      // If any entry carries a size, the unsized ones are dropped.
      if (descending.size() != 0) encodings = descending;
      else {
        probeStage = 1;
        encodings = explicit;
      }
    }
    else if (!name.equals(" ")) {
      encodingName = name;
    }
  }
  
  /**
   * Works on the singleton; clearing the controls and snapshotReady makes isReady rebuild
   * everything. On a CLOSED event the player is already closed, so only the fields are cleared.
   */
  private static void closePlayer() {
    if (instance == null) return;
    if (instance.player != null && instance.player.getState() != Player.CLOSED) {
      instance.player.deallocate();
      instance.player.removePlayerListener(instance);
      instance.player.close();
    }
    instance.videoControl = null;
    instance.focusControl = null;
    instance.zoomControl = null;
    instance.snapshotReady = false;
    instance.player = null;
  }
  
  private static String readSavedEncoding() {
    String str = null;
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    try {
      // Opened without creating it, so a missing store ends in RecordStoreException and a null
      // result.
      store = RecordStore.openRecordStore(recordStoreName, false, 0, false);
      enumeration = store.enumerateRecords(null, null, false);
      if (enumeration.hasNextElement()) {
        str = new String(enumeration.nextRecord());
      }
    }
    catch (RecordStoreException e) { }
    finally {
      if (enumeration != null) 
        enumeration.destroy();
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException e) { }
      catch (RecordStoreException ex) { }
    }
    return str;
  }
  
  private static void saveEncoding(String encoding) {
    byte[] array = null;
    // null is written as a single space, which the constructor reads back as "saved, but no
    // encoding".
    if (encoding == null) array = " ".getBytes();
    else array = encoding.getBytes();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordStoreName, true);
      // Deletes the first existing record before adding, so the store keeps a single value.
      if (store.getNumRecords() >= 1) {
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        store.deleteRecord(enumeration.nextRecordId());
        enumeration.destroy();
      }
      store.addRecord(array, 0, array.length);
    }
    catch (RecordStoreException e) { }
    finally {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException e) { }
      catch (RecordStoreException e) { }
    }
  }
  
  /**
   * Singleton; the source given on the first call is kept until destroy.
   */
  public static final Processor create(MainScreen source) {
    if (instance == null) instance = new SnapshotCamera(source);
    return instance;
  }
  
  public static final void destroy() {
    if (instance != null) {
      // Stops the preview first. A waiting worker must be notified to see 5; a busy one sees it,
      // under the same lock, before it would wait again.
      instance.stopPreview();
      switch (IntHolder3.getValue(instance.state)) {
        case 1:
        case 2:
        case 3:
        case 4:
          synchronized (instance.state) {
            IntHolder3.setValue(instance.state, 5);
            instance.state.notify();
          }
          break;
      }
      closePlayer();
    }
    instance = null;
  }
  
  /**
   * Returns -5 without a player and -14 when the worker is busy or stopping. Otherwise it returns
   * 0, including when the player is not yet realized, in which case no calibration starts.
   */
  public final int calibrate() {
    int errorCode = 0;
    if (player == null) return -5;
    switch (player.getState()) {
      case Player.PREFETCHED:
      case Player.REALIZED:
      case Player.STARTED:
        switch (IntHolder3.getValue(state)) {
          case 0:
            synchronized (state) {
              IntHolder3.setValue(state, 3);
              (captureThread = new Thread(this)).start();
            }
            break;
          case 1:
            synchronized (state) {
              IntHolder3.setValue(state, 3);
              state.notify();
            }
            break;
          default:
            errorCode = -14;
        }
        break;
    }
    return errorCode;
  }
  
  /**
   * Acts only when getAutoFocusSupport returns 1. The timed wait on state gives the lens up to 1.5
   * s, and a notify on state, such as destroy's, cuts it short.
   */
  private final void performAutoFocus() {
    int support = getAutoFocusSupport();
    if (support != 1) return;
    try {
      ((FocusControl)focusControl).setFocus(-1000);
      synchronized (state) {
        try {
          state.wait(1500);
        }
        catch (InterruptedException e) { }
      }
      ((FocusControl)focusControl).setFocus(-1005);
    }
    catch (MediaException e) { }
  }
  
  /**
   * Each branch makes one player transition and calls isReady again, so one call takes a fresh
   * player up to STARTED. It returns true only from STARTED, after reporting code 2, and false
   * with an error code otherwise.
   */
  public final boolean isReady() {
    boolean ready = false;
    try {
      if (player == null)
        synchronized (this) {
        for (int i = 0; i < captureUrls.length; i++) {
          try {
            player = Manager.createPlayer(captureUrls[i]);
          }
          catch (IllegalArgumentException e) { continue; }
          catch (MediaException e) { continue; }
          catch (IOException e) { continue; }
          break;
        }
        if (player == null) {
          source.handleError(0);
          return false;
        }
        player.addPlayerListener(instance);
      }
      switch (player.getState()) {
        // A closed player is dropped and the call starts over with a new one.
        case Player.CLOSED:
          closePlayer();
          return isReady();
        case Player.UNREALIZED: {
          Object canvas = instance.source.getScanCanvas();
          if (canvas != null && canvas instanceof Canvas)
            try {
            player.realize();
            if (focusControl == null)
              focusControl = player.getControl("FocusControl");
            if (zoomControl == null)
              zoomControl = player.getControl("ZoomControl");
            if (videoControl == null)
              videoControl = (VideoControl)player.getControl("VideoControl");
            videoControl.initDisplayMode(1, canvas);
            try {
              videoControl.setDisplayFullScreen(true);
            }
            catch (MediaException e) {
              // If full screen is refused, the video is centred; >> binds after the subtraction,
              // giving (canvas width − display width) / 2.
              videoControl.setDisplayLocation(
                  ((Canvas)canvas).getWidth() - videoControl.getDisplayWidth() >> 1, 
                  ((Canvas)canvas).getHeight() - videoControl.getDisplayHeight() >> 1);
            }
            break;
          }
          catch (IllegalArgumentException e) {
            if (player.getState() == Player.CLOSED) return isReady();
            return ready;
          }
          catch (IllegalStateException e) {
            return isReady();
          }
          catch (MediaException e) {
            // A MediaException here still leads on to prefetch below.
            break;
          }
          // Reached only when getScanCanvas gives no Canvas.
          source.handleError(5);
          return ready;
        }
        case Player.REALIZED:
          break;
        case Player.PREFETCHED:
          try {
            player.start();
            // Selection runs only while no encoding name is set and the parsed list is not empty.
            if (encodingName == null && encodings != null && encodings.size() > 0) {
              // With only unsized encodings: mark calibration as pending, store a space, report 9
              // and return false.
              if (probeStage == 1) {
                probeStage = 2;
                saveEncoding(encodingName);
                source.handleError(9);
                return false;
              }
              else if (probeStage == 0)
              {
                // Pick the encoding whose shorter side is closest to 240 pixels and fits in free memory
                long free = Runtime.getRuntime().freeMemory();
                int chosenFitness = 99999;
                for (int i = 0; i < encodings.size(); i += 2) {
                  Point res = (Point)encodings.elementAt(i);
                  int bufferSize = res.x * res.y << 1;
                  if (bufferSize > free) continue;
                  int currentFitness = Math.min(res.x, res.y) - 240;
                  if (currentFitness == 0) {
                    encodingName = (String)encodings.elementAt(i + 1);
                    break;
                  }
                  else if (currentFitness < 0) chosenFitness = currentFitness;
                  else if (currentFitness > Math.abs(chosenFitness)
                      && (currentFitness > 240 || chosenFitness >= 0)
                      && encodingName != null) continue;
                  chosenFitness = currentFitness;
                  encodingName = (String)encodings.elementAt(i + 1);
                }
                // Stores a space when every entry exceeded free memory.
                saveEncoding(encodingName);
              }
            }
            return isReady();
          }
          catch (IllegalArgumentException e) {
            return isReady();
          }
          catch (MediaException e) {
            source.handleError(7);
            return ready;
          }
        case Player.STARTED:
          ready = true;
          snapshotReady = true;
          videoControl.setVisible(true);
          source.handleError(2);
          return ready;
        default:
          return ready;
      }
      try {
        player.prefetch();
        return isReady();
      }
      catch (MediaException e) {
        return ready;
      }
    }
    catch (SecurityException e) {
      closePlayer();
      source.handleError(1);
      return ready;
    }
  }
  
  /**
   * Hides and stops only a started player; the STOPPED event that follows clears snapshotReady in
   * playerUpdate.
   */
  public final void stopPreview() {
    if (player != null && videoControl != null && 
        player.getState() == Player.STARTED) {
      videoControl.setVisible(false);
      try {
        player.stop();
      }
      catch (MediaException e) { }
    }
  }
  
  /**
   * Returns -5 before a started preview, -3 while the worker is busy, -4 while stopping, -2 for an
   * unknown state and 0 once the snapshot is queued.
   */
  public final int takeSnapshot() {
    int errorCode = 0;
    if (snapshotReady) {
      switch (IntHolder3.getValue(instance.state)) {
        case 0:
          synchronized (state) {
            IntHolder3.setValue(state, 2);
            (captureThread = new Thread(this)).start();
          }
          break;
        case 1:
          synchronized (state) {
            IntHolder3.setValue(state, 2);
            state.notify();
          }
          break;
        case 2:
        case 3:
        case 4:
          errorCode = -3;
          break;
        case 5:
          errorCode = -4;
          break;
        default:
          errorCode = -2;
      }
    }
    else
      errorCode = -5;
    return errorCode;
  }
  
  /**
   * Returns -5 before the preview starts, -1 without a FocusControl or autofocus support, and 1
   * otherwise.
   */
  public final int getAutoFocusSupport() {
    if (!snapshotReady) return -5;
    if (focusControl == null ||
        !((FocusControl)focusControl).isAutoFocusSupported()) return -1;
    return 1;
  }
  
  /**
   * Requests autofocus; returns getAutoFocusSupport's code when not 1, and 0 if autofocus is
   * already running.
   */
  public final int autoFocus() {
    int errorCode = 0;
    if ((errorCode = getAutoFocusSupport()) == 1) switch (IntHolder3.getValue(instance.state)) {
      case 0:
        synchronized (state) {
          IntHolder3.setValue(state, 4);
          (captureThread = new Thread(this)).start();
          errorCode = 0;
        }
        break;
      case 1:
        synchronized (state) {
          IntHolder3.setValue(state, 4);
          state.notify();
          errorCode = 0;
        }
        break;
      case 3:
      case 2:
        errorCode = -14;
        break;
      case 5:
        errorCode = -4;
        break;
      // A focus already in progress counts as success.
      case 4:
        errorCode = 0;
        break;
      default:
        errorCode = -2;
    }
    return errorCode;
  }
  
  /**
   * Each job ends with the worker setting 1 and waiting unless 5 was set. The loop exit resets the
   * state to 0 so the next request starts a new thread.
   */
  public final void run() {
    while (IntHolder3.getValue(state) != 5) {
      int snapshot = 0;
      switch (IntHolder3.getValue(state)) {
        case 2:
          // Focuses first when the inherited autoFocus flag is set.
          if (autoFocus) performAutoFocus();
          byte[] array = null;
          try {
            array = videoControl.getSnapshot(encodingName);
            source.loadImage(array);
          }
          catch (MediaException e) {
            // If the handler does not take error 6, the snapshot is retried with a null encoding,
            // the platform default; a second failure reports 0.
            boolean handled = source.handleError(6);
            if (!handled) {
              try {
                array = videoControl.getSnapshot(null);
                source.loadImage(array);
              }
              catch (MediaException ex) {
                source.handleError(0);
              }
            }
          }
          catch (SecurityException e) {
            source.handleError(1);
          }
          catch (IllegalStateException e) {
            source.handleError(8);
          }
          finally {
            // Drops the image buffer and runs the collector before the next job.
            array = null;
            System.gc();
          }
          break;
        case 3:
          // Stores the current choice, a space when null, before probing starts.
          saveEncoding(encodingName);
          // Tries each listed encoding with each size suffix. snapshot becomes 1 on the first
          // non-null image, which ends both loops, and every exception is ignored.
          for (int i = 0; snapshot == 0 && i < encodings.size(); i++) {
            String mime = (String)encodings.elementAt(i);
            for (int j = 0; snapshot == 0 && j < sizeSuffixes.length; j++) {
              String full = mime + sizeSuffixes[j];
              try {
                if (player.getState() != Player.STARTED)
                  player.start();
                byte[] array2 = videoControl.getSnapshot(full);
                if (array2 != null) {
                  encodingName = full;
                  snapshot = 1;
                }
              }
              catch (Exception e) { }
            }
          }
          // Stores the winning pairing, or the prior value when none worked.
          saveEncoding(encodingName);
          // Probing is over, so player errors are reported again.
          probeStage = 3;
          source.handleError(10);
          break;
        case 4:
          performAutoFocus();
          break;
        case 5:
          continue;
      }
      // Checking for 5 under the lock means destroy's notify cannot slip in between the check and
      // the wait.
      synchronized (state) {
        try {
          if (IntHolder3.getValue(state) != 5) {
            IntHolder3.setValue(state, 1);
            state.wait();
          }
        }
        catch (InterruptedException e) { }
      }
    }
    IntHolder3.setValue(state, 0);
  }
  
  /**
   * Keeps snapshotReady in step with player start and stop events and closes the player on CLOSED
   * or ERROR.
   */
  public final void playerUpdate(Player p, String event, Object eventData) {
    if (event.equals(PlayerListener.CLOSED)) closePlayer();
    else if (event.equals(PlayerListener.DEVICE_AVAILABLE) || 
        event.equals(PlayerListener.DEVICE_UNAVAILABLE) || 
        event.equals(PlayerListener.DURATION_UPDATED) || 
        event.equals(PlayerListener.END_OF_MEDIA)) {
    }
    else if (event.equals(PlayerListener.ERROR)) {
      // While calibration is pending (stage 2), errors are ignored so the probing can go on.
      if (probeStage != 2) {
        closePlayer();
        source.handleError(4);
      }
    }
    else if (event.equals(PlayerListener.STARTED))
      snapshotReady = true;
    else if (event.equals(PlayerListener.STOPPED)) {
      snapshotReady = false;
      source.handleError(3);
    }
    else if (event.equals(PlayerListener.VOLUME_CHANGED)) { }
  }
  
}
