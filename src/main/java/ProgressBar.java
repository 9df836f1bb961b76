/*
 * A horizontal bar widget. setup stores geometry and colours, setPercent clamps to 0..100 and
 * precomputes the fill width, and paint draws a frame and then the fill.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
    public boolean outlined;
    public int percent;
    public int fillColor;
    public int borderColor;
    
    private int fillWidth;
    
    public ProgressBar() {
        super();
        outlined = false;
                        
    }
    
    public final void setup(int width, int height, int left, int top, int fillColor, int background, int borderColor) {
        super.setBounds(width, height, left, top, background);
        
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        
                        
        // Starts at 1 percent, deriving fillWidth from the width just set.
        setPercent(1);
    }
        
    /**
     * fillWidth is only recomputed here, so a later width change needs another call.
     */
    public final void setPercent(int percent)  {
        if (percent < 0)
        {
            percent = 0;
        } else if (percent > 100)
        {
            percent = 100;
        }
                    
        this.percent = percent;
        
        // The inner width excludes one border pixel per side. Width 102 at 50 percent gives 100 *
        // ((50 << 16) / 100) >> 16 = 100 * 32768 >> 16 = 50.
        fillWidth = width - 2;
        // 16.16 fixed-point scaling of the inner width by the percentage
        fillWidth = fillWidth * ((this.percent << 16) / 100) >> 16;
    }
    
    public final void paint(Graphics g)  {
        g.setClip(left, top, width, height);
        
        // Paints the whole box in the border colour and then the interior in the background
        // colour, leaving a one-pixel border.
        if (!outlined) {
            g.setColor(borderColor);
            g.fillRect(left, top, width, height);
            
            
                                
            g.setColor(color);
            g.fillRect(left + 1, top + 1, width - 2, height - 2);
        } else {
            // Draws only the four one-pixel edges and leaves the interior as it was.
            g.setColor(borderColor);
            
            g.fillRect(left, top, width, 1);
            g.fillRect(left, top + (height - 1), width, 1);
            g.fillRect(left, top, 1, height);
            g.fillRect(left + (width - 1), top, 1, height);
            
        }
        
        g.setColor(fillColor);
        g.fillRect(left + 1, top + 1, fillWidth, height - 2);
        
        
    }
}
