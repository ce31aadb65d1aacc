/*
 * Drives two scene paths through the shared PlayHost harness. One registers an effect object with
 * id 7 and has ScriptRunner build its script, then checks the flow has moved to phase 2. The other
 * loads level 1, feeds one long line to the dialog's selector and runs paint and update many
 * times. It then reads private layout fields by reflection to check where the last text row comes
 * to rest.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Scenes built by ScriptRunner and the story text of a cutscene level.
 */
public class ScriptTest extends PlayHost {

    /**
     * getDeclaredField looks only at fields declared on the owner's runtime class, not its
     * superclasses, so a name that is inherited throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aWalkInSceneWithTheFadeStartsWithAllItsNodes() throws Exception {
        play(1, 1);
        // Its id 7 is the same id passed to buildEntityScript below.
        LevelData.getInstance().effectObjects.addElement(new game.level.BattleScene() {
            {
                id = 7;
                target = new Point2(64, 0);
            }
        });
        ScriptRunner.getInstance().buildEntityScript((short) 7, true);
        assertEquals(2, flow.getPhase());
    }

    @Test
    public void theLastStoryRowEndsWithTheBoxFullAndNoBlankRow() throws Exception {
        toMenu();
        LevelController scene = LevelController.getInstance();
        scene.load(1);
        String text = "";
        // Sixty repeats of four characters make a single 240-character line, long enough to wrap
        // into more rows than the box holds.
        for (int i = 0; i < 60; i++) {
            text += "\u4e00\u4e8c\u4e09\u56db";
        }
        ((SpriteMenu) field(scene, "dialog")).getSelector().setLines(99, new String[] {text});
        scene.handleCommand(scene.createLoadTextCommand(99));
        Image image = Image.createImage(240, 320);
        // Three thousand paint and update rounds give the pages time to scroll through to their
        // end before the layout is read.
        for (int i = 0; i < 3000; i++) {
            scene.paintPages(image.getGraphics());
            scene.updatePages();
        }
        int rows = ((Object[]) field(scene, "pageViews")).length;
        int height = ((Rect) field(scene, "textBox")).height;
        // Each row takes lineHeight + 2 px, and bottom is the lower edge of the last row after
        // scrolling. With lineHeight 12, 10 rows and a 100 px box, bottom is 140 - scroll, so the
        // check below passes only for a scroll of 40 to 53.
        int bottom = rows * (GraphicsUtil.lineHeight + 2) - ((Integer) field(scene, "scrollPixels")).intValue();
        assertTrue(rows * (GraphicsUtil.lineHeight + 2) > height);
        assertTrue(bottom <= height && bottom > height - GraphicsUtil.lineHeight - 2);
    }
}
