/*
 * Keeps the composing text as MAX_LAYER lists of StrSegment objects. An insert or delete at a
 * layer reaches that layer and every higher index, and toString joins one layer's segments in
 * order. The same segment object is added to each layer it reaches, so a change to its string
 * shows in all of them. The layers are indexes 0 and 1, and clear empties both.
 */
package com.brarivan;

import java.util.ArrayList;

/**
 * The text being composed, held in layers. A segment inserted at a layer stands in that layer
 * and in every layer above it, so the top layers always read what was typed.
 */
public class ComposingText {
	public static final int LAYER1 = 1;
	/**
	 * This is also the number of layers the constructor builds, so a layer argument of MAX_LAYER
	 * or more throws IndexOutOfBoundsException from ArrayList.get.
	 */
	private static final int MAX_LAYER = 2;

	private final ArrayList<ArrayList<StrSegment>> mLayers = new ArrayList<ArrayList<StrSegment>>();

	public ComposingText() {
		for (int i = 0; i < MAX_LAYER; i++) {
			mLayers.add(new ArrayList<StrSegment>());
		}
	}

	/**
	 * @return the number of segments in the layer
	 */
	public int size(int layer) {
		return mLayers.get(layer).size();
	}

	/**
	 * Appends a segment to layer1 and to every layer above it.
	 * 
	 * @param layer1 the lowest layer that takes the segment
	 * @param layer2 the layer the caller reads it back from, which holds it whenever it is at or
	 *          above layer1
	 * @param str the segment
	 */
	public void insertStrSegment(int layer1, int layer2, StrSegment str) {
		// Inserting at LAYER1 (1) touches only layer 1; inserting at 0 touches layers 0 and 1.
		for (int i = layer1; i < MAX_LAYER; i++) {
			mLayers.get(i).add(str);
		}
	}

	public String toString(int layer) {
		StringBuilder buf = new StringBuilder();
		for (StrSegment seg : mLayers.get(layer)) {
			buf.append(seg.string);
		}
		return buf.toString();
	}

	/**
	 * Deletes the segment before the cursor, which stands at the end, from the layer and every
	 * layer above it. Nothing stands right of the cursor.
	 */
	public void delete(int layer, boolean rightside) {
		// With rightside true the loop never runs and nothing is removed; an empty layer is
		// skipped rather than failing.
		for (int i = layer; !rightside && i < MAX_LAYER; i++) {
			ArrayList<StrSegment> segs = mLayers.get(i);
			if (!segs.isEmpty()) {
				segs.remove(segs.size() - 1);
			}
		}
	}

	public void clear() {
		for (ArrayList<StrSegment> segs : mLayers) {
			segs.clear();
		}
	}
}
