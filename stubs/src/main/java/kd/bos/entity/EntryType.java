// Stand-in for the platform class kd.bos.entity.EntryType: an entry (or sub-entry) level of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    private final int depth;

    /** depth 1 is an entry (key fentryid, parent fid), 2 a sub-entry (key fdetailid, parent fentryid). */
    public EntryType(String name, int depth) {
        super(name);
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public String getPkColumn() {
        return depth == 1 ? "fentryid" : "fdetailid";
    }

    /** The column holding the parent level's key (stand-in only). */
    public String getParentColumn() {
        return depth == 1 ? "fid" : depth == 2 ? "fentryid" : "fdetailid";
    }
}
