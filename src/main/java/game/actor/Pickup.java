/*
 * Collectible actor, either read from level data by readState and placed by start, or built from a
 * record id by Pickup(int) and placed by spawn. Every update while not hidden, inactive pickups
 * may fall, the blink timer runs, and a pickup that can act is collected when it touches the
 * unlocked hero. act applies the effect picked by data.type to the hero, plays the pickup's page
 * and hides it. The timer waits in blink phase 1, then counts a 30-tick blink in phase 2 during
 * which paint flickers, and hides the pickup when it runs out.
 */
package game.actor;

import app.board.InventoryScreen;
import game.FloatingText;
import game.GameData;
import game.GameDataManager;
import game.GameFlow;
import game.LevelData;
import game.Scene;
import game.SaveData;
import game.data.ActionData;
import game.widget.Node;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A pickup placed in the level or spawned at runtime. blinkPhase and stateTimer drive a delay
 * before blinking and a blink-out before the pickup hides.
 */
public class Pickup extends Actor {
    /**
     * Placement read by readState and used only by start.
     */
    private short startX;
    private short startY;
    private byte facing;
    /**
     * Page played by act.
     */
    private short pageId;
    private short triggerId;
    /**
     * When set, entering the resting state arms a 60-tick delay before blinking; start clears it
     * and spawn takes it from the caller.
     */
    private boolean fromLeft;
    private boolean active;
    /**
     * Phase 1 waits, counting down only once armed; phase 2 blinks before hiding. It is 0 until
     * the first setBlink.
     */
    private byte blinkPhase;
    private byte stateTimer;
    public ActionData data;
    public boolean finished;

    public Pickup() {
        this.actorKind = 7;
    }

    /**
     * The fields must be read in exactly this order. facing is stored as a short and narrowed to
     * a byte.
     */
    public void readState(DataInputStream dis) throws IOException {
        this.id = dis.readShort();
        int code = dis.readInt();
        // The code is not kept; it is resolved to the pickup's record at once.
        this.data = GameDataManager.getInstance().findTextRecord(code);
        this.startX = dis.readShort();
        this.startY = dis.readShort();
        this.facing = (byte) dis.readShort();
        this.pageId = dis.readShort();
        this.triggerId = dis.readShort();
    }

    public void start() {
        this.setDirs((byte) 2, this.facing);
        this.spriteId = this.data.spriteId;
        this.setGridPos(this.startX, this.startY);
        this.fromLeft = false;
        // computeActive returns true for every type, so placed pickups start active, in state 2.
        this.active = this.computeActive();
        // setBlink must run before onStateChange, which arms the delay only in phase 1; with
        // fromLeft cleared, a placed pickup never arms it and so never blinks out.
        this.setBlink((byte) 1);
        this.onStateChange(this.active ? (byte) 2 : 1);
        this.finished = true;
    }

    private boolean computeActive() {
        switch (this.data.type) {
            default:
                return true;
        }
    }

    /**
     * Looks up the record only; position and sprite come from spawn.
     */
    public Pickup(int n) {
        this.actorKind = 7;
        this.data = GameDataManager.getInstance().findTextRecord(n);
    }

    public void spawn(int x, int y, byte facing, boolean active, boolean fromLeft) {
        this.setDirs((byte) 2, facing);
        this.spriteId = this.data.spriteId;
        this.setGridPos(x, y);
        this.fromLeft = fromLeft;
        this.active = active;
        this.setBlink((byte) 1);
        // Always enters state 1. An inactive pickup spawned with fromLeft set is armed here with
        // 60 ticks, so it starts blinking after 60 updates and hides 30 updates later.
        this.onStateChange((byte) 1);
        this.finished = false;
        this.resetMotion();
    }

    public void setTriggerId(int n) {
        this.triggerId = (short) n;
    }

    public void setPageId(int n) {
        this.pageId = (short) n;
    }

    /**
     * A record's animations start at data.index: move direction 1 uses index + 0 and direction 2
     * uses index + 1.
     */
    protected int animationIndex(int n) {
        return n + this.data.index;
    }

    public boolean canAct() {
        if (this.isHidden()) {
            return false;
        }
        if (!this.isVisible()) {
            return false;
        }
        if (!this.sprite.isVisible()) {
            return false;
        }

        byte state = this.getState();
        boolean active = true;
        // Past the visibility checks, only an active pickup or one in state 1 can act; type 2 is
        // also held off while the game flow is in phase 2.
        if (this.active || state == 1) {
            if (this.data.type == 2) {
                int phase = GameFlow.getInstance().getPhase();
                if (phase == 2) {
                    active = false;
                }
            }
        } else {
            active = false;
        }
        return active;
    }

