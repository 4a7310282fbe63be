package com.daltador.render.effects;

import java.util.Collections;
import java.util.List;

/**
 * The result of laying a line out for the current moment.
 * centerY is the height's midpoint.
 */
public record Frame(List<Piece> pieces, float scale, float rotation, float offsetY,
					float width, float height, float alpha) {

	/**
	 * Scale 1 keeps EMPTY neutral under scaling; alpha 0 draws nothing.
	 */
	public static final Frame EMPTY = new Frame(Collections.emptyList(), 1.0f, 0f, 0f, 0f, 0f, 0f);

	/**
	 * Height 9 gives 4.5.
	 */
	public float centerY() {
		return height / 2f;
	}

	public boolean isEmpty() {
		return pieces.isEmpty();
	}
}
