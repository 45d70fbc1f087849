package by.peltelin.crypto.pkcs11.provider.lib.avtoken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sun.security.util.Debug;

/**
 * This class helps to load native libraries.
 */
public abstract class NativeLibraryLoader {

	/**
	 * Extension of a library file in Linux OS (with dot).
	 */
	private static final String LIB_SUFFIX_LINUX0 = ".so.0";

	/**
	 * Extension of a library file in Linux OS (with dot).
	 */
	private static final String LIB_SUFFIX_LINUX = ".so";

	/**
	 * Extension of a library file in Windows OS (with dot).
	 */
	private static final String LIB_SUFFIX_WIN = ".dll";

	/**
	 * Unix library prefix
	 */
	private static final String LIB_PREFIX = "lib";

	/**
	 * Shared/embedded flag. Loads: true - shared native libraries found in
	 * the library paths; false - native libraries that are embedded in
	 * source jar-file.
	 */
	private static final boolean SHARED_MODE = "true".equals(System
			.getProperty("by.peltelin.loader.shared"));

	/**
	 * <code>true</code> if Windows, <code>false</code> otherwise.
	 */
	protected final boolean isWin;
	
	/**
	 * <code>true</code> if Solaris, <code>false</code> otherwise.
	 */
	protected final boolean isSolaris;

	/**
	 * <code>true</code> if 32bit mode, <code>false</code> otherwise.
	 */
	protected final boolean is32bit;

	/**
	 * Contains paths and names of loaded libraries.
	 */
	protected final List<String> cache = new ArrayList<String>();

	/**
	 * Log mode of this class
	 */
	private static final Debug debug = Debug.getInstance("nativeloader");

	/**
	 * Collection of current instances of loaders
	 */
	private static final List<NativeLibraryLoader> instances = Collections
			.synchronizedList(new ArrayList<NativeLibraryLoader>());

	/**
	 * Date and time format
	 */
	private static final SimpleDateFormat logSDF = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss:SSS");

	/**
	 * Name of the instance of this loader
	 */
	private String name;

	/**
	 * Main constructor
	 * 
	 * @param name
	 *            name of the loader
	 */
	protected NativeLibraryLoader(String name) throws IOException {
		// init
		this.name = name;
		// debug is null unless this logging is enabled, so every log call is guarded and no
		// message is built when it is off.
		if (debug != null)
			log("created, name: " + name + ", class: " + getClass().getName());

		// detect OS
		String osName = System.getProperty("os.name").toLowerCase();
		// os.name was lowercased above, so "Windows" matches the "win" test below.
		String osArch = System.getProperty("os.arch");
		
		// currently 32bit or 64bit
		is32bit = osArch.equalsIgnoreCase("x86") || osArch.equalsIgnoreCase("i386");
		if (debug != null)
			log("os.arch: " + osArch + ", is32bit: " + is32bit);

		// currently windows or not
		isWin = osName.indexOf("win") >= 0;
		
		// currently solaris or not
		isSolaris = osName.indexOf("solaris") >= 0;
	}

	/**
	 * Synchronized so that each name maps to a single loader instance. A null name returns null
	 * instead of creating one. SHARED_MODE is read once when the class loads, so changing the
	 * property later has no effect.
	 */
	public synchronized static NativeLibraryLoader getInstance(String name)
			throws IOException {
		if (name == null)
			return null;
		// find existing instance
		for (NativeLibraryLoader nll : instances)
			if (nll.getName().equals(name))
				return nll;

		// create new instance
		NativeLibraryLoader nll = null;
		if (SHARED_MODE)
			nll = new SharedNativeLibraryLoader(name);
		else
			nll = new EmbeddedResourceNativeLibraryLoader(name);

		// The list is never pruned, and close() does not remove an instance.
		instances.add(nll);
		return nll;
	}

