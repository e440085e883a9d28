/*
 * Holds lazily cut image frames and MIDI music for the game. initCache reads a sprite description
 * resource once into static tables. loadFrames then builds one type's frame array on demand,
 * either cut from one image sheet or read from numbered files, and adds mirrored or layered
 * frames. loadGroup, unloadFrames, loadTitle and loadLevel swap whole id groups in and out of
 * cache as the game moves between menu, title and stages. Instances draw themselves through
 * clipping or drawRegion transforms. A single Player plays looping tracks.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sprite {

	
	public static boolean soundEnabled = true;
	public static byte defaultType = 9;

	public static Sprite[] allyFrames;
	public static Sprite[] enemyFrames;
	
	/**
	 * Shared with frames cut from the same sheet; cut frames keep the reference and copy no
	 * pixels.
	 */
	public Image image;
	
	
	public int width;
	
	public int height;
	
	/**
	 * Top-left of this frame inside image, used when clipped is true.
	 */
	public int sourceX;
	public int sourceY;
	
	public boolean clipped = false;
	/**
	 * Second layer drawn underneath the main frame by drawComposite, taken from another frame.
	 */
	public Image altImage;
	public int altSourceX;
	public int altSourceY;
	public boolean altClipped = false;
	
	// maps the mirror/rotation flags of a frame to a drawRegion transform
	public static final int[] transformTable = {
		0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5
	};
	
	/**
	 * Index into transformTable; the mirror constructor ORs extra flags into it, so the combined
	 * value must stay within 0..16.
	 */
	public byte transform = 0;
	public byte altTransform = 0;
	
	/**
	 * Indexed by frame type id; each entry is that type's frame array, or null until loadFrames
	 * builds it.
	 */
	public static Sprite[][] cache = null;
	private static String[] imageNames = null;
	private static byte[][][] frameCommands = null;
	/**
	 * Three bytes per type: cell width, cell height and the number of derived-frame commands.
	 */
	private static byte[] frameInfo = null;
	public static byte mode = 0;
	public static int skyColor;
	public static byte groundRows;
	public static int spriteHeight;
	
	
	public static int viewHeight;
	/**
	 * Id groups passed to loadGroup and unloadFrames for each game phase.
	 */
	public static final byte[] commonIds =
	{
		1, 12, 39, 40, 41, 42, 43, 44, 45, 46, 47, 62, 64, 72, 92, 0
	};
	public static final byte[] menuIds =
	{
		65, 68, 66, 80, 81, 4, 6, 70, 20
	};
	public static final byte[] gameIds =
	{
		15, 16, 17, 18, 19, 23, 26, 27, 30, 28, 29, 36, 37, 38, 57, 71, 73, 75, 82, 83,
		84, 84, 94, 85
	};
	public static final byte[] bonusIds =
	{
		21, 25, 32, 33, 34, 59, 60, 61, 63, 67, 76, 77, 78, 87
	};
	public static final byte[] hudIds =
	{
		22, 24, 31, 69, 79
	};
	public static final byte[] stageIds =
	{
		13
	};
	public static final byte[] uiIds =
	{
		2, 9, 10, 11, 14
	};
	public static final byte[] digitIds =
	{
		3, 4, 5, 6, 7, 8, 88, 89, 90, 91
	};
	public static boolean sharedLoaded;
	public static Sprite alertIcon;
	public static Sprite heroSprite;
	public static Sprite farLayer;
	public static Sprite nearLayer;
	public static Sprite[] tileFrames;
	/**
	 * Allocated by initMusicPlayers, but playback goes through currentPlayer alone.
	 */
	private static javax.microedition.media.Player[] players;
	private static javax.microedition.media.Player currentPlayer;
	/**
	 * -1 means no track; resumeMusic and playMusic then start nothing.
	 */
	public static int currentTrack = -1;
	public static boolean musicPlaying = false;
	
	public static boolean musicDisabled;
	
	
	public static String localizedText;
	
	/**
	 * Type whose frames are the digit glyphs drawn by drawNumber; frame 10 is the colon.
	 */
	public static final int SPR_NUM_TINY_FRAMES                    = 0;

	public static final int SPR_NUM_FRAMES = 95;
	
	/**
	 * Type whose first frame GameCanvas shows as the blinking pause image.
	 */
	public static final int SPR_ARROW_MENU = 72;
	
	
	
	/**
	 * On a failed load the exception is swallowed, leaving image null and both sizes 0.
	 */
	public Sprite(String filename)
	{
		GameCanvas.loadingPath = filename;
		GameCanvas.instance.requestRedraw();
		try
		{
			this.image = Control.loadImage(filename);
			
			this.width = (short)this.image.getWidth();
			this.height = (short)this.image.getHeight();
			System.gc();
		} catch (Exception e)
		{
		}		
	}
		
	/**
	 * Takes the rectangle (startX, startY, width, height) of source's image as one frame.
	 */
	public Sprite(Sprite source, int startX, int startY, int width, int height)
	{
		this.image = source.image;
		this.width = (short)width;
		this.height = (short)height;
		this.sourceX = (short) startX;
		this.sourceY = (short) startY;
		this.clipped = true;
	}
	
	public void drawFrame(Graphics g, int x, int y)
	{
		
		if (this.clipped)
		{
			int clipX        = g.getClipX();
			int clipY        = g.getClipY();
			int clipW        = g.getClipWidth();
			int clipH        = g.getClipHeight();
			// Narrows the clip to the frame rectangle, capped by the current clip's right and
			// bottom edges.
			g.clipRect(x, y, Math.min(x + this.width, clipX + clipW) - x, Math.min(y + this.height, clipY + clipH) - y);
			if(this.transform == 0)
			{
				// The whole sheet is drawn shifted so the frame's source point lands at x,y. With
				// sourceX 16 and x 100, the image starts at 84 and its column 16 falls at 100.
				g.drawImage(this.image, x - this.sourceX, y - this.sourceY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRegion(this.image, this.sourceX, this.sourceY, this.width, this.height, transformTable[this.transform], x, y, Graphics.TOP | Graphics.LEFT);
			}
			// Restores the caller's clip so later drawing is not limited to this frame.
			g.setClip(clipX, clipY, clipW, clipH);
		}
		else
		{
			if(this.transform == 0)
			{
				g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRegion(this.image, 0, 0, this.width, this.height, transformTable[this.transform], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	
	/**
	 * Copies every field of base and ORs mirror into the transform, so a flipped copy shares the
	 * same image.
	 */
	public Sprite(Sprite base, int mirror)
	{
		this.image = base.image;
		this.width = base.width;
		this.height = base.height;
		this.sourceX = base.sourceX;
		this.sourceY = base.sourceY;
		this.clipped = base.clipped;
		this.altImage = base.altImage;
		this.altSourceX = base.altSourceX;

		this.altSourceY = base.altSourceY;
		this.altClipped = base.altClipped;
		this.transform = (byte)(base.transform | mirror);
	}
	
	/**
	 * The main frame comes from imageSet[src2] and the alt layer from imageSet[src1]; the alt
	 * layer is later drawn with the main frame's width and height.
	 */
	public Sprite(Sprite[] imageSet, byte src1, byte src2)
	{
		this.transform = imageSet[src2].transform;
		this.width = imageSet[src2].width;
		this.height = imageSet[src2].height;
		this.image = imageSet[src2].image;
		this.sourceX = imageSet[src2].sourceX;
		this.sourceY = imageSet[src2].sourceY;
		this.clipped = imageSet[src2].clipped;
		this.altImage = imageSet[src1].image;
		this.altSourceX = imageSet[src1].sourceX;
		this.altSourceY = imageSet[src1].sourceY;
		this.altClipped = imageSet[src1].clipped;
		this.altTransform = imageSet[src1].transform;
		
	}
	
	public void drawComposite(Graphics g, int x, int y)
	{
		// The alt layer is drawn first, so drawFrame paints the main frame over it.
		if(this.altImage != null)
		{
			if (this.altClipped)
			{
				int clipX        = g.getClipX();
				int clipY        = g.getClipY();
				int clipW        = g.getClipWidth();
				int clipH        = g.getClipHeight();
				g.clipRect(x, y, Math.min(x + this.width, clipX + clipW) - x, Math.min(y + this.height, clipY + clipH) - y);
				if(this.altTransform == 0)
				{
					g.drawImage(this.altImage, x - this.altSourceX, y - this.altSourceY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawRegion(this.altImage, this.altSourceX, this.altSourceY, this.width, this.height, transformTable[this.altTransform], x, y, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(clipX, clipY, clipW, clipH);
			}
			else
			{
				if(this.altTransform == 0)
				{
					g.drawImage(this.altImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawRegion(this.altImage, 0, 0, this.width, this.height, transformTable[this.altTransform], x, y, Graphics.TOP | Graphics.LEFT);
				}
			} 
		}
		this.drawFrame(g, x, y);
	}	
	
	public static final void loadFrames(int frameTypeId)
	{
		Sprite[] frames = null;
		Sprite image = null;
		
		
		// A type already in cache is skipped, so repeated calls cost nothing until unloadFrames
		// clears the entry.
		if (Sprite.cache[frameTypeId] == null)
		{
			Control.loadProgress++;
			int startIdx;
			// types 0x20 and 0x40 are stored as numbered image files, the rest are cut from one sheet
			if (Sprite.frameInfo[frameTypeId * 3 + 2] > 0 && (Sprite.frameCommands[frameTypeId][0][0] == 0x20 || Sprite.frameCommands[frameTypeId][0][0] == 0x40))
			{
				// The first command's second byte gives the file count, halved for 0x40. For
				// example, 8 under 0x40 loads files name_0 to name_3.
				startIdx = Sprite.frameCommands[frameTypeId][0][1];
				if (Sprite.frameCommands[frameTypeId][0][0] == 0x40)
				{
					startIdx /= 2;
				}
				// The first command describes the files, so the array holds the files plus the
				// remaining commands.
				frames = new Sprite[startIdx + (Sprite.frameInfo[frameTypeId * 3 + 2] - 1)];
				for (int i = 0; i < startIdx; i++)
				{
					frames[i] = new Sprite(imageNames[frameTypeId] + "_" + i + ".png");
				}
			} else
			{
				image = new Sprite(imageNames[frameTypeId]);
				int x = Sprite.frameInfo[frameTypeId * 3];
				int y = Sprite.frameInfo[frameTypeId * 3 + 1];
				// Sizes are stored as signed bytes; adding 0x100 restores 0..255, so a stored -96
				// means 160.
				if (x < 0)
				{
					x += 0x100;
				}
				if (y < 0)
				{
					y += 0x100;
				}
				// The grid comes from the sheet size divided by the cell size. A 64x32 sheet with
				// 16x16 cells gives 4 by 2 cells, so 8 frames. A cell size of 0, or one not
				// smaller than the sheet, leaves the whole image as a single frame.
				int xsize = 1;				if (x >= image.width || x == 0)
				{
					xsize = 1;
				} else
				{
					xsize = image.width / x;
				}
				int ysize = 1;				if (y >= image.height || y == 0)
				{
					ysize = 1;
				} else
				{
					ysize = image.height / y;
				}
				startIdx = xsize * ysize;
				frames = new Sprite[startIdx + Sprite.frameInfo[frameTypeId * 3 + 2]];
				if (startIdx == 1)
				{
					frames[0] = image;
				} else
				{
					for (int j = 0; j < ysize; j++)
					{
						for (int i = 0; i < xsize; i++)
						{
							// Frames are stored row by row, so cell (column i, row j) goes at
							// j*xsize+i.
							frames[j * xsize + i] = new Sprite(image, i * x, j * y, x, y);
						}
					}
					image = null;
				}
			}
			// derived frames: two-byte commands transform one frame, three-byte commands combine two
			int subtract=0;
			for (int i = 0; i < Sprite.frameInfo[frameTypeId * 3 + 2]; i++)
			{
				// Under 0x40 the first command is skipped and later results move down one slot:
				// with 4 files, command 1 fills slot 4.
				if (Sprite.frameCommands[frameTypeId][0][0] == 0x40) subtract=-1;
				// Two-byte commands hold transform flags and a source frame index. Under 0x20
				// these commands create nothing.
				if (Sprite.frameCommands[frameTypeId][i].length == 2)
				{
					if (Sprite.frameCommands[frameTypeId][0][0] != 0x20 && (Sprite.frameCommands[frameTypeId][0][0] != 0x40 || i != 0))
					{
						try
						{
							// A failing derivation is printed and leaves that slot null.
							frames[startIdx + i + subtract] = new Sprite(frames[Sprite.frameCommands[frameTypeId][i][1]], Sprite.frameCommands[frameTypeId][i][0]);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				} else
				{
					// Three-byte commands (command byte 4) layer frame byte 1 under frame byte 2.
					frames[startIdx + i + subtract] = new Sprite(frames, Sprite.frameCommands[frameTypeId][i][1], Sprite.frameCommands[frameTypeId][i][2]);
				}
			}
			Sprite.cache[frameTypeId] = frames;
			
		}
	}
	
	/**
	 * Runs only while cache is null and must come before any loadFrames call. The resource holds a
	 * leading byte that is skipped, then for each type a UTF name, the cell width and height, a
	 * command count, and per command a command byte, a source byte and, for command 4 only, a
	 * third byte.
	 */
	public static final void initCache(int count) throws Exception
	{
		DataInputStream in;
		
		if(Sprite.cache == null)
		{
			int frameType;
			int j;
			Control.reserveSlots(count);
			Sprite.cache = new Sprite[SPR_NUM_FRAMES][];
			Sprite.imageNames = new String[SPR_NUM_FRAMES];
			Sprite.frameCommands = new byte[SPR_NUM_FRAMES][][];
			Sprite.frameInfo = new byte[SPR_NUM_FRAMES * 3];
			in = new DataInputStream(Control.openResource("spr_s60.dat"));
			Control.endRead();
			byte cmdCount;
			in.readByte();
			for(frameType = 0; frameType < SPR_NUM_FRAMES; frameType++)
			{
				Sprite.imageNames[frameType] = in.readUTF();
				Sprite.frameInfo[frameType * 3] = in.readByte();
				Sprite.frameInfo[frameType * 3 + 1] = in.readByte();
				Sprite.frameInfo[frameType * 3 + 2] = cmdCount = in.readByte();
				if(cmdCount > 0)
				{
					Sprite.frameCommands[frameType] = new byte[cmdCount][];
					for(j = 0; j < cmdCount; j++)
					{
						short command = in.readByte();
						short commandSrc = in.readByte();
						if(command == 4)
						{
							Sprite.frameCommands[frameType][j] = new byte[3];
							Sprite.frameCommands[frameType][j][2] = in.readByte();
						}
						else
						{
							Sprite.frameCommands[frameType][j] = new byte[2];
						}
						Sprite.frameCommands[frameType][j][0] = (byte)command;
						Sprite.frameCommands[frameType][j][1] = (byte)commandSrc;
					}
				}
			}
			in.close();
		}
	}
	
	
	
	public static void drawNumber(Graphics g, String str, int x, int y, int maxLength)
	{
		int pos = 0;
		int len = str.length();
		// Zero-pads to maxLength: "7" with maxLength 3 becomes "007", drawn at x, x+5 and x+10.
		for (; len < maxLength; len++)
		{
			str = "0" + str;
		}
		int charIdx = 0;
		int xPos = x;
		char c;
		for (; pos < len; pos++)
		{
			// Expects only digits and ':'; any other character indexes outside the digit frames.
			c = str.charAt(charIdx);
			if (c == ':')
			{
				cache[SPR_NUM_TINY_FRAMES][0xA].drawFrame(g, xPos, y);
				// A colon advances the cursor 4 pixels instead of 5.
				xPos--;
			} else
			{
				cache[SPR_NUM_TINY_FRAMES][c - '0'].drawFrame(g, xPos, y);
			}
			xPos += 5;
			charIdx++;
		}
	}
	
	public static void unloadFrames(byte[] frames)
	{
		for (int loop = 0; loop < frames.length; loop++)
		{
			// Nulling the entry makes the next loadFrames for that id read the images again.
			Sprite.cache[frames[loop]] = null;
		}
		System.gc();
	}
	
	public static void loadGroup(byte[] data)
	{
		for (int loop = 0; loop < data.length; loop++)
		{
			loadFrames(data[loop]);
		}
	}
	
	
	
	public static void unloadAll()
	{
		unloadFrames(digitIds);
		unloadFrames(stageIds);
		unloadFrames(uiIds);
		unloadFrames(gameIds);
		unloadFrames(hudIds);
		unloadFrames(bonusIds);
		// Leaves memory holding the menu group and resets sharedLoaded, so the next loadLevel
		// reloads the game groups.
		loadGroup(menuIds);

		
		sharedLoaded = false;
	}

	
	
	public static void loadTitle()
	{

		// Reads imageNames, so initCache must have run.
		Control.titleName = imageNames[12];
		loadGroup(commonIds);

		try {
			loadFrames(12);
			// Allies and enemies share the same frame array.
			allyFrames = cache[12];
			enemyFrames = cache[12];
			
			} catch (Exception localException) {

			}
		
	}
	
	public static void loadLevel() throws Exception
	{
		unloadFrames(digitIds);
		unloadFrames(stageIds);
		unloadFrames(uiIds);
		
		// Menu frames are swapped for game frames only on the first level after unloadAll. Mode 0
		// adds the bonus group; other modes add the hud group.
		if (!sharedLoaded) {
			unloadFrames(menuIds);
			unloadFrames(stageIds);
			unloadFrames(uiIds);
			loadGroup(gameIds);
			sharedLoaded = true;
			if (GameScreen.mode == 0) {
				loadGroup(bonusIds);
			} else {
				loadGroup(hudIds);
			}
			sharedLoaded = true;
		}
		// Per-stage layers are reset first, so a stage without a far layer does not keep the
		// previous stage's one.
		alertIcon = cache[85][0];
		heroSprite = null;
		farLayer = null;
		nearLayer = null;
		tileFrames = null;
		
		skyColor = LevelData.stageSkyColors[GameScreen.stage];
		switch (GameScreen.stage)
		{
			case 0:
				loadGroup(stageIds);
				loadFrames(3);

				loadFrames(4);

				
				loadFrames(88);
				
				farLayer = cache[3][0];
				nearLayer = cache[4][0];
				
				tileFrames = cache[88];
				break;
					
			case 1:
				loadFrames(5);
				loadFrames(6);
				loadFrames(89);
				
				farLayer = cache[5][0];
				nearLayer = cache[6][0];
				tileFrames = cache[89];
				
				break;
				
						
			case 2:
				loadFrames(7);
				loadFrames(90);

				loadFrames(58);

				
				farLayer = null;
				nearLayer = cache[7][0];
				tileFrames = cache[90];
				// This stage replaces the table's sky colour with its own.
				skyColor = 9257;

				break;

			
			case 3:
				loadFrames(58);
				loadGroup(uiIds);

				loadFrames(8);
				loadFrames(91);

				farLayer = null;
				nearLayer = cache[8][0];
				tileFrames = cache[91];
				break;
			default:
				
		}
		
		spriteHeight = (heroSprite == null ? 0 : heroSprite.height);
		// Without a far layer the whole screen height is used, otherwise it is reduced by the
		// stage offset.
		viewHeight = (farLayer == null ? GameCanvas.screenHeight : GameCanvas.screenHeight - LevelData.stageOffsets[GameScreen.stage]);
	}
	
	
	
	public static void initAudio()
	{
		try
		{
			
			Manager.createPlayer((InputStream)null, "audio/midi");
		} catch (Exception e)
		{
		}
		
	}
	

	public static void initMusicPlayers()
	{
		
		try
		{
			if(!Sprite.soundEnabled)
			{
				// Progress still advances by 6 with sound off, so the loading total matches either
				// way.
				Control.loadProgress += 6;
				return;
			}
			Sprite.players = new javax.microedition.media.Player[6];
			for(int i = 0; i < 6; i++)
			{
				Control.loadProgress++;
			}

			
		} catch (Exception e)
		{
		}	
	}
	
	public static void resumeMusic()
	{
		if (musicPlaying)
		{
			return;
		}
		playMusic(currentTrack);
	}
	
	public static void playMusic(int track)
	{
		
		if (!soundEnabled || musicDisabled)
		{
			// Records the track even while sound is off, so resumeMusic later plays the right one.
			currentTrack = track;
			return;
		}
		// Asking for the track already playing does not restart it.
		if (currentTrack == track && musicPlaying)
		{
			return;
		}
		currentTrack = track;
		if (currentTrack == -1)
		{
			return;
		}
		try
		{
			// The previous player is released before a new one is built, so at most one track
			// plays.
			stopMusic();
			// The resource name is built from the track number, so track 3 reads "/t3.mid".
			currentPlayer = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/t").append(track).append(".mid").toString()), "audio/midi");
			currentPlayer.realize();
			currentPlayer.prefetch();
			// A loop count of -1 repeats the track until it is stopped.
			currentPlayer.setLoopCount(-1);
			currentPlayer.start();
			musicPlaying = true;
		} catch (Throwable t)
		{
		}
	}
	
	public static void stopMusic()
	{
		// Cleared even when sound is off, so resumeMusic always sees the music as stopped.
		musicPlaying = false;
		if (!Sprite.soundEnabled)
		{
			return;
		}
		try
		{
			if(Sprite.currentPlayer != null)
			{
				Sprite.currentPlayer.stop();
				Sprite.currentPlayer.deallocate();
				Sprite.currentPlayer.close();
				Sprite.currentPlayer = null;
			}
			
		} catch (Exception e)
		{
		}
	}
	
	public static final void initStrings()
	{
		// Fills the placeholders of text 134 from the innermost call outward: %F first, then %M,
		// %J, %B, %L, %D, %Q and finally %W.
		localizedText = ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(ListNode.replaceText(
			ListNode.getText(134), "%F", ListNode.getText(233)), "%M", ListNode.getText(234)), "%J", ListNode.getText(235)), 
				"%B", ListNode.getText(238)), "%L", ListNode.getText(239)), "%D", ListNode.getText(240)), "%Q", ListNode.getText(236)), 
					"%W", ListNode.getText(237));
	}
	
	
	
	public static void drawOutlinedText(Graphics g, String str, int x, int y)
	{
		g.setColor(0x1079408D);
		// Four diagonal copies one pixel off form the outline, then the text is drawn over them at
		// x,y.
		g.drawString(str, x - 1, y + 1, 0x11);
		g.drawString(str, x - 1, y - 1, 0x11);
		g.drawString(str, x + 1, y - 1, 0x11);
		g.drawString(str, x + 1, y + 1, 0x11);
		g.setColor(0xFFFFFFFF);
		g.drawString(str, x, y, 0x11);
	}
	
}
