package app.text;

/**
 * A Tag of kind 2: sets the effect mode of the text that follows: 0 plain, 1 outline, 2 shadow.
 */
public interface EffectTag {

    int getMode();
}
