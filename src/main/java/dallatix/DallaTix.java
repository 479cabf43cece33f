/*
 * Runs the level view and the evolutionary search on a Slick window. init loads level 6 through
 * LevelDraw and keeps three grids built from it: the untouched base, a working copy for replays,
 * and a copy passed to EvolutionSokoSolver.markAllVisitablePositionsOnMap. After init, each update
 * call scores the whole population, replays the lowest-scoring individual onto a fresh base copy,
 * rescales the scores and replaces the population with the next generation. render then draws the
 * three grids side by side with the generation count and score figures. update and render read
 * fields that only a successful init fills.
 */
package dallatix;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;

import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.TrueTypeFont;

import dallatix.evolution.EvolutionSokoSolver;
import dallatix.levels.LevelDraw;

public class DallaTix extends BasicGame {

    private LevelDraw levelDraw;
    private ArrayList<char[]> currentMap = null;
    private ArrayList<char[]> baseMap = null;
    private ArrayList<char[]> deadlockMap = null;
    private TrueTypeFont trueTypeFont = null;
    
    private ArrayList<char[]> population = null;
    private int[] generationFitness = null;
    /**
     * Raw score of the best individual from the last update; lower raw scores are treated as
     * better.
     */
    private int bestFitness;
    /**
     * Mean of the rescaled scores, not of the raw ones, so it is not comparable with bestFitness.
     */
    private double mediumFitness;
    private int generationNum = 1;
    
    public DallaTix() {
        super("Sokoban Evo");
    }
    
    @Override
    public void init(GameContainer gc) throws SlickException {
        levelDraw = new LevelDraw();
        Font font = new Font("Verdana", Font.BOLD, 15);
        trueTypeFont = new TrueTypeFont(font, true);
        baseMap = null;
        try {
            // On an IOException or an empty result init returns early, leaving currentMap,
            // deadlockMap and population unset.
            baseMap = levelDraw.readMapFromFileById(6);
        } catch (IOException ex) {
            System.out.println("Nenasiel sa subor");
            return;
        }
        if (baseMap.isEmpty()) {
            System.out.println("Nenasiel sa subor alebo mapa so zadanym ID neexistuje!");
            return;
        }
        
        currentMap = EvolutionSokoSolver.cloneMap(baseMap);
        deadlockMap = EvolutionSokoSolver.cloneMap(baseMap);
        EvolutionSokoSolver.markAllVisitablePositionsOnMap(deadlockMap);
        population = EvolutionSokoSolver.generateBrandNewGeneration(baseMap);
    }

    
    @Override
    public void update(GameContainer gc, int delta) throws SlickException {
        generationFitness = EvolutionSokoSolver.computeFitnessOfGeneration(population, baseMap, deadlockMap);
        
        // Starting at Integer.MAX_VALUE lets the first score win, and strict comparison keeps the
        // earliest index on ties: for scores [5, 3, 3] index 1 is chosen.
        bestFitness = Integer.MAX_VALUE;
        int bestFitnessIndex  = 0;
        int worseFitness = 0;
        
        int i;
        for(i = 0; i < generationFitness.length; i++) {
            if(generationFitness[i] < bestFitness) {
                bestFitnessIndex = i;
                bestFitness = generationFitness[i];
            }
            if(generationFitness[i] > worseFitness) worseFitness = generationFitness[i];
        }
        
        // A fresh clone each frame keeps one frame's replayed moves from piling onto the previous
        // frame's grid.
        currentMap = EvolutionSokoSolver.cloneMap(baseMap);
        EvolutionSokoSolver.MoveInMap(currentMap, population.get(bestFitnessIndex));
        
        mediumFitness = 0;
        
        for(i = 0; i < generationFitness.length; i++) {
            // Rescaling against the worst score turns "lower is better" into "higher is better",
            // and the worst individual gets 0: raw [5, 3, 8] gives worst 8, weights [3, 5, 0] and
            // a mean of 8/3 ≈ 2.67.
            generationFitness[i] = worseFitness - generationFitness[i];
            mediumFitness += generationFitness[i];
        }
        mediumFitness /= generationFitness.length;
        
        this.population = EvolutionSokoSolver.createNextGeneration(population, generationFitness, baseMap);
        generationNum++;
    }

    @Override
    public void render(GameContainer gc, Graphics g) throws SlickException {
    	g.setBackground(Color.white);
        // Panels start 290 px apart, so with 16 px tiles a map fits without overlapping the next
        // panel only up to 18 columns (290 / 16 ≈ 18.1).
        levelDraw.drawLvlAt(10,30,this.baseMap);
        levelDraw.drawLvlAt(300, 30, this.currentMap);
        levelDraw.drawLvlAt(590, 30, this.deadlockMap);
        
        
        trueTypeFont.drawString(10, 10, "Zakladna mapa", Color.black);
        trueTypeFont.drawString(300, 10, "Najlepsie riesenie", Color.black);
        trueTypeFont.drawString(590, 10, "Miesta kde nieje deadlock", Color.black);
        
        trueTypeFont.drawString(10, 600, "Cislo generacie:"+generationNum, Color.black);
        
        trueTypeFont.drawString(10, 620, "Best fitness:"+bestFitness, Color.red);
        trueTypeFont.drawString(10, 640, "Medium fitness:"+mediumFitness, Color.blue);
    }

    public static void main(String[] args) throws SlickException {
        AppGameContainer app = new AppGameContainer(new DallaTix());
        app.setShowFPS(false);
        app.setVSync(true);
        app.setDisplayMode(1024, 768, false);
        app.start();
    }
}
