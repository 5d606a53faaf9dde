/*
 * Lists seven player types: HUMAN and six COMPUTER_ constants.
 */
package braredex.game.model;

public enum PlayerType {
    HUMAN,
    COMPUTER_VERY_EASY,
    COMPUTER_EASY,
    COMPUTER_NORMAL,
    COMPUTER_HARD,
    COMPUTER_VERY_HARD,
    COMPUTER_HINT
}
