package com.ib.controller;

/**
 * Stand-in for the broker API's connection: only the logger interface that DataFeed implements.
 */
public class ApiConnection {

	public interface ILogger {
		void log(String msg);
	}
}
