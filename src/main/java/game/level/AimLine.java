/*
 * Aims by holding a current value that setCurrent turns into a facing, then uses to place and show
 * three arrow sprites around a stored origin point. load reads the angle table and its limits from
 * the stream. onReset rebuilds the arrows, moves to an anchor chosen by kind, sets the origin 20
 * units above the screen position and resets the value to startIndex. The arrows are painted only
 * while the move direction is 2. When the state-3 animation reaches its last frame, afterUpdate
 * goes back to state 1 and startIndex.
 */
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
 * Aim selector that steps through a list of angle values. It shows up to three arrow sprites and a
 * debug aim line.
 */
public class AimLine extends PathWalker2 {

    /**
     * Picks the anchor in onReset: 1, 2 and 3 map to anchors 36, 33 and 40, and any other value
     * leaves the position to moveToCursor alone.
     */
    private byte kind;
    /**
     * Read from the stream in order. indexOf scans it linearly to find where the current value
     * sits.
     */
    private short[] angles;

    /**
     * Passed to setCurrent on every reset and after the state-3 animation ends, so it is stored as
     * the current value itself, not used to look up the table.
     */
    private short startIndex;
    private short span;

    private short lineLen;

    private short firstAngle;
    private short lastAngle;

    /**
     * Value drawn and printed by paintLine. indexOf locates it in the table to decide which side
     * arrows show.
     */
    private short current;

    /**
     * Origin for the arrows and the aim line. offset sets it, so offset must run before
     * setCurrent, as it does in onReset.
     */
    private short posX;
    private short posY;

    private ArrowSprites arrowA;
    private ArrowSprites arrowB;
    private ArrowSprites arrowC;

    public AimLine() {
        this.mode = 32;
        this.phase = 3;
    }

    public void load(DataInputStream stream) throws Exception {
        super.load(stream);
        this.kind = stream.readByte();
        // A negative count makes the array allocation throw NegativeArraySizeException.
        short angleCount = stream.readShort();
        // At least one angle is required, because angles[0] and angles[angleCount - 1] are read
        // straight after.
        this.angles = new short[angleCount];
        for (int i = 0; i < angleCount; i++) {
            this.angles[i] = stream.readShort();
        }
        this.startIndex = stream.readShort();
        this.span = stream.readShort();
        this.lineLen = stream.readShort();
        this.firstAngle = this.angles[0];
        this.lastAngle = this.angles[angleCount - 1];
    }

    public void onReset() {
        // The arrows must exist before the setCurrent call at the end, which positions them and
        // shows or hides them.
        createArrows();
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
        // The cursor move follows the anchor move, and offset then reads the resulting screen
        // position.
        moveToCursor();
        setMoveDir((byte) 1);
        // Example: a screen position of (100, 200) gives an origin of (100, 180).
        offset(0, -20);
        setCurrent(this.startIndex);
    }

    private int angleCount() {
        return this.angles.length;
    }

    /**
     * The facing is set first because placeArrows takes its angle from getFaceDir. Visibility is
     * decided last, from where the value sits in the table. The short cast truncates values
     * outside the short range.
     */
    private void setCurrent(int v) {
        this.current = (short) v;
        setFaceDir(Actor.angleToDir(v));
        placeArrows();
        updateArrowPositions();
    }

    /**
     * Returns the first matching index. A value not in the list gives 0, which the arrows treat as
     * the first angle.
     */
    private int indexOf(int angle) {
        int i = 0;
        int count = angleCount();
        for (int j = 0; j < count; j++) {
            if (this.angles[j] == angle) {
                i = j;
                break;
            }
        }
        return i;
    }

