/*
 * Draws a banner image centred on the configured banner row over the game background, with a
 * message inside it and soft-button images below. showMessage stores the mode and lays out the
 * text, and paint reads both on every frame. Mode 1 draws one button under the banner, mode 0
 * draws two in the bottom corners, and any other mode draws none.
 */
package com.valroto.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Config;
import unnamed.Gfx;
import unnamed.TextBox;

/**
 * Class for banner.
 */
public final class BannerScreen {
	
	/**
	 * Picks the button layout in paint.
	 */
	private int mode = 0;
	private TextBox textBox = new TextBox();

	public final void paint(Graphics g) {
		
		GameText.drawBackground(g);

		// Вычисляем положение банера
		int pos_y = Config.getInstance().getBannerY()-(Gfx.loadImage("/banner.png").getHeight()/2);
		
		// Рисуем баннер
		Gfx.drawImage( g, Gfx.loadImage("/banner.png"), Config.getInstance().getCenterX(), pos_y, (Graphics.HCENTER|Graphics.TOP) );
		
		// Рисуем текст
		textBox.setTextColor(0xFFFFFF);
		// The text starts 10 pixels from the left and 40 pixels below the banner's top edge.
		textBox.setPosition(10, pos_y+40);
		textBox.paint(g);
		
		// Рисуем кнопки
		int pos_bt_y = Config.getInstance().getHeight()-(Gfx.loadImage("/bt.png").getHeight()>>1);
		// With a 40-pixel-wide image on a 240-pixel screen, this gives x=20 for the left button
		// and x=220 for the right one.
		int pos_bt_x= Gfx.loadImage("/bt.png").getWidth()>>1;

		if(mode==1)
			Hud.drawButton(g, (byte) 0, Config.getInstance().getCenterX(), pos_y+Gfx.loadImage("/banner.png").getHeight()-17);
		else if(mode==0) {
			Hud.drawButton(g, (byte) 0, pos_bt_x, pos_bt_y);
			Hud.drawButton(g, (byte) 1, Config.getInstance().getWidth()-pos_bt_x, pos_bt_y);
		}
	}

	public final void showMessage( byte mode, String text ) {
		
		this.mode = mode;
		// The text area is 220 wide and 30 pixels shorter than the banner image.
		textBox.setText(text, Config.getInstance().getTextWidth(), 0,0,220,Gfx.loadImage("/banner.png").getHeight()-30,0);
		textBox.setAlignment((byte)Graphics.VCENTER);
		// paint sets the colour back to white on every frame, so black only lasts until the next
		// paint.
		textBox.setTextColor(0);				
	}
}
