package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot task that resets the owner's code, timer and task references to null.
 */
final class ClearTask
  extends TimerTask
{
  private final BookmarkManager owner;

  ClearTask(final BookmarkManager owner) {
    this.owner = owner;
  }

  public final void run() {
    BookmarkManager.clearCode(this.owner, (String) null);
    BookmarkManager.clearTimer(this.owner, (Timer) null);
    BookmarkManager.clearTimerTask(this.owner, (TimerTask) null);
  }
}
