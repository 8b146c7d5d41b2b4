/*
 * Size-bounded key/value cache with expiry per entry. A LinkedHashMap in access order drops the
 * least recently used entry once the size passes cacheSize, and each value carries an absolute
 * expiry time that is checked on read. Expired entries are removed lazily by get, or all at once
 * by eliminate. Every method that touches the map is synchronized on the cache instance.
 */
package com.velbetia.ad.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用缓存：超过容量时移除最久未访问的元素；过期时间为 0 表示不过期。
 */
public class LRUCache<K, V> implements Cache<K, V> {

	private final int cacheSize;
	private final long defaultExpire;
	private final LinkedHashMap<K, Entry<V>> map;

	private static class Entry<V> {
		final V value;
		/**
		 * Absolute time in milliseconds since the epoch; 0 means the entry never expires.
		 */
		final long expireAt;

		Entry(V value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean expired(long now) {
			// An entry counts as expired from the exact moment expireAt is reached, not just after
			// it.
			return expireAt > 0 && now >= expireAt;
		}
	}

	/**
	 * @param cacheSize
	 *            缓存容量
	 * @param defaultExpire
	 *            默认过期间隔(毫秒)，0 不过期
	 */
	public LRUCache(int cacheSize, long defaultExpire) {
		this.cacheSize = cacheSize;
		this.defaultExpire = defaultExpire;
		// The third argument, accessOrder = true, makes each get move its entry to the tail, so
		// the eldest entry is the least recently used one.
		this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				// Checked after each insertion: with cacheSize 2, a put of a third distinct key
				// removes the entry read or written longest ago.
				return size() > LRUCache.this.cacheSize;
			}
		};
	}

	@Override
	public synchronized void put(K key, V value) {
		put(key, value, defaultExpire);
	}

	@Override
	public synchronized void put(K key, V value, long expire) {
		// A zero or negative expire is stored as 0, so the entry never expires; expire 5000 at
		// time T is stored as T + 5000.
		map.put(key, new Entry<V>(value, expire > 0 ? System.currentTimeMillis() + expire : 0));
	}

	@Override
	public synchronized V get(K key) {
		Entry<V> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		// The lookup has already refreshed the access order; an expired entry is then dropped and
		// reported as absent.
		if (entry.expired(System.currentTimeMillis())) {
			map.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	public synchronized int eliminate() {
		long now = System.currentTimeMillis();
		int count = 0;
		// Iterating the values does not count as access, so LRU order is kept; removing through
		// the iterator avoids a ConcurrentModificationException.
		for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext();) {
			if (it.next().expired(now)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public synchronized void remove(K key) {
		map.remove(key);
	}

	@Override
	public synchronized void clear() {
		map.clear();
	}

	@Override
	public int getCacheSize() {
		return cacheSize;
	}

	@Override
	public long getDefaultExpire() {
		return defaultExpire;
	}

	@Override
	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public synchronized boolean isFull() {
		// Full means at or above capacity, since eviction keeps the size at most cacheSize.
		return map.size() >= cacheSize;
	}

	@Override
	public synchronized int size() {
		return map.size();
	}
}
