package kd.bos.workflow.engine.impl.persistence.entity.task;

/**
 * Stand-in of the workflow engine's task: a wf_task record of the store.
 */
public class TaskEntityImpl implements TaskEntity {

    private final Long id;
    private final Long processInstanceId;
    private boolean display;

    public TaskEntityImpl(Long id, Long processInstanceId, boolean display) {
        this.id = id;
        this.processInstanceId = processInstanceId;
        this.display = display;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public boolean isDisplay() {
        return display;
    }

    @Override
    public void setDisplay(boolean display) {
        this.display = display;
    }
}
