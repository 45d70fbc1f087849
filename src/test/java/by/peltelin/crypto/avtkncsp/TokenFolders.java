package by.peltelin.crypto.avtkncsp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Makes emulated tokens for the token stand-in under the folder named by AVTKNCSP_TOKENS
 */
final class TokenFolders {

	/**
	 * System.getenv gives null when AVTKNCSP_TOKENS is unset, and Paths.get then throws, so every
	 * test using this class fails at class initialisation.
	 */
	static final Path ROOT = Paths.get(System.getenv("AVTKNCSP_TOKENS"));

	/**
	 * Makes a token folder with its PIN and containers given as name, password pairs
	 */
	static Path make(int type, String serial, String pin, String... containers) throws IOException {
		// Layout is ROOT/<type>/<serial>, so a type and serial made twice reuse the same folder.
		Path token = Files.createDirectories(ROOT.resolve(Integer.toString(type)).resolve(serial));
		Files.write(token.resolve("pin"), (pin + "\n").getBytes(StandardCharsets.UTF_8));
		// Containers come as name, password pairs; an odd count throws at containers[i + 1], and
		// none leaves no containers folder.
		for (int i = 0; i < containers.length; i += 2) {
			Path container = Files.createDirectories(token.resolve("containers")).resolve(containers[i]);
			Files.write(container, containers[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return token;
	}

	/**
	 * Gives null when no serial matches, so callers assert on the result.
	 */
	static Token find(Token[] tokens, String serial) {
		for (Token token : tokens) {
			if (serial.equals(token.getSerialNumber())) {
				return token;
			}
		}
		return null;
	}
}
