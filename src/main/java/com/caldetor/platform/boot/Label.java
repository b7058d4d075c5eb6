package com.caldetor.platform.boot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Label
{
	/**
	 * Hash of the current image and of the last one confirmed good.
	 */
	public String active;
	public String safe;
	/**
	 * Count of failures reported for the active image; any failure triggers rollback on the next load.
	 */
	public int fail;
	/**
	 * Hashes never accepted again for this label, in insertion order.
	 */
	public Set<String> rejected = new LinkedHashSet<>();
}
