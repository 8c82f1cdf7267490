/*
 * Base for sounds played from a stream, keeping the source location as a string.
 */
package com.dornetor.theatre3.audiosystem;

public abstract class StreamingSound extends Sound {

	protected String url = null;

	protected StreamingSound() {
	}

	protected StreamingSound(String url) {
		this.url = url;
	}
}
