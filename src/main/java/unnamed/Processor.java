package unnamed;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

public abstract class Processor {
    /**
     * Autofocus before each snapshot starts off until setAutoFocus(true) is called.
     */
    protected boolean autoFocus = false;
    protected MainScreen source;

    public abstract boolean isReady();

    public abstract int takeSnapshot();

    public abstract void stopPreview();

    protected Processor(MainScreen source) {
        this.source = source;
    }

    public final void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Subclasses that don't override calibrate, autoFocus or getAutoFocusSupport report -1.
     */
    public int calibrate() {
        return -1;
    }

    public int autoFocus() {
        return -1;
    }

    public int getAutoFocusSupport() {
        return -1;
    }
}
