package net.zalreria.takenoko.model.list;

import java.util.ArrayList;
import java.util.List;

public class SyncedListDataSet<T> extends ListDataSet<T> implements
		SyncedList<T> {

	public SyncedListDataSet() {
		super();
	}

	@Override
	public void put(String key, T data) {
		request(Type.PUT, 0, key, data);
	}

	/**
	 * @category 同じkeyがあればpositionだけ変更し、データ数も減らない
	 * @param index
	 * @param key
	 * @param data
	 */
	@Override
	public void put(int index, String key, T data) {
		request(Type.PUT_INDEX, index, key, data);
	}

	@Override
	public T get(String key) {
		return request(Type.GET, 0, key, null);
	}

	/**
	 * @Category インデックス番号が現在のデータ総数以上の場合、末尾に設定される。
	 * @param index
	 * @param key
	 */
	@Override
	public void move(int index, String key) {
		request(Type.MOVE, index, key, null);
	}

	@Override
	public void remove(String key) {
		request(Type.REMOVE, -1, key, null);
	}

	@Override
	public void clear() {
		request(Type.CLEAR, 0, null, null);
	}

	@Override
	public synchronized List<T> getList() {
		// Returns a copy, so changes to the result do not reach this set. It takes the same lock
		// as request, so the copy is never made in the middle of a change.
		return new ArrayList<T>(list);
	}

	/**
	 * Every overridden operation except getList runs through this single synchronized method, so
	 * those calls, and getList, run one at a time per instance.
	 */
	private synchronized T request(Type type, int index, String key, T data) {
		switch (type) {
		case PUT:
			super.put(key, data);
			break;
		case PUT_INDEX:
			super.put(index, key, data);
			break;
		case GET:
			return super.get(key);
		case MOVE:
			// An index at or past the size goes to the last slot, e.g. size 3 and index 5 move to
			// 2. When empty this gives -1, but no key is found, so nothing moves.
			super.move(size() <= index ? size() - 1 : index, key);
			break;
		case REMOVE:
			super.remove(key);
			break;
		case CLEAR:
			super.clear();
			break;
		}

		return null;
	}

	private static enum Type {
		PUT, PUT_INDEX, GET, MOVE, REMOVE, CLEAR
	}

}
