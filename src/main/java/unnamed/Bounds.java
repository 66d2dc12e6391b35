package unnamed;

/**
 * Width and height of the block PixelImage.convertToBytes cropped.
 */
final class Bounds {
    public int width;
    public int height;
}
