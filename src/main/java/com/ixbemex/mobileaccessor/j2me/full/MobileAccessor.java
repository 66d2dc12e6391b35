/*
 * Passes each MIDlet lifecycle call to MainScreen as an action code: 0 for the first start, 3 for
 * a resume, 2 for a pause and 1 for destroy.
 */
package com.ixbemex.mobileaccessor.j2me.full;

import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;

public final class MobileAccessor extends MIDlet
{
    private boolean started = false;
    private final BaseScreen controller = new MainScreen(this);
    
    protected final void startApp()
    {
        if (!started) {
            controller.handleAction(0);
            started = true;
        } else {
            controller.handleAction(3);
        }
    }
    
    protected final void pauseApp()
    {
        controller.handleAction(2);
    }

    public final void destroyApp(boolean unconditional)
    {
        controller.handleAction(1);
        // Cleared so that a later startApp sends action 0 again rather than a resume.
        started = false;
    }
}
