package com.dorvilor.messages.commands;

import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.CommandExecutor;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

/**
 * The "login" command: the server accepted this device's login, so the device is connected and
 * enters edit mode. A login that arrives again while already in edit mode (after a socket
 * reconnect) only refreshes the connection flags. Logout (ArtisanStopEditModeEvent, handled by
 * ArtisanService through AuthCredentials.clear) undoes it.
 */
public class LoginARImpl implements CommandExecutor {

    private IArtisanService service;

    /**
     * Created by ArtisanMessageManager through reflection.
     */
    public LoginARImpl() {
    }

    @Override
    public void setService(IArtisanService service) {
        this.service = service;
    }

    /**
     * Registers the canvas manager's receiver, marks the state connected and in edit mode, and
     * posts {@link ArtisanStartEditModeEvent}.
     */
    @Override
    public void execute(ArtisanMessage message) {
        ArtisanState state = service.getState();
        boolean entering = !state.isInEditMode();
        if (entering) {
            // Registered before the state changes, so the canvas manager gets the state-change
            // broadcast of entering edit mode and sends the editor the current screen.
            service.registerCanvasManagerReceiver();
        }
        state.setConnected(true);
        state.setConnecting(false);
        state.setInEditMode(true);
        ArtisanDebug.d("ArtisanAuthentication", "Login accepted for device " + message.getDeviceId());
        if (entering) {
            EventBus.post(new ArtisanStartEditModeEvent());
        }
    }
}
