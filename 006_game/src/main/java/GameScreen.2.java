import com.telrivia.fullscreen.game.GAMECANVAS;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GAMECANVAS implements Runnable {
	public static byte[][][] glyphMetrics;
	public static Image[] sprites;
	private static final byte[] barMax;
	private static final byte[] attackDamage;
	private static byte[] facingOffsets;
	private static int frameCount;
	public static boolean active;
	private static Image[] backBuffers;
	private static Graphics[] graphicsBuffers;
	private static byte bufferIndex;
	private static byte lives;
	public static short screenWidth;
	public static short screenHeight;
	public static int displayFlags;
	private static byte gameMode;
	public static int subState;
	public static byte[][][] levelTiles;
	public static byte[][] chatText;
	public static byte currentLevel;
	private static byte animState;
	private static byte menuPage;
	public static Image[] hudImages;
	public static short[][] animTable;
	private static byte animPhase;
	private static byte animTick;
	private static byte[] sign;
	public static Calendar calendar;
	private static int[][] H_LINEAR_H_GRADIENT_DATA;
	private static short numAliveEnemies;
	private static short spawnWave;
	private static Object[] activeObjects;
	private static Object[] blockResults;
	private static Image[] frameData;
	private static short facing;
	private static short[][] scrollPositions;
	private static short[] cellIndex2;
	private static byte[][] cellCoordsGrid;
	private static short[] unitStates;
	private static byte[] unitHealth;
	private static boolean hasSkin;
	private static byte skin;
	private static int flying;
	private static byte xray;
	private static boolean hasTimeOutSec;
	private static byte countdown2;
	private static long timerMillis;
	private static boolean[] alertFlags;
	private static byte fillMark;

	private static void drawMenuItems(Graphics g,int startMenuItem) {
		g.setClip(0,0,screenWidth,screenHeight);
		drawGrid(g,0,6,2,0,6,0);

		int i=0;
		int n;
		for(n=0;n<2;n++) {
			g.setClip(animTable[1][0+i],animTable[1][1+i],animTable[1][2+i],animTable[1][3+i]);
			g.drawImage(hudImages[1],animTable[1][0+i],animTable[1][1+i]-animTable[1][3+i],Graphics.TOP|Graphics.LEFT);
			g.drawImage(hudImages[1],animTable[1][0+i]+hudImages[1].getWidth(),animTable[1][1+i]+(i==0?0:-animTable[1][3+i]),Graphics.TOP|Graphics.LEFT);
			i+=4;
		}
		
		g.setClip(animTable[1][13],animTable[1][14],animTable[1][15],animTable[1][16]);
		g.drawImage(hudImages[2],animTable[1][13]-animTable[1][15],animTable[1][14],Graphics.TOP|Graphics.LEFT);
		
		g.setClip(0,0,screenWidth,screenHeight);
		// The low three bits of subState are the selected row. Values 0-2 get a highlight bar, and
		// 3 or more highlight none.
		if((subState&7)<3) {
			g.setColor(0x3E5E2A);
			g.fillRect(animTable[1][8],animTable[1][9]+animTable[1][12]*(subState&7),animTable[1][10],animTable[1][11]);
		} else if((subState&8)!=0){
			g.setClip(animTable[1][13],animTable[1][14],animTable[1][15],animTable[1][16]);
			g.drawImage(hudImages[2],animTable[1][13],animTable[1][14],Graphics.TOP|Graphics.LEFT);
		}
		// the highlighted variant of each entry is stored four rows further on
		for(i=0,n=startMenuItem;i<4;i++,n++) {
			if(i==(subState&7)) {
				// Element 0 of a tile row is its width, used here to centre it.
				drawTileRow(g,levelTiles[0][n+4],animTable[1][0]+(animTable[1][2]-levelTiles[0][n][0]>>1),animTable[5][i],0);
			} else {
				drawTileRow(g,levelTiles[0][n],animTable[1][0]+(animTable[1][2]-levelTiles[0][n][0]>>1),animTable[5][i],0);
			}
		}
	}
	private static void drawStatusBar(Graphics g) {
		g.setClip(0,0,screenWidth,screenHeight);
		int offset=drawGrid(g,0,4,3,0,4,0);
		g.setClip(animTable[3][offset+0],animTable[3][offset+1],animTable[3][offset+2],animTable[3][offset+3]);
		g.drawImage(hudImages[5],animTable[3][offset+0],animTable[3][offset+1],Graphics.TOP|Graphics.LEFT);
		g.drawImage(hudImages[5],animTable[3][offset+0]+hudImages[5].getWidth(),animTable[3][offset+1]-animTable[3][offset+3],Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * row -1 skips the header, bgColorBar -1 skips the tiled bar, and p_icons -1 skips the label.
	 */
	private static void drawHeader(Graphics g,int row,int bgColorBar,byte p_icons) {
		byte[] bar_height={1,1,1,7,2,1};
		int currentTop=0;
		calendar=Calendar.getInstance();
		int mhour=calendar.get(Calendar.HOUR_OF_DAY);
		int mmin=calendar.get(Calendar.MINUTE);
		int iBase=frameData!=null?frameData.length-3:0;
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		if(row!=-1) {
			int icons=0;
			if(sign!=null) {
				icons=row!=0&&(sign[currentLevel]==1||sign[currentLevel]==2)?1:0;
			}
			if(icons>0) {
				// Moves the split left by one sign icon plus a 2 px gap, so the icon fits left of
				// column [7].
				animTable[row][4]=(short)(animTable[row][7]-2-(hudImages[7].getWidth()+2)*icons);
				animTable[row][5]=(short)(animTable[row][4]+2);
				animTable[row][6]=(short)(screenWidth-animTable[row][5]);
			} else {
				animTable[row][4]=(short)(animTable[row][7]-2);
				animTable[row][5]=animTable[row][7];
				animTable[row][6]=(short)(screenWidth-animTable[row][7]);
			}
			// Six bands with heights 1,1,1,7,2,1 give a 13 px header. currentTop ends at 13.
			for(int c=0;c<6;c++) {
				g.setColor(H_LINEAR_H_GRADIENT_DATA[0][c]);
				g.fillRect(animTable[row][0],animTable[row][1]+currentTop,animTable[row][4],bar_height[c]);
				g.setColor(H_LINEAR_H_GRADIENT_DATA[1][c]);
				g.fillRect(animTable[row][5],animTable[row][1]+currentTop,animTable[row][6],bar_height[c]);
				currentTop+=bar_height[c];
			}
			// A two-pixel divider at the split point, in the last gradient colour of each side.
			g.setColor(H_LINEAR_H_GRADIENT_DATA[0][H_LINEAR_H_GRADIENT_DATA[0].length-1]);
			g.fillRect(animTable[row][4],animTable[row][1],1,currentTop);
			g.setColor(H_LINEAR_H_GRADIENT_DATA[1][H_LINEAR_H_GRADIENT_DATA[1].length-1]);
			g.fillRect(animTable[row][4]+1,animTable[row][1],1,currentTop);
			g.drawImage(hudImages[0],animTable[row][0],animTable[row][1],Graphics.TOP|Graphics.LEFT);

			// glyph 120 is the digit zero, -112 the separator; element 0 receives the text width
			byte[] clock={0,(byte)(120+mhour/10),(byte)(120+mhour%10),-112,(byte)(120+mmin/10),(byte)(120+mmin%10)};
			measureText(clock,1);
			// The shift binds below the subtraction, so this centres the clock in the space right
			// of column [7].
			drawTileRow(g,clock,animTable[row][7]+(screenWidth-animTable[row][7]-clock[0]>>1),animTable[row][1]+2,1);

			// The timer shows only when bit 0 is set and bit 1 is clear.
			if(timerMillis>0L&&(displayFlags&3)==1) {
				// Fractions of a second are dropped.
				int seconds=(int)(timerMillis/1000L);
				int pos=0;
				byte[] timer={0,120,-112,120,120};
				for(int part=0,unit=3600;part<3;part++,unit/=60) {
					if(part!=0) {
						timer[pos]=(byte)(120+seconds/unit/10);
						timer[pos+1]=(byte)(120+seconds/unit%10);
						pos+=3;
						seconds%=unit;
					}
				}
				measureText(timer,1);
				g.setColor(0x355F1A);
				int timerX=screenWidth-timer[0]>>1;
				g.setClip(timerX-1,14,timer[0]+2,11);
				g.fillRect(timerX-1,14,timer[0]+2,11);
				drawTileRow(g,timer,timerX,15,1);
			}

			int iconSizeX=animTable[row][0]+hudImages[0].getWidth()+4;
			int iconSizeY=animTable[row][1]+3;
			if((displayFlags&1)==1) {
				for(int ci=0;ci<3;ci++) {
					if(ci==0&&hasSkin
						||ci==1&&sign!=null&&flying>=0&&currentLevel==7&&sign[currentLevel]>=3
						||ci==2&&(gameMode==4||gameMode==5)) {
						g.setClip(iconSizeX,iconSizeY,animTable[15][2],animTable[15][3]);
						// The shared frame is drawn first, then the counter's own icon one pixel
						// down and right on top of it.
						g.drawImage(frameData[iBase],iconSizeX-animTable[15][0],iconSizeY-animTable[15][1],Graphics.TOP|Graphics.LEFT);
						iconSizeX++;
						iconSizeY++;
						// Each counter's icon takes four entries in row 15 from index 4: source x,
						// source y, width and height.
						g.setClip(iconSizeX,iconSizeY,animTable[15][6+4*ci],animTable[15][7+4*ci]);
						g.drawImage(frameData[iBase],iconSizeX-animTable[15][4+4*ci],iconSizeY-animTable[15][5+4*ci],Graphics.TOP|Graphics.LEFT);
						
						int digitX=iconSizeX+(animTable[15][6+4*ci]+2);
						int s=ci==0?skin:(ci==1?flying:xray);
						// A tens digit is drawn only for values of 10 or more.
						if(s>=10) {
							short tensGlyph=(short)(s/10+120);
							g.setClip(digitX,iconSizeY,glyphMetrics[1][0][tensGlyph],glyphMetrics[1][1][tensGlyph]);
							g.drawImage(sprites[1],digitX-glyphMetrics[1][2][tensGlyph],iconSizeY-glyphMetrics[1][3][tensGlyph],Graphics.TOP|Graphics.LEFT);
							digitX+=glyphMetrics[1][0][tensGlyph]+1;
						}
						short unitsGlyph=(short)(s%10+120);
						g.setClip(digitX,iconSizeY,glyphMetrics[1][0][unitsGlyph],glyphMetrics[1][1][unitsGlyph]);
						g.drawImage(sprites[1],digitX-glyphMetrics[1][2][unitsGlyph],iconSizeY-glyphMetrics[1][3][unitsGlyph],Graphics.TOP|Graphics.LEFT);
						
						iconSizeX=digitX+(animTable[15][2]-animTable[15][6+4*ci]-(s>=10?glyphMetrics[1][0][unitsGlyph]+1:0));
						// Restores the one-pixel offset added before the icon.
						iconSizeY--;
					}
				}
			}
			if(sign!=null) {
				int x=animTable[row][7]-hudImages[7].getWidth()-1;
				// (13-11)>>1 centres the 11 px sign box; the ++y below adds one more pixel.
				int y=animTable[row][1]+(currentTop-11>>1);
				
				if((sign[currentLevel]==1||sign[currentLevel]==2)&&row!=0) {
					g.setClip(x,++y,hudImages[7].getWidth(),9);
					g.drawImage(hudImages[7],x,y,Graphics.TOP|Graphics.LEFT);
					if(sign[currentLevel]==1) {
						g.setClip(x-1,y-1,hudImages[7].getWidth()+2,11);
						g.setColor(0x0000FF);
						g.drawRect(x-1,y-1,hudImages[7].getWidth()+1,10);
					}
				}
			}
			// When either bit 3 or bit 4 is set, only the lower half of the sheet is shown,
			// through a clip of half its height.
			if((displayFlags>>3&3)!=0) {
				g.setClip(animTable[row][0],animTable[row][1],hudImages[0].getWidth(),hudImages[0].getHeight()>>1);
				g.drawImage(hudImages[0],animTable[row][0],animTable[row][1]-(hudImages[0].getHeight()>>1),Graphics.TOP|Graphics.LEFT);
			}
			if(p_icons!=-1) {
				drawTileRow(g,levelTiles[0][p_icons],animTable[row][0]+(p_icons==28?2:0),animTable[row][1]+2,0);
			}
		}
		if(bgColorBar!=-1) {
			// Tiles overlap by 25 px. For example, a 176 px screen, x 0 and a 60 px image give
			// 176/35+1 = 6 tiles. The last tile is right-aligned to the screen edge.
			int gridTotal=(screenWidth-animTable[bgColorBar][0])/(hudImages[5].getWidth()-25)+1;
			for(int b=0;b<gridTotal;b++) {
				g.setClip(animTable[bgColorBar][0],animTable[bgColorBar][1],screenWidth-animTable[bgColorBar][0],animTable[3][19]);
				// Tiles after the first draw the sheet shifted up by two strip heights, showing a
				// different strip through the clip.
				g.drawImage(hudImages[5],animTable[bgColorBar][0]+(b==gridTotal-1?screenWidth-animTable[bgColorBar][0]-hudImages[5].getWidth():(hudImages[5].getWidth()-25)*b),animTable[bgColorBar][1]-(b==0?0:animTable[3][19]<<1),Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	private static void drawScreen(Graphics g) {
		if(animPhase==1) {
			g.drawImage(backBuffers[1-bufferIndex],0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			g.setClip(0,0,screenWidth,screenHeight);
			// The vertical offset is clamped so the buffer is never drawn above the top edge.
			g.drawImage(backBuffers[bufferIndex],animTable[9][0],Math.max(animTable[9][1],0),Graphics.TOP|Graphics.LEFT);
		}
		if((displayFlags&0x08)==0x08) {
			drawMenuItems(g,0);
		}
		if((displayFlags&0x10)==0x10) {
			g.setClip(0,0,screenWidth,screenHeight);
			int top=drawGrid(g,0,5,4,0,5,0);
			g.setColor(H_LINEAR_H_GRADIENT_DATA[4][5]);
			g.fillRect(animTable[4][top+0],animTable[4][top+1]+((subState&7)<3?animTable[4][top+4]*(subState&7):0),animTable[4][top+2],animTable[4][top+3]);
			// each entry has a normal, a highlighted (+3) and a disabled (+6) variant
			for(int q=0,n=16;q<3;q++,n++) {
				// A selected entry, or entry 0 while subState is 3, is highlighted. Otherwise an
				// entry is disabled when its menuPage bit is clear.
				int mode=(q==(subState&7)||((subState&7)==3&&q==0))?3:((menuPage&(1<<q))==0?6:0);
				drawTileRow(g,levelTiles[0][n+mode],animTable[4][top+0]+(animTable[4][top+2]-levelTiles[0][n][0]>>1),animTable[4][top+1]+1+q*animTable[4][top+4],1);
			}
		}
		drawPanels(g);
		drawHeader(g,0,9,(byte)28);
	}


	private static void drawPanels(Graphics g) {
		if((displayFlags & 0x20) == 0x20) {
				drawStatusBar(g);
				if((displayFlags & 0xa0) == 0xa0) {
					g.setClip(0,0,screenWidth,screenHeight);
					int i=0;
					int n;
					for(n=0;n<2;n++) {
						g.setClip(animTable[6][0+i],animTable[6][1+i],animTable[6][2+i],animTable[6][3+i]); 
						g.drawImage(hudImages[4],animTable[6][0+i],animTable[6][1+i]-(n==(subState&7)?animTable[6][3+i]:0),Graphics.TOP|Graphics.LEFT);
						drawTileRow(g,levelTiles[0][25+n],animTable[6][0+i]+(animTable[6][2+i]-levelTiles[0][25+n][0]>>1),animTable[6][1+i]+2,1);
						i+=4;
					}
					if(animState!=(byte)9&&animState!=(byte)10) {
						g.setClip(animTable[6][0+i],animTable[6][1+i],animTable[6][2+i],animTable[6][3+i]); 
						g.drawImage(hudImages[3],animTable[6][0+i],animTable[6][1+i],Graphics.TOP|Graphics.LEFT);
					}

					drawTextList(g,animState,animTick,5,(animState!=(byte)9&&animState!=(byte)10)?0:5); 
				} else if((displayFlags&0x220) == 544){
					g.setClip(animTable[8][0],animTable[8][1],animTable[8][2],animTable[8][3]); 
					g.drawImage(hudImages[6],animTable[8][0],animTable[8][1],Graphics.TOP|Graphics.LEFT); 
					g.drawImage(hudImages[6],animTable[8][0]+(animTable[8][2]>>1),animTable[8][1]-animTable[8][3],Graphics.TOP|Graphics.LEFT);
					for(int n=0;n<lives;n++) {
						g.setClip(animTable[8][4]+n*animTable[8][8],animTable[8][5],animTable[8][6],animTable[8][7]); 
						g.drawImage(hudImages[2],animTable[8][4]+n*animTable[8][8]-22,animTable[8][5],Graphics.TOP|Graphics.LEFT);
					}
					// Branch 0xa0 was tested first and failed while 0x20 is set, so this always
					// passes 5.
					drawTextList(g,animState,animTick,5,(displayFlags&0xa0) == 0xa0?0:5);
				   
				} else if((displayFlags&0x60) == 0x60){
					g.setClip(animTable[6][12],animTable[6][13],animTable[6][14],animTable[6][15]); 
					g.drawImage(hudImages[4],animTable[6][12],animTable[6][13]-animTable[6][15],Graphics.TOP|Graphics.LEFT);
					drawTileRow(g,levelTiles[0][27],animTable[6][12]+(animTable[6][14]-levelTiles[0][27][0]>>1),animTable[6][13]+2,1);
					if(levelTiles[animState].length>5) {
						g.setClip(0,0,screenWidth,screenHeight); 
						int t1; 
						// Once the last page is visible, the thumb snaps to the end of the track.
						// Otherwise it moves a whole step per line, because the division runs
						// first. For example, a 40 px track and 9 lines give 40/4 = 10 px per
						// step.
						if(animTick+5>=levelTiles[animState].length) {
							t1=animTable[7][21]-animTable[7][45];
						} else {
							t1=(animTable[7][21]-animTable[7][45])/(levelTiles[animState].length-5)*animTick;
						}
						drawGrid(g,0,10,7,10,5,t1);
					}
					drawTextList(g,animState,animTick,5,5);
				} else  if((displayFlags&0x120) == 288) {
					g.setClip(0,0,screenWidth,screenHeight); 
					int top=drawGrid(g,0,5,12,0,5,0);
					if(chatText.length>=6) {
						int t1;
						// This list shows six lines, one more than the five used elsewhere, hence
						// the extra -1.
						if(animTick+5+1>=chatText.length) {
							t1=animTable[12][31]-animTable[12][43];
						} else {
							t1=(animTable[12][31]-animTable[12][43])/(chatText.length-5-1)*animTick;
						}
						g.setClip(0,0,screenWidth,screenHeight);
						drawGrid(g,5,11,12,top,10,t1);
					} 
					int h=animTable[12][45],j=0;
					for(int i=animTick;i<chatText.length&&j<6;i++,j++) {
						// A row that throws is skipped without advancing h, so the next row takes
						// its place.
						try {
							if(chatText[i]!=null) {
								drawTileRow(g,chatText[i],animTable[12][44],h,2); 
							}
							h+=animTable[12][48];
						} catch(Exception e) { }
					}
				}
			}
	}

	private static void drawTextList(Graphics g,int tableStyle,int firstLine,int maxShowLines,int memberAlignStyle)
	{
		int pty=animTable[7][1];
		int i,j;
		for(i=firstLine,j=0;i<levelTiles[tableStyle].length&&j<maxShowLines;i++,j++) {
			// Masking reads the width as unsigned, so widths up to 255 centre correctly.
			drawTileRow(g,levelTiles[tableStyle][i],animTable[7][0+memberAlignStyle]+(animTable[7][2+memberAlignStyle]-(levelTiles[tableStyle][i][0]&0xff)>>1),pty,1); 
			pty+=animTable[7][4+memberAlignStyle];
		}
	}

	private static void drawHud(Graphics g) {
		if(unitStates[facing]==8||unitStates[facing]==16) {
			if(cellCoordsGrid[7][facing]==8) {
				// Leaves the 11 px header row and the bottom bar unpainted.
				g.setClip(0,11,screenWidth,screenHeight-11-animTable[0][3]);
				g.setColor(0xFFFFFF);
				g.fillRect(0,11,screenWidth,screenHeight-11-animTable[0][3]);
			} else if(cellCoordsGrid[7][facing]==9) {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0x00FF00);
				g.fillArc(4,18,10,10,0,360);
				g.drawImage(frameData[frameData.length-1],22,20,Graphics.TOP|Graphics.LEFT);
			} else {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0xFF0000);
				g.fillArc(4,18,10,10,0,360);
				if((cellCoordsGrid[7][facing]&1)==0) {
					g.drawImage(frameData[frameData.length-1],22,20,Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		if(alertFlags[0]) {
			int tileset=frameData.length-3;
			int offset=0;
			for(int t=0;t<4;t++) {
				if(alertFlags[t]) {
					g.setClip(animTable[13][0+offset],animTable[13][1+offset],animTable[13][2+offset],animTable[13][3+offset]);
					g.drawImage(frameData[tileset],animTable[13][0+offset]-animTable[14][0+t],animTable[13][1+offset]-animTable[14][4+t],Graphics.TOP|Graphics.LEFT);
					// width of the emptied part of the health bar
					int i=(barMax[t]-(t==0?unitHealth[facing]:unitHealth[fillMark]))*animTable[13][6]/barMax[t];
					offset+=4;
					g.setColor(0x000000);
					g.setClip(animTable[13][0+offset]+(animTable[13][2+offset]-i),animTable[13][1+offset],i,animTable[13][3+offset]);
					g.fillRect(animTable[13][0+offset]+(animTable[13][2+offset]-i),animTable[13][1+offset],i,animTable[13][3+offset]);
					offset+=4;
					// The flag is consumed, so a bar is redrawn only when something sets it again.
					alertFlags[t]=false;
					// Each bar uses eight table entries, so at most two bars are drawn per frame.
					// Flags after the break stay set for a later frame.
					if(offset>8) { break; }
				}
			}
		}

		// toggles between 1 and 2 so the sign blinks
		if(sign[currentLevel]==1||sign[currentLevel]==2) {
			// Only values 1 and 2 blink. Values of 3 or more stay as they are.
			sign[currentLevel]=(byte)(3-sign[currentLevel]);
		}

	}
	private static void drawWorld(Graphics g,boolean forNextLevel) {
		if(animPhase>0) {
			// Phase 1 renders the world once into the hidden buffer, then phase 2 only blits it.
			// animPhase must be set to 0 before the recursive call, or that call would take this
			// branch again and never return.
			if(animPhase==1) {
				animPhase=0;
				drawWorld(graphicsBuffers[1-bufferIndex],forNextLevel);
				animPhase=(byte)2;
			}
			g.drawImage(backBuffers[1-bufferIndex],0,0,Graphics.TOP|Graphics.LEFT);
			return;
		}
		g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage(backBuffers[bufferIndex],0,0,Graphics.TOP|Graphics.LEFT);
		// Objects carry world coordinates, so the scroll offset is applied once here.
		g.translate(-scrollPositions[0][0],-scrollPositions[1][0]);

		if(hasTimeOutSec) {
			paintReachable(g);
		}

		for(int object=0;object<spawnWave;object++) {
			HitBox hitBox=(HitBox)blockResults[object];
			g.setClip(hitBox.x,hitBox.y,hitBox.width,hitBox.height);
			g.drawImage(frameData[hitBox.imageIndex],hitBox.x-hitBox.offsetX,hitBox.y-hitBox.offsetY,Graphics.TOP|Graphics.LEFT);
		}
		for(int enemy=0;enemy<numAliveEnemies;enemy++) {
			HitBox hitBox=(HitBox)activeObjects[enemy];
			// Only enemies in state 4 that share the current cell take the sprite path.
			if(hitBox.state==4&&hitBox.cellIndex==cellIndex2[facing]) {
				drawSprite(g,hitBox);
			} else {
				g.setClip(hitBox.x,hitBox.y,hitBox.width,hitBox.height);
				g.drawImage(frameData[hitBox.imageIndex],hitBox.x-hitBox.offsetX,hitBox.y-hitBox.offsetY,Graphics.TOP|Graphics.LEFT);
			}
		}
		// Undoes the world translation above. The HUD and panels that follow are drawn in screen
		// coordinates.
		g.translate(scrollPositions[0][0],scrollPositions[1][0]);

		drawHud(g);
		if(gameMode==5&&countdown2!=0) {
			drawEffects(g);
		}
		g.setClip(0,0,screenWidth,screenHeight);
		if((displayFlags&0x08)==0x08) {
			drawMenuItems(g,8);
		}
		drawPanels(g);

		if(forNextLevel) {
			drawHeader(g,11,10,(byte)29);
		}
	}
}
