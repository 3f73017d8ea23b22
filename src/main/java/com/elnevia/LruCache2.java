package com.elnevia;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access-ordered map holding at most 80 entries. The constructor arguments are ignored.
 */
final class LruCache2 extends LinkedHashMap<String,List<WordMatch>>{

	LruCache2(AddressEngine factory, int capacity,
			float load, boolean accessOrder) {
		// Capacity 81 with load factor 1 means the table never resizes before eviction at 81
		// entries.
		super(81, 1f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String,List<WordMatch>> eldest) {
		return size() > 80;
	}


}
