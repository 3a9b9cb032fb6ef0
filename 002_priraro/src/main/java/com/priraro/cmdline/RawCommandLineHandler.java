package com.priraro.cmdline;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * Raw command-line handler
 *
 */
@Contract
public interface RawCommandLineHandler
{

    /**
     * Invoke any initialization this handler should perform.
     *
     * @param argv The arguments
     * @return  True if execution should continue
     */
    boolean init(String[] argv);

    /**
     * Invoke any pre-startup task this handler should start.
     *
     * @param argv The arguments
     * @return  True if execution should continue
     */
    boolean preStartup(String[] argv);

    /**
     * Invoke any post-startup task this handler should start.
     *
     * @param argv The arguments
     * @return  True if execution should continue
     */
    boolean postStarted(String[] argv);

    /**
     * Query which {@link CommandLineHandler} are applicable for the given arguments.
     *
     * @param argv  The command-line arguments.
     * @return  The matching {@link Reference}s. An empty list signifies no matches.
     */
    List<Reference<CommandLineHandler>> getApplicableCommandLineHandlers(String[] argv);

    /**
     * Query the current set of applicable {@link CommandLineHandler}s.
     *
     * @return The matching {@link Reference}s. An empty list signifies no matches.
     */
    List<Reference<CommandLineHandler>> getCurrentApplicableCommandLineHandlers();

    /**
     * Query which {@link Command}s are applicable for the given arguments.
     *
     * @param argv  The command-line arguments.
     * @return  The matching {@link Reference}s. An empty list signifies no matches.
     */
    List<Reference<Command>> getApplicableCommands(String[] argv);
}
