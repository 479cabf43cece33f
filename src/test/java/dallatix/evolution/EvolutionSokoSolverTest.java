/*
 * Tests the static parts of the genetic Sokoban solver on small char-grid levels. A candidate
 * ("individum") is a char array of pairs, a box index followed by a direction; in these tests 2
 * pushes right, 3 left and 1 down. Helpers turn strings into editable maps and back again, and
 * build a deadlock map by cloning a level and marking it. The tests cover scoring a generation,
 * building the next one with crossover, roulette selection and an elite, replaying candidates with
 * MoveInMap, spotting dead and frozen boxes, moving the keeper by hand and printing traces.
 */
package dallatix.evolution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class EvolutionSokoSolverTest {

    // keeper at (3,3), box at (2,2), goal at (4,2): two pushes right solve it
    static final String[] LEVEL = {
        "#######",
        "#     #",
        "# $ . #",
        "#  @  #",
        "#######"};

    /**
     * Each row is its own char array, so MoveInMap and the move methods can change the level in
     * place.
     */
    static ArrayList<char[]> map(String... rows) {
        ArrayList<char[]> map = new ArrayList<>();
        for (String row : rows) {
            map.add(row.toCharArray());
        }
        return map;
    }

    static String[] rows(ArrayList<char[]> map) {
        return map.stream().map(String::new).toArray(String[]::new);
    }

    /**
     * The level is cloned first so the base map stays unchanged. In the tests, squares left
     * without a 'v' are the ones where a box counts as dead.
     */
    static ArrayList<char[]> deadlockMap(ArrayList<char[]> baseMap) {
        ArrayList<char[]> deadlockMap = EvolutionSokoSolver.cloneMap(baseMap);
        EvolutionSokoSolver.markAllVisitablePositionsOnMap(deadlockMap);
        return deadlockMap;
    }

    @Test
    void generationIsScoredWithSolvingCandidateBest() {
        ArrayList<char[]> baseMap = map(LEVEL);
        ArrayList<char[]> population = new ArrayList<>();
        // Box 0 is pushed right twice. The keeper walks 3 squares to get behind it; pushing adds
        // nothing, so the fitness is 3.
        population.add(new char[]{0, 2, 0, 2});
        for (int i = 1; i < EvolutionSokoSolver.GENERATION_SIZE; i++) {
            // Pushing up costs 1 step and leaves the box at (2,1), 2 + 1 = 3 squares from the
            // goal, on an unmarked square and frozen: 1 + 150 + 5000 + 5000 = 10151.
            population.add(new char[]{0, 0}); // box pushed against the top wall
        }

        int[] fitness = EvolutionSokoSolver.computeFitnessOfGeneration(population, baseMap, deadlockMap(baseMap));

        assertEquals(3, fitness[0]); // three steps, box on goal
        for (int i = 1; i < fitness.length; i++) {
            // one step, distance 3 to the goal, dead square, frozen
            assertEquals(1 + 3 * 50 + 5000 + 5000, fitness[i], "candidate " + i);
        }
        // Scoring must replay candidates without changing the base map.
        assertArrayEquals(LEVEL, rows(baseMap));
    }

    @Test
    void nextGenerationHoldsValidCandidatesAndTheElite() {
        // Two boxes, so box indexes 0 and 1 are both valid, which matches the bound checked in
        // assertValidGeneration.
        ArrayList<char[]> baseMap = map(
            "#######",
            "# $ . #",
            "# $ . #",
            "#  @  #",
            "#######");
        ArrayList<char[]> population = EvolutionSokoSolver.generateBrandNewGeneration(baseMap);
        assertValidGeneration(population);

        // Every other score is 0, so candidate 42 is the only one with fitness.
        int[] fitness = new int[population.size()]; // higher is better, as DallaTix passes it
        fitness[42] = 100;
        // The genes are copied before the call, so the check compares them with their state before
        // the next generation is built.
        char[] best = population.get(42).clone();
        ArrayList<char[]> next = EvolutionSokoSolver.createNextGeneration(population, fitness, baseMap);

        assertValidGeneration(next);
        int elite = EvolutionSokoSolver.CROSSOVER_COUNT;
        // The elite comes right after the crossover children and must be an equal copy, not the
        // same array object.
        assertArrayEquals(best, next.get(elite));
        assertNotSame(population.get(42), next.get(elite));
    }

    @Test
    void boxOnGoalKeepsItsIndexSoEveryFreeBoxIsMoved() {
        // the box on a goal comes first, as MoveInMap counts it, so the free box is box 1
        ArrayList<char[]> baseMap = map(
            "#######",
            "# x   #",
            "# $ . #",
            "#  @  #",
            "#######");
        ArrayList<char[]> population = EvolutionSokoSolver.generateBrandNewGeneration(baseMap);
        ArrayList<char[]> next = EvolutionSokoSolver.createNextGeneration(population, new int[population.size()], baseMap);
        // Index where the newly generated candidates start, after the crossover children and the
        // elite.
        int fresh = EvolutionSokoSolver.CROSSOVER_COUNT + EvolutionSokoSolver.ELITARISM_COUNT;

        assertValidGeneration(population);
        assertTrue(movesBox(population, 1));
        assertTrue(movesBox(next.subList(fresh, next.size()), 1));
    }

    /**
     * Looks only at even positions, which hold box indexes.
     */
    static boolean movesBox(List<char[]> generation, int box) {
        for (char[] individum : generation) {
            for (int i = 0; i < individum.length; i += 2) {
                if (individum[i] == box) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The bounds, box index below 2 and direction below 4, fit the two-box maps used in these
     * tests.
     */
    static void assertValidGeneration(ArrayList<char[]> generation) {
        assertEquals(EvolutionSokoSolver.GENERATION_SIZE, generation.size());
        for (char[] individum : generation) {
            assertEquals(0, individum.length % 2);
            assertTrue(individum.length >= EvolutionSokoSolver.MIN_INDIVIDUM_SIZE);
            assertTrue(individum.length <= EvolutionSokoSolver.MAX_INDIVIDUM_SIZE);
            for (int i = 0; i < individum.length; i += 2) {
                assertTrue(individum[i] < 2, "box index");
                assertTrue(individum[i + 1] < 4, "direction");
            }
        }
    }

    @Test
    void crossoverJoinsHeadOfFirstParentToTailOfSecond() {
        // All zeros in the first parent and all ones in the second, so every gene in the child
        // shows which parent it came from.
        char[] first = new char[40];
        char[] second = new char[60];
        Arrays.fill(second, (char) 1);
        // The call is repeated 200 times; every child must be even in length and must be one run
        // of zeros followed by one run of ones.
        for (int n = 0; n < 200; n++) {
            char[] child = EvolutionSokoSolver.doCrossover(first, second);
            assertEquals(0, child.length % 2);
            assertEquals(0, child[0]);
            assertEquals(1, child[child.length - 1]);
            String genes = new String(child);
            assertTrue(genes.matches("\\x00+\\x01+"), "head of first parent, then tail of second");
        }
    }

    @Test
    void rouletteNeverPicksParentsWithoutFitness() {
        // Only the all-ones candidate at index 0 has nonzero fitness (10). The nine all-zero
        // candidates have fitness 0, so a zero gene in any child would mean one of them was
        // picked.
        ArrayList<char[]> population = new ArrayList<>();
        char[] fittest = new char[20];
        Arrays.fill(fittest, (char) 1);
        population.add(fittest);
        int[] fitness = new int[10];
        int[] indexes = new int[10];
        for (int i = 1; i < 10; i++) {
            population.add(new char[20]);
            indexes[i] = i;
        }
        fitness[0] = 10;
        ArrayList<char[]> children = new ArrayList<>();

        EvolutionSokoSolver.doRoulleteCrossover(50, population, fitness, indexes, children);

        assertEquals(50, children.size());
        for (char[] child : children) {
            // indexOf(0) returning -1 means the child has no zero gene, so all its genes came from
            // the fittest parent.
            assertEquals(-1, new String(child).indexOf(0));
        }
    }

    @Test
    void candidateIsReplayedOnMap() {
        // MoveInMap changes this map in place and returns the number of steps walked.
        ArrayList<char[]> level = map(LEVEL);

        // right (3 steps), left from behind (4), right from behind (4) onto the goal; solved, so no more pushes
        assertEquals(11, EvolutionSokoSolver.MoveInMap(level, new char[]{0, 2, 0, 3, 0, 2, 0, 2, 0, 3}));

        assertArrayEquals(new String[]{
            "#######",
            "#     #",
            "#  @x #",
            "#     #",
            "#######"}, rows(level));
    }

    @Test
    void pushesBlockedOrOutOfReachLeaveMapAlone() {
        String[] blocked = {
            "######",
            "#    #",
            "#$$ @#",
            "######"};
        // Each refused push returns 0 steps and must leave every square as it was.
        ArrayList<char[]> level = map(blocked);
        // box 0 into the wall, box 1 into box 0, box 0 down into the wall
        assertEquals(0, EvolutionSokoSolver.MoveInMap(level, new char[]{0, 3, 1, 3, 0, 1}));
        assertArrayEquals(blocked, rows(level));

        String[] walledOff = {
            "#######",
            "# $ # #",
            "#   #@#",
            "#######"};
        // The keeper is walled off from the box, so no push square can be reached.
        level = map(walledOff);
        // A right push and a down push, both out of reach, give 0 steps and no change.
        assertEquals(0, EvolutionSokoSolver.MoveInMap(level, new char[]{0, 2, 0, 1}));
        assertArrayEquals(walledOff, rows(level));
    }

    @Test
    void deadSquaresAndFrozenBoxesAreFound() {
        // On LEVEL only the three row-2 squares, which include the goal at column 4, get a 'v'.
        ArrayList<char[]> deadlockMap = deadlockMap(map(LEVEL));
        assertArrayEquals(new String[]{
            "#######",
            "#     #",
            "# vvv #",
            "#  @  #",
            "#######"}, rows(deadlockMap));

        ArrayList<char[]> boxes = map(
            "#######",
            "#     #",
            "# $ $ #",
            "#  $  #",
            "#######");
        // The boxes at (2,2) and (4,2) are on 'v' squares, while (3,3) is not, so exactly one box
        // counts as deadlocked.
        assertEquals(1, EvolutionSokoSolver.computeBoxDeadlocked(boxes, deadlockMap));
    }

    @Test
    void boxBesideWallAndAnotherBoxIsFrozen() {
        // With the goal at (1,1), the boxes below sit against the top wall.
        ArrayList<char[]> deadlockMap = deadlockMap(map(
            "######",
            "#.   #",
            "#    #",
            "# @  #",
            "######"));
        // the squares beside the boxes are live, so only the neighbours can freeze them
        assertEquals(0, EvolutionSokoSolver.freezeDetect(map(
            "######",
            "#.$  #",
            "#    #",
            "# @  #",
            "######"), deadlockMap));
        // A second box beside the first changes the count from 0 to 1.
        assertEquals(1, EvolutionSokoSolver.freezeDetect(map(
            "######",
            "#.$$ #",
            "#    #",
            "# @  #",
            "######"), deadlockMap));
    }

    @Test
    void keeperStepsAndPushesByHand() {
        // Symbols used here: '@' keeper, 's' keeper on goal, '$' box, 'x' box on goal, '.' goal.
        ArrayList<char[]> level = map(
            "#######",
            "# @$. #",
            "#     #",
            "#######");

        EvolutionSokoSolver.moveRightInMap(level);
        assertEquals("#  @x #", new String(level.get(1)));
        // Pushing the box off the goal leaves the keeper standing on it, shown as 's'.
        EvolutionSokoSolver.moveRightInMap(level);
        assertEquals("#   s$#", new String(level.get(1)));
        EvolutionSokoSolver.moveRightInMap(level); // box against the wall
        assertEquals("#   s$#", new String(level.get(1)));
        EvolutionSokoSolver.moveBotInMap(level);
        // When the keeper steps off the goal square, the '.' comes back.
        EvolutionSokoSolver.moveLeftInMap(level);
        assertArrayEquals(new String[]{
            "#######",
            "#   .$#",
            "#  @  #",
            "#######"}, rows(level));
    }

    @Test
    void tracesPrintPopulationCandidateAndMap() {
        // The real System.out is saved and restored in finally, so a failing trace cannot leave
        // output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ArrayList<char[]> population = new ArrayList<>();
            population.add(new char[]{0, 3, 1, 2});
            population.add(new char[]{1, 0});
            EvolutionSokoSolver.tracePopulation(population);
            EvolutionSokoSolver.traceIndividum(new char[]{1, 1});
            EvolutionSokoSolver.traceMap(map("###", "#@#", "###"));
        } finally {
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        // Genes are printed as numbers, one candidate per line by tracePopulation; traceIndividum
        // adds no line break, so the map starts on the same line: "11###".
        assertEquals("0312" + nl + "10" + nl + "11###" + nl + "#@#" + nl + "###" + nl, printed.toString());
    }
}
