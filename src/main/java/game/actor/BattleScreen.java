/*
 * Runs an enemy unit as a per-frame state machine driven by its move-direction value, its ground
 * state and a two-value phase. readState loads the spawn record, and setUp then resets health,
 * builds the zone rectangles, places the unit at its spawn point and starts it in phase 1. Each
 * update passes to a kind-specific routine. That routine watches for the world actor entering the
 * self zone (phase 1), then faces it, shoots, cures or walks (phase 2). It ends in endTurn, which
 * deals contact damage, checks hazards and counts down the cure and shot cooldowns. At zero health
 * the unit enters move state 7, and leaveLevel hides it on the last animation frame, drops items
 * and makes the single listener call.
 */
package game.actor;

import app.sprite.GameUtils;
import app.sprite.MathUtil;
import app.sprite.Rect;
import game.GameData;
import game.GameDataManager;
import game.GameFlow;
import game.LevelData;
import game.Scene;
import game.data.SceneScript;
import game.data.UnitData;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit whose behaviour is picked by stats.template.kind (kinds 1, 2 and 3). Setup, input and
 * per-frame logic each switch on that kind. Any other kind gets only finishUpdate and no per-frame
 * logic.
 */
public class BattleScreen extends Mover {

	/**
	 * Spawn record filled by readState. Each setUp variant places the unit here, using setGridPos
	 * for elite units and setSpritePosFromGrid for the rest.
	 */
	private short spawnX;
	private short spawnY;
	private byte spawnFace;
	/**
	 * Horizontal patrol window and the row it was measured on, all written only by updateBounds.
	 */
	private short minBound;
	private short maxBound;
	private short boundsRow;
	/**
	 * Phase 1 runs patrol or checkZones and phase 2 runs the kind's engage routine. Both patrol
	 * and checkZones move it to 2, and the engage routines return it to 1 once the self zone is
	 * empty.
	 */
	private byte phase;
	private SpawnController listener;
	private boolean finished;
	public UnitData stats;
	public short unitType;
	/**
	 * Frame countdowns that mean ready at zero. endTurn decrements each by one per frame, never
	 * below zero, and they are reloaded from cureDelay and shotDelay.
	 */
	private short cureCooldown;
	private short shotCooldown;
	/**
	 * Set only when chooseAttack commits to action 12. A flying unit whose strike then lands calls
	 * scoreHit, which clears it.
	 */
	private boolean armed;
	/**
	 * Each pair holds an offset rectangle built at setup relative to the unit and a scratch
	 * rectangle that toWorldRect refills before every overlap test or paint.
	 */
	private Rect selfZoneRect;
	private Rect selfZone;
	private Rect enemyZoneRect;
	private Rect enemyZone;
	private Rect ballZoneRect;
	private Rect ballZone;
	/**
	 * A stun is running while this is above zero. tickStun counts it down.
	 */
	private short stunTimer;

	public void setListener(SpawnController listener) {
		this.listener = listener;
	}

	/**
	 * Hiding also reports the unit as gone, so leaveLevel's setHidden(true) is the point where the
	 * listener hears about a death.
	 */
	public void setHidden(boolean value) {
		super.setHidden(value);
		if (value) {
			notifyFinished();
		}
	}

	/**
	 * Calls the listener at most once per showing. setUp clears finished again, so each spawn
	 * reports once.
	 */
	private void notifyFinished() {
		if (!finished) {
			if (listener != null) {
				listener.onUnitGone();
			}
			finished = true;
		}
	}

	public BattleScreen() {
		actorKind = 2;
		// No listener is set yet, so this only marks the unit finished. setUp clears that flag
		// before use.
		setHidden(true);
		selfZone = new Rect();
		selfZoneRect = new Rect();
		enemyZone = new Rect();
		enemyZoneRect = new Rect();
		ballZone = new Rect();
		ballZoneRect = new Rect();
	}

	/**
	 * Reads a fixed 9-byte record: four shorts (id, unitType, spawnX, spawnY) followed by one
	 * facing byte. The stream must hold them in this order.
	 */
	public void readState(DataInputStream stream) throws IOException {
		id = stream.readShort();
		unitType = stream.readShort();
		spawnX = stream.readShort();
		spawnY = stream.readShort();
		spawnFace = stream.readByte();
	}

