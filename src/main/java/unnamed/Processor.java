package unnamed;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

public abstract class Processor {
    /**
     * Starts disabled until setEnabled(true) is called.
     */
    protected boolean enabled = false;
    protected MainScreen source;

    public abstract boolean isReady();

    public abstract int size();

    public abstract void step();

    protected Processor(MainScreen source) {
        this.source = source;
    }

    public final void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Subclasses that don't override getPriority, getErrorCode or getProgress report -1.
     */
    public int getPriority() {
        return -1;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getProgress() {
        return -1;
    }
}
