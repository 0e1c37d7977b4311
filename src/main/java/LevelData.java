/**
 * Plain data holder with public fields only.
 */
public class LevelData {
    public int width;
    public int height;
    public String name;
    public boolean flag;
    public String label;
    public int[] values;
    public int id;
    public int count;
    public int stride;
    public int kind;
}
