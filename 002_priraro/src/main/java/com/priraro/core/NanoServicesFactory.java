/*
 * Supplies a NanoServices instance from one no-argument call.
 */
package com.priraro.core;

public interface NanoServicesFactory
{
	public NanoServices createServices();
}
