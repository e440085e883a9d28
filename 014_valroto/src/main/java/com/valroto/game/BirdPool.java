/*
 * Keeps one shared Vector of Bird objects that fall from the top of the screen. populate must run
 * before paint, since the Vector is only created there. paint draws each bird, moves it by its
 * step and swaps every expired bird for a new one, so the flock size stays the same.
 */
package com.valroto.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Config;
import unnamed.Gfx;

/**
 * Creates a flock of birds.
 */
public final class BirdPool{
	
	private static BirdPool instance = new BirdPool();
	private Vector birds;
	private int type = 0;

	private int count = 0;


	/**
	 * Returns the singleton.
	 */
	public static BirdPool getInstance(){
		return instance;
	}


	private BirdPool() {}


	/**
	 * Fills the pool.
	 */
	public final void populate( int count ) {
		
		// The flock size is fixed at ten, whatever count is passed in.
		this.count = 10;

		if ( birds == null ) {
			birds = new Vector( this.count );
		}
		else {
			birds.removeAllElements();
		}
		
		for ( int i = 0; i < this.count; i++ ) {
			birds.addElement(createBird());
		}
	}


	/**
	 * Creates a bird with random properties.
	 */
	private Bird createBird(){

		// Cycles type so that ++type % 4 stays in 0..3. For example, 99 becomes 100 and gives 0,
		// then the reset makes the next call give 1.
		if ( type == 100 ) type = 0;
        // Each bird starts at y=0 with x between 30 and width-30, a sideways step between -2 and 2
        // and a falling step between 2 and 5.
        return new Bird( this, ++type % 4, Gfx.randomInt( 30, Config.getInstance().getWidth() - 30 ), 0, Gfx.randomInt( -2, 2 ), Gfx.randomInt( 2, 5 ) );
	}


	/**
	 * Moves and draws the birds.
	 */
	public final void paint( Graphics g ) {
		
		final int size = birds.size();
		Bird b = null;
		
		for ( int i = 0; i < size; i++ ) {
			
			b = (Bird) birds.elementAt(i);
			Gfx.drawImage( g, Gfx.loadImage("/xh/x" + b.lifeScale + ".png"), b.x, b.y, Graphics.HCENTER|Graphics.VCENTER );
			b.x += b.dx;
			b.y += b.dy;
			
			if ( b.isExpired() ) {
				birds.removeElement(b);
				// Removing the bird shifts later elements down, so the index is revisited. The
				// replacement goes on the end, is reached within the fixed size and moves in the
				// same frame.
				i--;
				birds.addElement(createBird());
			}
		}
	}
}