	// Resets the unit and sets it up according to its template kind.
	public void setUp() {
		// Showing the unit does not notify anyone, and clearing finished afterwards re-arms the
		// one listener call for this spawn.
		setHidden(false);
		finished = false;
		short hp = stats.hp;
		// health holds the hit points. moveBy drains it by damage, and reaching zero removes
		// the unit.
		health.setMax(hp);

		// Kinds outside 1 to 3 skip placement and zone setup, but resetBox still runs.
		switch (stats.template.kind) {
		case 1:
			setUpKindOne();
			break;
		case 2:
			setUpKindTwo();
			break;
		case 3:
			setUpKindThree();
			break;
		}
		resetBox();
	}

	/**
	 * Chooses the animation for a new move and face direction. Units of any other kind keep their
	 * current sprite index.
	 */
	protected void onStep(byte newMoveDir, byte newFaceDir) {
		switch (stats.template.kind) {
		case 1:
			animateKindOne(newMoveDir, newFaceDir);
			break;
		case 2:
			animateKindTwo(newMoveDir, newFaceDir);
			break;
		case 3:
			animateKindThree(newMoveDir, newFaceDir);
			break;
		}
	}

	/**
	 * Logic that sets the state flag during this frame stops the sprite from advancing a frame
	 * this tick.
	 */
	public void update() {
		if (isHidden()) {
			return;
		}
		tickCounter();
		setStateFlag(false);
		switch (stats.template.kind) {
		case 1:
			updateKindOne();
			break;
		case 2:
			updateKindTwo();
			break;
		case 3:
			updateKindThree();
			break;
		}

		if (!isStateFlag()) {
			sprite.nextFrame();
		}
	}

	/**
	 * Maps action codes to template animation slots. Codes 0x0d and 0x0e use slots 9 and 8, in
	 * that crossed order, and codes 8 to 11 leave the animation unchanged.
	 */
	protected void animateKindOne(byte action, byte facing) {
		switch (action) {
		case 0x01:
			sprite.setCurrentIndex(stats.template.animations[0]);
			break;

		case 0x02:
			sprite.setCurrentIndex(stats.template.animations[1]);
			break;

		case 0x03:
			sprite.setCurrentIndex(stats.template.animations[2]);
			break;

		case 0x04:
			sprite.setCurrentIndex(stats.template.animations[3]);
			break;

		case 0x05:
			sprite.setCurrentIndex(stats.template.animations[4]);
			break;

		case 0x06:
			sprite.setCurrentIndex(stats.template.animations[5]);
			break;

		case 0x07:
			sprite.setCurrentIndex(stats.template.animations[6]);
			break;

		case 0x0c:
			sprite.setCurrentIndex(stats.template.animations[7]);
			break;

		case 0x0d:
			sprite.setCurrentIndex(stats.template.animations[9]);
			break;

		case 0x0e:
			sprite.setCurrentIndex(stats.template.animations[8]);
			break;

		case 0x0f:
			sprite.setCurrentIndex(stats.template.animations[10]);
			break;

		case 0x10:
			sprite.setCurrentIndex(stats.template.animations[11]);
			break;

		}
		setFlipForDir(facing);
	}

	/**
	 * A flying unit counts its stun down every frame, whatever move state it is in.
	 */
	private void updateKindOne() {
		if (stats.canFly && !isStunOver()) {
			tickStun();
		}

		// State 1 is set by begin and moves on to 3 through setMoveDirIfLast. States 2 and 3 run
		// phase logic, 4 and 12 strike, 5 shoots, 6 steers, 7 dies, 13 is stunned and 14 picks an
		// attack.
		switch (getMoveDir()) {
		case 1:
			setMoveDirIfLast((byte) 3);
			break;
		case 2:
		case 3:
			switch (phase) {
			case 1:
				patrol();
				break;
			case 2:
				engageKindOne();
				break;
			}
			break;
		case 4:
			updateStrike((byte) 2);
			break;
		case 5:
			updateShot((byte) 2);
			break;
		case 6:
			steerByInput((byte) 2, (byte) 7);
			break;
		// Returning here skips the ground-state handling and endTurn, so a dying unit deals no
		// contact damage and its cooldowns do not tick.
		case 7:
			leaveLevel(0);
			// hides mover
			return;
		case 12:
			updateStrike((byte) 2);
			break;
		case 13:
			tickStun();
			break;
		case 14:
			chooseAttack();
			break;
		}

		// Ground state 1 runs handleDefeat and ground state 2 runs fall. Every setUp variant
		// starts the unit in state 1.
		switch (getState()) {
		case 1:
			handleDefeat();
			break;
		case 2:
			fall();
			break;
		}

		endTurn();
	}

