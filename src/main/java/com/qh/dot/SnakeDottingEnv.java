/*
 * Re-exports the dotting debug switch so it can be read from this class.
 */
package com.qh.dot;

public class SnakeDottingEnv {

	// The same switch as DottingEnv.DEBUG
	public static final Boolean DEBUG = DottingEnv.DEBUG;
}
