package com.ib.controller;

/**
 * Stand-in for the broker API's request types: only the values that DataFeed uses.
 */
public class Types {

	public enum SecType { STK }

	public enum DurationUnit { DAY, YEAR }

	public enum BarSize { _1_min, _15_mins, _1_day }

	public enum WhatToShow { TRADES }
}
