/*
 * Stand-in for the ship tracker server (nmp.dll), which can't be had here.
 * A small working replacement written from the MIDlet's code (MidletJmeQuavaVel, elHttpCanvas):
 * an HTTP server on 127.0.0.1 that decodes v (EncryptValue), checks user and password against
 * its accounts and answers login (types 1, 2), the queries by name (10), call sign (11),
 * MMSI (12) and IMO (13), and the position of one MMSI (20), from the ship file beside it.
 * Whatever path a request names, the same answer: it also stands behind the WAP-Gateway setting.
 *
 * Start: java stubs/TrackerStub.java [port, 8090] [ship file, stubs/ships.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackerStub {

	// user:password
	static final String[] ACCOUNTS = {"test01:123456", "captain:2468"};

	static final int GOOD = 0, USER_ERROR = 1, SVR_ERROR = 2;

	static List<String[]> ships = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/ships.txt"), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				ships.add(line.split(",", -1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TrackerStub::handle);
		server.start();
		System.out.println("tracker stand-in on http://127.0.0.1:" + port + "/dll/nmp.dll, " + ships.size() + " ships");
	}

	static void handle(HttpExchange exchange) {
		byte[] reply;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			reply = answer(decrypt(query.substring(query.indexOf("v=") + 2)).split(":", -1));
		} catch (RuntimeException e) {
			reply = frame(SVR_ERROR, 0, new ByteArrayOutputStream());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			out.write(reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// EncryptValue undone: b0 = first char ^ length, every later char ^ b0, two hex digits a char
	static String decrypt(String hex) {
		int n = hex.length() / 2;
		int b0 = Integer.parseInt(hex.substring(0, 2), 16);
		StringBuilder plain = new StringBuilder().append((char) (b0 ^ n));
		for (int i = 1; i < n; i++)
			plain.append((char) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ b0));
		return plain.toString();
	}

	// fields: type:user:password:passport:key
	static byte[] answer(String[] f) {
		if (f.length != 5)
			throw new IllegalArgumentException("not type:user:password:passport:key");
		int type = Integer.parseInt(f[0]);
		if (!isAccount(f[1] + ":" + f[2]))
			return frame(USER_ERROR, 0, new ByteArrayOutputStream());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (type == 1 || type == 2)
			return frame(GOOD, 0, data);
		String key = f[4].toUpperCase(Locale.ROOT);
		if (type == 20) {
			for (String[] s : ships) {
				if (s[2].equals(key)) {
					position(s, data);
					break;
				}
			}
			return frame(GOOD, 0, data);
		}
		if (type < 10 || type > 13)
			throw new IllegalArgumentException("unknown type " + type);
		List<String[]> found = new ArrayList<>();
		for (String[] s : ships) {
			boolean hit = type == 10 || type == 11 ? s[type - 10].toUpperCase(Locale.ROOT).contains(key) : s[type - 10].equals(key);
			if (hit && found.size() < 10)
				found.add(s);
		}
		data.write(found.size());
		for (String[] s : found) {
			le(data, Long.parseLong(s[2]), 4);
			if (type == 10)
				text(data, s[0], 20);
			else if (type == 11)
				text(data, s[1], 8);
			else if (type == 13)
				le(data, imo(s), 4);
		}
		return frame(GOOD, type, data);
	}

	static boolean isAccount(String userAndPassword) {
		for (String account : ACCOUNTS) {
			if (account.equals(userAndPassword))
				return true;
		}
		return false;
	}

	// ship: name,callsign,mmsi,imo,type,status,length m,width m,draught m,x,y,longitude,latitude,course,speed kn,destination,eta MM-dd HH:mm,last yyyy-MM-dd HH:mm:ss
	static void position(String[] s, ByteArrayOutputStream data) {
		text(data, s[0], 20);
		text(data, s[1], 8);
		le(data, Long.parseLong(s[2]), 4);
		le(data, imo(s), 4);
		data.write(Integer.parseInt(s[4]));
		data.write(Integer.parseInt(s[5]));
		le(data, scaled(s[6], 10), 2);
		le(data, scaled(s[7], 10), 2);
		le(data, scaled(s[8], 1000), 2);
		le(data, Long.parseLong(s[9]), 4);
		le(data, Long.parseLong(s[10]), 4);
		le(data, scaled(s[11], 1000000), 4);
		le(data, scaled(s[12], 1000000), 4);
		le(data, scaled(s[13], 100), 2);
		le(data, new BigDecimal(s[14]).multiply(new BigDecimal(1852000)).divide(new BigDecimal(3600), 0, RoundingMode.HALF_UP).longValue(), 2);
		text(data, s[15], 20);
		for (String n : s[16].split("[- :]"))
			data.write(Integer.parseInt(n));
		String[] last = s[17].split("[- :]");
		data.write(Integer.parseInt(last[0]) - 2000);
		for (int i = 1; i < 6; i++)
			data.write(Integer.parseInt(last[i]));
	}

	static long imo(String[] s) {
		return s[3].isEmpty() ? 0x7FFFFFFF : Long.parseLong(s[3]);
	}

	static long scaled(String value, int factor) {
		return new BigDecimal(value).multiply(new BigDecimal(factor)).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> (8 * i)));
	}

	static void text(ByteArrayOutputStream out, String value, int bytes) {
		byte[] b = value.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, Math.min(b.length, bytes));
		for (int i = b.length; i < bytes; i++)
			out.write(0);
	}

	// [0] status, [1..2] length of what follows, [3] sub type, then the data
	static byte[] frame(int status, int subType, ByteArrayOutputStream data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(status);
		le(out, data.size() + 1, 2);
		out.write(subType);
		out.write(data.toByteArray(), 0, data.size());
		return out.toByteArray();
	}
}
