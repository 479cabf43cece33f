package dallatix.pathfinding;

import java.util.ArrayList;

/**
 * Implementation of A star search algorithm
 */
public class Astar {
    
    /**
     * Finds minimal distance between start and end position 
     * using A* search algorithm
     * @param map
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     * @param ignoreBoxes
     * @return int path length between positions
     */
	public static int lengthOfPathBetweenTilesInMap(ArrayList<char[]> map, int fromX, int fromY, int toX, int toY, boolean ignoreBoxes) {
		
		
		// Same tile: returns 0 without searching.
		if(fromX == toX && fromY == toY) {
			return 0;
		}
		
		int pathLength = 0;
		
		MinHeap openList = new MinHeap();
		// The closed list is only used for membership checks, never for ordering.
		MinHeap closedList = new MinHeap();
	
		openList.add(new AstarNode(fromX, fromY, true, 0, Astar.manhattanDistanceFromTo(fromX, fromY, toX, toY)));
		
		boolean finished = false;
		
		while(!finished) {
			
			AstarNode current = openList.remove();
			
			closedList.add(current);
			
			// The goal is tested when a node is removed, not when it is added, so the returned G
			// cost is the shortest path with the Manhattan heuristic on unit steps.
			if(current.getX() == toX && current.getY() == toY) {
				
				pathLength = current.getGCost();
				
				return pathLength;
			}		
			
			ArrayList<AstarNode> adjacentNodes;
			
			if(ignoreBoxes) {
				adjacentNodes = Astar.getAdjacentPassableNodesFromMapIgnoreBoxes(map, current, closedList);
			}
			else {
				adjacentNodes = Astar.getAdjacentPassableNodesFromMap(map, current, closedList);
			}
			
			for(int i = 0; i < adjacentNodes.size(); i++) {
				
				AstarNode currentAdj = adjacentNodes.get(i);
			
				int currentPosInOpenList = openList.containsAt(currentAdj);
				
				// Nodes new to the open list get their H cost here, because the adjacent-node
				// helpers create them with H = 0.
				if(currentPosInOpenList == -1) {
					
					currentAdj.setHCost(Astar.manhattanDistanceFromTo(currentAdj.getX(), currentAdj.getY(), toX, toY));
				
					openList.add(currentAdj);
				}
				else if (openList.getNodeAt(currentPosInOpenList).getGCost() > (current.getGCost() + 1) ) {
					
					// Lowering G changes F, so the heap must be reordered.
					openList.getNodeAt(currentPosInOpenList).setGCost(current.getGCost() + 1);
					openList.fixHeap();
					
				}
			}
			// An empty open list means the target is unreachable; the result is then -1.
			if(openList.size() == 0) {
				return -1;
			}
		}
		return pathLength;
	}
        
        /**
         * Returns passable adjacent nodes.
         * @param map
         * @param node
         * @param closedList
         * @return passable nodes which are adjacent to given node
         */
        public static ArrayList<AstarNode> getAdjacentPassableNodesFromMap(ArrayList<char[]> map, AstarNode node, MinHeap closedList) {
		
		ArrayList<AstarNode> adjacents = new ArrayList<>();
		
		// Only '.' and ' ' are passable here, so boxes, walls and any other symbol block. A target
		// on such a tile yields -1.
		if(node.getX() > 0 && 
					    (map.get(node.getY())[node.getX()-1] == '.' || 
					    map.get(node.getY())[node.getX()-1] == ' ')) {
			AstarNode newNode = new AstarNode(node.getX()-1, node.getY(), true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		if(node.getX() < (map.get(node.getY()).length-1) && 
						(map.get(node.getY())[node.getX()+1] == '.' ||
						map.get(node.getY())[node.getX()+1] == ' ')) {
			AstarNode newNode = new AstarNode(node.getX()+1, node.getY(), true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}		
		
		if(node.getY() > 0 && 
						(map.get(node.getY()-1)[node.getX()] == '.' || 
						map.get(node.getY()-1)[node.getX()] == ' ')) {
			AstarNode newNode = new AstarNode(node.getX(), node.getY()-1, true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		if(node.getY() < (map.size()-1) && 
						(map.get(node.getY()+1)[node.getX()] == '.' ||
						map.get(node.getY()+1)[node.getX()] == ' ')) {
			AstarNode newNode = new AstarNode(node.getX(), node.getY()+1, true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		return adjacents;
	}
	
        /**
         * Returns passable nodes locally adjacent to given node
         * @param map - game map
         * @param node - current node to examine
         * @param closedList - MinHeap of closed List.
         * @return  adjacent passable nodes
         */
	public static ArrayList<AstarNode> getAdjacentPassableNodesFromMapIgnoreBoxes(ArrayList<char[]> map, AstarNode node, MinHeap closedList) {
		
		ArrayList<AstarNode> adjacents = new ArrayList<>();
		
		// With boxes ignored, anything except '#' is passable.
		if(node.getX() > 0 && map.get(node.getY())[node.getX()-1] != '#') {
			AstarNode newNode = new AstarNode(node.getX()-1, node.getY(), true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		if(node.getX() < (map.get(node.getY()).length-1) && map.get(node.getY())[node.getX()+1] != '#') {
			AstarNode newNode = new AstarNode(node.getX()+1, node.getY(), true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}		
		
		if(node.getY() > 0 && map.get(node.getY()-1)[node.getX()] != '#') {
			AstarNode newNode = new AstarNode(node.getX(), node.getY()-1, true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		if(node.getY() < (map.size()-1) && map.get(node.getY()+1)[node.getX()] != '#') {
			AstarNode newNode = new AstarNode(node.getX(), node.getY()+1, true, node.getGCost()+1, 0);
			if(closedList.containsAt(newNode) == -1) {
				adjacents.add(newNode);
			}
		}
		
		return adjacents;
	}
        
        /**
         * From two given point coordinates returns manhattan distance between them.
         * @param fromX
         * @param fromY
         * @param toX
         * @param toY
         * @return integer manhattan distance between two points.
         */
	public static int manhattanDistanceFromTo(int fromX, int fromY, int toX, int toY) {
		
		// For example, (1, 2) to (4, 0) gives 3 + 2 = 5.
		return Math.abs(fromY-toY) + Math.abs(fromX-toX);
	}
}
