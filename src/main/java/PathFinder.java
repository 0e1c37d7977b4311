/*
 * Finds routes over the tile grid with A* search. One PathNode per tile is built in the
 * constructor and reused by every findPath call, which resets the open and closed lists and the
 * start node but leaves other nodes' old costs to be overwritten as they are reached. Moves go
 * only to the four orthogonal neighbours at cost 16 each, while the heuristic is the Manhattan
 * distance in tiles. The result is a list of tile coordinates from the goal back toward the start,
 * or null when the input is rejected, no route exists, an exception occurs or GameCanvas.running
 * turns false.
 */
import java.util.Vector;

public class PathFinder {
    /**
     * Indexed [column][row], matching the tile map's columns and rows.
     */
    PathFinder.PathNode[][] nodes;
    GameScreen2 game;
    Target owner;
    /**
     * Kept as fields and cleared at the start of each findPath, so one PathFinder runs one search
     * at a time.
     */
    Vector openList = new Vector();
    Vector closedList = new Vector();

    public PathFinder(GameScreen2 gameScreen, Target owner) {
        this.game = gameScreen;
        this.owner = owner;
        // One node per tile is built up front.
        this.nodes = new PathFinder.PathNode[this.game.tileMap.columns][this.game.tileMap.rows];

        for (int column = 0; column < this.game.tileMap.columns; column += 1) {
            for (int row = 0; row < this.game.tileMap.rows; row += 1) {
                this.nodes[column][row] = this.new PathNode(column, row);
            }
        }

    }

    public int[][] findPath(int x1, int y1, int x2, int y2) {
        // Only negative coordinates are rejected; coordinates must also lie inside the map, since
        // the start node is indexed outside the try block.
        if (x1 >= 0 && ((y1 < 0 ? 1 : 0) | (x2 < 0 ? 1 : 0)) == 0 && y2 >= 0) {
            this.openList.removeAllElements();
            this.closedList.removeAllElements();
            PathFinder.PathNode start = this.nodes[x1][y1];
            start.gCost = 0;
            // The heuristic counts tiles, e.g. from (2,3) to (5,7) it is 3+4=7, while each step
            // costs 16.
            start.hCost = Math.abs(start.x - x2) + Math.abs(start.y - y2);
            start.fCost = start.gCost + start.hCost;
            // A start node that is its own parent marks the end of the backtrack.
            start.parent = start;
            this.openList.addElement(start);
            int[][] path = (int[][]) null;
            // Offsets as {dx, dy}: up, left, right, down.
            int[][] directions = new int[][]{{0, -1}, {-1, 0}, {1, 0}, {0, 1}};

            do {
                try {
                    // Takes the open node with the lowest fCost; on a tie the earliest added wins
                    // because the comparison is strict.
                    PathFinder.PathNode current = this.findLowestCost(this.openList);
                    this.openList.removeElement(current);
                    this.closedList.addElement(current);

                    for (int dir = 0; dir < directions.length; ++dir) {
                        // Neighbours on the outer border are never entered. With 20 rows, y must
                        // lie between 1 and 18.
                        if (current.y + directions[dir][1] >= 1 && current.y + directions[dir][1] <= this.game.tileMap.rows - 2 && current.x + directions[dir][0] >= 1 && current.x + directions[dir][0] <= this.game.tileMap.columns - 2) {
                            PathFinder.PathNode neighbor = this.nodes[current.x + directions[dir][0]][current.y + directions[dir][1]];
                            // A neighbour is expanded only when isBlockedTile returns 0 and it has
                            // not already been closed.
                            if (!this.closedList.contains(neighbor) && this.game.isBlockedTile(neighbor.x, neighbor.y) == 0) {
                                int cost = current.gCost;
                                if (directions[dir][0] == 0 || directions[dir][1] == 0) {
                                    cost += 16;
                                }

                                if (directions[dir][0] != 0 && directions[dir][1] != 0) {
                                    cost += 32;
                                }

                                // A newly seen node takes this parent and cost; a node already
                                // open is re-parented only when this route is cheaper.
                                if (!this.openList.contains(neighbor)) {
                                    this.openList.addElement(neighbor);
                                    neighbor.parent = current;
                                    neighbor.gCost = cost;
                                    neighbor.hCost = Math.abs(neighbor.x - x2) + Math.abs(neighbor.y - y2);
                                    neighbor.fCost = neighbor.gCost + neighbor.hCost;
                                } else if (cost < neighbor.gCost) {
                                    neighbor.parent = current;
                                    neighbor.gCost = cost;
                                    neighbor.hCost = Math.abs(neighbor.x - x2) + Math.abs(neighbor.y - y2);
                                    neighbor.fCost = neighbor.gCost + neighbor.hCost;
                                }
                            }
                        }
                    }

                    // The goal is checked when it is taken from the open list, not when it is
                    // first added, so the route found is the cheapest explored.
                    if (current.x == x2 && current.y == y2) {
                        Vector pathX = new Vector();
                        Vector pathY = new Vector();

                        // Walk back from the goal to the start, collecting the tiles in reverse order
                        while (GameCanvas.running && (current.x != x1 || current.y != y1) && current.parent != current) {
                            pathX.addElement(new Integer(current.x));
                            pathY.addElement(new Integer(current.y));
                            current = current.parent;
                        }

                        // Rows run goal first and exclude the start tile, e.g. from (1,1) to (1,3)
                        // the result is [[1,3],[1,2]].
                        path = new int[pathX.size()][2];

                        for (int index = 0; index < pathX.size(); ++index) {
                            path[index][0] = (Integer) pathX.elementAt(index);
                            path[index][1] = (Integer) pathY.elementAt(index);
                        }

                        return path;
                    }

                    // An empty open list means every reachable tile was tried; path is still null
                    // here.
                    if (this.openList.isEmpty()) {
                        return path;
                    }
                } catch (Exception e) {
                    // Any exception ends the search and returns path as it stands.
                    e.printStackTrace();
                    return path;
                }
            } while (GameCanvas.running);

            // Reached only when GameCanvas.running turns false mid-search.
            return path;
        } else {
            return null;
        }
    }

    /**
     * Linear scan for the lowest fCost; returns null for an empty list.
     */
    public PathFinder.PathNode findLowestCost(Vector list) {
        int lowest = Integer.MAX_VALUE;
        PathFinder.PathNode best = null;

        for (int i = 0; i < list.size(); ++i) {
            int cost;
            if (lowest > (cost = ((PathFinder.PathNode) list.elementAt(i)).fCost)) {
                best = (PathFinder.PathNode) list.elementAt(i);
                lowest = cost;
            }
        }

        return best;
    }

    /**
     * Runs the same scan as findLowestCost but returns nothing.
     */
    public void scanLowestCost(Vector list) {
        int lowest = Integer.MAX_VALUE;
        PathFinder.PathNode best = null;

        for (int i = 0; i < list.size(); ++i) {
            int cost;
            if (lowest > (cost = ((PathFinder.PathNode) list.elementAt(i)).fCost)) {
                best = (PathFinder.PathNode) list.elementAt(i);
                lowest = cost;
            }
        }

        best = null;
    }

    /**
     * Inner (non-static) node tied to its PathFinder; fCost is always set as gCost plus hCost.
     */
    class PathNode {
        public int x;
        public int y;
        public PathFinder.PathNode parent;
        public int gCost = 0;
        public int hCost = 0;
        public int fCost = 0;

        public PathNode(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