	/**
	 * Loads a library with the name specified
	 * 
	 * @param libname
	 *            name to load
	 * @param isOSDependentName
	 *            <code>true</code> if the file name is OS-dependent, <code>false</code>
	 *            otherwise. If flag is set to <code>true</code>, the file name
	 *            will be loaded as is.
	 * @return the absolute path of the library loaded
	 */
	public abstract String loadLibrary(String libname, boolean isOSDependentName)
			throws IOException;

	/**
	 * Loads a library with the name specified.
	 * 
	 * @param libname
	 *            name to load
	 * @return the absolute path of the library loaded
	 */
	public String loadLibrary(String libname) throws IOException {
		return loadLibrary(libname, false);
	}

	/**
	 * Loads a library with the name specified uniquely if the loader supports
	 * this feature. May use a unique file name for the
	 * embedded resource loader if it's supported.
	 * 
	 * @param libname
	 *            name of the library to be loaded
	 * @return the absolute path of the library loaded
	 * @throws UnsupportedOperationException
	 *             if this method is called but unique loading is not supported
	 */
	public abstract String loadLibraryUniquely(String libname)
			throws IOException;

	/**
	 * Shows if this loader is able to load names uniquely or not. If loader
	 * returns <code>false</code> then <code>loadLibraryUniquely</code> will
	 * throw an exception
	 * 
	 * @return <code>true</code> if unique loading is supported,
	 *         <code>false</code> otherwise
	 */
	public abstract boolean isUniqueSupported();

	/**
	 * Loads resource and returns the full path of the file
	 * 
	 * @param name
	 *            resource path and name
	 * @return full unpacked path to the resource file
	 */
	public abstract String loadResource(String name) throws IOException;

	/**
	 * Returns the name of this loader
	 * 
	 * @return loader name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Closes loader. Does nothing by default.
	 */
	public void close() {
	}

	/**
	 * Returns <code>true</code> if Windows, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if Windows, <code>false</code> otherwise
	 */
	public boolean isWin() {
		return isWin;
	}
	
	/**
	 * Returns <code>true</code> if Solaris, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if Solaris, <code>false</code> otherwise
	 */
	public boolean isSolaris() {
		return isSolaris;
	}

