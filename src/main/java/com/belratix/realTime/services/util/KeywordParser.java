/*
 * Splits a search string on spaces into one exact phrase, a list of optional terms and a list of
 * excluded terms. A caller runs init, then reads must, shouldList and notMustList. Each list stays
 * null until a term of its kind appears.
 */
package com.belratix.realTime.services.util;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KeywordParser {

	private String keyword;

	private int size;

	private String must;

	private List<String> shouldList;

	private List<String> notMustList;

	public void init(String keyword) {
		this.keyword = keyword;
		// init never resets earlier fields, so a blank keyword or a second call leaves previous
		// results in place.
		if (StringUtils.isBlank(keyword)) {
			return;
		}
		String[] keywordArray = keyword.split(" ");
		// size counts raw split pieces, including blanks from doubled spaces, so it can exceed the
		// number of terms kept.
		size = keywordArray.length;
		for (int i = 0; i < keywordArray.length; i++) {
			String item = keywordArray[i].trim();
			if (StringUtils.isBlank(item)) {
				continue;
			}
			// "+foo -bar baz \"x\"" gives must "\"x\"" with its quotes kept, shouldList [foo,
			// baz], notMustList [bar] and size 4. A later quoted term replaces an earlier one.
			if (item.startsWith("\"") && item.endsWith("\"")) {
				must = item;
			} else if (item.startsWith("+")) {
				if (shouldList == null) {
					shouldList = new LinkedList<String>();
				}
				// A lone "+" or "-" still creates the list but adds nothing to it.
				if (item.length() > 1) {
					shouldList.add(item.substring(1));
				}
			} else if (item.startsWith("-")) {
				if (notMustList == null) {
					notMustList = new LinkedList<String>();
				}
				if (item.length() > 1) {
					notMustList.add(item.substring(1));
				}
			} else {
				if (shouldList == null) {
					shouldList = new LinkedList<String>();
				}
				shouldList.add(item);
			}
		}

	}

	public String getMust() {
		return must;
	}

	public void setMust(String must) {
		this.must = must;
	}

	public List<String> getShouldList() {
		return shouldList;
	}

	public void setShouldList(List<String> shouldList) {
		this.shouldList = shouldList;
	}

	public List<String> getNotMustList() {
		return notMustList;
	}

	public void setNotMustList(List<String> notMustList) {
		this.notMustList = notMustList;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "KeywordParser [keyword=" + keyword + ", size=" + size + ", must=" + must + ", shouldList=" + shouldList
				+ ", notMustList=" + notMustList + "]";
	}
	
	

	public static void main(String[] args) {
		KeywordParser rule = new KeywordParser();
		rule.init("123 345"); 
		System.out.println(rule.getMust());
		System.out.println(rule.getShouldList());
		System.out.println(rule.getNotMustList());
	}
}
