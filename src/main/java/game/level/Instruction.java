/*
 * Holds one scripted instruction read from a level stream and turns it into a command Node on
 * request. readFrom fills param, opcode and args; getCommand calls buildCommand, which builds a
 * fresh Node on every call and resets running and advancing before the opcode switch. Most opcodes
 * copy args into a Node of a fixed type, or pass them to LevelController, GameFlow, ScriptRunner
 * or the player Mover, converting grid coordinates to pixels where the data asks for it. Opcodes 4
 * and 45 to 48 call ScriptRunner builders and return a Node of type 108 with running cleared.
 */
package game.level;

import game.GameData;
import game.GameFlow;
import game.LevelController;
import game.ScriptRunner;
import game.actor.Actor;
import game.widget.Node;

import java.io.DataInputStream;
import java.io.IOException;

public class Instruction {
    private short opcode;
    public int param;
    public int[] args;
    /**
     * running is false after buildCommand for opcodes 4 and 45 to 49 and for any unlisted opcode;
     * isRunning reports it.
     */
    boolean running;
    /**
     * advancing is cleared only for opcode 5; every other opcode, including unknown ones, leaves
     * it true.
     */
    boolean advancing;

    public void readFrom(DataInputStream stream) throws IOException {
        // Field order in the stream is param int, opcode short, count short, then count ints, so a
        // record with n args takes 8 + 4n bytes.
        param = stream.readInt();
        opcode = stream.readShort();
        // A negative count makes the array allocation throw NegativeArraySizeException. A count of
        // zero gives an empty args array, and any helper that then reads args[0] throws
        // ArrayIndexOutOfBoundsException.
        short count = stream.readShort();
        args = new int[count];
        for (int i = 0; i < count; i++) {
            args[i] = stream.readInt();
        }
    }

    /**
     * Both flags are set true first so that each call starts from the same state, and cases then
     * clear them as needed. Opcode 71 returns null but keeps running true, while an unlisted
     * opcode returns null with running false.
     */
    private Node buildCommand() {
        running = true;
        advancing = true;
        // node stays null for opcode 71 and for unlisted opcodes, so callers of getCommand can
        // receive null.
        Node node = null;
        switch (opcode) {
            case 1:
                node = newScriptCommand();
                break;
            case 3:
                node = newCommand3Array(args);
                break;
            case 4:
                node = applyFlags();
                // For opcodes 4 and 45 to 48, the ScriptRunner call has already taken effect when
                // the Node is returned, so building the command twice calls ScriptRunner twice.
                running = false;
                break;
            case 5:
                node = newBlockingCommand();
                advancing = false;
                break;
            case 7:
                node = newMethodCommand();
                break;
            case 9:
                node = newIdCommand();
                break;
            case 20:
                node = newSimpleCommand();
                break;
            case 23:
                node = newFadeOutCommand();
                break;
            case 24:
                node = newFadeInCommand();
                break;
            case 25:
                node = newMoveCommand();
                break;
            case 26:
                // Opcode 26 uses the shared array layout with the fixed type 310 and needs at
                // least six args.
                node = newCommandFromArray((short)310, args);
                break;
            case 27:
                node = newMappedXCommand(args);
                break;
            case 28:
                node = newMappedYCommand(args);
                break;
            case 29:
                node = newIndexCommand();
                break;
            case 30:
                node = newPlacementCommand();
                break;
            case 31:
                node = newMultiValueCommand();
                break;
            case 32:
                node = newTripleCommand();
                break;
            case 33:
                node = newPointCommand();
                break;
            case 34:
                node = newQuadCommand();
                break;
            case 35:
                node = newDefaultPointCommand();
                break;
            case 36:
                node = newTypedCommand();
                break;
            case 37:
                node = newCommand18Array(args);
                break;
            case 38:
                node = newCommand19Array(args);
                break;
            case 39:
                node = newCommand20Array(args);
                break;
            case 40:
                node = newCommand21Array(args);
                break;
            case 41:
                node = newCommand22Array(args);
                break;
            case 42:
                node = newCommand23Array(args);
                break;
            case 43:
                node = newCommand24Array(args);
                break;
            case 44:
                node = newCommand25Array(args);
                break;
            case 45:
                node = applyMoveOption();
                running = false;
                break;
            case 46:
                node = applyToggleOption();
                running = false;
                break;
            case 47:
                node = applyIndexedOption();
                running = false;
                break;
            case 48:
                node = applyPairedOption();
                running = false;
                break;
            case 49:
                node = newSingleArgCommand();
                running = false;
                break;
            case 61:
                node = newArrayCommand();
                break;
            case 62:
                node = newSixArgCommand();
                break;
            case 63:
                node = newFourArgCommand();
                break;
            case 64:
                node = newOneArgCommand();
                break;
            case 65:
                node = newThreeArgCommand();
                break;
            case 66:
                node = newFlaggedCommand();
                break;
            case 67:
                node = newDelayCommand();
                break;
            case 68:
                // Opcode 68 builds type 608 inline, with args[0] as its one value.
                node = new Node(608);
                node.values = new int[1];
                node.values[0] = args[0];
                break;
            case 69:
                node = newTwoArgCommand();
                break;
            case 70:
                node = newFiveArgCommand();
                break;
            case 71:
                break;
            case 72:
                node = newFiveArgFlagCommand();
                break;
            case 73:
                // Opcodes 73, 74 and 101 pass args straight to the controllers; 74 needs two args
                // and the others need one.
                node = LevelController.getInstance().createLoadTextCommand(args[0]);
                break;
            case 74:
                node = LevelController.getInstance().createExitCommand(args[0], args[1]);
                break;
            case 101:
                node = GameFlow.getInstance().createLinkedCommand(args[0]);
                break;
            default:
                running = false;
        }
        return node;
    }

