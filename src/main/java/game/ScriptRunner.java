package game;

import app.graphics.GridMap;
import app.sprite.Point2;
import game.actor.Actor;
import game.actor.BattleScene;
import game.level.PathWalker;
import game.level.Patrol;
import game.widget.Node;
import game.widget.NodeList;

import java.util.Vector;

/**
 * Runs scripted gameplay sequences built from Node commands.
 *
 * <p>Each tick, the runner dispatches the current node's command based on its
 * type (x / 100: 0=GameFlow, 1=world actor, 2 and 3=actor from GameData,
 * 6=LevelController), waits for completion, then advances to the next node.
 * Scripts can also be built procedurally for common sequences.
 *
 * <p>Singleton — use {@link #getInstance()} to access.
 */
public final class ScriptRunner {

    /**
     * Null means no script is loaded, and execute() then reports the script as finished.
     */
    private NodeList script;

    private static ScriptRunner instance;

    private ScriptRunner() {
    }

    public static ScriptRunner getInstance() {
        if (instance == null) {
            // Created on first call. Every caller shares this one instance, including the builders
            // below through getInstance().setScript(...).
            instance = new ScriptRunner();
        }
        return instance;
    }

    /** Clears the current script. */
    public void reset() {
        // After this, execute() returns true on every call until a new script is set.
        script = null;
    }

    /**
     * Advances the script by one tick. Dispatches the current node's command,
     * checks completion, and moves to the next node when ready.
     *
     * @return true when the entire script has finished.
     */
    public boolean execute() {
        if (script == null) {
            return true;
        }

        Node node = script.getCurrent();
        // A node whose type is zero or negative marks the end of the script. It is never dispatched.
        if (node.type <= 0) {
            return true;
        }

        boolean done = false;

        // Mode 0 means the current node's command has not been sent yet. It is dispatched exactly
        // once and the mode becomes one. A visible node is checked in this same tick; any other
        // node is first checked on the next call.
        byte nodeMode = script.getMode();
        if (nodeMode == 0) {
            dispatchCommand(node);
            script.setModeOne();
            if (node.visible) {
                nodeMode = 1;
            }
        }

        if (nodeMode == 1) {
            done = dispatchCheck(node, done);
        }

        // Get next node
        Node next = script.getCurrent();

        // The current node is read again here because the dispatched command may have moved the
        // list's position.
        boolean needToExecute = false;
        // A different type code means the position changed during this tick. The new node is run
        // at once, without waiting for the old one to report done.
        if (node.type != next.type) {
            needToExecute = true;
        } else if (done) {
            // y holds the index of the successor node. The builders set it to index + 1, and to -1
            // on the last node. Any value outside 0..size()-1 ends the script.
            short gotoNode = node.next;
            if (gotoNode >= 0 && gotoNode < script.size()) {
                // Jump to the node given by y
                script.setCurrent(gotoNode);
                next = script.getCurrent();
                needToExecute = true;
            } else {
                // Reports the whole script as finished. Later calls find mode two and do not
                // dispatch the node again.
                script.setModeTwo();
                return true;
            }
        }

        // Chains of visible nodes all run within one tick through recursion, one stack frame per
        // node.
        if (needToExecute && next.visible) {
            return execute();
        }
        return false;
    }

    /** Dispatches a command to the appropriate handler based on type prefix. */
    private void dispatchCommand(Node cmd) {
        // Integer division selects the handler. For example, 107 / 100 = 1 goes to the world actor
        // and 6xx goes to LevelController. Types 2 and 3 are handled the same way.
        switch (cmd.type / 100) {
            case 0:
                GameFlow.getInstance().runCommand(cmd);
                break;
            case 1:
                GameData.getInstance().world.handleEvent(cmd);
                break;
            case 2:
                GameData.getInstance().getActor(cmd.weight, cmd.flags, cmd.index)
                        .handleEvent(cmd);
                break;
            case 3:
                GameData.getInstance().getActor(cmd.weight, cmd.flags, cmd.index)
                        .handleEvent(cmd);
                break;
            case 6:
                LevelController.getInstance().handleCommand(cmd);
                break;
            // Other type codes do nothing here.
            default:
                break;
        }
    }

    /** Checks if the command has finished executing. */
    private boolean dispatchCheck(Node cmd, boolean done) {
        switch (cmd.type / 100) {
            case 0:
                done = GameFlow.getInstance().checkCommand(cmd);
                break;
            case 1:
                done = GameData.getInstance().world.tryHandleEvent(cmd);
                break;
            case 2:
                done = GameData.getInstance().getActor(cmd.weight, cmd.flags, cmd.index)
                        .tryHandleEvent(cmd);
                break;
            case 3:
                done = GameData.getInstance().getActor(cmd.weight, cmd.flags, cmd.index)
                        .tryHandleEvent(cmd);
                break;
            case 6:
                done = LevelController.getInstance().isCommandDone(cmd);
                break;
            // For other type codes, done stays false, so such a node never completes on its own.
            default:
                break;
        }
        return done;
    }

