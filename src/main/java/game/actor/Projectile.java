package game.actor;

import app.physics.Trajectory;
import app.sprite.DeviceInfo;
import app.sprite.Fixed;
import app.sprite.GradientBar;
import app.sprite.MathUtil;
import app.sprite.Point;
import app.sprite.Rect;
import app.sprite.ScreenScale;
import app.graphics.Viewport;
import game.GameData;
import game.LevelData;
import game.data.ProjectileData;
import game.data.ShotType;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled shot. available is true while the instance is free for reuse, and init claims it.
 */
public class Projectile extends Actor {

	private ProjectileData data;
	private Trajectory path;
	private Launcher launcher;
	private short attackRange;
	private short maxDistance;
	private short hitCount;
	private short startX;
	private boolean finished;
	private static GradientBar trail;
	private static GradientBar altTrail;

	static {
		initTrails();
	}

	public Projectile() {
		available = true;
	}

	public void init(Launcher launcher, ProjectileData data) {
		available = false;
		dir = 9;
		this.launcher = launcher;
		this.data = data;
		// Range and hit count come from the launcher config at claim time, not at launch.
		maxDistance = launcher.config.range;
		hitCount = launcher.config.hitCount;
		finished = false;
	}

	public void launch(Trajectory path, short power, byte facing) {
		this.path = path;
		// Example: power 20 with attackBonus 5 gives attackRange 25. The sum is narrowed to short.
		attackRange = (short) (power + data.attackBonus);
		startAction((byte) 1, facing);
		setSpriteId(data.spriteId);
		Point pos = positionOf(path);
		setGridX(pos.x);
		setGridY(pos.y);
		// startX anchors the trail length drawn in render.
		startX = (short) getGridX();
		path.start();
		refreshCell();
	}

	private Point positionOf(Trajectory path) {
		Point pos = new Point();
		pos.x = (int) Fixed.toInt(path.getX());
		pos.y = (int) Fixed.toInt(path.getY());
		return pos;
	}

	public byte getOwnerDir() {
		if (launcher != null) {
			return launcher.owner.dir;
		}
		return 0;
	}

	public void update() {
		if (isHidden()) {
			return;
		}
		setMoving(false);
		byte state = getMoveDir();
		// States 1 and 3 fly. In state 2 the impact animation plays, then the shot hides.
		if (state != 1 && state != 3) {
			if (state == 2 && sprite.isEnded()) {
				setHidden(true);
			}
		} else {
			path.step();
			// A negative maxDistance means unlimited range. The check runs only in state 1, so the
			// switch to 3 happens once.
			if (state == 1 && maxDistance >= 0 && isRangeReached()) {
				setState((byte) 3);
			}
			int x = getGridX();
			int y = getGridY();
			Point pos = positionOf(path);
			int dx = pos.x - x;
			int dy = pos.y - y;
			boolean blockedX = clampMoveX(dx);
			boolean blockedY = clampMoveY(dy);
			// If only the horizontal move was cut short, the row is realigned.
			if (blockedX && !blockedY) {
				alignY(y);
			}
			byte ownerDir = getOwnerDir();
			int count = 0;
			Rect box = sprite.getHitBox(0, 1);
			boolean hit;
			// Shots from owner dir 1 hit enemies and level objects. All others hit only the world
			// actor.
			if (ownerDir == 1) {
				hit = hitEnemies(box);
			} else {
				hit = checkTarget(GameData.getInstance().world, box, Actor.buildMask(attackRange, hitCount, (byte) 1), false);
				if (hit) {
					vanish();
				}
			}
			// A shot that hit something has already vanished, so the wall check is skipped.
			if (!hit) {
				checkImpact(dx, dy, blockedX, blockedY);
			}
		}
		if (!isIdle()) {
			sprite.advanceAnim();
		}
		refreshCell();
		// A shot that is no longer updated is hidden, which returns it to the launcher.
		if (!isUpdated()) {
			setHidden(true);
		}
	}

	private void checkImpact(int dx, int dy, boolean blockedX, boolean blockedY) {
		int count = 0;
		boolean impact;
		if (!blockedX && !blockedY) {
			if (isOutOfView()) {
				impact = true;
			} else {
				impact = hitsWall(LevelData.getInstance().map);
			}
		} else {
			impact = true;
		}
		if (impact) {
			explode();
		}
	}

	private boolean isRangeReached() {
		// Squared lengths are compared to avoid a square root. Example: maxDistance 10 trips once
		// dx² + dy² reaches 100.
		if (Fixed.mul(path.getDeltaX(), path.getDeltaX()) + Fixed.mul(path.getDeltaY(), path.getDeltaY()) >= Fixed.fromInt(maxDistance * maxDistance)) {
			return true;
		}
		return false;
	}

