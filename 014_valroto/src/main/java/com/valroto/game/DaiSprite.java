/*
 * A sprite that draws /dai.png and moves 5 pixels up on each draw call, starting from its given
 * point. update reports it finished once draw has run more than ten times, which is 55 pixels
 * above the start.
 */
package com.valroto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

/**
 *  Class for dai sprite.
 */
final class DaiSprite implements Sprite {
	
	private int x = 0;
	private int y = 0;
	private int dx = 0;
	private int dy = 0;
	private int age = 0;

	
	DaiSprite( int x, int y, int time, int delay ){
		
		this.x = x;
		this.y = y;
		
		dx = 0;
		dy = -5;
	}

	
	public final void draw( Graphics g ) {
		
		Image img = Gfx.loadImage("/dai.png");
		
		age++;
		
		Gfx.drawImage( g, img, x, y, Graphics.HCENTER|Graphics.VCENTER );
		x+=dx;
		y+=dy;
	}

	
	public final boolean update() {
		
		// True after the eleventh draw.
		if ( age > 10 ) return true;
		return false;
	}
}
