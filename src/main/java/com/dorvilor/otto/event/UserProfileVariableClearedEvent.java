package com.dorvilor.otto.event;

/**
 * Posted when one user profile variable has been cleared.
 */
public class UserProfileVariableClearedEvent {

    private final String name;

    /**
     * @param name the name of the cleared variable.
     */
    public UserProfileVariableClearedEvent(String name) {
        this.name = name;
    }

    /**
     * @return the name of the cleared variable.
     */
    public String getName() {
        return name;
    }
}
