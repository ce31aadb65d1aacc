package app.board;

import game.actor.Pickup;

import javax.microedition.lcdui.Graphics;

public class BoardCell {
	
	private Pickup occupant = null;
	private int lifetime = 0;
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
	 * A lifetime of 0 also drops the occupant, so set the occupant first and the lifetime second.
	 */
	public void setLifetime(int newLifetime) {
		lifetime = newLifetime;
        if (newLifetime==0) {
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
	
	public void reduceLifetime(int amount) {
		// a lifetime of -1 never runs out
		if (lifetime==-1) {
			return;
		}
		lifetime-=amount;
		// Clamped at 0 so the cell counts as expired and loses its occupant.
		if (lifetime<=0) {
			lifetime = 0;
			occupant = null;
		}
	}
	
	public int getLifetime() {
		return lifetime;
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

	public boolean isExpired() {
		return lifetime==0;
	}	
	
}
