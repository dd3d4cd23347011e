package com.torsazo.wear.common.steps;

/**
 * One step of a first-run flow, usually a page. start runs it; the step calls finish once it is
 * done.
 */
public abstract class PageStep {
    public enum PageStepResult {
        Success, Skipped, Failed
    }

    public interface OnFinishListener {
        void onFinish(PageStep step, PageStepResult result);
    }

    private OnFinishListener onFinishListener;
    private OnFinishListener startListener;

    protected abstract void onStart();

    public abstract String getName();

    /**
     * The step's own listener; it hears the result before the one passed to start.
     */
    public PageStep setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
        return this;
    }

    public void start(OnFinishListener listener) {
        startListener = listener;
        onStart();
    }

    protected void finish(PageStepResult result) {
        if (onFinishListener != null) {
            onFinishListener.onFinish(this, result);
        }
        if (startListener != null) {
            startListener.onFinish(this, result);
        }
    }
}
