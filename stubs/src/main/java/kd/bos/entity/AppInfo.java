package kd.bos.entity;

/**
 * Stand-in of the platform's application info.
 */
public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
