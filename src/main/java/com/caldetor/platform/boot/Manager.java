/*
 * Persists per-label boot state in config.json and stores image jars by content hash in the same
 * directory. Each label tracks an active hash, a safe hash that is known to have loaded, a failure
 * count and a set of rejected hashes, and every state change is written back at once. A failed
 * active image is rolled back to the safe one on the next image call. Jars are deleted only when
 * no label still names them as active or safe.
 */
package com.caldetor.platform.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.caldetor.platform.BootLoader;
import com.caldetor.platform.ModuleSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Manager
{
	private static final Logger LOGGER = Logger.getLogger(Manager.class.getName());

	private File directory;
	private Config config;

	public Manager(File directory)
	{
		this.directory = directory;
		this.directory.mkdirs();

		try
		{
			config = new ObjectMapper().readValue(new File(directory, "config.json"), Config.class);
		}
		catch (IOException ex)
		{
			// A missing file is the normal first-run case and stays silent; any other read error
			// is logged, and both cases start from empty state.
			if (!(ex instanceof FileNotFoundException)) LOGGER.log(Level.SEVERE, "Fail to load configuration", ex);
			config = new Config();
		}
	}

	public LabeledImage image(String key) throws IOException
	{
		Label label = config.labels.get(key);
		if (label == null)
		{
			return null;
		}

		if (label.active == null)
		{
			return null;
		}

		boolean safe;
		// Any recorded failure rolls back. For example, active B, safe A and fail 1 become active
		// A and fail 0, with B rejected; B's jar is then removed if no label still uses it.
		if (label.fail > 0)
		{
			LOGGER.fine(String.format("Image '%s' previously failed to load, rejecting",label.active));
			String bad = label.active;
			label.fail = 0;
			label.active = label.safe;
			label.rejected.add(bad);
			writeConfig();
			delete(bad);
			safe = true ;
		}
		else
		{
			safe = label.active.equals(label.safe);
		}

		return new LabeledImage(this, key, Image.imageForHash(directory, label.active), safe);
	}

	public void fail(String key, String hash) throws IOException
	{
		Label label = config.labels.get(key);
		if (label == null)
		{
			return;
		}

		// A report for a hash other than the current active one is stale and is ignored.
		if (!hash.equals(label.active))
		{
			return;
		}

		LOGGER.fine(String.format("Image '%s' failed to load",label.active));
		label.fail++;
		writeConfig();
	}

	public void ok(String key, String hash) throws IOException
	{
		Label label = config.labels.get(key);
		if (label == null)
		{
			return;
		}

		if (!hash.equals(label.active))
		{
			return;
		}

		LOGGER.fine(String.format("Image '%s' is good",label.active));

		String old = label.safe ;

		label.fail = 0;
		label.safe = label.active;
		writeConfig();

		// The old safe jar survives if any label still uses it; this includes the case where it
		// equals the new safe hash.
		if (old != null)
		{
			delete(old);
		}
	}

	public void delete(String hash)
	{
		for (Label label: config.labels.values())
		{
			if (hash.equals(label.safe))
			{
				return ;
			}

			if (hash.equals(label.active))
			{
				return ;
			}
		}

		LOGGER.fine(String.format("Removing image '%s'",hash));

		Image.fileForHash(directory,hash).delete();
	}

	public LabeledImage active(String key, Image image) throws IOException
	{
		Label label = config.labels.computeIfAbsent(key, k -> new Label());
		label.active = image.getHash();
		label.fail = 0;

		boolean isSafe = true ;
		// The first image activated for a label also becomes its safe image, so the label has a
		// fallback from the start.
		if (label.safe == null)
		{
			label.safe = label.active;
		}
		else
		{
			isSafe = label.active.equals(label.safe);
		}

		writeConfig();

		LOGGER.fine(String.format("Activating image '%s'",image.getHash()));

		return new LabeledImage(this, key, image, isSafe);
	}

	public boolean isRejected(String key, String hash)
	{
		Label label = config.labels.get(key);
		if (label == null) return false ;

		return label.rejected.contains(hash);
	}

	public Image install(ModuleSource source, BootLoader.ProgressObserver progress) throws IOException
	{
		LOGGER.fine(String.format("Installing new image from %s",source));

		// Copies into a temp file in the image directory, then renames it to the hash-named jar;
		// the hash comes from source.digest after the stream is fully read.
		File file = File.createTempFile("tmp-",".jar",directory);

		File imageFile = null ;
		String hash;
		try
		{
			try (OutputStream os = new FileOutputStream(file))
			{
				try (InputStream is = source.getInputStream(true))
				{
					byte[] buffer = new byte[1024];
					int total = 0 ;
					while (true)
					{
						int n = is.read(buffer);
						if (n < 0) break;
						total += n ;
						os.write(buffer, 0, n);
						progress.received(total);
					}
				}

				hash = Base64.getUrlEncoder().encodeToString(source.digest());
				imageFile = Image.fileForHash(directory, hash);
			}
		}
		finally
		{
			// imageFile is set only after the copy and the hash both succeed, so any earlier
			// exception deletes the temp file.
			if (imageFile == null)
				file.delete();
		}

		if (file.renameTo(imageFile))
		{
			LOGGER.fine(String.format("Image installed as '%s'",hash));

			return new Image(imageFile, hash);
		}
		else
		{
			file.delete();
			throw new IOException(String.format("Cannot rename %s to %s",file,imageFile));
		}
	}

	private void writeConfig() throws IOException
	{
		new ObjectMapper().writeValue(new File(directory, "config.json"), config);
	}
}
