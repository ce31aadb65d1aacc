/*
 * Runs a queued script of steps, one step at a time on each update: move steps configure and start
 * the shared Ramp and finish when it stops, and wait steps count down update calls. start
 * allocates the node list, enqueueMove and enqueueWait append linked nodes, begin points at the
 * first node and sets running, and update then drives execute until the last node completes. start
 * must come before the enqueue calls and begin, because sequence stays null until then.
 */
package game.widget;

import app.motion.Ramp;

public class ActionQueue {
	/**
	 * Every move step reuses this one engine, and getEngine hands callers the same instance.
	 */
	private Ramp engine = new Ramp();
	private NodeList sequence;
	private short count;
	private boolean running;
	/**
	 * Countdown for the current wait step, set by setWaitTicks and decremented by tickWait.
	 */
	private int waitTicks;

	public void start(int size) {
		sequence = new NodeList(size);
		count = 0;
	}

	public void begin() {
		sequence.setCurrent(0);
		running = true;
	}

	// links the previous node to the new one; the last node ends with -1
	private void append(Node node) {
		sequence.setNode(count, node);
		node.next = -1;
		if (count > 0) {
			Node prev = sequence.getNode(count - 1);
			prev.next = count;
		}
		++count;
	}

	public void enqueueMove(int start, int end, int velocity, int acceleration) {
		append(createMove(start, end, velocity, acceleration));
	}

	public void enqueueWait(int time) {
		append(createWait(time));
	}

	public void update() {
		if (!running)
			return;
		if (execute(sequence))
			running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public Ramp getEngine() {
		return engine;
	}

	/**
	 * status is read before setModeOne, so the call that dispatches a node never also checks it,
	 * and completion is tested from the next call on. When a node is done, a next index of -1 or
	 * one past the list ends the script: the list switches to mode two and execute returns true,
	 * so update clears running.
	 */
	private boolean execute(NodeList nodes) {
		if (nodes == null)
			return true;
		byte status = nodes.getMode();
		Node start = nodes.getCurrent();
		if (status == 0) {
			dispatch(start);
			nodes.setModeOne();
		}
		boolean done = false;
		if (status == 1)
			done = checkCondition(start);
		Node current = nodes.getCurrent();
		if (start.type != current.type)
			return false;
		if (done) {
			short nextIP = start.next;
			if (nextIP < 0 || nextIP >= nodes.size()) {
				nodes.setModeTwo();
				return true;
			}
			nodes.setCurrent(nextIP);
		}
		return false;
	}

	private void dispatch(Node node) {
		switch (node.type) {
		case 1:
			applyMove(node);
			break;
		case 2:
			setWaitTicks(node);
			break;
		default:
		}
	}

	private boolean checkCondition(Node node) {
		boolean done = false;
		switch (node.type) {
		case 1:
			done = checkEngineIdle(node);
			break;
		case 2:
			done = tickWait(node);
			break;
		default:
		}
		return done;
	}

	public Node createMove(int start, int end, int velocity, int acceleration) {
		Node node = new Node();
		node.type = 1;
		node.values = new int[4];
		node.values[0] = start;
		node.values[1] = end;
		node.values[2] = velocity;
		node.values[3] = acceleration;
		return node;
	}

	private void applyMove(Node node) {
		int start = node.values[0];
		int end = node.values[1];
		int velocity = node.values[2];
		int acceleration = node.values[3];
		engine.configure(start, end, velocity, acceleration);
		engine.start();
	}

	/**
	 * Reports done only on the update in which the engine goes from running to stopped.
	 */
	private boolean checkEngineIdle(Node node) {
		boolean done = false;
		if (engine.isRunning()) {
			engine.update();
			if (!engine.isRunning())
				done = true;
		}
		return done;
	}

	public Node createWait(int time) {
		Node node = new Node();
		node.type = 2;
		node.values = new int[1];
		node.values[0] = time;
		return node;
	}

	private void setWaitTicks(Node node) {
		waitTicks = node.values[0];
	}

	/**
	 * Decrements before testing, so a wait of 3 ends on the third check, and a wait of 0 or less
	 * ends on the first.
	 */
	private boolean tickWait(Node node) {
		boolean done = false;
		--waitTicks;
		if (waitTicks <= 0)
			done = true;
		return done;
	}
}
