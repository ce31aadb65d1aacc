/*
 * Checks SlotMatcher.match against bag cells built by hand. recipe writes the knife-and-cloth
 * recipe as raw bytes and reads it back through read. cell wraps an item code and a stack count in
 * a BoardCell, and cells gathers the chosen cells into the Vector that match takes. A match
 * returns one count per cell, and a failed match returns null.
 */
package game.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import app.board.BoardCell;
import game.actor.Pickup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * A Formula.std recipe as the bag matches it against the cells chosen for crafting: knife (1) x1
 * and cloth (2) x2 give a bandage (3).
 */
public class SlotMatcherTest {

    /**
     * The item code lives on the Pickup's data, and the stack size is the cell's count.
     */
    private static BoardCell cell(int code, int count) {
        Pickup item = new Pickup();
        item.data = new ActionData();
        item.data.code = code;
        BoardCell cell = new BoardCell();
        cell.setOccupant(item);
        cell.setCount(count);
        return cell;
    }

    private static Vector cells(BoardCell[] chosen) {
        Vector v = new Vector();
        for (int i = 0; i < chosen.length; i++) {
            v.addElement(chosen[i]);
        }
        return v;
    }

    /**
     * These bytes are read as the class comment's recipe. After a leading short 0 comes a count of
     * 2 ingredient pairs (code 1 x1, code 2 x2), then a count of 1 result pair (code 3 x1).
     */
    private static SlotMatcher recipe() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(1);
        out.writeShort(2);
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(3);
        out.writeByte(1);
        SlotMatcher recipe = new SlotMatcher();
        recipe.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return recipe;
    }

    @Test
    public void theIngredientsMatchInAnyOrderWithTheCountTakenFromEachCell() throws Exception {
        SlotMatcher recipe = recipe();
        // The cells are given in reverse of the recipe's order and still match. Each returned
        // count is the recipe's need, not the stack held: the cloth cell holds 5 but yields 2. The
        // result code 3 shows up in optionalIds.
        assertArrayEquals(new int[] {2, 1}, recipe.match(cells(new BoardCell[] {cell(2, 5), cell(1, 1)})));
        assertArrayEquals(new int[] {3}, recipe.optionalIds);
    }

    @Test
    public void aMissingOrShortIngredientOrAnExtraCellDoesNotMatch() throws Exception {
        SlotMatcher recipe = recipe();
        // In turn: cloth 1 short of 2, code 7 where cloth belongs, a third cell too many, and the
        // knife alone. Each gives null.
        assertNull(recipe.match(cells(new BoardCell[] {cell(1, 1), cell(2, 1)})));
        assertNull(recipe.match(cells(new BoardCell[] {cell(1, 1), cell(7, 2)})));
        assertNull(recipe.match(cells(new BoardCell[] {cell(1, 1), cell(2, 2), cell(7, 1)})));
        assertNull(recipe.match(cells(new BoardCell[] {cell(1, 1)})));
    }
}
