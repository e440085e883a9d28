package com.valroto.game;

import unnamed.Engine;
import unnamed.Task;

final class RunTask implements Task {
    /**
     * Accepts the controller only so it matches how other tasks are built.
     */
    RunTask(GameController unused) {
        // unused param
    }

    @Override
    public final void run() {
        Engine.execute();
    }
}
