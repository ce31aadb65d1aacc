/*
 * Runs a list of {type, value} entries one step at a time, exposing position and total for
 * drawing. A FORWARD entry with value n yields positions 1..n, a BACKWARD one n-1 down to 0; the
 * step after the last of an entry moves on, and after the final entry isDone turns true. done
 * starts true, so step does nothing until reset, setForward or setBackward.
 */
package game.layout;

public class StepSequence {

	private static final int TYPE_INDEX = 0;
	private static final int VALUE_INDEX = 1;

	private static final int FORWARD = 1;
	private static final int BACKWARD = 2;

	private int[][] data;
	private int index;
	private int subIndex;
	private boolean finished;
	private boolean done = true;

	private int position;

	private int total;

	public void setData(int[][] data) {
		this.data = data;
	}

	public void reset() {
		startEntry(0);
		setDone(false);
	}

	// 设置前向里程;
	public void setForward(int total) {
		setData(new int[][] { { FORWARD, total } });
		reset();
	}

	// 设置后向里程;
	public void setBackward(int total) {
		setData(new int[][] { { BACKWARD, total } });
		reset();
	}

	public void step() {
		if (isDone())
			return;

		advanceStep(); // 推进一步

		if (isFinished())
			nextEntry();
	}

	public int getPosition() {
		return position;
	}

	public int getTotal() {
		return total;
	}

	private void startEntry(int index) {
		this.index = index;
		subIndex = 0;
		finished = false;
	}

	private int getCurrentType() {
		return data[index][TYPE_INDEX];
	}

	private int getCurrentValue() {
		return data[index][VALUE_INDEX];
	}

	private int getIndex() {
		return index;
	}

	private int getEntryCount() {
		return data.length;
	}

	private void nextEntry() {
		index = getIndex();

		if (++index >= getEntryCount()) {
			index = getEntryCount() - 1;

			setDone(true);
		} else {
			startEntry(index);
		}
	}

	private void advanceStep() {
		subIndex++;

		// The step past the end changes neither position nor total; with value 0 the first step
		// ends the entry before total is set.
		if (subIndex > getCurrentValue()) {
			subIndex = getCurrentValue();

			setFinished(true);
			return;
		}

		switch (getCurrentType()) {
			case FORWARD:
				// 前向: 1, 2, 3 ...
				total = getCurrentValue();
				position = subIndex;
				break;

			case BACKWARD:
				// 后向: 从总值递减
				total = getCurrentValue();
				position = total - subIndex;
				break;

			default:
				break;
		}
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	private boolean isFinished() {
		return finished;
	}

	private void setDone(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}
}
