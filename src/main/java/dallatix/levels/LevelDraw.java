/*
 * Loads one level from a text file and draws any character grid as 16 px tiles.
 * readMapFromFileById scans for a header line of the form "; <number>", skips the line after it,
 * and collects the following rows until a blank line or the end of the file, turning '*' into
 * floor. drawLvlAt maps each character to one of the images loaded when the object is built. The
 * grids it returns are what DallaTix copies and hands to the solver.
 */
package dallatix.levels;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Draws level map to given position and
 * loads map from file with given ID
 */
public class LevelDraw {
    static final Charset ENCODING = StandardCharsets.UTF_8;
    /**
     * Resolved against the working directory, so the program must start from the folder that holds
     * assets.
     */
    static final String mapFilePath = "assets/schaul.txt" ;
    static final int TILE_SIZE = 16;
    private final String floorImgFilePath = "assets/textures/floor_16.png";
    private final String boxImgFilePath  = "assets/textures/box_16.png";
    private final String sokoImgFilePath  = "assets/textures/tpack_16.png";
    private final String holeImgFilePath = "assets/textures/hole_16.png";
    private final String wallImgFilePath  = "assets/textures/wall_16.png";
    private final String goalImgFilePath = "assets/textures/goal_16.png";
    private final String visitableImgFilePath  = "assets/textures/visitable_16.png";
    
    /**
     * Images are created at field initialisation, which is why the constructor declares
     * SlickException.
     */
    private Image floorImg = new Image(floorImgFilePath);
    private Image wallImg  = new Image(wallImgFilePath);
    private Image sokoImg  = new Image(sokoImgFilePath);
    private Image holeImg = new Image(holeImgFilePath);
    private Image boxImg  = new Image(boxImgFilePath);
    private Image goalImg = new Image(goalImgFilePath);
    private Image visitableImg  = new Image(visitableImgFilePath);
    
    public LevelDraw() throws SlickException {
        
        
    }
    // function for getting specific map from ID
    public ArrayList<char[]> readMapFromFileById(int id) throws IOException {
        ArrayList<char[]> map = new ArrayList<>();
        Path path = Paths.get(mapFilePath);
        System.out.println(path.toString());
        try (BufferedReader reader = Files.newBufferedReader(path, ENCODING)) {
            String line = null;
            // Matches the first optionally signed integer on a line.
            Pattern pattern = Pattern.compile("-?\\d+");
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher( line );

                matcher.find();
                // group() is evaluated only for lines that start with "; ". The first number is
                // compared to id as text, so "; 6" and "; Level 6" match id 6, while "; 06" and ";
                // 16" do not.
                if(line.length() >= 3 && line.charAt(0) == ';' && line.charAt(1) == ' ' && 0 == matcher.group().compareTo(Integer.toString(id))) {
                    line = reader.readLine();
                    int i = 0;
                    // Rows are read until a blank line or end of file; scanning of later lines
                    // then continues to the end of the file.
                    for(line=reader.readLine(); line != null && line.length() > 0; line = reader.readLine(), i++) {
                        map.add(i, line.toCharArray());
                        for(int j = 0; j < map.get(i).length; j++) {
                            // A '*' is stored as ' ', so it is drawn as plain floor and treated as
                            // open floor by any code that tests for ' '.
                            if(map.get(i)[j] == '*') map.get(i)[j] = ' ';
                        }
                    }
                }
            }
        }
        // Returns an empty list when no header matched, which DallaTix checks for.
        return map;
    }
    
    public void drawLvlAt(int xpos, int ypos,ArrayList<char[]> level) {
        // Rows may differ in length; each is drawn to its own length. The cell at row i, column j
        // goes to (xpos + 16j, ypos + 16i): row 3, column 2 from (10, 30) lands at (42, 78).
        for (int i = 0; i < level.size(); i++){
            for (int j = 0; j < level.get(i).length; j++){
                // Characters without a case, including '*', draw nothing and leave the background
                // visible; 's' and '@' share the same image.
                switch (level.get(i)[j]){
                    // place for wall
                    case '#':
                        wallImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    // place for floor
                    case ' ':
                        floorImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    // place for a box
                    case '$':
                        boxImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    // place for a hole
                    case '.':
                        holeImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    // place for a soko
                    case 's':
                        sokoImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;	
                    case '@':
                        sokoImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    case 'x':
                        goalImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                    case 'v':
                        visitableImg.draw(xpos+j*TILE_SIZE, ypos+i*TILE_SIZE);
                        break;
                }
            }
        }
    }
}
