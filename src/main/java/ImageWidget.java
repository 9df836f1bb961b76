/*
 * Base for widgets that draw a resource image inside a one-pixel margin, optionally over a
 * rectangle filled with the widget's colour.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends Widget {
    protected Image image;
    private boolean filled;
     
    public ImageWidget() {
        image = null;
        filled = false;
    }
    
    public void release() {
        image = null;
        System.gc();
    }
    
    public final void loadImage(String strImage, int width, int height, int left, int top, int color)  {
        // Bounds grow by two and move up and left by one; a 32x32 image at (10, 10) gives 34x34
        // bounds at (9, 9) and is drawn at (10, 10).
        super.setBounds(width + 2, height + 2, left - 1, top - 1, color);
        if (this.color < 0) {
            filled = false;
        }
        try  {
        	// A missing or undecodable resource leaves image null instead of throwing.
        	image = Image.createImage(strImage);
        }
        catch(Exception e) {
        	image = null;
        }
    }
        
    /**
     * Any call replaces a negative colour with 0, so the fill has a valid colour.
     */
    protected final void setFilled(boolean beFilled) {
        filled = beFilled;
        if (color < 0) {
            color = 0;
        }
    }

    protected final void paintBackground(Graphics g)
    {
        if (filled) {                
            g.setClip(left, top, width, height);
            
            g.setColor(color);                
            g.fillRect(left, top, width, height);
        }
    }
    
    public void paint(Graphics g)  {
        paintBackground(g);
        
        g.setClip(left, top, width, height);
        g.drawImage(image, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
    }
}
