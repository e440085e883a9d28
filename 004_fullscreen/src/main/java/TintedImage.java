/*
 * Wraps an LCDUI Image, either whole or as a fixed-size cell of a shared sheet, and can recolour a
 * palette PNG before decoding. create copies the bytes, recolorPng rewrites the PLTE entries and
 * recomputes that chunk's CRC-32 through crcUpdate so the image still decodes, and draw uses
 * drawRegion for cells and drawImage otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TintedImage {

	public Image image;
	
	private boolean isRegion = false;
	private short regionX;
	private short regionY;
	public short width;
	public short height;
	
	/**
	 * x and y are cell indices in a grid of width by height cells, offset by the source's own
	 * origin; cell (2,1) of 16x16 cells in a whole image starts at (32,16).
	 */
	public TintedImage(TintedImage source, int x, int y, int width, int height){
		image = source.image;
		this.width = (short)width;
		this.height = (short)height;
		regionX = (short)(x * width + (source.regionX));
		regionY = (short)(y * height + (source.regionY));
		isRegion = true;
	}
	
	public TintedImage(String resource) throws Exception {
		byte[] imgBytes = MainCanvas.readBytes(resource + ".png");
		image = Image.createImage(imgBytes, 0, imgBytes.length);
		this.width = (short)image.getWidth();
		this.height = (short)image.getHeight();
		isRegion = false;
	}
	
	public void draw(Graphics g, int x, int y){
		if(isRegion){
			g.drawRegion(image, regionX, regionY, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	private TintedImage() {
	}

	public static TintedImage create(byte[] data, int tintType){
		// Tinting works on a copy, so the caller's array is left unchanged.
		if(tintType != 0){
			byte[] newData = new byte[data.length];
			System.arraycopy(data, 0, newData, 0, data.length);
			recolorPng(newData, tintType);
			data = newData;
		}
		TintedImage timage = new TintedImage();
		Image image = Image.createImage(data, 0, data.length);
		timage.width = (short)image.getWidth();
		timage.height = (short)image.getHeight();
		timage.image = image;
		return timage;
	}

	public static void recolorPng(byte[] data, int tintType){
		try{
			// scan for the PLTE chunk
			int offset = 33;
			for(int i=0;i<data.length - 3;++i){
				if(data[i] == 'P' && data[i+1] == 'L' && data[i+2] == 'T'){
					offset = i - 4;
					break;
				}
			}
			// get length of PLTE data
			int paletteSize = ((data[offset] & 0xff) << 24) 
				| ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8)
				| (data[offset + 3] & 0xff);
			paletteSize &= 0xffffffff;
			offset += 4;
			// The PNG CRC covers the chunk type as well as its data, so the four type bytes go in
			// first.
			int crc = 0xffffffff;
			for(int i=0;i<4;i++) {
				crc = crcUpdate(data[offset + i], crc);
			}
			offset += 4;
			// linear step with step size 3 bytes
			for(int i=offset;i<offset + paletteSize;i+=3){
				int r = data[i] & 0xff;
				int g = data[i + 1] & 0xff;
				int b = data[i + 2] & 0xff;
				
				// Only blue-dominant entries change: type 1 turns (40,80,200) into (200,40,40) and
				// type 2 into (200,200,200); every entry still feeds the CRC.
				if(b > r && b > g){
					if(tintType == 1){
						// swap red and blue
						int tmp = r;
						r = b;
						b = tmp;
						// halve green
						g /= 2;
					} else if(tintType == 2){
						r = b;
						g = b;
					}
					data[i] = (byte)r;
					data[i + 1] = (byte)g;
					data[i + 2] = (byte)b;
				} 
				int crcR = crcUpdate(data[i], crc);
				int crcG = crcUpdate(data[i + 1], crcR);
				crc = crcUpdate(data[i + 2], crcG);
			}
			// write the recalculated PLTE crc
			int calculatedCrc32 = ~crc;
			offset += paletteSize;
			data[offset++] = (byte)(calculatedCrc32 >> 24);
			data[offset++] = (byte)(calculatedCrc32 >> 16);
			data[offset++] = (byte)(calculatedCrc32 >> 8);
			data[offset++] = (byte)(calculatedCrc32);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes one byte of reflected CRC-32 bit by bit; callers start from 0xffffffff and invert
	 * the result.
	 */
	public static int crcUpdate(byte b, int crc){
		int newCrc = crc ^ (b & 0xff);
		for(int j=0;j<8;j++){
			if((newCrc & 1) != 0){
				newCrc = (newCrc >>> 1) ^ 0xedb88320;
			} else {
				newCrc >>>= 1;
			}
		}
		return newCrc;
	}
}
