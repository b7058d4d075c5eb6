/*
 * Drives DefaultBootLoader as a caller would, over small module jars written to a fresh temporary
 * directory for each test. Each test restarts the loader by building a new DefaultBootLoader over
 * the same boot directory, so what it checks must survive in that directory. Together the tests
 * cover the first install, an update confirmed with ok(), an update rolled back after fail(), and
 * refusal of bad sources. Hashes, file existence and isSafeImage() are compared across those
 * restarts.
 */
package com.caldetor.platform.boot;

import com.caldetor.platform.Module;
import com.caldetor.platform.ModuleSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the loader as a caller does, over module jars built in a temporary directory.
 */
class DefaultBootLoaderTest
{
	/**
	 * Its name goes into the jars' ApplicationModule entry, and the tests expect module() to
	 * return an instance of it.
	 */
	public static class TestModule extends Module
	{
	}

	/**
	 * A module source over a file whose digest is the SHA-256 of its bytes, or none.
	 */
	static class FileSource implements ModuleSource
	{
		final File file;
		/**
		 * When false, digest() returns null, so the tests can offer a source whose digest is
		 * unknown.
		 */
		final boolean withDigest;

		FileSource(File file, boolean withDigest)
		{
			this.file = file;
			this.withDigest = withDigest;
		}

		@Override
		public byte[] digest()
		{
			try
			{
				return withDigest ? MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())) : null;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public InputStream getInputStream(boolean digest) throws IOException
		{
			return new FileInputStream(file);
		}
	}

	/**
	 * JUnit supplies a new, empty directory for each test, so no boot state carries over between
	 * tests.
	 */
	@TempDir
	File temp;

	private FileSource jar(String name, String module) throws IOException
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// A null module leaves the entry out, building a jar that installs but names no module
		// class.
		if (module != null) manifest.getMainAttributes().putValue("ApplicationModule", module);
		File file = new File(temp, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
		{
			// Random bytes seeded by name make each jar's hash differ and the jar span several
			// reads.
			byte[] bytes = new byte[4096];
			// Seeding with the name's hash makes the bytes repeatable, so the same name always
			// yields the same jar.
			new Random(name.hashCode()).nextBytes(bytes);
			out.putNextEntry(new JarEntry(name + ".bin"));
			out.write(bytes);
		}
		return new FileSource(file, true);
	}

	private File bootDirectory()
	{
		return new File(temp, "boot");
	}

	/**
	 * Initialises through one loader and loads through a second one, so the returned image comes
	 * from state read back from disk.
	 */
	private LabeledImage initialised() throws IOException
	{
		new DefaultBootLoader(bootDirectory()).init(jar("first.jar", TestModule.class.getName()));
		return (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
	}

	@Test
	void initThenLoadStartsTheModule() throws Exception
	{
		DefaultBootLoader loader = new DefaultBootLoader(bootDirectory());
		assertFalse(loader.isReady());
		// Before init, load() returns null, as the BootLoader contract states.
		assertNull(loader.load());

		loader.init(jar("first.jar", TestModule.class.getName()));
		assertTrue(loader.isReady());
		LabeledImage image = (LabeledImage) loader.load();
		assertTrue(image.isSafeImage());
		assertInstanceOf(TestModule.class, image.module());
		image.close();

		LabeledImage again = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		// A new loader over the same directory finds the same image, so the first install
		// persisted.
		assertEquals(image.getHash(), again.getHash());
		assertTrue(again.getFile().isFile());
	}

	@Test
	void updateConfirmedGoodBecomesSafe() throws Exception
	{
		LabeledImage first = initialised();
		FileSource update = jar("update.jar", TestModule.class.getName());
		List<Integer> progress = new ArrayList<>();
		assertTrue(first.install(update, progress::add));
		// The last count reported must equal the jar's full length in bytes.
		assertEquals((int) update.file.length(), progress.get(progress.size() - 1));

		LabeledImage updated = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		assertNotEquals(first.getHash(), updated.getHash());
		// A freshly installed update is not yet safe; only the ok() below makes it so.
		assertFalse(updated.isSafeImage());
		updated.ok();

		assertTrue(((LabeledImage) new DefaultBootLoader(bootDirectory()).load()).isSafeImage());
		// Confirming the update deletes the previous image's file.
		assertFalse(first.getFile().exists());
		assertTrue(updated.getFile().exists());
	}

	@Test
	void failedUpdateRollsBackAfterRestartAndIsRejected() throws Exception
	{
		LabeledImage first = initialised();
		FileSource update = jar("update.jar", TestModule.class.getName());
		first.install(update, count -> {});
		LabeledImage updated = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		updated.fail();

		LabeledImage restored = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		// After fail(), a restart restores the first image as the safe one and deletes the
		// update's file.
		assertEquals(first.getHash(), restored.getHash());
		assertTrue(restored.isSafeImage());
		assertFalse(updated.getFile().exists());
		// The failed update's jar, offered again, is refused.
		assertFalse(restored.install(update, count -> {}));

		// A failure reported twice still rolls back.
		restored.install(jar("second.jar", TestModule.class.getName()), count -> {});
		LabeledImage second = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		second.fail();
		second.fail();
		LabeledImage rolledBack = (LabeledImage) new DefaultBootLoader(bootDirectory()).load();
		assertEquals(first.getHash(), rolledBack.getHash());

		// An update installed after a failure is not blamed for it.
		rolledBack.fail();
		rolledBack.install(jar("third.jar", TestModule.class.getName()), count -> {});
		assertNotEquals(first.getHash(), ((LabeledImage) new DefaultBootLoader(bootDirectory()).load()).getHash());
	}

	@Test
	void refusesSourcesWithoutDigestAndModulesWithoutEntry() throws Exception
	{
		LabeledImage first = initialised();
		FileSource update = jar("update.jar", TestModule.class.getName());
		// The same bytes as an accepted jar are refused once the source gives no digest.
		assertFalse(first.install(new FileSource(update.file, false), count -> {}));

		assertTrue(first.install(jar("bare.jar", null), count -> {}));
		// A jar without the entry installs, but module() then throws, naming the missing entry.
		Exception e = assertThrows(Exception.class, () -> new DefaultBootLoader(bootDirectory()).load().module());
		assertTrue(e.getMessage().contains("ApplicationModule"));
	}
}
