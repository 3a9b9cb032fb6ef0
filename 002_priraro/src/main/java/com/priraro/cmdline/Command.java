package com.priraro.cmdline;

import com.priraro.inject.Contract;

import java.io.PrintWriter;

/**
 * A command that can be executed as if from the command-line.
 *
 */
@Contract
public interface Command
    extends CommandLike
{
    /**
     * Execute the command as if from the command-line.
     *
     * @param out   To print regular output
     * @param err   To print error output
     * @param args  The arguments
     * @return  Maybe validation information
     */
    Object execute(
            PrintWriter out,
            PrintWriter err,
            String... args);
}
