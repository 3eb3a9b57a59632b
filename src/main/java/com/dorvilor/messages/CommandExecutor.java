package com.dorvilor.messages;

import com.dorvilor.services.IArtisanService;

/**
 * Runs one server command. Implementations live in com.dorvilor.messages.commands, are named
 * <Command>ARImpl and need a public no-argument constructor: ArtisanMessageManager creates them by
 * reflection.
 */
public interface CommandExecutor {

    /**
     * Gives the executor the service it acts on; called before {@link #execute(ArtisanMessage)}.
     *
     * @param service the running service
     */
    void setService(IArtisanService service);

    /**
     * Runs the command.
     *
     * @param message the message that carried the command
     */
    void execute(ArtisanMessage message);
}
