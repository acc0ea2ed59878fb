package com.velnevo.network;

/**
 * Names the telnet transfer preferences (OptionDialog.PrefTelnetxfer); it has no members.
 */
public class Telnetxfer
{
}
