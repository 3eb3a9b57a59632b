package com.dorvilor.otto.event;

import com.dorvilor.powerhooks.ArtisanPowerHookVariable;

/**
 * Posted when the current value of a power hook variable changed.
 */
public class PowerHookVariableUpdatedEvent {

    private final ArtisanPowerHookVariable artisanPowerHookVariable;

    /**
     * @param artisanPowerHookVariable a copy of the variable holding its new values.
     */
    public PowerHookVariableUpdatedEvent(ArtisanPowerHookVariable artisanPowerHookVariable) {
        this.artisanPowerHookVariable = artisanPowerHookVariable;
    }

    /**
     * @return the variable holding the new values.
     */
    public ArtisanPowerHookVariable getArtisanPowerHookVariable() {
        return artisanPowerHookVariable;
    }
}
