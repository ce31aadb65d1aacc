package game.actor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameData;
import game.data.AnimationData;
import game.data.SceneScript;
import game.data.UnitData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Enemy units and the spawner that sends them, apart from a level. */
public class ActorTest {

    @Test
    public void theSpecialTemplateIsNeverKnockedBack() throws Exception {
        app.TestDevice.setUp();
        BattleScreen unit = new BattleScreen();
        unit.stats = new UnitData();
        unit.stats.template = new SceneScript();
        unit.stats.template.id = SceneScript.shenNvHash;
        assertFalse(unit.canBeKnockedBack(5));
    }

    /** A one-shot spawner (flags 3) of one empty group: started again after it stopped itself. */
    @Test
    public void aFinishedOneShotSpawnerStartsAgain() throws Exception {
        // One drop record: id 5, kind 0, no units.
        GameData.getInstance().readEnemyGroups(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 0, 5, 0, 0, 0, 0})));
        AnimationData group = new AnimationData();
        group.flags = 3;
        group.mode = 2;
        group.count = 1;
        group.indices = new short[] {5};
        SpawnController spawner = new SpawnController(null);
        spawner.setGroup(group);
        spawner.setOrigin(0, 0);
        spawner.start();
        spawner.stop();
        spawner.start();
        assertFalse(spawner.isRunning());
        spawner.start();
        assertTrue(spawner.isRunning());
    }
}
