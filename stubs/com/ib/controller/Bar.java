package com.ib.controller;

/**
 * Stand-in for the broker API's bar, as the stand-in server sends it. The time is "yyyyMMdd HH:mm:ss".
 */
public record Bar(String formattedTime, double open, double high, double low, double close, long volume) {
}
