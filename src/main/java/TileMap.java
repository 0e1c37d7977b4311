/*
 * Loads a binary map resource into tile sets, tile records and per-layer grids of tile ids, then
 * draws cells by finding each id's record and tile set and loading the set's image on first use.
 * Static tables read by parseMapValues from a text resource give per-tile attribute values;
 * getTileAttribute reaches them by matching a tile set's path against map names. tileWidth and
 * tileHeight are static and rewritten by every loadMap, so all TileMap instances share the last
 * loaded size. The grid drawTile paints every layer except the last, which drawTopLayer paints
 * separately.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public int mapWidth;
    public int mapHeight;
    /**
     * Static and overwritten by each loadMap.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Parallel arrays filled by parseMapValues and left null until it runs.
     */
    static String[] mapNames = null;
    static int[][] mapDetails = null;
    public int columns;
    public int rows;
    public TileSet[] tileSets;
    public ItemRecord[] tiles;
    public Tile[][] tileGrid;
    /**
     * Indexed [layer][column][row]; loadMap fills values 0 to 255, and 0 means no tile.
     */
    public short[][][] layers;

    /**
     * Negative ids give 1; id 0, no parsed table or no matching map name give 0. Any other id must
     * exist in tiles and its tile set must be found.
     */
    int getTileAttribute(int tileId) {
        if (tileId < 0) {
            return 1;
        } else if (tileId == 0) {
            return 0;
        } else if (mapNames == null) {
            return 0;
        } else {
            int attribute = 0;
            ItemRecord tile = this.findTile(tileId);
            TileSet tileSet = this.findTileSet(tile.tileSetId);
            int mapIndex = -1;

            for (int i = 0; i < mapNames.length; ++i) {
                // Matches when either string contains the other; the first match wins.
                if (tileSet.path.indexOf(mapNames[i]) != -1 || mapNames[i].indexOf(tileSet.path) != -1) {
                    mapIndex = i;
                    break;
                }
            }

            if (mapIndex == -1) {
                return 0;
            } else {
                int[] details = mapDetails[mapIndex];
                // The image is needed for its width, which fixes how many tiles make up one row of
                // the sheet.
                if (tileSet.image == null) {
                    tileSet.image = Collision.loadTileImage(tileSet.image, tileSet.path);
                }

                int imageWidth = tileSet.image.getWidth();
                int imageHeight = tileSet.image.getHeight();
                int tilesPerRow = imageWidth / tileWidth;
                int heightRatio = imageHeight / this.mapHeight;
                // The tile's pixel origin in the sheet is stored in srcX and srcY, so column and
                // row are pixel offsets divided by the tile size.
                int column = tile.srcX / tileWidth;
                int row = tile.srcY / tileHeight;
                // With a sheet 128 pixels wide (8 tiles per row), srcX 48 and srcY 32 give column
                // 3, row 2 and index 19.
                attribute = details[row * tilesPerRow + column];
                return attribute;
            }
        }
    }

    static void parseMapValues(GameCanvas gameCanvas) {
        String text = gameCanvas.readText("/option/mapValue.txt");
        if (text != null && !text.equals("")) {
            String token = null;
            String value = null;
            int tileCount = 0;
            int lineEnd = 0;

            // The inner indexOf finds the tag and the outer one finds the "=" after it.
            int pos = text.indexOf("=", text.indexOf("@count", lineEnd));
            lineEnd = text.indexOf("\r\n", pos);
            token = text.substring(pos + 1, lineEnd);
            int mapCount = Integer.parseInt(token);
            mapNames = new String[mapCount];
            mapDetails = new int[mapCount][];

            int start;
            int end;
            int tileIndex;
            int colon;
            int mapIndex;
            for (mapIndex = 0; mapIndex < mapCount; ++mapIndex) {
                pos = text.indexOf("=", text.indexOf("@mapName=", lineEnd));
                value = text.substring(pos + 1, text.indexOf("\r\n", pos));
                mapNames[mapIndex] = value;
                pos = text.indexOf("=", text.indexOf("@mapTileCount=", pos));
                value = text.substring(pos + 1, text.indexOf("\r\n", pos));
                tileCount = Integer.parseInt(value);
                mapDetails[mapIndex] = new int[tileCount];
                pos = text.indexOf("=", text.indexOf("@detail=", pos));
                lineEnd = text.indexOf("\r\n", pos);
                value = text.substring(pos + 1, lineEnd);
                start = 0;
                end = 0;

                // Each entry has the form "index:attribute", separated by commas
                for (tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
                    end = value.indexOf(",", start);
                    // The last entry has no trailing comma, so it runs to the end of the line.
                    if (end == -1) {
                        end = value.length();
                    }

                    token = value.substring(start, end);
                    start = end + 1;
                    colon = token.indexOf(":", 0);
                    // Only the part after the colon is kept, and entries fill slots by their
                    // position, so "0:1,1:0" gives [1, 0].
                    mapDetails[mapIndex][tileIndex] = Integer.parseInt(token.substring(colon + 1, token.length()));
                }
            }

        }
    }

    /**
     * Drops only the images; tile sets stay, so the next draw reloads them lazily.
     */
    void clearTileImages() {
        if (this.tileSets != null) {
            for (int i = 0; i < this.tileSets.length; ++i) {
                this.tileSets[i].image = null;
            }
        }

    }

    /**
     * Drops all map data; drawing afterwards needs a fresh load.
     */
    void releaseTiles() {
        if (this.tileSets != null) {
            for (int i = 0; i < this.tileSets.length; ++i) {
                this.tileSets[i].image = null;
            }

            this.tileSets = null;
        }

        this.tiles = null;
        this.tileGrid = (Tile[][]) null;
        this.layers = (short[][][]) null;
    }

    /**
     * Linear search by id; returns null when no set matches.
     */
    TileSet findTileSet(int id) {
        for (int i = 0; i < this.tileSets.length; ++i) {
            if (this.tileSets[i].id == id) {
                return this.tileSets[i];
            }
        }

        return null;
    }

    ItemRecord findTile(int tileId) {
        if (this.tiles != null) {
            for (int i = 0; i < this.tiles.length; ++i) {
                if (this.tiles[i].tileId == tileId) {
                    return this.tiles[i];
                }
            }
        }

        return null;
    }

    /**
     * Paints every layer but the last at one cell. An empty base layer is first filled black, with
     * the previous colour restored afterwards.
     */
    public void drawTile(Graphics g, int x, int y, int column, int row) {
        for (int layer = 0; layer < this.layers.length - 1; ++layer) {
            if ((layer == 0) && (this.layers[layer][column][row] == 0)) {
                int color = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(x, y, tileWidth, tileHeight);
                g.setColor(color);
            }

            drawTile(g, x, y, this.layers[layer][column][row]);
        }

    }

    /**
     * Paints only the last layer, which the grid drawTile skips.
     */
    public void drawTopLayer(Graphics g, int x, int y, int column, int row) {
        drawTile(g, x, y, this.layers[this.layers.length - 1][column][row]);
    }

    /**
     * Ids of 0 or below draw nothing. The animation frame comes from the tile's frame count and
     * delay, and nothing is drawn if the image stays null.
     */
    public void drawTile(Graphics g, int x, int y, int tileId) {
        if (tileId > 0) {
            ItemRecord tile = this.findTile(tileId);
            TileSet tileSet = this.findTileSet(tile.tileSetId);
            byte frame = Collision.getTileFrame(tile.frameCount, tile.frameDelay);
            if (tileSet.image == null) {
                tileSet.image = Collision.loadTileImage(tileSet.image, tileSet.path);
            }

            if (tileSet.image != null) {
                Collision.drawTileImage(g, tileSet.image, tile.srcX, tile.srcY, tile.width, tile.height, frame, x, y, 0);
            }
        }

    }

    public TileMap(String path) {
        this.loadMap(path);
    }

    /**
     * Leaves every field unset until load is called.
     */
    public TileMap() {
    }

    public void load(String path) {
        this.loadMap(path);
    }

    /**
     * Reads, in order: ints for map width, map height, tile width, tile height and tile-set count;
     * each set as a byte id and a UTF path; an int tile count; each tile as short id, byte set id,
     * shorts srcX, srcY, width and height, and bytes frameCount and frameDelay; an int layer
     * count; then one byte per cell, column by column.
     */
    private boolean loadMap(String path) {
        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            this.mapWidth = stream.readInt();
            this.mapHeight = stream.readInt();
            tileWidth = stream.readInt();
            tileHeight = stream.readInt();
            // Integer division, e.g. 480/16 gives 30 columns.
            this.columns = this.mapWidth / tileWidth;
            this.rows = this.mapHeight / tileHeight;
            int tileSetCount = stream.readInt();
            this.tileSets = new TileSet[tileSetCount];

            for (int i = 0; i < tileSetCount; ++i) {
                byte id = stream.readByte();
                String imagePath = stream.readUTF();
                TileSet tileSet = new TileSet();
                tileSet.id = (short) id;
                tileSet.path = imagePath;
                this.tileSets[i] = tileSet;
                tileSet = null;
            }

            this.tiles = new ItemRecord[stream.readInt()];

            int height;
            for (int i = 0; i < this.tiles.length; ++i) {
                short tileId = stream.readShort();
                byte tileSetId = stream.readByte();
                short srcX = stream.readShort();
                short srcY = stream.readShort();
                short width = stream.readShort();
                height = stream.readShort();
                short frameCount = stream.readByte();
                byte frameDelay = stream.readByte();
                ItemRecord tile = new ItemRecord();
                tile.tileId = tileId;
                tile.tileSetId = tileSetId;
                tile.srcX = srcX;
                tile.srcY = srcY;
                tile.width = width;
                tile.height = (byte) height;
                tile.frameCount = frameCount;
                tile.frameDelay = frameDelay;
                this.tiles[i] = tile;
                tile = null;
            }

            int layerCount = stream.readInt();
            this.layers = new short[layerCount][this.columns][this.rows];

            for (int layer = 0; layer < layerCount; ++layer) {
                for (int column = 0; column < this.columns; ++column) {
                    for (int row = 0; row < this.rows; ++row) {
                        // Masking with 255 reads each byte as unsigned, 0 to 255.
                        this.layers[layer][column][row] = (short) (stream.readByte() & 255);
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            // Read errors are printed and not rethrown; fields read before the error keep their
            // values, and true is returned either way.
            System.out.println(e.toString());
        }

        System.gc();
        return true;
    }
}
