package app.board;

import game.widget.CircularIndex;
import game.actor.Pickup;
import game.GameDataManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameBoard {

	private byte team;
	
	private CircularIndex rowLayout;
	private CircularIndex colLayout;
	
	private BoardCell[] cells;
	private int rows;
	private int cols;
	private int tileRows;
	private int tileCols;
	
	public GameBoard(byte id) {
		team = id;
	}
	
	public byte getTeam() {
		return team;
	}
	
	public void reset() {
		colLayout.reset();
		rowLayout.reset();
	}
	
	public int[] getOffsets() {
		return new int[] { rowLayout.getCurrent(), colLayout.getCurrent() };
	}
	
	public int getScrollRow() {
		return rowLayout.getCurrent();
	}
	
	public int getScrollRangeRow() {
		return rowLayout.getWindowStart();
	}
	
	public int getScrollLimitRow() {
		return rowLayout.getWindowEnd();
	}
	
	public int getScrollCol() {
		return colLayout.getCurrent();
	}
	
	public int getScrollRangeCol() {
		return colLayout.getWindowStart();
	}
	
	public int getScrollLimitCol() {
		return colLayout.getWindowEnd();
	}
	
	public void advanceRow() {
		rowLayout.moveBackward(1);
	}
	
	public void retreatRow() {
		rowLayout.moveForward(1);
	}
	
	public void advanceCol() {
		colLayout.moveBackward(1);
	}

	public void retreatCol() {
		colLayout.moveForward(1);
	}
	
	public BoardCell getCell(int row, int col) {
		return cells[indexOf(row,col)];
	}

	private int indexOf(int row, int col) {
		// Cells are stored row by row: row selects a block of cols cells and col the cell inside
		// it.
		return row*cols+col;
	}
	
	public void clearSelection() {
		for (int i = 0; i < cells.length; i++) {
			// Only cells with count 0 lose their occupant.
			if (cells[i].isEmpty()) {
				cells[i].setOccupant(null);
			}
		}		
	}

	public BoardCell[] getCells() {
		return cells;
	}

	public void setCells(BoardCell[] newCells) {
		cells = newCells;
	}

	public BoardCell getCurrentCell() {
		return getCell(getScrollRow(), getScrollCol());
	}

	public Vector getCellsWithOwner(int id) {
		Vector v = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getOccupantId() != id) {
            	continue;
            }
            if (cells[i].isEmpty()) {
            	continue;
            }
            v.addElement(cells[i]);
        }        
		return v;
	}
	
	private int findFirstEmpty() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isEmpty()) {
            	return i;
            }
        }
        return -1;
	}

	private int countEmpty() {
		int empty = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isEmpty()) {
            	empty++;
            }
        }
        return empty;
	}

	/**
	 * Tops up partly filled cells of the same occupant, up to the record value, then fills empty
	 * cells. For example, with a cap of 5, an existing 3 and a piece of 4, the existing cell
	 * becomes 5 and a new cell gets 2.
	 */
	public int insertCell(BoardCell cell) {
        int last = -1;
        int cap = GameDataManager.getInstance().getRecordValue(cell.getOccupantId());
        int piece = cell.getCount();

        // if there are same pieces on the board, top them up, starting from the last cell
        for (int i = cells.length; --i>=0;) {
        	BoardCell existing = cells[i];
            if (existing.getOccupantId()!=cell.getOccupantId()){
            	continue;
            }
            int existingCount = existing.getCount();
            if (existingCount>=cap) {
            	continue;
            }
            last = i;
            if (existingCount+piece<=cap) {
                existing.setCount(existingCount+piece);
                piece = 0;
                break;
            }
            
            // the piece was not fully placed, so update the remaining count
        	existing.setCount(cap);
            piece -= (cap-existingCount);
        }

        // place the remainder of the piece on the board
        while (piece>0) {
            if ( piece>cap) {
            	cell.setCount(cap);
                piece -= cap;
            }
            else {

            	cell.setCount(piece);
                piece = 0;
            }
            // The same template cell is copied each time, since appendCell copies its occupant and
            // count into an empty slot. When none is free this returns -1 and the piece is
            // still consumed.
            int slot = appendCell(cell);
            if (slot>=0) {
            	last = slot;
            }
        }
        // return the index of the last cell that was filled, -1 if none
        return last;
    }
	
	public int appendCell(BoardCell cell) {
		int firstEmpty = findFirstEmpty();
        if (firstEmpty>=0) {
        	cells[firstEmpty].setOccupant(cell.getOccupant());
        	cells[firstEmpty].setCount(cell.getCount());
        }
        return firstEmpty;
	}

	public void setup(int rows, int cols, int tileRows, int tileCols) {
		this.rows = rows;
		this.cols = cols;
		this.tileRows = tileRows;
		this.tileCols = tileCols;
		// The layouts must exist before reset() is called below.
		colLayout = new CircularIndex(cols, tileCols);
		rowLayout = new CircularIndex(rows, tileRows);
		
		cells = new BoardCell[rows*cols];
		// Array slots start null, and the loops call methods on every cell.
		fillCells();
		reset();
	}
	
	public void fillCells() {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new BoardCell();						
		}
	}
	
	public void resize() {
		// rows*cols changes only in setup. A mismatch comes from cells loaded by setCells or
		// readState; excess cells are dropped and missing ones are added empty.
		if (cells.length==rows*cols) {
			return;
        }
		BoardCell[] existingCells = new BoardCell[rows*cols];
		for (int i = 0; i < existingCells.length; i++) {
			if (i<cells.length) {
				existingCells[i] = cells[i];				
			}
			else {
				existingCells[i] = new BoardCell();
			}
		}
		cells = existingCells;
	}

	/**
	 * Compares the free capacity of the board for the given piece with a fill count
	 * @param piece
	 * @param fillCount
	 * @return true if the fill count exceeds the free capacity
	 */
	public boolean exceedsRoom(Pickup piece, int fillCount) {
		return exceedsRoomFor(piece.data.code,fillCount);
	}

	/**
	 * Compares the free capacity of the board for an ownerId with a fill count
	 * @param ownerId
	 * @param fillCount
	 * @return true if the fill count exceeds the free capacity
	 */
	private boolean exceedsRoomFor(int ownerId, int fillCount) {
		int empty = countEmpty();
		Vector ownedFound = getCellsWithOwner(ownerId);
	
		int limit = GameDataManager.getInstance().getRecordValue(ownerId);
		// Example: 2 empty cells, a limit of 5 and owned cells at 3 and 5 give 10+2+0 = 12, so a
		// fill count of 13 returns true.
		int maxFill = empty * limit;
		for (int i=0; i<ownedFound.size(); i++) {
			BoardCell cell = (BoardCell) ownedFound.elementAt(i);
			maxFill += limit-cell.getCount();
		}
		return (maxFill<fillCount);
	}
	
	public void resetCurrent() {
		getCurrentCell().deselect();
	}

	public boolean isCurrentEmpty() {
		return getCurrentCell().isEmpty();
	}
	
	public int addPiece(Pickup piece, int fillCount, boolean starred) {
		BoardCell addition = new BoardCell();
		addition.setOccupant(piece);
		addition.setCount(fillCount);		
		addition.select();
		return insertCell(addition);
	}	

	public void swapCells(int[] from, int[] to) {
		int fromPtr = indexOf(from[0], from[1]);
		int toPtr = indexOf(to[0], to[1]);
		BoardCell temp = cells[fromPtr];
		cells[fromPtr] = cells[toPtr];
		cells[toPtr] = temp;
	}
	
	public void readState(DataInputStream in) throws IOException {
		short len = in.readShort();
		// Cells written with count 0 come back empty, and positions are not restored.
		BoardCell[] deserialized = new BoardCell[len];
		for (int i=0; i<len; i++) {
			deserialized[i] = new BoardCell();
			int occupantId = in.readInt();
			// Read as a signed byte, so a written -1 round-trips, but a count above 127 comes
			// back negative.
			byte count = in.readByte();
			if (count==0) {
				continue;
			}
			deserialized[i].setOccupant(GameDataManager.getInstance().createEntry(occupantId));
			deserialized[i].setCount(count);
		}
		setCells(deserialized);
	}	
	
	public void writeState(DataOutputStream out) throws IOException {
		BoardCell[] serialized = getCells();
		int len = serialized.length;
		// Written as a short, so the count wraps when the board holds more than 32767 cells.
		out.writeShort(len);
		for (int i=0; i<len; i++) {
			BoardCell cell = serialized[i];
			// Empty cells write -1 as their occupant id.
			out.writeInt(cell.getOccupantId());
			out.writeByte(cell.getCount());
		}
	}


	
}
