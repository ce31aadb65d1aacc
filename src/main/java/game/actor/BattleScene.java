package game.actor;

import app.input.KeyMap;
import app.input.KeyState;
import app.sprite.GameCanvas;
import app.sprite.Rect;
import game.GameData;
import game.GameFlow;
import game.LevelData;
import game.ScriptRunner;
import game.SpriteMenu;
import game.data.ItemData;
import game.data.Placement;
import game.data.SpriteFrameData;
import game.level.HudPanel;
import game.level.Lever;
import game.level.PathWalker;
import game.level.PathWalker2;
import game.level.Patrol;
import game.widget.Node;
import game.widget.RangeValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero (GameData.world, actor kind 1). Each action is a move direction whose number is also
 * the sprite sequence it plays: 1 stand, 2 walk, 3 fall, 4 land, 5 hurt, 6 die, 7 use, 8 crawl,
 * 9 crouch, 10 side jump, 11 jump, 44 hang on a ledge, 45 climb up, 46 ride a lift; scripts set
 * others (81, 83, 98, 99, 127). The player type (playerType.std) gives
 * the limits, speeds and weapons.
 */
public class BattleScene extends Mover {
    public static final byte STAND = 1;
    public static final byte WALK = 2;
    public static final byte FALL = 3;
    public static final byte LAND = 4;
    public static final byte HURT = 5;
    public static final byte DIE = 6;
    public static final byte USE = 7;
    public static final byte CRAWL = 8;
    public static final byte CROUCH = 9;
    public static final byte JUMP_SIDE = 10;
    public static final byte JUMP = 11;
    public static final byte HANG = 44;
    public static final byte CLIMB = 45;
    public static final byte LIFT = 46;
    /** Ticks a scripted walk (makeWalkToEvent) may take. */
    public static final short maxTicks = 150;
    private static final int BLINK_TICKS = 20;
    public static long KEY_LEFT;
    public static long KEY_RIGHT;
    public static long KEY_JUMP;
    public static long KEY_JUMP_LEFT;
    public static long KEY_JUMP_RIGHT;
    public static long KEY_CROUCH;
    public static long KEY_ACTION;
    /** Tries left, this one included; kept across stages. */
    public static RangeValue lives = new RangeValue();
    /** Lives lost since the start state. */
    public static RangeValue extraLives = new RangeValue();
    private static int storedRevive;
    public RangeValue energyBar = new RangeValue();
    public RangeValue scoreBoard = new RangeValue();
    public RangeValue bonusScore = new RangeValue();
    public RangeValue progressBar = new RangeValue();
    public RangeValue itemCounter = new RangeValue();
    public RangeValue ammoCounter = new RangeValue();
    public EffectManager effects = new EffectManager(this);
    /** The story page panel; ResultScreen marks the hero while it shows a page. */
    public SpriteMenu activeDialog = GameFlow.getInstance().spriteMenu;
    /** Countdown per weapon id: the shots each weapon has left (Attack.hit). */
    public Vector weaponShots = new Vector();
    /** Shot shapes (MapData) that the next shots use before the weapon's own. */
    public Vector dropItems = new Vector();
    private short playerType;
    private short startX;
    private short startY;
    private byte startFace;
    private boolean active;
    private int reviveItem;
    private PathWalker lift;
    private int ledgeTop;

    public BattleScene() {
        this.actorKind = 1;
        this.playerType = 1;
    }

    /**
     * The stage file's player record: short id, short player type (1-based in playerType.std),
     * short tileX, short tileY, byte facing (3 left, 4 right).
     */
    public void readState(DataInputStream stream) throws IOException {
        this.id = stream.readShort();
        this.playerType = stream.readShort();
        this.startX = stream.readShort();
        this.startY = stream.readShort();
        this.startFace = stream.readByte();
    }

