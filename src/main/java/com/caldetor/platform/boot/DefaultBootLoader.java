/*
 * Boots a single image under the fixed label "application", kept by a Manager rooted at the given
 * directory. init installs the source, makes it active and marks it good at once, so it is also
 * the safe fallback. load returns that label's image, and isReady reports whether one exists.
 */
package com.caldetor.platform.boot;

import com.caldetor.platform.BootLoader;
import com.caldetor.platform.ModuleLoader;
import com.caldetor.platform.ModuleSource;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class DefaultBootLoader extends BootLoader
{
	private static final Logger LOGGER = Logger.getLogger(DefaultBootLoader.class.getName());

	private Manager manager;

	public DefaultBootLoader(File directory)
	{
		manager = new Manager(directory);
	}

	@Override
	public void init(ModuleSource source) throws IOException
	{
		LOGGER.fine(String.format("Initialising loader with %s", source));
		Image newImage = manager.install(source, count -> {});
		manager.active("application", newImage);
		manager.ok("application", newImage.getHash());
		LOGGER.fine("Bootloader initialised");
	}

	@Override
	public ModuleLoader load() throws IOException
	{
		return manager.image("application");
	}

	@Override
	public boolean isReady()
	{
		try
		{
			// Going through load means this check can also roll back a failed image and rewrite
			// the config.
			return load() != null ;
		}
		catch (IOException e)
		{
			return false ;
		}
	}
}
