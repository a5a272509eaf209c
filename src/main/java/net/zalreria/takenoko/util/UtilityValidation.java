/*
 * Clamps an index into the bounds of an array and returns either the clamped index or the element
 * at it. For a three-element array, -2 becomes 0 and 7 becomes 2. The array must not be empty:
 * with length 0 the clamp gives -1 and getEnumMode's array access throws.
 */
package net.zalreria.takenoko.util;

public class UtilityValidation {
	public static int getIndexWithCheckingArrayBorder(int index, Object[] values){
		//0以下処理
		if(index < 0){
			//変更する(0となる)
			index = 0;
		}

		//最大値を越えてないか確認
		if((values.length - 1) < index){
			//変更する
			index = values.length - 1;
		}

		return index;
	}

	public static Object getEnumMode(int index, Object[] values){
		// Lets a stored int be turned back into an array element, for example an enum from
		// values(), falling back to the nearest end when out of range.
		return values[getIndexWithCheckingArrayBorder(index, values)];
	}
}
