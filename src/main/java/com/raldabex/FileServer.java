package com.raldabex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Web file manager (/x/files): lists, reads, writes and deletes files under the program's working
 * folder. Paths are taken relative to that folder; a path that resolves outside it is refused.
 */
class FileServer {

	/**
	 * Returns the file for a path under the working folder, or null when it lies outside.
	 */
	private static File resolve(String path) {
		try {
			File root = new File(".").getCanonicalFile();
			File f = new File(root, (path == null) ? "" : path).getCanonicalFile();
			if (f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator)) {
				return f;
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static boolean isRoot(File f) {
		return f == null || f.equals(resolve(""));
	}

	/**
	 * Lists a folder, one line per entry: "D" or "F", size, last modified time, name; folders first.
	 */
	static String ls(String dir) {
		File d = resolve(dir);
		File[] fa = (d == null) ? null : d.listFiles();
		if (fa == null) {
			return "error";
		}
		Arrays.sort(fa, (a, b) -> (a.isDirectory() != b.isDirectory()) ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
		StringBuffer sb = new StringBuffer();
		for (File f : fa) {
			sb.append(f.isDirectory() ? "D " : "F ").append(f.isDirectory() ? 0 : f.length()).append(' ');
			sb.append(f.lastModified()).append(' ').append(f.getName()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Returns the content of a file, or "error".
	 */
	static String open(String path) {
		try {
			File f = resolve(path);
			if (f != null && f.isFile()) {
				return new String(Files.readAllBytes(f.toPath()));
			}
		} catch (Exception e) {
		}
		return "error";
	}

	static boolean delete(String path) {
		File f = resolve(path);
		return !isRoot(f) && f.delete();
	}

	/**
	 * Deletes a file or a whole folder tree.
	 */
	static boolean delete(String path, boolean recursive) {
		File f = resolve(path);
		if (!recursive || isRoot(f)) {
			return delete(path);
		}
		return deleteTree(f);
	}

	private static boolean deleteTree(File f) {
		File[] fa = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (fa != null) {
			for (File c : fa) {
				if (!deleteTree(c)) {
					return false;
				}
			}
		}
		return f.delete();
	}

	static boolean mkdir(String path) {
		File f = resolve(path);
		return !isRoot(f) && f.mkdir();
	}

	static int upload(String path, String data) {
		return upload(path, (data == null) ? null : data.getBytes());
	}

	/**
	 * Writes a file (its folder must exist). Returns the number of bytes written, or -1.
	 */
	static int upload(String path, byte[] data) {
		File f = resolve(path);
		if (data == null || isRoot(f) || f.isDirectory()) {
			return -1;
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
			return data.length;
		} catch (Exception e) {
			return -1;
		}
	}
}
