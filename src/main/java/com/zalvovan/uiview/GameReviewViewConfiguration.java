package com.zalvovan.uiview;

/**
 * How the game review dialogs look, set through {@link GameReview#setViewConfiguration}. Made
 * with its {@link Builder}; the dialogs take it as it is built.
 */
public class GameReviewViewConfiguration {

    private GameReviewViewConfiguration() {
    }

    public static class Builder {
        public GameReviewViewConfiguration build() {
            return new GameReviewViewConfiguration();
        }
    }
}
