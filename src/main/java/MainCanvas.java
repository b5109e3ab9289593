/**
 * The game, run by the thread that GameMidlet starts: the arrows move the player, each catch of
 * the target scores one and moves it, ten catches win, and Fire ends the game.
 */
public class MainCanvas extends GameCanvas implements Runnable {
    // Side in pixels of the square player and target images.
    static final int SIZE = 16;
    static final int WINNING_SCORE = 10;

    int playerX;
    int playerY;
    int score = 0;

    public void run() {
        loadImage( "player", "img/player.png" );
        loadImage( "target", "img/target.png" );
        addSprite( "player", "player" );
        addSprite( "target", "target" );
        playerX = ( getScreenWidth() - SIZE ) / 2;
        playerY = ( getScreenHeight() - SIZE ) / 2;
        setSpritePosition( "player", playerX, playerY );
        moveTarget();

        while ( isFirePressed() == 0 ) {
            // While paused the game neither moves nor draws.
            if ( GameMidlet.pauseState != 0 ) {
                sleep( 50 );
                continue;
            }
            if ( isLeftPressed() != 0 ) playerX -= 2;
            if ( isRightPressed() != 0 ) playerX += 2;
            if ( isUpPressed() != 0 ) playerY -= 2;
            if ( isDownPressed() != 0 ) playerY += 2;
            setSpritePosition( "player", playerX, playerY );

            if ( checkCollision( "player", "target" ) == 1 ) {
                score++;
                if ( score == WINNING_SCORE ) {
                    removeSprite( "target" );
                } else {
                    moveTarget();
                }
            }

            setDrawColor( 0, 0, 0 );
            clearScreen();
            drawImage( "target", 2, 2 );
            drawText( score == WINNING_SCORE ? "You win" : "" + score, SIZE + 6, 2 );
            drawRectangle( 0, 0, getScreenWidth() - 1, getScreenHeight() - 1 );
            flushScreen();
            sleep( 50 );
        }
        exitGame();
    }

    private void moveTarget() {
        setSpritePosition( "target", randomInt( 0, getScreenWidth() - SIZE ),
                randomInt( 0, getScreenHeight() - SIZE ) );
    }
}
