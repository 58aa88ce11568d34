/*
 * Checks the charts tab after Gui.DATOS is pasted. Combos 0, 1 and 2 choose the X variable, the Y
 * variable and the method. The reading note is read from the first JEditorPane, the figure title
 * from the label after "Título actual:", and the figure number is set through the first JSpinner.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GraficosTest {

    private MainFrame f;
    private Component tab;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        Gui.pegar(f, Gui.DATOS);
        tab = Gui.pestana(f, "6. Gráficos");
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    private void elegir(int x, int y, String metodo) {
        // All three selections are made in one event-thread task.
        Gui.edt(() -> {
            Gui.combo(tab, 0).setSelectedIndex(x);
            Gui.combo(tab, 1).setSelectedIndex(y);
            Gui.combo(tab, 2).setSelectedItem(metodo);
        });
    }

    private String nota() throws Exception {
        // Reading the Document gives the note's text content; JEditorPane.getText would return any
        // markup too.
        Document d = Gui.todos(tab, JEditorPane.class).get(0).getDocument();
        return d.getText(0, d.getLength());
    }

    /** The label beside "Título actual:". */
    private String tituloActual() {
        for (JLabel l : Gui.todos(tab, JLabel.class)) {
            if ("Título actual:".equals(l.getText())) {
                Container barra = l.getParent();
                for (int i = 0; i < barra.getComponentCount(); i++) {
                    // Assumes the value label directly follows the caption in the same container;
                    // if the caption were last, getComponent(i + 1) would throw.
                    if (barra.getComponent(i) == l) return ((JLabel) barra.getComponent(i + 1)).getText();
                }
            }
        }
        throw new AssertionError("Sin título actual");
    }

    private void fijarNumero(int n) {
        Gui.edt(() -> Gui.todos(tab, JSpinner.class).get(0).setValue(n));
    }

    // J17: scatter plot of two numeric variables, its method, coefficient, n, p and magnitude in the reading note
    @Test
    void actualizaElGrafico() throws Exception {
        elegir(0, 2, "Pearson");
        Gui.pulsar(tab, "Actualizar gráfico");
        // Doble is exactly twice Edad in every row, so Pearson's r is 1.000.
        assertTrue(nota().contains("Se representa la Variable 1 (Edad) en el eje X y la Variable 2 (Doble) en el eje Y. "
                + "El coeficiente Pearson es 1.000, con dirección positiva y magnitud muy alta (n = 6, p = < .001)."));
        assertTrue(nota().contains("La relación observada es estadísticamente significativa."));
    }

    // J17 error paths: a non-numeric variable, the same variable twice
    @Test
    void avisaSiNoHayDosVariablesNumericas() throws Exception {
        // Index 3 is the text column Ciudad, and index 0 repeats the X variable Edad; each case
        // must fail.
        for (int y : new int[]{3, 0}) {
            elegir(0, y, "Automático");
            Gui.pulsar(tab, "Actualizar gráfico");
            assertEquals("Seleccione dos variables numéricas diferentes para generar el gráfico de dispersión.", Gui.aceptar());
            assertTrue(nota().contains("No se pudo generar el gráfico."));
        }
    }

    // J18: "N.º figura" renumbers the automatic title, a manual title stays, "Título automático" restores it
    @Test
    void cambiaElTituloDeLaFigura() {
        fijarNumero(3);
        // The default pair is the first two variables, Edad and Peso.
        assertEquals("Figura 3. Relación entre Edad y Peso", tituloActual());

        Gui.pulsar(tab, "Modificar título de la figura");
        // Gui.responder runs the edit on the dialog's text area before answering OK.
        Gui.responder(JOptionPane.OK_OPTION, p -> Gui.edt(() -> Gui.todos(p, JTextArea.class).get(0).setText("Figura 3. Peso según la edad")));
        assertEquals("Figura 3. Peso según la edad", tituloActual());
        fijarNumero(4);
        // A manual title keeps its own number when the spinner changes.
        assertEquals("Figura 3. Peso según la edad", tituloActual());

        Gui.pulsar(tab, "Título automático");
        // The automatic title is rebuilt with the current number, 4.
        assertEquals("Figura 4. Relación entre Edad y Peso", tituloActual());
    }

    // J18 error path: an empty title
    @Test
    void rechazaUnTituloVacio() {
        Gui.pulsar(tab, "Modificar título de la figura");
        // A title of only spaces counts as empty.
        Gui.responder(JOptionPane.OK_OPTION, p -> Gui.edt(() -> Gui.todos(p, JTextArea.class).get(0).setText("  ")));
        assertEquals("El título no puede quedar vacío. Use ‘Título automático’ si desea generarlo nuevamente.", Gui.aceptar());
        // After the rejected edit, the title keeps the default number 1.
        assertTrue(tituloActual().startsWith("Figura 1. "));
    }

    private static boolean tieneLineaDeTendencia(BufferedImage img) {
        for (int x = 0; x < img.getWidth(); x++) {
            // Masking drops the alpha byte, so any single pixel whose RGB is exactly 2563EB makes
            // this true.
            for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xFFFFFF) == 0x2563EB) return true;
        }
        return false;
    }

    // J19: "Copiar PNG A5" puts the image on the clipboard; "Exportar PNG A5" writes grafico_inudi_correlator.png, 1748x1240
    @Test
    void copiaYExportaElPNG() throws Exception {
        elegir(0, 2, "Pearson");
        Gui.pulsar(tab, "Copiar PNG A5");
        assertEquals("Gráfico copiado como PNG.", Gui.aceptar());
        // The image flavour returns an Image, which is cast to BufferedImage here.
        BufferedImage copiada = (BufferedImage) Gui.portapapeles(DataFlavor.imageFlavor);
        assertEquals(1748, copiada.getWidth());
        assertEquals(1240, copiada.getHeight());

        // A relative name resolves against the working directory, which is why the message shows
        // the absolute path.
        File png = new File("grafico_inudi_correlator.png");
        try {
            Gui.pulsar(tab, "Exportar PNG A5");
            assertEquals("Imagen PNG exportada:\n" + png.getAbsolutePath(), Gui.aceptar());
            BufferedImage leida = ImageIO.read(png);
            assertEquals(1748, leida.getWidth());
            assertEquals(1240, leida.getHeight());
            assertTrue(tieneLineaDeTendencia(leida));
        } finally {
            // Deleting in finally removes the file even when an assertion fails, so no output is
            // left behind for later runs.
            png.delete();
        }
    }
}
