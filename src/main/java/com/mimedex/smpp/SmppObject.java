/*
 * Empty base class; Transmitter extends it and inherits no members.
 */
package com.mimedex.smpp;

public class SmppObject
{
}
