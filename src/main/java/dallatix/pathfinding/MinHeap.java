package dallatix.pathfinding;

import java.util.ArrayList;

/**
 * Binary min-heap of AstarNodes ordered by their F cost,
 * used as open and closed list in A* search.
 */
public class MinHeap {
	private final ArrayList<AstarNode> nodes = new ArrayList<>();

	public void add(AstarNode node) {
		nodes.add(node);
		siftUp(nodes.size()-1);
	}

	/**
	 * Removes node with the lowest F cost.
	 * @return removed node
	 */
	public AstarNode remove() {
		// An empty heap throws IndexOutOfBoundsException here, so callers check size() first.
		AstarNode top = nodes.get(0);
		AstarNode last = nodes.remove(nodes.size()-1);
		// The last node is taken out before the root is overwritten; if it was the only node, the
		// heap is now empty and nothing moves up.
		if(!nodes.isEmpty()) {
			nodes.set(0, last);
			siftDown(0);
		}
		return top;
	}

	/**
	 * Finds stored node on the same position as given node.
	 * @param node
	 * @return index of stored node or -1
	 */
	public int containsAt(AstarNode node) {
		// Linear scan that matches by x and y only, not by cost, so a node with another F cost at
		// the same tile still counts.
		for(int i = 0; i < nodes.size(); i++) {
			if(nodes.get(i).getX() == node.getX() && nodes.get(i).getY() == node.getY()) {
				return i;
			}
		}
		return -1;
	}

	public AstarNode getNodeAt(int index) {
		return nodes.get(index);
	}

	/**
	 * Restores heap order after costs of stored nodes were changed.
	 */
	public void fixHeap() {
		// Bottom-up heapify. Nodes from size/2 on are leaves, and children are sifted before their
		// parents. With 7 nodes, indexes 2, 1, 0 are sifted.
		for(int i = nodes.size()/2 - 1; i >= 0; i--) {
			siftDown(i);
		}
	}

	public int size() {
		return nodes.size();
	}

	private void siftUp(int index) {
		// The parent of index i is (i-1)/2, so index 4 compares with index 1.
		while(index > 0 && nodes.get(index).compareTo(nodes.get((index-1)/2)) < 0) {
			swap(index, (index-1)/2);
			index = (index-1)/2;
		}
	}

	private void siftDown(int index) {
		while(true) {
			int smallest = index;
			int left = 2*index + 1;
			int right = left + 1;
			if(left < nodes.size() && nodes.get(left).compareTo(nodes.get(smallest)) < 0) {
				smallest = left;
			}
			if(right < nodes.size() && nodes.get(right).compareTo(nodes.get(smallest)) < 0) {
				smallest = right;
			}
			if(smallest == index) {
				return;
			}
			swap(index, smallest);
			index = smallest;
		}
	}

	private void swap(int i, int j) {
		AstarNode temp = nodes.get(i);
		nodes.set(i, nodes.get(j));
		nodes.set(j, temp);
	}
}
