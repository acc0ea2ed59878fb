package com.velnevo.cli;

import bsh.Interpreter;

/**
 * The application's BeanShell interpreter. The boxes found ("Box_1", ...) and the equipment
 * list ("EquipmentList") are set in it, so that scripts can drive them.
 */
public class Interpretor
{
	public static final Interpreter BeanShell = new Interpreter();
}
