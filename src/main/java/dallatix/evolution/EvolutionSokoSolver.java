/*
 * Evolves box-push sequences for a Sokoban grid of char rows ('#' wall, ' ' floor, '.' goal, '$'
 * box, 'x' box on goal, '@' player, 's' player on goal). An individual is an even-length char
 * array of (box index, direction) pairs; individumFitnessCompute replays it on a cloned map and
 * sums walking steps, goal distances and deadlock counts into one penalty.
 * computeFitnessOfGeneration fills the penalty array across threads, and createNextGeneration
 * builds the next population from it by roulette crossover, mutation, copying and fresh random
 * members. deadlockMap must be marked by markAllVisitablePositionsOnMap before fitness runs, or
 * every loose box counts as deadlocked.
 */
package dallatix.evolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import dallatix.pathfinding.Astar;

/**
 * Holds no instance state; every method is static and works only on the map lists, populations and
 * arrays passed in.
 */
public class EvolutionSokoSolver {

    /**
     * Number of individuals per generation; computeFitnessOfGeneration fills exactly this many
     * penalty slots, so the population it reads must hold at least this many entries, and
     * createNextGeneration returns 80 + 5 + 15 = 100.
     */
    static final int GENERATION_SIZE = 100;
    /**
     * Lengths are counted in chars, i.e. twice the number of moves, so 300 allows at most 150
     * (box, direction) pairs.
     */
    static final int MAX_INDIVIDUM_SIZE = 300;
    /**
     * Lower bound on length that doCrossover enforces on children; createNewIndividum also starts
     * its range here.
     */
    static final int MIN_INDIVIDUM_SIZE = 10;
    /**
     * Total evaluators: THREADS_NUMBER - 1 extra threads plus the calling thread, which takes the
     * last slice.
     */
    static final int THREADS_NUMBER = 4;

    //Penalizačné konštanty
    static final int DISTANCE_FROM_GOAL_PENALTY = 50;
    /**
     * Multiplier for pushes that could not be made; at 0, failed moves add nothing and only
     * walking steps feed the move term.
     */
    static final int UNABLE_TO_PERFORM_MOVE_PENALY = 0;
    /**
     * Charged per loose box standing on a cell not marked 'v' in the deadlock map.
     */
    static final int STATIC_DEADLOCK_PENALTY = 5000;
    /**
     * Charged at most once per evaluation, since freezeDetect returns only 0 or 1.
     */
    static final int FREEZE_DEADLOCK_PENALTY = 5000;
    /**
     * Multiplier for the A* walking distance added before each successful push.
     */
    static final int STEP_PENALTY = 1;

    /**
     * Members copied unchanged from the front of the sorted order into the next generation.
     */
    static final int ELITARISM_COUNT = 5;
    /**
     * Offspring made by roulette crossover; they fill positions 0 to 79 of the new generation,
     * which is also the only range mutation picks from.
     */
    static final int CROSSOVER_COUNT = 80;
    /**
     * Mutation rounds; each picks a crossover child at random, so the same child may be hit more
     * than once.
     */
    static final int MUTATION_COUNT = 20;
    /**
     * Genes overwritten per mutation round; positions are drawn independently and may repeat.
     */
    static final int MUTATION_BITS = 10;

    /**
     * Builds a new population of GENERATION_SIZE from the current one. generationFitnessArray is
     * sorted in place, so callers lose its original order; indexes keeps the link from each sorted
     * slot back to the population. Order matters: crossover runs first because mutation only
     * targets newGeneration entries 0 to CROSSOVER_COUNT - 1, then copied and random members fill
     * the rest.
     */
    public static ArrayList<char[]> createNextGeneration(ArrayList<char[]> population, int[] generationFitnessArray, ArrayList<char[]> baseMap){
        ArrayList<char[]> newGeneration = new ArrayList<>();
        int i, j;
        int n = generationFitnessArray.length;
        // indexes[k] records which population member now sits at sorted position k.
        int[] indexes = new int[n];

        for (i = 0; i < n; i++){
            indexes[i] = i;
        }

        // Swaps whenever the left value is smaller, so the array ends in descending order: values
        // 3, 9, 1 become 9, 3, 1 with indexes 1, 0, 2, each swap carrying the matching population
        // index along.
        for (i = 1; i < n; i++){ //BUBURINEC SERADENIE POPULACIE PODLA FITNESS
            for (j = 0;j < n - i; j++){
                if (generationFitnessArray[j] < generationFitnessArray[j + 1]){
                    int temp = generationFitnessArray[j];
                    generationFitnessArray[j] = generationFitnessArray[j + 1];
                    generationFitnessArray[j + 1] = temp;
                    temp = indexes[j];
                    indexes[j] = indexes[j + 1];
                    indexes[j + 1] = temp;
                }
            }
        }

        // Boxes are '$' plus 'x'; the count bounds the box-index genes. A map with no boxes gives
        // a bound of 0, which Random.nextInt rejects with an IllegalArgumentException.
        int numberOfBoxes = 0;
        for (i = 0; i < baseMap.size(); i++){
            for (j = 0; j < baseMap.get(i).length; j++){
                if ((baseMap.get(i)[j] == '$') || (baseMap.get(i)[j] == 'x')){
                    numberOfBoxes++;
                }
            }
        }

        // Appends CROSSOVER_COUNT children, reading the now-sorted values together with indexes.
        doRoulleteCrossover(CROSSOVER_COUNT, population, generationFitnessArray, indexes, newGeneration);

        Random generator = new Random();
        int mutationIndex = 0;
        int bitIndex = 0;
        for (i = 0; i < MUTATION_COUNT; i++){
            // Only crossover children are candidates, so members copied or generated afterwards
            // are never mutated.
            mutationIndex = generator.nextInt(CROSSOVER_COUNT);
            for (j = 0; j < MUTATION_BITS; j++){
                bitIndex = generator.nextInt(newGeneration.get(mutationIndex).length);
                // Even positions hold box indexes and odd positions directions, so the replacement
                // is drawn from the range matching the position's role and stays playable by
                // MoveInMap.
                if (bitIndex % 2 == 0){
                    newGeneration.get(mutationIndex)[bitIndex] = (char)generator.nextInt(numberOfBoxes);
                }
                else{
                    newGeneration.get(mutationIndex)[bitIndex] = (char)generator.nextInt(4);
                }
            }
        }

        // Copies the first ELITARISM_COUNT members in sorted order, i.e. those with the largest
        // values in generationFitnessArray; cloning keeps the new generation's arrays separate
        // from the old population's.
        for (i = 0; i < ELITARISM_COUNT; i++){
            newGeneration.add(population.get(indexes[i]).clone());
        }

        // Fills the remainder with fresh random individuals: 100 - 80 - 5 = 15.
        for (i = 0; i < (GENERATION_SIZE - CROSSOVER_COUNT - ELITARISM_COUNT); i++){
            newGeneration.add(createNewIndividum(numberOfBoxes, generator));
        }

        return newGeneration;
    }