    public void act() {
        BattleScene mover = GameData.getInstance().world;
        byte state = 0;
        // The hero is halted and its input cleared before any effect is applied.
        mover.stopMoving();
        mover.clearInput();
        // Unlisted types return here, before the page is shown and the pickup hidden.
        switch (this.data.type) {
            case 7:
                state = this.idle();
                break;
            case 1:
                state = this.doNothing();
                break;
            case 2:
                state = this.openPrompt();
                break;
            case 3:
                state = this.restoreHealth();
                mover.stopMoving();
                mover.getGridY();
                break;
            case 4:
                state = this.grantRevive();
                break;
            case 5:
                state = this.restoreEnergy();
                break;
            case 9:
                state = this.useItem();
                break;
            default:
                return;
        }
        mover.getFaceDir();
        // Every listed type reaches this point whatever state it returned, so playing the page and
        // hiding always follow the effect.
        GameFlow.getInstance().playPage(this.pageId, (byte) 3);
        LevelData.getInstance().hasFlag(this.triggerId);
        this.setHidden(true);
    }

    public void setHidden(boolean value) {
        super.setHidden(value);
        if (value) {
            // Hiding also hides the scene object of kind 6 with the same id; showing the pickup
            // again leaves that object hidden.
            Actor actor = Scene.getInstance().findObject(6, this.getId());
            if (actor != null) {
                actor.setHidden(true);
            }
        }
    }

    public void collect() {
        InventoryScreen inventoryScreen = InventoryScreen.getInstance();
        // If the item is not added, nothing changes, so the next update that finds the pickup
        // touching the hero tries again.
        if (inventoryScreen.tryAddItem(this, 1)) {
            GameFlow.playEffect("11.wav", 1);
            Actor actor = GameData.getInstance().world;
            int gridX = actor.getGridX();
            // The text starts one cell height above the hero's grid y and is drawn in yellow.
            int y = actor.getGridY() - actor.getCell().height;
            this.setHidden(true);
            int code = this.data.code;
            String name = this.data.name;
            FloatingText.spawn(new StringBuffer().append(name).append("+1").toString(), gridX, y, 0xFFFF00);
            // The first collection of a code sets its badge and opens the inventory on that item;
            // later ones only show the text.
            if (!SaveData.getInstance().badges[code]) {
                SaveData.getInstance().badges[code] = true;
                inventoryScreen.openWithItem(code);
            }
        }
    }

    private byte useItem() {
        byte state = 0;
        BattleScene world = GameData.getInstance().world;

        // The buff is found by the record's fallback value, and its effect joins the hero's effect
        // list.
        Unit effect = EffectManager.createEffect(GameData.getInstance().findBuff(this.data.getValueFallback()));
        world.effects.add(effect);
        state = 0;
        return state;
    }

    private byte doNothing() {
        return 1;
    }

    private byte openPrompt() {
        byte state = 0;
        // Only code 20 does anything; code 19 and all other codes return 0 with no effect.
        if (this.data.code == 20) {
            InventoryScreen inventoryScreen = InventoryScreen.getInstance();
            inventoryScreen.showCancelPrompt();
        } else if (this.data.code == 19) {
        }
        return state;
    }

    private byte restoreHealth() {
        Mover hero = GameData.getInstance().world;
        byte state = 0;
        // Adds to the hero's health only below its max. Returns 1 only when something was
        // added.
        if (!hero.health.isAtMax()) {
            hero.health.increment(this.data.getValue());
            state = 1;
        }
        return state;
    }

    private byte grantRevive() {
        BattleScene battleScene = GameData.getInstance().world;
        // The revive item code is both set and stored on the hero.
        battleScene.setReviveItem(this.data.code);
        battleScene.storeReviveItem(this.data.code);
        byte state = 0;
        return state;
    }

    private byte idle() {
        byte state = 0;
        return state;
    }

    private byte restoreEnergy() {
        byte state = 0;
        BattleScene actor = GameData.getInstance().world;
        // Energy is added only below max, yet 1 is returned either way, unlike restoreHealth.
        if (!actor.energyBar.isAtMax()) {
            actor.energyBar.increment(this.data.getValueAlt());
        }
        state = 1;
        return state;
    }

