package game.level;

import game.GameData;
import game.actor.Actor;
import game.actor.BattleScene;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite.Tween;
import app.sprite.FixedMath;
import app.sprite.GraphicsUtil;
import app.graphics.Viewport;

/**
 * Aim selector that steps through a list of point values. It shows up to three arrow sprites and a
 * debug aim line.
 */
public class AimLine extends PathWalker2 {

    private byte kind;
    private short[] points;

    private short startIndex;
    private short span;

    private short lineLen;

    private short firstPoint;
    private short lastIndex;

    private short current;

    private short posX;
    private short posY;

    private ArrowSprites arrowA;
    private ArrowSprites arrowB;
    private ArrowSprites arrowC;

    public AimLine() {
        this.mode = 32;
        this.phase = 3;
    }

    public void load(DataInputStream slot) throws Exception {
        super.load(slot);
        this.kind = slot.readByte();
        short pointCount = slot.readShort();
        // At least one point is required, because points[0] and points[pointCount - 1] are read
        // straight after.
        this.points = new short[pointCount];
        for (int i = 0; i < pointCount; i++) {
            this.points[i] = slot.readShort();
        }
        this.startIndex = slot.readShort();
        this.span = slot.readShort();
        this.lineLen = slot.readShort();
        this.firstPoint = this.points[0];
        this.lastIndex = this.points[pointCount - 1];
    }

    public void onReset() {
        // The arrows must exist before setCurrent, which positions and shows them.
        createArrows();
        // Kinds other than 1, 2 and 3 leave the anchor unchanged.
        switch (this.kind) {
            case 1:
                moveByAnchor(36);
                break;
            case 2:
                moveByAnchor(33);
                break;
            case 3:
                moveByAnchor(40);
                break;
        }
        moveToCursor();
        setMoveDir((byte) 1);
        // posX and posY are taken 20 units above the placed cell. This must run before setCurrent,
        // because the arrows are placed from them.
        offset(0, -20);
        setCurrent(this.startIndex);
    }

    private int pointCount() {
        return this.points.length;
    }

    /**
     * The value is stored, the facing is derived from it, and then the arrows are placed and their
     * visibility set.
     */
    private void setCurrent(int v) {
        this.current = (short) v;
        setFaceDir(Actor.angleToDir(v));
        placeArrows();
        updateArrowPositions();
    }

    /**
     * Returns the first matching index. A value not in the list gives 0, which the arrows treat as
     * the first point.
     */
    private int indexOf(int f) {
        int i = 0;
        int ec = pointCount();
        for (int j = 0; j < ec; j++) {
            if (this.points[j] == f) {
                i = j;
                break;
            }
        }
        return i;
    }

