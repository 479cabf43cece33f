/*
 * Checks the path length A* finds on small char maps, given the start and goal as column and row.
 * A path must go around walls, costs 0 when start equals goal, treats boxes as blocking unless the
 * last flag is true, and gives -1 when no path exists.
 */
package dallatix.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class AstarTest {

    static ArrayList<char[]> map(String... rows) {
        ArrayList<char[]> map = new ArrayList<>();
        for (String row : rows) {
            map.add(row.toCharArray());
        }
        return map;
    }

    @Test
    void shortestWalkGoesAroundWalls() {
        ArrayList<char[]> map = map(
            "#######",
            "#  .  #",
            "# ### #",
            "#  #  #",
            "#######");

        // The wall row cuts the direct way, so the path goes up column 1, along row 1 and down
        // column 5: 10 steps.
        assertEquals(10, Astar.lengthOfPathBetweenTilesInMap(map, 2, 3, 4, 3, false));
        assertEquals(0, Astar.lengthOfPathBetweenTilesInMap(map, 2, 3, 2, 3, false));
    }

    @Test
    void boxesAreWalkedAroundOrThrough() {
        ArrayList<char[]> map = map(
            "#####",
            "#   #",
            "# $ #",
            "#####");

        // With the flag false the box blocks row 2, so the path goes over row 1: 4 steps.
        assertEquals(4, Astar.lengthOfPathBetweenTilesInMap(map, 1, 2, 3, 2, false));
        // With the flag true the path walks straight through the box: 2 steps.
        assertEquals(2, Astar.lengthOfPathBetweenTilesInMap(map, 1, 2, 3, 2, true));
    }

    @Test
    void walledOffSquareHasNoPath() {
        ArrayList<char[]> map = map(
            "######",
            "#  # #",
            "#  # #",
            "######");

        // Column 3 is solid wall, so even with boxes passable there is no path and the result is
        // -1.
        assertEquals(-1, Astar.lengthOfPathBetweenTilesInMap(map, 1, 1, 4, 1, true));
    }
}
