/*
 * Handles a pooled projectile that follows an animator path. An Attack claims a free instance with
 * setUp, then launch places it at the path's start and starts the path. Each update advances the
 * path and clamps the move against water objects and the map search. It then damages targets
 * according to the owner's kind, switches to state 3 when the range is reached and to state 2
 * (explosion) on impact. Hiding, whether after the explosion's last frame, after a hit or on
 * leaving the view, tells the launcher once and returns the instance to the pool.
 */
package game.actor;

import app.motion.Animator;
import app.sprite.DeviceInfo;
import app.sprite.FixedMath;
import app.sprite.Gauge;
import app.sprite.MathUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.ScreenScale;
import app.graphics.Viewport;
import game.GameData;
import game.LevelData;
import game.data.MapData;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Actor {

	/**
	 * Supplies the sprite id, the animation slots and the damage bonus.
	 */
	private MapData data;
	private Animator path;
	private Attack launcher;
	private short damage;
	private short maxDistance;
	private short knockback;
	/**
	 * Grid x recorded at launch. The trail length is measured from it.
	 */
	private short startX;
	/**
	 * Makes launcher.decrement run at most once per claim. setUp clears it.
	 */
	private boolean finished;
	private static Gauge trail;
	private static Gauge altTrail;
	/**
	 * Pool flag. It is true after construction and after every hide, and false from setUp until
	 * the next hide.
	 */
	private boolean available;

	static {
		initTrails();
	}

	/**
	 * Hiding here, with no launcher, only sets finished and marks the instance free.
	 */
	public Projectile() {
		available = true;
		setHidden(true);
	}

	public void setUp(Attack launcher, MapData data) {
		available = false;
		actorKind = 9;
		this.launcher = launcher;
		this.data = data;
		// Range and knockback come from the launcher config at claim time, not at launch.
		maxDistance = launcher.data.range;
		knockback = launcher.data.knockback;
		finished = false;
	}

	/**
	 * Must follow setUp, because it reads data. Example: a power of 20 plus a damageBonus of 5
	 * gives 25. The projectile starts in move state 1 at the path's rounded position.
	 */
	public void launch(Animator path, short power, byte facing) {
		this.path = path;
		setHidden(false);
		// Example: power 20 with a damageBonus of 5 gives damage 25. The sum is narrowed to short.
		damage = (short) (power + data.damageBonus);
		setDirs((byte) 1, facing);
		spriteId = data.spriteId;
		Point2 pos = positionOf(path);
		setGridXIfChanged(pos.x);
		setGridYIfChanged(pos.y);
		startX = (short) getGridX();
		path.start();
		refreshCell();
	}

	private Point2 positionOf(Animator path) {
		Point2 pos = new Point2();
		pos.x = (int) FixedMath.roundToInt(path.getX());
		pos.y = (int) FixedMath.roundToInt(path.getY());
		return pos;
	}

	public byte getOwnerKind() {
		if (launcher != null) {
			return launcher.owner.actorKind;
		}
		return 0;
	}

	/**
	 * State 1 flies, state 3 keeps following the path after the range is reached, and state 2
	 * hides on its last frame. Every other state only advances the animation.
	 */
	public void update() {
		if (isHidden()) {
			return;
		}
		setStateFlag(false);
		byte state = getMoveDir();
		if (state != 1 && state != 3) {
			if (state == 2 && sprite.isLastFrame()) {
				setHidden(true);
			}
		} else {
			path.update();
			// A negative maxDistance turns off the range check.
			if (state == 1 && maxDistance >= 0 && isRangeReached()) {
				setMoveDir((byte) 3);
			}
			int x = getGridX();
			int y = getGridY();
			Point2 pos = positionOf(path);
			int dx = pos.x - x;
			int dy = pos.y - y;
			boolean blockedX = clampMoveX(dx);
			boolean blockedY = clampMoveY(dy);
			// When only X was cut short, the y position is restored, so the projectile holds its
			// row on that frame.
			if (blockedX && !blockedY) {
				setGridYIfChanged(y);
			}
			byte ownerKind = getOwnerKind();
			Rect box = sprite.getBox(0);
			boolean hit;
			// Shots from owner kind 1 hit enemies and level objects. All others hit only the world
			// actor.
			if (ownerKind == 1) {
				hit = hitEnemies(box);
			} else {
				hit = attack(GameData.getInstance().world, box, Actor.makeHitInfo(damage, knockback, (byte) 1), false);
				if (hit) {
					vanish();
				}
			}
			// Surface impact is checked only when nothing was hit.
			if (!hit) {
				checkImpact(dx, dy, blockedX, blockedY);
			}
		}
		if (!isStateFlag()) {
			sprite.nextFrame();
		}
		refreshCell();
		// Leaving the view hides the projectile in any state.
		if (!isNearView()) {
			setHidden(true);
		}
	}

	/**
	 * Any clamped axis explodes the projectile. An unclamped move explodes it when it is out of
	 * view or isScanHit reports a hit.
	 */
	private void checkImpact(int dx, int dy, boolean blockedX, boolean blockedY) {
		boolean impact;
		if (!blockedX && !blockedY) {
			if (!isNearView()) {
				impact = true;
			} else {
				impact = isScanHit();
			}
		} else {
			impact = true;
		}
		if (impact) {
			explode();
		}
	}

	/**
	 * Compares squared distances in fixed point. Example: a maxDistance of 10 gives 100, and path
	 * deltas of 6 and 8 sum to 100, so the range is reached.
	 */
	private boolean isRangeReached() {
		if (FixedMath.multiply(path.getDeltaX(), path.getDeltaX()) + FixedMath.multiply(path.getDeltaY(), path.getDeltaY()) >= FixedMath.fromInt(maxDistance * maxDistance)) {
			return true;
		}
		return false;
	}

	// Moves by the smallest allowed step; returns true when the move was cut short.
	protected boolean clampMoveX(int dx) {
		if (dx == 0) {
			return false;
		}
		// The smallest step in the direction of travel wins. Example: dx 10 with a water limit of
		// 4 and a search result of 7 moves 4 and reports the move as cut short.
		int[] candidates = new int[3];
		candidates[0] = dx;
		candidates[1] = findNearestX(LevelData.getInstance().waterObjects, dx);
		candidates[2] = searchX(dx);
		int move = dx > 0 ? MathUtil.min(candidates) : MathUtil.max(candidates);
		moveByX(move);
		return move != dx;
	}

	protected boolean clampMoveY(int dy) {
		if (dy == 0) {
			return false;
		}
		int[] candidates = new int[3];
		candidates[0] = dy;
		candidates[1] = findNearestY(LevelData.getInstance().waterObjects, dy);
		candidates[2] = searchY(dy);
		int move = dy > 0 ? MathUtil.min(candidates) : MathUtil.max(candidates);
		moveByY(move);
		return move != dy;
	}

	/**
	 * Every hide notifies the launcher at most once and frees the instance.
	 */
	public void setHidden(boolean value) {
		super.setHidden(value);
		if (value) {
			notifyFinished();
			onRemoved();
		}
	}

	private void notifyFinished() {
		if (!finished) {
			if (launcher != null) {
				launcher.decrement();
			}
			finished = true;
		}
	}

	protected void onStep(byte newMoveDir, byte newFaceDir) {
		switch (newMoveDir) {
		case 1:
			sprite.setCurrentIndex(data.animations[0]);
			break;
		case 2:
			sprite.setCurrentIndex(data.animations[1]);
			break;
		case 3:
			sprite.setCurrentIndex(data.animations[2]);
			break;
		default:
			break;
		}
		setFlipForDirReversed(newFaceDir);
	}

	/**
	 * Notifies the launcher at once, while the explosion plays. The finished flag stops the later
	 * hide from calling decrement again.
	 */
	private void explode() {
		setMoveDir((byte) 2);
		notifyFinished();
	}

	private void vanish() {
		setHidden(true);
	}

	/**
	 * Units are tried first and then water objects. The first successful attack hides the
	 * projectile.
	 */
	private boolean hitEnemies(Rect box) {
		if (attackAll(GameData.getInstance().units, box, Actor.makeHitInfo(damage, knockback, (byte) 1), true, false)) {
			vanish();
			return true;
		}
		if (0 != 0) {
			vanish();
			return true;
		}
		if (attackAll(LevelData.getInstance().waterObjects, box, Actor.makeHitInfo(damage, knockback, (byte) 1), true, false)) {
			vanish();
			return true;
		}
		return false;
	}

	public void onRemoved() {
		setFree(true);
		getGridY();
	}

	public void paint(Graphics graphics) {
		if (isHidden()) {
			return;
		}
		// The trail is drawn only for owner kind 1 with a plain or empty first path type, a straight
		// shot (type 2, which Attack launches on a straight Drift), and a shot still flying.
		if (getOwnerKind() == 1) {
			long pathType = launcher.data.items[0];
			if (pathType == 0L || pathType == Animator.PLAIN) {
				byte state = getMoveDir();
				if ((state == 1 || state == 3) && launcher.data.type == 2) {
					drawTrail(graphics, trail, startX);
				}
			}
		}
		super.paint(graphics);
	}

	/**
	 * Example: a startX of 50 and an x of 250 give 200, capped to the gauge size of 128. Travel in
	 * the positive direction shifts the bar left and flips it so it trails behind.
	 */
	private void drawTrail(Graphics graphics, Gauge bar, int fromX) {
		int direction = (int) FixedMath.roundToInt(path.getDeltaX());
		if (direction == 0) {
			return;
		}
		Viewport viewport = Actor.map.getViewport();
		int x = getGridX();
		int y = getGridY();
		int length = MathUtil.abs(x - fromX);
		int height = 2;
		boolean flipped = false;
		int screenX = viewport.toScreenX(x);
		int screenY = viewport.toScreenY(y);
		screenY--;
		int maxLength = bar.getSize();
		if (length > maxLength) {
			length = maxLength;
		}
		// the trail extends behind the direction of travel
		if (direction > 0) {
			screenX -= length;
			flipped = true;
		}
		bar.draw(graphics, screenX, screenY, length, height, 0, flipped);
	}

	/**
	 * Both gauges are 128 wide with scaled ranges, and smoothing is turned off on low-end devices.
	 */
	private static void initTrails() {
		int width = 128;
		int first = ScreenScale.scale(70);
		int second = ScreenScale.scale(30);
		boolean smooth = !DeviceInfo.lowEnd;
		trail = new Gauge(width, smooth);
		trail.setColors(16727871, 16775103);
		trail.setRange(first, second);
		altTrail = new Gauge(width, smooth);
		altTrail.setColors(6077695, 16777215);
		altTrail.setRange(first, second);
	}

	public boolean isFree() {
		return available;
	}

	public void setFree(boolean free) {
		available = free;
	}
}
