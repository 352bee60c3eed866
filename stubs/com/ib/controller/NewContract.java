package com.ib.controller;

/**
 * Stand-in for the broker API's contract. The stand-in server needs only the symbol.
 */
public class NewContract {
	private String symbol_;

	public String symbol() { return symbol_; }
	public void symbol(String v) { symbol_ = v; }
	public void secType(Types.SecType v) {}
	public void exchange(String v) {}
	public void currency(String v) {}
}
