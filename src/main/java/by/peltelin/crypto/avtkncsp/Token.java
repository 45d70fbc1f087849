package by.peltelin.crypto.avtkncsp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Класс для работы с идентификаторами
 */
public class Token {

	/**
	 * Read once when the class loads. Only the value "true", in any letter case, turns the
	 * presence check off; an unset or any other value leaves it on.
	 */
	private final static boolean checkContainerPresenceEnabled = 
						!"true".equalsIgnoreCase(System.getProperty("by.peltelin.crypto.avtkncsp.ctrenum.check.disabled", "false"));

	// Debug
	private final static sun.security.util.Debug debug = sun.security.util
			.Debug.getInstance("avtkncsp");

	// Native methods
	private static native void importKey(int type, byte[] serialNumber, byte[] containerName, 
							byte[] containerPassword, byte[] pkcs8, byte[] pkcs8Password, byte[] entropy) 
					throws TokenNotFoundException, ContainerAlreadyExistsException, InvalidTokenStateException, InvalidPKCS8PasswordException, InvalidTokenLicenseException;
	
	private static native byte[] exportKey(int type, byte[] serialNumber, byte[] containerName, 
										byte[] containerPassword, byte[] pkcs8Password) 
					throws TokenNotFoundException, ContainerNotFoundException, InvalidContainerPasswordException, InvalidTokenStateException, InvalidTokenLicenseException;

	private static native boolean isContainerPresent(int type, byte[] serialNumber, byte[] containerName)
			throws TokenNotFoundException, InvalidTokenStateException;
	
	private static native boolean checkContainer(int type, byte[] serialNumber, byte[] containerName,
								byte[] containerPassword)
					throws TokenNotFoundException, InvalidTokenStateException;
	
	private native boolean checkPin(int type, byte[] serialNumber, byte[] pin)
			throws TokenNotFoundException, InvalidTokenStateException;

	private static native void changePin(int type, byte[] serialNumber, byte[] oldPin, byte[] newPin) 
						throws TokenNotFoundException, InvalidTokenStateException, InvalidContainerPasswordException, InvalidTokenLicenseException;
	
	private static native void deleteContainer(int type, byte[] serialNumber, byte[] containerName,
											byte[] containerPassword) 
						throws TokenNotFoundException, InvalidTokenStateException, InvalidContainerPasswordException, InvalidTokenLicenseException;
	
	private static native byte[] readCertificate(int type, byte[] serialNumber, 
							byte[] containerName) throws TokenNotFoundException, ContainerNotFoundException, CertificateNotFoundException, InvalidTokenStateException, InvalidTokenLicenseException;
	
	private static native void writeCertificate(int type, byte[] serialNumber, byte[] certificate, 
								byte[] containerName, byte[] containerPassword) 
						throws TokenNotFoundException, ContainerNotFoundException, InvalidContainerPasswordException, InvalidTokenStateException, InvalidTokenLicenseException;
	
	// Member variables
	int type;
	/**
	 * Stored as UTF-8 bytes after the constructor, or null if the constructor got null. These
	 * bytes go unchanged to every native call and to the container enumeration.
	 */
	byte[] serialNumber;
	/**
	 * Only its initializer sets this field in this class, so isPinRequired returns true for every
	 * instance.
	 */
	private boolean pinRequired = true;

	Token(int type, byte[] serialNumber) {

		if (debug != null) {
			debug.println("new Token(" + type + ", " + 
					TokenLibrary.array2hex(serialNumber) + ")");
		}

		this.type = type;
		if (serialNumber != null) {
			// Serial numbers arrive in CP1251 and are stored as UTF-8 bytes. ASCII bytes pass
			// through unchanged, while CP1251 byte 0xC0 (Cyrillic A) becomes the two bytes D0 90.
			try {
				//перекодирование серийного номера из windows-1251 в UTF-8
				this.serialNumber = new String(serialNumber, "CP1251").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If CP1251 is not available, the raw bytes are kept, so getSerialNumber may then
				// decode bytes that were never UTF-8.
				this.serialNumber = serialNumber;
			}
		}
	}
	
