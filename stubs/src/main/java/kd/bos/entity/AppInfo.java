package kd.bos.entity;

/**
 * Stand-in of the platform's application info.
 */
public class AppInfo {

    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
