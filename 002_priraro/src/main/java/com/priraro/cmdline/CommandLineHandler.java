package com.priraro.cmdline;

import com.priraro.inject.Contract;

import java.io.PrintWriter;

/**
 * Command-line handler
 *
 */
@Contract
public interface CommandLineHandler
    extends CommandLike
{
    /**
     * Invoke any initialization this handler should perform.
     *
     * @param out   To print regular output
     * @param err   To print error output
     * @param args  The arguments
     * @param last  Position information for the arguments
     * @return  True if execution should continue
     */
    boolean init(
            PrintWriter out,
            PrintWriter err,
            String[] args,
            int last);

    /**
     * Invoke any pre-startup task this handler should start.
     *
     * @param out   To print regular output
     * @param err   To print error output
     * @param args  The arguments
     * @param last  Position information for the arguments
     * @return  True if execution should continue
     */
    boolean preStartup(
            PrintWriter out,
            PrintWriter err,
            String[] args,
            int last);

    /**
     * Invoke any post-startup task this handler should start.
     *
     * @param out   To print regular output
     * @param err   To print error output
     * @param args  The arguments
     * @param last  Position information for the arguments
     * @return  True if execution should continue
     */
    boolean postStarted(
            PrintWriter out,
            PrintWriter err,
            String[] args,
            int last);
}
