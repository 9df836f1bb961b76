/*
 * Draws one frame of a sprite sheet whose frame table holds four unsigned bytes per frame: clip
 * width, clip height and the frame's x and y offset in the sheet. paint clips to that size just
 * inside the margin and shifts the sheet by the offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends ImageWidget {    
    public int frame;
    public int frameSize;
    private byte[] frameData;
    
    public AnimatedSprite()  {
        frame = 0;
        frameData = null;		
        frameSize = 4;
    }
    
    public final void release() {
        frameData = null;
        System.gc();
    }
    
    public final void loadFrames(String strImage, String frameFile, int fileSize, int width, int height, int left, int top, int color, int frames) {
        super.loadImage(strImage, width, height, 0, 0, 0);
        System.gc();
        // Load the description for available frames
        frameData = MatchCanvas.readResource(frameFile, fileSize);
        // -1 means no frame is chosen yet, and paint indexes frameData at frame*4, so frame must
        // be set to 0 or more before painting.
        frame = -1;
    }
    
    public final void paint(Graphics g)  {
    	paintBackground(g);
        g.setClip(left + 1, top + 1, frameData[(frame * frameSize)] & 0xFF, frameData[(frame * frameSize) + 1] & 0xFF);
                    
        g.drawImage(image, (left + 1) - (frameData[(frame * frameSize) + 2] & 0xFF), (top + 1) - (frameData[(frame * frameSize) + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
    }
}