    /**
     * Roulette-wheel selection: each slot's chance of being drawn is its value divided by the
     * array total, so a value of 600 out of 2000 is picked 30% of the time. Both parents are drawn
     * independently and may be the same member. binarySearch needs the running totals ascending,
     * which holds while every value is non-negative; generationFitnessArray and indexes must
     * already be sorted together.
     */
    public static void doRoulleteCrossover(int howMany, ArrayList<char[]> population, int[] generationFitnessArray, int[] indexes, ArrayList<char[]> newGeneration){
        int n = population.size();
        double[] cumulativeFitnesses = new double[n];
        Random generator = new Random();

        // Running totals: values 5, 3, 2 give 5, 8, 10, and slot k owns the interval from the
        // previous total up to cumulativeFitnesses[k].
        cumulativeFitnesses[0] = generationFitnessArray[0];
        for (int i = 1; i < n; i++){
            cumulativeFitnesses[i] = cumulativeFitnesses[i-1] + generationFitnessArray[i]; //CUMULATIVE funkcia
        }
        for (int j = 0; j < howMany; j++){

            int selected1Index = -1;
            // A uniform point in [0, total); with totals 5, 8, 10 a draw of 6.4 belongs to slot 1.
            double randomFitness = generator.nextDouble() * cumulativeFitnesses[cumulativeFitnesses.length - 1];
            selected1Index = Arrays.binarySearch(cumulativeFitnesses, randomFitness); //vraví index kam by sa vedelo, že by sedel daný fitness
            // When the value is absent binarySearch returns -(insertion point) - 1, so 6.4 yields
            // -2 and becomes 1, the first slot whose running total exceeds the draw; an exact hit
            // keeps its own index.
            if (selected1Index < 0){
                selected1Index = Math.abs(selected1Index + 1); //ak sa nenašla Indexom je mínus cislo kde by tam malo zapadnút, inak je to pozícia
            }
            if (selected1Index == -1){
                selected1Index = n - 1;
            }
            //RODIC 1 vybrany cez ruletu


            randomFitness = generator.nextDouble() * cumulativeFitnesses[cumulativeFitnesses.length - 1];
            // The second parent is drawn the same way, independently of the first.
            int selected2Index = Arrays.binarySearch(cumulativeFitnesses, randomFitness); //vraví index kam by sa vedelo, že by sedel daný fitness
            if (selected2Index < 0){
                selected2Index = Math.abs(selected2Index + 1); //ak sa nenašla Indexom je mínus cislo kde by tam malo zapadnút, inak je to pozícia
            }
            if (selected2Index == -1){
                selected2Index = n - 1;
            }
            //RODIC 2 vybrany cez ruletu

            newGeneration.add(doCrossover(population.get(indexes[selected1Index]), population.get(indexes[selected2Index])));
        }
    }

    /**
     * Splices two parents with independent cut lengths: the child is the first firstPart genes of
     * individum1 followed by the last secondPart genes of individum2. Each parent must be longer
     * than 5, since nextInt needs a positive bound.
     */
    public static char[] doCrossover(char[] individum1, char[] individum2){
        Random generator = new Random();

        // firstPart is drawn from 5 to individum1.length - 1, and secondPart from 5 to
        // individum2.length - 1.
        int firstPart = 5 + generator.nextInt(individum1.length - 5);
        int secondPart = 5 + generator.nextInt(individum2.length - 5);
        // An odd firstPart is lowered by one so the prefix ends on a whole (box, direction) pair.
        if ((firstPart % 2 != 0)) {
            firstPart--;
        }
        if ((secondPart % 2 != 0)) {
            firstPart--;
        }
        // Clamps the child length into MIN_INDIVIDUM_SIZE..MAX_INDIVIDUM_SIZE by resizing only the
        // tail: firstPart 290 with secondPart 40 becomes 290 + 10 = 300.
        if (secondPart + firstPart < MIN_INDIVIDUM_SIZE){//Ak je children niečo malé

            secondPart = MIN_INDIVIDUM_SIZE - firstPart;

        }
        if (secondPart + firstPart > MAX_INDIVIDUM_SIZE){//Ak je children príliš veľké
            secondPart = MAX_INDIVIDUM_SIZE - firstPart;
        }

        // Example: parents of length 20 and 30 with firstPart 8 and secondPart 12 give a 20-gene
        // child, slots 0-7 from individum1[0..7] and slots 8-19 from individum2[18..29].
        int newIndividumLength = firstPart + secondPart;
        char[] newIndividum = new char[newIndividumLength];
        int i;
        for (i = 0; i < firstPart; i++){
            newIndividum[i] = individum1[i];
        }
        // Walks individum2 backwards; newIndividumLength - (individum2.length - i) sends its last
        // gene to the child's last slot and gene individum2.length - secondPart to slot firstPart,
        // so the tail keeps its original order.
        for (i = individum2.length - 1; i >= individum2.length - secondPart; i--){ //toto treba overit ze v spravnom poradi
            newIndividum[newIndividumLength - (individum2.length - i)] = individum2[i];
        }
        return newIndividum;
    }

