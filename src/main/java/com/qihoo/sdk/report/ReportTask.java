/*
 * Subclasses put their work in dispatchEvent, which TaskExecutor calls on its own thread. The
 * network flag is fixed at construction.
 */
package com.qihoo.sdk.report;

/**
 * A unit of work that TaskExecutor runs on its own thread.
 */
public abstract class ReportTask {

    /**
     * {@code true} for a task that sends to the report server.
     */
    protected final boolean needNetwork;

    public ReportTask(boolean needNetwork) {
        this.needNetwork = needNetwork;
    }

    public abstract void dispatchEvent();
}
