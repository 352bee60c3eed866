package tws;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker's server: java -cp target/classes tws.Tws PORT DATA_DIR
 * It answers from DATA_DIR/SYMBOL.csv, 1-minute bars in time order, one
 * "yyyyMMdd HH:mm:ss,open,high,low,close,volume" a line. Its protocol, a line a message:
 * in "H,id,symbol,end,duration,unit,bar size" (a backfill), "R,id,symbol" (real-time bars),
 * "C,id" (cancel); out "B,id,time,open,high,low,close,volume", "E,id" (end), "X,id,code,text".
 */
public class Tws {

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0])), new File(args[1]));
	}

	public static void serve(ServerSocket server, File data_dir) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> session(socket, data_dir)).start();
		}
	}

	private static void session(Socket socket, File data_dir) {
		// ids of the real-time requests still running
		Set<String> live = ConcurrentHashMap.newKeySet();
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split(",");
				String id = f[1];
				if (f[0].equals("C")) {
					live.remove(id);
					continue;
				}
				File file = new File(data_dir, f[2] + ".csv");
				if (!file.isFile()) {
					send(out, "X," + id + ",200,No data for " + f[2]);
				} else if (f[0].equals("H")) {
					for (String[] bar : backfill(Files.readAllLines(file.toPath()), f)) {
						send(out, "B," + id + "," + String.join(",", bar));
					}
					send(out, "E," + id);
				} else {
					List<String> bars = Files.readAllLines(file.toPath());
					live.add(id);
					new Thread(() -> replay(bars, id, live, out)).start();
				}
			}
		} catch (IOException | ParseException e) {
		}
		live.clear();
	}

	private static synchronized void send(PrintWriter out, String line) {
		out.println(line);
	}

	/**
	 * The bars at or before the end time, over the duration counted back from the day of the last
	 * of them, grouped into the bar size: first open, highest high, lowest low, last close, summed volume.
	 */
	private static List<String[]> backfill(List<String> lines, String[] request) throws ParseException {
		List<String[]> result = new ArrayList<>();
		lines.removeIf(line -> line.substring(0, 17).compareTo(request[3]) > 0);
		if (lines.isEmpty()) {
			return result;
		}
		SimpleDateFormat day_fmt = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(day_fmt.parse(lines.get(lines.size() - 1)));
		cal.add(request[5].equals("YEAR") ? Calendar.YEAR : Calendar.DATE, -Integer.parseInt(request[4]));
		cal.add(Calendar.DATE, 1);
		String first_day = day_fmt.format(cal.getTime());
		for (String line : lines) {
			if (line.compareTo(first_day) < 0) {
				continue;
			}
			String[] bar = line.split(",");
			bar[0] = bar_start(bar[0], request[6]);
			String[] group = result.isEmpty() ? null : result.get(result.size() - 1);
			if (group == null || !group[0].equals(bar[0])) {
				result.add(bar);
			} else {
				group[2] = String.valueOf(Math.max(Double.parseDouble(group[2]), Double.parseDouble(bar[2])));
				group[3] = String.valueOf(Math.min(Double.parseDouble(group[3]), Double.parseDouble(bar[3])));
				group[4] = bar[4];
				group[5] = String.valueOf(Long.parseLong(group[5]) + Long.parseLong(bar[5]));
			}
		}
		return result;
	}

	private static String bar_start(String time, String bar_size) {
		if (bar_size.equals("_1_day")) {
			return time.substring(0, 8) + " 00:00:00";
		} else if (bar_size.equals("_15_mins")) {
			return time.substring(0, 12) + String.format("%02d", Integer.parseInt(time.substring(12, 14)) / 15 * 15) + ":00";
		}
		return time;
	}

	/**
	 * Sends the bars one a second until the request is cancelled or the bars run out.
	 */
	private static void replay(List<String> bars, String id, Set<String> live, PrintWriter out) {
		for (int i = 0; i < bars.size() && live.contains(id); i++) {
			send(out, "B," + id + "," + bars.get(i));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
