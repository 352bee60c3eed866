/*
 * Connects over one socket and routes each answer line to the handler registered under its request
 * id.
 */
package com.ib.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker API's controller: speaks the line protocol of stubs/tws/Tws.java.
 */
public class ApiController {

	public interface IConnectionHandler {
		void connected();
		void disconnected();
		void accountList(ArrayList<String> list);
		void error(Exception e);
		void message(int id, int errorCode, String errorMsg);
		void show(String string);
	}

	public interface IHistoricalDataHandler {
		void historicalData(Bar bar, boolean hasGaps);
		void historicalDataEnd();
	}

	public interface IRealTimeBarHandler {
		void realtimeBar(Bar bar);
	}

	private IConnectionHandler handler_;
	private Socket socket_;
	private PrintWriter out_;
	private int next_id_;
	// request id -> the handler of its answers
	private Map<Integer, Object> handlers_ = new ConcurrentHashMap<>();

	/**
	 * Both loggers are ignored here; the broker API uses them to log outgoing and incoming
	 * messages.
	 */
	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger, ApiConnection.ILogger outLogger) {
		handler_ = handler;
	}

	/**
	 * clientId is ignored here, while the broker API sends it to the server.
	 */
	public void connect(String host, int port, int clientId) {
		try {
			socket_ = new Socket(host, port);
			out_ = new PrintWriter(socket_.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket_.getInputStream()));
			new Thread(() -> read(in)).start();
			handler_.connected();
		} catch (IOException e) {
			handler_.error(e);
		}
	}

	public void disconnect() {
		try {
			socket_.close();
		} catch (IOException e) {
			handler_.error(e);
		}
	}

	/**
	 * whatToShow and rthOnly are ignored here and never sent, unlike the broker API's request.
	 */
	public void reqHistoricalData(NewContract contract, String endDateTime, int duration, Types.DurationUnit durationUnit,
			Types.BarSize barSize, Types.WhatToShow whatToShow, boolean rthOnly, IHistoricalDataHandler handler) {
		request(handler, "H", contract.symbol() + "," + endDateTime + "," + duration + "," + durationUnit + "," + barSize);
	}

	public void reqRealTimeBars(NewContract contract, Types.WhatToShow whatToShow, boolean rthOnly, IRealTimeBarHandler handler) {
		request(handler, "R", contract.symbol());
	}

	public void cancelHistoricalData(IHistoricalDataHandler handler) {
		cancel(handler);
	}

	public void cancelRealtimeBars(IRealTimeBarHandler handler) {
		cancel(handler);
	}

	private void request(Object handler, String kind, String fields) {
		int id = ++next_id_;
		handlers_.put(id, handler);
		send(id, kind + "," + id + "," + fields);
	}

	private void cancel(Object handler) {
		handlers_.forEach((id, h) -> {
			if (h == handler) {
				handlers_.remove(id);
				send(id, "C," + id);
			}
		});
	}

	private void send(int id, String line) {
		if (socket_ == null || socket_.isClosed()) {
			handler_.message(id, 504, "Not connected");
		} else {
			out_.println(line);
		}
	}

	/**
	 * The reader thread: hands each line to the handler of its request until the socket closes.
	 */
	private void read(BufferedReader in) {
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split(",");
				int id = Integer.parseInt(f[1]);
				Object h = handlers_.get(id);
				if (f[0].equals("X")) {
					handler_.message(id, Integer.parseInt(f[2]), f[3]);
				} else if (h instanceof IHistoricalDataHandler hd && f[0].equals("E")) {
					hd.historicalDataEnd();
				} else if (h instanceof IHistoricalDataHandler hd) {
					hd.historicalData(bar(f), false);
				} else if (h instanceof IRealTimeBarHandler rt) {
					rt.realtimeBar(bar(f));
				}
			}
		} catch (IOException e) {
		}
		handler_.disconnected();
	}

	private static Bar bar(String[] f) {
		return new Bar(f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
				Double.parseDouble(f[6]), Long.parseLong(f[7]));
	}
}
