package app.sprite;

/**
 * A fixed-point position (x, y) and a direction or velocity (deltaX, deltaY). Angles are whole
 * degrees in FixedMath format; 0 points right and 90 down the screen.
 */
public class Tween {

    public long x;
    public long y;
    public long deltaX;
    public long deltaY;

    public Tween() {
    }

    /**
     * The point length away from (x, y) at angle, with the unit direction of that angle.
     */
    public static Tween create(long x, long y, long length, long angle) {
        Tween t = new Tween();
        t.setAngle(angle);
        t.x = x + FixedMath.multiply(length, t.deltaX);
        t.y = y + FixedMath.multiply(length, t.deltaY);
        return t;
    }

    /**
     * Velocity components of speed at angle.
     */
    public static Tween fromVelocity(long speed, long angle) {
        Tween t = new Tween();
        t.setAngle(angle);
        t.deltaX = FixedMath.multiply(speed, t.deltaX);
        t.deltaY = FixedMath.multiply(speed, t.deltaY);
        return t;
    }

    /**
     * Sets the direction to the unit vector of angle.
     */
    public void setAngle(long angle) {
        long radians = FixedMath.multiply(angle, FixedMath.pi) / 180;
        deltaX = FixedMath.cos(radians);
        deltaY = FixedMath.sin(radians);
    }

    /**
     * Sets the offset that compute turns into a direction.
     */
    public void setOffset(long dx, long dy) {
        x = dx;
        y = dy;
    }

    /**
     * Sets the direction to the unit vector along the offset; a zero offset gives no direction.
     */
    public void compute() {
        long length = FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
        if (length == 0) {
            deltaX = 0;
            deltaY = 0;
            return;
        }
        deltaX = FixedMath.divide(x, length);
        deltaY = FixedMath.divide(y, length);
    }

    /**
     * Moves the position toward the target's position by this tween's deltas, stopping on it.
     */
    public void step(Tween target) {
        x = approach(x, target.x, deltaX);
        y = approach(y, target.y, deltaY);
    }

    private static long approach(long from, long to, long delta) {
        delta = FixedMath.abs(delta);
        if (from < to) {
            return from + delta < to ? from + delta : to;
        }
        return from - delta > to ? from - delta : to;
    }
}
