package com.velnevo.network;

/**
 * Exception to indicate the duplication of an IP address
 */
public class DuplicateIPError extends Throwable
{
}
