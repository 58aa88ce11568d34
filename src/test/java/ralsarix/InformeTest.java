/*
 * Drives the main window through the Gui helper to check the HTML report: building it from the
 * three analyses, saving it to a chosen file, confirming before an existing file is replaced,
 * handling a cancelled file chooser, and copying the HTML to the clipboard. Each test opens a
 * fresh window with the sample data pasted in and closes every window afterwards. The text area of
 * tab 7 is the reference that each saved file and the clipboard content are compared against.
 * Dialogs are scripted in the order the window raises them: first the file chooser, then a
 * question or notice.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InformeTest {

    private MainFrame f;
    private JTextArea html;

    @TempDir
    Path carpeta;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        Gui.pegar(f, Gui.DATOS);
        // The first text area in tab 7 holds the generated HTML; it is captured once here and
        // reread after each action.
        html = Gui.todos(Gui.pestana(f, "7. Informe HTML"), JTextArea.class).get(0);
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    // J16: the three tables as HTML, shown in tab 7, saved whole before the user is asked to open it
    @Test
    void generaYGuardaElInforme() {
        Gui.pulsar(f, "Analizar todas");
        Gui.pulsar(f, "Evaluar normalidad");
        Gui.pulsar(f, "Calcular matriz completa");
        // The report button used here sits on the APA results tab, so the three analyses above
        // must run first to fill its tables.
        Gui.pulsar(Gui.pestana(f, "5. Resultados APA"), "Generar informe HTML");
        // The name is given without an extension, and the next line expects the saved file to end
        // in ".html".
        Gui.guardarComo(carpeta.resolve("informe").toFile());
        File guardado = carpeta.resolve("informe.html").toFile();
        // The file is read inside the callback, while the "open now?" question is still showing,
        // so the test fails unless the file was fully written before the question appeared.
        String pregunta = Gui.responder(JOptionPane.NO_OPTION, p -> {
            try {
                assertEquals(html.getText(), Files.readString(guardado.toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Informe HTML guardado correctamente en:\n" + guardado.getAbsolutePath() + "\n\n¿Desea abrirlo ahora?", pregunta);
        // Index 6 is the seventh tab, counting from zero, so saving the report switches the view
        // to the report tab.
        assertEquals(6, Gui.pestanas(f).getSelectedIndex());
        String texto = html.getText();
        assertTrue(texto.contains("<h1>Tabla 1</h1><div class='subtitulo'>Estadísticos descriptivos</div>"));
        assertTrue(texto.contains("<h1>Tabla 2</h1><div class='subtitulo'>Pruebas de normalidad</div>"));
        assertTrue(texto.contains("<h1>Tabla 3</h1><div class='subtitulo'>Correlaciones bivariadas entre las variables de estudio</div>"));
        assertTrue(texto.contains("<tr><td class='var'>Ciudad</td><td class='var'>Nominal</td><td>6</td>"));
        assertTrue(texto.contains("<tr><td class='var'>Edad</td><td class='var'>6</td><td>"));
        assertTrue(texto.contains("<tr><td class='var'>Edad</td><td class='var'>Doble</td><td>Spearman</td><td>1.000</td>"));
    }

    // J16: an existing file is replaced only when confirmed; a cancelled dialog saves nothing
    @Test
    void confirmaElReemplazoYAvisaSiSeCancela() throws Exception {
        File guardado = carpeta.resolve("informe.html").toFile();
        // The file is seeded with "anterior" so that any replacement shows up in its contents.
        Files.writeString(guardado.toPath(), "anterior");
        Component tab = Gui.pestana(f, "7. Informe HTML");
        String cancelado = "El informe fue generado en la vista previa, pero no se guardó porque se canceló la selección de carpeta.";

        Gui.pulsar(tab, "Generar y guardar informe HTML");
        Gui.guardarComo(guardado);
        // Declining the replacement ends with the same notice as a cancelled chooser, and the old
        // contents stay.
        assertTrue(Gui.responder(JOptionPane.NO_OPTION).endsWith("informe.html\n\n¿Desea reemplazarlo?"));
        assertEquals(cancelado, Gui.aceptar());
        assertEquals("anterior", Files.readString(guardado.toPath()));

        Gui.pulsar(tab, "Generar y guardar informe HTML");
        Gui.guardarComo(guardado);
        // Confirming the replacement leads to the "open now?" question, which the next line
        // declines.
        Gui.responder(JOptionPane.YES_OPTION);
        assertTrue(Gui.responder(JOptionPane.NO_OPTION).startsWith("Informe HTML guardado correctamente en:"));
        assertEquals(html.getText(), Files.readString(guardado.toPath()));

        Gui.pulsar(tab, "Generar y guardar informe HTML");
        // Passing null stands for closing the chooser without picking a file.
        Gui.guardarComo(null);
        assertEquals(cancelado, Gui.aceptar());
    }

    // J20: "Copiar HTML" puts the report on the clipboard; without a report it asks for one first
    @Test
    void copiaElHTML() throws Exception {
        Component tab = Gui.pestana(f, "7. Informe HTML");
        Gui.pulsar(tab, "Copiar HTML");
        assertEquals("Primero genere el informe HTML.", Gui.aceptar());

        Gui.pulsar(tab, "Generar y guardar informe HTML");
        // Cancelling the save still leaves the preview filled, and that preview is enough for the
        // copy below.
        Gui.guardarComo(null);
        Gui.aceptar();
        Gui.pulsar(tab, "Copiar HTML");
        assertEquals("HTML copiado.", Gui.aceptar());
        assertEquals(html.getText(), Gui.portapapeles(DataFlavor.stringFlavor));
        assertTrue(html.getText().startsWith("<!DOCTYPE html>"));
    }
}
