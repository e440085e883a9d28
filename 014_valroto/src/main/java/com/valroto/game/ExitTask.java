package com.valroto.game;

import unnamed.Engine;
import unnamed.Task;

final class ExitTask implements Task {
    /**
     * Accepts the controller only so it matches how other tasks are built.
     */
    ExitTask(GameController unused) {
        // unused param
    }

    /**
     * Passed to showMessage by the main menu's exit item; running it only calls Engine.execute.
     */
    @Override
    public final void run() {
        Engine.execute();
    }
}
