/*
 * Boots a module from a boot directory, optionally installing a jar given on the command line.
 * With no module installed yet, the jar becomes the first module through init; with one installed,
 * the jar is offered as an update through the current image's install, and the received byte count
 * is printed. Either way the image is then loaded and its module created, and the image is marked
 * good with ok() or bad with fail() before it is closed.
 */
import com.caldetor.platform.Module;
import com.caldetor.platform.ModuleSource;
import com.caldetor.platform.boot.DefaultBootLoader;
import com.caldetor.platform.boot.LabeledImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Boots the module of a directory, first installing the given jar: Boot <directory> [module.jar]
 */
public class Boot
{
	/**
	 * A module source over a local jar file, its digest the SHA-256 of the file's bytes.
	 */
	static class FileSource implements ModuleSource
	{
		private final File file;

		FileSource(File file)
		{
			this.file = file;
		}

		@Override
		public byte[] digest()
		{
			try
			{
				// Reads the whole file on every call; digest() declares no checked exceptions, so
				// read and algorithm failures are wrapped.
				return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public InputStream getInputStream(boolean digest) throws IOException
		{
			// The digest flag is ignored, because digest() hashes the file again on its own.
			return new FileInputStream(file);
		}

		@Override
		public String toString()
		{
			return file.getPath();
		}
	}

	public static void main(String[] args) throws IOException
	{
		DefaultBootLoader loader = args.length > 0 ? new DefaultBootLoader(new File(args[0])) : null;
		FileSource source = args.length > 1 ? new FileSource(new File(args[1])) : null;
		boolean ready = loader != null && loader.isReady();
		// This covers both no arguments and an uninitialised directory with no jar; past this
		// check, a not-ready loader always has a source.
		if (!ready && source == null)
		{
			System.out.println("usage: Boot <directory> [module.jar]");
			System.exit(1);
		}
		if (!ready)
		{
			loader.init(source);
			System.out.println("initialised from " + source);
		}
		else if (source != null)
		{
			// A one-element array lets the lambda, which can capture only effectively final
			// locals, keep the last count it was given.
			int[] received = new int[1];
			boolean accepted = ((LabeledImage) loader.load()).install(source, count -> received[0] = count);
			System.out.println(String.format("received %d bytes of %s: %s", received[0], source, accepted ? "accepted" : "refused"));
		}

		// Loaded again, so the module started is the one the directory holds after any install
		// above.
		LabeledImage image = (LabeledImage) loader.load();
		try
		{
			Module module = image.module();
			System.out.println(String.format("started %s from %s (safe image: %s)", module.getClass().getName(), image.getName(), image.isSafeImage()));
			// ok() is reached only when the module was created without an exception; any failure
			// goes to fail() instead.
			image.ok();
		}
		catch (Exception e)
		{
			System.out.println(String.format("image %s (safe image: %s) failed: %s", image.getName(), image.isSafeImage(), e.getMessage()));
			image.fail();
		}
		finally
		{
			image.close();
		}
	}
}
