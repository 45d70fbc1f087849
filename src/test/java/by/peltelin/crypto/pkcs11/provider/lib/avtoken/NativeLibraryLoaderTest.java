/*
 * Checks the default embedded mode of NativeLibraryLoader, in which libraries and resources are
 * copied out of the classpath onto disk and each call returns the path of the copy.
 */
package by.peltelin.crypto.pkcs11.provider.lib.avtoken;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Embedded mode, the default: libraries and resources come from the classpath
 */
class NativeLibraryLoaderTest {

	@Test
	void loadLibraryExtractsFromClasspathAndUniquelyGivesAnotherCopy() throws Exception {
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avtkncsp");
		// getInstance is expected to return the same loader object for the same name.
		assertSame(loader, NativeLibraryLoader.getInstance("avtkncsp"));

		String path = loader.loadLibrary("avtkncsp");
		assertTrue(path.endsWith("libavtkncsp.so"));
		assertTrue(Files.isRegularFile(Paths.get(path)));

		// The unique load must give a second file at a different path from the first one, and both
		// files must exist.
		String unique = loader.loadLibraryUniquely("avtkncsp");
		assertNotEquals(path, unique);
		assertTrue(Files.isRegularFile(Paths.get(unique)));
	}

	@Test
	void loadResourceExtractsTheSameBytes() throws Exception {
		String path = NativeLibraryLoader.getInstance("avtkncsp").loadResource("/linux64/libavtkncsp.so");
		// The extracted file is compared byte for byte with the classpath resource it was copied
		// from.
		try (InputStream in = getClass().getResourceAsStream("/linux64/libavtkncsp.so")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(path)));
		}
	}

	@Test
	void missingLibraryOrResourceFails() throws Exception {
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avtkncsp");
		// In this mode a missing library or resource must throw IOException instead of returning
		// null.
		assertThrows(IOException.class, () -> loader.loadLibrary("nosuchlib"));
		assertThrows(IOException.class, () -> loader.loadResource("no/such/resource.bin"));
	}
}
