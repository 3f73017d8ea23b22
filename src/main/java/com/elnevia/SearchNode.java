/*
 * One search choice: a source plus an index into each of its three lists, with the total cost
 * fixed at construction. The cost sums the three chosen entries' costs and adds 20 when permuted,
 * so 3 + 5 + 0 permuted gives 28.
 */
package com.elnevia;

final class SearchNode implements Comparable {
	final int sourceIndex;
	final int firstIndex;
	final int secondIndex;
	final int thirdIndex;
	final boolean permuted;
	final int cost;
	private int sequence;

	SearchNode(CandidateSearch search, int sequence, int sourceIndex, int firstIndex,
			int secondIndex, int thirdIndex, boolean permuted) {
		this.sequence = sequence;
		this.sourceIndex = sourceIndex;
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		this.thirdIndex = thirdIndex;
		this.permuted = permuted;
		CandidateSource source = search.sources.get(sourceIndex);
		int cost = source.first.get(this.firstIndex).cost;
		cost += source.second.get(this.secondIndex).cost;
		cost += source.third.get(this.thirdIndex).cost;
		if (this.permuted) {
			cost += 20;
		}

		this.cost = cost;
	}

	public int compareTo(Object o) {
		SearchNode that = (SearchNode) o;
		int cmp = Integer.compare(this.cost, that.cost);
		// Equal costs fall back to sequence, so earlier-numbered nodes come first and ties order
		// deterministically.
		return cmp == 0 ? Integer.compare(this.sequence, that.sequence) : cmp;
	}
}
