package com.raldabex;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A file under a folder of the working folder (usually www). It is read from the disk and, when the
 * disk doesn't hold it, from the entry of the same path inside ./raldabex.jar.
 */
class RaldabexFile {
	private File file;

	RaldabexFile(File dir, String name) {
		file = (name == null) ? dir : new File(dir, name);
	}

	RaldabexFile(String dir, String name) {
		this(new File(dir), name);
	}

	File getFile() {
		return file;
	}

	String getName() {
		return file.getName();
	}

	/**
	 * Returns the content of the file, or null when neither the disk nor raldabex.jar holds it.
	 */
	byte[] getBytes() {
		try {
			if (file.isFile()) return Files.readAllBytes(file.toPath());
			File jar = new File("raldabex.jar");
			if (!jar.isFile()) return null;
			String base = new File("").getCanonicalPath() + File.separator;
			String path = file.getCanonicalPath();
			if (!path.startsWith(base)) return null;
			String entryName = path.substring(base.length()).replace(File.separatorChar, '/');
			try (JarFile jf = new JarFile(jar)) {
				JarEntry entry = jf.getJarEntry(entryName);
				if (entry == null || entry.isDirectory()) return null;
				try (InputStream in = jf.getInputStream(entry)) {
					return in.readAllBytes();
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
}
