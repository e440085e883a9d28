/*
 * Sprite holds animation frames, either sliced from one sheet image or loaded one file per frame,
 * and moves them forward in fixed 50-unit ticks from update(), which draw() then renders. The mode
 * field picks the behaviour. Modes 2 and 4 draw five fixed-point particles, mode 3 draws a short
 * line that moves by its velocity, and any other mode steps through frameOrder with an optional
 * repeat count. create() either copies an existing sprite or builds an empty particle sprite, then
 * sets mode, timing and velocity on it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite{
    public TintedImage[] frames; // frames chopped from the sprite sheet image
    /**
     * Maps each animation step to a frame index; draw() reads entries as unsigned with & 0xFF.
     */
    private byte[] frameOrder;
    public int frameIndex;
    public int posX;
    public int posY;
    public boolean paused = false;
    public byte mode = (byte)0x0;
    public int repeatCount;
    public int duration;
    public long elapsed = 0;
    public int velocityX;
    public int velocityY;
    public boolean running = true;
    public int[][] particlePos;
    public short[][] particleVel;
    public int color = 0xFFE000;
    public byte[] particleSizes;
    public boolean[] particleAlive;
    public boolean clipToSide;

    
    public Sprite(String name) throws Exception {
		loadFrames(name, 0);
    }
    public Sprite(String name, byte palette) throws Exception {
		loadFrames(name, palette);
    }
    
    private void loadFrames(String name, int palette) throws Exception {
    	InputStream header = MainCanvas.openStream(name+".s");
		// The .s header holds three bytes: frame count, frame width, frame height.
		byte frameCount = (byte)header.read();
		byte w = (byte)header.read();
		byte h = (byte)header.read();
		frames = new TintedImage[frameCount];
		try{
			TintedImage f = TintedImage.create(MainCanvas.readBytes(name+".png"), palette);
			int columns = (f.width/w);
			int rows = (f.height/h);
			int k = 0;
			// Slices the sheet row by row, so frame k sits at column k % columns, row k / columns.
			for (int i = 0; i<rows; i++){
				for (int j = 0; j<columns; j++){
					frames[k] = new TintedImage(f,j,i,w,h);
					k++;
				}
			}
		} catch (Exception ef){
		    // fall back to one image file per frame
			byte[] b;
			String path;
			for (int i = 0; i < frameCount; i++) {
				path = name +"_"+i+".png";
				// A palette of -1 uses the name-based TintedImage constructor; any other value
				// tints the decoded bytes.
				if (palette != -1) {
					b = MainCanvas.readBytes(path);
					frames[i] = TintedImage.create(b, palette);
				}
				else {
					frames[i] = new TintedImage(name +"_"+i);
				}
			}
		} finally {
			header.close();
		}
		// Identity order, so step i shows frame i until setFrameOrder replaces it.
		frameOrder = new byte[frameCount];
		for (byte i = 0; i<frameCount;i++){
		    frameOrder[i] = i;    
		}
    }
    
    public Sprite(TintedImage sourceImage, int w, int h){
		int columns = (sourceImage.width/w);
		int rows = (sourceImage.height/h);
		int k = 0;
		// A 64x32 sheet cut into 16x16 frames gives 4 columns and 2 rows, so 8 frames.
		frames = new TintedImage[columns*rows];
		for (int i = 0; i<rows; i++){
				for (int j = 0; j<columns; j++){
					frames[k] = new TintedImage(sourceImage,j,i,w,h);
					k++;
				}
			}
		frameOrder = new byte[columns*rows];
		for (int i = 0; i<frameOrder.length;i++){
			frameOrder[i] = (byte)i;    
		}
    }
    
    /**
     * Shares the frames and frameOrder arrays with the other sprite; mode, timing and velocity
     * keep their defaults until create() sets them.
     */
    public Sprite(Sprite otherSprite){
	frames = otherSprite.frames;
	frameOrder = otherSprite.frameOrder;
	frameIndex =otherSprite.frameIndex;
	posX = otherSprite.posX;
	posY = otherSprite.posY;
    }
    public Sprite(int a, int b){
	
    }
    
    public int getWidth(){
		// Takes the size from the first frame only.
		if (frames!=null) return frames[0].width;
		return 0;
    }
    
    public int getHeight(){
		if (frames!=null) return frames[0].height;
		return 0;
    }
    
    public void setFrameIndex(int frame){
		// Indices at or past the length of frameOrder are ignored.
		if (frame<frameOrder.length)
		frameIndex = frame;
    }
    
    public void setPosition(int x, int y){
		posX = x;
		posY = y;
    }
    
    public void nextFrame(){
		frameIndex++;
		if (frameIndex >= frameOrder.length)
			frameIndex = 0;
    }
    
    public void setFrameOrder(byte[] frameOrder){
		// Resetting the index stops it from pointing past the end of a shorter order array.
		this.frameOrder = frameOrder;
		this.frameIndex = 0;
    }
    
    public void draw(Graphics g, int plusX, int plusY){
		// Particle coordinates carry 10 fractional bits, so >>10 turns them into pixels before the
		// sprite and caller offsets are added.
		if (mode == 2|| mode == 4){
		    g.setColor(color);
		   for (int i = 0; i<5;i++){
			if (particleAlive[i])
			    g.fillRect((particlePos[i][0]>>10) + plusX + posX, (particlePos[i][1]>>10) + plusY + posY,particleSizes[i],particleSizes[i]);
		   }
		}
		else if (mode == 3) {
		    g.setColor(0x000000);
		    // Mode 3 draws a 4-pixel dash that leans by horizontal direction and ignores plusX and
		    // plusY.
		    if(velocityX>0)
			g.drawLine(posX,posY,posX+4,posY-2);
		    else
			g.drawLine(posX-4,posY-2,posX,posY);
		}
		else {
		    plusX += posX;
		    plusY += posY;
		
			frames[frameOrder[frameIndex] & 0xFF].draw(g,plusX,plusY);
		}
    }
    
    /**
     * Indexes frames directly, bypassing frameOrder.
     */
    public void drawFrame(Graphics g, int index, int plusX,int plusY){
		plusX += posX;
		plusY += posY;
		frames[index].draw(g,plusX,plusY);
    }
    
    public static Sprite create(Sprite sprite, int vx, int vy, int repeat, int duration, byte mode) {
		Sprite s = null;
		if (sprite != null){
			s = new Sprite(sprite);
		}
		else {
			s = new Sprite(16,16);
			if (mode == 2 || mode == 4){
				if (mode == 4) s.color = 0xEEEEFF;
				s.particlePos = new int[5][2];
				s.particleVel = new short[5][2];
				s.particleSizes = new byte[5];
				s.particleAlive = new boolean[5];
				// Gives velocities of -4096..4095 and -2048..2047, that is up to about 4 pixels
				// across and 2 pixels vertically per tick.
				int maxVX = 8192;
				int maxVY = 4096;
				for (int i = 0 ; i<5; i++){
					s.particleAlive[i] = true;
					if (mode == 4){
						s.particleVel[i][0] =  (short)((MainCanvas.random()%4) << 10);
						s.particleVel[i][1] =  (short)((MainCanvas.random()%4) << 10);
					}
					else {
						s.particleVel[i][0] =  (short)((Math.abs(MainCanvas.random())%maxVX)-4096);
						s.particleVel[i][1] =  (short)((Math.abs(MainCanvas.random())%maxVY)-2048);
					}
					// Particle sizes are 1 or 2 pixels.
					s.particleSizes[i] = (byte)((Math.abs(MainCanvas.random())%2)+1);
				}
			}
		}
		if (s != null){
			s.mode = mode;
			s.repeatCount = repeat;
			s.duration = duration;
			s.velocityX = vx;
			s.velocityY = vy;
		}
		return s;
    }
    
    public void update(){
		if (!running) return;
		// Each call counts as 50 time units, in the same units as duration.
		elapsed += 50;
		switch (mode){
			case 2:
			case 4:
				updateParticles(); 
				break;
			case 3:
				setPosition(posX+velocityX, posY+velocityY);
				break;
	    
			default:
				setPosition(posX+velocityX,posY+velocityY);
				// With a duration of 100, the frame advances on every second update.
				if (elapsed >= duration){
					nextFrame();
					// With a repeat of 2, the first wrap to frame 0 leaves 1 and the second leaves
					// 0, which stops the sprite.
					if (mode == 0 && frameIndex == 0  && repeatCount > 0 ){
						repeatCount--;
						if (repeatCount <= 0) running = false;
					}
					elapsed = 0;
				}
			break;
		}
    }
    public void updateParticles(){
		int i;
		if (mode != 4)
			color -= 0x040400;
		for (i = 0; i < 5; i++){
			if (particleAlive[i]){
				if (mode == 4){
					particlePos[i][0] += particleVel[i][0];
					particlePos[i][1] += particleVel[i][1];
				
					// Mode 4 drag moves each velocity component 0x100, a quarter pixel, toward
					// zero per tick.
					if (particleVel[i][0] < 0) particleVel[i][0] += 0x100;
					else if (particleVel[i][0] > 0) particleVel[i][0] -= 0x100;
					if (particleVel[i][1] < 0) particleVel[i][1] += 0x100;
					else if (particleVel[i][1] > 0) particleVel[i][1] -= 0x100;
				}
				else{
					particlePos[i][0] += particleVel[i][0];
					particlePos[i][1] += particleVel[i][1];
					// Mode 2 gravity adds a quarter pixel of downward speed per tick.
					particleVel[i][1] += 0x100;
				}
			}
		}
		// Here elapsed is never reset, so the effect ends once total time reaches duration.
		if (elapsed >= duration)
			running = false;
    }
    
}
