/*
 * Single callback through which application code receives reported exceptions.
 */
package com.talrofen.common.main;

public interface IApplicationHandler
{
	void reportError(Exception exception);
}
