import javax.microedition.lcdui.Image;

/**
 * One tile sheet of a map: its id in the map file, its image path and the image, loaded on first
 * use.
 */
public class TileSet {
	short id;
	String path;
	/**
	 * Null until the sheet is first needed.
	 */
	Image image;
}
