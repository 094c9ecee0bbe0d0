// Stand-in for the platform class kd.bos.entity.property.FlexProp: a flexible (auxiliary property) field referring to a row of its flex entity.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private final String basePropertyKey;

    public FlexProp(String name, String refEntity, String displayName, String alias, boolean mustInput, String displayProp,
                    String basePropertyKey) {
        super(name, "flex", refEntity, displayName, alias, mustInput, displayProp);
        this.basePropertyKey = basePropertyKey;
    }

    /** The field (metadata "baseProperty", e.g. the material) whose value the flex value belongs to. */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
