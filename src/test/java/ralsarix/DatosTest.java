/*
 * Exercises the data tab: pasting, the demo data, clearing, variable detection, type assignment
 * from the header menu, the type list and column fitting. Each test opens a new MainFrame, and
 * datos is the first JTable in tab "1. Datos". Buttons are pressed with Gui.pulsar, and each
 * message dialog is closed with Gui.aceptar, which also returns its text for checking.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatosTest {

    private MainFrame f;
    private JTable datos;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        // Looked up once before any paste, so the tests rely on the same table object staying in
        // the tab through pasting and clearing.
        datos = Gui.todos(Gui.pestana(f, "1. Datos"), JTable.class).get(0);
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    // J1: row 1 = names, blank lines skipped, header with name and detected type, message with rows and variables
    @Test
    void pegaDesdeHojaDeCalculo() {
        // Gui.DATOS has seven lines after the header row, one of them blank, which gives 6 rows.
        // Its five header names give 5 variables.
        assertEquals("Datos pegados correctamente.\nFilas: 6\nVariables detectadas: 5", Gui.pegar(f, Gui.DATOS));
        assertEquals("20", datos.getValueAt(0, 0));
        assertEquals("60,5", datos.getValueAt(0, 1));
        assertEquals("30", datos.getValueAt(2, 0));
        // The row starting with 35 is at index 3 because the blank line is skipped; its empty Peso
        // cell reads as "" rather than null.
        assertEquals("", datos.getValueAt(3, 1));
        // The table has more rows than the pasted data, and those extra cells are null.
        assertNull(datos.getValueAt(6, 0));
        assertTrue(Gui.encabezado(f, 0).contains("Edad<br>"));
        assertTrue(Gui.encabezado(f, 0).contains("Numérico continuo"));
        assertTrue(Gui.encabezado(f, 3).contains("Nominal"));
        // Sexo holds only 1 and 2, so it is detected as dichotomous; Ciudad is text, so it is
        // nominal.
        assertTrue(Gui.encabezado(f, 4).contains("Dicotómico"));
    }

    // J1 error path: the clipboard holds no text
    @Test
    void pegarSinTextoAvisaElError() {
        // The clipboard holds only an image with no string flavour, so pasting must report an
        // error and leave the table empty.
        Gui.portapapeles(new MainFrame.ImageSelection(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)));
        Gui.pulsar(f, "Pegar desde Excel/Sheets");
        assertTrue(Gui.aceptar().startsWith("Error al pegar datos: "));
        assertNull(datos.getValueAt(0, 0));
    }

    // J2: 80 rows, 5 variables, Sexo forced to dichotomous
    @Test
    void cargaLosDatosDemo() {
        Gui.pulsar(f, "Cargar datos demo");
        assertNotNull(datos.getValueAt(79, 4));
        assertNull(datos.getValueAt(80, 0));
        // Row 79 filled and row 80 empty means 80 rows; an empty column index 5 means 5 variables.
        assertNull(datos.getValueAt(0, 5));
        assertEquals(5, Gui.combo(Gui.pestana(f, "2. Descriptivos"), 0).getItemCount());
        // Combo entries number columns from 1, so the item at index 3 is "Col 4".
        assertEquals("Sexo [Col 4]", Gui.combo(Gui.pestana(f, "2. Descriptivos"), 0).getItemAt(3));
        assertTrue(Gui.encabezado(f, 3).contains("Dicotómico"));
    }

    // J3: cells, names, manual types, result tables and combos emptied
    @Test
    void limpiaDatosYResultados() {
        Gui.pulsar(f, "Cargar datos demo");
        Gui.pulsar(f, "Analizar todas");
        Gui.pulsar(f, "Tabla de frecuencias");
        Gui.pulsar(f, "Evaluar normalidad");
        Gui.pulsar(f, "Calcular correlación");
        Gui.pulsar(f, "Calcular matriz completa");
        // Results are produced in several tabs first, so clearing is checked against non-empty
        // tables. Gui.pulsar(f, …) finds the buttons anywhere in the frame.
        Gui.pulsar(f, "Limpiar datos");

        assertNull(datos.getValueAt(0, 0));
        assertEquals("Variable 1", datos.getColumnName(0));
        // Column 3 (Ciudad) had no manual type here, so the header showing "Automático" means
        // clearing also resets the type setting.
        assertTrue(Gui.encabezado(f, 3).contains("Automático"));
        assertEquals(0, Gui.tabla(Gui.pestana(f, "2. Descriptivos"), "Media").getRowCount());
        assertEquals(0, Gui.tabla(Gui.pestana(f, "2. Descriptivos"), "% válido").getRowCount());
        assertEquals(0, Gui.tabla(Gui.pestana(f, "3. Normalidad"), "p JB").getRowCount());
        assertEquals(0, Gui.tabla(Gui.pestana(f, "4. Correlacional"), "Coef.").getRowCount());
        assertEquals(0, Gui.tabla(Gui.pestana(f, "5. Resultados APA"), "Coef.").getRowCount());
        for (String tab : new String[]{"2. Descriptivos", "4. Correlacional", "6. Gráficos"}) {
            assertEquals(0, Gui.combo(Gui.pestana(f, tab), 0).getItemCount());
        }
        assertEquals(0, Gui.combo(Gui.pestana(f, "4. Correlacional"), 1).getItemCount());
    }

    // J4: the variable combos of tabs 2, 4 and 6 hold "Name [Col N]"
    @Test
    void detectaVariablesEnLosCombos() {
        Gui.pegar(f, Gui.DATOS);
        // A value in column index 5, which has no header name, adds a sixth variable that gets the
        // default name "Variable 6".
        Gui.edt(() -> datos.setValueAt("7", 0, 5));
        Gui.pulsar(f, "Detectar variables");
        for (String tab : new String[]{"2. Descriptivos", "4. Correlacional", "6. Gráficos"}) {
            JComboBox<String> c = Gui.combo(Gui.pestana(f, tab), 0);
            assertEquals(6, c.getItemCount());
            assertEquals("Edad [Col 1]", c.getItemAt(0));
            assertEquals("Variable 6 [Col 6]", c.getItemAt(5));
        }
        // The second correlation combo starts on the second variable.
        assertEquals("Peso [Col 2]", Gui.combo(Gui.pestana(f, "4. Correlacional"), 1).getSelectedItem());
    }

    // J5: right-click on a header sets the type; "Automático" removes it
    @Test
    void asignaElTipoDesdeElEncabezado() {
        Gui.pegar(f, Gui.DATOS);
        assertEquals("Tipo asignado: Ordinal\nVariable: Ciudad", Gui.asignarTipo(f, 3, "Ordinal"));
        assertTrue(Gui.encabezado(f, 3).contains("Ordinal"));
        Gui.asignarTipo(f, 3, "Automático");
        // Choosing "Automático" removes the manual type, so the header shows the detected type
        // again.
        assertTrue(Gui.encabezado(f, 3).contains("Nominal"));
    }

    // J6: each variable's type, "(manual)" where set by hand
    @Test
    void muestraLosTiposDeVariables() {
        Gui.pulsar(f, "Cargar datos demo");
        Gui.pulsar(f, "Ver tipos de variables");
        String texto = Gui.aceptar();
        assertTrue(texto.contains("Sexo: Dicotómico (manual)\n"));
        assertTrue(texto.contains("Rendimiento: Numérico continuo\n"));
    }

    // J7: "Ajustar columnas" and a double click on the header fit the widths
    @Test
    void ajustaElAnchoDeLasColumnas() {
        Gui.pegar(f, Gui.DATOS);
        TableColumn edad = datos.getColumnModel().getColumn(0);
        TableColumn ciudad = datos.getColumnModel().getColumn(3);
        // Both widths are set above the accepted 75–360 range, so only a real fit can bring them
        // back inside it.
        Gui.edt(() -> { edad.setPreferredWidth(500); ciudad.setPreferredWidth(500); });
        Gui.pulsar(f, "Ajustar columnas");
        assertTrue(edad.getPreferredWidth() >= 75 && edad.getPreferredWidth() <= 360);

        // The earlier fit already changed Ciudad, so its width and preferred width are pushed out
        // of range again.
        Gui.edt(() -> { ciudad.setPreferredWidth(500); ciudad.setWidth(500); });
        // A double click is one MOUSE_CLICKED event with button 1 and a click count of 2, sent to
        // the middle of the column 3 header.
        Gui.ratonEnEncabezado(f, 3, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 2);
        assertTrue(ciudad.getPreferredWidth() >= 75 && ciudad.getPreferredWidth() <= 360);
    }
}
