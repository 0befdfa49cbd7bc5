package kd.bos.workflow.engine.task;

/**
 * Stand-in of the workflow engine's task view.
 */
public interface TaskInfo {

    Long getId();

    boolean isDisplay();
}
