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
 * Each successful hit launches data.itemCount projectiles. A non-negative duration limits how many
 * hits are available.
 */
public class Attack {
    public Actor owner;
    public ItemData data;
    private short speed;
    private short duration;
    private short elapsedTicks;
    private boolean ready;
    private MapData slot;

    public Attack(Mover owner, ItemData data) {
        this.owner = owner;
        this.data = data;
        this.initSpeed();
        this.initTimer();
        this.slot = GameData.getInstance().findTile(this.data.value);
        this.ready = true;
    }

    public void initSpeed() {
        this.speed = this.data.power;
    }

    public void initTimer() {
        // duration = cooldown * itemCount. For example, 3 * 2 = 6 allows three hits, each adding 2
        // to elapsedTicks. A negative product removes the limit.
        this.duration = (short) (this.data.cooldown * this.data.itemCount);
        this.elapsedTicks = 0;
    }

    public boolean hit(Mover mover, int x, int y, byte faceDir, byte dir) {
        if (!this.hasHits()) {
            return false;
        }
        long fixed1 = FixedMath.fromInt(x);
        long fixed2 = FixedMath.fromInt(y);
        boolean blocked = false;
        // For owners with dir 1, firing needs a matching countdown in spawnList. With no match it
        // stays blocked, and with several matches the last advance decides.
        if (mover.dir == 1) {
            blocked = true;
            BattleScene scene = (BattleScene) mover;
            for (int i = 0; i < scene.spawnList.size(); ++i) {
                Countdown countdown = (Countdown) scene.spawnList.elementAt(i);
                if (countdown.getDuration() != this.data.id)
                    continue;
                blocked = countdown.advance(this.data.itemCount);
            }
        }
        if (blocked) {
            return false;
        }
        boolean flip = this.isBlocked(mover);
        for (int i = 0; i < this.data.itemCount; ++i) {
            long fixed3 = FixedMath.fromInt(this.data.items[i]);
            // The launch angle is mirrored when facing and dir differ, except for battle screens
            // whose current turn kind is 2 or 3.
            if (flip && faceDir != dir) {
                fixed3 = Attack.elapsed(fixed3);
            }
            this.emit(fixed1, fixed2, fixed3);
            if (!this.isActive()) continue;
            // Counted even when emit launched nothing because there was no trajectory screen.
            this.elapsedTicks = (short) (this.elapsedTicks + 1);
        }
        return true;
    }

    private boolean isBlocked(Mover mover) {
        boolean result = true;
        if (mover.dir == 2) {
            BattleScreen battleScreen = (BattleScreen) mover;
            if (battleScreen.turn.template.rows == 2 || battleScreen.turn.template.rows == 3) {
                result = false;
            }
        }
        return result;
    }

    public void emit(long fixed1, long fixed2, long fixed3) {
        Animator motion = null;
        if (this.data.type == 1) {
            app.motion.Mover curve = new app.motion.Mover();
            curve.setPosition(fixed1, fixed2);
            curve.setSpeed(FixedMath.fromInt(this.data.level));
            curve.setAcceleration(FixedMath.fromInt(this.data.tier));
            curve.setAngle(fixed3);
            motion = curve;
        } else if (this.data.type == 2) {
            Drift linear = new Drift();
            linear.setPosition(fixed1, fixed2);
            linear.setVelocity(FixedMath.fromInt(this.data.level), fixed3);
            motion = linear;
        }
        Projectile screen = GameFlow.getInstance().findFreeParticle();
        if (screen == null) {
            return;
        }
        MapData mapData = null;
        // Owners with dir 1 use queued drop data first, oldest first, and fall back to the
        // attack's own tile.
        if (this.owner.dir == 1) {
            mapData = this.takeQueued();
        }
        if (mapData == null) {
            mapData = this.slot;
        }

        screen.setUp(this, mapData);
        int imageIndex = mapData.height - 1;
        int frameIndex = mapData.tileW - 1;
        // height and tileW act as 1-based. A height of 0 leaves the graphic unset.
        if (imageIndex >= 0) {
            screen.setSprite(ImageCache.getImage((byte) 15, mapData.height), ImageCache.getFrame((byte) 15, mapData.tileW));
        }

        int facing = 4;
        // Angles from angle90 to angle270 inclusive give facing 3. All others give 4.
        if (fixed3 >= Animator.angle90 && fixed3 <= Animator.angle270) {
            facing = 3;
        }

        screen.launch(motion, this.speed, (byte) facing);
    }

    private boolean hasHits() {
        if (this.isActive() == false) {
            return true;
        }
        int availableHits = (this.duration - this.elapsedTicks) / this.data.itemCount;
        if (availableHits > 0) {
            return true;
        }
        return false;
    }

    private boolean isActive() {
        if (this.duration < 0) {
            return false;
        }
        return true;
    }

    public void decrement() {
        // Frees one projectile's worth of budget, never dropping below zero.
        if (this.isActive() && this.elapsedTicks > 0) {
            this.elapsedTicks = (short) (this.elapsedTicks - 1);
        }
    }

    /**
     * Reflects the angle as angle180 - l, wrapping negatives by one full turn, so an angle above
     * angle180 maps into the upper half of the range.
     */
    public static long elapsed(long l) {
        long newAngle = Animator.angle180 - l;
        if (newAngle < 0L) {
            newAngle += Animator.angle360;
        }
        return newAngle;
    }

    public MapData takeQueued() {
        MapData result = null;
        BattleScene world = GameData.getInstance().world;
        if (world.dropItems != null && world.dropItems.size() > 0) {
            MapData copy = (MapData) world.dropItems.firstElement();
            world.dropItems.removeElementAt(0);
            result = copy;
        }
        return result;
    }

    public MapData getData() {
        return this.slot;
    }
}
