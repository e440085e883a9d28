package com.valroto.game;

import unnamed.Task;

final class SaveTask implements Task {
    private GameController game;

    SaveTask(GameController game) {
        this.game = game;
    }

    @Override
    public final void run() {
        // Scores from the puzzle scene go to the recent table and all others to the top table,
        // after which the controller moves to state 3 and clears its busy flag.
        if (GameController.getActiveScreen(this.game) instanceof PuzzleScene) {
            ScoreStore.getInstance().addRecentScore(
                    GameController.getActiveScreen(this.game).getScore(),
                    GameController.getActiveScreen(this.game).getLevel(), 0);
        } else {
            ScoreStore.getInstance().addTopScore(
                    GameController.getActiveScreen(this.game).getScore(),
                    GameController.getActiveScreen(this.game).getLevel(), 0);
        }
        this.game.setState((byte) 3);
        this.game.setBusy(false);
        GameController.resetPauseIndex(this.game, 0);
    }
}
