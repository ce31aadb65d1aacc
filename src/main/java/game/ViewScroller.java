package game;

import app.graphics.MapRenderer;
import app.graphics.Viewport;
import app.sprite.DisplayMode;
import game.actor.Actor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The object on the game canvas side that controls how the scroller and paths interact to show movement
 */
public class ViewScroller {
/*
* Static variables
*/
	private static short leftInset, topInset;
	/**
	 * These are static and shared by every instance, so readLayout must run before any scrolling
	 * uses them.
	 */
	private static short bottomInset;
	private static short usableWidth;
	private static short usableHeight;
	private static short usableBottom;
/*
* Non-static variables
*/
//Simple state info: 1 = following a target, 2 = moving to a point
	private byte state;
//Important objects used for handling scrolling
	private Viewport view;
	private ScrollPanel bounds;
	private MapRenderer animator;
//Scrolling speed control variables
	private Actor target;
	private PathWalker scroller = new PathWalker();
	private int targetX, targetY;
	private boolean arrived;

	public static void readLayout(DataInputStream _input) throws IOException {
		leftInset = _input.readShort();
		topInset = _input.readShort();
		bottomInset = _input.readShort();
		// The results are cast to short. For example, a screen height of 320 with topInset 40
		// gives usableHeight 280. usableBottom subtracts bottomInset from the height.
		usableWidth = (short) (DisplayMode.screenWidth - leftInset);
		usableHeight = (short) (DisplayMode.screenHeight - topInset);
		usableBottom = (short) (DisplayMode.screenHeight - bottomInset);
	}//End readLayout

	public ViewScroller(Viewport view, ScrollPanel _bounds, MapRenderer animator) {
		this.view = view;
		this.bounds = _bounds;
		this.animator = animator;
	}//End constructor
/*
* Update
*/
	public void update() {
		// State 1 follows the target, 2 runs a moveTo, and 0 moves nothing. Bounds are refreshed
		// on every update regardless.
		if (state == 1)
			followTarget();
		else if (state == 2)
			applyScrollMotion();

		notifyMoved();
	}//End update
/*
* Seperate path behaviors
*/
	public void follow(Actor _focus, boolean snapToTarget) {
		this.target = _focus;
		//Snap to the target before moving on?
		if (snapToTarget)
			moveTo(getTargetPosition(target), centerScroll(target), 0, true);

		// This is set after moveTo, which leaves state 2, so following takes over.
		state = 1;
	}//End follow
	private void followTarget() {
		// A pending snap is used once. The flag is cleared even when the map cannot scroll.
		if (target.snapPending) {
			snapToTarget();
			target.snapPending = false;
		}//Of if
		scrollToTarget();
	}//End followTarget
	private void snapToTarget() {
		if (!bounds.needsClampX())
			return;

		int _pos = target.getGridX();
		// x is centred on the target. y is pushed smoothly on every update instead.
		view.setX(_pos - view.getWidth() / 2);
	}//End snapToTarget
	private void scrollToTarget() {
		view.pushSmoothY(computeScroll(target));
	}//End scrollToTarget
	private final int targetPosition(Actor target) {
		return target.getGridX();
	}//Of private final int...
	private final int computeScroll(Actor target) {
		int usable = usableHeight;
		// For example, gridY 500 and usableHeight 280 give 220. Once the target is done,
		// usableBottom replaces usableHeight.
		if (target.isDone())
			usable = usableBottom;
		return target.getGridY() - usable;
	}//End computeScroll
	public final int centerScroll(Actor target) {
		return computeScroll(target) + view.getHeight() / 2;
	}//End centerScroll
	public final int getTargetPosition(Actor target) {
		return targetPosition(target);
	}//Of public final int...
	/**
	 * Targets are centre points. clampToBounds turns them into the view's top-left corner inside
	 * the bounds.
	 */
	public void moveTo(final int targetX, final int targetY, final int speed, final boolean snap) {
		state = 2;
		this.targetX = targetX;
		this.targetY = targetY;
		//Remember the view's current position
		final int _startX = view.getX();
		final int _startY = view.getY();
		//Set the target destination
		clampToBounds();

		//See if we're snapping
		if (snap) {
			// A snap moves the panel's scroller, not this view, and marks arrival at once.
			bounds.getViewport().reset(this.targetX, this.targetY);
			arrived = true;
		}//Of if we're simply snapping the focus
		else
			setMotion(_startX, _startY, this.targetX, this.targetY, speed);
	}//Of public void moveTo
	private void setMotion(int _startX, int _startY, int _targetX, int _targetY, int _speed) {
		scroller.setSpeed(_speed, 0);
		scroller.startPath(_startX, _startY, _targetX, _targetY);
	}//End setMotion
	public boolean hasArrived() {
		return arrived;
	}//Of hasArrived
	private void clampToBounds() {
		int width = view.getWidth();
		int height = view.getHeight();
		// For example, a 240 px view aimed at x 500 starts at 380. With maxX 600 its right edge
		// would be 620, so x becomes 360.
		targetX -= width / 2;
		targetY -= height / 2;
		//Verify the x target
		int minX = bounds.getMinX();
		int maxX = bounds.getMaxX();
		int minY = bounds.getMinY();
		int maxY = bounds.getMaxY();

		//Ensure we're staying in our bounds by clamping the target's position
		if (targetX < minX) {
			targetX = minX;
		} else if (targetX + width > maxX) {
			targetX = maxX - width;
		}//Of if we're within bounds

		//Verify the y target
		if (targetY < minY) {
			targetY = minY;
		} else if (targetY + height > maxY) {
			targetY = maxY - height;
		}//Of if we're within bounds

		// Any new target clears arrival. moveTo sets it again when snapping.
		arrived = false;
	}//End clampToBounds
	private void applyScrollMotion() {
		if (arrived)
			return;
		//Move the camera to the scroller's position
		if (scroller.advance())
			arrived = true;
		view.setPosition(scroller.getCurrentX(), scroller.getCurrentY());
	}//Of applyScrollMotion
	private void notifyMoved() {
		//Update the offsets with the view
		bounds.clampAll();
		if (animator.isShaking())
			animator.step();
	}//End notifyMoved
}//End of class
