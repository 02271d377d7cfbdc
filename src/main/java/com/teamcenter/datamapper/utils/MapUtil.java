/*
 * Helpers for sorted maps keyed by dot-separated paths, plus map reversal and HashMap conversion.
 * Path ranges use CHAR_AFTER_DOT, the character right after '.', as an exclusive upper bound, so
 * every key prefix.x sorts between prefix. and prefix plus that character.
 */
package com.teamcenter.datamapper.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class MapUtil {
	
	public static final String CHAR_AFTER_DOT = String.valueOf((char) ('.' + 1));
	
	/**
	 * For prefix a, keys a.x and a.y.z become x and y.z in a new map, while a and ab fall outside
	 * the range.
	 */
	public static <Type> SortedMap<String, Type> getMap(SortedMap<String, Type> map, String prefix) {
		SortedMap<String, Type> subMap = new TreeMap<String, Type>();
		final String nextString = prefix + CHAR_AFTER_DOT;
		prefix += '.';
		Set<String> keySet = map.subMap(prefix, nextString).keySet();
		final int len = prefix.length();
		for (String propName: keySet) {
			subMap.put(propName.substring(len), map.get(propName));
		}
		return subMap;
	}

	@SuppressWarnings("rawtypes")
	public static <Type> SortedMap<String, Type> removeAll(SortedMap<String, Type> map, SortedMap<String, ?> subMap) {
		final Object last = subMap.lastKey(); 
		if (map.size() > subMap.size()) {
			// Keeps the keys before subMap's first key and those from last + "/" through the map's
			// last key.
			SortedMap<String, Type> kept = new TreeMap<String, Type>(map.headMap(subMap.firstKey()));
			kept.putAll(map.subMap(last + CHAR_AFTER_DOT, map.lastKey() + CHAR_AFTER_DOT));
			map = kept;
		} else {
			map.clear();
		}
		
		return map;	
	}	
	
	/**
	 * For prefix b, keys a, b, b.c and c give a, b and c: the prefix key itself stays and only its
	 * dotted descendants go.
	 */
	public static <Type> SortedMap<String, Type> removeAll(SortedMap<String, Type> map, String prefix) {
		TreeMap<String, Type> newMap = new TreeMap<String, Type>();
		
		String firstKey = map.firstKey();
		String prefixDot = prefix + '.';
		if (prefixDot.compareTo(firstKey) > 0) {
			newMap.putAll(map.subMap(firstKey, prefixDot));
		}
		
		prefix += CHAR_AFTER_DOT;
		final String lastKey = map.lastKey() + CHAR_AFTER_DOT;
		if (prefix.compareTo(lastKey) < 1) {
			newMap.putAll(map.subMap(prefix, lastKey));
		}
	
		return newMap;	
	}
	
	public static <Type1, Type2> Map<Type2, Type1> reverseMap(Map<Type1, Type2> map) {
		Map<Type2, Type1> reversedMap = new HashMap<Type2, Type1>();
		
		for (Map.Entry<Type1, Type2> entry: map.entrySet()) {
			reversedMap.put(entry.getValue(), entry.getKey());
		}
		
		return reversedMap;
	}
	
	public static <Type1, Type2> HashMap<Type1, Type2> createHashMap(Map<Type1, Type2> map) {
		
    	try {
    		// A HashMap argument is returned itself, not copied; any other map fails the cast and
    		// is copied.
    		return (HashMap<Type1, Type2>) map;
    	} catch (Throwable t) {
    		return new HashMap<Type1, Type2>(map);
    	}

	}
	
}
