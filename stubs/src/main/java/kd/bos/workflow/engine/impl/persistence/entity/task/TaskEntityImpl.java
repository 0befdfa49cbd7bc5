package kd.bos.workflow.engine.impl.persistence.entity.task;

/**
 * Stand-in of the workflow engine's task: a wf_task record of the store.
 */
public class TaskEntityImpl implements TaskEntity {

    private final Long id;
    private boolean display;

    public TaskEntityImpl(Long id, boolean display) {
        this.id = id;
        this.display = display;
    }

    @Override
    public Long getId() {
        return id;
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
