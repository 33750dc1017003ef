package org.lorlerix.config.enums;

/**
 * The Go dependency managers; the type is the name used in settings and, for vgo, the command.
 */
public enum GoDependencyManagerType {
    VGO("vgo"),
    MODULES("modules");

    private final String type;

    GoDependencyManagerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