    protected void afterUpdate() {
        switch (getMoveDir()) {
            case 3:
                if (sprite.getCurrentIndex() == 3) {
                    BattleScene world = GameData.getInstance().world;
                }
                // When the animation ends, the line returns to state 1 and snaps back to
                // startIndex.
                if (sprite.isLastFrame()) {
                    advanceArrows();
                    setCurrent(this.startIndex);
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void onEnd() {
        // Ending while in state 1 clears the link index to -1.
        if (getMoveDir() == 1) {
            setBoxFromFrame(-1);
        }
    }

    public short getCurrent() {
        return this.current;
    }

    /**
     * kind selects the column and entity the row. Entity 1 gives 0, 1 or 2. Entities 3 and 4 give
     * 3, 4 or 5. Entities 5 and 6 give 6, 7 or 8. Other entities keep the current animation. Only
     * kind 2 updates the arrows, and the state code is always set.
     */
    protected void onStep(byte kind, byte entity) {
        switch (kind) {
            case 1:
                switch (entity) {
                    case 1:
                        sprite.setCurrentIndex(0);
                        break;
                    case 3:
                        sprite.setCurrentIndex(3);
                        break;
                    case 4:
                        sprite.setCurrentIndex(3);
                        break;
                    case 5:
                        sprite.setCurrentIndex(6);
                        break;
                    case 6:
                        sprite.setCurrentIndex(6);
                        break;
                }
                break;
            case 2:
                switch (entity) {
                    case 1:
                        sprite.setCurrentIndex(1);
                        break;
                    case 3:
                        sprite.setCurrentIndex(4);
                        break;
                    case 4:
                        sprite.setCurrentIndex(4);
                        break;
                    case 5:
                        sprite.setCurrentIndex(7);
                        break;
                    case 6:
                        sprite.setCurrentIndex(7);
                        break;
                }
                arrowStep(entity);
                break;
            case 3:
                switch (entity) {
                    case 1:
                        sprite.setCurrentIndex(2);
                        break;
                    case 3:
                        sprite.setCurrentIndex(5);
                        break;
                    case 4:
                        sprite.setCurrentIndex(5);
                        break;
                    case 5:
                        sprite.setCurrentIndex(8);
                        break;
                    case 6:
                        sprite.setCurrentIndex(8);
                        break;
                }
                break;
        }
        setFlipForDir(entity);
    }

    public void advanceArrows() {
        setMoveDir((byte) 1);
    }

    public void offset(int x, int y) {
        this.posX = (short) (getScreenX() + x);
        this.posY = (short) (getScreenY() + y);
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The arrows are drawn only in state 2.
        if (getMoveDir() == 2) {
            this.arrowA.paint(g);
            this.arrowB.paint(g);
            this.arrowC.paint(g);
        }
    }

    public void paintLine(Graphics g) {
        short deg = getCurrent();
        // The yellow line is 500 units long in the direction of the current value. The value is
        // printed 4 pixels below its start; 17 is HCENTER|TOP.
        Tween m = Actor.newTween(this.posX, this.posY, 500, deg);
        int tx = (int) FixedMath.roundToInt(m.x);
        int ty = (int) FixedMath.roundToInt(m.y);
        Viewport vp = Actor.map.getViewport();
        g.setColor(16776960);
        int sx = vp.toScreenX(this.posX);
        int sy = vp.toScreenY(this.posY);
        g.drawLine(sx, sy, vp.toScreenX(tx), vp.toScreenY(ty));
        GraphicsUtil.drawOutlinedString(g, new StringBuffer().append("").append(deg).toString(), sx, sy + 4, 16776960, 0, 17);
    }

    private void createArrows() {
        this.arrowA = new ArrowSprites((byte) 0);
        this.arrowA.load();
        this.arrowB = new ArrowSprites((byte) 1);
        this.arrowB.load();
        this.arrowC = new ArrowSprites((byte) 2);
        this.arrowC.load();
    }

    private void arrowStep(byte v) {
        this.arrowA.setKind(v);
        this.arrowB.setKind(v);
        this.arrowC.setKind(v);
    }

    private void placeArrows() {
        // Arrow A sits 30 units out along the facing angle. B and C sit 12 units out at 30 degrees
        // either side of it.
        int angle = Actor.dirToAngle(getFaceDir());
        Tween m = Actor.newTween(this.posX, this.posY, 30, angle);
        int ax = (int) FixedMath.roundToInt(m.x);
        int ay = (int) FixedMath.roundToInt(m.y);
        this.arrowA.setPosition(ax, ay);
        Tween m2 = Actor.newTween(this.posX, this.posY, 12, angle + 30);
        int bx = (int) FixedMath.roundToInt(m2.x);
        int by = (int) FixedMath.roundToInt(m2.y);
        this.arrowB.setPosition(bx, by);
        Tween m3 = Actor.newTween(this.posX, this.posY, 12, angle - 30);
        int cx = (int) FixedMath.roundToInt(m3.x);
        int cy = (int) FixedMath.roundToInt(m3.y);
        this.arrowC.setPosition(cx, cy);
    }

    // Side arrows are shown only where a neighbouring point exists.
    private void updateArrowPositions() {
        int ac = indexOf(this.current);
        int ec = pointCount();
        // With three points and the current one in the middle, both side arrows are shown.
        if (ec == 1) {
            this.arrowB.hide();
            this.arrowC.hide();
        } else if (ac == 0) {
            this.arrowB.show();
            this.arrowC.hide();
        } else if (ac == ec - 1) {
            this.arrowB.hide();
            this.arrowC.show();
        } else {
            this.arrowB.show();
            this.arrowC.show();
        }
    }
}
