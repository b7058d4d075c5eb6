package com.caldetor.platform;

import java.io.IOException;

/**
 * Installs the first module of a boot directory and loads the module to start.
 */
public abstract class BootLoader
{
	/**
	 * Told the running byte total while a module is received.
	 */
	public interface ProgressObserver
	{
		/**
		 * The count is a running total, so its last value equals the jar's length.
		 */
		void received(int count);
	}

	/**
	 * Installs the first module. Boot calls this only while isReady() is false.
	 */
	public abstract void init(ModuleSource source) throws IOException;

	/**
	 * Returns null when no module has been installed yet.
	 */
	public abstract ModuleLoader load() throws IOException;

	public abstract boolean isReady();
}