    /**
     * Masks of the keys the help screen names: 4/6 walk, 2 jump, 1/3 jump left/right, 8 crouch, 5 use.
     */
    public static void loadKeyCodes() {
        KEY_LEFT = KeyMap.leftKeys;
        KEY_RIGHT = KeyMap.rightKeys;
        KEY_JUMP = KeyMap.upKeys;
        KEY_JUMP_LEFT = KeyMap.digit1;
        KEY_JUMP_RIGHT = KeyMap.digit3;
        KEY_CROUCH = KeyMap.downKeys;
        KEY_ACTION = KeyMap.digit5 | KeyMap.gameFire;
    }

    /**
     * A new game: full health and lives, nothing lost yet and no revive item.
     */
    public static LevelRecord createStartState() {
        LevelRecord state = LevelRecord.create();
        state.spawnId = -1;
        extraLives.setValue(0);
        storedRevive = 0;
        return state;
    }

    private SpriteFrameData getType() {
        return GameData.getInstance().playerTypes[this.playerType - 1];
    }

    /**
     * Sets the counters from state (health or lives 0 = full) and, on stage, puts the hero at the
     * checkpoint, the spawn point or its place in the stage file. Off stage the hero is hidden.
     */
    public void restore(LevelRecord state, boolean onStage) {
        SpriteFrameData type = this.getType();
        HudPanel.loadAssets();
        this.health.setMax(type.maxHealth);
        this.energyBar.setMax(type.maxEnergy);
        lives.setMax(type.maxLives);
        this.speed = type.jumpRise;
        this.setRange(this.health, state.health);
        this.setRange(lives, state.lives);
        this.bonusScore.setValue(state.bonus);
        this.progressBar.setValue(state.progress);
        this.itemCounter.setValue(state.primaryCount);
        this.ammoCounter.setValue(state.secondaryCount);
        this.reviveItem = storedRevive;
        this.resetSlots();
        this.lift = null;
        this.stopBlink();
        this.active = onStage;
        this.setHidden(!onStage);
        if (onStage) {
            this.setSpritePosFromGrid(this.startX, this.startY);
            this.setDirs(STAND, this.startFace);
            PathWalker2 checkpoint = LevelData.getInstance().findObject(16, state.checkpointId);
            if (state.checkpointId != 0 && checkpoint != null) {
                this.setGridPos(checkpoint.getGridX(), checkpoint.getGridY());
            } else if (state.spawnId >= 0) {
                this.placeAt(state.spawnId);
            }
            this.setState((byte) 1);
        }
    }

    private void setRange(RangeValue value, int saved) {
        if (saved > 0) {
            value.setValue(saved);
        } else {
            value.reset();
        }
    }

    /**
     * Called after restore: starts the effect icons and stands the hero up.
     */
    public void init() {
        this.effects.reset();
        this.changeDirs(STAND, this.getFaceDir());
        this.refreshCell();
    }

    public LevelRecord createSaveState(boolean full) {
        LevelRecord state = LevelRecord.create();
        state.bonus = this.bonusScore.getValue();
        state.progress = this.progressBar.getValue();
        state.primaryCount = this.itemCounter.getValue();
        state.secondaryCount = this.ammoCounter.getValue();
        if (full) {
            state.health = this.health.getValue();
            state.lives = lives.getValue();
        }
        return state;
    }

