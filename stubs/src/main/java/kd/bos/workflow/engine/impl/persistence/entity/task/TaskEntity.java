package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Stand-in of the workflow engine's task entity.
 */
public interface TaskEntity extends TaskInfo {

    void setDisplay(boolean display);
}
