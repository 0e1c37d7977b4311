/**
 * Rectangle of position and size; getSize returns a new two-element array holding width, then
 * height.
 */
public class Region {
    int x;
    int y;
    int width;
    int height;

    public int[] getSize() {
        int[] size = new int[]{this.width, this.height};
        return size;
    }

    public Region() {
    }

    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