	/**
	 * Импорт ключа пользователя в токен
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 * @param pkcs8
	 *            PKCS#8 структура содержащая ключ пользователя
	 * @param pkcs8Password
	 *            пароль, шифрующий PKCS#8 структуру, если она зашифрована, в противном случае 
	 *            null - PKCS#8 структура импортируется в расшифрованном виде
	 * @param random
	 *            инициализирующая последовательность
	 */
	public void importKey(String containerName, String containerPassword, byte[] pkcs8, String pkcs8Password, byte[] random) 
			throws TokenNotFoundException, ContainerAlreadyExistsException, InvalidTokenStateException, InvalidPKCS8PasswordException, InvalidTokenLicenseException {

		// Every native call in this class and in TokenContainersEnumeration is made while holding
		// TokenLibrary.lock, so calls into the token library never overlap.
		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.importKey(" + this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", "
						+  TokenLibrary.array2hex(ctrName) + ", <containerPassword>" + ", <pkcs8>" +
						", <pkcs8Password>, <random>" + ")");
			}
			// A null pkcs8Password becomes a null byte array here, which imports the PKCS#8
			// structure unencrypted.
			importKey(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword), pkcs8, getUTF8StringBytes(pkcs8Password), random);
		}
	}
	
	/**
	 * Импорт ключа пользователя в токен
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 * @param pkcs8
	 *            PKCS#8 структура содержащая ключ пользователя
	 * @param pkcs8Password
	 *            пароль, шифрующий PKCS#8 структуру, если она зашифрована, в противном случае 
	 *            null - PKCS#8 структура импортируется в расшифрованном виде
	 * @param random
	 *            инициализирующая последовательность
	 */
	public void importKey(String containerName, String containerPassword, byte[] pkcs8, byte[] pkcs8Password, byte[] random)
			throws TokenNotFoundException, ContainerAlreadyExistsException, InvalidTokenStateException, InvalidPKCS8PasswordException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.importKey(" + this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", "
						+  TokenLibrary.array2hex(ctrName) + ", <containerPassword>" + ", <pkcs8>" +
						", <pkcs8Password>, <random>" +	")");
			}
			// The PKCS#8 password is passed as raw bytes with no UTF-8 conversion, so the caller
			// chooses its encoding.
			importKey(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword), pkcs8, pkcs8Password, random);
		}
	}

	/**
	 * Экспорт ключа пользователя из токена
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 * @param pkcs8Password
	 *            пароль, шифрующий PKCS#8 структуру, если null - PKCS#8 
	 *            структура экспортируется в расшифрованном виде
	 * @return PKCS#8 структура содержащая ключ пользователя
	 */
	public byte[] exportKey(String containerName, String containerPassword, byte[] pkcs8Password)
			throws TokenNotFoundException, ContainerNotFoundException, InvalidContainerPasswordException, InvalidTokenStateException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.exportKey("
						+ this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", "
						+  TokenLibrary.array2hex(ctrName) + ", <containerPassword>" +
						", <pkcs8Password>" + ")");
			}
			
			// The debug line allows for a null result, so callers should be ready for null as well
			// as an exception.
			byte[] key = exportKey(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword), pkcs8Password);
			if (debug != null) {
				debug.println("Token.exportedKey=" + (key == null ? "null" : "<" + key.length + " bytes>"));
			}
			return key;
		}
	}
	
	/**
	 * Экспорт ключа пользователя из токена
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 * @param pkcs8Password
	 *            пароль, шифрующий PKCS#8 структуру, если null - PKCS#8 
	 *            структура экспортируется в расшифрованном виде
	 * @return PKCS#8 структура содержащая ключ пользователя
	 */
	public byte[] exportKey(String containerName, String containerPassword, String pkcs8Password)
			throws TokenNotFoundException, ContainerNotFoundException, InvalidContainerPasswordException, InvalidTokenStateException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.exportKey("
						+ this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", "
						+  TokenLibrary.array2hex(ctrName) + ", <containerPassword>" +
						", <pkcs8Password>" + ")");
			}
			
			// A null pkcs8Password stays null, so the key comes back unencrypted.
			byte[] key = exportKey(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword), getUTF8StringBytes(pkcs8Password));
			if (debug != null) {
				debug.println("Token.exportedKey=" + (key == null ? "null" : "<" + key.length + " bytes>"));
			}
			return key;
		}
	}	
	
	/**
	 * Определение наличия контейнера на токене
	 * 
	 * @param containerName
	 *            контейнер
	 */
	public boolean isContainerPresent(String containerName) 
			throws TokenNotFoundException, InvalidTokenStateException {
		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.isContainerPresent(" + this.type
						+ ", " + TokenLibrary.array2hex(this.serialNumber)
						+ ", " +  TokenLibrary.array2hex(ctrName) 
						+ ", <containerPassword>)");
			}
			boolean present = isContainerPresent(type, serialNumber, ctrName);
			if (debug != null) {
				debug.println("Token.containerPresent=" + present);
			}
			return present;
		}
	}
	
	/**
	 * Проверка пароля на доступ к контейнеру токена
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль на доступ к контейнеру
	 * @return прошел ли проверку доступ к контейнеру
	 */
	public boolean checkContainer(String containerName, String containerPassword) 
			throws TokenNotFoundException, InvalidTokenStateException {

		synchronized (TokenLibrary.lock) {

			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.checkContainer(" + this.type
						+ ", " + TokenLibrary.array2hex(this.serialNumber)
						+ ", " +  TokenLibrary.array2hex(ctrName) 
						+ ", <containerPassword>)");
			}

			boolean check = checkContainer(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword));
			if (debug != null) {
				debug.println("Token.checkContainer=" + check);
			}
			return check;
		}
	}
	
	/**
	 * Проверка правильности PIN ТОК'а
	 * 
	 * @param pin
	 *            PIN ТОК'а
	 * @return true - PIN проверку прошел, false - PIN проверку не прошел
	 */
	public boolean checkPin(String pin) 
			throws TokenNotFoundException, InvalidTokenStateException {

		synchronized (TokenLibrary.lock) {

			if (debug != null) {
				debug.println("Token.checkPin(" + this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", <pin>)");
			}

			// A wrong PIN yields false; exceptions are kept for a missing token or a bad token
			// state.
			boolean check = checkPin(type, serialNumber, getUTF8StringBytes(pin));
			if (debug != null) {
				debug.println("Token.checkPin=" + check);
			}
			return check;
		}
	}
	
	/**
	 * Изменить PIN
	 * 
	 * @param oldPin
	 *            старый PIN
	 * @param newPin
	 *            новый PIN
	 */
	public void changePin(String oldPin, String newPin) 
			throws TokenNotFoundException, InvalidTokenStateException, InvalidContainerPasswordException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {

			if (debug != null) {
				debug.println("Token.changePin(" + this.type + ", " + TokenLibrary.array2hex(this.serialNumber) + ", <oldPin>, <newPin>)");
			}

			changePin(type, serialNumber, getUTF8StringBytes(oldPin), getUTF8StringBytes(newPin));
		}
	}
	
	/**
	 * Удаляет контейнер с токена
	 * 
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 */
	public void deleteContainer(String containerName, String containerPassword) 
			throws TokenNotFoundException, ContainerNotFoundException, InvalidTokenStateException, InvalidContainerPasswordException, InvalidTokenLicenseException {
		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.deleteContainer(" + this.type
						+ ", " + TokenLibrary.array2hex(this.serialNumber)
						+ ", " +  TokenLibrary.array2hex(ctrName) 
						+ ", <containerPassword>)");
			}

			deleteContainer(type, serialNumber, ctrName, getUTF8StringBytes(containerPassword));
		}
	}
	
	/**
	 * Считать сертификат из контейнера
	 * 
	 * @param containerName
	 *            контейнер
	 * @return сертификат в формате PKIX
	 */
	public byte[] readCertificate(String containerName) 
						throws TokenNotFoundException, ContainerNotFoundException, CertificateNotFoundException, InvalidTokenStateException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				debug.println("Token.readCertificate(" + this.type
						+ ", " + TokenLibrary.array2hex(this.serialNumber)
						+ ", " +  TokenLibrary.array2hex(ctrName) 
						+ ")");
			}

			byte[] cert = readCertificate(type, serialNumber, ctrName);
			
			// Unlike passwords, the whole certificate is written to the debug log as hex.
			if (debug != null) {
				debug.println("certificate=" + TokenLibrary.array2hex(cert));
			}
			
			return cert;
		}
	}

	/**
	 * Записать сертификат в контейнер
	 * 
	 * @param certificate
	 * 			сертификат в формате PKIX
	 * @param containerName
	 *            контейнер
	 * @param containerPassword
	 *            пароль доступа к данным контейнера
	 */
	public void writeCertificate(byte[] certificate, String containerName, String containerPassword) 
			throws TokenNotFoundException, ContainerNotFoundException, InvalidContainerPasswordException, InvalidTokenStateException, InvalidTokenLicenseException {

		synchronized (TokenLibrary.lock) {
			byte[] ctrName = getUTF8StringBytes(containerName);
			if (debug != null) {
				// The certificate bytes are logged in full, while the container password is
				// masked.
				debug.println("Token.writeCertificate(" + this.type + ", " + TokenLibrary.array2hex(this.serialNumber)
						+ ", " + TokenLibrary.array2hex(certificate) + ", " + 
						TokenLibrary.array2hex(ctrName) + ", <containerPassword>)");
			}

			writeCertificate(type, serialNumber, certificate, ctrName, getUTF8StringBytes(containerPassword));
		}
	}

	/**
	 * Получить список контейнеров токена
	 * 
	 * @return список контейнеров токена
	 */
	public TokenContainersEnumeration containers() {
		// Each call returns a new enumeration that opens its native handle lazily. Call close() on
		// it to release the handle rather than waiting for finalization.
		return new TokenContainersEnumeration(this, checkContainerPresenceEnabled);
	}

	/**
	 * Проверка требуется ли при работе с токеном установка PIN
	 * 
	 * @return true - PIN требуется правильно установить для работы с токеном, 
	 * в противном случае false - PIN устанавливать не нужно, работа с токеном будет происходить независимо от PIN
	 */
	public boolean isPinRequired() {
		if (debug != null) {
			debug.println("Token.isPinRequired()=" + pinRequired);
		}
		return pinRequired;
	}
	
	/**
	 * Null stays null, so an absent password or name reaches the native code as null, not as an
	 * empty array. UTF-8 is a charset every Java platform must support.
	 */
	private byte[] getUTF8StringBytes(String string) {
        if (string == null) {
            return null;
        }
        try {
            return string.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

	public final int getType() {
		return type;
	}

	/**
	 * Decodes with UTF-8 to match the encoding done in the constructor. If UTF-8 fails, it falls
	 * back to the platform default charset.
	 */
	public final String getSerialNumber() {
		if (serialNumber == null) {
			return null;
		}
		try {
			return new String(serialNumber, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(serialNumber);
		}
	}

	public final String getName() {
		// Any type that is neither constant is reported as "Unknown" rather than rejected.
		switch (type) {
		case TokenLibrary.DEVICE_AVTOKEN:
			return "AvToken";
		case TokenLibrary.DEVICE_AVPASS:
			return "AvPass";
		default:
			return "Unknown";
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Token [type=");
		builder.append(this.type);
		builder.append(", serialNumber=");
		// The serial number is shown as hex of its stored UTF-8 bytes, not as text.
		builder.append(TokenLibrary.array2hex(this.serialNumber));
		builder.append("]");
		return builder.toString();
	}

}
