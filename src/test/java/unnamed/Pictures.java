/*
 * Builds PNG temp files for the camera to read: a barcode encoded by ZXing, or the app's own dot
 * code, each drawn black on white and centred on a white 320x240 picture by photo. dotCode draws
 * through the running MIDlet, so Phone must have started first.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Pictures for the camera stand-in: a code in the middle of a white 320x240 photo.
 */
final class Pictures {

    /**
     * Hints given after the size are set to true.
     */
    static File code(BarcodeFormat format, String text, int size, EncodeHintType... flags) throws Exception {
        // Margin 1 and a square Data Matrix shape hold for every call; each flag passed after the
        // size then adds its hint with the value TRUE.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, com.google.zxing.datamatrix.encoder.SymbolShapeHint.FORCE_SQUARE);
        for (EncodeHintType flag : flags) {
            hints.put(flag, Boolean.TRUE);
        }
        // Only text with a character above 0x7f gets a character set: text made wholly of CJK
        // ideographs, such as the two Kanji of the QR test, is encoded as Shift_JIS, and mixed
        // text such as "café ✓" as UTF-8.
        if (text.matches(".*[^\\x00-\\x7f].*")) {
            hints.put(EncodeHintType.CHARACTER_SET, text.matches("[\\u4e00-\\u9fff]+") ? "Shift_JIS" : "UTF-8");
        }
        BitMatrix m = new MultiFormatWriter().encode(text, format, size, size, hints);
        BufferedImage code = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                code.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return photo(code);
    }

    static File photo(BufferedImage code) throws Exception {
        BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        // Integer division centres the code: a 160x160 code lands at (80, 40), a 230x230 one at
        // (45, 5).
        g.drawImage(code, (320 - code.getWidth()) / 2, (240 - code.getHeight()) / 2, null);
        g.dispose();
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(photo, "png", file);
        return file;
    }

    /**
     * The app's own dot code for these 16 bytes, drawn by its CodeRenderer at size x size.
     */
    static File dotCode(byte[] code, int size) throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(size, size);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, size, size);
        // The MIDP image is filled white first, and the store draws the code over the whole size x
        // size square; its pixels are then copied, scanline size, into an AWT image.
        Phone.screen().getStore().drawSynchronized(g, code, new Point2(0, 0), new Point2(size, size));
        int[] rgb = new int[size * size];
        image.getRGB(rgb, 0, size, 0, 0, size, size);
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, size, size, rgb, 0, size);
        return photo(picture);
    }

    static File blank() throws Exception {
        // A new 1x1 RGB image is a single black pixel, so the photo holds no readable code.
        return photo(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
    }
}