    /**
     * Applies the four movement flags to the world actor.
     */
    public void applyConfig(boolean allowLeft, boolean forceLeft, boolean forceRight,
            boolean allowRight) {
        // The flags are applied to the shared world actor and stay in effect after the script
        // ends.
        BattleScene obj = GameData.getInstance().world;
        obj.setAllowLeft(allowLeft);
        obj.setForceLeft(forceLeft);
        obj.setForceRight(forceRight);
        obj.setAllowRight(allowRight);
    }

    /** Sets the node list to execute. */
    public void setScript(NodeList script) {
        this.script = script;
    }

    /**
     * Creates a check-event command for the world actor.
     */
    public Node createCommand(int destX, int destY, int time) {
        return GameData.getInstance().world.makeWalkToEvent(destX, destY, time);
    }

    /**
     * Creates a simple world actor command.
     */
    public Node createSimpleCommand(byte id) {
        // Type 107 falls in the 1xx range, so execute() routes it to the world actor.
        return GameData.getInstance().world.createByteAction((short) 107, id);
    }

    /**
     * Creates a method-call command for an enemy actor.
     */
    public Node createMethodCommand(short idEnemy, byte id) {
        // The actor found by getActor(6, 39, idEnemy) must be an Enemy, otherwise the cast throws
        // ClassCastException.
        return ((Patrol) GameData.getInstance().getActor(6, 39, idEnemy)).makeCommand(id);
    }

    /**
     * Moves the script position to the node before the given index.
     */
    public void rewindTo(int index) {
        // Requires a loaded script. For example, rewindTo(5) makes node 4 current.
        script.setCurrent(index - 1);
    }

    /**
     * Builds the walk-to sequence for a track event and starts it.
     */
    public void buildSpriteScript(int id, int pointIndex, boolean applyRaster) {
        GameFlow gameFlow = GameFlow.getInstance();
        BattleScene obj = GameData.getInstance().world;
        PathWalker event = (PathWalker) LevelData.getInstance().findObject(53, id);

        // The index must be set before currentPoint() so that the destination matches the given
        // waypoint.
        event.setIndex(pointIndex);
        Point2 point = event.currentPoint();
        int destX = point.x;
        int destY = point.y;
        game.level.BattleScene effect = null;
        // At most 8 nodes are written here: 2 optional raster nodes, 2 optional effect nodes and 4
        // fixed nodes.
        NodeList list = new NodeList(9);
        short index = 0;
        // May be null. The effect's show and hide nodes are then left out, and the indices shift
        // down to stay contiguous.
        effect = findActor(obj);

        // BEGIN
        if (applyRaster) {
            // When enabled, this node is paired with the delay event added after the run, so the
            // raster bracket encloses the movement.
            Node raster = gameFlow.cmdFadeIn(0x10, 4);
            list.setNode(index, raster);
            index++;
            raster.next = index;
        }

        if (effect != null) {
            Node phase = effect.buildPhaseTwoCommand();
            list.setNode(index, phase);
            index++;
            phase.next = index;
        }

        // CHECK POSITION
        Node node = obj.makeWalkToEvent(destX, obj.getGridY(), BattleScene.maxTicks);
        list.setNode(index, node);
        index++;
        // The destination coordinates were read from the event above, at build time, not when the
        // node runs.
        node.next = index;

        // CHANGE IN ANIM
        node = obj.createAction((short) 106, obj.getActorKind(), (short) 1, (short) 1, (short) 81,
                obj.getFaceDir(), (short) 0);
        list.setNode(index, node);
        index++;
        node.next = index;

        // RUN TO POSITION
        node = obj.createAction((short) 114, obj.getActorKind(), (short) 1, (short) 1, destY, -3,
                0, false, false);
        list.setNode(index, node);
        index++;
        node.next = index;

        if (applyRaster) {
            Node raster = gameFlow.cmdFadeOut(0x00, 4);
            list.setNode(index, raster);
            index++;
            raster.next = index;
        }
        node = obj.makeBoardLiftEvent(id);
        list.setNode(index, node);
        index++;
        node.next = index;

        if (effect != null) {
            node = effect.buildPhaseFourCommand();
            list.setNode(index, node);
            index++;
            node.next = index;
        }

        // END
        index++;
        // The last node written gets y = -1, so execute() ends the script once that node reports
        // done.
        node.next = -1;

        // The script is installed before the phase switch, so it is already in place when phase 2
        // begins.
        getInstance().setScript(list);
        gameFlow.setPhase((byte) 2);
    }

