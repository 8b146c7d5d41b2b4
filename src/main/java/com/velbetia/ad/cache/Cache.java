package com.velbetia.ad.cache;

/**
 * 缓存接口
 * 
 */
public interface Cache<K, V> {

	/**
	 * 存放或更新缓存
	 * 
	 * @param key
	 * @param value
	 */
	public void put(K key, V value);

	/**
	 * 向缓存存入元素，并指定过期间隔。
	 * 
	 * @param key
	 *            键值
	 * @param value
	 *            数据
	 * @param expire
	 *            过期时间,只对当前元素有效。
	 */
	public void put(K key, V value, long expire);

	/**
	 * 从缓存获取对象
	 * 
	 * @param key
	 * @return
	 */
	public V get(K key);

	/**
	 * 清除过期元素，并返回被清除的元素个数。
	 * 
	 * @return 返回被清除的元素个数。
	 */
	public int eliminate();

	/**
	 * 从缓存中清除键值为key的元素。
	 * 
	 * @param key
	 *            要清除的元素的key值
	 */
	public void remove(K key);

	/**
	 * 清除缓存
	 */
	public void clear();

	/**
	 * 获取缓存容量
	 * 
	 * @return
	 */
	public int getCacheSize();

	/**
	 * 获取默认的缓存过期时间
	 * 
	 * @return defaultExpire 缓存过期时间(单位：毫秒)
	 */
	public long getDefaultExpire();

	/**
	 * 判断缓存是否为空
	 */
	public boolean isEmpty();

	/**
	 * 判断缓存是否达到上限
	 * 
	 * @return
	 */
	public boolean isFull();

	/**
	 * 获取缓存中元素的个数
	 * 
	 * @return 元素的个数
	 */
	public int size();

}
