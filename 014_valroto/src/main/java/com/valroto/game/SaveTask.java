package com.valroto.game;

import unnamed.Task;

final class SaveTask implements Task {
    private GameCanvas game;

    SaveTask(GameCanvas game) {
        this.game = game;
    }

    @Override
    public final void run() {
        // Scores from the puzzle scene go to the recent table and all others to the top table,
        // after which the canvas moves to state 3 and clears its busy flag.
        if (GameCanvas.getActiveScreen(this.game) instanceof PuzzleScene) {
            ScoreStore.getInstance().addRecentScore(
                    GameCanvas.getActiveScreen(this.game).getScore(),
                    GameCanvas.getActiveScreen(this.game).getLevel(), 0);
        } else {
            ScoreStore.getInstance().addTopScore(
                    GameCanvas.getActiveScreen(this.game).getScore(),
                    GameCanvas.getActiveScreen(this.game).getLevel(), 0);
        }
        this.game.setState((byte) 3);
        this.game.setBusy(false);
        GameCanvas.resetPauseIndex(this.game, 0);
    }
}