    /** Helper: finds the effect object that matches the given actor. */
    private game.level.BattleScene findActor(Actor actor) {
        // Linear scan over the level's effect objects. It returns the first match, or null if none
        // matches.
        game.level.BattleScene obj = null;
        Vector v = LevelData.getInstance().effectObjects;
        int s = v.size();
        for (int i = 0; i < s; i++) {
            game.level.BattleScene other = (game.level.BattleScene) v.elementAt(i);
            if (other.matchesActor(actor)) {
                obj = other;
                break;
            }
        }
        return obj;
    }

    /**
     * Builds a run-off sequence for the world actor and starts it.
     */
    public void buildScript(PathWalker probe, boolean applyRaster) {
        GameFlow gameFlow = GameFlow.getInstance();
        Actor obj = GameData.getInstance().world;
        // The run target comes from the grid's tile size with 16. It does not depend on the probe
        // argument.
        int destX = GridMap.product(Actor.map.getTileWidth(), 16);
        game.level.BattleScene effect = null;
        effect = findActor(obj);
        NodeList list = new NodeList(9);
        short index = 0;

        // BEGIN
        if (applyRaster) {
            Node raster = gameFlow.cmdFadeIn(0x10, 4);
            list.setNode(index, raster);
            index++;
            raster.next = index;
        }

        if (effect != null) {
            Node phase = effect.buildPhaseTwoCommand();
            list.setNode(index, phase);
            index++;
            phase.next = index;
        }

        // CHANGE IN ANIM
        Node node = obj.createAction((short) 106, obj.getActorKind(), (short) 1, (short) 1,
                (short) 83, obj.getFaceDir(), (short) 0);
        list.setNode(index, node);
        index++;
        node.next = index;

        // RUN TO POSITION
        node = obj.createAction((short) 114, obj.getActorKind(), (short) 1, (short) 1, destX, 3, 0,
                false, true);
        list.setNode(index, node);
        index++;
        node.next = index;

        if (applyRaster) {
            Node raster = gameFlow.cmdFadeOut(0x00, 4);
            list.setNode(index, raster);
            index++;
            raster.next = index;
        }

        if (effect != null) {
            node = effect.buildPhaseFourCommand();
            list.setNode(index, node);
            index++;
            node.next = index;
        }

        // CHANGE OUT ANIM
        node = obj.createAction((short) 106, obj.getActorKind(), (short) 1, (short) 1, (short) 1,
                obj.getFaceDir(), (short) 0);
        list.setNode(index, node);
        index++;
        node.next = index;
        // A wait node of type 118 comes last. It is the one that gets y = -1 below.
        node = obj.createWait((short) 118, (byte) 1);
        list.setNode(index, node);
        index++;
        node.next = index;
        index++;
        node.next = -1;

        getInstance().setScript(list);
        gameFlow.setPhase((byte) 2);
    }

    /**
     * Builds the walk-in sequence to an effect object and starts it.
     */
    public void buildEntityScript(short id, boolean applyRaster) {
        GameFlow gameFlow = GameFlow.getInstance();
        BattleScene obj = GameData.getInstance().world;
        // The object found under id 41 must be an Effect. Its position is read immediately, at
        // build time.
        game.level.BattleScene effect = (game.level.BattleScene) LevelData.getInstance().findObject(41, id);

        // The field is replaced directly, so any running script is dropped at once. Without the
        // raster node this writes 9 nodes.
        script = new NodeList(10);
        short index = 0;

        // BEGIN
        if (applyRaster) {
            Node raster = gameFlow.cmdFadeIn(0x10, 4);
            script.setNode(index, raster);
            index++;
            raster.next = index;
        }

        // CHECK POSITION
        Node node = obj.makeWalkToEvent(effect.getPoint().x, obj.getGridY(), BattleScene.maxTicks);
        script.setNode(index, node);
        index++;
        node.next = index;

        // SHOW Object
        node = effect.buildPhaseTwoCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // MAKE CHAR IN ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 98,
                (short) -1, (short) -1);
        script.setNode(index, node);
        index++;
        node.next = index;

        // CHANGE TO IDLE
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 81,
                (short) -1, (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // RUN TO POSITION
        node = obj.createAction((short) 114, (short) 1, (short) 0, (short) 0,
                obj.getGridY() - 16, -3, 0, false, false);
        script.setNode(index, node);
        index++;
        node.next = index;

        // MAKE CHAR OUT ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 99,
                (short) -1, (short) -1);
        script.setNode(index, node);
        index++;
        node.next = index;

        // SHOW CHAR IDLE
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 127,
                (short) -1, (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // HIDE Object
        node = effect.buildPhaseFourCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // GIVE REWARD
        node = effect.buildRewardCommand();
        script.setNode(index, node);
        index++;
        // The reward node is always last, so the script finishes only after the reward command
        // reports done.
        node.next = -1;

        getInstance().setScript(script);
        gameFlow.setPhase((byte) 2);
    }

