/*
 * Scores one slice of a population, indices from inclusive to exclusive, by calling
 * EvolutionSokoSolver.individumFitnessCompute for each index. Every result lands in the shared
 * array passed in, so several instances can divide one population by taking separate ranges and
 * running on separate threads.
 */
package dallatix.evolution;

import java.util.ArrayList;

/**
 * Class for managing fitness computations in multi threads
 */
public class IndividumFitness implements Runnable {
    private final int from;
    private final int[] generationFitnessArray;
    private final ArrayList<char[]> baseMap;
    private final ArrayList<char[]> deadlockMap;
    private final int to;
    private final ArrayList<char[]> population;

    /**
     * Keeps the given references as they are, so every worker sees the same array, maps and
     * population.
     */
    IndividumFitness(int from, int to, int[] generationFitnessArray, ArrayList<char[]> baseMap, ArrayList<char[]> deadlockMap, ArrayList<char[]> population) {
        this.from = from;
        this.to = to;
        this.generationFitnessArray = generationFitnessArray;
        this.baseMap = baseMap;
        this.population = population;
        this.deadlockMap = deadlockMap;
    }

    @Override
    public void run() {
        // Does nothing when from is not below to.
        for(int i = from; i < to; i++) {
            EvolutionSokoSolver.individumFitnessCompute(i, generationFitnessArray, baseMap, deadlockMap, population.get(i));
        }
    }
}
