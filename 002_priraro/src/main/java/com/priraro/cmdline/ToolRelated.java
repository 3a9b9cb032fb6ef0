/*
 * Marks a command-line handler as related to tool use; it adds no methods.
 */
package com.priraro.cmdline;

public interface ToolRelated
    extends CommandLineHandler
{
}
