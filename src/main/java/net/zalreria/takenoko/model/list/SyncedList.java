package net.zalreria.takenoko.model.list;

import java.util.List;

/**
 * Keyed list whose keys are unique and whose order can be set by index.
 */
public interface SyncedList<T> {

	public void put(String key, T data);

	/**
	 * @category 同じkeyがあればpositionだけ変更し、データ数も減らない
	 * @param index
	 * @param key
	 * @param data
	 */
	public void put(int index, String key, T data);

	public T get(String key);

	/**
	 * @Category インデックス番号が現在のデータ総数以上の場合、末尾に設定される。
	 * @param to
	 * @param key
	 */
	public void move(int to, String key);

	public void remove(String key);

	public void clear();

	public List<T> getList();

	public int size();

	public boolean containsKey(String key);

}
