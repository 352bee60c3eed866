/*
 * Wraps one ApiController to fetch US stock price history as blocking calls and to start or stop
 * real-time bar streams. Each backfill method builds a SMART-routed USD stock contract and
 * requests bars ending at the current local time. An anonymous handler collects the bars, and its
 * end callback wakes the caller, who waits at most ten seconds. The caller then cancels the
 * request and copies the bars into a HistoricalData. All requests go through the shared controller
 * that connect opens. Of the logger and connection callbacks, only error produces output.
 */
package com.ib.client;

import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;
import com.ib.controller.Bar;
import com.ib.controller.NewContract;
import com.ib.controller.Types;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DataFeed implements ApiConnection.ILogger, ApiController.IConnectionHandler {

	/**
	 * The controller is given this object three times because DataFeed implements both the logger
	 * and the connection-handler interfaces, so its callbacks arrive in the methods below.
	 */
	private ApiController controller_ = new ApiController(this, this, this);	
	
	/**
	 * Produces the request end time as year, month and day, a space, then a 24-hour time.
	 */
	private static final SimpleDateFormat date_fmt_ = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	
	/**
	 * Holds parallel arrays that all have the constructor's size, so index i in every array
	 * describes the same bar.
	 */
	public class HistoricalData {
		public String symbol;
		public double[] close;
		public double[] open;
		public double[] high;
		public double[] low;
		public long[] volume;
		public String[] datetime;
		
		HistoricalData(String symbol, int size) {
			this.symbol = symbol;
			this.close = new double[size];
			this.open = new double[size];
			this.volume = new long[size];
			this.datetime = new String[size];
			this.high = new double[size];
			this.low = new double[size];
		}
	};
	
	/**
	 * Lets callers implement a real-time bar handler without naming ApiController.
	 */
	public interface IRealTimeBarHandler extends ApiController.IRealTimeBarHandler {}
	
	public DataFeed() {		
	}
	
	public void log(String msg) { 
	}
	
	public void connected() {
	}

	public void disconnected() {		
	}

	public void accountList(ArrayList<String> list) {
	}

	/**
	 * This is the only connection callback that reports anything, on standard error; the others
	 * discard what they receive.
	 */
	public void error(Exception e) {
		System.err.println("Exception: " + e.toString());
	}

	public void message(int id, int errorCode, String errorMsg) {	
	}

	public void show(String string) {
	}	
	
	public void connect(String host, int port, int client_id) {
		controller_.connect(host, port, client_id);		
	}
	
	public void disconnect() {
		controller_.disconnect();
	}
	
	public HistoricalData backfill_daily_bars(String symbol, int days_back) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
        Calendar cal = Calendar.getInstance();		
        Types.DurationUnit durationUnit;
        int duration;
        // For example, days_back of 250 becomes a one-year request, so the bar count follows the
        // trading days in that year rather than 250; days_back of 30 requests 30 days.
        if (days_back > 200) {
        	durationUnit = Types.DurationUnit.YEAR;
        	duration = 1;        	
        } else {
        	durationUnit = Types.DurationUnit.DAY;
        	duration = days_back;
        }
        // The capacity is only a sizing hint; the list grows if more bars arrive.
        ArrayList<Bar> bars = new ArrayList<Bar>(days_back);
        String date_str = date_fmt_.format(cal.getTime());
        // The controller calls historicalData for each bar and historicalDataEnd after the last
        // one; notifyAll must hold the list's monitor, which is the same one the caller waits on.
        ApiController.IHistoricalDataHandler hndlr = new ApiController.IHistoricalDataHandler() {
			public void historicalData(Bar bar, boolean hasGaps) {
				bars.add(bar);
			}
			public void historicalDataEnd() {
				synchronized(bars) {
					bars.notifyAll();
				}
			}
		};
		controller_.reqHistoricalData(contract, 
									  date_str, 
							          duration, 
							          durationUnit, 
							          Types.BarSize._1_day, 
							          Types.WhatToShow.TRADES, 
							          true, 
							          hndlr);
		// wait up to 10 seconds for the end of the historical data
		synchronized (bars) {
			try {
				// The wait returns on notify or after 10000 ms; either way the method goes on with
				// whatever bars have arrived, and an empty list yields arrays of length zero.
				bars.wait(10 * 1000);
			} catch (InterruptedException e) {				
				// Restores the interrupt flag so the caller can see it, while the method still
				// returns the bars gathered so far.
				Thread.currentThread().interrupt();
			}	
		}
		// Cancelling after the wait stops the controller from routing further data for this
		// request to the handler.
		controller_.cancelHistoricalData(hndlr);
		int n = bars.size();
		HistoricalData hd = new HistoricalData(symbol, n);
		// Bars are copied in arrival order, and the datetime text comes from the bar's own
		// formatting.
		for (int i=0; i<n; i++) {
			Bar bar = bars.get(i);
			hd.close[i] = bar.close();
			hd.open[i] = bar.open();
			hd.high[i] = bar.high();
			hd.low[i] = bar.low();
			hd.volume[i] = bar.volume();
			hd.datetime[i] = bar.formattedTime();
		}		 
		return hd;
	}
	
	/**
	 * Passes days_back straight through as a duration in days with one-minute bars; otherwise it
	 * follows the daily method step by step.
	 */
	public HistoricalData backfill_1min_bars(String symbol, int days_back) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
        Calendar cal = Calendar.getInstance();		
        // For example, days_back of 5 reserves 1950 slots up front.
        ArrayList<Bar> bars = new ArrayList<Bar>(days_back*390);
        String date_str = date_fmt_.format(cal.getTime());
        ApiController.IHistoricalDataHandler hndlr = new ApiController.IHistoricalDataHandler() {
			public void historicalData(Bar bar, boolean hasGaps) {
				bars.add(bar);
			}
			public void historicalDataEnd() {
				synchronized(bars) {
					bars.notifyAll();
				}
			}
		};
		controller_.reqHistoricalData(contract, 
									  date_str, 
							          days_back, 
							          Types.DurationUnit.DAY, 
							          Types.BarSize._1_min, 
							          Types.WhatToShow.TRADES, 
							          true, 
							          hndlr);
		// wait up to 10 seconds for the end of the historical data
		synchronized (bars) {
			try {
				bars.wait(10 * 1000);
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
			}	
		}
		controller_.cancelHistoricalData(hndlr);
		int n = bars.size();
		HistoricalData hd = new HistoricalData(symbol, n);		
		for (int i=0; i<n; i++) {
			Bar bar = bars.get(i);
			hd.close[i] = bar.close();
			hd.open[i] = bar.open();			
			hd.high[i] = bar.high();
			hd.low[i] = bar.low();
			hd.volume[i] = bar.volume();
			hd.datetime[i] = bar.formattedTime();
		}		 
		return hd;
	}	

	/**
	 * Uses the same request, wait, cancel and copy sequence with 15-minute bars.
	 */
	public HistoricalData backfill_15mins_bars(String symbol, int days_back) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
        ArrayList<Bar> bars = new ArrayList<Bar>(days_back*390);
        Calendar cal = Calendar.getInstance();		
        String date_str = date_fmt_.format(cal.getTime());		
        ApiController.IHistoricalDataHandler hndlr = new ApiController.IHistoricalDataHandler() {
			public void historicalData(Bar bar, boolean hasGaps) {
				bars.add(bar);
			}
			public void historicalDataEnd() {
				synchronized(bars) {
					bars.notifyAll();
				}
			}
		};
		controller_.reqHistoricalData(contract, 
									  date_str, 
							          days_back, 
							          Types.DurationUnit.DAY, 
							          Types.BarSize._15_mins, 
							          Types.WhatToShow.TRADES, 
							          true, 
							          hndlr);
		// wait up to 10 seconds for the end of the historical data
		synchronized (bars) {
			try {
				bars.wait(10 * 1000);
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
			}	
		}
		controller_.cancelHistoricalData(hndlr);
		int n = bars.size();
		HistoricalData hd = new HistoricalData(symbol, n);		
		for (int i=0; i<n; i++) {
			Bar bar = bars.get(i);
			hd.close[i] = bar.close();
			hd.open[i] = bar.open();			
			hd.high[i] = bar.high();
			hd.low[i] = bar.low();
			hd.volume[i] = bar.volume();
			hd.datetime[i] = bar.formattedTime();
		}		 
		return hd;
	}	
	
	/**
	 * Requests real-time bars built from trades for the stock, and the controller passes each bar
	 * to the given handler.
	 */
	public void subscribe_to_level1_quotes(String symbol, IRealTimeBarHandler handler) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
		controller_.reqRealTimeBars(contract, Types.WhatToShow.TRADES, true, handler);
	}
	
	/**
	 * Cancels by handler, so the instance given when subscribing must be passed here.
	 */
	public void unsubscribe_from_level1_quotes(IRealTimeBarHandler handler) {
		controller_.cancelRealtimeBars(handler);
	}
}
