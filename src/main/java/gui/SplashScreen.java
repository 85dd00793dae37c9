/*
 * Shows the logo in an undecorated, always-on-top frame and fades it in with one Swing timer. Once
 * App.APP_LOADED is set, a second timer fades it out and disposes it. fadein's timer hands over by
 * stopping itself and calling fadeout, which starts from the opacity fadein reached. Opacity
 * changes are applied only when the default screen supports uniform translucency; otherwise the
 * timers still run and only decide when the frame is disposed.
 */
package gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public class SplashScreen extends JFrame {

    /**
     * Alias for the frame, used inside the anonymous listeners, where this would mean the
     * listener.
     */
    SplashScreen instance = this;

    /**
     * Opacity step per tick: 25 ticks take 0 to 1, about 125 ms at fadein's 5 ms period and 250 ms
     * at fadeout's 10 ms.
     */
    float fade_speed = 0.04f;


    boolean isUniformTranslucencySupported;
    public SplashScreen() {

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        isUniformTranslucencySupported = gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
        URL url;
        url = ClassLoader.getSystemResource("resources/LOGO.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        Image icon =   kit.createImage(url);
        JLabel label = new JLabel(new ImageIcon(icon));

        url = ClassLoader.getSystemResource("resources/ToolIcon2_64.png");
        Image spIcon =   kit.createImage(url);
        setIconImage(spIcon);
        add(label);

        // Has to come before pack, which makes the frame displayable, and Window.setOpacity in
        // fadein requires an undecorated frame.
        setUndecorated(true);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        fadein();
        setVisible(true);
    }

    void fadein(){

        if(isUniformTranslucencySupported) {
            instance.setOpacity(0);
        }
        ActionListener fadein = new ActionListener() {

            float opacity = 0.0f;

            @Override
            public void actionPerformed(ActionEvent e) {
                opacity += fade_speed;
                // At full opacity the timer keeps firing, holding the window in front, until
                // App.APP_LOADED is true; only then does it stop and hand over to the fade-out.
                if(opacity >= 1){
                    opacity = 1f;
                    instance.toFront();
                    if(App.APP_LOADED)
                        if(e.getSource() instanceof Timer) {
                            Timer t = (Timer) e.getSource();
                            t.stop();
                            fadeout();
                        }
                }
                if(isUniformTranslucencySupported)
                    instance.setOpacity(opacity);
            }
        };
        Timer timer= new Timer(5, fadein);
        timer.setInitialDelay(0);
        timer.start();
    }


    void fadeout(){

        ActionListener fade= new ActionListener() {
            float opacity = instance.getOpacity();
            boolean started = false;

            @Override
            public void actionPerformed(ActionEvent e) {
                opacity -= fade_speed;
                // Opacity is clamped at zero, and the timer stops and the frame is disposed,
                // ending the splash.
                if(opacity <= 0){
                    opacity = 0f;

                    if(e.getSource() instanceof Timer) {
                        Timer t = (Timer) e.getSource();
                        t.stop();
                        instance.dispose();
                    }
                }
                if(isUniformTranslucencySupported)
                    instance.setOpacity(opacity);
                // The window is raised and repainted on the first tick only.
                if(!started){
                    instance.toFront();
                    instance.repaint();
                    started = true;
                }
            }
        };
        Timer timer= new Timer(10, fade);
        timer.setInitialDelay(0);
        timer.start();
    }

    public static void main(String[] args){
        new SplashScreen();
    }
}
