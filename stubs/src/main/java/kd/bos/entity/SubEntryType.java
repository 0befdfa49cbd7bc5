package kd.bos.entity;

/**
 * Stand-in of the platform's sub-entry type: an entry inside an entry.
 */
public class SubEntryType extends EntityType {

    public SubEntryType(String name) {
        super(name);
    }
}