    private void setBlink(byte value) {
        // Only a change of phase touches the timer: phase 1 sets 0, so nothing counts until
        // onStateChange arms it, and phase 2 sets 30, the blink length.
        if (this.blinkPhase != value) {
            switch (value) {
                case 1: {
                    this.stateTimer = 0;
                    break;
                }
                case 2: {
                    this.stateTimer = 30;
                }
            }
            this.blinkPhase = value;
        }
    }

    public void onStateChange(byte state) {
        super.onStateChange(state);
        // Arms 60 only in phase 1 with fromLeft set: for an active pickup on entering state 2, and
        // for an inactive one on entering state 1.
        switch (state) {
            case 2: {
                if (this.active && this.fromLeft && this.blinkPhase == 1) {
                    this.stateTimer = 60;
                }
                break;
            }
            case 1: {
                if (!this.active && this.fromLeft && this.blinkPhase == 1) {
                    this.stateTimer = 60;
                }
            }
        }
    }

    public void onStep(byte newMoveDir, byte newFaceDir) {
        // Called before a sprite exists, it does nothing.
        if (this.sprite == null) {
            return;
        }
        switch (newMoveDir) {
            case 1: {
                this.sprite.setCurrentIndex(this.animationIndex(0));
                break;
            }
            case 2: {
                this.sprite.setCurrentIndex(this.animationIndex(1));
                break;
            }
        }
        this.setFlipForDir(newFaceDir);
        this.resetBox();
    }

    public void update() {
        if (this.isHidden()) {
            return;
        }
        this.updateState();
        if (this.canAct()) {
            // Collection needs canAct, an unlocked hero and contact with it.
            if (!GameData.getInstance().world.isLocked()) {
                if (this.isTouching(GameData.getInstance().world)) {
                    this.collect();
                }
            }
        }
        // The sprite advances on every update while not hidden, even when the pickup cannot act.
        this.sprite.nextFrame();
    }

    private void updateState() {
        // Only inactive pickups move: state 2 falls, and state 1 runs updateFall through
        // findNearbyTarget.
        if (!this.active) {
            switch (this.getState()) {
                case 2: {
                    this.fall();
                    break;
                }
                case 1: {
                    this.findNearbyTarget();
                }
            }
        }
        switch (this.blinkPhase) {
            case 1: {
                // A timer of 0 stays idle. Armed at 60, phase 2 begins after 60 updates with 30,
                // and the pickup hides 30 updates after that.
                if (this.stateTimer > 0) {
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        this.setBlink((byte) 2);
                    }
                }
                break;
            }
            case 2: {
                if (this.stateTimer > 0) {
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        this.setHidden(true);
                    }
                }
                break;
            }
        }
    }

    private void fall() {
        // Velocity is limited by gravity and maxFallStep, and updateTurn receives the current move
        // direction for all three arguments.
        this.setVelLimit(Actor.gravity, Actor.maxFallStep);
        this.advance();
        byte moveDir = this.getMoveDir();
        this.updateTurn(moveDir, moveDir, moveDir);
    }

    protected boolean findNearbyTarget() {
        if (this.updateFall()) {
            return true;
        }
        return false;
    }

    protected void finishAction() {
        this.setHidden(true);
    }

    public void paint(Graphics graphics) {
        if (this.isHidden()) {
            return;
        }
        int screenX = this.getScreenX();
        int screenY = this.getScreenY();
        boolean shown = true;
        // While blinking, the sprite is drawn only on even timer values: 30 shown, 29 not, 28
        // shown, and so on.
        if (this.blinkPhase == 2) {
            shown = this.stateTimer % 2 == 0;
        }
        if (shown) {
            this.sprite.paintAt(graphics, screenX, screenY);
        }
    }

    public void handleEvent(Node node) {
        // Type 200 starts an x move and 201 a y move; other types are ignored.
        switch (node.type) {
            case 200: {
                this.startMoveX(node);
                break;
            }
            case 201: {
                this.startMoveY(node);
            }
        }
    }

    public boolean tryHandleEvent(Node node) {
        // Returns the update result for types 200 and 201, and false for any other type.
        boolean flag = false;
        switch (node.type) {
            case 200: {
                flag = this.updateMoveX(node);
                break;
            }
            case 201: {
                flag = this.updateMoveY(node);
            }
        }
        return flag;
    }
}
