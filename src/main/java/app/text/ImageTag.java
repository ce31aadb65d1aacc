package app.text;

/**
 * A Tag of kind 3: draws one cell of the registry's tile set imageIndex, taking width by height in
 * the line.
 */
public interface ImageTag {

    int getImageIndex();

    int getFrameIndex();

    int getWidth();

    int getHeight();
}
