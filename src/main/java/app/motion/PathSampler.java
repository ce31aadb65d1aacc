package app.motion;

/**
 * Walks the indices of a path's samples one step at a time, wrapping at either end.
 */
public class PathSampler {

    private int count;
    private int index;
    /**
     * 1 walks backward, 2 forward.
     */
    private byte direction = 2;

    public PathSampler(int count) {
        this.count = count;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public int getIndex() {
        return index;
    }

    /**
     * With 4 samples, forward goes 3 to 0 and reverse 0 to 3.
     */
    public void advance() {
        if (direction == 1) {
            index = (index + count - 1) % count;
        } else {
            index = (index + 1) % count;
        }
    }
}
