/**
 * Trigger zone in map pixels; kind is the facing the hero needs (0-3, 4 any), scriptId its type-1 script.
 */
public class MapMarker {
	int x;
	int y;
	int kind;
	int scriptId;
	int width;
	int height;
}
