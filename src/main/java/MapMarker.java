/**
 * Rectangle record; nothing keeps width and height consistent with the edges.
 */
public class MapMarker {
	int left;
	int top;
	int right;
	int bottom;
	int width;
	int height;
}
