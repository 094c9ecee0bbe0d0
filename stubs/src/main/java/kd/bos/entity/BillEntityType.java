// Stand-in for the platform class kd.bos.entity.BillEntityType: the main level of a bill (metadata "kind": "bill" or a billno field).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