	/**
	 * A template whose id equals SceneScript.shenNvHash always goes to 2. Otherwise a coin flip on
	 * randomBelow(100) below 50 picks 12, which is kept only when no stun is running and the ball
	 * zone overlaps the world actor. Example: a roll of 30 with a stun still running falls back to
	 * 3 and disarms.
	 */
	private void chooseAttack() {
		if (stats.template.id == SceneScript.shenNvHash) {
			setMoveDirIfLast((byte) 2);
		} else {
			int action = GameUtils.randomBelow(100) < 50 ? 12 : 3;
			if (action == 12) {
				if (isStunOver() && isBallInZone()) {
					armed = true;
				} else {
					action = 3;
					armed = false;
				}
			}
			setMoveDirIfLast((byte) action);
		}
	}

	/**
	 * Example: with a map 320 pixels high, a gridY of 304 reaches the bottom and starts dying. An
	 * active unit also dies when probeTiles(24) reports 8 or 16.
	 */
	protected void checkHazards() {
		if (getGridY() + 16 >= Actor.map.getPixelHeight()) {
			setMoveDir((byte) 7);
		} else if (canBeHit(null)) {
			switch (probeTiles(24)) {
			case 8:
			case 16:
				setMoveDir((byte) 7);
				break;
			}
		}
	}

	/**
	 * Works only in move states 2 and 3. A boss with the world actor in its enemy zone stands
	 * still while its shot reloads rather than walking. Leaving the self zone returns the unit to
	 * phase 1 without recomputing its patrol bounds.
	 */
	private void engageKindTwo() {
		switch (getMoveDir()) {
		case 2:
		case 3:
			if (isSelfInZone()) {
				faceToward(GameData.getInstance().world);

				boolean isBossShotReady = false;
				if (stats.isBoss && isEnemyInZone()) {
					isBossShotReady = true;
					if (isShotReady()) {
						int hit = skillTowardHero();

						if (hit != 0) {
							attackWith(hit);
						}
						fireShot();
						return;
					}
				}

				if (!isBossShotReady && stats.speed > 0) {
					walkOn((byte) 3);
					return;
				}
				setMoveDir((byte) 2);
			} else {
				this.phase = 1;
			}
			break;
		}
	}

	/**
	 * The result of directionBetween is treated as 1-based, so sector 3 selects skillIds[2].
	 */
	private int skillTowardHero() {
		Actor world = GameData.getInstance().world;
		int myX = getCell().getCenterX();
		int myY = getCell().getCenterY();
		int otherX = world.getCell().getCenterX();
		int otherY = world.getCell().getCenterY();
		int sector = Actor.directionBetween(myX, myY, otherX, otherY);
		return stats.skillIds[sector - 1];
	}

	/**
	 * Curing takes priority over the boss shot because of the else-if. A ready cure reloads
	 * cureCooldown and enters move state 4, which runs updateStrike.
	 */
	private void engageKindOne() {
		switch (getMoveDir()) {
		case 2:
		case 3:
			if (isSelfInZone()) {
				faceToward(GameData.getInstance().world);

				boolean isCureReady = false;
				boolean isBossShotReady = false;

				if (stats.canHeal && isBallInZone()) {
					isCureReady = true;
					if (isCooldownReady()) {
						resetCooldown();
						return;
					}

				} else if (stats.isBoss && isEnemyInZone()) {
					isBossShotReady = true;
					if (isShotReady()) {
						fireShot();
						return;
					}
				}

				if (!isCureReady && !isBossShotReady && stats.speed > 0) {
					walkUnlessEdge((byte) 3);
					return;
				}
				setMoveDir((byte) 2);
			} else {
				// The patrol window is rebuilt only when the unit has changed rows since it was
				// measured, so it stays centred on the unit's new row.
				if (getGridY() != boundsRow) {
					updateBounds();
				}
				phase = 1;
			}
			break;
		}
	}

