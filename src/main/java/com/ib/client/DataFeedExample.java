/*
 * Connects one DataFeed, prints daily, 1-minute and 15-minute backfills for a symbol, then prints
 * real-time bars for 3.5 seconds before unsubscribing and disconnecting; the backfills and the
 * subscription all need the connection opened first.
 */
package com.ib.client;

/**
 * Runs each DataFeed job once: java -cp target/classes com.ib.client.DataFeedExample [host port symbol]
 */
public class DataFeedExample {

	public static void main(String[] args) throws InterruptedException {
		String host = args.length > 0 ? args[0] : "localhost";
		// A non-numeric second argument makes parseInt throw before anything connects.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 7497;
		String symbol = args.length > 2 ? args[2] : "IBM";
		DataFeed feed = new DataFeed();
		feed.connect(host, port, 1);
		print("Daily", feed.backfill_daily_bars(symbol, 5));
		print("1 min", feed.backfill_1min_bars(symbol, 1));
		print("15 mins", feed.backfill_15mins_bars(symbol, 1));
		System.out.println("Real-time:");
		DataFeed.IRealTimeBarHandler handler = bar -> System.out.println(bar.formattedTime() + " " + bar.open() + " "
				+ bar.high() + " " + bar.low() + " " + bar.close() + " " + bar.volume());
		feed.subscribe_to_level1_quotes(symbol, handler);
		Thread.sleep(3500);
		feed.unsubscribe_from_level1_quotes(handler);
		feed.disconnect();
	}

	private static void print(String title, DataFeed.HistoricalData hd) {
		System.out.println(title + ":");
		// The loop is bounded by close.length, so all six arrays must have the same length.
		for (int i = 0; i < hd.close.length; i++) {
			System.out.println(hd.datetime[i] + " " + hd.open[i] + " " + hd.high[i] + " " + hd.low[i] + " " + hd.close[i]
					+ " " + hd.volume[i]);
		}
	}
}
