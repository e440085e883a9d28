package com.valroto.game;

/**
 * The layer the controller adds to its screen; it holds nothing of its own.
 */
final class ScreenLayer {
}
