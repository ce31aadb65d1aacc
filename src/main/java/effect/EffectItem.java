/*
 * State of one animated effect element: two tweens, a countdown, and a one-dimensional position
 * with a speed. tick ends the element's life, and bounceBetween keeps position inside bounds by
 * reflecting the speed.
 */
package effect;

import app.sprite.Tween;

public class EffectItem {

    public Tween source = new Tween();
    public Tween destination = new Tween();

    public int timeLeft;
    public int position;
    public int speed;
    public boolean active;

    public void tick() {
        // Marks the item inactive once timeLeft reaches 0 and clamps negatives to 0. Starting at
        // 1, one tick deactivates it.
        timeLeft--;
        if(timeLeft > 0)
            return;

        timeLeft = 0;
        active = false;
    }

    public void bounceBetween(int leftBound, int rightBound) {
        if (speed == 0)
            return;

        // At position 9 with speed 3 and right bound 10, position becomes 12, is clamped to 10,
        // and speed turns to -3.
        position += speed;
        if (position < leftBound) {
            position = leftBound;
            speed = -speed;
        } else if (position > rightBound) {
            position = rightBound;
            speed = -speed;
        }
    }
}
