package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas 
{
    public GameCanvas()
    {
        // Full screen is set before reading the size so the engine gets the full display area, not
        // the one left after the title and command bars.
        setFullScreenMode(true);
        
        // mettre à jour les dimensions de la zone d'affichage
        GameEngine.setSize(getWidth(), getHeight());
    }
    

    public final void paint(Graphics g) 
    {
        GameEngine.render(g);
    }


    public final void keyPressed(int code) 
    {
        GameEngine.keyPressed(code);
    }


    public final void keyReleased(int code) 
    {
        GameEngine.keyReleased(code);
    }


    /**
     * Being hidden by the system (call, menu) pauses the engine, the same as a MIDlet-level pause.
     */
    public final void hideNotify() 
    {
        GameEngine.pause();
    }


    public final void sizeChanged(int w, int h) 
    {
        GameEngine.setSize(w, h);
    }


    public final void showNotify() 
    {}

}
