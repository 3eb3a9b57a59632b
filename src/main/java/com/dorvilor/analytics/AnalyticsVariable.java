package com.dorvilor.analytics;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named value sent with analytics events and kept in the user profile. Immutable: a change is
 * made by building a new variable. Gson (de)serialises it field by field.
 */
public final class AnalyticsVariable implements Serializable {

    private static final long serialVersionUID = 4127734469251702917L;

    private final String name;
    private final String value;
    private final VariableScope scope;
    private final VariableType type;
    private final VariableSource source;
    private final boolean tag;

    /**
     * Builds a variable that is not a tag.
     *
     * @param name   the variable name
     * @param value  the value as text, may be null
     * @param scope  the scope of the variable
     * @param type   the type of the value
     * @param source who defined the variable
     */
    public AnalyticsVariable(String name, String value, VariableScope scope, VariableType type, VariableSource source) {
        this(name, value, scope, type, source, false);
    }

    /**
     * Builds a variable.
     *
     * @param name   the variable name
     * @param value  the value as text, may be null
     * @param scope  the scope of the variable
     * @param type   the type of the value
     * @param source who defined the variable
     * @param isTag  true if the variable is a tag
     */
    public AnalyticsVariable(String name, String value, VariableScope scope, VariableType type, VariableSource source, boolean isTag) {
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.type = type;
        this.source = source;
        this.tag = isTag;
    }

    /** @return the variable name. */
    public String getName() {
        return name;
    }

    /** @return the value as text, or null. */
    public String getValue() {
        return value;
    }

    /** @return the scope of the variable. */
    public VariableScope getScope() {
        return scope;
    }

    /** @return the type of the value. */
    public VariableType getType() {
        return type;
    }

    /** @return who defined the variable. */
    public VariableSource getSource() {
        return source;
    }

    /** @return true if the variable is a tag. */
    public boolean isTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsVariable)) {
            return false;
        }
        AnalyticsVariable other = (AnalyticsVariable) o;
        return tag == other.tag
                && Objects.equals(name, other.name)
                && Objects.equals(value, other.value)
                && scope == other.scope
                && type == other.type
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, scope, type, source, tag);
    }

    @Override
    public String toString() {
        return name + "=" + value + " (" + type + ")";
    }
}
