package by.peltelin.crypto.avtkncsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenLibraryTest {

	@BeforeAll
	static void init() throws Exception {
		TokenFolders.make(TokenLibrary.DEVICE_AVTOKEN, "LIB-AT-1", "1234", "first", "p1");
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
}
