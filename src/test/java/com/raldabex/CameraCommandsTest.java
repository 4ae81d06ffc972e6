package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Camera commands, AVI export and mail with camera frames through the real server (started in this JVM
 * behind the licence) with two stand-in cameras (stubs/IpCamera.java): "vcam" with virtual PTZ and "pcam",
 * an axis PTZ camera with user and password; and the SMTP stand-in (stubs/SmtpServer.java) on port 25,
 * the only port util.sendMail uses.
 */
class CameraCommandsTest {
	static int port;
	static Path dir;
	static String cookie;
	static List<Process> stubs = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		int vport = TestRun.freePort(), pport = TestRun.freePort();
		dir = TestRun.layoutHere(port, "Cameras = vcam pcam", "CamerasRefreshMillis = 1500",
				"Camera.vcam.URL = http://127.0.0.1:" + vport + "/snapshot.jpg", "Camera.vcam.PTZ = vptz",
				"Camera.pcam.URL = http://127.0.0.1:" + pport + "/snapshot.jpg", "Camera.pcam.PTZ = axis",
				"Camera.pcam.User = cam", "Camera.pcam.Password = secret");
		Files.writeString(dir.resolve("events.txt"), "CAMERACOMMAND pcam = movehome : LOG = \"home by rule\"\n"
				+ "USER snap = go : MAIL \"ops@example.com:127.0.0.1\" = \"home@example.com\" \"Door\" \"Someone\" \"cam:vcam\"\n");
		stub("IpCamera", "vcam.log", vport);
		stub("IpCamera", "pcam.log", pport, "cam", "secret");
		stub("SmtpServer", "smtp.log", 25);
		for (int p : new int[] { vport, pport, 25 }) TestRun.waitPort(p, 30000);
		TestRun.startLicensed(port);
		cookie = TestRun.login(port);
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : stubs) p.destroyForcibly().waitFor();
	}

	static void stub(String name, String log, Object... args) throws Exception {
		stubs.add(TestRun.stub(dir.resolve(log), name, args));
	}

	static String log(String name) {
		try {
			return Files.readString(dir.resolve(name));
		} catch (Exception e) {
			return "";
		}
	}

	static String get(String path) throws Exception {
		return TestRun.get(port, path, cookie);
	}

	static byte[] bytes(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static BufferedImage image(String path) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes(path)));
	}

	static void await(String what, BooleanSupplier done) throws Exception {
		TestRun.await(what, 30000, done::getAsBoolean);
	}

	/** A camera nobody read for 60 s has no frame until the next poll. */
	static void live() throws Exception {
		await("live frame", () -> SystemState.cameraGet(0, 0, 0) != null);
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void virtualPtzMovesAndZoomsTheServedCrop() throws Exception {
		CAMObject camo = SystemState.camoGet(0);
		await("frame size learnt", () -> camo.vptz_xmax == 639);
		live();
		assertEquals(640, image("/x/getcamera.jpg?0*1*320*240").getWidth());
		// /x/cameracommand takes the 0-based camera index
		assertEquals("ack", get("/x/cameracommand?zoom*in*0"));
		await("zoom", () -> camo.s_zoom == 1.5);
		assertEquals(107 + "," + 80 + "," + 534 + "," + 400, camo.vptz_sx1 + "," + camo.vptz_sy1 + "," + camo.vptz_sx2 + "," + camo.vptz_sy2);
		BufferedImage crop = image("/x/getcamera.jpg?0*1*320*240");
		assertEquals(320 + "x" + 240, crop.getWidth() + "x" + crop.getHeight());
		BufferedImage full = image("/x/getcamera.jpg?0*1");
		assertEquals(640 + "x" + 480, full.getWidth() + "x" + full.getHeight());
		// a quarter of the window to the left reaches the edge, where the window stays
		for (int i = 0; i < 2; i++) {
			assertEquals("ack", get("/x/cameracommand?move*left*0"));
			await("left", () -> camo.vptz_sx1 == 0 && camo.vptz_sx2 == 427);
		}
		assertEquals("ack", get("/x/cameracommand?move*home*0"));
		await("home", () -> camo.s_zoom == 1);
		assertEquals(640, image("/x/getcamera.jpg?0*1*320*240").getWidth());
	}

	@Test
	void ptzRequestsReachTheCameraStepAndTimed() throws Exception {
		assertEquals("ack", get("/x/cameracommand?move*-left*1"));
		await("step", () -> count(log("pcam.log"), "GET /axis-cgi/com/ptz.cgi?move=left HTTP/1.1 (authorized)") == 1
				&& log("pcam.log").contains("ptz: left -> pan=-10"));
		// a timed zoom repeats until MOVEMILLIS after the command
		assertEquals("ack", get("/x/cameracommand?zoom*in*1"));
		Thread.sleep(CamerasCommandDispatcher.MOVEMILLIS + 1000);
		int zooms = count(log("pcam.log"), "ptz.cgi?rzoom=1000 HTTP/1.1 (authorized)");
		assertTrue(zooms >= 3 && zooms <= 6, "zoom requests " + zooms);
		// a command that a rule takes is not sent; unknown cameras are refused
		assertEquals("ack", get("/x/cameracommand?move*home*1"));
		assertEquals("error", get("/x/cameracommand?move*left*2"));
		Thread.sleep(1000);
		assertEquals(zooms, count(log("pcam.log"), "ptz: in"));
		assertFalse(log("pcam.log").contains("move=home"));
	}

	/** Recorded frames of vcam by index (a 5 s recording at 1500 ms). */
	static TreeMap<Long, File> record() throws Exception {
		TreeMap<Long, File> frames = new TreeMap<>();
		// triggers are taken once the motion markers are read at start
		await("recording", () -> {
			try {
				TestRun.get(port, "/x/camerarec?camera=vcam", null);
				Thread.sleep(400);
			} catch (Exception e) {
			}
			return Files.exists(dir.resolve("motion/vcam"));
		});
		Thread.sleep(7000);
		try (Stream<Path> files = Files.walk(dir.resolve("motion/vcam"))) {
			files.filter(p -> p.toString().endsWith(".jpg")).forEach(p -> {
				String[] d = dir.resolve("motion/vcam").relativize(p).toString().replace(".jpg", "").split("/");
				frames.put(Long.parseLong(d[0]) * 1000000 + Long.parseLong(d[1]) * 1000 + Long.parseLong(d[2]), p.toFile());
			});
		}
		assertTrue(frames.size() >= 3, "recorded " + frames);
		return frames;
	}

	@Test
	void aviOfRecordedFrames() throws Exception {
		TreeMap<Long, File> frames = record();
		long first = frames.firstKey(), last = frames.lastKey();
		// a missing frame is left out: the AVI holds one frame less than the range
		assertTrue(frames.get(first + 1).delete());
		int n = (int) (last - first);
		assertEquals("ack", get("/x/cameravideo?create*1*" + first + "*" + last));
		await("video", () -> {
			try {
				return get("/x/cameravideo?progress").equals("0 0." + first + "." + last);
			} catch (Exception e) {
				return false;
			}
		});
		byte[] avi = bytes("/x/cameravideo?download");
		ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF AVI ", new String(avi, 0, 4) + " " + new String(avi, 8, 4));
		assertEquals(avi.length - 8, b.getInt(4));
		// avih: microseconds per frame (1500 ms refresh gives 1 fps), frames, size; strh: rate, length
		assertEquals(List.of(1000000, n, 640, 480, 1, n), List.of(b.getInt(32), b.getInt(48), b.getInt(64), b.getInt(68), b.getInt(132), b.getInt(140)));
		assertEquals("movi", new String(avi, 220, 4));
		int pos = 224, chunks = 0;
		BufferedImage img = null;
		while (new String(avi, pos, 4).equals("00dc")) {
			int size = b.getInt(pos + 4);
			if (img == null) img = ImageIO.read(new ByteArrayInputStream(avi, pos + 8, size));
			pos += 8 + size + size % 2;
			chunks++;
		}
		assertEquals(n, chunks);
		assertEquals(pos - 220, b.getInt(216));
		assertEquals("idx1", new String(avi, pos, 4));
		assertEquals(16 * n, b.getInt(pos + 4));
		assertEquals(640 + "x" + 480, img.getWidth() + "x" + img.getHeight());
		assertTrue(Files.exists(dir.resolve("motion/rec.avi")) && !Files.exists(dir.resolve("motion/~rec.avi")));
	}

	@Test
	void mailWithFramesReachesTheSmtpServer() throws Exception {
		TreeMap<Long, File> frames = record();
		long frame = frames.lastKey();
		assertEquals("ack", get("/x/cameramail?ops@example.com:127.0.0.1*1*" + frame));
		String mail = log("smtp.log");
		assertTrue(mail.contains(" from <raldabex@raldabex> to [<ops@example.com>]\n  subject: RALDABEX - vcam\n  part: image/jpeg "
				+ frames.get(frame).length() + " bytes\n"), mail);
		// a frame that is not there leaves nothing to send
		assertEquals("error", get("/x/cameramail?ops@example.com:127.0.0.1*1*" + (frame + 1000)));
		// events MAIL: a text and the live frame
		assertEquals(1, count(log("smtp.log"), "message "));
		live();
		TestRun.get(port, "/x/virtualremote?go@snap", cookie);
		await("rule mail", () -> log("smtp.log").contains("subject: Door\n  part: text/plain 7 bytes\n  part: image/jpeg "));
	}
}
