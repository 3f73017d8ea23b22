package com.elnevia;

/**
 * Orders nodes by cost, with ties broken by creation sequence so the poll order is deterministic.
 */
final class SearchNode implements Comparable {
	final int sourceIndex;
	final int i0;
	final int i1;
	final int i2;
	final boolean permuted;
	final int cost;
	private int sequence;

	SearchNode(CandidateSearch search, int sequence, int sourceIndex, int i0, int i1, int i2,
			boolean permuted) {
		this.sequence = sequence;
		this.sourceIndex = sourceIndex;
		this.i0 = i0;
		this.i1 = i1;
		this.i2 = i2;
		this.permuted = permuted;
		CandidateSource source = search.sources.get(sourceIndex);
		int cost = source.first.get(this.i0).cost;
		cost += source.second.get(this.i1).cost;
		cost += source.third.get(this.i2).cost;
		if (this.permuted) {
			// The permuted flag adds a fixed penalty of 20 so that reordered words rank after
			// exact-order matches of equal cost.
			cost += 20;
		}

		this.cost = cost;
	}

	public int compareTo(Object o) {
		SearchNode that = (SearchNode) o;
		int cmp = Integer.compare(this.cost, that.cost);
		return cmp == 0 ? Integer.compare(this.sequence, that.sequence) : cmp;
	}
}
