package com.caldetor.platform;

import java.net.MalformedURLException;

/**
 * Loads the classes of one module jar and creates its module.
 */
public interface ModuleLoader
{
	ClassLoader getClassLoader() throws MalformedURLException;

	/**
	 * Throws when no module can be made, such as without an ApplicationModule entry.
	 */
	Module module() throws Exception;

	void close();
}
