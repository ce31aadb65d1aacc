package app.text;

/**
 * A Tag of kind 5: draws the registry's label at index, taking width in the line.
 */
public interface LabelTag {

    int getIndex();

    int getWidth();
}
