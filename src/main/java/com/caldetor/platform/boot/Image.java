/*
 * Refers to a module jar stored as the hash plus ".jar" in an image directory, and exposes its
 * hash, file URL and a manifest that is read lazily and cached. The copy constructor shares the
 * file, the hash and any cached manifest, so a subclass can wrap an existing image.
 */
package com.caldetor.platform.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Image
{
	private static Manifest manifest(File file) throws IOException
	{
		JarFile jar = new JarFile(file);
		try
		{
			return jar.getManifest();
		}
		finally
		{
			jar.close();
		}
	}

	static File fileForHash(File base, String hash)
	{
		return new File(base,hash + ".jar");
	}

	static Image imageForHash(File base, String hash)
	{
		return new Image(new File(base,hash+".jar"), hash);
	}

	private File file;
	private String hash;
	private Manifest manifest;

	public Image(File file, String hash)
	{
		this.file = file;
		this.hash = hash;
	}

	protected Image(Image image)
	{
		this.file = image.file;
		this.hash = image.hash;
		this.manifest = image.manifest;
	}

	void delete()
	{
		file.delete();
	}

	public String getName()
	{
		return file.getName();
	}

	public String getHash()
	{
		return hash;
	}

	public File getFile()
	{
		return file;
	}

	public Manifest getManifest() throws IOException
	{
		// The manifest is read once and then reused; a jar without a manifest yields null, so it
		// is read again on each call.
		if (manifest == null)
		{
			manifest = manifest(file);
		}

		return manifest;
	}

	public URL getURL() throws MalformedURLException
	{
		return file.toURI().toURL();
	}
}
