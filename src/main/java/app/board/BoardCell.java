package app.board;

import game.actor.Pickup;

import javax.microedition.lcdui.Graphics;

public class BoardCell {
	
	private Pickup occupant = null;
	private int count = 0;
	private int posX;
	private int posY;
	
	public BoardCell() {
		
	}

	public Pickup getOccupant() {
		return occupant;
	}

	public void setOccupant(Pickup pickup) {
		occupant = pickup;
	}	
	
	public int getOccupantId() {
		if (occupant==null) {
			return -1;
        }
		return occupant.data.code;
	}
	
	/**
	 * A count of 0 also drops the occupant, so set the occupant first and the count second.
	 */
	public void setCount(int newCount) {
		count = newCount;
        if (newCount==0) {
        	occupant = null;
        }
	}
	
	public void setPosition(int newX, int newY) {
		posX = newX;
		posY = newY;
	}	
	
	public int getPosX() {
		return posX;
	}
	
	public int getPosY() {
		return posY;
	}
	
	public void reduceCount(int amount) {
		// a count of -1 never runs out
		if (count==-1) {
			return;
		}
		count-=amount;
		// Clamped at 0 so the cell counts as empty and loses its occupant.
		if (count<=0) {
			count = 0;
			occupant = null;
		}
	}
	
	public int getCount() {
		return count;
	}
	
	public void select() {
		if ( occupant!=null) {
			occupant.onStep((byte) 1, (byte) 4);
		}
	}

	public void deselect() {
		if ( occupant!=null) {
			occupant.onStep((byte) 1, (byte) 4);
		}
	}
	
	public void draw(Graphics g, boolean advance) {

    	if ( occupant==null) {
    		return;
        }
    	if ( occupant.sprite==null) {
    		return;
        }

    	// The cell paints first and then steps the sprite, so the next draw shows the following
    	// frame.
    	if (advance) {
    		occupant.sprite.paintAt(g, posX, posY+4);
    		occupant.sprite.nextFrame();
        }
        else {
        	occupant.sprite.paintTiles(g, 0, 0, posX+10, posY+20);
        }

	}

	public boolean isEmpty() {
		return count==0;
	}	
	
}
