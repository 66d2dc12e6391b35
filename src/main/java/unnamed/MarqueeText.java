/*
 * Shows one line of text in a rectangle, scrolling it sideways on its own thread when it is wider
 * than the area and asking the host to refresh after each step. start takes a snapshot of the text
 * and then either launches the thread or aligns the text once. paint draws that snapshot at the
 * current offset, clipped to the area. stop clears the thread field and wakes the thread, and the
 * run loop exits once it no longer finds itself there. Changes to the text, width, scroll mode or
 * alignment restart a running marquee, so the snapshot and offset are rebuilt.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MarqueeText implements Runnable {
    
    private static String gap = "   ";
    
    private Refreshable host = null;
    
    private Font font = null;
    
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    
    private String text;
    /**
     * Snapshot taken by start and rotated by the scroll thread; paint draws nothing while it is
     * null.
     */
    private String visibleText;
    private String paddedText;
    
    /**
     * Left edge of the drawn text, reset to areaX by start and moved left by step pixels on each
     * tick.
     */
    private int textX;
    /**
     * The private constructor sets 500 ms between steps and 6 pixels per step.
     */
    private int delay;
    
    private int step;
    
    private int textColor;
    private int bgColor;
    
    private int alignment;
    
    private byte scrollMode;
    
    private boolean hasBackground;
    
    private boolean running = false;
    
    /**
     * The scrolling thread compares this with itself to know it is still current; volatile, so a
     * stop from another thread is seen by the loop.
     */
    private volatile Thread thread = null;
    
    private MarqueeText() {
        host = null;
        font = null;
        areaHeight = 0;
        areaWidth = 0;
        areaY = 0;
        areaX = 0;
        visibleText = null;
        text = null;
        paddedText = gap;
        textX = 0;
        delay = 500;
        step = 6;
        alignment = 1;
        scrollMode = 1;
        hasBackground = false;
        textColor = 0x00000000;
        bgColor = 0x00FFFFFF;
    }
    
    private MarqueeText(Refreshable host, Font font) {
        this();
        this.host = host;
        this.font = font;
    }
    
    public MarqueeText(Refreshable host, Font font, int textColor, int bgColor) {
        this(host, font);
        setColors(textColor, bgColor);
    }
    
    public MarqueeText(Refreshable host, Font font, int textColor, int bgColor, byte alignment, byte scrollMode) {
        this(host, font);
        setColors(textColor, bgColor);
        this.alignment     = alignment;
        this.scrollMode    = scrollMode;
    }
    
    final void setBounds(int areaX, int areaY, int areaWidth, int areaHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaHeight = areaHeight;
        
        // Only a width change restarts, because width decides whether scrolling is needed; a new
        // areaX takes effect at the next start, which resets textX.
        if (this.areaWidth != areaWidth) {
            this.areaWidth = areaWidth;
            if (running) {
                stop();
                start();
            }
        }
    }
    
    private void setColors(int textColor, int bgColor) {
        this.textColor = textColor;
        this.bgColor = bgColor;
    }
    
    public final void setText(String text) {
        // The comparison allows for null, so setting the same text again leaves the marquee
        // undisturbed.
        if ((text == null && this.text != null) || (text != null && this.text == null) || (text != null && this.text != null && !this.text.equals(text))) {
            this.text = text;
            if (running) {
                stop();
                start();
            }
        }
    }
    
    public final void setTextArea(String text, int areaX, int areaY, int areaWidth, int areaHeight) {
        setBounds(areaX, areaY, areaWidth, areaHeight);
        setText(text);
    }
    
    public final void enableBackground(boolean enabled) {
        hasBackground = enabled;
    }
    
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    
    public final void setAlignAndMode(byte scrollMode, byte alignment) {
        if (this.scrollMode != scrollMode || this.alignment != alignment) {
            this.scrollMode    = scrollMode;
            this.alignment     = alignment;
            if (running) {
                stop();
                start();
            }
        }
    }
    
    public final void paint(Graphics graphics) {
        if (visibleText == null) {
            return;
        }
        
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        int color = graphics.getColor();
        
        // clipRect intersects with the caller's clip, which is saved above and restored afterwards
        // along with the colour.
        graphics.clipRect(areaX, areaY, areaWidth, areaHeight);
        
        if (hasBackground) {
            graphics.setColor(bgColor);
            graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
        }
        
        if (font != null) {
            graphics.setFont(font);
        }
        
        graphics.setColor(textColor);
        
        switch (alignment) {
            case 2:
                // Anchor 0x14 is TOP | LEFT, and y puts the line in the vertical middle of the
                // area; both alignments draw at textX, which start has already centred for
                // alignment 2.
                graphics.drawString(visibleText, textX, areaY + (areaHeight - font.getHeight()) / 2, 0x00000014);
                break;
            default:
                graphics.drawString(visibleText, textX, areaY + (areaHeight - font.getHeight()) / 2, 0x00000014);
                break;
        }
        
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);
        graphics.drawString("", clipX, clipY, 0);
    }
    
    public final void start() {
        visibleText = text;
        textX = areaX;
        
        if (visibleText != null) {
            int textWidth;
            // Text wider than the area scrolls on a new thread; otherwise it stays in place and
            // the host is refreshed once.
            if ((textWidth = font.stringWidth(visibleText)) > areaWidth) {
                thread = new Thread(this);
                thread.start();
            }
            else {
                // alignment 2 centers text that fits
                if (alignment == 2) {
                    textX = areaX + (areaWidth - textWidth) / 2;
                }
                host.refresh();
            }
        }
        
        // running is set even when no thread was started, so later changes still restart the
        // marquee.
        running = true;
    }
    
    public final void stop() {
        if (thread != null) {
            // Notifying on the thread object wakes its timed wait at once, and clearing the field
            // makes its loop exit.
            synchronized (thread) {
                thread.notify();
                thread = null;
                running = false;
            }
        }
    }
    
    public final void run() {
        Thread self = Thread.currentThread();
        
        // Waits one delay before the first step.
        if (thread != null) {
            synchronized (self) {
                try {
                    self.wait(delay);
                }
                catch (InterruptedException e) {}
            }
        }
        
        // A stop or restart during the first delay ends this thread before it scrolls.
        if (thread != self) {
            return;
        }
        
        if (scrollMode == 0) { // scroll mode 0 appends the gap so the text wraps around
            if (paddedText != null) {
                visibleText = visibleText.concat(paddedText);
            }
        }
        
        while (thread == self) {
            textX -= step;
            
            if (scrollMode == 1) { // restarts from the left edge once the end has scrolled in
                // Compares the right end of the text plus a space with the area's right edge; once
                // that end is inside the area, the text jumps back to the start.
                if (textX + font.stringWidth(visibleText + " ") < areaX + areaWidth) {
                    textX = areaX;
                }
            }
            else {
                // Characters that have fully left the left edge move to the end of the string and
                // textX advances by their width, so the drawn text stays continuous; with step 6
                // and a 5-pixel first character, textX at areaX - 6 becomes areaX - 1.
                String movingChars = String.valueOf(visibleText.charAt(0));
                
                while (textX + font.stringWidth(movingChars) <= areaX) {
                    visibleText = visibleText.substring(1);
                    visibleText = visibleText.concat(movingChars);
                    textX += font.stringWidth(movingChars);
                    movingChars = String.valueOf(visibleText.charAt(0));
                }
            }
            
            host.refresh();
            
            if (thread != null) {
                // Waits on itself, the same object that stop notifies.
                synchronized (self) {
                    try {
                        self.wait(delay);
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
}