	/**
	 * Returns OS-specific library file names.
	 * 
	 * @param libname
	 *            library name without prefix and postfix
	 * @return OS-specific library names
	 */
	protected String[] getOSSpecificLibraryNames(String libname) {
		// Candidates are tried in this order. On Windows "foo" gives "foo.dll" then "libfoo.dll".
		// Elsewhere, Solaris included, it gives "libfoo.so" then "libfoo.so.0".
		ArrayList<String> names = new ArrayList<String>(4);
		if (isWin) {
			names.add(libname + LIB_SUFFIX_WIN);
			names.add(LIB_PREFIX + libname + LIB_SUFFIX_WIN);
		} else {
			names.add(LIB_PREFIX + libname + LIB_SUFFIX_LINUX);
			names.add(LIB_PREFIX + libname + LIB_SUFFIX_LINUX0);
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Records the library path in the cache and loads the library
	 * 
	 * @param path
	 *            full path to the library
	 * @return the same path
	 */
	protected String loadCached(String path) {
		// check if the library already loaded
		if (!cache.contains(path)) {
			if (debug != null)
				NativeLibraryLoader.log("library was not cached");
			// The path is recorded before System.load runs, so it stays cached even if loading
			// then fails with an UnsatisfiedLinkError.
			cache.add(path);
		} else if (debug != null)
			NativeLibraryLoader.log("library already cached");

		// now we can load the library
		if (debug != null)
			NativeLibraryLoader.log("invoking native loader");

		// Runs on every call, cached or not. The cache only decides whether the embedded loader
		// extracts again and which names loadLibraryUniquely may reuse.
		System.load(path);

		if (debug != null)
			NativeLibraryLoader.log("library loaded successfully");

		return path;
	}

	/**
	 * Writes debug info log
	 * 
	 * @param line
	 *            debug/log info
	 */
	private static void log(String line) {
		if (debug != null)
			// print with time and thread info
			debug.println(new StringBuilder().append(logSDF.format(new Date()))
					.append(" [").append(Thread.currentThread().getName()).append("] ").append(" ").append(line)
					.toString());
	}

	/**
	 * Renders each byte as two uppercase hex digits, so 4 bytes give 8 characters. A signed byte
	 * is first shifted into 0..255: -1 becomes 255 and prints "FF", and 10 prints "0A" thanks to
	 * the padding zero.
	 */
	private static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for (byte b : bytes) {
			int bTmp = b;
			if (bTmp < 0)
				bTmp += 256;

			if (bTmp < 16)
				sb.append('0');

			sb.append(Integer.toString(bTmp, 16).toUpperCase());
		}

		return sb.toString();
	}

	/**
	 * Loads libraries from paths specified in system environment and application specific paths.
	 */
	private static class SharedNativeLibraryLoader extends NativeLibraryLoader {

		protected SharedNativeLibraryLoader(String name) throws IOException {
			super(name);
		}

		@Override
		public synchronized String loadLibrary(String libname,
				boolean isOSDependentName) throws IOException {
			if (NativeLibraryLoader.debug != null)
				NativeLibraryLoader.log("loading library: " + libname
						+ ", isOSDependentName: " + isOSDependentName);

			// get environment paths for search of a native library
			String[] usrPaths = initializePath(System.getProperty(
					"java.library.path", ""));
			String[] sysPaths = initializePath(System.getProperty(
					"sun.boot.library.path", ""));
			// Search order is java.library.path, then sun.boot.library.path, then PATH on Windows
			// or LD_LIBRARY_PATH elsewhere. The first existing file wins.
			String result = tryPaths(usrPaths, libname, isOSDependentName);
			if (result == null)
				result = tryPaths(sysPaths, libname, isOSDependentName);
			if (result == null) {
				// Only an Error raised while reading the environment is swallowed. The search then
				// ends with the IOException below.
				try {
					String envPath = System
							.getenv(isWin ? "PATH" : "LD_LIBRARY_PATH");
					if (envPath != null) {
						String[] osPaths = initializePath(envPath);
						result = tryPaths(osPaths, libname, isOSDependentName);
					}
				} catch (Error err) {
					// environment variables are not available, ignored
				}
			}
			if (result == null)
				throw new IOException("could not load library: " + libname);

			return result;
		}

		private String tryPaths(String[] paths, String libname,
				boolean isOSDependentName) {
			String[] names = isOSDependentName ? new String[] { libname}
					: getOSSpecificLibraryNames(libname);
			// Directories are the outer loop, so every candidate name is tried in one directory
			// before the next. Only existence is checked: a file that exists but cannot be loaded
			// makes System.load throw instead of moving on.
			for (String p : paths) {
				for (String libraryName : names) {
					// open destination file
					File localFile = new File(p, libraryName);
					if (NativeLibraryLoader.debug != null)
						NativeLibraryLoader.log("looking for library at: "
								+ localFile.getAbsolutePath());
					if (localFile.exists()) {
						return loadCached(localFile.getAbsolutePath());
					}
				}
			}
			return null;
		}

		/**
		 * Not supported
		 */
		@Override
		public String loadResource(String name) throws IOException {
			// not implemented in this mode
			return null;
		}

		/**
		 * Parses library paths
		 */
		private static String[] initializePath(String ldpath) {
			// Splits a path list on File.pathSeparator. n separators always give n + 1 slots. An
			// empty segment between separators, or a leading one, becomes ".", while the text
			// after the last separator is kept as is, even when empty. With ":" as separator,
			// "a::b" gives ["a", ".", "b"] and "" gives [""].
			String ps = File.pathSeparator;
			int ldlen = ldpath.length();
			int i, j, n;
			// Count the separators in the path
			i = ldpath.indexOf(ps);
			n = 0;
			while (i >= 0) {
				n++;
				i = ldpath.indexOf(ps, i + 1);
			}

			// allocate the array of paths - n :'s = n + 1 path elements
			String[] paths = new String[n + 1];

			// Fill the array with paths from the ldpath
			n = i = 0;
			j = ldpath.indexOf(ps);
			while (j >= 0) {
				if (j - i > 0)
					paths[n++] = ldpath.substring(i, j);
				else if (j - i == 0)
					paths[n++] = ".";
				i = j + 1;
				j = ldpath.indexOf(ps, i);
			}
			paths[n] = ldpath.substring(i, ldlen);
			return paths;
		}

		/**
		 * Not supported
		 */
		@Override
		public String loadLibraryUniquely(String libname) throws IOException {
			// This loader always returns false from isUniqueSupported and always throws here, so
			// callers check that flag first.
			throw new UnsupportedOperationException();
		}

		/**
		 * Not supported
		 */
		@Override
		public boolean isUniqueSupported() {
			return false;
		}
	}

	/**
	 * Loads native libraries from jar-file.
	 */
	private static class EmbeddedResourceNativeLibraryLoader extends
			NativeLibraryLoader {

		/**
		 * Prefix for native library in Windows OS in jar-file.
		 */
		private static final String PREFIX_WIN = "win";

		/**
		 * Prefix for native library in Linux OS in jar-file.
		 */
		private static final String PREFIX_LINUX = "linux";
		
		/**
		 * Prefix for native library in Solaris OS in jar-file.
		 */
		private static final String PREFIX_SOLARIS = "solaris";

		/**
		 * Postfix for 32bit native library in jar-file.
		 */
		private static final String POSTFIX_32 = "32";

		/**
		 * Postfix for 64bit native library in jar-file.
		 */
		private static final String POSTFIX_64 = "64";

		/**
		 * Common directory for native libraries
		 */
		private final File directory;

		/**
		 * Loads debug libraries if set to <code>true</code>
		 */
		private static final boolean DEBUG_MODE = "true"
				.equals(System
						.getProperty("by.peltelin.loader.embedded.alwaysDebug"));

		protected EmbeddedResourceNativeLibraryLoader(String name)
				throws IOException {
			super(name);

			directory = getTempDirectory();

			if (NativeLibraryLoader.debug != null) {
				NativeLibraryLoader.log("native libraries directory: "
						+ directory.getAbsolutePath());
				NativeLibraryLoader.log("native libraries directory exists: "
						+ directory.exists());
			}
		}

		@Override
		public synchronized String loadLibrary(String libname,
				boolean isOSDependentName) throws IOException {
			if (NativeLibraryLoader.debug != null)
				NativeLibraryLoader.log("loading library: " + libname
						+ ", isOSDependentName: " + isOSDependentName);

			String[] libraryNames = isOSDependentName ? new String[] { libname}
					: getOSSpecificLibraryNames(libname);

			for (String libraryName : libraryNames) {

				String resource = getResource(libraryName);
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("looking for resource: " + resource);
				}
				URL resourceURL = getClass().getResource(resource);
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("resource URL: " + resourceURL);
				}

				InputStream is = getClass().getResourceAsStream(resource);
				if (is == null) {
					continue;
				}

				// now we have a file
				File tempNativeLib = getTempFile(libraryName);
				String destinationLibrary = tempNativeLib.getAbsolutePath();
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader
							.log("destination library file: " + destinationLibrary);
				}
				// Extraction is skipped only when this loader has already loaded that path and the
				// file is still there. Otherwise the resource is written over the target file.
				if (cache.contains(destinationLibrary)
						&& tempNativeLib.exists()) {
					if (NativeLibraryLoader.debug != null) {
						NativeLibraryLoader.log("library already extracted");
					}
				} else {
					if (NativeLibraryLoader.debug != null) {
						NativeLibraryLoader.log("library was not extracted");
					}
					FileOutputStream os = new FileOutputStream(tempNativeLib);
					copyAndClose(is, os);
				}

				return loadCached(destinationLibrary);
			}

