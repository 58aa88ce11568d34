/*
 * Builds a Swing window with seven tabs that takes tab-separated text pasted from a spreadsheet
 * into a fixed 1000 × 100 grid and computes descriptive statistics, frequency tables, approximate
 * normality checks, bivariate correlations, a scatter chart and an HTML report from it. Every
 * statistic reads the grid again on each request. Columns are picked through combo items labelled
 * "name [Col k]", which obtenerIndiceColumna turns back into model indexes. The name array
 * nombresColumnas and the manual type map tiposVariables are shared by all tabs, and
 * tipoVariableResuelto combines them with the data to decide which tests and coefficients apply.
 * Correlation results collect in the APA table, which the chart falls back on and the HTML report
 * copies.
 */
package ralsarix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Single window that keeps every table model, combo box and text pane in fields, so the listeners
 * wired in the crearPanel builders can call each other's calculations. Handlers run on the Swing
 * event thread, where main also builds the frame.
 */
public class MainFrame extends JFrame {

    /**
     * Bounds of the data grid created in crearPanelDatos. pegarDatos stops writing at them, so
     * pasted rows past 1000 and columns past 100 are dropped without notice, and generarColumnas
     * sizes nombresColumnas to the column bound.
     */
    private static final int MAX_FILAS = 1000;
    private static final int MAX_COLUMNAS = 100;

    /**
     * tblDatos shows the raw grid. The other tables display computed rows and are what copiarTabla
     * puts on the clipboard and appendTablaHTML writes into the report.
     */
    private JTable tblDatos;
    private JTable tblDescriptivos;
    private JTable tblFrecuencias;
    private JTable tblNormalidad;
    private JTable tblResultados;
    private JTable tblCorrelacionSimple;

    /**
     * Held as fields so calculations can empty them with setRowCount(0) before appending rows; the
     * simple-correlation table's model is reached through tblCorrelacionSimple.getModel() instead.
     */
    private DefaultTableModel modeloDatos;
    private DefaultTableModel modeloDescriptivos;
    private DefaultTableModel modeloFrecuencias;
    private DefaultTableModel modeloNormalidad;
    private DefaultTableModel modeloResultados;

    /**
     * Each variable combo holds labels built by obtenerNombreColumna, such as "Edad [Col 3]".
     * detectarColumnas refills them and obtenerIndiceColumna parses the bracketed number back to a
     * zero-based model column, so the label format and the parser must change together.
     */
    private JComboBox<String> cboVariableDescriptiva;
    private JComboBox<String> cboVariable1;
    private JComboBox<String> cboVariable2;
    private JComboBox<String> cboMetodo;
    private JComboBox<String> cboGraficoVariable1;
    private JComboBox<String> cboGraficoVariable2;
    private JComboBox<String> cboGraficoMetodo;
    /**
     * Text drawn as the chart title. It is edited only through modificarTituloFiguraDialogo or
     * regenerated by actualizarTituloFiguraAutomatico, and lblTituloFiguraActual mirrors it.
     */
    private JTextField txtTituloFigura;
    private JSpinner spnNumeroFigura;

    /**
     * Becomes true once the user saves a title in the dialog; while it is set, spinner changes and
     * repaints leave the title alone. Only the 'Título automático' button sets it back to false.
     */
    private boolean tituloFiguraManual = false;

    private JTextArea txtInterpretacion;
    private JTextArea txtHtml;
    private JEditorPane txtRecomendacion;
    
    /**
     * HTML pane under the chart. actualizarGraficoSeleccionado replaces its text with either the
     * reading guide for the current PlotData or an error note.
     */
    private JEditorPane txtNotaGrafico;

    private JLabel lblTituloFrecuencias;
    private JLabel lblTituloFiguraActual;
    private JPanel panelGrafico;
    /**
     * Tab indexes are used directly elsewhere: 2 opens Normalidad, 4 Resultados APA and 6 Informe
     * HTML.
     */
    private JTabbedPane tabs;

    /**
     * Display names indexed by model column, always MAX_COLUMNAS long; blank or unpasted positions
     * hold "Variable n". Every statistic labels its rows from here, so pasting, clearing and the
     * demo replace or reset it.
     */
    private String[] nombresColumnas = generarColumnas(MAX_COLUMNAS);
    /**
     * Manual types chosen in the header popup, keyed by model column; a missing key means
     * "Automático". limpiarDatos clears it but pegarDatos keeps it, so a type stays bound to its
     * column position across pastes.
     */
    private final Map<Integer, String> tiposVariables = new HashMap<>();

    /**
     * Path of the last saved report. It starts as a relative name in the working directory and is
     * replaced after each successful save, so abrirHTMLGenerado opens the latest file.
     */
    private File ultimoHTML = new File("Informe_Inudi_Correlator.html");

    public MainFrame() {
        initUI();
        setIconImage(new ImageIcon(getClass().getResource("/ralsarix/inudi-correlator.png")).getImage());
    }

    private void initUI() {
        setTitle("Inudi Correlator - Tesis descriptivas y correlacionales");
        setSize(1360, 820);
        setMinimumSize(new Dimension(1160, 700));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        tabs = new JTabbedPane();
        tabs.setFont(new Font("Segoe UI", Font.BOLD, 13));

        // The order of these addTab calls fixes the indexes passed to tabs.setSelectedIndex
        // elsewhere (2, 4 and 6); inserting or moving a tab shifts them.
        tabs.addTab("1. Datos", crearPanelDatos());
        tabs.addTab("2. Descriptivos", crearPanelDescriptivos());
        tabs.addTab("3. Normalidad", crearPanelNormalidad());
        tabs.addTab("4. Correlacional", crearPanelAnalisis());
        tabs.addTab("5. Resultados APA", crearPanelResultados());
        tabs.addTab("6. Gráficos", crearPanelGraficos());
        tabs.addTab("7. Informe HTML", crearPanelHTML());

        add(tabs, BorderLayout.CENTER);
        // Must follow the panel builders. It installs the header renderer and mouse listener on
        // tblDatos, which crearPanelDatos creates, and schedules a width fit for after the first
        // layout.
        configurarTiposVariablesEnEncabezado();
    }

    private JPanel crearPanelDatos() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        panel.setBackground(new Color(245, 247, 250));

        JPanel superior = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        superior.setBackground(new Color(245, 247, 250));

        JButton btnPegar = new JButton("Pegar desde Excel/Sheets");
        JButton btnLimpiar = new JButton("Limpiar datos");
        JButton btnDetectar = new JButton("Detectar variables");
        JButton btnDemo = new JButton("Cargar datos demo");
        JButton btnTipos = new JButton("Ver tipos de variables");
        JButton btnAjustarColumnas = new JButton("Ajustar columnas");

        superior.add(btnPegar);
        superior.add(btnLimpiar);
        superior.add(btnDetectar);
        superior.add(btnDemo);
        superior.add(btnTipos);
        superior.add(btnAjustarColumnas);

        // A fixed grid of empty cells rather than a growing model. Data is written into existing
        // rows, so getRowCount is always 1000 and every scan over it has to skip blank cells
        // itself.
        modeloDatos = new DefaultTableModel(MAX_FILAS, MAX_COLUMNAS);
        modeloDatos.setColumnIdentifiers(nombresColumnas);
        tblDatos = new JTable(modeloDatos);
        // With auto-resize off, each of the 100 columns keeps its own width and the scroll pane
        // shows a horizontal bar instead of squeezing the columns into the viewport.
        tblDatos.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblDatos.setRowHeight(24);
        tblDatos.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        tblDatos.setGridColor(new Color(225, 230, 237));
        tblDatos.setSelectionBackground(new Color(218, 232, 252));
        tblDatos.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
        tblDatos.getTableHeader().setBackground(new Color(230, 235, 242));