    /**
     * Evaluates GENERATION_SIZE individuals in parallel and returns their penalties in population
     * order. Each worker is handed its own start and end bounds, and the calling thread covers the
     * indexes after them, so writes into the shared generationFitness array fall in separate
     * ranges.
     */
    public static int[] computeFitnessOfGeneration(ArrayList<char[]> population, ArrayList<char[]> baseMap, ArrayList<char[]> deadlockMap){
        int[] generationFitness = new int[GENERATION_SIZE];
        int i, j;
        // With 100 and 4 this is 25; any remainder goes to the calling thread, whose loop runs to
        // GENERATION_SIZE, so a size of 102 would leave indexes 75 to 101 to it.
        int oneThreadAmountToCompute = GENERATION_SIZE / (THREADS_NUMBER); //NESIEM CI TO RATA AK sa GENERATION_SIZE nedelí iba tak...
        ArrayList<Thread> threads = new ArrayList<>();

        // Starts THREADS_NUMBER - 1 workers on [0,25), [25,50) and [50,75).
        for (i = 0; i < THREADS_NUMBER - 1; i++){
            Runnable task = new IndividumFitness(i * oneThreadAmountToCompute, (i + 1) * oneThreadAmountToCompute, generationFitness, baseMap, deadlockMap, population);
            Thread worker = new Thread(task);
            worker.start();
            threads.add(worker);
        }
        // The calling thread evaluates the last slice itself, starting where the workers' ranges
        // end.
        for (j = i * oneThreadAmountToCompute; j < GENERATION_SIZE; j++){
            individumFitnessCompute(j, generationFitness, baseMap, deadlockMap, population.get(j));
        }
        // Polls until no worker is alive. Under the Java memory model, seeing a thread as
        // terminated through isAlive makes its writes to generationFitness visible before the
        // array is returned.
        int running = 0;
        do {
            running = 0;
            for (Thread thread : threads) {
                if (thread.isAlive()) {
                    running++;
                }
            }
        } while (running > 0);

        return generationFitness;
    }

    /**
     * Plays the individual on a fresh copy of baseMap and scores the resulting position. The
     * distance and deadlock terms read the map after MoveInMap has moved the boxes. Example: 30
     * walking steps, boxes 4 tiles from goals in total, one box off a 'v' cell and no freeze give
     * 30 + 4*50 + 1*5000 + 0 = 5230.
     */
    public static void individumFitnessCompute(int index, int[] generationFitnessArray, ArrayList<char[]> baseMap, ArrayList<char[]> deadlockMap, char[] individum){
        // Cloning keeps the shared baseMap untouched across individuals and threads.
        ArrayList<char[]> currentMap = cloneMap(baseMap);
        int penalty = 0;
        penalty += MoveInMap(currentMap, individum);
        penalty += computeDistancesFromGoals(currentMap) * DISTANCE_FROM_GOAL_PENALTY;
        penalty += computeBoxDeadlocked(currentMap, deadlockMap) * STATIC_DEADLOCK_PENALTY;
        penalty += freezeDetect(currentMap, deadlockMap) * FREEZE_DEADLOCK_PENALTY;
        generationFitnessArray[index] = penalty;
    }

    /**
     * Counts loose boxes ('$') whose cell in deadlockMap is not 'v', i.e. was not reached by
     * markAllVisitablePositionsOnMap; boxes on goals ('x') never count. deadlockMap must have the
     * same shape as map.
     */
    public static int computeBoxDeadlocked(ArrayList<char[]> map, ArrayList<char[]> deadlockMap){
        int boxes_deadlocked = 0;

        for (int i = 0; i <  map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if (map.get(i)[j] == '$'){
                    if (deadlockMap.get(i)[j] != 'v') {
                        boxes_deadlocked++;
                    }
                }
            }
        }