	/**
	 * In state 2 a unit with a positive patrolStep, sitting at least three sprite heights down,
	 * turns to the opposite facing and takes a step. In state 3 it walks until a window edge, a
	 * clear tile ahead or moveCheckX returning true sends it back to 2. Example: with a window of
	 * 60 to 140, facing 4 stops at x 140 and then turns back toward 60.
	 */
	private void patrol() {
		byte mode = getMoveDir();
		byte facing = getFaceDir();
		boolean acted = true;
		switch (mode) {
		case 2:
			if (stats.patrolStep > 0 && getGridY() >= sprite.getBounds().height * 3) {
				setDirs((byte) 3, Actor.oppositeDir(facing));
				moveCheckX(Actor.applyDirSign(stats.patrolStep, getFaceDir()), 1);
			}
			break;
		case 3:
			if (stats.patrolStep > 0) {

				int step = Actor.applyDirSign(stats.patrolStep, facing);
				if (facing == 4 && getGridX() >= maxBound || facing == 3
						&& getGridX() <= minBound) {
					setMoveDir((byte) 2);
				} else if (isClearAt(step)) {
					setMoveDir((byte) 2);
				} else {
					if (moveCheckX(step, 1)) {
						setMoveDir((byte) 2);
					}
				}

			} else {
				setMoveDir((byte) 2);
			}
			break;
		default:
			acted = false;
		}

		// Entering phase 2 reloads both cooldowns, so the first shot or cure waits a full delay.
		if (acted && isSelfInZone()) {
			phase = 2;
			shotCooldown = stats.shotDelay;
			cureCooldown = stats.cureDelay;
		}
	}

	private void checkZones() {
		boolean selfInZone = isSelfInZone();
		boolean enemyInZone = isEnemyInZone();

		// Unlike patrol, this needs both zones and reloads only shotCooldown, not cureCooldown.
		if (selfInZone && enemyInZone) {
			phase = 2;
			shotCooldown = stats.shotDelay;
		}

	}

	/**
	 * Kind three never walks. A boss only turns and fires when the world actor is in its enemy
	 * zone and its shot is ready.
	 */
	private void engageKindThree() {
		if (isSelfInZone()) {
			faceToward(GameData.getInstance().world);

			if (stats.isBoss && isEnemyInZone() && isShotReady()) {

				int hit = skillTowardHero();
				if (hit != 0) {
					attackWith(hit);
				}

				fireShot();
			}
		} else {
			this.phase = 1;
		}
	}

	/**
	 * Flying units get stunned for stunTicks. Kind three units are never displaced.
	 */
	public void push(byte direction, int distance, int accel) {
		if (stats.canFly) {
			triggerStun(stats.stunTicks);
		}
		if (stats.template.kind != 3) {
			super.push(direction, distance, accel);
		}
	}

	/**
	 * Example: a flying unit that is active, not in state 0xd and not stunned loses no health and
	 * goes to 0xe to pick an attack. Every other case applies the damage.
	 */
	public void onDamaged(int damage) {
		if (stats.canFly && canStun()) {
			setMoveDir((byte) 0xe);
			return;
		} else {
			takeDamage(damage, true);
		}
	}

	/**
	 * Damage of zero or less is ignored. While a stun runs, only the hurt animation is shown and
	 * the move state is left alone, so the stun continues.
	 */
	public void takeDamage(int damage, boolean silent) {
		if (damage <= 0) {
			return;
		}
		health.decrement(damage);
		if (health.getValue() > 0) {
			if (!isStunOver()) {
				onStep((byte) 6, getFaceDir());
			} else {
				setMoveDir((byte) 6);
			}
		} else {
			Scene.getInstance().unregister(this);
			setMoveDir((byte) 7);
		}
	}