	// Moves by the smallest allowed step; returns true when the move was cut short.
	protected boolean clampMoveX(int dx) {
		if (dx == 0) {
			return false;
		}
		int[] candidates = new int[3];
		candidates[0] = dx;
		candidates[1] = limitX(dx);
		candidates[2] = mapLimitX(LevelData.getInstance().map, dx);
		// Takes the shortest move in the travel direction. Example: dx 5 with limits 3 and 5 moves
		// 3 and returns true.
		int move = dx > 0 ? MathUtil.min(candidates) : MathUtil.max(candidates);
		moveX(move);
		return move != dx;
	}

	protected boolean clampMoveY(int dy) {
		if (dy == 0) {
			return false;
		}
		int[] candidates = new int[3];
		candidates[0] = dy;
		candidates[1] = limitY(dy);
		candidates[2] = mapLimitY(LevelData.getInstance().map, dy);
		int move = dy > 0 ? MathUtil.min(candidates) : MathUtil.max(candidates);
		moveY(move);
		return move != dy;
	}

	public void setHidden(boolean z) {
		super.setHidden(z);
		if (z) {
			notifyFinished();
		}
	}

	/**
	 * The launcher hears about a shot once, whether it explodes, vanishes or is hidden later.
	 */
	private void notifyFinished() {
		if (!finished) {
			if (launcher != null) {
				launcher.onFinished();
			}
			finished = true;
		}
	}

	protected void handleInput(byte a1, byte a2) {
		switch (a1) {
		case 1:
			sprite.setAnimation(data.animIndices[0]);
			break;
		case 2:
			sprite.setAnimation(data.animIndices[1]);
			break;
		case 3:
			sprite.setAnimation(data.animIndices[2]);
			break;
		default:
			break;
		}
		handleDefault(a2);
	}

	private void explode() {
		// State 2 plays the impact animation while the launcher is told right away. The later
		// setHidden will not notify again.
		setState((byte) 2);
		notifyFinished();
	}

	private void vanish() {
		setHidden(true);
	}

	private boolean hitEnemies(Rect box) {
		if (checkTargets(GameData.getInstance().enemies, box, Actor.buildMask(attackRange, hitCount, (byte) 1), true, false)) {
			vanish();
			return true;
		}
		// This condition is always false, so the branch never runs.
		if (0 != 0) {
			vanish();
			return true;
		}
		if (checkTargets(LevelData.getInstance().objects, box, Actor.buildMask(attackRange, hitCount, (byte) 1), true, false)) {
			vanish();
			return true;
		}
		return false;
	}

	public void onRemoved() {
		getSlot().free();
		getGridY();
	}

	public void render(Graphics graphics) {
		if (isHidden()) {
			return;
		}
		// The trail is drawn only for owner dir 1 with mode 1, style 1, a plain or empty first
		// path type, a straight shot, and a shot still flying.
		if (getOwnerDir() == 1 && launcher.config.mode == 1 && launcher.config.style == 1) {
			long pathType = launcher.config.pathTypes[0];
			if (pathType == 0L || pathType == Trajectory.PLAIN) {
				byte state = getMoveDir();
				if ((state == 1 || state == 3) && launcher.config.shotType == ShotType.STRAIGHT) {
					drawTrail(graphics, trail, startX);
				}
			}
		}
		super.render(graphics);
	}

	private void drawTrail(Graphics graphics, GradientBar bar, int fromX) {
		int direction = (int) Fixed.toInt(path.getDeltaX());
		// Vertical travel draws no trail.
		if (direction == 0) {
			return;
		}
		Viewport viewport = Actor.context.getViewport();
		int x = getGridX();
		int y = getGridY();
		int length = MathUtil.abs(x - fromX);
		int height = 2;
		boolean flipped = false;
		int screenX = viewport.toScreenX(x);
		int screenY = viewport.toScreenY(y);
		screenY--;
		int maxLength = bar.getWidth();
		// The trail never exceeds the bar's width, which is 128 pixels as built.
		if (length > maxLength) {
			length = maxLength;
		}
		// the trail extends behind the direction of travel
		if (direction > 0) {
			// The bar is drawn rightwards from screenX, so a rightward shot starts it length
			// pixels back.
			screenX -= length;
			flipped = true;
		}
		bar.draw(graphics, screenX, screenY, length, height, 0, flipped);
	}

	/**
	 * Built once for all projectiles. Low-end devices get unsmoothed bars.
	 */
	private static void initTrails() {
		int width = 128;
		int first = ScreenScale.scale(70);
		int second = ScreenScale.scale(30);
		boolean smooth = !DeviceInfo.lowEnd;
		trail = new GradientBar(width, smooth);
		trail.setColors(16727871, 16775103);
		trail.setRange(first, second);
		altTrail = new GradientBar(width, smooth);
		altTrail.setColors(6077695, 16777215);
		altTrail.setRange(first, second);
	}
}
