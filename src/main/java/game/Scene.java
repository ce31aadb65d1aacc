/*
 * Holds the scene's effect objects in two shared lists chosen by kind: kinds 3, 12 and 13 go to
 * activeObjects, and every other kind goes to otherObjects. The create, hide and find methods all
 * route through isFixedType, so a lookup with the kind used at creation searches the list the
 * object was put in. updateAll steps the active list before the other one. drawActive and
 * drawOthers paint each list separately, so callers pick the layering.
 */
package game;

import game.actor.Actor;
import game.actor.FadeEffect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene
{
    private static Scene instance;
    /**
     * Public because other classes read it directly, such as the debug collision overlay.
     */
    public Vector otherObjects = new Vector();
    public Vector activeObjects = new Vector();
    
    private Scene() {
        super();
    }
    /*单例*/
    public static Scene getInstance() {
        if (Scene.instance == null) {
            Scene.instance = new Scene();
        }
        return Scene.instance;
    }
    /*清空所有游戏对象*/
    public void clearAll( final boolean b) {
        // Both lists are emptied regardless of the argument.
        this.otherObjects.removeAllElements();
        this.activeObjects.removeAllElements();
    }

    /*
     * 在指定坐标创建效果对象，类型为0时不创建
     * */
    public FadeEffect createObject(
    		final byte type, final byte variant,
    		final int x, final int y) {
        // Kind 0 means no effect: nothing is created or stored, and the caller gets null.
        if (type == 0) {
            return null;
        }

        FadeEffect obj = FadeEffect.create(type, variant, x, y);
        obj.refreshCell();
        if (this.isFixedType(type)) {
            this.activeObjects.addElement(obj);
        } else {
            this.otherObjects.addElement(obj);
        }

        return obj;
    }
    /*
     * 创建附着在角色身上的效果对象
     * */
    public FadeEffect createObject(
    		byte type, 
    		final byte variant, 
    		final Actor anchor) {
    
        if (type == 0) {
            return null;
        }

        // Routed the same way as the positional overload, but the effect is created attached to
        // the given actor.
        FadeEffect obj = FadeEffect.createAttached(type, variant, anchor);
        obj.refreshCell();
        if (this.isFixedType(type)) {
            this.activeObjects.addElement(obj);
        } else {
            this.otherObjects.addElement(obj);
        }

        return obj;
    }
    /*
     * 按类型和编号标记对应列表中的对象
     * */
    public void hideObjects(final int kind, final int id) {
        if (this.isFixedType(kind)) {
            this.hideIn(this.activeObjects, kind, id);
        } else {
            this.hideIn(this.otherObjects, kind, id);
        }
    }
    /**
     * 标记列表中类型和编号匹配的所有对象
     */
    public void hideIn(final Vector objects, final int kind, final int id) {
        // Marks every match as hidden but removes nothing, so hidden objects stay in the list and
        // findObject can still return them.
        int i = 0;
        for (int count = objects.size(); i < count; ++i) {
            FadeEffect obj = (FadeEffect) objects.elementAt(i);
            if (obj.getKind() == kind && obj.getId() == id) {
                obj.setHidden(true);
            }
        }
    }

    /*按类型和编号查找对象*/
    public FadeEffect findObject(final int kind, final int id) {
        FadeEffect obj;
        if (this.isFixedType(kind)) {
            obj = this.findIn(this.activeObjects, kind, id);
        } else {
            obj = this.findIn(this.otherObjects, kind, id);
        }
        return obj;
    }

    /*从后向前查找第一个匹配的对象*/
    private FadeEffect findIn(final Vector objects, final int kind, final int id) {
        // Scans from the end, so the most recently added match wins when several share a kind and
        // id; returns null when none match.
        for (int i = objects.size() - 1; i >= 0; --i) {
            FadeEffect obj = (FadeEffect) objects.elementAt(i);
            if (obj.getKind() == kind && obj.getId() == id) {
                return obj;
            }
        }
        return null;
    }

    /*类型12、13、3放入activeObjects*/
    private boolean isFixedType(final int kind) {
        if (kind != 12 && kind != 13 && kind != 3) {
            return false;
        }
        return true;
    }

    /**
     * Active objects update before the others on each call.
     */
    public void updateAll() {
        Actor.updateAll(this.activeObjects);
        Actor.updateAll(this.otherObjects);
    }

    public void register(final Actor obj) {
    }

    public void unregister(final Actor obj) {
    }

    public void drawActive(final Graphics g) {
        Actor.paintAll(g, this.activeObjects);
    }

    public void drawOthers(final Graphics g) {
        Actor.paintAll(g, this.otherObjects);
    }

    public static void buildResources() {
        // Both calls load the same path and ids and differ only in the last argument.
        short[] ids = {1, 2, 3, 4, 5, 6, 7};
        ImageCache.loadPrimary("/r10", (byte) 10, ids, (byte) 1);
        ImageCache.loadPrimary("/r10", (byte) 10, ids, (byte) 2);
    }
    
}