			throw new IOException("could not load library: " + libname);

		}

		/**
		 * Constructs resource name
		 * 
		 * @param libraryName
		 *            library name
		 * @return path to resource
		 */
		private String getResource(String libraryName) {
			// Builds a path from the classpath root, such as "/linux64/libfoo.so" or, in debug
			// mode, "/debug/win32/foo.dll". Windows is checked before Solaris, and every other OS
			// falls back to the Linux folder.
			StringBuilder sb = new StringBuilder("/");
			if (DEBUG_MODE)
				sb.append("debug/");
			if (isWin) {
				sb.append(PREFIX_WIN);
			} else if (isSolaris) {
				sb.append(PREFIX_SOLARIS);				
			} else {
				sb.append(PREFIX_LINUX);
			}

			// is32bit is true only for os.arch "x86" or "i386", so any other architecture selects
			// the 64 folder.
			if (is32bit)
				sb.append(POSTFIX_32);
			else
				sb.append(POSTFIX_64);

			sb.append("/").append(libraryName);
			return sb.toString();
		}

		/**
		 * Creates a new temporary directory named after this loader, accessible
		 * only to the current user where the file system supports it
		 * 
		 * @return temporary directory for native libraries and non-native
		 *         resources
		 */
		private File getTempDirectory() throws IOException {
			String tempRoot = System.getProperty("java.io.tmpdir");
			File commonDirectory = Files.createTempDirectory(
					Paths.get(tempRoot), getName()).toFile();
			// deleteOnExit removes entries in reverse order of registration, so files registered
			// later inside this directory are deleted before it. The directory itself goes only if
			// it is empty by then. Each loader gets its own new directory, prefixed with its name.
			commonDirectory.deleteOnExit();

			return commonDirectory;
		}

		private String generateUniqueString() {
			// create unique number
			SecureRandom secureRandom = new SecureRandom();
			// 4 random bytes give an 8-character hex suffix with 4,294,967,296 possible values.
			byte[] bs = new byte[4];
			secureRandom.nextBytes(bs);
			return NativeLibraryLoader.toHexString(bs);
		}

		/**
		 * Loads resource and returns the full path of the file
		 * 
		 * @param path
		 *            resource path and name
		 * @return full unpacked path to the resource file
		 */
		@Override
		public String loadResource(String path) throws IOException {
			if (path == null)
				throw new IllegalArgumentException("path should not be null");

			// make path relative
			if (path.startsWith("/"))
				path = path.substring(1);

			if (NativeLibraryLoader.debug != null)
				NativeLibraryLoader.log("loading resource: " + path);

			// One leading slash is stripped above and added back here, so both "x/y" and "/x/y"
			// resolve from the classpath root.
			URL resourceURL = getClass().getResource("/" + path);
			if (NativeLibraryLoader.debug != null) {
				NativeLibraryLoader.log("resource URL: " + resourceURL);
			}

			InputStream is = getClass().getResourceAsStream("/" + path);
			if (is == null) {
				throw new IOException("could not find resource: " + path);
			}

			// now we have the file
			File tempResource = getTempFile(path);
			String destination = tempResource.getAbsolutePath();

			if (NativeLibraryLoader.debug != null) {
				NativeLibraryLoader.log("extracting to file: " + destination);
			}

			// if resource file already exists
			if (!tempResource.exists()) {
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("resource file does not exist");
				}
				// Written only when the file is missing. An existing file is returned as it
				// stands, whereas libraries are extracted again when not cached.
				FileOutputStream os = new FileOutputStream(tempResource);
				copyAndClose(is, os);
			} else if (NativeLibraryLoader.debug != null) {
				NativeLibraryLoader.log("resource file already exists");
			}

			return destination;
		}

		/**
		 * Copies from one stream to another closing them both afterwards
		 */
		private void copyAndClose(InputStream is, OutputStream os)
				throws IOException {
			byte[] buffer = new byte[1024];
			int len;
			long count = 0;
			// read returns -1 only at end of stream. The byte count is a long, so large files
			// cannot overflow it.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
				count += len;
			}
			if (NativeLibraryLoader.debug != null) {
				NativeLibraryLoader.log("extracted bytes: " + count);
			}
			is.close();
			os.close();
		}

		/**
		 * Returns temporary file in the loader directory with a random suffix
		 * added to the file name before its extension.
		 * 
		 * @param path
		 *            file path
		 * @return unique file in tempdir
		 */
		File getUniqueTempFile(String path) throws IOException {
			// The random part goes before the last dot, so "libfoo.so" becomes
			// "libfoo-1A2B3C4D.so" and "libfoo.so.0" becomes "libfoo.so-1A2B3C4D.0". The path must
			// contain a dot: with none, lastIndexOf returns -1 and substring throws.
			int lastIndexOf = path.lastIndexOf('.');

			path = path.substring(0, lastIndexOf) + '-'
					+ generateUniqueString()
					+ path.substring(lastIndexOf);

			File tempFile = createTempFile(path);
			tempFile.deleteOnExit();

			return tempFile;
		}

		/**
		 * Returns temporary file in the loader directory, deleted on exit
		 * 
		 * @param path
		 *            file path
		 * @return file in tempdir
		 */
		File getTempFile(String path) throws IOException {
			File tempFile = createTempFile(path);
			tempFile.deleteOnExit();
			return tempFile;
		}

		/**
		 * Creates file without deleteOnExit. If directory does not exist, tries
		 * to create it.
		 * 
		 * @param path
		 *            file path relative to the loader directory
		 * @return File that represents the path
		 */
		private File createTempFile(String path) throws IOException {
			// Nested resource paths such as "a/b/c.txt" need their parent folders. A failed mkdirs
			// is not reported here; it surfaces as an IOException when the file is opened for
			// writing.
			File file = new File(directory, path);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			return file;
		}

		@Override
		public String loadLibraryUniquely(String libname) throws IOException {
			if (NativeLibraryLoader.debug != null)
				NativeLibraryLoader.log("loading library uniquely: " + libname);

			String[] libraryNames = getOSSpecificLibraryNames(libname);
			for (String libraryName : libraryNames) {

				String resource = getResource(libraryName);
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("looking for resource: " + resource);
				}
				URL resourceURL = getClass().getResource(resource);
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("resource URL: " + resourceURL);
				}

				InputStream is = getClass().getResourceAsStream(resource);
				if (is == null) {
					continue;
				}

				String destinationLibrary = null;
				File tempNativeLib = null;
				// make sure we get a filename not yet loaded by this loader
				boolean tryNonUnique = true;
				// The plain name is tried once, and after that only random names are drawn until
				// one is not yet in the cache. The chosen file is always written over and then
				// loaded, so each call loads a path this loader has not loaded before.
				while (true) {
					tempNativeLib = tryNonUnique ? getTempFile(libraryName)
							: getUniqueTempFile(libraryName);
					tryNonUnique = false;
					destinationLibrary = tempNativeLib.getAbsolutePath();
					if (NativeLibraryLoader.debug != null) {
						NativeLibraryLoader
								.log("destination library file: " + destinationLibrary);
					}
					// The cache holds the paths this loader has loaded, so a hit means the name is
					// taken and another must be drawn.
					if (!cache.contains(destinationLibrary)) {
						break;
					} else if (NativeLibraryLoader.debug != null) {
						NativeLibraryLoader
								.log("library already extracted, trying again");
					}
				}

				// now we have the file
				if (NativeLibraryLoader.debug != null) {
					NativeLibraryLoader.log("library was not extracted");
				}

				FileOutputStream os = new FileOutputStream(tempNativeLib);
				copyAndClose(is, os);
				return loadCached(destinationLibrary);
			}

			throw new IOException("could not load library: " + libname);
		}

		@Override
		public boolean isUniqueSupported() {
			return true;
		}
	}
}