    /**
     * Places the world actor at an effect object and builds the run-off
     * sequence from there, then starts it.
     */
    public void buildSwitchScript(short id, boolean applyRaster) {
        GameFlow gameFlow = GameFlow.getInstance();
        Actor obj = GameData.getInstance().world;
        // The actor is placed on the effect object before any node is built. Every later
        // getGridY() read therefore uses the new position.
        obj.setMoveDir((byte) 127);

        game.level.BattleScene effect = (game.level.BattleScene) LevelData.getInstance().findObject(41, id);
        obj.setGridPos(effect.getPoint().x, effect.getPoint().y);
        script = new NodeList(9);
        short index = 0;

        // BEGIN
        if (applyRaster) {
            Node raster = gameFlow.cmdFadeIn(0x10, 4);
            script.setNode(index, raster);
            index++;
            raster.next = index;
        }

        // SHOW Object
        Node node = effect.buildPhaseTwoCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // CHANGE IN ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 83, (short) -1,
                (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // RUN TO POSITION
        node = obj.createAction((short) 114, (short) 1, (short) 0, (short) 0, obj.getGridY()
                + 100, 3, 0, false, true);
        script.setNode(index, node);
        index++;
        node.next = index;

        // CHANGE OUT ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 1, (short) -1,
                (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // HIDE Object
        node = effect.buildPhaseFourCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // END
        index++;
        node.next = -1;

        getInstance().setScript(script);
        gameFlow.setPhase((byte) 2);
    }

    /**
     * Builds a walk-in sequence to the first effect object followed by a
     * run-off sequence from the second one, then starts it.
     */
    public void buildPairScript(short firstId, short secondId, boolean applyRaster) {
        GameFlow gameFlow = GameFlow.getInstance();
        BattleScene obj = GameData.getInstance().world;
        game.level.BattleScene effect = (game.level.BattleScene) LevelData.getInstance().findObject(41, firstId);
        // At most 16 nodes are written: 9 in the walk-in part, 6 in the run-off part and 1
        // optional delay node.
        script = new NodeList(20);
        short index = 0;
        Node node;

        // -- first part of script (as buildEntityScript)

        // ==BEGIN
        if (applyRaster) {
            Node raster = gameFlow.cmdFadeIn(0x10, 4);
            script.setNode(index, raster);
            index++;
            raster.next = index;
        }

        // ==CHECK POSITION
        node = obj.makeWalkToEvent(effect.getPoint().x, obj.getGridY(), BattleScene.maxTicks);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==SHOW Object
        node = effect.buildPhaseTwoCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==MAKE CHAR IN ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 98, (short) -1,
                (short) -1);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==CHANGE TO IDLE
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 81, (short) -1,
                (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==RUN TO POSITION
        node = obj.createAction((short) 114, (short) 1, (short) 0, (short) 0, obj.getGridY()
                - 16, -3, 0, false, false);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==MAKE CHAR OUT ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 99, (short) -1,
                (short) -1);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==SHOW CHAR IDLE
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 127,
                (short) -1, (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==HIDE FIRST Object
        node = effect.buildPhaseFourCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // second part of script: move to the second object
        effect = (game.level.BattleScene) LevelData.getInstance().findObject(41, secondId);
        // From here on, effect refers to the second object. The run target below is still computed
        // from getGridY() while the script is being built.
        node = obj.createMoveAction(effect.getPoint().x, effect.getPoint().y);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==SHOW SECOND EVENT
        node = effect.buildPhaseTwoCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==CHANGE IN ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 83, (short) -1,
                (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==RUN TO POSITION
        node = obj.createAction((short) 114, (short) 1, (short) 0, (short) 0, obj.getGridY()
                + 100, 3, 0, false, true);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==CHANGE OUT ANIM
        node = obj.createAction((short) 106, (short) 1, (short) 0, (short) 0, (short) 1, (short) -1,
                (short) 0);
        script.setNode(index, node);
        index++;
        node.next = index;

        // ==HIDE SECOND EVENT
        node = effect.buildPhaseFourCommand();
        script.setNode(index, node);
        index++;
        node.next = index;

        // END
        if (applyRaster) {
            node = gameFlow.cmdFadeOut(0x00, 4);
            script.setNode(index, node);
            index++;
            node.next = index;
        }
        // The last node, either the delay event or the second hide node, gets y = -1 and ends the
        // script.
        node.next = -1;

        getInstance().setScript(script);
        gameFlow.setPhase((byte) 2);
    }

    /**
     * Installs the level script with this id, as if its sequence had been activated.
     */
    public void run(int id) {
        LevelData.getInstance().findSpriteDef(id).activate(0);
    }
}
