package kd.bos.dataentity;

/**
 * Stand-in of the platform's options of an entity operation; the stand-in operations take none.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
