package app.text;

/**
 * Draws one cell of the registry's tile set imageIndex, taking width by height in the line.
 */
public class ImageTag extends Tag {

    private int imageIndex;
    private int frameIndex;
    private int width;
    private int height;

    public ImageTag(String key, int imageIndex, int frameIndex, int width, int height) {
        super(key);
        this.imageIndex = imageIndex;
        this.frameIndex = frameIndex;
        this.width = width;
        this.height = height;
    }

    public byte getKind() {
        return 3;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
