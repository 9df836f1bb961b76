/*
 * Shows one cell of a horizontal strip of equal cells: the clip is one cell inside the border, and
 * the strip shifts left by column cell widths.
 */
import javax.microedition.lcdui.Graphics;

public final class ClippedSprite extends ImageWidget  {
    public int column;

    public ClippedSprite()  {
        column = 0;
    }

    public final void loadWithOffset(String strImage, int width, int height, int left, int top, int color, int column) {
        super.loadImage(strImage, width, height, 0, 0, 0);
        this.column = column;
    }

    public final void paint(Graphics g)  {
    	paintBackground(g);
        g.setClip(left + 1, top + 1, width - 2, height - 1);
        g.drawImage(image, (left + 1) - (column * (width - 2)), top + 1, Graphics.TOP | Graphics.LEFT);
    }
}
