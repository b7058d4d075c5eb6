/*
 * Binds an Image to a label in a Manager and serves it as a ModuleLoader. A class loader over the
 * jar, whose parent is the Module class's loader, instantiates the class named by the manifest's
 * ApplicationModule attribute. fail and ok report the load outcome back to the Manager, which uses
 * it to roll the label back to its safe image. install replaces the label's active image unless
 * the source has no digest or its hash was rejected before.
 */
package com.caldetor.platform.boot;

import com.caldetor.platform.BootLoader;
import com.caldetor.platform.Module;
import com.caldetor.platform.ModuleLoader;
import com.caldetor.platform.ModuleSource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Base64;

public class LabeledImage extends Image implements ModuleLoader
{
	private String label;
	private URLClassLoader classloader;
	private Manager manager;
	private boolean failed;
	private boolean safeImage;

	public LabeledImage(Manager manager, String key, Image image, boolean safeImage)
	{
		super(image);
		this.manager = manager;
		this.label = key;
		this.safeImage = safeImage;
	}

	/**
	 * Install a new image backing this label.
	 * @param source New source image.
	 * @param progress Progress reporting callback.
	 * @return If the image was accepted.
	 * @throws IOException
	 */
	public boolean install(ModuleSource source, BootLoader.ProgressObserver progress) throws IOException
	{
		byte[] digest = source.digest();
		if (digest == null) return false ;

		// URL-safe Base64, as in Manager.install, so the value matches the stored file hashes and
		// the rejected set.
		String hash = Base64.getUrlEncoder().encodeToString(digest);
		if (manager.isRejected(label,hash))
			return false;

		Image image = manager.install(source,progress);
		manager.active(label,image);
		return true ;
	}

	public String getLabel()
	{
		return label;
	}

	public boolean isFailedImage()
	{
		return failed;
	}

	public boolean isSafeImage()
	{
		return safeImage;
	}

	@Override
	public ClassLoader getClassLoader() throws MalformedURLException
	{
		// Built on first use and reused until close clears it; the next call after close builds a
		// fresh loader.
		if (classloader == null)
		{
			classloader = new URLClassLoader(new URL[] { getURL() },Module.class.getClassLoader());
		}

		return classloader;
	}

	@Override
	public Module module() throws Exception
	{
		String main = getManifest().getMainAttributes().getValue("ApplicationModule");
		if (main == null) throw new RuntimeException(String.format("ApplicationModule not defined in '%s'",getURL()));
		return getClassLoader().loadClass(main).asSubclass(Module.class).newInstance();
	}

	@Override
	public void close()
	{
		try
		{
			if (classloader != null)
			{
				classloader.close();
			}
		}
		catch (IOException ioex)
		{
			// failures closing the class loader are ignored
		}
		finally
		{
			classloader = null;
		}
	}

	public void fail() throws IOException
	{
		try
		{
			manager.fail(label,getHash());
		}
		finally
		{
			// Set in finally so the image counts as failed even if persisting the failure throws.
			failed = true ;
		}
	}

	public void ok() throws IOException
	{
		manager.ok(label,getHash());
	}
}
