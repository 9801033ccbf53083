/*
 * Full-screen canvas that forwards painting, key presses and releases, hiding and size changes to
 * GameEngine's static methods; showing does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas 
{
    public GameCanvas()
    {
        // Full-screen mode is set before the size is read, so the reported width and height cover
        // the whole screen.
        setFullScreenMode(true);
        
        // mettre à jour les dimensions de la zone d'affichage
        GameEngine.setSizeIfUnlocked(getWidth(), getHeight());
    }
    

    public final void paint(Graphics g) 
    {
        GameEngine.paint(g);
    }


    public final void keyPressed(int code) 
    {
        GameEngine.handleKey(code);
    }


    public final void keyReleased(int code) 
    {
        GameEngine.releaseKey(code);
    }


    /**
     * Losing visibility pauses the game through the same call pauseApp uses.
     */
    public final void hideNotify() 
    {
        GameEngine.pause();
    }


    public final void sizeChanged(int w, int h) 
    {
        GameEngine.setSizeIfUnlocked(w, h);
    }


    public final void showNotify() 
    {}

}
