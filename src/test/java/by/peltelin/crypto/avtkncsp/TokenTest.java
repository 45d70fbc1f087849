/*
 * Exercises one token's PIN, container and licence checks against emulated token folders. The
 * shared token TOK-AT-1 is made once in setup with PIN 1234 and two containers, alpha with
 * password a-pass and beta with password b-pass. Tests that add or delete files make their own
 * token under a different serial, so the shared token stays the same for the other tests whatever
 * order they run in.
 */
package by.peltelin.crypto.avtkncsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenTest {

	/**
	 * Set once in init and only read afterwards.
	 */
	private static Token token;

	@BeforeAll
	static void init() throws Exception {
		TokenFolders.make(TokenLibrary.DEVICE_AVTOKEN, "TOK-AT-1", "1234", "alpha", "a-pass", "beta", "b-pass");
		TokenLibrary.init();
		token = TokenFolders.find(TokenLibrary.enumerate(), "TOK-AT-1");
	}

	@Test
	void containersSkipsOneRemovedAfterTheEnumerationOpened() throws Exception {
		// Three containers with empty passwords; the path to gamma is kept so that its file can be
		// deleted after the enumeration has counted it.
		Path gamma = TokenFolders.make(TokenLibrary.DEVICE_AVTOKEN, "TOK-AT-2", "1234", "alpha", "", "gamma", "", "zeta", "")
				.resolve("containers").resolve("gamma");
		Token other = TokenFolders.find(TokenLibrary.enumerate(), "TOK-AT-2");
		TokenContainersEnumeration containers = other.containers();
		assertEquals(3, containers.count());

		// Deleting gamma after count reported 3 checks that nextElement skips a container whose
		// file has gone, so the walk yields alpha then zeta only.
		Files.delete(gamma);
		List<String> names = new ArrayList<>();
		while (containers.hasMoreElements()) {
			names.add(containers.nextElement());
		}
		assertEquals(List.of("alpha", "zeta"), names);
		assertFalse(containers.hasMoreElements());
	}

	@Test
	void containerPresenceAndPassword() throws Exception {
		assertTrue(token.isContainerPresent("alpha"));
		assertFalse(token.isContainerPresent("omega"));
		// beta opens only with its own password; alpha's password "a-pass" must fail here, so
		// passwords are checked per container.
		assertTrue(token.checkContainer("beta", "b-pass"));
		assertFalse(token.checkContainer("beta", "a-pass"));
	}

	@Test
	void checkPin() throws Exception {
		assertTrue(token.checkPin("1234"));
		assertFalse(token.checkPin("4321"));
	}

	@Test
	void unpluggedTokenIsNotFound() throws Exception {
		Path folder = TokenFolders.make(TokenLibrary.DEVICE_AVPASS, "TOK-AP-1", "5678", "alpha", "a-pass");
		Token unplugged = TokenFolders.find(TokenLibrary.enumerate(), "TOK-AP-1");
		// Paths are deleted in reverse sorted order so that each folder's contents go before the
		// folder itself, which leaves nothing of the token on disk.
		try (Stream<Path> files = Files.walk(folder)) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}

		// The Token obtained before the removal must now fail PIN checks with
		// TokenNotFoundException, yet containers() is expected to give an empty enumeration rather
		// than throw.
		assertThrows(TokenNotFoundException.class, () -> unplugged.checkPin("5678"));
		assertFalse(unplugged.containers().hasMoreElements());
	}

	@Test
	void licensedOperationsAreRefusedWithoutLicence() {
		// Each operation that changes the PIN, imports, exports or deletes keys, or reads or
		// writes certificates must fail with this same exception and message.
		InvalidTokenLicenseException refused = assertThrows(InvalidTokenLicenseException.class,
				() -> token.changePin("1234", "4321"));
		assertEquals("Invalid token license", refused.getMessage());
		assertThrows(InvalidTokenLicenseException.class, () -> token.importKey("new", "pass", new byte[] { 1 }, "p8", null));
		assertThrows(InvalidTokenLicenseException.class, () -> token.importKey("new", "pass", new byte[] { 1 }, new byte[] { 2 }, null));
		assertThrows(InvalidTokenLicenseException.class, () -> token.exportKey("alpha", "a-pass", "p8"));
		assertThrows(InvalidTokenLicenseException.class, () -> token.exportKey("alpha", "a-pass", new byte[] { 2 }));
		assertThrows(InvalidTokenLicenseException.class, () -> token.deleteContainer("alpha", "a-pass"));
		assertThrows(InvalidTokenLicenseException.class, () -> token.readCertificate("alpha"));
		assertThrows(InvalidTokenLicenseException.class, () -> token.writeCertificate(new byte[] { 3 }, "alpha", "a-pass"));
	}
}
