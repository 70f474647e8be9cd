/*
 * Stand-in for the car video device (the real one is not rebuilt here). Run it with
 *   java stubs/Device.java <media folder> [file for the mirrored screen]
 * It answers the search (UDP 40001) and the commands (TCP 40001) of stubs/tcpsender.c, streams
 * live H.264 on 40003 from live<channel>.h264 at 25 frames a second (without that file it reports
 * a video size of 0x0), serves the recordings of rec/720 (type 0) and rec/1080 (type 1) on 40002
 * and writes the mirrored screen it gets on 40005 to a file. Its state lives in memory from plain
 * defaults. It prints what it is told, and takes from its standard input: drop (breaks the live
 * streams), novga (toggles its VGA output), quit.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;

public class Device {
	static final Charset GB = Charset.forName("GB2312");
	static String name = "CarDVR", version = "DVR_V1.00";
	static int vga = 1, video = 0, mirror = 0, line = 1;
	static boolean hasVga = true;
	static int wifiMode = 2, wifiEncrypt = 2;
	static String ssid = "CarDVR_0001", password = "12345678", time = "";
	static volatile int chn = 0;
	static Path media, screenFile;
	static final Set<Socket> live = Collections.synchronizedSet(new HashSet<Socket>());

	public static void main(String[] args) throws Exception {
		media = Paths.get(args.length > 0 ? args[0] : "stubs/media");
		screenFile = Paths.get(args.length > 1 ? args[1] : "screen.h264");
		DatagramSocket udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(40001));
		thread(() -> search(udp));
		serve(40001, Device::command);
		serve(40002, Device::playback);
		serve(40003, Device::live);
		serve(40005, Device::screen);
		System.out.println("device ready, media " + media.toAbsolutePath());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null && !l.equals("quit");) {
			if (l.equals("drop")) {
				synchronized (live) {
					for (Socket s : live) {
						s.setSoLinger(true, 0);
						s.close();
					}
				}
				System.out.println("live streams dropped");
			} else if (l.equals("novga")) {
				hasVga = !hasVga;
				System.out.println("VGA output " + (hasVga ? "on" : "off"));
			}
		}
		System.exit(0);
	}

	interface Handler {
		void handle(Socket s) throws IOException;
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void serve(int port, Handler h) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					thread(() -> {
						try (s) {
							h.handle(s);
						} catch (IOException e) {
							System.out.println(port + ": " + e.getMessage());
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void search(DatagramSocket udp) {
		byte[] buf = new byte[64];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (new String(buf, 0, p.getLength(), GB).equals("SEARCH")) {
					System.out.println("search from " + p.getAddress().getHostAddress());
					byte[] answer = ("IMVR " + name).getBytes(GB);
					udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	static void command(Socket s) throws IOException {
		String l = new BufferedReader(new InputStreamReader(s.getInputStream(), GB)).readLine();
		if (l == null)
			return;
		System.out.println("command: " + l);
		String[] a = l.split("\t", -1);
		String answer = "OK";
		synchronized (Device.class) {
			switch (a[0]) {
			case "SIZE": answer = Files.exists(media.resolve("live" + chn + ".h264")) ? "1280\t720" : "0\t0"; break;
			case "SWITCH": chn = Integer.parseInt(a[1]); break;
			case "TIME": time = a[1]; break;
			case "INFO": answer = version; break;
			case "VGA": answer = hasVga ? vga + "\t" + video + "\t" + mirror + "\t" + line : "100\t0\t0\t0"; break;
			case "SETVGA":
				vga = Integer.parseInt(a[1]);
				video = Integer.parseInt(a[2]);
				mirror = Integer.parseInt(a[3]);
				line = Integer.parseInt(a[4]);
				break;
			case "WIFI": answer = wifiMode + "\t" + wifiEncrypt + "\t" + ssid + "\t" + password; break;
			case "SETWIFI":
				wifiMode = Integer.parseInt(a[1]);
				wifiEncrypt = Integer.parseInt(a[2]);
				ssid = a[3];
				password = a[4];
				break;
			case "POINT": break;
			case "FILES":
				StringBuilder b = new StringBuilder();
				for (Path p : recordings())
					b.append(b.length() > 0 ? "\t" : "").append(type(p)).append('\t').append(p.getFileName());
				answer = b.toString();
				break;
			default: answer = "ERR";
			}
		}
		OutputStream out = s.getOutputStream();
		out.write((answer + "\n").getBytes(GB));
		out.flush();
	}

	static int type(Path p) {
		return p.getParent().getFileName().toString().equals("1080") ? 1 : 0;
	}

	static List<Path> recordings() throws IOException {
		List<Path> all = new ArrayList<Path>();
		for (String dir : new String[] { "720", "1080" }) {
			Path d = media.resolve("rec").resolve(dir);
			if (Files.isDirectory(d))
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "*.h264")) {
					List<Path> some = new ArrayList<Path>();
					ds.forEach(some::add);
					Collections.sort(some);
					all.addAll(some);
				}
		}
		return all;
	}

	/* The NAL units of an Annex-B file, each re-framed behind a 4-byte start code. */
	static List<byte[]> nals(Path p) throws IOException {
		byte[] b = Files.readAllBytes(p);
		List<byte[]> out = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i + 2 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				if (start >= 0)
					out.add(framed(b, start, i > 0 && b[i - 1] == 0 ? i - 1 : i));
				start = i + 3;
				i += 2;
			}
		}
		if (start >= 0)
			out.add(framed(b, start, b.length));
		return out;
	}

	static byte[] framed(byte[] b, int from, int to) {
		byte[] n = new byte[to - from + 4];
		n[3] = 1;
		System.arraycopy(b, from, n, 4, to - from);
		return n;
	}

	static void live(Socket s) throws IOException {
		byte[] req = s.getInputStream().readNBytes(12);
		if (req.length < 12 || req[0] != 0x5F || req[1] != 0x6F || !new String(req, 6, 5, GB).equals("VIDEO")) {
			System.out.println("live: bad request");
			return;
		}
		System.out.println("live: request for channel " + req[5] + ", streaming channel " + chn);
		live.add(s);
		try {
			OutputStream out = s.getOutputStream();
			while (true) {
				int source = chn;
				System.out.println("live: channel " + source);
				for (byte[] nal : nals(media.resolve("live" + source + ".h264"))) {
					if (source != chn)
						break;
					out.write(nal);
					int type = nal[4] & 0x1f;
					if (type == 1 || type == 5)
						sleep(40);
				}
			}
		} finally {
			live.remove(s);
		}
	}

	static void playback(Socket s) throws IOException {
		byte[] cmd = s.getInputStream().readNBytes(44);
		OutputStream out = s.getOutputStream();
		List<Path> recs = recordings();
		int index = cmd.length == 44 ? (cmd[4] & 0xff) << 24 | (cmd[5] & 0xff) << 16 | (cmd[6] & 0xff) << 8 | (cmd[7] & 0xff) : -1;
		if (cmd.length == 44 && cmd[0] == 0x5F && cmd[1] == 0x6F && index >= 0 && index < recs.size()) {
			System.out.println("playback: " + recs.get(index).getFileName());
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] nal : nals(recs.get(index)))
				all.write(nal);
			byte[] b = all.toByteArray();
			for (int seq = 0; seq * 4096 < b.length; seq++) {
				byte[] packet = packet(0, seq);
				System.arraycopy(b, seq * 4096, packet, 10, Math.min(4096, b.length - seq * 4096));
				out.write(packet);
			}
		} else {
			System.out.println("playback: no recording " + index);
		}
		out.write(packet(1, 0));
		out.flush();
		System.out.println("playback: end");
		s.getInputStream().read();
	}

	/* A 4106-byte playback packet: header 5F 6F 00 02, flag (0 data, 1 end), 00 00 00 00, sequence. */
	static byte[] packet(int flag, int seq) {
		byte[] packet = new byte[4106];
		packet[0] = 0x5F;
		packet[1] = 0x6F;
		packet[3] = 2;
		packet[4] = (byte) flag;
		packet[9] = (byte) seq;
		return packet;
	}

	static void screen(Socket s) throws IOException {
		System.out.println("screen: connected");
		DataInputStream in = new DataInputStream(s.getInputStream());
		long total = 0;
		try (OutputStream out = Files.newOutputStream(screenFile)) {
			while (true) {
				int len = in.readInt();
				in.readInt();
				byte[] data = in.readNBytes(len);
				out.write(data);
				out.flush();
				total += data.length;
				System.out.println("screen: " + data.length + " bytes, " + total + " in all");
			}
		} catch (EOFException e) {
			System.out.println("screen: closed after " + total + " bytes");
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
