/*
 * Base for path walkers that watch an area. load reads a flag value, a slot id and a sound id.
 * onReset prepares the HUD sprite and resolves the slot from the level. updateZone shows the HUD
 * while the world actor touches the zone and fades it out when the actor leaves. Subclasses supply
 * isComplete and isMatch, and matchesActor needs both isMatch on the move direction and an overlap
 * with guardRect. The constructor registers the HUD with the level renderer.
 */
package game.level;

import game.GameDataManager;
import game.GameFlow;
import game.GameData;
import game.LevelData;
import game.actor.Actor;
import game.actor.BattleScene;
import game.data.ActionData;

import app.sprite.Point2;
import app.sprite.Rect;
import app.board.InventoryScreen;
import app.graphics.Viewport;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class GuardState extends PathWalker2 {

    /**
     * Area tested by matchesActor and outlined by paintDebug.
     */
    protected Rect guardRect;

    /**
     * Set by setTarget. showHud reads its x, so setTarget must run before showHud.
     */
    protected Point2 target;
    protected TriggerZone zone = new TriggerZone();
    protected SlotTable slot;

    protected HudPanel hud = new HudPanel();

    protected int flagValue;
    protected short slotId;
    protected short soundId;

    public GuardState() {
        LevelData.getInstance().addRenderer(hud);
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        this.flagValue = stream.readInt();
        this.slotId = stream.readShort();
        this.soundId = stream.readShort();
    }

    public void onReset() {
        hud.initSprite();
        // A null result means no slot. checkSlot then returns true, and showHud falls back to
        // frame 22 when flagValue is 0.
        slot = LevelData.getInstance().findZoneRef(slotId);
    }

    protected void updatePose() {
        // The zone region is the first part box of the first cell in row 0.
        int row = frameOf(0);
        int cell = sprite.frameSet.getFrameEntry(row, 0);
        Rect cellRect = sprite.getBox(cell, 0);
        zone.setRegion(cellRect);
    }

    /**
     * The target is the bottom centre of the first box of that row's first cell. Example: a box at
     * y 20 with height 30 gives a target y of 50.
     */
    protected void setTarget(int distance) {
        int cell = sprite.frameSet.getFrameEntry(frameOf(distance), 0);
        Rect rect = sprite.getBox(cell, 0);
        int centerX = rect.getCenterX();
        int bottom = rect.y + rect.height;
        this.target = new Point2(centerX, bottom);
    }

    public Point2 getPoint() {
        return target;
    }

    public boolean matchesActor(Actor actor) {
        if (isMatch(getMoveDir()) && actor.intersectsRect(guardRect)) {
            return true;
        }
        return false;
    }

    public abstract boolean isComplete();

    protected abstract boolean isMatch(byte state);

    /**
     * Returns true when there is no slot or the slot is empty. A slot with contents opens the shop
     * on it and returns false.
     */
    public boolean checkSlot() {
        if (slot != null) {
            if (slot.isEmpty()) {
                return true;
            }
            InventoryScreen.getInstance().openShop(slot);
            return false;
        }
        return true;
    }

    protected void resetHud() {
        if (flagValue != 0) {
        }
        if (hud != null) {
            hud.hide();
        }
    }

    protected void playCue() {
        GameFlow.getInstance().playPage(soundId, (byte) 3);
    }

    protected boolean canFinish() {
        if (isComplete()) {
            return true;
        }
        return false;
    }

    protected boolean isReady() {
        return true;
    }

    protected void updateZone() {
        BattleScene world = GameData.getInstance().world;
        // hud.update runs on every call, whatever the zone reports.
        if (zone.isTouching(world)) {
            zone.suspend();
            if (canFinish()) {
                showHud();
            }
        } else if (zone.isLeaving(world)) {
            zone.resume();
            if (isReady()) {
                hud.fadeOut();
            }
        }
        hud.update();
    }

    protected void showHud() {
        int direction;
        Actor world = GameData.getInstance().world;
        // The HUD gets direction 3 when the target is at or right of the world actor's screen x,
        // and 4 otherwise. In HudPanel, direction 4 shifts the frame by 8.
        if (target.x >= world.getScreenX()) {
            direction = 3;
        } else {
            direction = 4;
        }
        Rect sr = getCell();
        int sx = sr.getCenterX();
        // Anchored 16 units above the cell's centre.
        int sy = sr.getCenterY() - 16;
        if (slot != null) {
            ActionData skill = GameDataManager.getInstance().findTextRecord(slot.slotIds[0]);
            // An empty slot shows frame 22. Otherwise the frame is the record's level and the
            // count is the first slot count. With no slot and a non-zero flagValue, the frame is
            // left unchanged.
            if (slot.isEmpty()) {
                hud.setFrame(22);
            } else {
                hud.setFrame(skill.level);
                hud.setCount(slot.slotCounts[0]);
            }
        } else if (flagValue == 0 && slot == null) {
            hud.setFrame(22);
        }
        hud.setAnchor(sx, sy);
        hud.setPhase((byte) direction);
    }

    public void paintDebug(Graphics g) {
        super.paintDebug(g);
        Viewport vp = Actor.map.getViewport();
        g.setColor(65280);
        vp.drawArea(g, guardRect);
        g.setColor(16711935);
        vp.drawPoint(g, target);
    }
}