        return boxes_deadlocked;
    }

    /**
     * Sums, over every loose box, the path length to its nearest free goal; boxes on goals add
     * nothing, and a map with no '$' returns 0.
     */
    public static int computeDistancesFromGoals(ArrayList<char[]> map){
        int total = 0;
        for (int i = 0; i <  map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if (map.get(i)[j] == '$'){
                    total += findDisToClosestHoleInMap(i, j, map);
                }
            }
        }

        return total;
    }

    /**
     * Takes row then column but passes column first to Astar, the same (x, y) order MoveInMap
     * uses. Goals here are '.' and 's' cells, so goals covered by an 'x' box are excluded. Returns
     * Integer.MAX_VALUE when no such goal exists. The goal list is rebuilt on every call, once per
     * box.
     */
    public static int findDisToClosestHoleInMap(int ypos, int xpos, ArrayList<char[]> map){
        int min = Integer.MAX_VALUE;
        ArrayList<int[]> holesPositions = new ArrayList<>();

        for (int i = 0; i < map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if ((map.get(i)[j] == '.') || (map.get(i)[j] == 's')){
                    holesPositions.add(new int[]{i, j});
                }
            }
        }

        int i;
        int currentDistance = 0;
        for (i = 0; i < holesPositions.size(); i++){
            currentDistance = Astar.lengthOfPathBetweenTilesInMap(map, xpos, ypos, holesPositions.get(i)[1], holesPositions.get(i)[0], true);
            if (currentDistance < min){
                min = currentDistance;
            }
        }
        return min;
    }

    /**
     * Replays an individual on map, mutating it, and returns the walking cost. individum[i]
     * indexes the boxes found in row-major order at the start, individum[i + 1] picks the push (0
     * up, 1 down, 2 right, 3 left). Each pair asks Astar for a walk to the cell behind the box,
     * pushes the box one tile, then teleports the player onto the box's old cell. The array length
     * must be even and each box gene below the box count.
     */
    public static int MoveInMap(ArrayList<char[]> map, char[] individum){
        ArrayList<int[]> holesPositions = new ArrayList<>();
        ArrayList<int[]> boxesPositions = new ArrayList<>();

        int numberOfBoxes = 0;
        boolean solved = false;

        for (int i = 0; i <  map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if (map.get(i)[j] == '.'){
                    holesPositions.add(new int[]{i, j});
                }
                else if ((map.get(i)[j] == '$') || (map.get(i)[j] == 'x')){
                    numberOfBoxes++;
                    boxesPositions.add(new int[]{i, j});
                }
            }
        }

        // Position as {row, column}; without a player the JVM is ended via System.exit.
        int[] sokoPos = findSokoInMap(map); //1. VALUE IS LINE = Y, 2.IS COLL = X
        if (sokoPos[0] == -1){
            System.out.println("Chyba: 'Nenasiel sa sokoban v mapke!'");
            System.exit(0);
        }


        int i;
        int steps = 0;
        int unableToPerformMove = 0;

        for (i = 0; i < individum.length; i= i + 2){
            // Coordinates come from boxesPositions, which each successful push updates, so an
            // index keeps following the same box after it moves.
            int boxY = boxesPositions.get(individum[i])[0];
            int boxX = boxesPositions.get(individum[i])[1];

            // Direction values outside 0-3 match no case, so that pair changes nothing.
            switch (individum[i + 1]){
                case (0) -> {//horna stena
                    // Up: the player must reach the cell below the box. Example: box at row 5,
                    // column 4 with the player 3 tiles from row 6, column 4 ends with the box on
                    // row 4, the player on row 5 and steps raised by 3.
                    int dist = Astar.lengthOfPathBetweenTilesInMap(map, sokoPos[1], sokoPos[0], boxX, boxY + 1, false);
                    if (dist != -1){ //ak da sa sokoban dostat na board polohu
                        if (moveBoxTopIfPossible(map, boxX, boxY)){
                            // The player moves only after the box, so if the box was pushed onto
                            // the player's current cell, teleportSokoTo finds '$' or 'x' there and
                            // leaves it.
                            teleportSokoTo(map, sokoPos[1], sokoPos[0], boxX, boxY);
                            boxesPositions.get(individum[i])[0]--;
                            sokoPos[1] = boxX;
                            sokoPos[0] = boxY;
                            // Only the walk is counted; the push itself adds no step.
                            steps += dist;
                        } else{
                            unableToPerformMove++;
                        }
                    } else{
                        // A missing path and a blocked push are counted alike.
                        unableToPerformMove++;
                    }
                }
                case (1) -> {//spodna stena
                    // Down: the player must stand above the box; after the push the box's row
                    // grows by one.
                    int dist = Astar.lengthOfPathBetweenTilesInMap(map, sokoPos[1], sokoPos[0], boxX, boxY - 1, false);
                    if (dist != -1){ //ak da sa sokoban dostat na board polohu
                        if (moveBoxBottomIfPossible(map, boxX, boxY)){
                            teleportSokoTo(map, sokoPos[1], sokoPos[0], boxX, boxY);
                            steps += dist;
                            sokoPos[1] = boxX;
                            sokoPos[0] = boxY;
                            boxesPositions.get(individum[i])[0]++;
                        } else{
                            unableToPerformMove++;
                        }
                    } else{
                        unableToPerformMove++;
                    }
                }
                case (2) -> {//prava stena
                    // Right: the player must stand left of the box; the box's column grows by one.
                    int dist = Astar.lengthOfPathBetweenTilesInMap(map, sokoPos[1], sokoPos[0], boxX - 1, boxY, false);
                    if (dist != -1){ //ak da sa sokoban dostat na board polohu
                        if (moveBoxRightIfPossible(map, boxX, boxY)){
                            teleportSokoTo(map, sokoPos[1], sokoPos[0], boxX, boxY);
                            steps += dist;
                            sokoPos[1] = boxX;
                            sokoPos[0] = boxY;
                            boxesPositions.get(individum[i])[1]++;
                        } else{
                            unableToPerformMove++;
                        }
                    } else{
                        unableToPerformMove++;
                    }
                }
                case (3) -> {//lava stena
                    // Left: the player must stand right of the box; the box's column shrinks by
                    // one.
                    int dist = Astar.lengthOfPathBetweenTilesInMap(map, sokoPos[1], sokoPos[0], boxX + 1, boxY, false);
                    if (dist != -1){ //ak da sa sokoban dostat na board polohu
                        if (moveBoxLeftIfPossible(map, boxX, boxY)){
                            teleportSokoTo(map, sokoPos[1], sokoPos[0], boxX, boxY);
                            steps += dist;
                            sokoPos[1] = boxX;
                            sokoPos[0] = boxY;
                            boxesPositions.get(individum[i])[1]--;
                        } else{
                            unableToPerformMove++;
                        }
                    } else{
                        unableToPerformMove++;
                    }
                }
            }
            // Checked after every pair: solved when each goal that was '.' at the start now holds
            // 'x'. Goals that began under a box or the player are not in the list.
            solved = true;
            for (int j = 0; j < holesPositions.size(); j++){
                if (map.get(holesPositions.get(j)[0])[holesPositions.get(j)[1]] != 'x'){
                    solved = false;
                    break;
                }
            }

            // Stopping early leaves later genes unplayed, so their walking cost is never added.
            if (solved){
                System.out.println("Našlo sa riešenie!");
                break;
            }
        }

        // With UNABLE_TO_PERFORM_MOVE_PENALY at 0 the second term adds nothing: 42 steps and 3
        // failed pushes return 42.
        return steps * STEP_PENALTY + unableToPerformMove * UNABLE_TO_PERFORM_MOVE_PENALY;
    }

    /**
     * Moves the player marker without checking any path: the old cell reverts to ' ' or '.', the
     * new cell becomes '@' on floor or 's' on a goal. Cells holding anything else are left as they
     * are, so a box already on either cell is not overwritten.
     */
    public static void teleportSokoTo(ArrayList<char[]> map, int oldX, int oldY, int newX, int newY){
        switch (map.get(oldY)[oldX]){
            case ('@') -> {
                map.get(oldY)[oldX] = ' ';
            }
            case ('s') -> {
                map.get(oldY)[oldX] = '.';
            }
        }

        switch (map.get(newY)[newX]){
            case (' ') -> {
                map.get(newY)[newX] = '@';
            }
            case ('.') -> {
                map.get(newY)[newX] = 's';
            }
        }
    }

    /**
     * Pushes the box one row up when the target is floor, goal or the player's cell; the target
     * becomes 'x' if it was a goal ('.' or 's') and '$' otherwise, and the vacated cell gets '.'
     * back if the box stood on a goal. Walls, other boxes and unknown symbols return false with
     * the map unchanged. There is no bounds check, so boxY must be at least 1.
     */
    public static boolean moveBoxTopIfPossible(ArrayList<char[]> map, int boxX, int boxY){
        char leavingMark;
        if (map.get(boxY)[boxX] == 'x'){
            leavingMark = '.';
        }
        else{
            leavingMark = ' ';
        }
        // Accepting '@' and 's' lets MoveInMap push a box into the player's current cell, since
        // the player is teleported away right after.
        switch (map.get(boxY - 1)[boxX]){
            case (' ') -> {
                map.get(boxY - 1)[boxX] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('#') -> {
                return false;
            }
            case ('$') -> {
                return false;
            }
            case ('.') -> {
                map.get(boxY - 1)[boxX] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('@') -> {
                map.get(boxY - 1)[boxX] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('s') -> {
                map.get(boxY - 1)[boxX] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('x') -> {
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Same rules as moveBoxTopIfPossible for the cell one row down; boxY + 1 must be a valid row.
     */
    public static boolean moveBoxBottomIfPossible(ArrayList<char[]> map, int boxX, int boxY){
        char leavingMark;
        if (map.get(boxY)[boxX] == 'x'){
            leavingMark = '.';
        }
        else{
            leavingMark = ' ';
        }
        switch (map.get(boxY + 1)[boxX]){
            case (' ') -> {
                map.get(boxY + 1)[boxX] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('#') -> {
                return false;
            }
            case ('$') -> {
                return false;
            }
            case ('.') -> {
                map.get(boxY + 1)[boxX] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('@') -> {
                map.get(boxY + 1)[boxX] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('s') -> {
                map.get(boxY + 1)[boxX] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('x') -> {
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Same rules for the cell one column right; boxX + 1 must lie within the row.
     */
    public static boolean moveBoxRightIfPossible(ArrayList<char[]> map, int boxX, int boxY){
        char leavingMark;
        if (map.get(boxY)[boxX] == 'x'){
            leavingMark = '.';
        }
        else{
            leavingMark = ' ';
        }
        switch (map.get(boxY)[boxX + 1]){
            case (' ') -> {
                map.get(boxY)[boxX + 1] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('#') -> {
                return false;
            }
            case ('$') -> {
                return false;
            }
            case ('.') -> {
                map.get(boxY)[boxX + 1] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('@') -> {
                map.get(boxY)[boxX + 1] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('s') -> {
                map.get(boxY)[boxX + 1] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('x') -> {
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Same rules for the cell one column left; boxX must be at least 1.
     */
    public static boolean moveBoxLeftIfPossible(ArrayList<char[]> map, int boxX, int boxY){
        char leavingMark;
        if (map.get(boxY)[boxX] == 'x'){
            leavingMark = '.';
        }
        else{
            leavingMark = ' ';
        }

        switch (map.get(boxY)[boxX - 1]){
            case (' ') -> {
                map.get(boxY)[boxX - 1] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('#') -> {
                return false;
            }
            case ('$') -> {
                return false;
            }
            case ('.') -> {
                map.get(boxY)[boxX - 1] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('@') -> {
                map.get(boxY)[boxX - 1] = '$';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('s') -> {
                map.get(boxY)[boxX - 1] = 'x';
                map.get(boxY)[boxX] = leavingMark;
                return true;
            }
            case ('x') -> {
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Moves the player one column left, pushing a single box when the cell beyond it is floor or
     * goal. Walls, and a box backed by a wall or another box, leave the map unchanged. Unlike
     * MoveInMap, a missing player only prints an error and returns.
     */
    public static void moveLeftInMap(ArrayList<char[]> map){
        int[] sokoPos = findSokoInMap(map); //1. VALUE IS LINE = Y, 2.IS COLL = X
        if (sokoPos[0] == -1){
            System.out.println("Chyba: 'Nenasiel sa sokoban v mapke!'");
            return;
        }

        char sokoLeftMark;
        // Column 0 has nothing to its left, and a push also needs a second cell, hence the further
        // check for column 2 or more.
        if (sokoPos[1] > 0) {
            sokoLeftMark = ' ';
            // The cell the player leaves becomes '.' again if it was a goal.
            if (map.get(sokoPos[0])[sokoPos[1]] == 's') {
                sokoLeftMark = '.';
            }
            switch (map.get(sokoPos[0])[sokoPos[1] - 1]) {
                case (' ') -> {//prázdne miesta
                    map.get(sokoPos[0])[sokoPos[1] - 1] = '@';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }
                case ('$') -> {//voľné krabice
                    if (sokoPos[1] > 1) {
                        if (map.get(sokoPos[0])[sokoPos[1] - 2] == ' ') {
                            map.get(sokoPos[0])[sokoPos[1] - 2] = '$';
                            map.get(sokoPos[0])[sokoPos[1] - 1] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0])[sokoPos[1] - 2] == '.') {
                            map.get(sokoPos[0])[sokoPos[1] - 2] = 'x';
                            map.get(sokoPos[0])[sokoPos[1] - 1] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
                case ('.') -> {//prázdne targety
                    map.get(sokoPos[0])[sokoPos[1] - 1] = 's';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }
                // Pushing a box off a goal puts the player on that goal, so the player's cell
                // becomes 's'.
                case ('x') -> {//uhniezdene krabice
                    if (sokoPos[1] > 1) {
                        if (map.get(sokoPos[0])[sokoPos[1] - 2] == ' ') {
                            map.get(sokoPos[0])[sokoPos[1] - 2] = '$';
                            map.get(sokoPos[0])[sokoPos[1] - 1] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0])[sokoPos[1] - 2] == '.') {
                            map.get(sokoPos[0])[sokoPos[1] - 2] = 'x';
                            map.get(sokoPos[0])[sokoPos[1] - 1] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as moveLeftInMap one row down; the bounds checks use the number of rows.
     */
    public static void moveBotInMap(ArrayList<char[]> map){
        int[] sokoPos = findSokoInMap(map); //1. VALUE IS LINE = Y, 2.IS COLL = X
        if (sokoPos[0] == -1){
            System.out.println("Chyba: 'Nenasiel sa sokoban v mapke!'");
            return;
        }

        char sokoLeftMark;
        if (sokoPos[0] < map.size() - 1) {
            sokoLeftMark = ' ';
            if (map.get(sokoPos[0])[sokoPos[1]] == 's') {
                sokoLeftMark = '.';
            }
            switch (map.get(sokoPos[0] + 1)[sokoPos[1]]) {
                case (' ') -> {
                    map.get(sokoPos[0] + 1)[sokoPos[1]] = '@';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }

                case ('$') -> {
                    if (sokoPos[0] < map.size() - 2) {
                        if (map.get(sokoPos[0] + 2)[sokoPos[1]] == ' ') {
                            map.get(sokoPos[0] + 2)[sokoPos[1]] = '$';
                            map.get(sokoPos[0] + 1)[sokoPos[1]] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0] + 2)[sokoPos[1]] == '.') {
                            map.get(sokoPos[0] + 2)[sokoPos[1]] = 'x';
                            map.get(sokoPos[0] + 1)[sokoPos[1]] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
                case ('.') -> {//prázdne targety
                    map.get(sokoPos[0] + 1)[sokoPos[1]] = 's';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }
                case ('x') -> {//uhniezdene krabice
                    if (sokoPos[0] < map.size() - 2) {
                        if (map.get(sokoPos[0] + 2)[sokoPos[1]] == ' ') {
                            map.get(sokoPos[0] + 2)[sokoPos[1]] = '$';
                            map.get(sokoPos[0] + 1)[sokoPos[1]] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0] + 2)[sokoPos[1]] == '.') {
                            map.get(sokoPos[0] + 2)[sokoPos[1]] = 'x';
                            map.get(sokoPos[0] + 1)[sokoPos[1]] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as moveLeftInMap one column right; the bounds checks use the length of the player's
     * row.
     */
    public static void moveRightInMap(ArrayList<char[]> map){
        int[] sokoPos = findSokoInMap(map); //1. VALUE IS LINE = Y, 2.IS COLL = X
        if (sokoPos[0] == -1){
            System.out.println("Chyba: 'Nenasiel sa sokoban v mapke!'");
            return;
        }

        char sokoLeftMark;
        if (sokoPos[1] < map.get(sokoPos[0]).length - 1) {
            sokoLeftMark = ' ';
            if (map.get(sokoPos[0])[sokoPos[1]] == 's') {
                sokoLeftMark = '.';
            }
            switch (map.get(sokoPos[0])[sokoPos[1] + 1]) {
                case (' ') -> {
                    map.get(sokoPos[0])[sokoPos[1] + 1] = '@';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }

                case ('$') -> {
                    if (sokoPos[1] < map.get(sokoPos[0]).length - 2) {
                        if (map.get(sokoPos[0])[sokoPos[1] + 2] == ' ') {
                            map.get(sokoPos[0])[sokoPos[1] + 2] = '$';
                            map.get(sokoPos[0])[sokoPos[1] + 1] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0])[sokoPos[1] + 2] == '.') {
                            map.get(sokoPos[0])[sokoPos[1] + 2] = 'x';
                            map.get(sokoPos[0])[sokoPos[1] + 1] = '@';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
                case ('.') -> {//prázdne targety
                    map.get(sokoPos[0])[sokoPos[1] + 1] = 's';
                    map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                }
                case ('x') -> {//uhniezdene krabice
                    if (sokoPos[1] < map.get(sokoPos[0]).length - 2) {
                        if (map.get(sokoPos[0])[sokoPos[1] + 2] == ' ') {
                            map.get(sokoPos[0])[sokoPos[1] + 2] = '$';
                            map.get(sokoPos[0])[sokoPos[1] + 1] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                        else if (map.get(sokoPos[0])[sokoPos[1] + 2] == '.') {
                            map.get(sokoPos[0])[sokoPos[1] + 2] = 'x';
                            map.get(sokoPos[0])[sokoPos[1] + 1] = 's';
                            map.get(sokoPos[0])[sokoPos[1]] = sokoLeftMark;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {row, column} of the first '@' or 's' in row-major order, or {-1, -1} when there is
     * none; callers test only the first element.
     */
    public static int[] findSokoInMap(ArrayList<char[]> map){

        for (int i = 0; i <  map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if ((map.get(i)[j] == '@') || (map.get(i)[j] == 's')){
                    return new int[]{i, j};
                }
            }
        }

        return new int[]{-1, -1};
    }

    /**
     * Rewrites map in place, marking with 'v' each cell from which a lone box could be pushed to a
     * goal. It works backwards from every '.' goal; goals already reached by an earlier fill are
     * 'v' and are skipped, and 's' or 'x' goals do not start a fill. Boxes and the player are
     * ignored; only '#' blocks.
     */
    public static void markAllVisitablePositionsOnMap(ArrayList<char[]> map){
        for (int i = 0; i <  map.size(); i++){
            for (int j = 0; j < map.get(i).length; j++){
                if (map.get(i)[j] == '.'){
                    pullAllDirectionsAndMarkVisitedFrom(i, j, map);
                }
            }
        }
    }

    /**
     * Recursive flood fill; writing 'v' first stops it from revisiting a cell. A box reaches y
     * from y - 1 only if a player can stand at y - 2 to push it, so each direction needs two
     * non-wall cells, and y must exceed 1 for up. Example: with (y-1, x) floor but (y-2, x) a
     * wall, that cell is not reached from this side.
     */
    public static void pullAllDirectionsAndMarkVisitedFrom(int y, int x, ArrayList<char[]> map){
        map.get(y)[x] = 'v';

        if (y > 1){
            if ((map.get(y - 1)[x] != 'v') && (map.get(y - 1)[x] != '#') && (map.get(y - 2)[x] != '#')){
                pullAllDirectionsAndMarkVisitedFrom(y - 1, x, map);
            }
        }
        if (y < map.size() - 2){
            if ((map.get(y + 1)[x] != 'v') && (map.get(y + 1)[x] != '#') && (map.get(y + 2)[x] != '#')){
                pullAllDirectionsAndMarkVisitedFrom(y + 1, x, map);
            }
        }
        if (x > 1){
            if ((map.get(y)[x - 1] != 'v') && (map.get(y)[x - 1] != '#') && (map.get(y)[x - 2] != '#')){
                pullAllDirectionsAndMarkVisitedFrom(y, x - 1, map);
            }
        }
        if (x < map.get(y).length - 2){
            if ((map.get(y)[x + 1] != 'v') && (map.get(y)[x + 1] != '#') && (map.get(y)[x + 2] != '#')){
                pullAllDirectionsAndMarkVisitedFrom(y, x + 1, map);
            }
        }
    }

    /**
     * Returns 1 as soon as any loose box is frozen and 0 otherwise, so several frozen boxes still
     * cost one penalty. Boxes on goals are not tested themselves but can block others.
     */
    public static int freezeDetect(ArrayList<char[]> currentMap, ArrayList<char[]> deadlockMap){
        for (int i = 0; i <  currentMap.size(); i++){
            for (int j = 0; j < currentMap.get(i).length; j++){
                if (currentMap.get(i)[j] == '$'){
                    if (freezeDetectBox(currentMap, deadlockMap, j, i, true, true)){
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A box is frozen when it cannot move along either axis. An axis counts as blocked when the
     * caller excluded it, when a wall touches either side, when both sides are still ' ' in
     * deadlockMap, or when a neighbouring box on that axis is itself frozen along the other axis.
     * There are no bounds checks, so the box must not lie on the map's edge.
     */
    public static boolean freezeDetectBox(ArrayList<char[]> currentMap, ArrayList<char[]> deadlockMap, int boxX, int boxY, boolean checkX, boolean checkY) {
        boolean blockedX = false;
        boolean blockedY = false;

        if (checkX == false) {
            blockedX = true;
        }
        if (checkY == false) {
            blockedY = true;
        }

        if (blockedX == false) {
            if ((currentMap.get(boxY)[boxX - 1] == '#') || (currentMap.get(boxY)[boxX + 1] == '#')) {
                blockedX = true;
            }
        }
        if (blockedY == false) {
            if ((currentMap.get(boxY - 1)[boxX] == '#') || (currentMap.get(boxY + 1)[boxX] == '#')) {
                blockedY = true;
            }
        }
        if (blockedX == false) {
            if ((deadlockMap.get(boxY)[boxX - 1] == ' ') && (deadlockMap.get(boxY)[boxX + 1] == ' ')) {
                blockedX = true;
            }
        }
        if (blockedY == false) {
            if ((deadlockMap.get(boxY - 1)[boxX] == ' ') && (deadlockMap.get(boxY + 1)[boxX] == ' ')) {
                blockedY = true;
            }
        }
        // The neighbour is tested on a copy where this box becomes '#', so the recursion cannot
        // come back to it and treats it as a fixed wall; checkX false leaves only the neighbour's
        // vertical movement to examine. Example: a box at (2,3) with a wall at (2,2) is blocked
        // horizontally; a '$' at (1,3) with a wall at (1,4) is frozen on the copy, so (2,3)
        // freezes.
        if (blockedX == false) {
            if ((currentMap.get(boxY)[boxX - 1] == '$') || (currentMap.get(boxY)[boxX - 1] == 'x')) {
                ArrayList<char[]> map = cloneMap(currentMap);
                map.get(boxY)[boxX] = '#';
                if (freezeDetectBox(map, deadlockMap, boxX - 1, boxY, false, true)) {
                    blockedX = true;
                }
            }
        }
        if (blockedX == false) {
            if ((currentMap.get(boxY)[boxX + 1] == '$') || (currentMap.get(boxY)[boxX + 1] == 'x')) {
                ArrayList<char[]> map = cloneMap(currentMap);
                map.get(boxY)[boxX] = '#';
                if (freezeDetectBox(map, deadlockMap, boxX + 1, boxY, false, true)) {
                    blockedX = true;
                }
            }
        }
        // Vertical neighbours are tested the same way, with only their horizontal movement
        // examined.
        if (blockedY == false) {
            if ((currentMap.get(boxY - 1)[boxX] == '$') || (currentMap.get(boxY - 1)[boxX] == 'x')) {
                ArrayList<char[]> map = cloneMap(currentMap);
                map.get(boxY)[boxX] = '#';
                if (freezeDetectBox(map, deadlockMap, boxX, boxY - 1, true, false)) {
                    blockedY = true;
                }
            }
        }
        if (blockedY == false) {
            if ((currentMap.get(boxY + 1)[boxX] == '$') || (currentMap.get(boxY + 1)[boxX] == 'x')) {
                ArrayList<char[]> map = cloneMap(currentMap);
                map.get(boxY)[boxX] = '#';
                if (freezeDetectBox(map, deadlockMap, boxX, boxY + 1, true, false)) {
                    blockedY = true;
                }
            }
        }

        if ((blockedX == true) && (blockedY == true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Seeds the first population with GENERATION_SIZE random individuals sized to the base map's
     * box count ('$' and 'x'), all drawn from one Random.
     */
    public static ArrayList<char[]> generateBrandNewGeneration(ArrayList<char[]> baseMap){
        Random generator = new Random();
        ArrayList<char[]> newGenration = new ArrayList<>();
        int numberOfBoxes = 0;
        int i, j;

        for (i = 0; i < baseMap.size(); i++){
            for (j = 0; j < baseMap.get(i).length; j++){
                if ((baseMap.get(i)[j] == '$') || (baseMap.get(i)[j] == 'x')){
                    numberOfBoxes++;
                }
            }
        }

        for (i = 0; i < GENERATION_SIZE; i++){
            newGenration.add(createNewIndividum(numberOfBoxes, generator));
        }
        return newGenration;
    }

    /**
     * Draws a length from 10 to 299 and lowers odd values by one, giving an even length from 10 to
     * 298. Example: 157 becomes 156, i.e. 78 pairs of a box index in [0, numberOfBoxes) and a
     * direction in [0, 4). numberOfBoxes must be positive for nextInt.
     */
    public static char[] createNewIndividum(int numberOfBoxes, Random generator){
        int stringSize = MIN_INDIVIDUM_SIZE + generator.nextInt(MAX_INDIVIDUM_SIZE - MIN_INDIVIDUM_SIZE);
        if (stringSize % 2 != 0){
            if (stringSize == 30){
                stringSize = 32;
            }
            else {
                stringSize--;
            }
        }
        char[] newIndividum = new char[stringSize];

        // The length is even, so j + 1 always stays in bounds.
        for (int j = 0; j < stringSize; j = j + 2) {
            newIndividum[j] = (char) generator.nextInt(numberOfBoxes);
            newIndividum[j + 1] = (char) generator.nextInt(4);
        }
        return newIndividum;
    }

    /**
     * Prints each gene as its number, one individual per line with no separators, so box 1 with
     * direction 2 prints as 12, the same as a single gene 12.
     */
    public static void tracePopulation(ArrayList<char[]> population){
        for (int i = 0; i <  population.size(); i++){
            for (int j = 0; j < population.get(i).length; j++){
                System.out.print((int)(population.get(i)[j]));
            }
            System.out.println();
        }
    }

    /**
     * Same format for one individual, without a trailing newline.
     */
    public static void traceIndividum(char[] individum){
            for (int i = 0; i < individum.length; i++){
                System.out.print((int)(individum[i]));
            }
    }

    /**
     * println has a char[] overload, so each row prints as its characters.
     */
    public static void traceMap(ArrayList<char[]> map){
        for (int i = 0; i <  map.size(); i++){
            System.out.println(map.get(i));
        }
    }

    /**
     * Copies the list and every row array, so writes to the copy's cells never reach baseMap;
     * copying only the list would share the rows.
     */
    public static ArrayList<char[]> cloneMap(ArrayList<char[]> baseMap){
        ArrayList<char[]> newArray = new ArrayList<>(baseMap.size());
        for(char[] item : baseMap){
            newArray.add(item.clone());
        }
        return newArray;
    }
}
