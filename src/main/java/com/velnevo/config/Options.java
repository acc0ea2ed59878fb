/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.velnevo.config;

public class Options
{
}
