package com.raldabex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Writes a Motion-JPEG AVI (RIFF "AVI ", one video stream "MJPG", chunks "00dc", index "idx1"). The
 * headers first declare the given frame count; finish() writes the index and the real count of the
 * frames added, which may be fewer. A file whose name starts with '~' is being written: finish()
 * moves it to the name without '~', replacing the file there.
 */
class AVIEncoder {
	private static final int HEADERSIZE = 224;
	private File file;
	private RandomAccessFile out;
	private int width, height, fps;
	private int frames = 0, maxChunk = 0;
	private ByteArrayOutputStream index = new ByteArrayOutputStream();

	AVIEncoder(File file, int width, int height, int fps, int frames) throws IOException {
		this.file = file;
		this.width = width;
		this.height = height;
		this.fps = fps;
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		out.write(header(frames));
	}

	/**
	 * Adds a frame, scaled to the video size, with the caption drawn in its lower left corner.
	 */
	void add(BufferedImage image, String caption) throws IOException {
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 24)));
		int y = height - g.getFontMetrics().getDescent() - 4;
		g.setColor(Color.BLACK);
		g.drawString(caption, 6, y + 1);
		g.setColor(Color.WHITE);
		g.drawString(caption, 5, y);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(frame, "jpg", jpeg);
		byte[] data = jpeg.toByteArray();

		ByteBuffer entry = le(16);
		entry.put(fourcc("00dc")).putInt(0x10).putInt((int) out.getFilePointer() - (HEADERSIZE - 4)).putInt(data.length);
		index.write(entry.array());
		ByteBuffer chunk = le(8);
		chunk.put(fourcc("00dc")).putInt(data.length);
		out.write(chunk.array());
		out.write(data);
		if (data.length % 2 == 1) out.write(0);
		frames++;
		maxChunk = Math.max(maxChunk, data.length);
	}

	/**
	 * Writes the index and the real frame count, closes the file and drops the '~' from its name.
	 */
	void finish() throws IOException {
		try {
		long moviEnd = out.getFilePointer();
		ByteBuffer idx = le(8);
		idx.put(fourcc("idx1")).putInt(index.size());
		out.write(idx.array());
		out.write(index.toByteArray());
		long end = out.getFilePointer();
		ByteBuffer h = ByteBuffer.wrap(header(frames)).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(4, (int) (end - 8));
		h.putInt(HEADERSIZE - 8, (int) (moviEnd - (HEADERSIZE - 4)));
		out.seek(0);
		out.write(h.array());
		} finally {
			out.close();
		}
		if (file.getName().startsWith("~")) {
			Files.move(file.toPath(), new File(file.getParentFile(), file.getName().substring(1)).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * RIFF header, hdrl list (avih, strl with strh and strf) and the start of the movi list.
	 */
	private byte[] header(int count) {
		ByteBuffer b = le(HEADERSIZE);
		b.put(fourcc("RIFF")).putInt(0).put(fourcc("AVI "));
		b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		b.put(fourcc("avih")).putInt(56);
		b.putInt(1000000 / fps).putInt(maxChunk * fps).putInt(0).putInt(0x10).putInt(count).putInt(0).putInt(1)
				.putInt(maxChunk).putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		b.put(fourcc("strh")).putInt(56);
		b.put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0)
				.putInt(count).putInt(maxChunk).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) width).putShort((short) height);
		b.put(fourcc("strf")).putInt(40);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).put(fourcc("MJPG"))
				.putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(4).put(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
