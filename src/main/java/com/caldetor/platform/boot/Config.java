/*
 * Jackson-mapped root of the boot state, mapping each label name to its Label record.
 */
package com.caldetor.platform.boot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
class Config
{
	public Map<String, Label> labels = new HashMap<>();
}
