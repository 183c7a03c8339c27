package app.task;

import android.os.Bundle;

/**
 * A task whose work needs no network helpers.
 */
public abstract class SimpleTask extends Task {

    public SimpleTask(Bundle bundle, int type) {
        super(bundle, type);
    }

    public abstract void performWork();

    @Override
    public void runTask() {
        performWork();
    }
}
