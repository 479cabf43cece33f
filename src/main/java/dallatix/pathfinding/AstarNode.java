package dallatix.pathfinding;

/**
 * AstarNode class is a implementation of one node used in AStar path-finding
 * alorithm. 
 */
public class AstarNode implements Comparable<AstarNode> {
	/**
	 * Node of the A* search; nodes are ordered by F = G + H.
	 */
	private final int x;
	private final int y;
	private final boolean passable;
	/**
	 * G and H are mutable because the search lowers G for nodes already in the open list and sets
	 * H after creation.
	 */
	private int gCost;
	private int hCost;
	
	/**
         * Constructor of AstarNode
         * @param x
         * @param y
         * @param passable
         * @param gCost
         * @param hCost
         */
	public  AstarNode(int x, int y, boolean passable, int gCost, int hCost) {
		this.x = x;
		this.y = y;
		this.passable = passable;
		this.gCost = gCost;
		this.hCost = hCost;
	}

        /**
         * Returns H cost of node.
         * @return int hCost
         */
	public int getHCost() {
		return this.hCost;
	}
	
	public void setHCost(int cost) {
		this.hCost = cost;
	}
	
	public int getGCost() {
		return this.gCost;
	}

	public void setGCost(int cost) {
		this.gCost = cost;
	}
	
	public int getFCost() {
		return this.hCost+this.gCost;
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	@Override
	public int compareTo(AstarNode o) {
		// The subtraction gives the right sign only while costs stay far from the int limits.
		return (this.getFCost() - o.getFCost());
	}
}