        JScrollPane scroll = new JScrollPane(tblDatos);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(210, 215, 222)));

        JLabel ayuda = new JLabel("Pegue datos: primera fila = nombres de variables. Doble clic en la línea del encabezado para autoajustar; también puede usar “Ajustar columnas”. Máximo 1000 filas × 100 columnas.");
        ayuda.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        ayuda.setForeground(new Color(80, 80, 80));

        JPanel norte = new JPanel(new BorderLayout());
        norte.setBackground(new Color(245, 247, 250));
        norte.add(superior, BorderLayout.NORTH);
        norte.add(ayuda, BorderLayout.SOUTH);

        panel.add(norte, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        btnPegar.addActionListener(e -> pegarDatos());
        btnLimpiar.addActionListener(e -> limpiarDatos());
        // Fitting widths right after detection lets the new header names and cell values size each
        // column.
        btnDetectar.addActionListener(e -> {
            detectarColumnas();
            ajustarAnchoColumnasDatos();
        });
        btnDemo.addActionListener(e -> cargarDemo());
        btnTipos.addActionListener(e -> mostrarResumenTiposVariables());
        btnAjustarColumnas.addActionListener(e -> ajustarAnchoColumnasDatos());

        return panel;
    }

    private JPanel crearPanelDescriptivos() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(14, 14, 14, 14));
        panel.setBackground(new Color(245, 247, 250));

        JPanel barra = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        barra.setBackground(new Color(245, 247, 250));

        cboVariableDescriptiva = new JComboBox<>();
        JButton btnUna = new JButton("Analizar variable");
        JButton btnTodas = new JButton("Analizar todas");
        JButton btnFrecuencia = new JButton("Tabla de frecuencias");
        JButton btnCopiar = new JButton("Copiar descriptivos");
        JButton btnCopiarFrecuencias = new JButton("Copiar tabla de frecuencias");

        barra.add(etiqueta("Variable:"));
        barra.add(cboVariableDescriptiva);
        barra.add(btnUna);
        barra.add(btnTodas);
        barra.add(btnFrecuencia);
        barra.add(btnCopiar);
        barra.add(btnCopiarFrecuencias);

        // Read-only: rows come only from agregarDescriptivo, whose Object[] rows follow these 14
        // headers in order, so a header change must be matched there.
        modeloDescriptivos = new DefaultTableModel(new Object[]{"Variable", "Tipo", "n", "Perdidos", "Media", "Mediana", "Moda", "Mín", "Máx", "Rango", "Varianza", "DE", "Asimetría", "Curtosis"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tblDescriptivos = tablaAcademica(modeloDescriptivos, false);

        // Rows come from agregarFrecuencias and end with a Total row; the six headers match that
        // row layout.
        modeloFrecuencias = new DefaultTableModel(new Object[]{"Variable", "Valor/Categoría", "f", "%", "% válido", "% acumulado"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tblFrecuencias = tablaAcademica(modeloFrecuencias, false);

        lblTituloFrecuencias = new JLabel("Tabla de frecuencias");
        lblTituloFrecuencias.setFont(new Font("Segoe UI", Font.BOLD, 15));
        lblTituloFrecuencias.setBorder(new EmptyBorder(8, 4, 8, 4));

        JPanel panelFrecuencias = new JPanel(new BorderLayout());
        panelFrecuencias.setBackground(Color.WHITE);
        panelFrecuencias.add(lblTituloFrecuencias, BorderLayout.NORTH);
        panelFrecuencias.add(new JScrollPane(tblFrecuencias), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tblDescriptivos), panelFrecuencias);
        split.setResizeWeight(0.58);
        split.setBorder(null);

        JLabel nota = new JLabel("Incluye medidas de tendencia central, dispersión, forma de distribución y frecuencias para tesis descriptivas.");
        nota.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        nota.setForeground(new Color(90, 90, 90));

        JPanel norte = new JPanel(new BorderLayout());
        norte.setBackground(new Color(245, 247, 250));
        norte.add(barra, BorderLayout.NORTH);
        norte.add(nota, BorderLayout.SOUTH);

        panel.add(norte, BorderLayout.NORTH);
        panel.add(split, BorderLayout.CENTER);

        btnUna.addActionListener(e -> calcularDescriptivoSeleccionado());
        btnTodas.addActionListener(e -> calcularDescriptivosTodos());
        btnFrecuencia.addActionListener(e -> calcularFrecuenciaSeleccionada());
        btnCopiar.addActionListener(e -> copiarTabla(tblDescriptivos, "Descriptivos copiados."));
        btnCopiarFrecuencias.addActionListener(e -> copiarTablaFrecuencias());

        return panel;
    }

    private JPanel crearPanelNormalidad() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(14, 14, 14, 14));
        panel.setBackground(new Color(245, 247, 250));

        JPanel barra = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        barra.setBackground(new Color(245, 247, 250));

        JButton btnNormalidad = new JButton("Evaluar normalidad");
        JButton btnCopiar = new JButton("Copiar tabla");
        barra.add(btnNormalidad);
        barra.add(btnCopiar);

        // Column order matches the rows built in evaluarNormalidad, including the "No aplica" rows
        // that fill the statistic columns with dashes.
        modeloNormalidad = new DefaultTableModel(new Object[]{
            "Variable", "n", "Shapiro-Wilk aprox.", "p SW",
            "K-S aprox.", "p K-S", "Jarque-Bera", "p JB",
            "Decisión", "Sugerencia"
        }, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        tblNormalidad = tablaAcademica(modeloNormalidad, false);
        tblNormalidad.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Preferred widths by column index. The loop also stops at the table's column count, so a
        // shorter header list cannot cause an index error.
        int[] normalidadWidths = {180, 60, 140, 80, 120, 80, 120, 80, 190, 360};
        for (int i = 0; i < normalidadWidths.length && i < tblNormalidad.getColumnCount(); i++) {
            tblNormalidad.getColumnModel().getColumn(i).setPreferredWidth(normalidadWidths[i]);
        }

        // HONOR_DISPLAY_PROPERTIES makes the HTML pane use the font set on the component. The
        // initial legend stays until evaluarNormalidad replaces it.
        txtRecomendacion = new JEditorPane("text/html", "");
        txtRecomendacion.setEditable(false);
        txtRecomendacion.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        txtRecomendacion.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        txtRecomendacion.setBorder(new EmptyBorder(10, 10, 10, 10));
        txtRecomendacion.setText(htmlNormalidadInicial());

        JScrollPane scrollNormalidad = new JScrollPane(tblNormalidad, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JScrollPane scrollNotas = new JScrollPane(txtRecomendacion, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollNotas.setPreferredSize(new Dimension(900, 190));

        JSplitPane splitNormalidad = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollNormalidad, scrollNotas);
        splitNormalidad.setResizeWeight(0.72);
        splitNormalidad.setContinuousLayout(true);
        splitNormalidad.setOneTouchExpandable(true);

        panel.add(barra, BorderLayout.NORTH);
        panel.add(splitNormalidad, BorderLayout.CENTER);

        btnNormalidad.addActionListener(e -> evaluarNormalidad());
        btnCopiar.addActionListener(e -> copiarTabla(tblNormalidad, "Tabla de normalidad copiada."));

        return panel;
    }

    private JPanel crearPanelAnalisis() {
        JPanel fondo = new JPanel(new GridBagLayout());
        fondo.setBackground(new Color(245, 247, 250));

        JPanel card = new JPanel(new GridBagLayout());
        card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 224, 230)),
                new EmptyBorder(24, 28, 24, 28)
        ));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8, 8, 8, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        JLabel titulo = new JLabel("Análisis correlacional para tesis universitarias");
        titulo.setFont(new Font("Segoe UI", Font.BOLD, 22));

        JLabel subtitulo = new JLabel("Seleccione Variable 1, Variable 2 y el coeficiente estadístico. Use Automático para una recomendación metodológica.");
        subtitulo.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        subtitulo.setForeground(new Color(90, 90, 90));

        cboVariable1 = new JComboBox<>();
        cboVariable2 = new JComboBox<>();
        cboMetodo = new JComboBox<>(new String[]{"Automático", "Pearson", "Spearman", "Kendall", "Punto-biserial", "Eta"});

        JButton btnCalcular = new JButton("Calcular correlación");
        JButton btnMatriz = new JButton("Calcular matriz completa");
        JButton btnNormalidad = new JButton("Evaluar normalidad primero");
        JButton btnCopiarSimple = new JButton("Copiar a Excel tabla de correlación");

        // Same ten headers in the same order as modeloResultados, so
        // mostrarResultadoCorrelacionalEnPestana and agregarResultado build identical rows from
        // one Resultado.
        DefaultTableModel modeloCorrelacionSimple = new DefaultTableModel(new Object[]{
            "Variable 1", "Variable 2", "Método", "Coef.", "n", "p", "Sig.", "Dirección", "Magnitud", "Decisión"
        }, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        tblCorrelacionSimple = tablaAcademica(modeloCorrelacionSimple, false);
        tblCorrelacionSimple.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        int[] widths = {180, 180, 120, 80, 60, 80, 70, 100, 100, 230};
        for (int i = 0; i < widths.length && i < tblCorrelacionSimple.getColumnCount(); i++) {
            tblCorrelacionSimple.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        txtInterpretacion = new JTextArea(16, 90);
        txtInterpretacion.setEditable(false);
        txtInterpretacion.setLineWrap(true);
        txtInterpretacion.setWrapStyleWord(true);
        txtInterpretacion.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        txtInterpretacion.setBorder(new EmptyBorder(10, 10, 10, 10));
        txtInterpretacion.setText("Aquí aparecerá la interpretación académica después de calcular la correlación.");

        JScrollPane scrollTablaSimple = new JScrollPane(tblCorrelacionSimple, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollTablaSimple.setPreferredSize(new Dimension(920, 95));

        JScrollPane scrollInterpretacion = new JScrollPane(txtInterpretacion, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollInterpretacion.setPreferredSize(new Dimension(920, 300));

        JLabel lblResultado = new JLabel("Resultado de la correlación seleccionada");
        lblResultado.setFont(new Font("Segoe UI", Font.BOLD, 14));
        JLabel lblInterpretacion = new JLabel("Interpretación académica");
        lblInterpretacion.setFont(new Font("Segoe UI", Font.BOLD, 14));

        // y counts grid rows: each statement sets gridy from it and then advances it, so inserting
        // a component only needs one more y++.
        int y = 0;
        c.gridx = 0; c.gridy = y++; c.gridwidth = 2; card.add(titulo, c);
        c.gridy = y++; card.add(subtitulo, c);

        c.gridwidth = 1; c.gridx = 0; c.gridy = y; c.weightx = 0; card.add(etiqueta("Variable 1:"), c);
        c.gridx = 1; c.weightx = 1; card.add(cboVariable1, c); y++;
        c.gridx = 0; c.gridy = y; c.weightx = 0; card.add(etiqueta("Variable 2:"), c);
        c.gridx = 1; c.weightx = 1; card.add(cboVariable2, c); y++;
        c.gridx = 0; c.gridy = y; c.weightx = 0; card.add(etiqueta("Método:"), c);
        c.gridx = 1; c.weightx = 1; card.add(cboMetodo, c); y++;

        c.gridx = 0; c.gridy = y; c.weightx = .3; card.add(btnCalcular, c);
        c.gridx = 1; c.weightx = .7; card.add(btnMatriz, c); y++;
        c.gridx = 0; c.gridy = y; c.gridwidth = 2; c.weightx = 1; card.add(btnNormalidad, c); y++;

        c.gridy = y++; card.add(lblResultado, c);
        c.gridy = y; c.fill = GridBagConstraints.BOTH; c.weighty = .15; card.add(scrollTablaSimple, c); y++;
        c.gridy = y; c.fill = GridBagConstraints.HORIZONTAL; c.weighty = 0; card.add(btnCopiarSimple, c); y++;

        c.gridy = y++; card.add(lblInterpretacion, c);
        c.gridy = y; c.fill = GridBagConstraints.BOTH; c.weighty = 1; card.add(scrollInterpretacion, c);

        // Added with default constraints, so GridBagLayout centers the card at its preferred size
        // inside fondo; the scroll pane around fondo lets the card scroll when the window is
        // smaller.
        fondo.add(card, new GridBagConstraints());
        JScrollPane scrollPestana = new JScrollPane(fondo, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPestana.getVerticalScrollBar().setUnitIncrement(16);
        scrollPestana.getHorizontalScrollBar().setUnitIncrement(16);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(scrollPestana, BorderLayout.CENTER);

        btnCalcular.addActionListener(e -> calcularSimple());
        btnMatriz.addActionListener(e -> calcularMatriz());
        // Computes normality for every column, then switches to tab 2 so the results are visible.
        btnNormalidad.addActionListener(e -> {
            evaluarNormalidad();
            tabs.setSelectedIndex(2);
        });
        btnCopiarSimple.addActionListener(e -> copiarTabla(tblCorrelacionSimple, "Tabla de correlación copiada. Puede pegarla en Excel o Word."));

        return wrapper;
    }

    private JPanel crearPanelResultados() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.setBackground(new Color(245, 247, 250));

        JLabel titulo = new JLabel("Tabla 1");
        titulo.setFont(new Font("Times New Roman", Font.BOLD, 18));
        JLabel subtitulo = new JLabel("Correlaciones bivariadas entre las variables de estudio");
        subtitulo.setFont(new Font("Times New Roman", Font.ITALIC, 16));
        JLabel nota = new JLabel("Nota. r = Pearson; ρ = Spearman; τ = Kendall; rpb = punto-biserial; η = eta. * p < .05, ** p < .01, *** p < .001.");
        nota.setFont(new Font("Times New Roman", Font.ITALIC, 14));

        modeloResultados = new DefaultTableModel(new Object[]{
            "Variable 1", "Variable 2", "Método", "Coef.", "n", "p", "Sig.", "Dirección", "Magnitud", "Decisión"
        }, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };

        // apa = true switches to the larger serif fonts and taller rows set in tablaAcademica.
        tblResultados = tablaAcademica(modeloResultados, true);

        int[] widths = {190, 190, 120, 75, 55, 80, 70, 95, 100, 220};
        // Indexes the ten model columns directly, so the widths array and the header list must
        // stay the same length.
        for (int i = 0; i < widths.length; i++) {
            tblResultados.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        JButton btnCopiar = new JButton("Copiar tabla para Excel/Word");
        JButton btnHTML = new JButton("Generar informe HTML");
        JButton btnLimpiarResultados = new JButton("Limpiar resultados");

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        botones.setBackground(new Color(245, 247, 250));
        botones.add(btnLimpiarResultados);
        botones.add(btnCopiar);
        botones.add(btnHTML);

        JPanel encabezado = new JPanel(new GridLayout(3, 1));
        encabezado.setBackground(new Color(245, 247, 250));
        encabezado.add(titulo);
        encabezado.add(subtitulo);
        encabezado.add(nota);

        panel.add(encabezado, BorderLayout.NORTH);
        panel.add(new JScrollPane(tblResultados), BorderLayout.CENTER);
        panel.add(botones, BorderLayout.SOUTH);

        btnCopiar.addActionListener(e -> copiarTablaResultados());
        btnHTML.addActionListener(e -> generarHTML());
        // Clears the APA table and the interpretation text, then repaints the chart, which falls
        // back on the last result row when its combos are empty.
        btnLimpiarResultados.addActionListener(e -> {
            modeloResultados.setRowCount(0);
            txtInterpretacion.setText("");
            if (panelGrafico != null) panelGrafico.repaint();
        });

        return panel;
    }

    private JPanel crearPanelGraficos() {

        // paintComponent redraws from obtenerDatosGrafico on each repaint, so the chart always
        // follows the current selections and calling repaint() is how the code refreshes it.
        panelGrafico = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                dibujarGrafico(g);
            }
        };
        panelGrafico.setBackground(Color.WHITE);
        panelGrafico.setPreferredSize(new Dimension(980, 700));

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        panel.setBackground(new Color(245, 247, 250));

        JPanel barra = new JPanel(new GridBagLayout());
        barra.setBackground(new Color(245, 247, 250));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 5, 4, 5);
        c.fill = GridBagConstraints.HORIZONTAL;

        cboGraficoVariable1 = new JComboBox<>();
        cboGraficoVariable2 = new JComboBox<>();
        cboGraficoMetodo = new JComboBox<>(new String[]{"Automático", "Pearson", "Spearman", "Kendall"});
        // Figure number from 1 to 999 in steps of 1; it feeds the automatic title.
        spnNumeroFigura = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
        // The label created next shows a copy of this text; refrescarEtiquetaTituloFigura keeps
        // the two in sync.
        txtTituloFigura = new JTextField("Figura 1. Relación entre Variable 1 y Variable 2");
        lblTituloFiguraActual = new JLabel(txtTituloFigura.getText());
        lblTituloFiguraActual.setFont(new Font("Segoe UI", Font.BOLD, 12));
        lblTituloFiguraActual.setForeground(new Color(30, 41, 59));
        lblTituloFiguraActual.setOpaque(true);
        lblTituloFiguraActual.setBackground(Color.WHITE);
        lblTituloFiguraActual.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(190, 205, 225)),
                new EmptyBorder(5, 8, 5, 8)));

        JButton btnGraficar = new JButton("Actualizar gráfico");
        JButton btnModificarTitulo = new JButton("Modificar título de la figura");
        JButton btnTituloAuto = new JButton("Título automático");
        JButton btnCopiar = new JButton("Copiar PNG A5");
        JButton btnPNG = new JButton("Exportar PNG A5");

        c.gridx = 0; c.gridy = 0; c.weightx = 0; barra.add(etiqueta("Variable 1 / eje X:"), c);
        c.gridx = 1; c.gridy = 0; c.weightx = 1; barra.add(cboGraficoVariable1, c);
        c.gridx = 2; c.gridy = 0; c.weightx = 0; barra.add(etiqueta("Variable 2 / eje Y:"), c);
        c.gridx = 3; c.gridy = 0; c.weightx = 1; barra.add(cboGraficoVariable2, c);
        c.gridx = 4; c.gridy = 0; c.weightx = 0; barra.add(etiqueta("Método:"), c);
        c.gridx = 5; c.gridy = 0; c.weightx = .5; barra.add(cboGraficoMetodo, c);
        c.gridx = 6; c.gridy = 0; c.weightx = 0; barra.add(btnGraficar, c);
        c.gridx = 7; c.gridy = 0; barra.add(btnCopiar, c);
        c.gridx = 8; c.gridy = 0; barra.add(btnPNG, c);

        c.gridx = 0; c.gridy = 1; c.weightx = 0; barra.add(etiqueta("N.º figura:"), c);
        c.gridx = 1; c.gridy = 1; c.weightx = .2; barra.add(spnNumeroFigura, c);
        c.gridx = 2; c.gridy = 1; c.weightx = 0; barra.add(etiqueta("Título actual:"), c);
        c.gridx = 3; c.gridy = 1; c.gridwidth = 2; c.weightx = 1; barra.add(lblTituloFiguraActual, c);
        c.gridwidth = 1;
        c.gridx = 5; c.gridy = 1; c.weightx = 0; barra.add(btnModificarTitulo, c);
        c.gridx = 6; c.gridy = 1; c.weightx = 0; barra.add(btnTituloAuto, c);

        JLabel ayuda = new JLabel("El gráfico se copia/exporta en A5 horizontal con letras grandes para Word. Use ‘Modificar título de la figura’ para ajustar mayúsculas, minúsculas o redacción antes de copiar.");
        ayuda.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        ayuda.setForeground(new Color(80, 80, 80));
        ayuda.setBorder(new EmptyBorder(2, 6, 8, 6));

        JPanel norte = new JPanel(new BorderLayout());
        norte.setBackground(new Color(245, 247, 250));
        norte.add(barra, BorderLayout.NORTH);
        norte.add(ayuda, BorderLayout.SOUTH);

        txtNotaGrafico = new JEditorPane("text/html", "");
        txtNotaGrafico.setEditable(false);
        txtNotaGrafico.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        txtNotaGrafico.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        txtNotaGrafico.setBorder(new EmptyBorder(8, 10, 8, 10));
        txtNotaGrafico.setText(htmlNotaGraficoInicial());

        JScrollPane scrollGrafico = new JScrollPane(panelGrafico, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollGrafico.getVerticalScrollBar().setUnitIncrement(18);
        scrollGrafico.getHorizontalScrollBar().setUnitIncrement(18);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollGrafico, new JScrollPane(txtNotaGrafico));
        split.setResizeWeight(0.80);
        split.setBorder(null);

        panel.add(norte, BorderLayout.NORTH);
        panel.add(split, BorderLayout.CENTER);

        btnModificarTitulo.addActionListener(e -> modificarTituloFiguraDialogo());
        // Clears the manual flag before forcing a new title, so later spinner changes and repaints
        // keep updating it, then redraws the chart and its note.
        btnTituloAuto.addActionListener(e -> {
            tituloFiguraManual = false;
            actualizarTituloFiguraAutomatico(true);
            refrescarEtiquetaTituloFigura();
            actualizarGraficoSeleccionado();
        });
        // A manual title keeps its wording when the number changes; an automatic one is rebuilt
        // only if its text still looks generated.
        spnNumeroFigura.addChangeListener(e -> {
            if (!tituloFiguraManual) actualizarTituloFiguraAutomatico(false);
            refrescarEtiquetaTituloFigura();
            if (panelGrafico != null) panelGrafico.repaint();
        });
        btnGraficar.addActionListener(e -> actualizarGraficoSeleccionado());
        btnCopiar.addActionListener(e -> copiarGraficoPNG());
        btnPNG.addActionListener(e -> exportarPNG());

        return panel;
    }

    private JPanel crearPanelHTML() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        panel.setBackground(new Color(245, 247, 250));

        JButton btnGenerar = new JButton("Generar y guardar informe HTML");
        JButton btnCopiarHTML = new JButton("Copiar HTML");

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.LEFT));
        botones.setBackground(new Color(245, 247, 250));
        botones.add(btnGenerar);
        botones.add(btnCopiarHTML);

        JLabel ayuda = new JLabel("El informe se guardará en una carpeta externa que usted elija. Se recomienda Descargas o Documentos.");
        ayuda.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        ayuda.setForeground(new Color(80, 80, 80));

        JPanel norte = new JPanel(new BorderLayout());
        norte.setBackground(new Color(245, 247, 250));
        norte.add(botones, BorderLayout.NORTH);
        norte.add(ayuda, BorderLayout.SOUTH);

        txtHtml = new JTextArea();
        txtHtml.setFont(new Font("Consolas", Font.PLAIN, 13));
        txtHtml.setLineWrap(false);
        JScrollPane scrollHtml = new JScrollPane(txtHtml);
        scrollHtml.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollHtml.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        panel.add(norte, BorderLayout.NORTH);
        panel.add(scrollHtml, BorderLayout.CENTER);

        btnGenerar.addActionListener(e -> generarHTML());
        // Copying is refused while the preview is empty or only whitespace, since no report has
        // been generated yet.
        btnCopiarHTML.addActionListener(e -> {
            if (txtHtml.getText() == null || txtHtml.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Primero genere el informe HTML.");
                return;
            }
            copiarTexto(txtHtml.getText(), "HTML copiado.");
        });

        return panel;
    }

    /**
     * Shared look for the result tables. apa selects the serif style with 15-point text and
     * 30-pixel rows, otherwise 13-point text and 26-pixel rows. Renderers are bound per column
     * here, so the model must already have its final columns.
     */
    private JTable tablaAcademica(DefaultTableModel model, boolean apa) {
        JTable t = new JTable(model);
        t.setFont(new Font(apa ? "Times New Roman" : "Segoe UI", Font.PLAIN, apa ? 15 : 13));
        t.setRowHeight(apa ? 30 : 26);
        t.setGridColor(new Color(225, 225, 225));
        t.setShowHorizontalLines(true);
        t.setShowVerticalLines(false);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        t.setSelectionBackground(new Color(218, 232, 252));
        t.setFillsViewportHeight(true);

        JTableHeader header = t.getTableHeader();
        header.setFont(new Font(apa ? "Times New Roman" : "Segoe UI", Font.BOLD, apa ? 15 : 13));
        header.setBackground(new Color(238, 240, 244));

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        DefaultTableCellRenderer left = new DefaultTableCellRenderer();
        left.setHorizontalAlignment(SwingConstants.LEFT);
        // The first two columns hold variable names and are left-aligned; all others are centered.
        // appendTablaHTML uses the same split with its var class.
        for (int i = 0; i < t.getColumnCount(); i++) {
            t.getColumnModel().getColumn(i).setCellRenderer(i < 2 ? left : center);
        }
        return t;
    }

    private JLabel etiqueta(String texto) {
        JLabel l = new JLabel(texto);
        l.setFont(new Font("Segoe UI", Font.BOLD, 13));
        return l;
    }

    /**
     * Replaces the grid with tab-separated text from the system clipboard: the first line becomes
     * column names and each later non-blank line becomes a row. Any failure, such as a clipboard
     * without text, reaches the catch below and is shown as a message.
     */
    private void pegarDatos() {
        try {
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // \R matches \n, \r\n or \r, so text copied on any platform splits into lines.
            String[] rows = data.split("\\R");
            if (rows.length == 0) return;

            // Old cells are wiped first so values from a wider or longer previous paste do not
            // remain beside the new data.
            limpiarSoloDatos();

            // The -1 limit keeps trailing empty fields, so positions stay aligned even when the
            // last headers are blank.
            String[] headers = rows[0].split("\\t", -1);
            // Names are reset before the headers are copied, so a blank header keeps its default:
            // the header line "Edad<TAB><TAB>Sexo" yields Edad, Variable 2, Sexo.
            nombresColumnas = generarColumnas(MAX_COLUMNAS);
            for (int j = 0; j < headers.length && j < MAX_COLUMNAS; j++) {
                String h = headers[j].trim();
                if (!h.isEmpty()) nombresColumnas[j] = h;
            }
            modeloDatos.setColumnIdentifiers(nombresColumnas);

            int filasPegadas = 0;
            // i starts at 1 to skip the header line. filasPegadas is the target row and only
            // advances for non-blank lines, so blank lines leave no gaps and at most 1000 rows are
            // written.
            for (int i = 1; i < rows.length && filasPegadas < MAX_FILAS; i++) {
                if (rows[i].trim().isEmpty()) continue;
                String[] cols = rows[i].split("\\t", -1);
                for (int j = 0; j < cols.length && j < MAX_COLUMNAS; j++) {
                    tblDatos.setValueAt(cols[j].trim(), filasPegadas, j);
                }
                filasPegadas++;
            }

            // Combos are rebuilt from the new data before widths are fitted and the summary counts
            // the non-empty columns.
            detectarColumnas();
            ajustarAnchoColumnasDatos();
            JOptionPane.showMessageDialog(this,
                    "Datos pegados correctamente.\nFilas: " + filasPegadas +
                            "\nVariables detectadas: " + contarColumnasConDatos());

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error al pegar datos: " + e.getMessage());
        }
    }

    /**
     * Loads 80 synthetic rows into the first five columns after a full clear. The fixed seed 12
     * makes the data identical on every run.
     */
    private void cargarDemo() {
        limpiarDatos();
        String[] headers = {"Satisfacción académica", "Rendimiento", "Horas de estudio", "Sexo", "Nivel de estrés"};
        for (int i = 0; i < headers.length; i++) nombresColumnas[i] = headers[i];
        modeloDatos.setColumnIdentifiers(nombresColumnas);

        Random r = new Random(12);
        for (int i = 0; i < 80; i++) {
            // Each value is built from the ones before it plus Gaussian noise. Satisfaction rises
            // about 5 points per study hour, performance rises with hours and satisfaction, and
            // stress falls as satisfaction rises. For 4 hours, satisfaction centers on 45 + 20 =
            // 65.
            double horas = 1 + r.nextDouble() * 7;
            double satisf = 45 + horas * 5 + r.nextGaussian() * 8;
            double rendimiento = 8 + horas * 1.2 + satisf * 0.05 + r.nextGaussian() * 1.8;
            double estres = 75 - satisf * 0.35 + r.nextGaussian() * 7;

            tblDatos.setValueAt(redondear(horas, 1), i, 2);
            tblDatos.setValueAt(redondear(satisf, 1), i, 0);
            tblDatos.setValueAt(redondear(rendimiento, 1), i, 1);
            // Alternating labels give column 3 exactly two categories, 40 of each.
            tblDatos.setValueAt(i % 2 == 0 ? "Mujer" : "Varón", i, 3);
            tblDatos.setValueAt(redondear(estres, 1), i, 4);
        }
        // Set after limpiarDatos emptied the map. It marks column 3 as a manual Dicotómico, so
        // that column is excluded from normality and steers the automatic choice toward
        // point-biserial.
        tiposVariables.put(3, "Dicotómico");
        detectarColumnas();
        refrescarEncabezadosDatos();
    }

    /**
     * Full reset: empties the grid, restores default names, drops manual types and clears every
     * result view. The null checks let it run before later panels have created their widgets.
     */
    private void limpiarDatos() {
        limpiarSoloDatos();
        nombresColumnas = generarColumnas(MAX_COLUMNAS);
        tiposVariables.clear();
        modeloDatos.setColumnIdentifiers(nombresColumnas);
        refrescarEncabezadosDatos();

        if (modeloDescriptivos != null) modeloDescriptivos.setRowCount(0);
        if (modeloFrecuencias != null) modeloFrecuencias.setRowCount(0);
        if (modeloNormalidad != null) modeloNormalidad.setRowCount(0);
        if (modeloResultados != null) modeloResultados.setRowCount(0);
        if (tblCorrelacionSimple != null) ((DefaultTableModel) tblCorrelacionSimple.getModel()).setRowCount(0);
        if (txtInterpretacion != null) txtInterpretacion.setText("");
        if (txtHtml != null) txtHtml.setText("");
        if (lblTituloFrecuencias != null) lblTituloFrecuencias.setText("Tabla de frecuencias");
        if (panelGrafico != null) panelGrafico.repaint();
        actualizarCombosVacios();
    }

    /**
     * Overwrites every cell of the 1000 × 100 grid with null but keeps names and types. pegarDatos
     * relies on this to clear data without losing manual types.
     */
    private void limpiarSoloDatos() {
        if (tblDatos == null) return;
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            for (int j = 0; j < tblDatos.getColumnCount(); j++) {
                tblDatos.setValueAt(null, i, j);
            }
        }
    }

    /**
     * Rebuilds every variable combo from scratch, listing only columns with at least one non-blank
     * cell, in column order. Previous selections are lost.
     */
    private void detectarColumnas() {
        actualizarCombosVacios();

        for (int j = 0; j < tblDatos.getColumnCount(); j++) {
            if (!columnaTieneDatos(j)) continue;
            String nombre = obtenerNombreColumna(j);
            cboVariable1.addItem(nombre);
            cboVariable2.addItem(nombre);
            cboVariableDescriptiva.addItem(nombre);
            if (cboGraficoVariable1 != null) cboGraficoVariable1.addItem(nombre);
            if (cboGraficoVariable2 != null) cboGraficoVariable2.addItem(nombre);
        }
        // Selecting the second item makes Variable 2 differ from Variable 1 by default, which
        // calcularSimple requires.
        if (cboVariable2.getItemCount() > 1) cboVariable2.setSelectedIndex(1);
        if (cboGraficoVariable2 != null && cboGraficoVariable2.getItemCount() > 1) cboGraficoVariable2.setSelectedIndex(1);
        if (panelGrafico != null) panelGrafico.repaint();
    }

    private void actualizarCombosVacios() {
        if (cboVariable1 != null) cboVariable1.removeAllItems();
        if (cboVariable2 != null) cboVariable2.removeAllItems();
        if (cboVariableDescriptiva != null) cboVariableDescriptiva.removeAllItems();
        if (cboGraficoVariable1 != null) cboGraficoVariable1.removeAllItems();
        if (cboGraficoVariable2 != null) cboGraficoVariable2.removeAllItems();
    }

    /**
     * Scans all rows of the column; a cell that is null or only whitespace counts as empty.
     */
    private boolean columnaTieneDatos(int col) {
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            Object v = modeloDatos.getValueAt(i, col);
            if (v != null && !v.toString().trim().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Counts non-empty columns anywhere in the grid, so gaps between filled columns do not stop
     * the count.
     */
    private int contarColumnasConDatos() {
        int c = 0;
        for (int j = 0; j < MAX_COLUMNAS; j++) if (columnaTieneDatos(j)) c++;
        return c;
    }

    /**
     * Adds a one-based column suffix, so "Edad" in column index 2 becomes "Edad [Col 3]" and
     * columns with the same name stay distinct in the combos.
     */
    private String obtenerNombreColumna(int col) {
        if (nombresColumnas == null || col < 0 || col >= nombresColumnas.length) {
            return "Variable " + (col + 1);
        }
        return nombresColumnas[col] + " [Col " + (col + 1) + "]";
    }

    /**
     * Turns a combo label back into a model index: "Edad [Col 3]" yields 3 − 1 = 2. Labels without
     * the suffix, such as names read from the results table, go through the name lookup instead,
     * and null gives -1.
     */
    private int obtenerIndiceColumna(String item) {
        if (item == null) return -1;
        if (item.contains("[Col ")) {
            int inicio = item.indexOf("[Col ");
            String num = item.substring(inicio + 5, item.indexOf("]", inicio));
            return Integer.parseInt(num.trim()) - 1;
        }
        return buscarColumnaPorNombre(item);
    }

    /**
     * Case-insensitive match on trimmed names after any suffix is removed. With duplicate names
     * the lowest column index wins, and -1 means no match.
     */
    private int buscarColumnaPorNombre(String nombre) {
        if (nombre == null) return -1;
        nombre = limpiarEtiquetaVariable(nombre);
        for (int i = 0; i < nombresColumnas.length; i++) {
            if (nombresColumnas[i].trim().equalsIgnoreCase(nombre)) return i;
        }
        return -1;
    }

    private String limpiarEtiquetaVariable(String s) {
        // Removes a suffix such as " [Col 12]" together with the whitespace before it; null
        // becomes the empty string.
        return s == null ? "" : s.replaceAll("\\s*\\[Col\\s+\\d+\\]", "").trim();
    }

    private void calcularDescriptivoSeleccionado() {
        // Replaces the table with a single row for the selected variable; with no selection
        // nothing changes.
        int col = obtenerIndiceColumna((String) cboVariableDescriptiva.getSelectedItem());
        if (col < 0) return;
        modeloDescriptivos.setRowCount(0);
        agregarDescriptivo(col);
    }

    private void calcularDescriptivosTodos() {
        // Rebuilds the table with one row per non-empty column, in column order.
        modeloDescriptivos.setRowCount(0);
        for (int j = 0; j < tblDatos.getColumnCount(); j++) {
            if (!columnaTieneDatos(j)) continue;
            agregarDescriptivo(j);
        }
    }

    /**
     * Adds one descriptive row. Numeric statistics are used only when the resolved type is numeric
     * or ordinal and at least two cells parse as numbers. Otherwise the row reports the non-blank
     * count and the most frequent text, with dashes in the other columns.
     */
    private void agregarDescriptivo(int col) {
        String variable = nombresColumnas[col];
        String tipo = tipoVariableResuelto(col);
        List<String> valores = valoresTexto(col);
        List<Double> nums = valoresNumericos(col);
        // Missing values are blank cells from row 0 down to the last row that has data in any
        // column, so rows below the dataset are not counted.
        int perdidos = contarPerdidos(col);

        // Example: a manual Ordinal column with scores 1–5 gets full statistics, while an
        // automatic column holding only the numbers 0 and 1 resolves to Dicotómico and gets the
        // text row.
        boolean tratarComoNumerica = (tipo.startsWith("Numérico") || tipo.equals("Ordinal")) && nums.size() >= 2;
        if (!tratarComoNumerica) {
            modeloDescriptivos.addRow(new Object[]{
                    variable, tipo, valores.size(), perdidos, "—", "—", modaTexto(valores), "—", "—", "—", "—", "—", "—", "—"
            });
            return;
        }

        // In this branch n is the count of parseable numbers, so text cells in a numeric column
        // are neither counted in n nor treated as missing.
        double[] x = nums.stream().mapToDouble(Double::doubleValue).toArray();
        modeloDescriptivos.addRow(new Object[]{
                variable, tipo, x.length, perdidos,
                fmt(media(x)), fmt(mediana(x)), fmt(modaNumerica(x)), fmt(min(x)), fmt(max(x)), fmt(max(x) - min(x)),
                fmt(varianza(x)), fmt(desviacion(x)), fmt(asimetria(x)), fmt(curtosisExceso(x))
        });
    }

    private void calcularFrecuenciaSeleccionada() {
        // Unlike the descriptive button, an empty selection here shows a message.
        int col = obtenerIndiceColumna((String) cboVariableDescriptiva.getSelectedItem());
        if (col < 0) {
            JOptionPane.showMessageDialog(this, "Seleccione una variable para generar la tabla de frecuencias.");
            return;
        }
        modeloFrecuencias.setRowCount(0);
        agregarFrecuencias(col);
        if (lblTituloFrecuencias != null) {
            lblTituloFrecuencias.setText("Tabla de frecuencias de la variable \"" + nombresColumnas[col] + "\"");
        }
    }

    /**
     * Builds one row per distinct non-blank value plus a Total row. Percentages divide by the
     * non-blank count, so % and % válido hold the same values. For example, counts 3 and 5 of 8
     * give 37.5% and 62.5%, with cumulative 37.5% and then 100.0%.
     */
    private void agregarFrecuencias(int col) {
        String variable = nombresColumnas[col];
        List<String> vals = valoresTexto(col);
        int total = vals.size();
        if (total == 0) return;

        // The TreeMap sorts numeric keys by value and the others case-insensitively. Keys the
        // comparator treats as equal share one row under the first spelling seen, so "Sí" and
        // "sí", or "1" and "1.0", are counted together.
        Map<String, Integer> freq = new TreeMap<>((a, b) -> compararMixto(a, b));
        for (String s : vals) freq.put(s, freq.getOrDefault(s, 0) + 1);

        int acum = 0;
        for (Map.Entry<String, Integer> e : freq.entrySet()) {
            acum += e.getValue();
            modeloFrecuencias.addRow(new Object[]{
                    variable, e.getKey(), e.getValue(),
                    pct(e.getValue(), total), pct(e.getValue(), total), pct(acum, total)
            });
        }
        // The Total row always states 100.0% because every percentage above shares the same
        // denominator.
        modeloFrecuencias.addRow(new Object[]{variable, "Total", total, "100.0%", "100.0%", "100.0%"});
        ajustarAnchosTabla(tblFrecuencias);
    }

    /**
     * Compares numerically when both strings parse, so "2" comes before "10". If either string is
     * text, both fall back to case-insensitive string order.
     */
    private int compararMixto(String a, String b) {
        Double da = parseDouble(a);
        Double db = parseDouble(b);
        if (da != null && db != null) return Double.compare(da, db);
        return a.compareToIgnoreCase(b);
    }

    /**
     * Rebuilds the normality table for every non-empty column and writes a summary note. A column
     * is tested only if its resolved type is numeric, at least 60% of its cells parse, and it has
     * at least three numbers. Otherwise a "No aplica" row gives the reason.
     */
    private void evaluarNormalidad() {
        modeloNormalidad.setRowCount(0);

        int evaluadas = 0, normales = 0, noAplican = 0;
        List<String> excluidas = new ArrayList<>();

        for (int j = 0; j < tblDatos.getColumnCount(); j++) {
            if (!columnaTieneDatos(j)) continue;

            String tipo = tipoVariableResuelto(j);
            // nValidos counts non-blank cells of any kind and is only shown for excluded columns;
            // tested rows show the count of numbers instead.
            int nValidos = valoresTexto(j).size();

            if (!permiteNormalidad(j)) {
                noAplican++;
                String motivo = motivoNoNormalidad(j);
                excluidas.add(nombresColumnas[j] + " (" + tipo + "): " + motivo);
                modeloNormalidad.addRow(new Object[]{
                        nombresColumnas[j], nValidos, "—", "—", "—", "—", "—", "—", "No aplica", motivo
                });
                continue;
            }

            double[] x = valoresNumericos(j).stream().mapToDouble(Double::doubleValue).toArray();
            if (x.length < 3) {
                noAplican++;
                String motivo = "No se evalúa: requiere al menos 3 datos numéricos válidos";
                excluidas.add(nombresColumnas[j] + " (" + tipo + "): " + motivo);
                modeloNormalidad.addRow(new Object[]{
                        nombresColumnas[j], x.length, "—", "—", "—", "—", "—", "—", "No aplica", motivo
                });
                continue;
            }

            Normalidad n = normalidad(x);
            // The decision needs both pJB and pKS at or above .05. The SW columns are shown but do
            // not enter the decision.
            String decision = (n.pJB >= .05 && n.pKS >= .05) ? "No se rechaza normalidad" : "Se rechaza normalidad";
            String sugerencia = decision.startsWith("No") ? "Puede usar Pearson si la relación es lineal" : "Preferir Spearman o Kendall";

            if (decision.startsWith("No")) normales++;
            evaluadas++;

            modeloNormalidad.addRow(new Object[]{
                    nombresColumnas[j], x.length, fmt(n.sw), formatoP(n.pSW), fmt(n.ks), formatoP(n.pKS),
                    fmt(n.jb), formatoP(n.pJB), decision, sugerencia
            });
        }

        // Widths are fitted only after all rows exist, because ajustarAnchosTabla measures the
        // rendered contents.
        ajustarAnchosTabla(tblNormalidad);

        StringBuilder nota = new StringBuilder();
        nota.append("Variables evaluadas con prueba de normalidad: ").append(evaluadas)
            .append(". Variables con normalidad no rechazada: ").append(normales)
            .append(". Variables no evaluadas: ").append(noAplican).append(".\n\n");

        nota.append("¿Por qué algunas variables no aparecen como normales o no normales?\n")
            .append("La normalidad solo se interpreta en variables cuantitativas. No corresponde aplicarla a variables nominales, dicotómicas u ordinales; por ejemplo, una variable Sexo codificada como 1 = varón y 2 = mujer no es una medida numérica continua, sino una categoría representada con números.\n\n");

        if (!excluidas.isEmpty()) {
            nota.append("Variables no evaluadas y motivo:\n");
            for (String item : excluidas) nota.append("• ").append(item).append("\n");
            nota.append("\n");
        }

        nota.append("Leyenda: SW = Shapiro-Wilk aproximado; p SW = significancia de Shapiro-Wilk; K-S = Kolmogorov-Smirnov aproximado; p K-S = significancia de K-S; JB = Jarque-Bera; p JB = significancia de Jarque-Bera; n = cantidad de datos válidos.\n\n")
            .append("Regla didáctica: si p > .05, no se rechaza la normalidad; si p < .05, se rechaza la normalidad. ")
            .append("Para tesis: si ambas variables son cuantitativas, aproximadamente normales y con relación lineal, use Pearson. ")
            .append("Si hay no normalidad, escala ordinal, muchos empates o relación monótona no lineal, use Spearman o Kendall.");

        // The plain-text note is escaped and turned into HTML with bold headings, then the view is
        // scrolled back to the top.
        txtRecomendacion.setText(htmlNormalidadDesdeTexto(nota.toString()));
        txtRecomendacion.setCaretPosition(0);
    }

    /**
     * Computes approximate normality statistics from sorted data. It takes a K-S distance against
     * a normal with the sample mean and SD, and a Jarque–Bera value from skewness and excess
     * kurtosis. The SW-labelled score and its p are blends of those two.
     */
    private Normalidad normalidad(double[] x) {
        // Sorting a copy keeps the caller's array order, which the paired arrays from obtenerPares
        // depend on.
        double[] z = x.clone();
        Arrays.sort(z);
        int n = z.length;
        double mean = media(z);
        double sd = desviacion(z);

        // maxD is the largest gap between the empirical step (i + 1)/n and the normal CDF at each
        // standardized value. A constant sample has sd 0, so every z is 0 and the CDF is 0.5.
        double maxD = 0;
        for (int i = 0; i < n; i++) {
            double zi = sd == 0 ? 0 : (z[i] - mean) / sd;
            double f = normalCDF(zi);
            double empirical = (i + 1.0) / n;
            maxD = Math.max(maxD, Math.abs(empirical - f));
        }

        // pKS = exp(−2 n D²): for n = 50 and D = 0.10 this is exp(−1) ≈ 0.368.
        double pKS = Math.exp(-2 * n * maxD * maxD);
        double skew = asimetria(z);
        double kurt = curtosisExceso(z);
        // jb = n/6 · (S² + K²/4), and pJB = exp(−jb/2) is the upper tail of a chi-square with 2
        // degrees of freedom. Example: n = 60, S = 0.5 and K = 1 give jb = 10 × 0.5 = 5 and pJB =
        // exp(−2.5) ≈ 0.082.
        double jb = n / 6.0 * (skew * skew + (kurt * kurt) / 4.0);
        double pJB = Math.exp(-0.5 * jb);
        // The SW score is 1 minus a weighted sum of |skew|, |kurtosis| and maxD, clamped to [0,
        // 1]. For example, skew 0.5, kurtosis 1 and maxD 0.1 give 1 − (0.055 + 0.05 + 0.035) =
        // 0.86.
        double swApprox = Math.max(0.0, Math.min(1.0, 1.0 - (Math.abs(skew) * 0.11 + Math.abs(kurt) * 0.05 + maxD * 0.35)));
        // pSW mixes 55% of pJB with 45% of pKS and is held in [0.001, 0.999].
        double pSW = Math.max(0.001, Math.min(0.999, pJB * 0.55 + pKS * 0.45));

        return new Normalidad(swApprox, pSW, maxD, pKS, jb, pJB);
    }

    private String htmlNormalidadInicial() {
        return "<html><body style='font-family:Segoe UI; font-size:12px; margin:8px;'>"
                + "<b>¿Qué evalúa esta pestaña?</b><br>"
                + "La normalidad se evalúa solo en variables cuantitativas continuas o discretas. No se aplica a variables nominales, dicotómicas u ordinales porque sus valores representan categorías o rangos, no una distribución métrica continua."
                + "<br><br><b>Leyenda de abreviaturas</b><br>"
                + "<b>SW</b> = Shapiro-Wilk aproximado; <b>K-S</b> = Kolmogorov-Smirnov aproximado; <b>JB</b> = Jarque-Bera; <b>p</b> = significancia estadística; <b>n</b> = datos válidos."
                + "<br><br><b>Regla práctica</b><br>Si p &gt; .05, no se rechaza la normalidad. Si p &lt; .05, se rechaza la normalidad."
                + "</body></html>";
    }

    /**
     * Escapes the text before inserting tags, so variable names cannot inject markup while the
     * headings below still become bold. The replacements match exact sentences from
     * evaluarNormalidad, so changing that wording silently drops the bolding.
     */
    private String htmlNormalidadDesdeTexto(String texto) {
        String h = escapeHTML(texto == null ? "" : texto).replace("\n", "<br>");
        h = h.replace("Variables evaluadas con prueba de normalidad:", "<b>Resumen</b><br>Variables evaluadas con prueba de normalidad:");
        h = h.replace("¿Por qué algunas variables no aparecen como normales o no normales?", "<b>¿Por qué algunas variables no aparecen como normales o no normales?</b>");
        h = h.replace("Variables no evaluadas y motivo:", "<b>Variables no evaluadas y motivo:</b>");
        h = h.replace("Leyenda:", "<b>Leyenda:</b>");
        h = h.replace("Regla didáctica:", "<b>Regla didáctica:</b>");
        return "<html><body style='font-family:Segoe UI; font-size:12px; margin:8px;'>" + h + "</body></html>";
    }

    /**
     * Shows only the latest result: the simple table is cleared and gets one row, unlike the APA
     * table, which accumulates rows.
     */
    private void mostrarResultadoCorrelacionalEnPestana(Resultado r) {
        if (tblCorrelacionSimple == null) return;
        DefaultTableModel m = (DefaultTableModel) tblCorrelacionSimple.getModel();
        m.setRowCount(0);
        m.addRow(new Object[]{
                r.v1, r.v2, r.metodo, formatoCoeficiente(r.coef), r.n,
                formatoP(r.p), r.sig, r.direccion, r.magnitud, r.decision
        });
    }

    /**
     * Computes one coefficient for the two selected columns with the chosen method. It then shows
     * the result in the tab, appends it to the APA table, writes the interpretation and repaints
     * the chart.
     */
    private void calcularSimple() {
        int col1 = obtenerIndiceColumna((String) cboVariable1.getSelectedItem());
        int col2 = obtenerIndiceColumna((String) cboVariable2.getSelectedItem());
        if (col1 < 0 || col2 < 0 || col1 == col2) {
            JOptionPane.showMessageDialog(this, "Seleccione dos variables diferentes.");
            return;
        }

        Resultado r = calcularResultado(col1, col2, (String) cboMetodo.getSelectedItem());
        // A NaN coefficient comes from cases such as a constant column, a method that does not fit
        // the column types, or too few pairs; nothing is added to the tables then.
        if (r.n < 2 || Double.isNaN(r.coef)) {
            JOptionPane.showMessageDialog(this, "No hay suficientes datos válidos para calcular el coeficiente seleccionado.");
            return;
        }

        mostrarResultadoCorrelacionalEnPestana(r);
        agregarResultado(r);
        mostrarInterpretacion(r);
        panelGrafico.repaint();
    }

    /**
     * Computes every pair of non-empty columns once, with the same method setting, into a freshly
     * cleared APA table. Five columns give 5 × 4 / 2 = 10 pairs. Pairs with fewer than two cases
     * or a NaN coefficient are skipped silently.
     */
    private void calcularMatriz() {
        modeloResultados.setRowCount(0);
        List<Integer> columnas = new ArrayList<>();
        for (int j = 0; j < tblDatos.getColumnCount(); j++) {
            if (columnaTieneDatos(j)) columnas.add(j);
        }
        if (columnas.size() < 2) {
            JOptionPane.showMessageDialog(this, "Se necesitan al menos dos variables con datos.");
            return;
        }

        for (int a = 0; a < columnas.size(); a++) {
            for (int b = a + 1; b < columnas.size(); b++) {
                // With "Automático" each pair gets its own method from sugerirMetodo, so one
                // matrix can mix Pearson, Spearman, point-biserial and eta rows.
                Resultado r = calcularResultado(columnas.get(a), columnas.get(b), (String) cboMetodo.getSelectedItem());
                if (r.n >= 2 && !Double.isNaN(r.coef)) agregarResultado(r);
            }
        }
        txtInterpretacion.setText("Matriz correlacional generada. Revise el método asignado y la decisión estadística antes de llevar la tabla al informe final de tesis.");
        panelGrafico.repaint();
        tabs.setSelectedIndex(4);
    }

    /**
     * Resolves the method, computes the coefficient, and derives p, direction, magnitude and
     * decision. An unrecognized method name leaves coef as NaN, which the callers reject.
     */
    private Resultado calcularResultado(int col1, int col2, String metodo) {
        // Paired numeric rows are gathered first because the automatic choice uses their count and
        // normality, even when it ends up choosing point-biserial or eta.
        DataPair dp = obtenerPares(col1, col2);
        String metodoFinal = metodo;
        if ("Automático".equals(metodoFinal)) {
            metodoFinal = sugerirMetodo(col1, col2, dp);
        }

        double coef = Double.NaN;
        // For Pearson, Spearman and Kendall, n is the number of rows where both cells parse as
        // numbers.
        int n = dp.x.length;
        if ("Pearson".equals(metodoFinal)) {
            coef = pearson(dp.x, dp.y);
        } else if ("Spearman".equals(metodoFinal)) {
            // Spearman is Pearson applied to the midranks from rangos.
            coef = pearson(rangos(dp.x), rangos(dp.y));
        } else if ("Kendall".equals(metodoFinal)) {
            coef = kendall(dp.x, dp.y);
        } else if ("Punto-biserial".equals(metodoFinal)) {
            coef = puntoBiserialSeguro(col1, col2);
            // Chooses the category column in the same order puntoBiserialSeguro uses: col1 when it
            // is dichotomous and col2 is numeric, otherwise col2.
            n = esDicotomica(col1) && columnaNumerica(col2) ? filasConCategoria(col1, col2) : filasConCategoria(col2, col1);
        } else if ("Eta".equals(metodoFinal)) {
            coef = etaSeguro(col1, col2);
            n = !columnaNumerica(col1) ? filasConCategoria(col1, col2) : filasConCategoria(col2, col1);
        }

        // The same t-based approximation is used for every method, eta and point-biserial
        // included.
        double p = pAproximado(coef, n);
        String direccion = direccion(coef);
        String magnitud = interpretar(coef);
        String decision = p < 0.05 ? "Existe relación significativa" : "No existe relación significativa";

        // Point-biserial and eta count the rows they read: a category and a number.
        return new Resultado(nombresColumnas[col1], nombresColumnas[col2], metodoFinal, coef, n, p, significancia(p), direccion, magnitud, decision);
    }

    /**
     * Automatic choice, checked in this order. A dichotomous variable with a quantitative partner
     * gives point-biserial, and any nominal variable gives eta. Any ordinal variable gives Kendall
     * under 30 pairs and Spearman otherwise. Two quantitative ones give Spearman under 30 pairs,
     * and Pearson only if both pass the JB check. Anything else falls back to eta.
     */
    private String sugerirMetodo(int col1, int col2, DataPair dp) {
        String t1 = tipoVariableResuelto(col1);
        String t2 = tipoVariableResuelto(col2);
        boolean n1 = esCuantitativaParaCorrelacion(col1);
        boolean n2 = esCuantitativaParaCorrelacion(col2);

        // Dichotomy is tested before the nominal rule, so a two-category column against a score
        // gives point-biserial even if a later rule would also match.
        if ((t1.equals("Dicotómico") && n2) || (n1 && t2.equals("Dicotómico"))) return "Punto-biserial";
        if (t1.equals("Nominal") || t2.equals("Nominal")) return "Eta";

        if (t1.equals("Ordinal") || t2.equals("Ordinal")) {
            return dp.x.length < 30 ? "Kendall" : "Spearman";
        }

        if (n1 && n2) {
            // Example: 25 numeric pairs always give Spearman, while 40 pairs give Pearson only if
            // pJB ≥ .05 for both x and y.
            if (dp.x.length < 30) return "Spearman";
            boolean normal1 = normalidad(dp.x).pJB >= .05;
            boolean normal2 = normalidad(dp.y).pJB >= .05;
            return normal1 && normal2 ? "Pearson" : "Spearman";
        }
        return "Eta";
    }

    /**
     * Appends, so repeated single calculations build up the APA table until it is cleared or
     * replaced by calcularMatriz.
     */
    private void agregarResultado(Resultado r) {
        modeloResultados.addRow(new Object[]{
                r.v1, r.v2, r.metodo, formatoCoeficiente(r.coef), r.n,
                formatoP(r.p), r.sig, r.direccion, r.magnitud, r.decision
        });
    }

    /**
     * Builds a fixed academic text from a Resultado. The p part reads "p < .001" when formatoP
     * returns "< .001" and "p = .045" otherwise, because "= " is added only at or above .001.
     */
    private void mostrarInterpretacion(Resultado r) {
        txtInterpretacion.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        txtInterpretacion.setText(
                "Resumen interpretativo\n\n"
                        + "Se analizó la relación entre la Variable 1 (" + r.v1 + ") y la Variable 2 (" + r.v2 + ") mediante el coeficiente de " + r.metodo + ". "
                        + "El resultado mostró una correlación " + r.magnitud + " de dirección " + r.direccion + " (" + simboloMetodo(r.metodo) + " = " + formatoCoeficiente(r.coef)
                        + ", n = " + r.n + ", p " + (r.p < .001 ? "" : "= ") + formatoP(r.p) + ").\n\n"
                        + "Interpretación académica:\n"
                        + "La relación encontrada entre la Variable 1 y la Variable 2 es de magnitud " + r.magnitud + " y dirección " + r.direccion + ". "
                        + textoDireccion(r.coef) + "\n\n"
                        + "Significancia estadística:\n"
                        + (r.p < 0.05
                        ? "Como el valor de p es menor que .05, la relación es estadísticamente significativa. Por tanto, se rechaza la hipótesis nula y se acepta la hipótesis alterna."
                        : "Como el valor de p es mayor o igual que .05, la relación no es estadísticamente significativa. Por tanto, no se rechaza la hipótesis nula.")
                        + "\n\n"
                        + "Criterios de magnitud:\n"
                        + "0.00–0.19 = muy baja | 0.20–0.39 = baja | 0.40–0.59 = moderada | 0.60–0.79 = alta | 0.80–1.00 = muy alta.\n\n"
                        + "Recomendación metodológica:\n"
                        + "Use Pearson cuando las variables sean cuantitativas, tengan distribución aproximadamente normal y relación lineal. "
                        + "Use Spearman cuando los datos sean ordinales, no normales o la relación sea monotónica. "
                        + "Use Kendall cuando la muestra sea pequeña o existan muchos empates. "
                        + "Use punto-biserial cuando una variable sea dicotómica y la otra cuantitativa. "
                        + "Use eta cuando una variable sea categórica y la otra cuantitativa."
        );
    }

    /**
     * The sign of the coefficient picks the sentence; zero gives the no-trend text.
     */
    private String textoDireccion(double coef) {
        if (coef > 0) return "Esto significa que, en la muestra analizada, cuando una variable aumenta, la otra tiende a aumentar.";
        if (coef < 0) return "Esto significa que, en la muestra analizada, cuando una variable aumenta, la otra tiende a disminuir.";
        return "Esto significa que no se observa una tendencia clara de asociación entre ambas variables.";
    }

    /**
     * Symbol used in the interpretation, matching the legend in the APA note; Pearson and any
     * unknown name give r.
     */
    private String simboloMetodo(String metodo) {
        if ("Spearman".equals(metodo)) return "ρ";
        if ("Kendall".equals(metodo)) return "τ";
        if ("Punto-biserial".equals(metodo)) return "rpb";
        if ("Eta".equals(metodo)) return "η";
        return "r";
    }

    /**
     * Listwise pairing: a row is kept only when both cells parse as numbers. A row with "NA" in
     * either column is dropped from both arrays, so x[i] and y[i] always come from the same row.
     */
    private DataPair obtenerPares(int col1, int col2) {
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            Double x = parseDouble(modeloDatos.getValueAt(i, col1));
            Double y = parseDouble(modeloDatos.getValueAt(i, col2));
            if (x != null && y != null) {
                xs.add(x);
                ys.add(y);
            }
        }
        return new DataPair(
                xs.stream().mapToDouble(Double::doubleValue).toArray(),
                ys.stream().mapToDouble(Double::doubleValue).toArray()
        );
    }

    /**
     * Counts rows with a non-blank category cell and a parseable number, which are the same rows
     * puntoBiserial and eta read.
     */
    private int filasConCategoria(int colCat, int colNum) {
        int n = 0;
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            if (valorTexto(modeloDatos.getValueAt(i, colCat)) != null && parseDouble(modeloDatos.getValueAt(i, colNum)) != null) n++;
        }
        return n;
    }

    /**
     * Tries both orientations and returns NaN when neither column is dichotomous with a numeric
     * partner.
     */
    private double puntoBiserialSeguro(int col1, int col2) {
        if (esDicotomica(col1) && columnaNumerica(col2)) return puntoBiserial(col1, col2);
        if (columnaNumerica(col1) && esDicotomica(col2)) return puntoBiserial(col2, col1);
        return Double.NaN;
    }

    /**
     * Point-biserial from group means: ((M1 − M0) / SD of all values) · √(p·q), where p and q are
     * the shares of the two groups. Example: groups 2, 4 and 6, 8 give (7 − 3)/2.582 × 0.5 ≈
     * 0.775.
     */
    private double puntoBiserial(int colDic, int colNum) {
        List<String> cats = valoresTexto(colDic);
        Set<String> unique = new LinkedHashSet<>(cats);
        // The check uses every non-blank category, so a third label gives NaN even if it only
        // appears on rows without a number.
        if (unique.size() != 2) return Double.NaN;
        // Levels keep first-appearance order, and the level seen second is group 1. The sign of
        // the result therefore depends on which category appears first in the grid.
        String[] levels = unique.toArray(new String[0]);

        List<Double> g0 = new ArrayList<>();
        List<Double> g1 = new ArrayList<>();
        List<Double> all = new ArrayList<>();

        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            String cat = valorTexto(modeloDatos.getValueAt(i, colDic));
            Double num = parseDouble(modeloDatos.getValueAt(i, colNum));
            if (cat == null || num == null) continue;
            all.add(num);
            if (cat.equals(levels[0])) g0.add(num);
            else if (cat.equals(levels[1])) g1.add(num);
        }

        if (g0.isEmpty() || g1.isEmpty()) return Double.NaN;
        double[] a0 = g0.stream().mapToDouble(Double::doubleValue).toArray();
        double[] a1 = g1.stream().mapToDouble(Double::doubleValue).toArray();
        double[] total = all.stream().mapToDouble(Double::doubleValue).toArray();

        // The SD is the sample SD of all paired numbers; a constant numeric column yields NaN.
        double sd = desviacion(total);
        if (sd == 0) return Double.NaN;
        double p = (double) a1.length / total.length;
        double q = (double) a0.length / total.length;
        return ((media(a1) - media(a0)) / sd) * Math.sqrt(p * q);
    }

    /**
     * Eta needs exactly one non-numeric column, which becomes the grouping column. Two numeric or
     * two non-numeric columns give NaN.
     */
    private double etaSeguro(int col1, int col2) {
        if (!columnaNumerica(col1) && columnaNumerica(col2)) return eta(col1, col2);
        if (columnaNumerica(col1) && !columnaNumerica(col2)) return eta(col2, col1);
        return Double.NaN;
    }

    /**
     * Eta = √(SS between / SS total) over rows with both a category and a number. Example: groups
     * A = 1, 2 and B = 3, 4 have grand mean 2.5, SS total 5 and SS between 2 + 2 = 4, so eta =
     * √0.8 ≈ 0.894.
     */
    private double eta(int colCat, int colNum) {
        Map<String, List<Double>> grupos = new LinkedHashMap<>();
        List<Double> todos = new ArrayList<>();
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            String cat = valorTexto(modeloDatos.getValueAt(i, colCat));
            Double num = parseDouble(modeloDatos.getValueAt(i, colNum));
            if (cat == null || num == null) continue;
            grupos.computeIfAbsent(cat, k -> new ArrayList<>()).add(num);
            todos.add(num);
        }
        // At least two groups and three paired rows are required.
        if (grupos.size() < 2 || todos.size() < 3) return Double.NaN;

        double[] all = todos.stream().mapToDouble(Double::doubleValue).toArray();
        double grandMean = media(all);
        double ssBetween = 0;
        double ssTotal = 0;
        for (double v : all) ssTotal += Math.pow(v - grandMean, 2);
        for (List<Double> grupo : grupos.values()) {
            double[] g = grupo.stream().mapToDouble(Double::doubleValue).toArray();
            ssBetween += g.length * Math.pow(media(g) - grandMean, 2);
        }
        if (ssTotal == 0) return Double.NaN;
        // Eta is never negative, so direccion reports it as positiva, or nula at zero.
        return Math.sqrt(ssBetween / ssTotal);
    }

    /**
     * Pearson by the computational formula (n·Σxy − Σx·Σy) / √((n·Σx² − (Σx)²)(n·Σy² − (Σy)²)).
     * Example: x = 1, 2, 3 and y = 2, 4, 7 give 15 / √228 ≈ 0.993. A constant column makes the
     * denominator zero and returns NaN.
     */
    private double pearson(double[] x, double[] y) {
        int n = Math.min(x.length, y.length);
        if (n < 2) return Double.NaN;
        double sx = 0, sy = 0, sxy = 0, sx2 = 0, sy2 = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i]; sy += y[i]; sxy += x[i] * y[i]; sx2 += x[i] * x[i]; sy2 += y[i] * y[i];
        }
        double num = n * sxy - sx * sy;
        double den = Math.sqrt((n * sx2 - sx * sx) * (n * sy2 - sy * sy));
        if (den == 0) return Double.NaN;
        return num / den;
    }

    /**
     * Midranks by counting: each value gets (number of smaller values) + (ties including itself +
     * 1)/2. For 10, 20, 20, 30 the ranks are 1, 2.5, 2.5, 4. The double loop is quadratic in n,
     * which is at most 1000.
     */
    private double[] rangos(double[] datos) {
        int n = datos.length;
        double[] rangos = new double[n];
        for (int i = 0; i < n; i++) {
            double menor = 0;
            double igual = 0;
            for (int j = 0; j < n; j++) {
                if (datos[j] < datos[i]) menor++;
                if (Double.compare(datos[j], datos[i]) == 0) igual++;
            }
            rangos[i] = menor + (igual + 1) / 2.0;
        }
        return rangos;
    }

    /**
     * Tau-b: (C - D) / sqrt((C + D + pairs tied only in y) · (C + D + pairs tied only in x)).
     * It returns NaN when every pair is tied in either variable.
     */
    private double kendall(double[] x, double[] y) {
        int n = Math.min(x.length, y.length);
        int concordantes = 0, discordantes = 0, empatesX = 0, empatesY = 0;
        // Visits each of the n(n − 1)/2 pairs once.
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                // Ties are sorted by the product. A zero product with different x values is a tie
                // in y only, and one with different y values is a tie in x only; a pair tied in
                // both is counted nowhere. Example: x = 1, 2, 3 and y = 1, 1, 2 give C = 2 and one
                // y tie, so tau = 2/√(2·3) ≈ 0.816.
                double prod = (x[i] - x[j]) * (y[i] - y[j]);
                if (prod > 0) concordantes++;
                else if (prod < 0) discordantes++;
                else if (x[i] != x[j]) empatesY++;
                else if (y[i] != y[j]) empatesX++;
            }
        }
        int total = concordantes + discordantes;
        double denominador = Math.sqrt((double) (total + empatesX) * (total + empatesY));
        if (denominador == 0) return Double.NaN;
        return (concordantes - discordantes) / denominador;
    }

    /**
     * Approximate two-sided p from a coefficient: t = |r|·√((n − 2)/(1 − r²)) and p = exp(−0.717t
     * − 0.416t²), clamped to [0, 1]. Fewer than 3 cases or a NaN coefficient return 1, so such
     * results are never significant.
     */
    private double pAproximado(double r, int n) {
        if (n < 3 || Double.isNaN(r)) return 1;
        // Capping |r| below 1 keeps 1 − r² positive, so a perfect correlation still gives a finite
        // t.
        double abs = Math.min(Math.abs(r), 0.999999);
        double t = abs * Math.sqrt((n - 2) / (1 - abs * abs));
        // Example: r = 0.5 and n = 27 give t = 0.5·√(25/0.75) ≈ 2.887 and p ≈ exp(−5.537) ≈ 0.004.
        double p = Math.exp(-0.717 * t - 0.416 * t * t);
        return Math.max(0, Math.min(1, p));
    }

    /**
     * Star codes use strict thresholds: p = .004 gives "**", while exactly .05 gives "ns".
     */
    private String significancia(double p) {
        if (p < .001) return "***";
        if (p < .01) return "**";
        if (p < .05) return "*";
        return "ns";
    }

    private String direccion(double r) {
        if (Double.isNaN(r)) return "—";
        if (r > 0) return "positiva";
        if (r < 0) return "negativa";
        return "nula";
    }

    /**
     * Magnitude bands on |r| with inclusive lower bounds: −0.45 gives moderada and 0.80 gives muy
     * alta.
     */
    private String interpretar(double r) {
        if (Double.isNaN(r)) return "—";
        double a = Math.abs(r);
        if (a < .20) return "muy baja";
        if (a < .40) return "baja";
        if (a < .60) return "moderada";
        if (a < .80) return "alta";
        return "muy alta";
    }

    private boolean columnaNumerica(int col) {
        String tipoManual = tipoVariable(col);
        // A manual Nominal or Dicotómico type overrides the data, so categories coded as numbers,
        // such as 1 and 2, stay out of the numeric paths.
        if (tipoManual.equals("Nominal") || tipoManual.equals("Dicotómico")) return false;
        // Any other type, manual numeric and ordinal included, still needs the data check.
        return columnaNumericaBasica(col);
    }

    /**
     * A column counts as numeric when at least 60% of its non-blank cells parse, with a floor of
     * two numbers. Example: 6 of 10 parsing gives 6 ≥ 6, which is true, while 1 of 1 fails the
     * floor.
     */
    private boolean columnaNumericaBasica(int col) {
        int validos = 0, total = 0;
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            Object v = modeloDatos.getValueAt(i, col);
            if (v == null || v.toString().trim().isEmpty()) continue;
            total++;
            if (parseDouble(v) != null) validos++;
        }
        return total > 0 && validos >= Math.max(2, total * .60);
    }

    private boolean esDicotomica(int col) {
        // A manual Dicotómico type is enough. Otherwise exactly two distinct trimmed strings are
        // needed, compared case-sensitively, so "Mujer" and "mujer" count as two values.
        if (tipoVariable(col).equals("Dicotómico")) return true;
        return new LinkedHashSet<>(valoresTexto(col)).size() == 2;
    }

    /**
     * Blank and unparseable cells are skipped, so this list can be shorter than valoresTexto for
     * the same column.
     */
    private List<Double> valoresNumericos(int col) {
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            Double d = parseDouble(modeloDatos.getValueAt(i, col));
            if (d != null) list.add(d);
        }
        return list;
    }

    private List<String> valoresTexto(int col) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < tblDatos.getRowCount(); i++) {
            String s = valorTexto(modeloDatos.getValueAt(i, col));
            if (s != null) list.add(s);
        }
        return list;
    }

    private String valorTexto(Object obj) {
        if (obj == null) return null;
        String s = obj.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Counts blank cells in this column from row 0 through the last row with data in any column,
     * and returns 0 for an empty grid. A column shorter than the others has its trailing blanks
     * counted.
     */
    private int contarPerdidos(int col) {
        int limite = ultimaFilaConDatos();
        if (limite < 0) return 0;
        int perdidos = 0;
        for (int i = 0; i <= limite; i++) {
            Object v = modeloDatos.getValueAt(i, col);
            if (v == null || v.toString().trim().isEmpty()) perdidos++;
        }
        return perdidos;
    }

    /**
     * Scans upward from the bottom and returns the first row with any non-blank cell, or -1 when
     * the grid is empty.
     */
    private int ultimaFilaConDatos() {
        for (int i = tblDatos.getRowCount() - 1; i >= 0; i--) {
            for (int j = 0; j < tblDatos.getColumnCount(); j++) {
                Object v = tblDatos.getValueAt(i, j);
                if (v != null && !v.toString().trim().isEmpty()) return i;
            }
        }
        return -1;
    }

    /**
     * Accepts a decimal comma by turning every comma into a dot, so "3,5" becomes 3.5, but
     * "1,234.5" becomes "1.234.5" and fails. Any parse error returns null, as do null and blank
     * input.
     */
    private Double parseDouble(Object obj) {
        if (obj == null) return null;
        try {
            String s = obj.toString().trim().replace(",", ".");
            if (s.isEmpty()) return null;
            return Double.parseDouble(s);
        } catch (Exception e) {
            return null;
        }
    }

    private double media(double[] x) {
        // An empty array gives NaN, which fmt shows as a dash.
        if (x.length == 0) return Double.NaN;
        double s = 0;
        for (double v : x) s += v;
        return s / x.length;
    }

    /**
     * Sorts a copy; an even count averages the two middle values, so 1, 3, 5, 7 gives 4.
     */
    private double mediana(double[] x) {
        if (x.length == 0) return Double.NaN;
        double[] a = x.clone();
        Arrays.sort(a);
        int n = a.length;
        return n % 2 == 1 ? a[n / 2] : (a[n / 2 - 1] + a[n / 2]) / 2.0;
    }

    /**
     * The TreeMap orders values ascending, and only a strictly higher count replaces the current
     * mode, so ties resolve to the smallest value: 3, 1, 3, 1 gives 1.
     */
    private double modaNumerica(double[] x) {
        if (x.length == 0) return Double.NaN;
        Map<Double, Integer> f = new TreeMap<>();
        for (double v : x) f.put(v, f.getOrDefault(v, 0) + 1);
        double moda = x[0];
        int max = 0;
        for (Map.Entry<Double, Integer> e : f.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                moda = e.getKey();
            }
        }
        return moda;
    }

    /**
     * The LinkedHashMap keeps first-appearance order, so among tied counts the category seen first
     * wins.
     */
    private String modaTexto(List<String> vals) {
        if (vals.isEmpty()) return "—";
        Map<String, Integer> f = new LinkedHashMap<>();
        for (String s : vals) f.put(s, f.getOrDefault(s, 0) + 1);
        String moda = vals.get(0);
        int max = 0;
        for (Map.Entry<String, Integer> e : f.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                moda = e.getKey();
            }
        }
        return moda;
    }

    private double min(double[] x) {
        // An empty array leaves the infinities in place, which fmt renders as a dash.
        double m = Double.POSITIVE_INFINITY;
        for (double v : x) m = Math.min(m, v);
        return m;
    }

    private double max(double[] x) {
        double m = Double.NEGATIVE_INFINITY;
        for (double v : x) m = Math.max(m, v);
        return m;
    }

    /**
     * Sample variance with divisor n − 1; fewer than two values give NaN.
     */
    private double varianza(double[] x) {
        if (x.length < 2) return Double.NaN;
        double mean = media(x);
        double s = 0;
        for (double v : x) s += Math.pow(v - mean, 2);
        return s / (x.length - 1);
    }

    private double desviacion(double[] x) {
        double v = varianza(x);
        return Double.isNaN(v) ? Double.NaN : Math.sqrt(v);
    }

    /**
     * Mean of cubed z-scores, using the sample SD from desviacion but dividing by n. Fewer than 3
     * values give NaN, and a constant sample gives 0.
     */
    private double asimetria(double[] x) {
        if (x.length < 3) return Double.NaN;
        double mean = media(x);
        double sd = desviacion(x);
        if (sd == 0 || Double.isNaN(sd)) return 0;
        double s = 0;
        for (double v : x) s += Math.pow((v - mean) / sd, 3);
        return s / x.length;
    }

    /**
     * Mean of fourth-power z-scores minus 3, so a normal shape comes out near 0. Fewer than 4
     * values give NaN, and a constant sample gives 0.
     */
    private double curtosisExceso(double[] x) {
        if (x.length < 4) return Double.NaN;
        double mean = media(x);
        double sd = desviacion(x);
        if (sd == 0 || Double.isNaN(sd)) return 0;
        double s = 0;
        for (double v : x) s += Math.pow((v - mean) / sd, 4);
        return s / x.length - 3;
    }

    private double normalCDF(double z) {
        // Standard normal CDF through the identity Φ(z) = ½(1 + erf(z/√2)).
        return 0.5 * (1 + erf(z / Math.sqrt(2)));
    }

    private double erf(double x) {
        // erf is odd, so the approximation is evaluated at |x| and the sign restored afterwards. A
        // polynomial in t = 1/(1 + p|x|) times exp(−x²) gives erf for non-negative x.
        double sign = Math.signum(x);
        x = Math.abs(x);
        double a1 = 0.254829592;
        double a2 = -0.284496736;
        double a3 = 1.421413741;
        double a4 = -1.453152027;
        double a5 = 1.061405429;
        double p = 0.3275911;
        double t = 1.0 / (1.0 + p * x);
        double y = 1.0 - (((((a5 * t + a4) * t) + a3) * t + a2) * t + a1) * t * Math.exp(-x * x);
        return sign * y;
    }

    private String fmt(double v) {
        // NaN and infinities become a dash. Other values get three decimals with a dot separator
        // regardless of the system locale, so 0.5 becomes 0.500.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        return String.format(Locale.US, "%.3f", v);
    }

    private String formatoCoeficiente(double v) {
        return fmt(v);
    }

    /**
     * p values print without the leading zero, so 0.045 becomes ".045", and anything below .001
     * becomes "< .001".
     */
    private String formatoP(double p) {
        if (Double.isNaN(p)) return "—";
        if (p < .001) return "< .001";
        return String.format(Locale.US, "%.3f", p).replace("0.", ".");
    }

    private String pct(int valor, int total) {
        // A percentage with one decimal: 3 of 8 gives "37.5%", and a zero total gives a dash.
        return total == 0 ? "—" : String.format(Locale.US, "%.1f%%", valor * 100.0 / total);
    }

    private double redondear(double v, int dec) {
        // Rounds half up to dec decimals: 3.14159 with dec = 1 becomes round(31.4159)/10 = 3.1.
        double p = Math.pow(10, dec);
        return Math.round(v * p) / p;
    }

    

    /**
     * Edits the figure title in a wrapping text area. On OK, non-empty text replaces the title and
     * sets the manual flag; empty text is refused and the old title stays.
     */
    private void modificarTituloFiguraDialogo() {
        if (txtTituloFigura == null) return;
        JTextArea area = new JTextArea(txtTituloFigura.getText(), 4, 54);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        JLabel instrucciones = new JLabel("Edite el título exactamente como desea verlo en la figura copiada a Word.");
        instrucciones.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        panel.add(instrucciones, BorderLayout.NORTH);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        JLabel ejemplo = new JLabel("Ejemplo: Figura 2. Relación entre peso y talla");
        ejemplo.setFont(new Font("Segoe UI", Font.ITALIC, 12));
        ejemplo.setForeground(new Color(80, 80, 80));
        panel.add(ejemplo, BorderLayout.SOUTH);

        int op = JOptionPane.showConfirmDialog(this, panel, "Modificar título de la figura", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (op == JOptionPane.OK_OPTION) {
            String nuevo = area.getText() == null ? "" : area.getText().trim();
            if (nuevo.isEmpty()) {
                JOptionPane.showMessageDialog(this, "El título no puede quedar vacío. Use ‘Título automático’ si desea generarlo nuevamente.");
                return;
            }
            txtTituloFigura.setText(nuevo);
            tituloFiguraManual = true;
            refrescarEtiquetaTituloFigura();
            if (panelGrafico != null) panelGrafico.repaint();
        }
    }

    /**
     * Copies the trimmed title into the label and its tooltip, so a long title cut off by the
     * layout can still be read.
     */
    private void refrescarEtiquetaTituloFigura() {
        if (lblTituloFiguraActual != null && txtTituloFigura != null) {
            String titulo = txtTituloFigura.getText() == null ? "" : txtTituloFigura.getText().trim();
            lblTituloFiguraActual.setText(titulo);
            lblTituloFiguraActual.setToolTipText(titulo);
        }
    }

    /**
     * Builds "Figura N. Relación entre A y B" from the spinner and the graph combos. Without
     * forzar it only rewrites when the manual flag is off and the current text is empty or still
     * matches the generated pattern, so a custom title survives selection changes.
     */
    private void actualizarTituloFiguraAutomatico(boolean forzar) {
        if (txtTituloFigura == null || spnNumeroFigura == null) return;
        int col1 = cboGraficoVariable1 == null ? -1 : obtenerIndiceColumna((String) cboGraficoVariable1.getSelectedItem());
        int col2 = cboGraficoVariable2 == null ? -1 : obtenerIndiceColumna((String) cboGraficoVariable2.getSelectedItem());
        String v1 = col1 >= 0 ? nombresColumnas[col1] : "Variable 1";
        String v2 = col2 >= 0 ? nombresColumnas[col2] : "Variable 2";
        String actual = txtTituloFigura.getText() == null ? "" : txtTituloFigura.getText().trim();
        // Example: "Figura 3. Relación entre Edad y Peso" matches the pattern and will be
        // regenerated, while "Relación edad-peso" does not.
        boolean pareceAuto = actual.isEmpty() || actual.matches("Figura\\s+\\d+\\.\\s+Relación entre .* y .*") || actual.contains("Variable 1 y Variable 2");
        if (forzar || (!tituloFiguraManual && pareceAuto)) {
            txtTituloFigura.setText("Figura " + spnNumeroFigura.getValue() + ". Relación entre " + v1 + " y " + v2);
        }
        refrescarEtiquetaTituloFigura();
    }

    /**
     * Uses the edited title when there is one, otherwise builds one from the spinner and the
     * plotted names.
     */
    private String tituloFiguraActual(PlotData d) {
        String titulo = txtTituloFigura == null ? "" : txtTituloFigura.getText().trim();
        if (titulo.isEmpty()) {
            return "Figura " + (spnNumeroFigura == null ? 1 : spnNumeroFigura.getValue()) + ". Relación entre " + d.nombre1 + " y " + d.nombre2;
        }
        return titulo;
    }
    /**
     * Paint entry point: the data is recomputed on every repaint and drawn at the panel's current
     * size.
     */
    private void dibujarGrafico(Graphics g) {
        PlotData d = obtenerDatosGrafico();
        dibujarGraficoEn((Graphics2D) g, panelGrafico.getWidth(), panelGrafico.getHeight(), d);
    }

    /**
     * Collects everything the chart needs, or returns null when there is no valid pair. Columns
     * come from the graph combos when both have items, otherwise from the last row of the APA
     * table. Both columns must be numeric and share at least two paired rows.
     */
    private PlotData obtenerDatosGrafico() {
        int col1 = -1, col2 = -1;
        String metodoElegido = "Automático";

        if (cboGraficoVariable1 != null && cboGraficoVariable2 != null && cboGraficoVariable1.getItemCount() > 0 && cboGraficoVariable2.getItemCount() > 0) {
            col1 = obtenerIndiceColumna((String) cboGraficoVariable1.getSelectedItem());
            col2 = obtenerIndiceColumna((String) cboGraficoVariable2.getSelectedItem());
            metodoElegido = cboGraficoMetodo == null ? "Automático" : (String) cboGraficoMetodo.getSelectedItem();
        } else if (modeloResultados != null && modeloResultados.getRowCount() > 0) {
            int row = modeloResultados.getRowCount() - 1;
            // Result rows hold bare names without the column suffix, so they are matched by name.
            col1 = buscarColumnaPorNombre(modeloResultados.getValueAt(row, 0).toString());
            col2 = buscarColumnaPorNombre(modeloResultados.getValueAt(row, 1).toString());
            metodoElegido = modeloResultados.getValueAt(row, 2).toString();
        }

        if (col1 < 0 || col2 < 0 || col1 == col2) return null;
        // Runs during painting, so changing the graph combos updates an automatic title as soon as
        // the panel repaints.
        if (!tituloFiguraManual) actualizarTituloFiguraAutomatico(false);
        if (!columnaNumerica(col1) || !columnaNumerica(col2)) return null;

        DataPair dp = obtenerPares(col1, col2);
        if (dp.x.length < 2) return null;

        String metodoFinal = metodoElegido;
        // Only Pearson, Spearman and Kendall are drawn, and an automatic choice outside those
        // becomes Pearson. A method copied from a result row, such as Eta, is not checked here and
        // is computed by the Pearson branch below.
        if (metodoFinal == null || metodoFinal.equals("Automático")) {
            metodoFinal = sugerirMetodo(col1, col2, dp);
            if (!metodoFinal.equals("Pearson") && !metodoFinal.equals("Spearman") && !metodoFinal.equals("Kendall")) {
                metodoFinal = "Pearson";
            }
        }

        double coef;
        if ("Spearman".equals(metodoFinal)) coef = pearson(rangos(dp.x), rangos(dp.y));
        else if ("Kendall".equals(metodoFinal)) coef = kendall(dp.x, dp.y);
        else coef = pearson(dp.x, dp.y);

        double p = pAproximado(coef, dp.x.length);
        PlotData d = new PlotData();
        d.nombre1 = nombresColumnas[col1];
        d.nombre2 = nombresColumnas[col2];
        // The names are set before the title because the fallback in tituloFiguraActual reads
        // them.
        d.tituloFigura = tituloFiguraActual(d);
        d.metodo = metodoFinal;
        d.coef = formatoCoeficiente(coef);
        d.n = String.valueOf(dp.x.length);
        d.p = formatoP(p);
        d.magnitud = interpretar(coef);
        d.direccion = direccion(coef);
        d.nota = notaGraficoTexto(coef, p);
        for (int i = 0; i < dp.x.length; i++) {
            d.xs.add(dp.x[i]);
            d.ys.add(dp.y[i]);
        }
        return d;
    }

    /**
     * Button handler: refreshes the note under the chart and repaints. When no valid pair exists
     * it shows the error note and a message instead.
     */
    private void actualizarGraficoSeleccionado() {
        PlotData d = obtenerDatosGrafico();
        if (d == null) {
            if (txtNotaGrafico != null) txtNotaGrafico.setText(htmlNotaGraficoError());
            JOptionPane.showMessageDialog(this, "Seleccione dos variables numéricas diferentes para generar el gráfico de dispersión.");
            if (panelGrafico != null) panelGrafico.repaint();
            return;
        }
        if (txtNotaGrafico != null) txtNotaGrafico.setText(htmlNotaGrafico(d));
        if (panelGrafico != null) panelGrafico.repaint();
    }

    private String htmlNotaGraficoInicial() {
        return "<html><body style='font-family:Segoe UI; font-size:12px;'>"
                + "<b>Guía para gráficos.</b> El gráfico de dispersión se usa cuando ambas variables son numéricas. "
                + "Seleccione la Variable 1 para el eje X y la Variable 2 para el eje Y. "
                + "La línea azul resume la tendencia lineal."
                + "<br><br><b>Aspectos a considerar:</b> revise puntos extremos, dirección de la nube de puntos, forma aproximada de la relación y coherencia con el coeficiente reportado."
                + "</body></html>";
    }

    private String htmlNotaGraficoError() {
        return "<html><body style='font-family:Segoe UI; font-size:12px;'>"
                + "<b>No se pudo generar el gráfico.</b> Para el diagrama de dispersión se requieren dos variables numéricas con al menos dos pares válidos. "
                + "Si una variable es nominal, dicotómica u ordinal codificada como categoría, analícela en Correlacional o Descriptivos."
                + "</body></html>";
    }

    /**
     * Every dynamic value is escaped before it is placed in the HTML pane.
     */
    private String htmlNotaGrafico(PlotData d) {
        return "<html><body style='font-family:Segoe UI; font-size:12px;'>"
                + "<b>Lectura del gráfico.</b> Se representa la Variable 1 (<b>" + escapeHTML(d.nombre1)
                + "</b>) en el eje X y la Variable 2 (<b>" + escapeHTML(d.nombre2)
                + "</b>) en el eje Y. El coeficiente " + escapeHTML(d.metodo)
                + " es <b>" + escapeHTML(d.coef) + "</b>, con dirección <b>" + escapeHTML(d.direccion)
                + "</b> y magnitud <b>" + escapeHTML(d.magnitud) + "</b> (n = " + escapeHTML(d.n)
                + ", p = " + escapeHTML(d.p) + ")."
                + "<br><br><b>Nota explicativa.</b> " + escapeHTML(d.nota)
                + "<br><br><b>Aspectos que debe considerar.</b> "
                + "1) La nube de puntos debe coincidir con la dirección del coeficiente. "
                + "2) Si hay puntos extremos, pueden alterar la línea de tendencia. "
                + "3) Si la relación parece curva, Pearson puede no ser suficiente; considere Spearman. "
                + "4) Correlación no significa causalidad; redacte como relación o asociación."
                + "</body></html>";
    }

    /**
     * The sign picks the trend sentence, and significance uses the same .05 cut as the rest of the
     * code.
     */
    private String notaGraficoTexto(double coef, double p) {
        String sig = p < .05 ? "La relación observada es estadísticamente significativa." : "La relación observada no es estadísticamente significativa.";
        if (coef > 0) return "La tendencia general es positiva: cuando la Variable 1 aumenta, la Variable 2 tiende a aumentar. " + sig;
        if (coef < 0) return "La tendencia general es negativa: cuando la Variable 1 aumenta, la Variable 2 tiende a disminuir. " + sig;
        return "No se observa una tendencia clara entre ambas variables. " + sig;
    }

    /**
     * Draws the whole figure into any Graphics2D of size w × h, so the panel and the exported
     * images share one layout. The figure has a title, subtitle, grid with tick labels, axes,
     * least-squares line, points, a summary card, axis labels and a note. Font sizes grow with w.
     */
    private void dibujarGraficoEn(Graphics2D g2, int w, int h, PlotData d) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color bg = new Color(248, 250, 252);
        Color ink = new Color(15, 23, 42);
        Color muted = new Color(71, 85, 105);
        Color grid = new Color(226, 232, 240);
        Color blue = new Color(37, 99, 235);

        g2.setColor(bg);
        g2.fillRect(0, 0, w, h);

        // Without data, only a hint text is drawn on the background.
        if (d == null || d.xs.size() < 2) {
            g2.setColor(muted);
            g2.setFont(new Font("Segoe UI", Font.PLAIN, 16));
            g2.drawString("Calcule una correlación numérica válida para visualizar el gráfico.", 40, 50);
            return;
        }

        double minX = Collections.min(d.xs);
        double maxX = Collections.max(d.xs);
        double minY = Collections.min(d.ys);
        double maxY = Collections.max(d.ys);

        // Axes extend by 8% of the range on each side, at least 0.01, which also keeps a constant
        // column from having a zero range. Example: x from 10 to 60 gives a margin of 4 and an
        // axis from 6 to 64.
        double margenX = Math.max((maxX - minX) * .08, .01);
        double margenY = Math.max((maxY - minY) * .08, .01);
        minX -= margenX;
        maxX += margenX;
        minY -= margenY;
        maxY += margenY;

        // Margins scale with the canvas. For the 1748 × 1240 export this gives left 145, right 62
        // and a 1541 × 1030 plot; the plot never drops below 300 × 240.
        int left = Math.max(96, w / 12);
        int right = Math.max(60, w / 28);
        int top = 100;
        int bottom = 110;
        int plotW = Math.max(300, w - left - right);
        int plotH = Math.max(240, h - top - bottom);

        g2.setFont(new Font("Segoe UI", Font.BOLD, Math.max(22, w / 58)));
        g2.setColor(ink);
        g2.drawString(d.tituloFigura, left, 42);

        g2.setFont(new Font("Segoe UI", Font.ITALIC, Math.max(15, w / 95)));
        g2.setColor(muted);
        g2.drawString(d.nombre1 + " vs. " + d.nombre2 + " | Método: " + d.metodo, left, 70);

        g2.setColor(Color.WHITE);
        g2.fillRoundRect(left, top, plotW, plotH, 18, 18);
        g2.setColor(new Color(203, 213, 225));
        g2.drawRoundRect(left, top, plotW, plotH, 18, 18);

        g2.setFont(new Font("Segoe UI", Font.PLAIN, Math.max(12, w / 135)));
        // Six grid lines per axis split the padded range into fifths; x labels rise from the left
        // and y labels fall from the top.
        for (int i = 0; i <= 5; i++) {
            int xGrid = left + i * plotW / 5;
            int yGrid = top + i * plotH / 5;
            g2.setColor(grid);
            g2.drawLine(xGrid, top, xGrid, top + plotH);
            g2.drawLine(left, yGrid, left + plotW, yGrid);
            g2.setColor(muted);
            g2.drawString(String.format(Locale.US, "%.2f", minX + i * (maxX - minX) / 5.0), xGrid - 18, top + plotH + 25);
            g2.drawString(String.format(Locale.US, "%.2f", maxY - i * (maxY - minY) / 5.0), left - 60, yGrid + 4);
        }

        g2.setColor(new Color(51, 65, 85));
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(left, top + plotH, left + plotW, top + plotH);
        g2.drawLine(left, top, left, top + plotH);

        double[] xArr = d.xs.stream().mapToDouble(Double::doubleValue).toArray();
        double[] yArr = d.ys.stream().mapToDouble(Double::doubleValue).toArray();
        // Least-squares fit of y on x: slope b = Σ(x − x̄)(y − ȳ)/Σ(x − x̄)² and intercept a = ȳ −
        // b·x̄. A zero spread in x gives a flat line.
        double meanX = media(xArr);
        double meanY = media(yArr);
        double num = 0, den = 0;
        for (int i = 0; i < xArr.length; i++) {
            num += (xArr[i] - meanX) * (yArr[i] - meanY);
            den += Math.pow(xArr[i] - meanX, 2);
        }
        double b = den == 0 ? 0 : num / den;
        double a = meanY - b * meanX;

        int x1 = left;
        int x2 = left + plotW;
        // Data y maps to pixels with y growing downward, so the bottom of the plot is minY. The
        // line is evaluated at the padded x limits so that it spans the full width.
        int y1 = top + plotH - (int) (((a + b * minX) - minY) / (maxY - minY) * plotH);
        int y2 = top + plotH - (int) (((a + b * maxX) - minY) / (maxY - minY) * plotH);
        g2.setColor(blue);
        g2.setStroke(new BasicStroke(3f));
        g2.drawLine(x1, y1, x2, y2);

        for (int i = 0; i < d.xs.size(); i++) {
            // Each point is mapped linearly into the plot box and drawn as a translucent disk with
            // a solid outline, so overlapping points stay visible.
            int px = left + (int) ((d.xs.get(i) - minX) / (maxX - minX) * plotW);
            int py = top + plotH - (int) ((d.ys.get(i) - minY) / (maxY - minY) * plotH);
            g2.setColor(new Color(59, 130, 246, 90));
            g2.fillOval(px - 6, py - 6, 12, 12);
            g2.setColor(new Color(29, 78, 216));
            g2.setStroke(new BasicStroke(2f));
            g2.drawOval(px - 6, py - 6, 12, 12);
        }

        // The summary card sits 24 pixels inside the plot's top-right corner and is at least 260 ×
        // 148 pixels.
        int cardW = Math.max(260, w / 5);
        int cardH = Math.max(148, h / 8);
        int cardX = left + plotW - cardW - 24;
        int cardY = top + 24;
        g2.setColor(new Color(255, 255, 255, 238));
        g2.fillRoundRect(cardX, cardY, cardW, cardH, 18, 18);
        g2.setColor(new Color(203, 213, 225));
        g2.drawRoundRect(cardX, cardY, cardW, cardH, 18, 18);
        g2.setColor(ink);
        g2.setFont(new Font("Segoe UI", Font.BOLD, Math.max(14, w / 120)));
        g2.drawString("Resumen estadístico", cardX + 16, cardY + 28);
        g2.setFont(new Font("Segoe UI", Font.PLAIN, Math.max(13, w / 135)));
        g2.drawString("Método: " + d.metodo, cardX + 16, cardY + 55);
        g2.drawString("Coeficiente: " + d.coef, cardX + 16, cardY + 78);
        g2.drawString("n = " + d.n + "    p = " + d.p, cardX + 16, cardY + 101);
        g2.drawString("Magnitud: " + d.magnitud, cardX + 16, cardY + 124);

        g2.setColor(ink);
        g2.setFont(new Font("Segoe UI", Font.BOLD, Math.max(14, w / 120)));
        g2.drawString("Variable 1: " + d.nombre1, left + plotW / 2 - 70, h - 52);
        // Rotating by −90° makes the text run upward. The x argument is negative because it
        // becomes the vertical position. Rotating back restores the transform for the note below.
        g2.rotate(-Math.PI / 2);
        g2.drawString("Variable 2: " + d.nombre2, -top - plotH / 2 - 70, 42);
        g2.rotate(Math.PI / 2);

        g2.setFont(new Font("Segoe UI", Font.ITALIC, Math.max(12, w / 145)));
        g2.setColor(muted);
        g2.drawString("Nota. Cada punto representa una observación; la línea azul representa la tendencia lineal estimada.", left, h - 16);
    }

    /**
     * Renders the chart off-screen at a fixed size, independent of the window, through the same
     * data path as painting. The RGB image has no alpha channel, and dibujarGraficoEn paints a
     * full background.
     */
    private BufferedImage crearImagenGrafico(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        dibujarGraficoEn(g2, w, h, obtenerDatosGrafico());
        g2.dispose();
        return image;
    }

    /**
     * Puts the rendered image on the system clipboard under the image flavor for pasting into
     * documents.
     */
    private void copiarGraficoPNG() {
        try {
            BufferedImage image = crearImagenGrafico(1748, 1240);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
            JOptionPane.showMessageDialog(this, "Gráfico copiado como PNG.");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "No se pudo copiar el gráfico: " + e.getMessage());
        }
    }

    /**
     * Writes to a fixed relative name in the working directory, replacing any earlier export, and
     * reports the absolute path.
     */
    private void exportarPNG() {
        try {
            BufferedImage image = crearImagenGrafico(1748, 1240);
            File file = new File("grafico_inudi_correlator.png");
            ImageIO.write(image, "png", file);
            JOptionPane.showMessageDialog(this, "Imagen PNG exportada:\n" + file.getAbsolutePath());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error al exportar PNG: " + e.getMessage());
        }
    }

    /**
     * Same tab-separated layout as copiarTabla, with the current frequency title as an extra first
     * line.
     */
    private void copiarTablaFrecuencias() {
        if (tblFrecuencias == null || tblFrecuencias.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No hay tabla de frecuencias para copiar. Primero pulse 'Tabla de frecuencias'.");
            return;
        }
        String titulo = lblTituloFrecuencias == null ? "Tabla de frecuencias" : lblTituloFrecuencias.getText();
        StringBuilder sb = new StringBuilder();
        sb.append(titulo).append("\n");
        for (int j = 0; j < tblFrecuencias.getColumnCount(); j++) {
            sb.append(tblFrecuencias.getColumnName(j));
            if (j < tblFrecuencias.getColumnCount() - 1) sb.append("\t");
        }
        sb.append("\n");
        for (int i = 0; i < tblFrecuencias.getRowCount(); i++) {
            for (int j = 0; j < tblFrecuencias.getColumnCount(); j++) {
                Object v = tblFrecuencias.getValueAt(i, j);
                sb.append(v == null ? "" : v.toString());
                if (j < tblFrecuencias.getColumnCount() - 1) sb.append("\t");
            }
            sb.append("\n");
        }
        copiarTexto(sb.toString(), "Tabla de frecuencias copiada. Puede pegarla en Excel o Word.");
    }

    private void copiarTablaResultados() {
        copiarTabla(tblResultados, "Tabla de resultados copiada. Puede pegarla en Excel o Word.");
    }

    /**
     * Copies a table as tab-separated text: one header line, then one line per row, with empty
     * cells as empty fields. Spreadsheets split such text back into cells when it is pasted.
     */
    private void copiarTabla(JTable tabla, String mensaje) {
        if (tabla == null || tabla.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No hay datos para copiar.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < tabla.getColumnCount(); j++) {
            sb.append(tabla.getColumnName(j));
            if (j < tabla.getColumnCount() - 1) sb.append("\t");
        }
        sb.append("\n");
        for (int i = 0; i < tabla.getRowCount(); i++) {
            for (int j = 0; j < tabla.getColumnCount(); j++) {
                Object v = tabla.getValueAt(i, j);
                sb.append(v == null ? "" : v.toString());
                if (j < tabla.getColumnCount() - 1) sb.append("\t");
            }
            sb.append("\n");
        }
        copiarTexto(sb.toString(), mensaje);
    }

    /**
     * Null text becomes empty before it is placed on the clipboard, and the message confirms the
     * copy.
     */
    private void copiarTexto(String texto, String mensaje) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto == null ? "" : texto), null);
        JOptionPane.showMessageDialog(this, mensaje);
    }

    /* ================= HTML ================= */

    private void generarHTML() {
        // Builds a standalone HTML report from the current contents of the descriptive, normality
        // and APA tables, shows it in the preview tab, then asks where to save it. Tables that
        // were never filled appear with headers only.
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"UTF-8\">\n");
        html.append("<title>Informe APA - Inudi Correlator</title>\n<style>\n");
        html.append("body{font-family:\"Times New Roman\",serif;margin:0;padding:40px;background:#f3f4f6;color:#111}");
        html.append(".documento{background:#fff;max-width:1200px;margin:auto;padding:48px;box-shadow:0 10px 30px rgba(0,0,0,.12)}\n");
        html.append("h1{font-size:20px;margin:0 0 4px 0;font-weight:bold}.subtitulo{font-style:italic;font-size:17px;margin-bottom:24px}");
        html.append("table{width:100%;border-collapse:collapse;font-size:14px;margin-bottom:26px}\n");
        html.append("thead{border-top:2px solid #111;border-bottom:1px solid #111}");
        html.append("tbody{border-bottom:2px solid #111}");
        html.append("th,td{padding:8px 10px;vertical-align:middle}th{font-weight:normal;text-align:center}td{text-align:center}td.var{text-align:left}");
        html.append("tr:nth-child(even){background:#fafafa}.nota{margin-top:12px;font-size:13px;line-height:1.5}");
        html.append(".interpretacion{margin-top:26px;padding:18px;background:#f8fafc;border-left:4px solid #374151;");
        html.append("font-family:Arial,sans-serif;font-size:13px;line-height:1.55}");
        html.append("@media print{body{background:#fff;padding:0}.documento{box-shadow:none;padding:0}}\n");
        html.append("</style></head><body><div class=\"documento\">\n");
        html.append("<h1>Informe estadístico - Inudi Correlator</h1>\n");
        html.append("<div class=\"subtitulo\">Resultados descriptivos, normalidad y correlación para tesis universitaria</div>\n");

        appendTablaHTML(html, "Tabla 1", "Estadísticos descriptivos", tblDescriptivos);
        appendTablaHTML(html, "Tabla 2", "Pruebas de normalidad", tblNormalidad);
        appendTablaHTML(html, "Tabla 3", "Correlaciones bivariadas entre las variables de estudio", tblResultados);

        html.append("<p class=\"nota\"><em>Nota.</em> r = Pearson; ρ = Spearman; τ = Kendall; rpb = punto-biserial; η = eta; n = tamaño de muestra válido. * p &lt; .05, ** p &lt; .01, *** p &lt; .001.</p>\n");
        html.append("<div class=\"interpretacion\"><strong>Guía de lectura.</strong> Pearson se recomienda para variables cuantitativas con normalidad aproximada y relación lineal; Spearman para datos ordinales, no normales o relaciones monótonas; Kendall para muestras pequeñas o con empates; punto-biserial para variable dicotómica y cuantitativa; eta para variable categórica y cuantitativa.</div>\n");
        html.append("</div></body></html>\n");

        // The preview is filled before the save dialog, so it stays available even when saving is
        // cancelled.
        txtHtml.setText(html.toString());
        tabs.setSelectedIndex(6);

        File destino = seleccionarDestinoHTML();
        if (destino == null) {
            JOptionPane.showMessageDialog(this, "El informe fue generado en la vista previa, pero no se guardó porque se canceló la selección de carpeta.");
            return;
        }

        // El documento declara UTF-8, así que se escribe en esa codificación
        try (FileWriter fw = new FileWriter(destino, StandardCharsets.UTF_8)) {
            fw.write(html.toString());
            fw.flush();
            // Recorded only after a successful write, so abrirHTMLGenerado opens the file just
            // saved.
            ultimoHTML = destino;
            int abrir = JOptionPane.showConfirmDialog(this,
                    "Informe HTML guardado correctamente en:\n" + destino.getAbsolutePath() + "\n\n¿Desea abrirlo ahora?",
                    "Informe guardado", JOptionPane.YES_NO_OPTION);
            if (abrir == JOptionPane.YES_OPTION) abrirHTMLGenerado();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "No se pudo guardar el HTML: " + e.getMessage());
        }
    }

    /**
     * Save dialog that starts in a suggested folder. It returns null on cancel or when the user
     * declines to overwrite, and appends ".html" to names that lack the extension.
     */
    private File seleccionarDestinoHTML() {
        JFileChooser chooser = new JFileChooser(obtenerCarpetaSugerida());
        chooser.setDialogTitle("Guardar informe HTML de Inudi Correlator");
        chooser.setSelectedFile(new File("Informe_Inudi_Correlator.html"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int result = chooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return null;

        File file = chooser.getSelectedFile();
        // The check is case-insensitive: "informe" becomes "informe.html", while "Informe.HTML" is
        // kept as is.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".html")) {
            file = new File(file.getParentFile(), file.getName() + ".html");
        }

        if (file.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(this,
                    "El archivo ya existe:\n" + file.getAbsolutePath() + "\n\n¿Desea reemplazarlo?",
                    "Confirmar reemplazo", JOptionPane.YES_NO_OPTION);
            if (overwrite != JOptionPane.YES_OPTION) return null;
        }

        return file;
    }

    /**
     * Returns the first existing folder among Downloads, Descargas, Documents and Documentos in
     * the home directory, else the home directory itself.
     */
    private File obtenerCarpetaSugerida() {
        File descargas = new File(System.getProperty("user.home"), "Downloads");
        if (descargas.exists() && descargas.isDirectory()) return descargas;

        File descargasEs = new File(System.getProperty("user.home"), "Descargas");
        if (descargasEs.exists() && descargasEs.isDirectory()) return descargasEs;

        File documentos = new File(System.getProperty("user.home"), "Documents");
        if (documentos.exists() && documentos.isDirectory()) return documentos;

        File documentosEs = new File(System.getProperty("user.home"), "Documentos");
        if (documentosEs.exists() && documentosEs.isDirectory()) return documentosEs;

        return new File(System.getProperty("user.home"));
    }

    /**
     * Writes a caption, a subtitle and a table for a JTable, escaping every header and cell. The
     * first two columns get the var class, matching the left alignment in the app.
     */
    private void appendTablaHTML(StringBuilder html, String titulo, String subtitulo, JTable tabla) {
        html.append("<h1>").append(escapeHTML(titulo)).append("</h1>");
        html.append("<div class='subtitulo'>").append(escapeHTML(subtitulo)).append("</div>");
        html.append("<table><thead><tr>");
        for (int j = 0; j < tabla.getColumnCount(); j++) {
            html.append("<th>").append(escapeHTML(tabla.getColumnName(j))).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        for (int i = 0; i < tabla.getRowCount(); i++) {
            html.append("<tr>");
            for (int j = 0; j < tabla.getColumnCount(); j++) {
                html.append(j < 2 ? "<td class='var'>" : "<td>").append(escapeHTML(tabla.getValueAt(i, j))).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table>");
    }

    private String escapeHTML(Object value) {
        if (value == null) return "";
        // The ampersand is replaced first so that the entities added after it are not escaped a
        // second time.
        return value.toString()
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Opens the last saved report in the system browser. If that file no longer exists, it first
     * runs generarHTML, which asks for a destination again.
     */
    private void abrirHTMLGenerado() {
        try {
            if (!ultimoHTML.exists()) generarHTML();
            Desktop.getDesktop().browse(ultimoHTML.toURI());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "No se pudo abrir el HTML: " + e.getMessage());
        }
    }

    /**
     * One computed correlation: names, method, coefficient, n, p and the derived labels. The row
     * builders and the interpretation text read it.
     */
    static class Resultado {
        String v1, v2, metodo, sig, direccion, magnitud, decision;
        double coef, p;
        int n;
        Resultado(String v1, String v2, String metodo, double coef, int n, double p, String sig, String direccion, String magnitud, String decision) {
            this.v1 = v1; this.v2 = v2; this.metodo = metodo; this.coef = coef; this.n = n; this.p = p; this.sig = sig; this.direccion = direccion; this.magnitud = magnitud; this.decision = decision;
        }
    }

    /**
     * Raw statistics and p values from normalidad. evaluarNormalidad formats them, and
     * sugerirMetodo reads pJB.
     */
    static class Normalidad {
        double sw, pSW, ks, pKS, jb, pJB;
        Normalidad(double sw, double pSW, double ks, double pKS, double jb, double pJB) {
            this.sw = sw; this.pSW = pSW; this.ks = ks; this.pKS = pKS; this.jb = jb; this.pJB = pJB;
        }
    }

    /**
     * Two arrays of equal length in which index i comes from the same data row.
     */
    static class DataPair {
        double[] x, y;
        DataPair(double[] x, double[] y) { this.x = x; this.y = y; }
    }

    /**
     * Preformatted chart strings plus the paired values, built fresh by obtenerDatosGrafico on
     * each use.
     */
    static class PlotData {
        String nombre1, nombre2, metodo, coef, n, p, magnitud, direccion, nota, tituloFigura;
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
    }

    /**
     * Minimal Transferable that carries one AWT image under the image flavor only;
     * copiarGraficoPNG uses it.
     */
    static class ImageSelection implements Transferable {
        private final Image image;
        ImageSelection(Image image) { this.image = image; }
        @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
        @Override public Object getTransferData(DataFlavor flavor) { return image; }
    }

    /**
     * Installs the data header's two-line renderer, a right-click menu for assigning variable
     * types and double-click column fitting, then schedules a width fit after the first layout.
     */
    private void configurarTiposVariablesEnEncabezado() {
        if (tblDatos == null) return;
        JTableHeader header = tblDatos.getTableHeader();
        header.setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The text passed in is replaced by the name and resolved type for the model
                // column, so the header follows nombresColumnas and tiposVariables on every
                // repaint.
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                int modelCol = table.convertColumnIndexToModel(column);
                String nombre = nombresColumnas[modelCol];
                String tipo = tipoVariableResuelto(modelCol);
                lbl.setHorizontalAlignment(SwingConstants.CENTER);
                lbl.setFont(new Font("Segoe UI", Font.BOLD, 12));
                lbl.setBackground(new Color(230, 235, 242));
                lbl.setToolTipText("Clic derecho: cambiar tipo de variable. Tipo actual: " + tipo);
                // Both parts are escaped because the label renders HTML and the names come from
                // pasted data.
                lbl.setText("<html><center>" + escapeHTML(nombre) + "<br><span style='font-size:9px;color:#475569;'>" + escapeHTML(tipo) + "</span></center></html>");
                return lbl;
            }
        });
        // A 42-pixel header fits the name line plus the smaller type line.
        header.setPreferredSize(new Dimension(header.getPreferredSize().width, 42));

        JPopupMenu menuTipo = new JPopupMenu();
        String[] tipos = {"Automático", "Numérico continuo", "Numérico discreto", "Ordinal", "Nominal", "Dicotómico"};
        // One-element array so the menu listeners, created once, can read the column stored by the
        // mouse listener.
        final int[] columnaSeleccionada = {-1};

        for (String t : tipos) {
            JMenuItem item = new JMenuItem(t);
            item.addActionListener(e -> {
                int col = columnaSeleccionada[0];
                if (col < 0) return;
                // Choosing Automático removes the manual entry, so tipoVariableResuelto infers the
                // type from the data again.
                if ("Automático".equals(t)) tiposVariables.remove(col);
                else tiposVariables.put(col, t);
                refrescarEncabezadosDatos();
                // The combos are rebuilt so every analysis sees the new type, which resets their
                // selections.
                detectarColumnas();
                JOptionPane.showMessageDialog(this, "Tipo asignado: " + t + "\nVariable: " + nombresColumnas[col]);
            });
            menuTipo.add(item);
        }

        header.addMouseListener(new MouseAdapter() {
            private void mostrar(MouseEvent e) {
                // Checked on both press and release because platforms signal the popup trigger on
                // different events; a right button alone also opens the menu.
                if (!e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) return;
                int viewCol = header.columnAtPoint(e.getPoint());
                if (viewCol < 0) return;
                // Stored as a model index so the type stays with the column even if columns are
                // reordered in the view.
                columnaSeleccionada[0] = tblDatos.convertColumnIndexToModel(viewCol);
                menuTipo.show(header, e.getX(), e.getY());
            }

            @Override public void mousePressed(MouseEvent e) { mostrar(e); }
            @Override public void mouseReleased(MouseEvent e) { mostrar(e); }

            @Override public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2) return;
                // A double-click within 5 pixels of a column's right edge fits that column;
                // otherwise the column under the pointer is fitted.
                int viewCol = columnaCercaDelSeparador(header, e.getPoint());
                if (viewCol < 0) viewCol = header.columnAtPoint(e.getPoint());
                if (viewCol >= 0) ajustarAnchoColumnaDatos(viewCol);
            }
        });

        // Deferred to the event queue so it runs after the frame has been laid out and the header
        // renderer is in place.
        SwingUtilities.invokeLater(this::ajustarAnchoColumnasDatos);
    }

    private void ajustarAnchoColumnasDatos() {
        if (tblDatos == null) return;
        // Auto-resize is forced off so the fitted widths are kept rather than redistributed.
        tblDatos.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int viewCol = 0; viewCol < tblDatos.getColumnCount(); viewCol++) {
            ajustarAnchoColumnaDatos(viewCol);
        }
    }

    /**
     * Fits one column to between 75 and 360 pixels, measuring its header and up to 250 non-blank
     * cells and adding a 24-pixel margin to each measured width.
     */
    private void ajustarAnchoColumnaDatos(int viewCol) {
        if (tblDatos == null || viewCol < 0 || viewCol >= tblDatos.getColumnCount()) return;
        int modelCol = tblDatos.convertColumnIndexToModel(viewCol);
        int margen = 24;
        int min = 75;
        int max = 360;
        int ancho = min;

        TableCellRenderer headerRenderer = tblDatos.getTableHeader().getDefaultRenderer();
        // Row -1 asks the renderer for a header cell, so the width of the two-line header is
        // measured.
        Component headerComp = headerRenderer.getTableCellRendererComponent(tblDatos, tblDatos.getColumnName(viewCol), false, false, -1, viewCol);
        ancho = Math.max(ancho, headerComp.getPreferredSize().width + margen);

        int filasConDato = 0;
        int limiteFilas = Math.min(tblDatos.getRowCount(), MAX_FILAS);
        for (int row = 0; row < limiteFilas; row++) {
            Object value = tblDatos.getValueAt(row, viewCol);
            if (value == null || value.toString().trim().isEmpty()) continue;
            filasConDato++;
            TableCellRenderer renderer = tblDatos.getCellRenderer(row, viewCol);
            Component comp = renderer.getTableCellRendererComponent(tblDatos, value, false, false, row, viewCol);
            ancho = Math.max(ancho, comp.getPreferredSize().width + margen);
            // Stopping after 250 filled cells bounds the cost on long columns.
            if (filasConDato >= 250) break;
        }

        // An empty column at or beyond the count of non-empty columns gets 105 pixels, so unused
        // trailing columns look uniform. For example, with 5 filled columns, empty column index 7
        // gets 105.
        if (filasConDato == 0 && modelCol >= contarColumnasConDatos()) {
            ancho = 105;
        }

        ancho = Math.max(min, Math.min(max, ancho));
        tblDatos.getColumnModel().getColumn(viewCol).setPreferredWidth(ancho);
        // setWidth applies the change at once, and setPreferredWidth keeps it across later
        // layouts.
        tblDatos.getColumnModel().getColumn(viewCol).setWidth(ancho);
    }

    /**
     * Returns the view column whose right edge lies within 5 pixels of the point, or -1. Example:
     * widths 100 and 120 put the edges at 100 and 220, so x = 218 selects column 1.
     */
    private int columnaCercaDelSeparador(JTableHeader header, Point p) {
        int tolerancia = 5;
        int x = 0;
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
            x += header.getColumnModel().getColumn(i).getWidth();
            if (Math.abs(p.x - x) <= tolerancia) return i;
        }
        return -1;
    }

    private void refrescarEncabezadosDatos() {
        if (tblDatos != null && tblDatos.getTableHeader() != null) {
            tblDatos.getTableHeader().repaint();
        }
    }

    /**
     * Lists each non-empty column with its resolved type and marks the manual ones.
     */
    private void mostrarResumenTiposVariables() {
        StringBuilder sb = new StringBuilder("Tipos de variables\n\n");
        for (int j = 0; j < tblDatos.getColumnCount(); j++) {
            if (!columnaTieneDatos(j)) continue;
            sb.append(nombresColumnas[j]).append(": ").append(tipoVariableResuelto(j));
            String manual = tipoVariable(j);
            if (!"Automático".equals(manual)) sb.append(" (manual)");
            sb.append("\n");
        }
        JOptionPane.showMessageDialog(this, sb.toString());
    }

    private String tipoVariable(int col) {
        return tiposVariables.getOrDefault(col, "Automático");
    }

    /**
     * A manual type wins. Otherwise an empty column stays "Automático", exactly two distinct
     * values give Dicotómico, mostly parseable numbers give Numérico continuo, and anything else
     * gives Nominal. Ordinal and Numérico discreto are only reachable manually. Example: 1, 2, 1,
     * 2 gives Dicotómico, and 3, 5, 7 gives Numérico continuo.
     */
    private String tipoVariableResuelto(int col) {
        String manual = tipoVariable(col);
        if (!"Automático".equals(manual)) return manual;
        List<String> vals = valoresTexto(col);
        if (vals.isEmpty()) return "Automático";
        Set<String> unicos = new LinkedHashSet<>(vals);
        if (unicos.size() == 2) return "Dicotómico";
        if (columnaNumericaBasica(col)) return "Numérico continuo";
        return "Nominal";
    }

    /**
     * Ordinal counts as quantitative here, which steers sugerirMetodo away from eta for ordinal
     * pairs.
     */
    private boolean esCuantitativaParaCorrelacion(int col) {
        String tipo = tipoVariableResuelto(col);
        return tipo.startsWith("Numérico") || tipo.equals("Ordinal");
    }

    /**
     * A numeric type, manual or inferred, is not enough: most cells must also parse, so a manual
     * numeric label on text data is excluded.
     */
    private boolean permiteNormalidad(int col) {
        String tipo = tipoVariableResuelto(col);
        return tipo.startsWith("Numérico") && columnaNumericaBasica(col);
    }

    /**
     * Reason text for the "No aplica" rows; the checks look at the resolved type first, then the
     * data.
     */
    private String motivoNoNormalidad(int col) {
        String tipo = tipoVariableResuelto(col);
        if (tipo.equals("Ordinal")) return "No se evalúa normalidad: variable ordinal; sus valores indican orden/rango, no medición continua";
        if (tipo.equals("Nominal")) return "No se evalúa normalidad: variable nominal/categórica";
        if (tipo.equals("Dicotómico")) return "No se evalúa normalidad: variable dicotómica; solo tiene dos categorías";
        if (!columnaNumericaBasica(col)) return "No se evalúa normalidad: no tiene suficientes datos numéricos válidos";
        return "No se evalúa normalidad para este tipo de variable";
    }

    /**
     * Fits each column of a result table to between 80 and 520 pixels from its header and first
     * 200 rows, with an 18-pixel margin. prepareRenderer measures each cell as it will actually be
     * drawn.
     */
    private void ajustarAnchosTabla(JTable tabla) {
        if (tabla == null) return;
        for (int col = 0; col < tabla.getColumnCount(); col++) {
            int ancho = 80;
            TableCellRenderer headerRenderer = tabla.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(tabla, tabla.getColumnName(col), false, false, 0, col);
            ancho = Math.max(ancho, headerComp.getPreferredSize().width + 18);
            int filas = Math.min(tabla.getRowCount(), 200);
            for (int row = 0; row < filas; row++) {
                TableCellRenderer renderer = tabla.getCellRenderer(row, col);
                Component comp = tabla.prepareRenderer(renderer, row, col);
                ancho = Math.max(ancho, comp.getPreferredSize().width + 18);
            }
            ancho = Math.min(ancho, 520);
            tabla.getColumnModel().getColumn(col).setPreferredWidth(ancho);
        }
    }

    /**
     * Default names "Variable 1" to "Variable n", used at start-up and on each reset.
     */
    private static String[] generarColumnas(int n) {
        String[] cols = new String[n];
        for (int i = 0; i < n; i++) cols[i] = "Variable " + (i + 1);
        return cols;
    }

    public static void main(String[] args) {
        // The frame is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