    private Node newSingleArgCommand() {
    // Opcode 49 wraps args[0] in type 29, and buildCommand clears running for it, unlike the other
    // plain wrappers.
    Node node = new Node(29);
    node.values = new int[1];
    node.values[0] = args[0];
    return node;
}

    private Node newFiveArgCommand() {
    return LevelController.getInstance().createPointsCommand(args[0], args[1], args[2], args[3], args[4]);
}

    private Node newTwoArgCommand() {
    // Opcodes 64, 65, 68 and 69 wrap their args in types 604, 605, 608 and 609; opcode 61 uses 601
    // with all args.
    Node node = new Node(609);
    node.values = new int[2];
    node.values[0] = args[0];
    node.values[1] = args[1];
    return node;
}

    private Node newDelayCommand() {
    return LevelController.getInstance().createDelayCommand(args[0]);
}

    private Node newFlaggedCommand() {
    // Only an exact 1 counts as true: 0, 2 and -1 all give false.
    boolean first = (args[1] == 1);
    boolean second = (args[2] == 1);
    return LevelController.getInstance().createSpriteFadeCommand(args[0], first, second);
}

    private Node newThreeArgCommand() {
    Node node = new Node(605);
    node.values = new int[3];
    node.values[0] = args[0];
    node.values[1] = args[1];
    node.values[2] = args[2];
    return node;
}

    private Node newOneArgCommand() {
    Node node = new Node(604);
    node.values = new int[1];
    node.values[0] = args[0];
    return node;
}

    private Node newFourArgCommand() {
    return LevelController.getInstance().createStartTrackCommand(args[0], args[1], args[2], args[3]);
}

    private Node newFiveArgFlagCommand() {
    // args[4] is read as the flag, while only args[0] to args[3] go through as numbers.
    boolean flag = (args[4] == 1);
    return LevelController.getInstance().createTrackCommand(args[0], args[1], args[2], args[3], flag);
}

    private Node newSixArgCommand() {
    return LevelController.getInstance().createViewportCommand(args[0], args[1], args[2], args[3], args[4], args[5]);
}

    private Node newArrayCommand() {
    Node node = new Node(601);
    // Copies every arg, so the Node holds as many values as the record had, including zero.
    node.values = new int[args.length];
    for (int i = 0; i < args.length; i++) {
        node.values[i] = args[i];
    }
    return node;
}

    private Node applyPairedOption() {
        int first = args[0];
        int second = args[1];
        boolean flag = (args[2] == 1);
        // The short casts keep only the low 16 bits: 70000 becomes 4464, and 40000 becomes -25536.
        ScriptRunner.getInstance().buildPairScript((short)first, (short)second, flag);
        return new Node(108);
    }

    private Node applyIndexedOption() {
        int index = args[0];
        boolean flag = (args[1] == 1);
        ScriptRunner.getInstance().buildSwitchScript((short)index, flag);
        return new Node(108);
    }

