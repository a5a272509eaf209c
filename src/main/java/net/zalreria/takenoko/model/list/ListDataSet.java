/*
 * Pairs string keys with values in two parallel lists, so entries can be found by key while
 * keeping a position order. Every method that changes data changes both lists at the same index,
 * so index i of keys always names index i of list. Lookups search linearly with indexOf.
 */
package net.zalreria.takenoko.model.list;

import java.util.ArrayList;
import java.util.List;

public class ListDataSet<T> {
	protected List<String> keys = new ArrayList<String>();
	protected List<T> list = new ArrayList<T>();

	public boolean containsKey(String key) {
		// The empty check is only a shortcut, since indexOf on an empty list already gives -1.
		return keys.size() == 0 ? false : keys.indexOf(key) >= 0;
	}

	public T getValue(int index) {
		return list.get(index);
	}

	public T get(String key) {
		if (containsKey(key)) {
			int i = keys.indexOf(key);
			return list.get(i);
		} else {
			return null;
		}
	}

	public void remove(String key) {
		if (containsKey(key)) {
			int pos = keys.indexOf(key);
			keys.remove(pos);
			list.remove(pos);
		}
	}

	public void clear() {
		keys.clear();
		list.clear();
	}

	public void put(String key, T data) {
		if (containsKey(key)) {
			int pos = keys.indexOf(key);
			// An existing key keeps its position and only its value is replaced, so size stays the
			// same.
			list.set(pos, data);
		} else {
			keys.add(key);
			list.add(data);
		}
	}

	/**
	 * @category 同じkeyがあればpositionだけ変更し、データ数も減らない
	 * @param to
	 * @param key
	 * @param data
	 */
	public void put(int to, String key, T data) {
		if (containsKey(key)) {
			// In this branch the passed data is dropped, and the old value moves along with its
			// key.
			move(to, key);
		} else {
			// to must be from 0 to size(), or ArrayList throws IndexOutOfBoundsException.
			keys.add(to, key);
			list.add(to, data);
		}
	}

	public void move(int to, String key) {
		int from = keys.indexOf(key);
		if (from >= 0) {
			// The entry is removed before it is inserted, so to indexes the shortened list: with
			// keys [a,b,c], move(2,"a") gives [b,c] and then [b,c,a], while move(3,"a") throws.
			keys.add(to, keys.remove(from));
			list.add(to, list.remove(from));
		}
	}

	public List<String> getKeys() {
		// Returns the live list, so changes made through it skip the key and value pairing.
		return keys;
	}

	public List<T> getList() {
		return list;
	}

	public int size() {
		return keys.size();
	}
}
