package app.board;

import static org.junit.Assert.assertEquals;

import game.PlayHost;

import org.junit.Test;

/** The bag's board on the shipped data: the starting bag 20, 19, 7 (knife), 1 (cloth, 9 a cell). */
public class BoardTest extends PlayHost {

    @Test
    public void aMoveConfirmedOnTheCellItStartsFromLeavesTheStack() throws Exception {
        play(1, 1);
        key(SOFT_RIGHT);
        step(10);
        for (int i = 0; i < 3; i++) {
            key(-4);
        }
        // the cloth: its actions, down to move, confirm, confirm again in place
        key(-5);
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key(-5);
        key(-5);
        BoardCell cloth = InventoryScreen.getInstance().model.getCells()[3];
        assertEquals(1, cloth.getOccupantId());
        assertEquals(1, cloth.getCount());
    }
}