    private Node applyToggleOption() {
        int index = args[0];
        boolean flag = (args[1] == 1);
        ScriptRunner.getInstance().buildEntityScript((short)index, flag);
        return new Node(108);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isAdvancing() {
        return advancing;
    }

    /**
     * Each call rebuilds the command and resets the flags, so callers must read isRunning and
     * isAdvancing after calling this, not before.
     */
    public Node getCommand() {
        return buildCommand();
    }

    private Node newMoveCommand() {
        // args[0] is a grid Y converted to pixels; only Y is given, and the other two args go
        // through unchanged.
        int y = Actor.gridToPixelY(args[0]);
        int step = args[1];
        byte mode = (byte)args[2];
        return GameData.getInstance().world.createMoveCommand(y, step, mode);
    }

    private Node newFadeInCommand() {
        // Both fades use a fixed second argument of 4 and ignore args entirely.
        return GameFlow.getInstance().cmdFadeIn(16, 4);
    }

    private Node newFadeOutCommand() {
        return GameFlow.getInstance().cmdFadeOut(0, 4);
    }

    private Node newIdCommand() {
        int id = args[0];
        return GameFlow.getInstance().createIdCommand(id);
    }

    private Node newScriptCommand() {
        // Both grid coordinates are converted to pixels and then narrowed to short, so pixel
        // values outside the short range wrap.
        short first = (short)Actor.gridToPixelX(args[0]);
        short second = (short)Actor.gridToPixelY(args[1]);
        int mode = args[2];
        return ScriptRunner.getInstance().createCommand(first, second, mode);
    }

    private Node applyFlags() {
        // Each of the four args counts as true only when it equals 1, and args must hold at least
        // four values.
        boolean first = (args[0] == 1);
        boolean second = (args[1] == 1);
        boolean third = (args[2] == 1);
        boolean fourth = (args[3] == 1);
        ScriptRunner.getInstance().applyConfig(first, second, third, fourth);
        return new Node(108);
    }

    private Node newBlockingCommand() {
        int id = args[0];
        return GameFlow.getInstance().createBlockingCommand(id);
    }

    private Node newMethodCommand() {
        // The first arg is narrowed to short and the second to byte, so a mode of 300 becomes 44.
        short opcodeArg = (short)args[0];
        byte mode = (byte)args[1];
        return ScriptRunner.getInstance().createMethodCommand(opcodeArg, mode);
    }

    private Node newSimpleCommand() {
        byte mode = (byte)args[0];
        return ScriptRunner.getInstance().createSimpleCommand(mode);
    }

    /**
     * The first three values fill weight, flags and index, and the next three become values, so
     * the array needs at least six entries; any extra entries are ignored.
     */
    public static Node newCommandFromArray(short opcode, int[] values) {
        Node node = new Node(opcode);
        node.weight = values[0];
        node.flags = values[1];
        node.index = values[2];
        node.values = new int[3];
        node.values[0] = values[3];
        node.values[1] = values[4];
        node.values[2] = values[5];
        return node;
    }

    /**
     * Needs at least eight values: three header fields, one grid X converted to pixels, and four
     * copied as they are, with a fixed 0 appended as values[5]. The type comes from weight: 6
     * gives 311, 7 gives 200, and any other weight leaves type 0.
     */
    public static Node newMappedXCommand(int[] values) {
    Node node = new Node();
    node.weight = values[0];
    node.flags = values[1];
    node.index = values[2];
    node.values = new int[6];
    node.values[0] = Actor.gridToPixelX(values[3]);
    node.values[1] = values[4];
    node.values[2] = values[5];
    node.values[3] = values[6];
    node.values[4] = values[7];
    node.values[5] = 0;
    int x = 0;
    switch (node.weight) {
        case 6:
            x = 311;
            break;
        case 7:
            x = 200;
            break;
    }
    node.type = (short)x;
    return node;
}

    /**
     * Same layout as newMappedXCommand, but values[3] goes through mapY, and weights 6 and 7 give
     * 312 and 201.
     */
    private static Node newMappedYCommand(int[] values) {
    Node node = new Node();
    node.weight = values[0];
    node.flags = values[1];
    node.index = values[2];
    node.values = new int[6];
    node.values[0] = Actor.gridToPixelY(values[3]);
    node.values[1] = values[4];
    node.values[2] = values[5];
    node.values[3] = values[6];
    node.values[4] = values[7];
    node.values[5] = 0;
    int x = 0;
    switch (node.weight) {
        case 6:
            x = 312;
            break;
        case 7:
            x = 201;
            break;
    }
    node.type = (short)x;
    return node;
}

    private Node newIndexCommand() {
    int id = args[0];
    return GameFlow.getInstance().createIndexCommand(id);
}

    private Node newPlacementCommand() {
    int first = args[0];
    int second = args[1];
    int third = args[2];
    int fourth = args[3];
    int fifth = args[4];
    // When the flag is false, args[2] and args[3] are grid coordinates and are converted to
    // pixels; when it is true, they are passed unchanged. args[5] is the flag, and args[6] goes
    // through as the sixth argument.
    boolean flag = Node.toBoolean(args[5]);
    int sixth = args[6];
    if (!flag) {
        third = Actor.gridToPixelX(third);
        fourth = Actor.gridToPixelY(fourth);
    }
    return GameFlow.getInstance().createPlacementCommand(first, second, third, fourth, fifth, sixth);
}

    private Node newMultiValueCommand() {
    int first = args[0];
    int second = args[1];
    int third = args[2];
    int fourth = args[3];
    int fifth = args[4];
    int sixth = args[5];
    int seventh = args[6];
    return GameFlow.getInstance().createMultiValueCommand(first, second, third, fourth, fifth, sixth, seventh);
}

    /**
     * For opcodes 37 to 44, the Node type is the opcode minus 19: opcode 43 gives 24, and opcode
     * 37 gives 18.
     */
    public static Node newCommand24Array(int[] values) {
    Node node = new Node(24);
    node.values = new int[2];
    node.values[0] = values[0];
    node.values[1] = values[1];
    return node;
}

    private Node newTripleCommand() {
    int first = args[0];
    int second = args[1];
    int third = args[2];
    return GameFlow.getInstance().createTripleCommand(first, second, third);
}

    private Node newPointCommand() {
    int first = args[0];
    int second = args[1];
    int third = args[2];
    // The same flag rule as the placement command applies, with args[3] as the flag; the converted
    // pair is args[0] and args[1].
    if (!Node.toBoolean(args[3])) {
        first = Actor.gridToPixelX(first);
        second = Actor.gridToPixelY(second);
    }
    return GameFlow.getInstance().createPointCommand(first, second, third);
}

    private Node newQuadCommand() {
    int first = args[0];
    int second = args[1];
    int third = args[2];
    int fourth = args[3];
    return GameFlow.getInstance().createQuadCommand(first, second, third, fourth);
}

    private Node newDefaultPointCommand() {
    int first = args[0];
    int second = args[1];
    if (!Node.toBoolean(args[2])) {
        first = Actor.gridToPixelX(first);
        second = Actor.gridToPixelY(second);
    }
    // The third argument is fixed at 3 here, whereas opcode 33 reads it from args[2].
    return GameFlow.getInstance().createPointCommand(first, second, 3);
}

    /**
     * args[0] is narrowed to short, and args[1] passes through as an int.
     */
    private Node newTypedCommand() {
    short opcodeArg = (short)args[0];
    return GameFlow.getInstance().createTypedCommand(opcodeArg, args[1]);
}

    /**
     * Copies exactly ten values, so callers must pass at least ten.
     */
    public static Node newCommand18Array(int[] values) {
        Node node = new Node(18);
        node.values = new int[10];
        node.values[0] = values[0];
        node.values[1] = values[1];
        node.values[2] = values[2];
        node.values[3] = values[3];
        node.values[4] = values[4];
        node.values[5] = values[5];
        node.values[6] = values[6];
        node.values[7] = values[7];
        node.values[8] = values[8];
        node.values[9] = values[9];
        return node;
    }

    /**
     * Opcode 3 passes its own args; the first three are copied and any further ones are dropped.
     */
    public static Node newCommand3Array(int[] values) {
        Node node = new Node(3);
        node.values = new int[3];
        node.values[0] = values[0];
        node.values[1] = values[1];
        node.values[2] = values[2];
        return node;
    }

    public static Node newCommand19Array(int[] values) {
        Node node = new Node(19);
        node.values = new int[4];
        node.values[0] = values[0];
        node.values[1] = values[1];
        node.values[2] = values[2];
        node.values[3] = values[3];
        return node;
    }

    public static Node newCommand20Array(int[] values) {
        Node node = new Node(20);
        node.values = new int[4];
        node.values[0] = values[0];
        node.values[1] = values[1];
        node.values[2] = values[2];
        node.values[3] = values[3];
        return node;
    }

    public static Node newCommand21Array(int[] values) {
        Node node = new Node(21);
        node.values = new int[6];
        node.values[0] = values[0];
        node.values[1] = values[1];
        node.values[2] = values[2];
        node.values[3] = values[3];
        node.values[4] = values[4];
        node.values[5] = values[5];
        return node;
    }

    public static Node newCommand22Array(int[] values) {
        Node node = new Node(22);
        node.values = new int[2];
        node.values[0] = values[0];
        node.values[1] = values[1];
        return node;
    }

    public static Node newCommand23Array(int[] values) {
    Node node = new Node(23);
    node.values = new int[4];
    node.values[0] = values[0];
    node.values[1] = values[1];
    node.values[2] = values[2];
    node.values[3] = values[3];
    return node;
}

    public static Node newCommand25Array(int[] values) {
        Node node = new Node(25);
        node.values = new int[1];
        node.values[0] = values[0];
        return node;
    }

    /**
     * Unlike the other apply builders, this one passes the two ints to ScriptRunner without a
     * short cast.
     */
    private Node applyMoveOption() {
        int first = args[0];
        int second = args[1];
        boolean flag = (args[2] == 1);
        ScriptRunner.getInstance().buildSpriteScript(first, second, flag);
        return new Node(108);
    }
}
