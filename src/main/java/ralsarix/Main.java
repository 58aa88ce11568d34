/*
 * Shows a borderless 400x400 window with a rounded-corner logo for two seconds, then closes it and
 * opens the main window. The splash is built, shown and slept on the calling thread before
 * invokeLater is reached, so the main frame is only created after the splash has been disposed.
 */
package ralsarix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class Main {
    public static void main(String[] args) {
        // Splash screen antes de iniciar la app principal
        mostrarSplash();

        SwingUtilities.invokeLater(() -> {
            MainFrame ventana = new MainFrame();
            ventana.setVisible(true);
        });
    }

    private static void mostrarSplash() {
        JWindow splash = new JWindow();
        // A fully transparent background lets the rounded corners show what lies behind the
        // window.
        splash.setBackground(new Color(0, 0, 0, 0)); // fondo transparente

        ImageIcon iconoOriginal = new ImageIcon(Main.class.getResource("/ralsarix/inudi-correlator.png"));
        Image imagenEscalada = iconoOriginal.getImage().getScaledInstance(400, 400, Image.SCALE_SMOOTH);

        JLabel logo = new JLabel(new ImageIcon(imagenEscalada)) {
            @Override
            protected void paintComponent(Graphics g) {
                // Works on a copy so the clip and hint don't leak into the caller's Graphics; the
                // copy is released after painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Arc width and height of 60 give corners of radius 30.
                Shape bordeRedondeado = new RoundRectangle2D.Double(
                    0, 0, getWidth(), getHeight(), 60, 60
                );
                g2.setClip(bordeRedondeado);
                super.paintComponent(g2);
                g2.dispose();
            }
        };

        logo.setSize(400, 400);
        logo.setPreferredSize(new Dimension(400, 400));
        logo.setOpaque(false);

        splash.setContentPane(logo);
        splash.setSize(400, 400);
        splash.setLocationRelativeTo(null);
        splash.setVisible(true);

        // Mostrar durante 2 segundos
        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // Reached after two seconds, or sooner if interrupted, with the interrupt flag restored.
        splash.dispose();
    }
}
