/*
 * Checks shared mode, where the loader resolves libraries on java.library.path instead of
 * extracting them from the classpath.
 */
package by.peltelin.crypto.pkcs11.provider.lib.avtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Shared mode: run only by the build's second test execution, with -Dby.peltelin.loader.shared=true
 * and java.library.path set to target/stubs/linux64
 */
class SharedNativeLibraryLoaderTest {

	@Test
	void loadLibraryFindsItOnTheLibraryPath() throws Exception {
		// The expected path joins java.library.path to the file name, which holds only while that
		// property names a single folder.
		File expected = new File(System.getProperty("java.library.path"), "libavtkncsp.so");
		assertEquals(expected.getAbsolutePath(), NativeLibraryLoader.getInstance("avtkncsp").loadLibrary("avtkncsp"));
	}

	@Test
	void missingLibraryFailsAndEmbeddedOnlyCallsAreNotSupported() throws Exception {
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avtkncsp");
		assertThrows(IOException.class, () -> loader.loadLibrary("nosuchlib"));
		// In shared mode a resource lookup returns null instead of a path, and a unique load is
		// refused, while a missing library still throws IOException.
		assertNull(loader.loadResource("linux64/libavtkncsp.so"));
		assertThrows(UnsupportedOperationException.class, () -> loader.loadLibraryUniquely("avtkncsp"));
	}
}
