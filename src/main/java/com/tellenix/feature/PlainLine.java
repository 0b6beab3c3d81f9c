package com.tellenix.feature;

/**
 *
 * Simulates a Feature object when the content of the line is preserved as-is
 * without any attempt at parsing. This includes comment lines.
 *
 *
 */
public final class PlainLine extends Feature {

	// Variables
	private String text;

	/*
	 *
	 * Builders
	 *
	 */

	public PlainLine(LicenseLine source) {
		// The text is stored verbatim so toString reproduces the line exactly.
		text = source.getRawText();
		fileId = source.getRawText();
		unsigned = false;
	}

	/**
	 * Does nothing; a plain line needs no initialization.
	 *
	 *
	 */
	@Override
	public final void initialize() {
	}

	/**
	 *
	 * Returns the license line text data. This is a verbatim duplicate of
	 * the input.
	 * 
	 * @return text
	 */
	@Override
	public final String toString() {
		return text;
	}
}
