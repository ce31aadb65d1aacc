/*
 * Tracks a cursor over count items that wraps at both ends, plus a visible window of windowSize
 * consecutive indices that scrolls to keep the cursor inside it. Moves that stay in range shift
 * the window only when the cursor passes one of its edges, while wrapping jumps the window to the
 * opposite end. The enabled flags let moveNextEnabled and movePrevEnabled skip items.
 */
package game.widget;

public class CircularIndex {
	private int windowStart, windowEnd, current;
	private int windowSize;
	private int count;
	private boolean[] enabled;

	public CircularIndex(int count, int size) {
		this.count = count;
		// The window is never larger than the item count.
		windowSize = Math.min(count, size);
		enabled = new boolean[this.count];
		for (int i = 0; i < enabled.length; ++i)
			enabled[i] = true;
		reset();
	}

	public CircularIndex(int count) {
		this(count, count);
	}

	public void reset() {
		setWindowStart(0);
		current = 0;
	}

	public boolean isEnabled(int i) {
		return i >= 0 && i < count ? enabled[i] : false;
	}

	/**
	 * Tries each other index in order. If none is enabled, the cursor stays put.
	 */
	public void moveNextEnabled() {
		for (int i = 1; i < count; ++i) {
			int test = (current + i) % count;
			if (isEnabled(test)) {
				moveForward(i);
				return;
			}
		}
	}

	public void movePrevEnabled() {
		for (int i = 1; i < count; ++i) {
			// Java's % keeps the sign of the dividend, so negative results are shifted into
			// 0..count-1.
			int test = (current - i) % count;
			if (test < 0)
				test += count;
			if (isEnabled(test)) {
				moveBackward(i);
				return;
			}
		}
	}

	public void moveForward(int n) {
		if (n < 0)
			throw new IllegalArgumentException();
		if (count == 1)
			return;
		// Example with count 10 and a window of 4 over 0..3: stepping from 3 to 4 calls
		// fitWindowEnd(4), giving a window of 1..4. Stepping from 9 to 10 wraps the cursor to 0,
		// and the window returns to 0..3.
		current += n;
		if (current >= count) {
			current %= count;
			setWindowStart(current);
		} else if (current > windowEnd)
			fitWindowEnd(current);
	}

	public void moveBackward(int n) {
		if (n < 0)
			throw new IllegalArgumentException();
		if (count == 1)
			return;
		current -= n;
		if (current < 0) {
			current %= count;
			current = (current + count) % count;
			fitWindowEnd(current);
		} else if (current < windowStart)
			setWindowStart(current);
	}

	/**
	 * Clamps at the last item: with count 10 and size 4, a start of 8 becomes a window of 6..9.
	 */
	private void setWindowStart(int value) {
		windowStart = value;
		windowEnd = windowStart + windowSize - 1;
		if (windowEnd > count - 1) {
			windowEnd = count - 1;
			windowStart = windowEnd - windowSize + 1;
		}
	}

	public int getWindowStart() {
		return windowStart;
	}

	private void fitWindowEnd(int value) {
		windowEnd = value;
		windowStart = windowEnd - windowSize + 1;
		if (windowStart < 0) {
			windowStart = 0;
			windowEnd = windowStart + windowSize - 1;
		}
	}

	public int getWindowEnd() {
		return windowEnd;
	}

	/**
	 * Moves one step at a time so the window follows the cursor as it would on separate moves.
	 */
	public void resetAndAdvance(int amount) {
		reset();
		for (int i = 0; i < amount; ++i)
			moveForward(1);
	}

	public int getCurrent() {
		return current;
	}

	public int getCount() {
		return count;
	}

	public int getWindowSize() {
		return windowSize;
	}
}
