package kd.bos.entity.filter;

/**
 * Stand-in of the platform's compare type of a filter condition (equal, is empty, equal to another
 * field, ...): an id and a name.
 */
public class CompareType {

    private final String id;
    private final String name;

    public CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
