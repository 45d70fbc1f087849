import by.peltelin.crypto.avtkncsp.Token;
import by.peltelin.crypto.avtkncsp.TokenContainersEnumeration;
import by.peltelin.crypto.avtkncsp.TokenLibrary;

/**
 * Lists the tokens plugged in and their containers; given a PIN, checks it on each token.
 */
public class TokenInfo {

	public static void main(String[] args) throws Exception {
		TokenLibrary.init();
		for (Token token : TokenLibrary.enumerate()) {
			System.out.println(token.getName() + " " + token.getSerialNumber());
			TokenContainersEnumeration containers = token.containers();
			System.out.println("  containers: " + containers.count());
			while (containers.hasMoreElements()) {
				System.out.println("    " + containers.nextElement());
			}
			containers.close();
			if (args.length > 0) {
				System.out.println("  PIN " + (token.checkPin(args[0]) ? "accepted" : "refused"));
			}
		}
	}
}
