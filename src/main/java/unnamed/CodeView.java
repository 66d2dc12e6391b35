/*
 * Renders a preview of one code into an off-screen image: the code drawn by the BookmarkManager,
 * its two text lines and a status sprite whose frame is 0 for valid data and 1 otherwise. The
 * constructors and loadCode store the data and text and then repaint, and resize reallocates the
 * image and repaints. getImage hands out that image, which each later repaint draws over in place.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CodeView {
    
    /**
     * Taken from the generator; it is painted into the buffer through its graphics, not onto the
     * screen.
     */
    private final Sprite sprite;
    private final Font titleFont;
    private final Font textFont;
    
    private final BookmarkManager generator;
    
    private Graphics graphics;
    private Image buffer;
    
    private int width;
    private int height;
    private int padding;
    
    private byte[] data = null;
    private String label = "";
    private final StringBuffer firstText = new StringBuffer();
    private final StringBuffer secondText = new StringBuffer();
    
    /**
     * Layout mode: 0 draws the code between two text lines, 1 draws the code only, and 2 is 0 with
     * a title line on top; any other value draws only the white background.
     */
    private int mode = 0;
    
    private CodeView(BookmarkManager generator, int mode, int width, int height) {
        this.generator = generator;
        
        sprite = (Sprite) this.generator.getLightSprite();
        sprite.setVisible(false);
        sprite.setFrame(1);
        
        this.mode = mode;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        setSize(width, height);
    }
    
    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        
        // Padding is one fortieth of the width, 6 pixels at width 240.
        padding = width / 40;
        
        // Each size gets a new image, so an Image obtained earlier from getImage keeps the old
        // size and content.
        buffer = Image.createImage(this.width, this.height);
        graphics = buffer.getGraphics();
    }
    
    public CodeView(BookmarkManager generator, int mode, byte[] data, String label, int width, int height) {
        this(generator, mode, width, height);
        this.label = label;
        this.data = data;
        
        if (this.data != null) {
            // A negative splitCode result drops the data, which hides the sprite in the preview.
            if (this.generator.splitCode(this.data, firstText, secondText) >= 0) {
                if (this.generator.isValidCode(this.data)) {
                    sprite.setFrame(0);
                }
                else {
                    sprite.setFrame(1);
                }
            }
            else {
                this.data = null;
            }
        }
        
        paintPreview();
    }
    
    public final void resize(int width, int height) {
        setSize(width, height);
        paintPreview();
    }
    
    public final byte[] getData() {
        return data;
    }
    
    public final void loadCode(String keyword, String number) {
        byte[] d;
        
        // Repaints only when the encoded array changes between null and non-null or is a different
        // object; arrays compare by reference, so any new array from encodeKeyValue counts as a
        // change.
        if (((d = generator.encodeKeyValue(keyword, number)) == null && data != null) || (d != null && data == null) || (d != null && data != null && !d.equals(data))) {
            data = d;
            firstText.setLength(0);
            firstText.append(keyword);
            secondText.setLength(0);
            secondText.append(number);
            
            // When encoding returns null the sprite frame is left as it was, but the repaint hides
            // the sprite.
            if (data != null) {
                if (generator.isValidCode(this.data)) {
                    sprite.setFrame(0);
                }
                else {
                    sprite.setFrame(1);
                }
            }
            
            paintPreview();
        }
    }
    
    public final boolean hasData() {
        if (data != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final Image getImage() {
        return buffer;
    }
    
    private void paintPreview() {
        int spriteEdge;
        int qrMargin;
        
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, width, height);
        
        if (generator == null) {
            graphics.drawString("No Code Generator", height >> 1, width >> 1, (Graphics.VCENTER | Graphics.HCENTER));
            return;
        }
        
        qrMargin = padding;
        // spriteEdge is the sprite width with padding on both sides; mode 1 keeps the code that
        // far from each side edge.
        spriteEdge = padding + sprite.getWidth() + padding;
        
        // the sprite is visible only if there's still data to show
        if (data != null) {
            sprite.setPosition(padding, height - (padding + sprite.getHeight()));
            sprite.setVisible(true);
        }
        else {
            sprite.setVisible(false);
        }
        
        switch (mode) {
            case 2:
                // title on top, then the same layout as mode 0
                graphics.setColor(0x00000000);
                graphics.setFont(titleFont);
                graphics.drawString(label, width >> 1, 0, (Graphics.TOP  | Graphics.HCENTER));
                
            case 0:
                // code with a text line above and below it, sprite in the lower left corner
                // height available for the code
                int codeHeight = height - sprite.getHeight() - 2 * padding - 2 * textFont.getHeight() - titleFont.getHeight();
                int codeWidth;
                // If the space is taller than the view is wide, the code is a square as wide as
                // the view.
                if (codeHeight > width) {
                    codeHeight = width;
                    codeWidth = width;
                }
                else if ((width / 2 - textFont.getHeight() / 2) < sprite.getWidth() + padding) {
                    codeHeight = Math.min(codeHeight, width);
                    codeWidth = codeHeight;
                }
                else {
                    codeHeight = Math.min((codeHeight + sprite.getHeight() + padding), width);
                    codeWidth = codeHeight;
                }
                
                int textHeight = titleFont.getHeight() + textFont.getHeight();
                Point2 topLeft = new Point2();
                Point2 bottomRight = new Point2();
                topLeft.x = (width - codeWidth) / 2;
                // Centres the code vertically after shifting it down by the title height, which
                // leaves one text line above it and one below.
                topLeft.y = (height + textHeight - textFont.getHeight() - codeHeight) / 2;
                bottomRight.x = (topLeft.x + codeWidth);
                bottomRight.y = (topLeft.y + codeHeight);
                
                // When the code's left edge is inside the sprite column and its top is below the
                // sprite's top, the box shrinks by the smaller of the two overlaps, half taken
                // from each side.
                if (topLeft.x < sprite.getWidth() + padding && topLeft.y > height - sprite.getHeight() - padding) {
                    int magnification = Math.min(sprite.getWidth() + padding - topLeft.x, topLeft.y - height + sprite.getHeight() + padding);
                    int delta = magnification / 2;
                    topLeft.x += delta;
                    topLeft.y += delta;
                    bottomRight.x -= delta;
                    bottomRight.y -= delta;
                }
                
                graphics.setFont(textFont);
                // The first text is anchored by its bottom on the code's top edge, and the second
                // by its top on the code's bottom edge.
                graphics.drawString(firstText.toString(), width >> 1, topLeft.y, (Graphics.BOTTOM | Graphics.HCENTER));
                generator.drawSynchronized(graphics, data, topLeft, bottomRight);
                graphics.drawString(secondText.toString(), width >> 1, bottomRight.y, (Graphics.TOP | Graphics.HCENTER));
                
                sprite.paint(graphics);
                break;
            case 1:
                // code only, between the sprite column and the right edge
                generator.drawSynchronized(graphics, data, new Point2(spriteEdge, qrMargin), new Point2(width - spriteEdge, height - qrMargin));
                
                sprite.paint(graphics);
                break;
        }
    }
}
