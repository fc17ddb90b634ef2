/*
 * Copies a two-name HashSet into a list and sorts it, the same way parserWhenGroupBy orders its
 * field names.
 */
package com.belratix.realTime.services.test;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Test {

	public static void main(String[] args) {
		List<String> _meatResult = new LinkedList<String>();
		Set<String> meatResult = new HashSet<String>();
		meatResult.add("lineId");
		meatResult.add("uid");
		_meatResult.addAll(meatResult);
		// Sorting removes the hash order, so this prints [lineId, uid].
		Collections.sort(_meatResult);
		System.out.println(_meatResult);
	}

}