	/**
	 * Example: with knockbackThreshold 10, damage 12 returns true and damage 10 returns false.
	 */
	public boolean isBeyondLimit(int damage) {
		if (damage - stats.template.knockbackThreshold > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The zones are built before placement, and updateBounds runs after it so the patrol window is
	 * centred on the spawn point. skillIds must have at least one entry, and only a non-zero first
	 * skill is applied.
	 */
	private void setUpKindOne() {
		health.reset();
		spriteId = stats.template.spriteId;
		updateSelfZone();
		updateBallZone();
		updateEnemyZone();
		setDirs((byte) 2, spawnFace);
		if (!stats.isElite) {
			setSpritePosFromGrid(spawnX, spawnY);
		} else {
			setGridPos(spawnX, spawnY);
		}

		updateBounds();
		phase = 1;
		setState((byte) 1);

		if (stats.skillIds[0] != 0) {
			attackWith(stats.skillIds[0]);
		}
	}

	/**
	 * Builds no ball zone. If every skill id is zero, the loop ends with hit at 0 and attackWith
	 * still receives 0.
	 */
	private void setUpKindTwo() {
		health.reset();
		spriteId = stats.template.spriteId;
		updateSelfZone();
		updateEnemyZone();
		setDirs((byte) 2, spawnFace);
		if (!stats.isElite) {
			setSpritePosFromGrid(spawnX, spawnY);
		} else {
			setGridPos(spawnX, spawnY);
		}

		updateBounds();
		phase = 1;
		setState((byte) 1);

		// use the first non-zero skill
		if (stats.skillIds.length > 0) {
			int hit = 0;
			for (int i = 0; i < stats.skillIds.length; i += 1) {
				hit = stats.skillIds[i];
				if (hit != 0) {
					break;
				}
			}
			attackWith(hit);
		}
	}

	private void updateBounds() {
		// Example: gridX 100 with patrolReach 40 gives a patrol window of 60 to 140. boundsRow remembers
		// the row it was measured on.
		minBound = (short) (getGridX() - stats.patrolReach);
		maxBound = (short) (getGridX() + stats.patrolReach);
		boundsRow = (short) getGridY();
	}

	/**
	 * Example: selfReachLeft 30, selfReachRight 50, reachUp 20 and reachDown 10 give set(-30, -20,
	 * 80, 30).
	 */
	private void updateSelfZone() {
		// The horizontal reach is lopsided: selfReachLeft on one side plus selfReachRight. The enemy
		// and ball zones use a symmetric enemyReach or ballReach. All three share the same vertical
		// extent.
		selfZoneRect.set(-stats.selfReachLeft, -stats.reachUp, stats.selfReachLeft
				+ stats.selfReachRight, stats.reachUp + stats.reachDown);
	}

	/**
	 * Example: enemyReach 40 with reachUp 20 and reachDown 10 gives set(-40, -20, 40, 30).
	 */
	private void updateEnemyZone() {
		enemyZoneRect.set(-stats.enemyReach, -stats.reachUp, stats.enemyReach, stats.reachUp
				+ stats.reachDown);
	}

	private void updateBallZone() {
		ballZoneRect.set(-stats.ballReach, -stats.reachUp, stats.ballReach, stats.reachUp
				+ stats.reachDown);
	}

	/**
	 * Returns false whenever the world actor is inactive, so an inactive world actor never
	 * triggers phase 2 from here.
	 */
	private boolean isSelfInZone() {
		Mover world = GameData.getInstance().world;
		if (world.isActive()) {
			// A summon counts as in range whenever isNearView holds, with no overlap test.
			if (stats.isSummon && isNearView()) {
				return true;
			}

			toWorldRect(selfZone, selfZoneRect);
			return Actor.overlapsRect(world, selfZone);
		}
		return false;
	}

	/**
	 * Unlike isSelfInZone, this does not check whether the world actor is active.
	 */
	private boolean isBallInZone() {
		BattleScene world = GameData.getInstance().world;
		toWorldRect(ballZone, ballZoneRect);
		return Actor.overlapsRect(world, ballZone);
	}

	/**
	 * A flying unit treats the enemy zone as occupied whenever isNearView holds, without any
	 * overlap test.
	 */
	private boolean isEnemyInZone() {
		if (stats.isFlying && isNearView()) {
			return true;
		}
		BattleScene world = GameData.getInstance().world;
		toWorldRect(enemyZone, enemyZoneRect);
		return Actor.overlapsRect(world, enemyZone);
	}

	private boolean isCooldownReady() {
		if (cureCooldown == 0) {
			return true;
		}
		return false;
	}

	private void tickCooldown() {
		if (cureCooldown > 0) {
			cureCooldown--;
		}
	}

	private void resetCooldown() {
		cureCooldown = stats.cureDelay;
		setMoveDir((byte) 4);
	}

	private boolean isShotReady() {
		if (shotCooldown == 0) {
			return true;
		}
		return false;
	}

	private void tickShots() {
		if (shotCooldown > 0) {
			shotCooldown--;
		}
	}

	private void fireShot() {
		// Firing reloads the shot delay from shotDelay and enters state 5.
		shotCooldown = stats.shotDelay;
		setMoveDir((byte) 5);
	}

	/**
	 * Clearing armed makes an armed strike score only once, and the screen shake follows every
	 * score.
	 */
	private void scoreHit() {
		armed = false;
		checkNearMiss();
		GameFlow.getInstance().shakeScreen(1, false);
	}

	/**
	 * Example: rows 100 and 104 are 4 apart, so a world actor in state 1 is knocked over.
	 */
	private void checkNearMiss() {
		BattleScene world = GameData.getInstance().world;
		int distance = MathUtil.abs(getGridY() - world.getGridY());
		byte state = world.getState();
		// Knocks the world over only when its row is within 5 of ours and it is in state 1.
		if (distance <= 5 && state == 1) {
			world.knockOver();
		}
	}

	/**
	 * Only action codes 1 to 7 change the animation here.
	 */
	private void animateKindTwo(byte action, byte facing) {

		switch (action) {
		case 0x01:
			sprite.setCurrentIndex(stats.template.animations[0]);
			break;

		case 0x02:
			sprite.setCurrentIndex(stats.template.animations[1]);
			break;

		case 0x03:
			sprite.setCurrentIndex(stats.template.animations[2]);
			break;

		case 0x04:
			sprite.setCurrentIndex(stats.template.animations[3]);
			break;

		case 0x05:
			sprite.setCurrentIndex(stats.template.animations[4]);
			break;

		case 0x06:
			sprite.setCurrentIndex(stats.template.animations[5]);
			break;

		case 0x07:
			sprite.setCurrentIndex(stats.template.animations[6]);
			break;
		}
		setFlipForDir(facing);
	}

	/**
	 * Kind two has no stun countdown and no ground-state handling, so handleDefeat and fall never
	 * run for it.
	 */
	private void updateKindTwo() {

		switch (getMoveDir()) {
		case 1:
			setMoveDirIfLast((byte) 3);
			break;
		case 2:
		case 3:
			switch (phase) {
			case 1:
				patrol();
				break;
			case 2:
				engageKindTwo();
				break;
			default:
				break;
			}
			break;
		case 4:
			updateStrike((byte) 0x02);
			break;
		case 5:
			updateShot((byte) 2);
			break;
		case 6:
			steerByInput((byte) 2, (byte) 7);
			break;
		case 7:
			leaveLevel(0);
			// hides mover
			return;
		}
		endTurn();
	}

	/**
	 * Skips updateBounds because kind three never patrols.
	 */
	private void setUpKindThree() {
		health.reset();
		spriteId = stats.template.spriteId;
		updateSelfZone();
		updateEnemyZone();
		setDirs((byte) 2, spawnFace);
		if (!stats.isElite) {
			setSpritePosFromGrid(spawnX, spawnY);
		} else {
			setGridPos(spawnX, spawnY);
		}

		phase = 1;
		setState((byte) 1);

		// use the first non-zero skill
		if (stats.skillIds.length > 0) {
			int hit = 0;
			for (int i = 0; i < stats.skillIds.length; i += 1) {
				hit = stats.skillIds[i];
				if (hit != 0) {
					break;
				}
			}
			attackWith(hit);
		}
	}

	/**
	 * Uses the reversed flip, unlike kinds one and two. Codes 0x0d and 0x0e use slots 4 and 3.
	 */
	private void animateKindThree(byte action, byte facing) {

		switch (action) {

		case 0x02:
			sprite.setCurrentIndex(stats.template.animations[0]);
			break;

		case 0x04:
			sprite.setCurrentIndex(stats.template.animations[1]);
			break;

		case 0x05:
			sprite.setCurrentIndex(stats.template.animations[2]);
			break;

		case 0x0d:
			sprite.setCurrentIndex(stats.template.animations[4]);
			break;

		case 0x0e:
			sprite.setCurrentIndex(stats.template.animations[3]);
			break;

		case 0x06:
			sprite.setCurrentIndex(stats.template.animations[5]);
			break;

		case 0x07:
			sprite.setCurrentIndex(stats.template.animations[6]);
			break;
		}
		setFlipForDirReversed(facing);
	}

	/**
	 * Move state 3 falls to default and does nothing here. State 6 returns to 2 through
	 * setMoveDirIfLast instead of steering.
	 */
	private void updateKindThree() {

		if (stats.canFly && !isStunOver()) {
			tickStun();
		}

		switch (getMoveDir()) {
		default:
			break;

		case 2:
			switch (phase) {
			case 1:
				checkZones();
				break;
			case 2:
				engageKindThree();
				break;
			}
			break;

		case 4:
			updateStrike((byte) 2);
			break;

		case 5:
			updateShot((byte) 2);
			break;

		case 6:
			setMoveDirIfLast((byte) 2);
			break;

		case 7:
			leaveLevel(0);
			// hides mover
			return;

		case 0xd:
			tickStun();
			break;

		case 0xe:
			chooseAttack();
			break;
		}

		switch (getState()) {
		default:
			break;
		
		case 1:
			handleDefeat();
			break;

		case 2:
			fall();
			break;
		}
		endTurn();
	}

	/**
	 * Runs at the end of every update path except dying. Example: a shotDelay of 30 set earlier in
	 * the frame is down to 29 here, and the shot is ready again after 30 endTurn calls.
	 */
	private void endTurn() {
		attack(GameData.getInstance().world, getCell(), Actor.makeHitInfo(1, 5, (byte) 1), false);

		checkHazards();
		tickCooldown();
		tickShots();
	}

	/**
	 * Outlines the self zone, the enemy zone for bosses and the ball zone for healers, refreshing
	 * each world rectangle first.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(255, 0, 0);
		toWorldRect(selfZone, selfZoneRect);
		Actor.map.getViewport().drawArea(g, this.selfZone);
		if (stats.isBoss) {
			g.setColor(0, 128, 128);
			toWorldRect(enemyZone, enemyZoneRect);
			Actor.map.getViewport().drawArea(g, this.enemyZone);
		}
		if (stats.canHeal) {
			g.setColor(0, 255, 255);
			toWorldRect(ballZone, ballZoneRect);
			Actor.map.getViewport().drawArea(g, this.ballZone);
		}

	}

	public void triggerStun(short length) {
		if (canStun()) {
			setStunTimer(length);
			setMoveDir((byte) 0xd);
		}
	}

	public boolean canStun() {
		if (isActive() && getMoveDir() != 0xd && isStunOver()) {
			return true;
		}
		return false;
	}

	private void setStunTimer(short length) {
		this.stunTimer = length;
	}

	private void clearStun() {
		this.stunTimer = 0;
	}

	private boolean isStunOver() {
		if (stunTimer <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Calls correctOvershoot on every tick. Example: a length of 3 ends on the third tick, and an
	 * active unit is then sent back to move state 2.
	 */
	private void tickStun() {
		correctOvershoot();
		if (stunTimer > 0) {
			stunTimer--;
			if (isStunOver() && isActive()) {
				clearStun();
				setMoveDir((byte) 2);
			}
		}
	}

	/**
	 * Example: with knockbackThreshold 10, damage 11 allows knockback unless the template id
	 * equals SceneScript.shenNvHash.
	 */
	public boolean canBeKnockedBack(int damage) {
		if (stats.template.id == SceneScript.shenNvHash) {
			return false;
		}
		if (!isBeyondLimit(damage)) {
			return false;
		}
		return true;
	}

	/**
	 * Damage is dealt only on the frame equal to strikeFrame, using sprite box 0 and only when the
	 * world actor accepts the hit. Afterwards setMoveDirIfLast hands control to the given state.
	 */
	private void updateStrike(byte state) {
		if (sprite.getFrame() == stats.template.strikeFrame - 1
				&& stats.level == 4) {
			int dest = getGridX();
			if (getFaceDir() == 3) {
				dest -= 25;
			} else {
				dest += 25;
			}
		}

		if (sprite.getFrame() == stats.template.strikeFrame) {
			BattleScene world = GameData.getInstance().world;

			int[] hit = Actor.makeHitInfo(stats.strikeDamage,
					stats.template.strikeKnockback, (byte) 1);

			if (world.canBeHit(hit)) {
				if (attack(world, sprite.getBox(0), hit, false)
						&& (stats.canFly && armed)) {
					scoreHit();
				}
			}
		}
		setMoveDirIfLast(state);
	}

	/**
	 * Spawns the attack at the template offsets on shotFrame only.
	 */
	private void updateShot(byte state) {
		if (sprite.getFrame() == stats.template.shotFrame) {
			fireAttack(stats.template.shotOffsetX, stats.template.shotOffsetY, (byte) 4);
		}
		setMoveDirIfLast(state);
	}

	/**
	 * Unlike walkOn, this first checks isClearAt and stops at a clear tile ahead before moving.
	 */
	public void walkUnlessEdge(byte walkDir) {
		byte facing = getFaceDir();
		int step = Actor.applyDirSign(stats.speed, facing);

		if (isClearAt(step)) {
			setMoveDir((byte) 2);
		} else {
			if (moveCheckX(step, 1)) {
				setMoveDir((byte) 2);
			} else {
				setMoveDir(walkDir);
			}
		}
	}

	/**
	 * Does nothing until the death animation reaches its last frame. Hiding then notifies the
	 * listener once, and the drop table is rolled at the unit's position.
	 */
	private void leaveLevel(int z) {
		if (sprite.isLastFrame()) {
			setHidden(true);
			LevelData.getInstance().hasFlag(stats.itemDrop);
			GameDataManager.getInstance().dropItems(stats.dropTableId, getGridX(), getGridY());
		}
	}

	/**
	 * The hit info is ignored, and only an active unit can be hit.
	 */
	public boolean canBeHit(int[] hit) {
		boolean result = false;
		if (isActive()) {
			result = true;
		}
		return result;
	}

	/**
	 * Enters move state 1 and registers with the scene. Bounds and cell are then taken from the
	 * current position.
	 */
	public void begin() {
		setMoveDir((byte) 1);
		Scene.getInstance().register(this);
		updateBounds();
		refreshCell();
	}

	private void fall() {
		setVelLimit(Actor.gravity, Actor.maxFallStep);
		advance();
		updateTurn((byte) 15, (byte) 16, (byte) 2);
	}

	/**
	 * While updateFall returns true the unit is left as it is. Otherwise it is snapped to the
	 * slope, and a unit in move state 6 or 7 is set to 6.
	 */
	protected void handleDefeat() {
		if (updateFall()) {
			return;
		}

		snapToSlope(false, true);
		if (isTerminalState(getMoveDir())) {
			setMoveDir((byte) 6);
		}
	}

	protected boolean isTerminalState(byte state) {
		if (state == 6 || state == 7) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks with speed in the facing direction. When moveCheckX returns true the unit goes back to
	 * move state 2, and otherwise it enters walkDir.
	 */
	private void walkOn(byte walkDir) {
		byte facing = getFaceDir();
		int step = Actor.applyDirSign(stats.speed, facing);
		if (moveCheckX(step, 1)) {
			setMoveDir((byte) 2);
		} else {
			setMoveDir(walkDir);
		}
	}

}
