/*
 * Holds one fetched ad: the URL to open on a click and its decoded image.
 */
import javax.microedition.lcdui.Image;

public class AdInfo {
	public Image image;
	public String clickUrl;
	
	public AdInfo(String url, Image iconImage) {
		clickUrl = url;
		image = iconImage;
	}
}
