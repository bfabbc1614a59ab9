package norvivex.plugins.bridge;

/**
 * Radio networks connected through a bridge, by the provider name they carry in the "br"
 * config.
 */
public enum ProviderType {
    TetraHytera("TETRA Hytera");

    private final String value;

    ProviderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
