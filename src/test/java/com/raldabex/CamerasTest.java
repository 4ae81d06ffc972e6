package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cameras through the real server (started in this JVM behind the licence) and two stand-in cameras
 * (stubs/IpCamera.java): cam1 single JPEGs with a thumbnail and the robot status, cam2 an MJPEG stream
 * behind Digest auth, rotated, with a pre-trigger buffer, dropped frames, video analysis and I/O;
 * cam3 (on the first stand-in) motion monitor and I/O of the other camera family. Marker persistence
 * runs in child JVMs.
 */
class CamerasTest {
	static int port, camA, camB;
	static Process standA, standB;
	static Path dir;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		port = TestRun.freePort();
		camA = TestRun.freePort();
		camB = TestRun.freePort();
		String a = "http://127.0.0.1:" + camA, b = "http://127.0.0.1:" + camB;
		dir = TestRun.layoutHere(port, "Cameras = cam1, cam2, cam3", "CamerasRefreshMillis = 200",
				"CamerasRecordingMotionTriggerSeconds = 2", "Camera.cam1.URL = " + a + "/snapshot.jpg",
				"Camera.cam1.URL.Small = " + a + "/snapshot.jpg?size=160x120", "Camera.cam1.Type = rovio",
				"Camera.cam1.RemoteRequestPassword = look", "Camera.cam2.URL = " + b + "/video.mjpg?fps=10",
				"Camera.cam2.User = admin", "Camera.cam2.Password = secret", "Camera.cam2.MotionBuffer = 3",
				"Camera.cam2.DroppedFrames = 1", "Camera.cam2.MaxAge = 1d", "Camera.cam2.Rotate = 90", "Camera.cam2.Type = SNB-3000",
				"Camera.cam2.IO = on", "Camera.cam3.URL = " + a + "/snapshot.jpg", "Camera.cam3.Type = SNC-B2315",
				"Camera.cam3.IO = on", "CameraGrid.1 = cam1 cam2", "CameraGrid.1.RemoteRequestPassword = grid");
		// the recording trigger of cam2 starts one of cam1
		Files.writeString(dir.resolve("events.txt"), "CAMERA cam2 : CAMERAREC cam1 = 1\n");
		standA = stand(camA, "a.log");
		standB = stand(camB, "b.log", "admin", "secret");
		TestRun.startLicensed(port);
		key = TestRun.login(port);
	}

	@AfterAll
	static void stop() {
		standA.destroy();
		standB.destroy();
	}

	static Process stand(int p, String log, String... auth) throws Exception {
		List<Object> cmd = new ArrayList<>(List.of(p));
		cmd.addAll(List.of(auth));
		Process s = TestRun.stub(Path.of("").toAbsolutePath().resolve(log), "IpCamera", cmd.toArray());
		TestRun.waitPort(p, 30000);
		return s;
	}

	static void tell(Process stand, String line) throws Exception {
		OutputStream in = stand.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
	}

	/** GET on the server: {status, body bytes, frametime cookie value}; null when the server closes without an answer. */
	static Object[] get(String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(20000);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String set = c.getHeaderField("Set-Cookie");
			return new Object[] { c.getResponseCode(), in.readAllBytes(),
					set == null ? null : URLDecoder.decode(set.substring(set.indexOf('=') + 1, set.indexOf(';')), "UTF-8") };
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** A GET on a socket of its own: what the server answers before it closes. */
	static String raw(String path) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Polls a GET until it answers 200, returns the answer. */
	static Object[] get200(String path, String cookie) throws Exception {
		Object[] r = null;
		for (int i = 0; i < 100 && (r == null || (int) r[0] != 200); i++) {
			if (i > 0) Thread.sleep(100);
			r = get(path, cookie);
		}
		assertEquals(200, r[0], path);
		return r;
	}

	static BufferedImage image(Object[] r) throws Exception {
		return ImageIO.read(new ByteArrayInputStream((byte[]) r[1]));
	}

	static void await(BooleanSupplier ok, long millis) throws Exception {
		TestRun.await("condition", millis, ok::getAsBoolean);
	}

	@Test
	void liveFramesThumbnailStatusAndStream() throws Exception {
		// cam1: single JPEGs, the stand-in's own bytes, a new one each period
		Object[] r = get200("/x/getcamera.?0*1", key);
		assertEquals(640, image(r).getWidth());
		assertTrue(((String) r[2]).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), (String) r[2]);
		Thread.sleep(500);
		assertTrue(!java.util.Arrays.equals((byte[]) r[1], (byte[]) get200("/x/getcamera.?0*1", key)[1]));
		assertTrue(new String((byte[]) get200("/x/getcamera64.?0*1", key)[1]).startsWith("data:image/jpeg;base64,/9j/"));
		// the thumbnail is served when its width is the closer one
		await(() -> {
			try {
				return image(get200("/x/getcamera.?q*0*1*200*150", key)).getWidth() == 160;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// the robot's navigation status becomes the frame's caption
		tell(standA, "nav room=3 ss=15000 wifi_ss=120 battery=100 charging=0");
		await(() -> {
			try {
				return ((String) get200("/x/getcamera.?0*1", key)[2]).endsWith(" NAV:3/3 WIFI:2 BAT:LO");
			} catch (Exception e) {
				return false;
			}
		}, 10000);

		// cam2: MJPEG behind Digest (the Basic header is refused first), rotated at full size
		assertEquals(640, image(get200("/x/getcamera.?0*2", key)).getWidth());
		String log = Files.readString(dir.resolve("b.log"));
		assertTrue(log.contains("GET /video.mjpg?fps=10 HTTP/1.1 (refused: Basic)"), log);
		assertTrue(log.contains("GET /video.mjpg?fps=10 HTTP/1.1 (authorized)"), log);

		// the logged-in stream sends a part each refresh period, whatever the size asked for
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/x/getcamerastream.?0*1*640*3000").openConnection();
		c.setRequestProperty("Cookie", key);
		c.setReadTimeout(5000);
		assertTrue(c.getContentType().startsWith("multipart/x-mixed-replace; boundary="));
		long t = 0;
		try (InputStream in = c.getInputStream()) {
			for (int parts = 0; parts < 8;) {
				if (readLine(in).startsWith("Content-length: ") && parts++ == 0) t = System.currentTimeMillis();
			}
		}
		// seven periods of 200 ms from the first part to the eighth
		long took = System.currentTimeMillis() - t;
		assertTrue(took > 1200 && took < 3000, took + " ms");
		// without a logged-in key no frame is served
		assertEquals("", raw("/x/getcamera.?0*1"));
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch; (ch = in.read()) != '\n' && ch >= 0;) b.write(ch);
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void recordingMarkersAndPlayback() throws Exception {
		long t0 = System.currentTimeMillis();
		assertEquals("OK", new String((byte[]) get("/x/camerarec?camera=cam2", null)[1]));
		Pattern p = Pattern.compile("\"frame\":\\[(\\d+)\\],\\s*\"time\":\\['(\\d{14})'\\]");
		Matcher[] m = new Matcher[1];
		await(() -> {
			try {
				return (m[0] = p.matcher(new String((byte[]) get("/x/getmotion?2", key)[1]))).find();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		long first = Long.parseLong(m[0].group(1));
		await(() -> dir.resolve("motion/cam1/0/0/1.jpg").toFile().isFile(), 5000);
		// recording stops 2 s + the buffer after the trigger
		Thread.sleep(4000);
		Path frames = dir.resolve("motion/cam2/0/0");
		long n = Files.list(frames).count();
		Thread.sleep(1000);
		assertEquals(n, Files.list(frames).count());
		assertTrue(n > 3 && n < 15, "frames " + n);
		// the pre-trigger buffer holds frames from before the trigger; one frame in two is dropped
		long begin = frames.resolve(first + ".jpg").toFile().lastModified();
		long end = frames.resolve((first + n - 1) + ".jpg").toFile().lastModified();
		assertTrue(begin < t0, (t0 - begin) + " ms");
		assertTrue((end - begin) / (n - 1) > 300, "period " + (end - begin) / (n - 1));
		// a recorded frame is served by its index, at its recorded size, with its time
		Object[] r = get200("/x/getcamera.?" + first + "*2", key);
		assertEquals(640, image(r).getWidth());
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(begin), r[2]);
		assertTrue(new String((byte[]) get("/x/getstate?0", key)[1]).contains("cam2:["));
		// frames older than MaxAge go, and the marker with them
		for (long i = first; i < first + 2; i++) frames.resolve(i + ".jpg").toFile().setLastModified(t0 - 2 * 86400000L);
		SystemState.cameraFlushAgedFrames();
		assertTrue(!Files.exists(frames.resolve(first + ".jpg")) && Files.exists(frames.resolve((first + 2) + ".jpg")));
		assertTrue(new String((byte[]) get("/x/getmotion?2", key)[1]).contains("\"size\":0"));
	}

	@Test
	void remoteRequestsAndGrid() throws Exception {
		CompletableFuture<String> wrong = CompletableFuture.supplyAsync(() -> raw("/x/camera/cam1?password=nope"));
		Object[] r = get200("/x/camera/cam1?password=look&size=640x480", null);
		assertEquals(640, image(r).getWidth());
		BufferedImage grid = image(get200("/x/camera/grid1?password=grid&size=320x120", null));
		assertEquals(320, grid.getWidth());
		assertEquals(120, grid.getHeight());
		assertTrue(grid.getRGB(80, 60) != 0xFF000000 && grid.getRGB(240, 60) != 0xFF000000);
		assertEquals("", wrong.get());
	}

	@Test
	void motionMonitorVideoAnalysisAndIo() throws Exception {
		// cam3's motion monitor starts a recording
		assertTrue(!SystemState.cameraRecStatus(System.currentTimeMillis(), 2));
		tell(standA, "motion H");
		await(() -> SystemState.cameraRecStatus(System.currentTimeMillis(), 2), 10000);
		tell(standA, "motion L");
		// video analysis events and inputs become io values; an output reaches the camera
		tell(standB, "va Motion Detect H");
		tell(standA, "in 2 H");
		await(() -> "1".equals(SystemState.ioGet("cam2.va.motiondetect")) && "1".equals(SystemState.ioGet("cam3.i2")), 10000);
		SystemState.ioSet("cam3.o1", "1");
		await(() -> "1".equals(SystemState.ioGet("cam3.o1")), 5000);
		assertTrue(Files.readString(dir.resolve("a.log")).contains("state: outputs={1=true}"));
	}

	@Test
	void markersKeptAcrossRestart(@TempDir Path work) throws Exception {
		int p = TestRun.freePort();
		TestRun.layout(work, p, "Cameras = cam1", "Camera.cam1.URL = http://127.0.0.1:" + camA + "/snapshot.jpg",
				"Camera.cam1.Rotate = 90", "CamerasRefreshMillis = 200", "AutoKillFiles = stop");
		Path frames = Files.createDirectories(work.resolve("motion/cam1/0/0"));
		// a folder that is not a frame number is passed over, not taken for damaged data
		Files.createDirectories(work.resolve("motion/cam1/notes"));
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		long t = System.currentTimeMillis() - 7200000;
		long[] times = { t, t + 200, t + 400, t + 3600000 };
		for (int i = 0; i < 4; i++) {
			ImageIO.write(img, "jpg", frames.resolve((i + 1) + ".jpg").toFile());
			frames.resolve((i + 1) + ".jpg").toFile().setLastModified(times[i]);
		}
		// first start: markers rebuilt from the files (a gap before the last frame makes it one)
		String expect = "\"frame\":[4,1]";
		assertTrue(runChild(work, p).contains(expect));
		// the files now tell of a single run: the markers come from the database
		for (int i = 0; i < 4; i++) frames.resolve((i + 1) + ".jpg").toFile().setLastModified(t);
		assertTrue(runChild(work, p).contains(expect));
	}

	/** Starts the program in a child JVM, returns /x/getmotion?1 once the markers are restored, then stops it. */
	static String runChild(Path work, int p) throws Exception {
		Process child = TestRun.startChild(work);
		try {
			TestRun.waitPort(p, 30000);
			String login = TestRun.login(p), motion = null;
			for (int i = 0; i < 100 && (motion == null || motion.contains("\"size\":0")); i++) {
				Thread.sleep(100);
				motion = TestRun.get(p, "/x/getmotion?1", login);
			}
			Path stop = work.resolve("stop");
			Files.writeString(stop, "");
			stop.toFile().setLastModified(System.currentTimeMillis() + 5000);
			assertTrue(child.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			return motion;
		} finally {
			child.destroyForcibly().waitFor();
		}
	}
}
