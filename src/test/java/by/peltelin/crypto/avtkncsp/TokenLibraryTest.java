/*
 * Checks token discovery against emulated tokens that TokenFolders writes as folders under the
 * AVTKNCSP_TOKENS directory, one folder per device type and serial number. Setup creates one token
 * of each device type before the library is initialized. Each test then enumerates and picks its
 * tokens out by serial, because other test classes may add tokens to the same folder tree.
 */
package by.peltelin.crypto.avtkncsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenLibraryTest {

	@BeforeAll
	static void init() throws Exception {
		// Container arguments come in name, password pairs, so this AvToken holds one container,
		// "Lib-Signing", with password "p1", while the AvPass token below has none.
		TokenFolders.make(TokenLibrary.DEVICE_AVTOKEN, "LIB-AT-1", "1234", "Lib-Signing", "p1");
		TokenFolders.make(TokenLibrary.DEVICE_AVPASS, "LIB-AP-1", "5678");
		TokenLibrary.init();
	}

	@Test
	void enumerateFindsPluggedTokens() throws Exception {
		Token[] tokens = TokenLibrary.enumerate();

		Token avToken = TokenFolders.find(tokens, "LIB-AT-1");
		assertNotNull(avToken);
		assertEquals(TokenLibrary.DEVICE_AVTOKEN, avToken.getType());
		assertEquals("AvToken", avToken.getName());
		Token avPass = TokenFolders.find(tokens, "LIB-AP-1");
		assertNotNull(avPass);
		assertEquals("AvPass", avPass.getName());
	}

	@Test
	void enumerateByTypeGivesOnlyThatType() throws Exception {
		Token[] avTokens = TokenLibrary.enumerate(TokenLibrary.DEVICE_AVTOKEN);

		assertNotNull(TokenFolders.find(avTokens, "LIB-AT-1"));
		// The AvPass serial must be missing here, which shows that the type argument filters the
		// list rather than returning every token.
		assertNull(TokenFolders.find(avTokens, "LIB-AP-1"));
		for (Token token : avTokens) {
			assertEquals(TokenLibrary.DEVICE_AVTOKEN, token.getType());
		}
		assertNotNull(TokenFolders.find(TokenLibrary.enumerate(TokenLibrary.DEVICE_AVPASS), "LIB-AP-1"));
	}

	@Test
	void cyrillicSerialNumberComesBackUnchanged() throws Exception {
		// This token is made after init, so the test expects enumerate to pick up folders added
		// later.
		TokenFolders.make(TokenLibrary.DEVICE_AVTOKEN, "ТОК-Ж-7", "1111");

		Token token = TokenFolders.find(TokenLibrary.enumerate(), "ТОК-Ж-7");
		assertNotNull(token);
		assertTrue(token.checkPin("1111"));
	}

	@Test
	void findTokenMatchesContainerNameIgnoringCase() throws Exception {
		// "LIB-SIGNING" differs from the stored "Lib-Signing" only in case, and an unknown name is
		// expected to give null rather than an exception.
		assertEquals("LIB-AT-1", TokenLibrary.findToken("LIB-SIGNING").getSerialNumber());
		assertNull(TokenLibrary.findToken("no-such-container"));
	}
}
