package com.caldetor.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a module jar comes from; handed in by the library's caller, its toString() is logged.
 */
public interface ModuleSource
{
	/**
	 * Digest of the jar's bytes, or null when unknown; read again once the stream is consumed.
	 */
	byte[] digest();

	/**
	 * @param digest Whether the digest is to be known once the stream is consumed.
	 */
	InputStream getInputStream(boolean digest) throws IOException;
}
