/**
 * Base geometry for widgets: a position, a size and a colour, set together through setBounds or
 * moved with setPosition. release does nothing here; ImageWidget and AnimatedSprite override it to
 * drop their data.
 */
public class Widget {
    protected int width;
    protected int height;
    protected int left;
    protected int top;
    
    protected int color;
    
    public Widget()	{
        this.width = 0;
        this.height = 0;
        this.left = 0;
        this.top = 0;
                        
        this.color = 0;
    }
        
    public final void setBounds(int width, int height, int left, int top, int color)  {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
                        
        this.color = color;
    }
    
    public void release() {
    }
  
    public final void setPosition(int left, int top)  {
        this.left = left;
        this.top = top;
    }
}
