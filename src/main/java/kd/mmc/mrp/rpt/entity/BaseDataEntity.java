package kd.mmc.mrp.rpt.entity;

/**
 * A base data record found by its number during an import: id, number and name.
 */
public class BaseDataEntity {

    /**
     * Held as Object, but the import casts it to Long, so material and org records need Long ids.
     */
    private Object id;
    private String number;
    private String name;

    public BaseDataEntity(Object id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
