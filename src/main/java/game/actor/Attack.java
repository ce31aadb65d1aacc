package game.actor;

import app.motion.Animator;
import app.motion.Drift;
import app.sprite.FixedMath;
import game.GameData;
import game.GameFlow;
import game.ImageCache;
import game.data.ItemData;
import game.data.MapData;

/**
 * Each successful hit launches data.shotCount projectiles. A non-negative shotBudget limits how
 * many hits are available.
 */
public class Attack {
    public Actor owner;
    public ItemData data;
    private short power;
    private short shotBudget;
    private short shotsOut;
    private boolean ready;
    private MapData shape;

    public Attack(Mover owner, ItemData data) {
        this.owner = owner;
        this.data = data;
        this.initPower();
        this.initBudget();
        this.shape = GameData.getInstance().findShotType(this.data.shapeId);
        this.ready = true;
    }

    public void initPower() {
        this.power = this.data.power;
    }

    public void initBudget() {
        // shotBudget = maxVolleys * shotCount. For example, 3 * 2 = 6 allows three hits, each
        // adding 2 to shotsOut. A negative product removes the limit.
        this.shotBudget = (short) (this.data.maxVolleys * this.data.shotCount);
        this.shotsOut = 0;
    }

    public boolean hit(Mover mover, int x, int y, byte faceDir, byte dir) {
        if (!this.hasHits()) {
            return false;
        }
        long fixedX = FixedMath.fromInt(x);
        long fixedY = FixedMath.fromInt(y);
        boolean blocked = false;
        // For owners of kind 1, firing needs a matching countdown in weaponShots. With no match it
        // stays blocked, and with several matches the last advance decides.
        if (mover.actorKind == 1) {
            blocked = true;
            BattleScene scene = (BattleScene) mover;
            for (int i = 0; i < scene.weaponShots.size(); ++i) {
                Countdown countdown = (Countdown) scene.weaponShots.elementAt(i);
                if (countdown.getWeaponId() != this.data.id)
                    continue;
                blocked = countdown.advance(this.data.shotCount);
            }
        }
        if (blocked) {
            return false;
        }
        boolean flip = this.canMirror(mover);
        for (int i = 0; i < this.data.shotCount; ++i) {
            long angle = FixedMath.fromInt(this.data.items[i]);
            // The launch angle is mirrored when facing and dir differ, except for battle screens
            // whose unit kind is 2 or 3.
            if (flip && faceDir != dir) {
                angle = Attack.mirrorAngle(angle);
            }
            this.emit(fixedX, fixedY, angle);
            if (!this.isActive()) continue;
            // Counted even when emit launched nothing because there was no trajectory screen.
            this.shotsOut = (short) (this.shotsOut + 1);
        }
        return true;
    }

    private boolean canMirror(Mover mover) {
        boolean result = true;
        if (mover.actorKind == 2) {
            BattleScreen battleScreen = (BattleScreen) mover;
            if (battleScreen.stats.template.kind == 2 || battleScreen.stats.template.kind == 3) {
                result = false;
            }
        }
        return result;
    }

    public void emit(long fixedX, long fixedY, long angle) {
        Animator motion = null;
        if (this.data.type == 1) {
            app.motion.Mover curve = new app.motion.Mover();
            curve.setPosition(fixedX, fixedY);
            curve.setSpeed(FixedMath.fromInt(this.data.level));
            curve.setAcceleration(FixedMath.fromInt(this.data.tier));
            curve.setAngle(angle);
            motion = curve;
        } else if (this.data.type == 2) {
            Drift linear = new Drift();
            linear.setPosition(fixedX, fixedY);
            linear.setVelocity(FixedMath.fromInt(this.data.level), angle);
            motion = linear;
        }
        Projectile screen = GameFlow.getInstance().findFreeParticle();
        if (screen == null) {
            return;
        }
        MapData mapData = null;
        // Owners of kind 1 use queued drop data first, oldest first, and fall back to the
        // attack's own tile.
        if (this.owner.actorKind == 1) {
            mapData = this.takeQueued();
        }
        if (mapData == null) {
            mapData = this.shape;
        }

        screen.setUp(this, mapData);
        int imageIndex = mapData.imageId - 1;
        // imageId and frameSetId act as 1-based. An imageId of 0 leaves the graphic unset.
        if (imageIndex >= 0) {
            screen.setSprite(ImageCache.getImage((byte) 15, mapData.imageId), ImageCache.getFrame((byte) 15, mapData.frameSetId));
        }

        int facing = 4;
        // Angles from angle90 to angle270 inclusive give facing 3. All others give 4.
        if (angle >= Animator.angle90 && angle <= Animator.angle270) {
            facing = 3;
        }

        screen.launch(motion, this.power, (byte) facing);
    }

    private boolean hasHits() {
        if (this.isActive() == false) {
            return true;
        }
        int availableHits = (this.shotBudget - this.shotsOut) / this.data.shotCount;
        if (availableHits > 0) {
            return true;
        }
        return false;
    }

    private boolean isActive() {
        if (this.shotBudget < 0) {
            return false;
        }
        return true;
    }

    public void decrement() {
        // Frees one projectile's worth of budget, never dropping below zero.
        if (this.isActive() && this.shotsOut > 0) {
            this.shotsOut = (short) (this.shotsOut - 1);
        }
    }

    /**
     * Reflects the angle as angle180 - angle, wrapping negatives by one full turn, so an angle
     * above angle180 maps into the upper half of the range.
     */
    public static long mirrorAngle(long angle) {
        long newAngle = Animator.angle180 - angle;
        if (newAngle < 0L) {
            newAngle += Animator.angle360;
        }
        return newAngle;
    }

    public MapData takeQueued() {
        MapData result = null;
        BattleScene world = GameData.getInstance().world;
        if (world.dropItems != null && world.dropItems.size() > 0) {
            result = (MapData) world.dropItems.firstElement();
            world.dropItems.removeElementAt(0);
        }
        return result;
    }

    public MapData getData() {
        return this.shape;
    }
}