    /**
     * Refills weaponShots from the player type's eight weapon slots (weaponType.std index, shots,
     * delay) and arms the first weapon.
     */
    public void resetSlots() {
        SpriteFrameData type = this.getType();
        short[] indices = {type.slot1Index, type.slot2Index, type.slot3Index, type.slot4Index, type.slot5Index, type.slot6Index, type.slot7Index, type.slot8Index};
        short[] shots = {type.slot1Shots, type.slot2Shots, type.slot3Shots, type.slot4Shots, type.slot5Shots, type.slot6Shots, type.slot7Shots, type.slot8Shots};
        short[] delays = {type.slot1Delay, type.slot2Delay, type.slot3Delay, type.slot4Delay, type.slot5Delay, type.slot6Delay, type.slot7Delay, type.slot8Delay};
        this.clearWeapons();
        ItemData[] weapons = GameData.getInstance().weaponTypes;
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] >= 0) {
                this.weaponShots.addElement(new Countdown(weapons[indices[i]].id, shots[i], delays[i]));
            }
        }
        if (this.weaponShots.size() > 0) {
            this.attackWith(((Countdown) this.weaponShots.elementAt(0)).getWeaponId());
        }
    }

    public void clearWeapons() {
        this.weaponShots.removeAllElements();
        this.dropItems.removeAllElements();
        this.clearAttack();
    }

    public void setReviveItem(int code) {
        this.reviveItem = code;
    }

    /**
     * Keeps the revive item for the next stages too.
     */
    public void storeReviveItem(int code) {
        storedRevive = code;
    }

    public boolean isActive() {
        return this.active && super.isActive();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public byte getDirection() {
        return this.getFaceDir();
    }

    public byte getAction() {
        return this.getMoveDir();
    }

    public void setPose(byte action) {
        this.setMoveDir(action);
    }

    public void setPosition(int x, int y) {
        this.setGridPos(x, y);
    }

    public void damage(int amount) {
        this.onDamaged(amount);
    }

    /**
     * Script nodes and item use run while this is true, so the hero neither acts nor collects.
     */
    public boolean isLocked() {
        return !this.isActive() || GameFlow.getInstance().getPhase() != 1 || this.lift != null;
    }

    /**
     * The soft-key menus open only while the hero stands free on the ground.
     */
    public boolean canOpenMenu() {
        byte action = this.getMoveDir();
        return !this.isLocked() && (this.getState() == 1 || this.getState() == 13) && action != HURT && action != DIE && action != HANG && action != CLIMB;
    }

    public void stopMoving() {
        this.resetVelocity();
        if (this.getMoveDir() == WALK || this.getMoveDir() == CRAWL) {
            this.setMoveDir(this.getMoveDir() == WALK ? STAND : CROUCH);
        }
    }

    public void clearInput() {
        GameCanvas.keys.reset();
    }

    public void refresh() {
        this.refreshCell();
    }

    /**
     * Applies the buff (BuffData.std) of eventId; unless repeatable, not while one of its kind runs.
     */
    public void applyEvent(int eventId, boolean repeatable) {
        Placement buff = GameData.getInstance().findBuff(eventId);
        Unit effect = buff == null ? null : EffectManager.createEffect(buff);
        if (effect != null && (repeatable || this.effects.findByType(effect.type) == null)) {
            this.effects.add(effect);
        }
    }

    /**
     * A flying unit's near miss knocks the hero over while it stands.
     */
    public boolean knockOver() {
        byte action = this.getMoveDir();
        if (action == STAND || action == WALK || action == CROUCH || action == CRAWL) {
            this.setMoveDir(HURT);
            return true;
        }
        return false;
    }

    public boolean canBeHit(int[] hit) {
        return this.isActive() && !this.blinking && this.lift == null;
    }

    /**
     * Damage blinks the hero for BLINK_TICKS; lethal damage uses up the revive item when one is
     * held, else the hero dies.
     */
    public void takeDamage(int damage, boolean silent) {
        if (damage <= 0 || !this.isActive()) {
            return;
        }
        this.health.decrement(damage);
        if (this.health.getValue() > 0) {
            this.setMoveDir(HURT);
            this.startBlink(BLINK_TICKS);
        } else if (this.reviveItem != 0) {
            this.reviveItem = 0;
            storedRevive = 0;
            this.health.reset();
            this.startBlink(BLINK_TICKS);
            this.setMoveDir(HURT);
        } else {
            this.resetVelocity();
            this.setMoveDir(DIE);
        }
    }

    /**
     * After the die animation: another try from the checkpoint or stage start, or on the last
     * life the continue prompt.
     */
    private void die() {
        this.active = false;
        extraLives.increment(1);
        if (lives.getValue() > 1) {
            GameFlow.getInstance().loseLife();
        } else {
            GameFlow.getInstance().startContinueTransition();
        }
    }

    public void onStateChange(byte state) {
        super.onStateChange(state);
        if (state == 2) {
            this.setVelLimit(Actor.gravity, Actor.maxFallStep);
        }
    }

    /**
     * Launches the hero: step px per tick along its facing and rise px up at first.
     */
    public void startMove(int step, int rise) {
        this.moveAlong(step, rise);
    }

    protected void onStep(byte newMoveDir, byte newFaceDir) {
        this.sprite.setCurrentIndex(newMoveDir);
        this.setFlipForDir(newFaceDir);
        this.resetBox();
    }

    public void update() {
        if (this.isHidden()) {
            return;
        }
        this.setStateFlag(false);
        this.tickBlink(true);
        this.effects.update();
        if (this.lift != null) {
            this.updateLift();
        } else {
            this.updateAction();
            this.checkHazards();
        }
        this.animate(false);
    }

    private void updateAction() {
        byte action = this.getMoveDir();
        if (action == DIE && this.active && this.sprite.isLastFrame()) {
            this.die();
            return;
        }
        if (this.getState() == 2) {
            this.updateAir(action);
            return;
        }
        switch (action) {
            case HANG:
                this.updateHang();
                return;
            case CLIMB:
                if (this.sprite.isLastFrame()) {
                    this.setGridPos(this.getGridX() + Actor.applyDirSign(this.getCell().width, this.getFaceDir()), this.ledgeTop);
                    this.setMoveDir(STAND);
                }
                return;
        }
        this.updateTarget();
        if (this.findNearbyTarget() && this.getState() == 2) {
            if (action != HURT && action != DIE) {
                this.setMoveDir(FALL);
            }
            return;
        }
        switch (action) {
            case DIE:
                break;
            case HURT:
                this.steerByInput(STAND, DIE);
                break;
            case LAND:
                this.steerOnGround(STAND, DIE);
                break;
            case USE:
                this.setMoveDirIfLast(STAND);
                break;
            case CROUCH:
            case CRAWL:
                this.updateCrouch();
                break;
            default:
                this.updateStand();
        }
    }

    private boolean pressed(long keys) {
        return GameCanvas.keys.isPressed(keys);
    }

    private boolean held(long keys) {
        return GameCanvas.keys.wasHeld(keys);
    }

    private void updateStand() {
        SpriteFrameData type = this.getType();
        if (this.pressed(KEY_ACTION)) {
            this.use();
        } else if (this.pressed(KEY_JUMP)) {
            this.jump(JUMP, this.getFaceDir(), 0);
        } else if (this.pressed(KEY_JUMP_LEFT)) {
            this.jump(JUMP_SIDE, (byte) 3, type.sideJumpStep);
        } else if (this.pressed(KEY_JUMP_RIGHT)) {
            this.jump(JUMP_SIDE, (byte) 4, type.sideJumpStep);
        } else if (this.pressed(KEY_CROUCH)) {
            this.setMoveDir(CROUCH);
        } else if (this.held(KEY_LEFT)) {
            this.setDirs(WALK, (byte) 3);
            this.walk(type.walkStep);
        } else if (this.held(KEY_RIGHT)) {
            this.setDirs(WALK, (byte) 4);
            this.walk(type.walkStep);
        } else {
            this.setMoveDir(STAND);
        }
    }

    /**
     * Crouched the hero crawls at half the walk step; 2 stands it up.
     */
    private void updateCrouch() {
        if (this.pressed(KEY_JUMP)) {
            this.setMoveDir(STAND);
        } else if (this.held(KEY_LEFT)) {
            this.setDirs(CRAWL, (byte) 3);
            this.walk(this.getType().walkStep >> 1);
        } else if (this.held(KEY_RIGHT)) {
            this.setDirs(CRAWL, (byte) 4);
            this.walk(this.getType().walkStep >> 1);
        } else {
            this.setMoveDir(CROUCH);
        }
    }

    /**
     * Key 5 works the lever the hero stands at, else a door (Patrol) in reach, else throws with
     * the armed weapon.
     */
    private void use() {
        Vector levers = LevelData.getInstance().keyObjects;
        for (int i = 0; i < levers.size(); ++i) {
            Object object = levers.elementAt(i);
            if (object instanceof Lever && ((Lever) object).isVisible() && ((Lever) object).canApply(this)) {
                ((Lever) object).applyEffect(this);
                LevelData.getInstance().hasFlag(((Lever) object).getId());
                this.setMoveDir(USE);
                return;
            }
        }
        Vector doors = LevelData.getInstance().ladderObjects;
        for (int i = 0; i < doors.size(); ++i) {
            if (doors.elementAt(i) instanceof Patrol && ((Patrol) doors.elementAt(i)).tryHit(this)) {
                this.setMoveDir(USE);
                return;
            }
        }
        if (this.hasAttack()) {
            this.fireAttack(this.getType().shotOffsetX, this.getType().shotOffsetY, (byte) 4);
            this.setMoveDir(USE);
        }
    }

    private void jump(byte action, byte face, int step) {
        this.setDirs(action, face);
        this.startMove(step, this.speed);
    }

    /**
     * The map edges and the script's edge flags (Mover.moveBy) cut dx first; the hero does not move.
     */
    private int edgeStep(int dx) {
        int x = this.getGridX();
        short prev = this.getPrevGridX();
        this.moveHorizontal(dx);
        dx = this.getGridX() - x;
        this.setGridXIfChanged(x);
        this.setPrevGridX(prev);
        return dx;
    }

    private void walk(int step) {
        this.moveCheckX(this.edgeStep(Actor.applyDirSign(step, this.getFaceDir())), 1);
        if (this.target != null && this.target.getPhase() == 2) {
            // A carrier holds its rider at the tracked offset, so a step on it moves the offset.
            this.trackTarget(this.target);
        }
    }

    private void updateAir(byte action) {
        int dx = this.edgeStep(this.getStepX());
        if (dx != this.getStepX()) {
            this.setStepX(dx);
        }
        this.advance();
        if ((action == JUMP || action == JUMP_SIDE || action == FALL && this.getPrevMoveDir() != HANG) && this.grabLedge()) {
            return;
        }
        byte next = action == DIE ? DIE : FALL;
        this.updateTurn(action, next, action == DIE ? DIE : LAND);
        if (this.getState() == 1) {
            // A carrier landed on is taken at once, so its next move carries him along.
            this.findNearbyTarget();
        }
    }

    /**
     * Hangs on when the tile ahead at head height is solid and the one above it is free.
     */
    private boolean grabLedge() {
        Rect box = this.getCell();
        int front = this.getFaceDir() == 3 ? box.x - 1 : box.x + box.width + 1;
        int tileX = Actor.map.toTileX(front);
        int tileY = Actor.map.toTileY(box.y);
        int solid = this.solidMask();
        if (Actor.map.mapFlags(tileX, tileY, solid) == 0 || Actor.map.mapFlags(tileX, tileY - 1, solid) != 0) {
            return false;
        }
        this.ledgeTop = Actor.map.toPixelY(tileY);
        this.moveByY(this.ledgeTop - box.y);
        this.setState((byte) 1);
        this.setMoveDir(HANG);
        return true;
    }

    private void updateHang() {
        if (this.pressed(KEY_JUMP)) {
            this.setMoveDir(CLIMB);
        } else if (this.pressed(KEY_CROUCH)) {
            this.resetMotion();
            this.setMoveDir(FALL);
        }
    }

    /**
     * On a lift 2/6 ride to the next stop, 8/4 to the one before, 5 gets off.
     */
    private void updateLift() {
        KeyState keys = GameCanvas.keys;
        if (keys.isPressed(KEY_ACTION)) {
            PathWalker left = this.lift;
            left.setListener(null);
            this.lift = null;
            ScriptRunner.getInstance().buildScript(left, false);
        } else if (keys.isPressed(KEY_JUMP | KEY_RIGHT)) {
            this.lift.next();
        } else if (keys.isPressed(KEY_CROUCH | KEY_LEFT)) {
            this.lift.previous();
        }
    }

    /**
     * True while a lift carries the hero; the lift then places and draws it.
     */
    public boolean isOnLift() {
        return this.lift != null;
    }

    public void snapTo(int x, int y) {
        this.setGridPos(x, y);
    }

    public void paintFrame(Graphics g) {
        this.paint(g);
    }

    public void draw(Graphics g) {
        if (this.lift == null) {
            this.paint(g);
        }
    }

    public void paintOverlay(Graphics g) {
        this.paintDebug(g);
    }

    public String[] getStatusLines() {
        return new String[] {"x " + this.getGridX() + " y " + this.getGridY(), "action " + this.getMoveDir() + " state " + this.getState(),
                "hp " + this.health.getValue() + "/" + this.health.getMax() + " lives " + lives.getValue(), "energy " + this.energyBar.getValue()};
    }

    /**
     * Walks to x (params: walk action, x, step, tick limit); y is not walked to.
     */
    public Node makeWalkToEvent(int x, int y, int ticks) {
        Node node = new Node(101);
        node.weight = this.actorKind;
        node.values = new int[] {WALK, x, this.getType().walkStep, ticks};
        return node;
    }

    /**
     * Moves to y at step px per tick; mode 1 stops at tiles and objects.
     */
    public Node createMoveCommand(int y, int step, byte mode) {
        return this.createAction((short) 114, (short) 0, (short) this.actorKind, (short) 0, y, step, 0, true, mode == 1);
    }

    /**
     * Puts the hero at (x, y) at once.
     */
    public Node createMoveAction(int x, int y) {
        Node node = new Node(115);
        node.weight = this.actorKind;
        node.values = new int[] {x, y};
        return node;
    }

    /**
     * Boards lift id (PathWalker, type 53).
     */
    public Node makeBoardLiftEvent(int id) {
        Node node = new Node(120);
        node.weight = this.actorKind;
        node.values = new int[] {id};
        return node;
    }

    /**
     * Nodes 101 walk to, 106 action and facing, 107 visibility, 114 vertical move, 115 place,
     * 118 motion state, 120 board a lift.
     */
    public void handleEvent(Node node) {
        this.setStateFlag(false);
        switch (node.type) {
            case 101:
                this.startWalkToAction(node);
                this.pauseCounter = 0;
                break;
            case 106:
                this.startDirAction(node);
                break;
            case 107:
                this.startVisibilityAction(node);
                break;
            case 114:
                this.startMoveY(node);
                break;
            case 115:
                this.setGridPos(node.values[0], node.values[1]);
                this.snapPending = true;
                break;
            case 118:
                this.startStateAction(node);
                break;
            case 120:
                this.lift = (PathWalker) LevelData.getInstance().findObject(53, node.values[0]);
                this.lift.setListener(this);
                this.setMoveDir(LIFT);
                break;
        }
    }

    public boolean tryHandleEvent(Node node) {
        boolean done = true;
        switch (node.type) {
            case 101:
                done = this.updateWalkToAction(node) || ++this.pauseCounter >= node.values[3];
                break;
            case 106:
                done = this.updateDirAction(node);
                break;
            case 114:
                done = this.updateMoveY(node);
                break;
        }
        this.animate(false);
        return done;
    }
}