    protected void afterUpdate() {
        // Only move direction 3 does anything here.
        switch (getMoveDir()) {
            case 3:
                if (sprite.getCurrentIndex() == 3) {
                    BattleScene world = GameData.getInstance().world;
                }
                // At the end of the state-3 animation, advanceArrows puts the walker back in state
                // 1 and the value returns to startIndex.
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
        // The box is taken from frame -1 only while in state 1.
        if (getMoveDir() == 1) {
            setBoxFromFrame(-1);
        }
    }

    public short getCurrent() {
        return this.current;
    }

    /**
     * state selects the column and face the row. Face 1 gives 0, 1 or 2. Faces 3 and 4 give 3, 4
     * or 5. Faces 5 and 6 give 6, 7 or 8. Other faces keep the current animation. Only state 2
     * updates the arrows, and the flip for the face is always set.
     */
    protected void onStep(byte state, byte face) {
        switch (state) {
            case 1:
                switch (face) {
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
                switch (face) {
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
                arrowStep(face);
                break;
            case 3:
                switch (face) {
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
        setFlipForDir(face);
    }

    /**
     * Only sets move direction 1. Because paint needs direction 2, this also stops the arrows
     * being drawn.
     */
    public void advanceArrows() {
        setMoveDir((byte) 1);
    }

    /**
     * The short casts truncate a sum outside the short range.
     */
    public void offset(int x, int y) {
        this.posX = (short) (getScreenX() + x);
        this.posY = (short) (getScreenY() + y);
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The arrows are drawn on top of the walker's own sprite.
        if (getMoveDir() == 2) {
            this.arrowA.paint(g);
            this.arrowB.paint(g);
            this.arrowC.paint(g);
        }
    }

    public void paintLine(Graphics g) {
        short deg = getCurrent();
        // The yellow line is 500 units long in the direction of the current value. The value is
        // printed 4 pixels below its start.
        Tween m = Actor.newTween(this.posX, this.posY, 500, deg);
        // The end point is rounded to whole units, and both ends are converted through the map
        // viewport before drawing.
        int tx = (int) FixedMath.roundToInt(m.x);
        int ty = (int) FixedMath.roundToInt(m.y);
        Viewport vp = Actor.map.getViewport();
        g.setColor(16776960);
        int sx = vp.toScreenX(this.posX);
        int sy = vp.toScreenY(this.posY);
        g.drawLine(sx, sy, vp.toScreenX(tx), vp.toScreenY(ty));
        GraphicsUtil.drawOutlinedString(g, new StringBuffer().append("").append(deg).toString(), sx, sy + 4, 16776960, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Each arrow gets its own id (0, 1, 2) and is loaded at once. onReset calls this every time,
     * so earlier arrows are replaced.
     */
    private void createArrows() {
        this.arrowA = new ArrowSprites((byte) 0);
        this.arrowA.load();
        this.arrowB = new ArrowSprites((byte) 1);
        this.arrowB.load();
        this.arrowC = new ArrowSprites((byte) 2);
        this.arrowC.load();
    }

    private void arrowStep(byte face) {
        this.arrowA.setDirection(face);
        this.arrowB.setDirection(face);
        this.arrowC.setDirection(face);
    }

    private void placeArrows() {
        // The angle comes from the facing, not from the exact current value. Arrow A sits 30 units
        // out along it, and B and C sit 12 units out at the angle plus and minus 30. Example: a
        // facing angle of 90 puts B at 120 and C at 60.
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

    // Side arrows are shown only where a neighbouring angle exists.
    private void updateArrowPositions() {
        // Example: with angles {10, 20, 30}, current 10 gives index 0, so B shows and C hides.
        // Current 30 gives index 2, so B hides and C shows. A value missing from the table also
        // gives index 0.
        int index = indexOf(this.current);
        int count = angleCount();
        // With three angles and the current one in the middle, both side arrows are shown.
        if (count == 1) {
            this.arrowB.hide();
            this.arrowC.hide();
        } else if (index == 0) {
            this.arrowB.show();
            this.arrowC.hide();
        } else if (index == count - 1) {
            this.arrowB.hide();
            this.arrowC.show();
        } else {
            this.arrowB.show();
            this.arrowC.show();
        }
    }
}
