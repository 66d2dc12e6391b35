/*
 * Shows a timed sequence of images on a white canvas, each with a caption looked up through the
 * owner's getString, plus an optional footer drawn at the bottom. startSlideshow resets the
 * position and calls advance, which loads the next image, repaints and schedules itself on the
 * canvas's Timer after that image's time. Calling advance early skips ahead. The images, captions
 * and millis arrays are indexed alike, so captions and millis need at least as many entries as
 * images.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start slideshow: each image with its caption for its time, a footer line at the bottom. When
 * the last image has had its time, or was skipped, the owner gets back in state 8.
 */
public final class SplashCanvas extends Canvas {

    private final BaseScreen owner;
    private final Timer timer = new Timer();
    private TimerTask task;
    private String[] images, captions;
    private int[] millis;
    private int index;
    private Image image;
    private String footer;

    public SplashCanvas(BaseScreen owner) {
        this.owner = owner;
        setCommandListener(owner);
    }

    public final void startSlideshow(String[] images, String[] captions, int[] millis) {
        this.images = images;
        this.captions = captions;
        this.millis = millis;
        this.index = -1;
        advance();
    }

    /**
     * Shows the next image; past the last one the slideshow ends, once.
     */
    public final void advance() {
        // Cancelling the pending task keeps a manual skip from being followed by the old timer
        // firing a second advance.
        if (task != null) {
            task.cancel();
        }
        // The first call moves index from -1 to 0. Once index has passed images.length, every
        // later call returns here, so the owner is called back only once even if a skip and the
        // timer both call advance.
        if (images == null || ++index > images.length) {
            return;
        }
        if (index == images.length) {
            owner.handleCommand(BaseScreen.backCommand, (byte) 8);
            return;
        }
        try {
            // An image that cannot be loaded leaves image null, so the caption still shows for its
            // time over a blank background.
            image = Image.createImage(images[index]);
        } catch (IOException e) {
            image = null;
        }
        repaint();
        task = new TimerTask() {
            public void run() {
                advance();
            }
        };
        timer.schedule(task, millis[index]);
    }

    public final void setFooter(String footer) {
        this.footer = footer;
        repaint();
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        // After the end, index equals images.length while the last image stays on screen; this
        // guard keeps the caption lookup inside the array.
        if (images != null && index < images.length && captions[index] != null) {
            g.drawString(owner.getString(captions[index]), getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (footer != null) {
            g.drawString(footer, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
