/*
 * Immutable key made of material, configured code and auxiliary property ids. Equality and hashing
 * both cover all three, so it can group rows in hash maps and sets.
 */
package kd.mmc.mrp.common.entity.gross;

import java.util.Objects;

/**
 * Key of a gross demand report group: material, configured code and auxiliary property.
 */
public class MaterialInfo {

    private final Long materialId;
    private final Long configuredcode;
    private final Long auxproperty;

    public MaterialInfo(Long materialId, Long configuredcode, Long auxproperty) {
        this.materialId = materialId;
        this.configuredcode = configuredcode;
        this.auxproperty = auxproperty;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public Long getAuxproperty() {
        return auxproperty;
    }

    /**
     * Two keys are equal only when all three ids match. A null id equals only null, so a key with
     * no auxiliary property matches only another key with none.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MaterialInfo)) {
            return false;
        }
        MaterialInfo other = (MaterialInfo) o;
        return Objects.equals(materialId, other.materialId) && Objects.equals(configuredcode, other.configuredcode)
                && Objects.equals(auxproperty, other.auxproperty);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always land in the same
        // bucket.
        return Objects.hash(materialId, configuredcode, auxproperty);
    }
}
