/*
 * A mutable holder with public fields. The no-argument constructor leaves both fields null, for
 * callers that fill them in later.
 */
package com.soldetix.muse.proxy.handler.web;

import java.io.Serializable;

/**
 * A plain key-value pair, such as the name and value of a custom HTTP header.
 */
public class Pair<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public K key = null;
	public V value = null;

	public Pair()
	{
	}

	public Pair(K key, V value)
	{
		this.key = key;
		this.value = value;
	}
}
