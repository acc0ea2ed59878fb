package com.velnevo.macro;

import bsh.EvalError;

import com.velnevo.cli.Interpretor;

import org.apache.log4j.Logger;

/**
 * Makes itself and the product type reachable from BeanShell scripts ("MacroManager"). Its
 * logger is the one the macro-like tools (Express Pair) log to.
 */
public class MacroManager
{
	public static Logger theLogger = Logger.getLogger(MacroManager.class);

	public MacroManager()
	{
		try {
			Interpretor.BeanShell.set("MacroManager", this);
		} catch (EvalError ex) {
			theLogger.error("Cannot register the macro manager", ex);
		}
	}

	public static void setProductType(ProductType type)
	{
		theLogger.info("Product type: " + type);
	}
}
