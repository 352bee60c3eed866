package com.ib.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import tws.Tws;

public class DataFeedTest {
	private static String host_ = InetAddress.getLoopbackAddress().getHostAddress();
	private static DataFeed feed_ = new DataFeed();

	@BeforeClass
	public static void start_server() throws Exception {
		File dir = Files.createTempDirectory("tws").toFile();
		// 400, 330, 250 and 150 days before the last day, then three bars on it
		Files.writeString(new File(dir, "IBM.csv").toPath(), "20251106 09:30:00,1,1,1,1,1\n20260115 09:30:00,1,1,1,1,1\n"
				+ "20260405 09:30:00,1,1,1,1,1\n20260714 09:30:00,1,1,1,1,1\n20261211 09:30:00,10,12,9,11,100\n"
				+ "20261211 09:44:00,11,13,10,12,200\n20261211 09:45:00,12,14,8,13,300\n");
		// Port 0 picks a free port; the server thread swallows its exceptions, so a server failure
		// shows up only as failing tests.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				Tws.serve(server, dir);
			} catch (Exception e) {
			}
		}).start();
		feed_.connect(host_, server.getLocalPort(), 1);
	}

	/**
	 * Checks the count of bars and all six arrays at index i.
	 */
	private static void assert_bars(DataFeed.HistoricalData hd, int n, int i, String bar) {
		assertEquals(n, hd.close.length);
		assertEquals(bar, hd.datetime[i] + " " + hd.open[i] + " " + hd.high[i] + " " + hd.low[i] + " " + hd.close[i] + " " + hd.volume[i]);
	}

	@Test
	public void daily_bars() {
		// Five days back from 20261211 leaves only its three bars, merged into one: open 10, high
		// 14, low 8, close 13, volume 100+200+300 = 600.
		assert_bars(feed_.backfill_daily_bars("IBM", 5), 1, 0, "20261211 00:00:00 10.0 14.0 8.0 13.0 600");
	}

	@Test
	public void one_minute_bars() {
		assert_bars(feed_.backfill_1min_bars("IBM", 1), 3, 1, "20261211 09:44:00 11.0 13.0 10.0 12.0 200");
	}

	@Test
	public void fifteen_minute_bars() {
		// 09:44 falls in the 09:30 bar (44 / 15 * 15 = 30) and 09:45 starts its own, so two bars;
		// the first has high max(12,13) = 13 and low min(9,10) = 9.
		assert_bars(feed_.backfill_15mins_bars("IBM", 1), 2, 0, "20261211 09:30:00 10.0 13.0 9.0 12.0 300");
	}

	@Test
	public void daily_bars_past_200_days_ask_for_a_year() {
		// 300 days would reach only the bars 250 and 150 days back plus the last day, three bars;
		// four means a year was asked, taking in the one 330 days back.
		assertEquals(4, feed_.backfill_daily_bars("IBM", 300).close.length);
		assertEquals(2, feed_.backfill_daily_bars("IBM", 200).close.length);
		assertThrows(IllegalArgumentException.class, () -> feed_.backfill_daily_bars("IBM", -1));
	}

	@Test
	public void real_time_bars_stop_after_unsubscribe() throws Exception {
		List<Object> bars = new CopyOnWriteArrayList<>();
		DataFeed.IRealTimeBarHandler handler = bars::add;
		feed_.subscribe_to_level1_quotes("IBM", handler);
		// The stub server sends the first bar at once and then one a second, so 1.5 seconds gives
		// at least one.
		Thread.sleep(1500);
		feed_.unsubscribe_from_level1_quotes(handler);
		int n = bars.size();
		assertTrue(n > 0);
		Thread.sleep(1500);
		assertEquals(n, bars.size());
	}

	@Test
	public void connect_failure_is_reported() throws Exception {
		// Binding and then closing a socket yields a port that nothing listens on.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		new DataFeed().connect(host_, closed.getLocalPort(), 2);
		System.setErr(old);
		assertTrue(err.toString().startsWith("Exception: java.net.ConnectException"));
	}
}
