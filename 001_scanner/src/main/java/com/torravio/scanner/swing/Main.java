/*
 * Runs a Swing window that configures a scanner HTTP server, picks a TWAIN or SANE backend, starts
 * and stops it, and hands scanned images to the PDF merger. The constructor builds the components
 * and restores the form from user Preferences. Turning the server on first writes the form back to
 * Preferences, because start reads its settings only from there. The new server is stored in the
 * static server field, which the device table, the refresh button and the page source provider all
 * read. Closing the window saves the form again and, once a server exists, the servlet's own
 * settings.
 */
package com.torravio.scanner.swing;

import com.torravio.pdfmerger.ImagePageSource;
import com.torravio.pdfmerger.PDFMerger;
import com.torravio.pdfmerger.PageSource;
import com.torravio.pdfmerger.PageSourceProvider;
import com.torravio.scanner.http.SaneScannerServlet;
import com.torravio.scanner.http.ScannerHttpServer;
import com.torravio.scanner.http.ScannerServlet;
import com.torravio.scanner.http.TwainScannerServlet;
import com.torravio.util.SwingUtils;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends JFrame {
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	private static final long serialVersionUID = 1L;
	/**
	 * One Preferences node is shared by the form and by start, so a value only reaches the server
	 * after it has been written here.
	 */
	private static Preferences preferences = Preferences.userNodeForPackage(Main.class);
	/**
	 * Stays null until the first start and is only replaced, never cleared, so after a stop it
	 * still refers to the stopped server.
	 */
	private static ScannerHttpServer server = null;
	
	
    /**
     * initComponents must run first, because every widget field is null until it does. The stored
     * useTwain flag defaults to false, so a first run shows the SANE panel and selects "Usar
     * Sane".
     */
    public Main() {
        initComponents();
        SwingUtils.setupOutput(console, Color.WHITE, Color.RED);
        twainPanel.setVisible(preferences.getBoolean("useTwain", false));
        sanePanel.setVisible(!preferences.getBoolean("useTwain", false));
        useTwain.setSelected(preferences.getBoolean("useTwain", false));
        useSane.setSelected(!preferences.getBoolean("useTwain", false));
        gui.setSelected(preferences.getBoolean("gui", true));
        saneServerAddress.setText(preferences.get("saneServerAddress", "localhost"));
        // Defaults are SANE port 6566 and HTTP port 8080. The spinners hold Integer values, which
        // formWindowClosing relies on when it casts them.
        saneServerPort.setValue(preferences.getInt("saneServerPort", 6566));
        httpPort.setValue(preferences.getInt("httpPort", 8080));

        // Without tray support no icon is added. Clicking the icon flips the window's visibility,
        // which is the only way to show a frame hidden by --nogui.
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(Main.class.getClassLoader().getResource("icon.png"));
            TrayIcon trayIcon = new TrayIcon(image, getTitle());
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    setVisible(!isVisible());
                    requestFocus();
                }
            });
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                // A failed tray add is only reported on stderr, and the window keeps working
                // without the icon.
                System.err.println("TrayIcon could not be added.");
            }
        }        
    }

    /**
     * Every widget is created before any listener or layout refers to it. The frame is sized by
     * pack at the end.
     */
    private void initComponents() {
		scannerType = new ButtonGroup();
		split = new JSplitPane();
		topPanel = new JPanel();
		switchPanel = new JPanel();
		useTwain = new JRadioButton();
		useSane = new JRadioButton();
		httpPanel = new JPanel();
		enable = new JToggleButton();
		httpPortLabel = new JLabel();
		httpPort = new JSpinner();
		devicesLabel = new JLabel();
		devicesScrollPane = new JScrollPane();
		devices = new JTable();
		refresh = new JButton();
		openPDFMerger = new JButton();
		sanePanel = new JPanel();
		saneServerLabel = new JLabel();
		saneServerAddress = new JTextField();
		saneServerSeparator = new JLabel();
		saneServerPort = new JSpinner();
		twainPanel = new JPanel();
		gui = new JCheckBox();
		consoleScrollPane = new JScrollPane();
		console = new JTextPane();

		// Closing only disposes the frame here. The listener added next saves settings, and main
		// adds a second listener that ends the JVM.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Servidor de Escaner de TorraVio");
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// The vertical split puts the settings above and the console below, with the divider 400
		// pixels from the top.
		split.setDividerLocation(400);
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);

		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		switchPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), "Tipo de escaner",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));

		// Both radio buttons share one ButtonGroup, so selecting one clears the other.
		scannerType.add(useTwain);
		useTwain.setText("Usar Twain");
		useTwain.setToolTipText("Para Windows");
		useTwain.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				useTwainActionPerformed(evt);
			}
		});

		scannerType.add(useSane);
		useSane.setText("Usar Sane");
		useSane.setToolTipText("Para otros sistemas operativos y escaneres en red");
		useSane.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				useSaneActionPerformed(evt);
			}
		});

		GroupLayout switchPanelLayout = new GroupLayout(switchPanel);
		switchPanel.setLayout(switchPanelLayout);
		switchPanelLayout.setHorizontalGroup(
			switchPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(switchPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(switchPanelLayout.createParallelGroup(GroupLayout.LEADING)
					.add(useTwain)
					.add(useSane))
				.addContainerGap(481, Short.MAX_VALUE))
		);
		switchPanelLayout.setVerticalGroup(
			switchPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(switchPanelLayout.createSequentialGroup()
				.add(useTwain)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(useSane)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		httpPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), "Servidor HTTP",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));

		enable.setText("Hablitar servidor");
		enable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				enableActionPerformed(evt);
			}
		});

		httpPortLabel.setText("Puerto");

		// The "#" pattern shows a port without grouping separators, for example 8080 rather than
		// 8,080.
		httpPort.setEditor(new JSpinner.NumberEditor(httpPort, "#"));

		devicesLabel.setText("Dispositivos");

		// The model shows rows at once, but device names and the column 1 editor only appear after
		// updateDevices binds a started server.
		devices.setModel(new ScannerTableModel());
		devicesScrollPane.setViewportView(devices);

		refresh.setText("Refrescar");
		// Refresh and Open PDF Merger stay disabled until the server has been started, since both
		// read the server field.
		refresh.setEnabled(false);
		refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				refreshActionPerformed(evt);
			}
		});

		openPDFMerger.setText("Abrir PDF Merger");
		openPDFMerger.setEnabled(false);
		openPDFMerger.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				openPDFMergerActionPerformed(evt);
			}
		});

		GroupLayout httpPanelLayout = new GroupLayout(httpPanel);
		httpPanel.setLayout(httpPanelLayout);
		httpPanelLayout.setHorizontalGroup(
			httpPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(httpPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(httpPanelLayout.createParallelGroup(GroupLayout.LEADING)
					.add(devicesLabel)
					.add(httpPortLabel))
				.add(18, 18, 18)
				.add(httpPanelLayout.createParallelGroup(GroupLayout.LEADING)
					.add(httpPanelLayout.createSequentialGroup()
						.add(httpPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(enable)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(refresh)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(openPDFMerger)
						.addContainerGap(100, Short.MAX_VALUE))
					.add(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE))
				)
		);
		httpPanelLayout.setVerticalGroup(
			httpPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(httpPanelLayout.createSequentialGroup()
				.add(httpPanelLayout.createParallelGroup(GroupLayout.BASELINE)
					.add(httpPortLabel)
					.add(enable)
					.add(httpPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.add(refresh)
					.add(openPDFMerger))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(httpPanelLayout.createParallelGroup(GroupLayout.LEADING)
					.add(httpPanelLayout.createSequentialGroup()
						.add(devicesLabel)
						.addContainerGap(110, Short.MAX_VALUE)
						)
						.add(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE))
					)
		);

		sanePanel.setBorder(
			BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), "Sane",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12))
		);

		saneServerLabel.setText("Servidor SANE");

		saneServerAddress.setText("localhost");

		saneServerSeparator.setText(":");

		saneServerPort.setEditor(new JSpinner.NumberEditor(saneServerPort, "#"));

		GroupLayout sanePanelLayout = new GroupLayout(sanePanel);
		sanePanel.setLayout(sanePanelLayout);
		sanePanelLayout.setHorizontalGroup(
			sanePanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(sanePanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(saneServerLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(saneServerAddress, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(saneServerSeparator)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(saneServerPort, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
				.add(186, 186, 186))
		);
		sanePanelLayout.setVerticalGroup(
			sanePanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(sanePanelLayout.createParallelGroup(GroupLayout.BASELINE)
				.add(saneServerAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(saneServerSeparator)
				.add(saneServerPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(saneServerLabel))
		);

		twainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), "Twain",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));

		gui.setText("Mostrar GUI para captura");

		GroupLayout twainPanelLayout = new GroupLayout(twainPanel);
		twainPanel.setLayout(twainPanelLayout);
		twainPanelLayout.setHorizontalGroup(
			twainPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(twainPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(gui)
				.addContainerGap(399, Short.MAX_VALUE))
		);
		twainPanelLayout.setVerticalGroup(
			twainPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(gui)
		);

		GroupLayout topPanelLayout = new GroupLayout(topPanel);
		topPanel.setLayout(topPanelLayout);
		topPanelLayout.setHorizontalGroup(
			topPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(switchPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.add(twainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.add(sanePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.add(httpPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		topPanelLayout.setVerticalGroup(
			topPanelLayout.createParallelGroup(GroupLayout.LEADING)
			.add(topPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(switchPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(twainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(sanePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(httpPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		split.setTopComponent(topPanel);

		console.setBackground(Color.black);
		consoleScrollPane.setViewportView(console);

		// On a vertical split the "right" component is the bottom one, so the console sits under
		// the settings.
		split.setRightComponent(consoleScrollPane);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(split, GroupLayout.DEFAULT_SIZE, 591, Short.MAX_VALUE)
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.TRAILING, layout.createSequentialGroup()
				.add(split, GroupLayout.DEFAULT_SIZE, 636, Short.MAX_VALUE)
				.addContainerGap())
		);

		pack();
	}

    /**
     * Also called directly with a null event from enableActionPerformed, so the event is never
     * used. It copies the widgets into Preferences. The casts assume the spinners still hold
     * Integer values.
     */
    private void formWindowClosing(WindowEvent evt) {
        preferences.putBoolean("useTwain", useTwain.isSelected());
        preferences.putBoolean("gui", gui.isSelected());
        preferences.put("saneServerAddress", saneServerAddress.getText());
        preferences.putInt("saneServerPort", (Integer) saneServerPort.getValue());
        preferences.putInt("httpPort", (Integer) httpPort.getValue());
        // The servlet's own settings are saved only once a server has been created.
        if (server != null)
            server.getServlet().savePreferences(preferences);
    }

    /**
     * The order of steps on switch-on matters. The form is saved first so that start picks up
     * unsaved edits. The server is then built. The table is bound to it, the servlet's saved
     * settings are loaded, and only then are the buttons that use the server enabled.
     */
    private void enableActionPerformed(ActionEvent evt) {
        if (enable.isSelected()) {
            System.out.println("Iniciando servidor");
            formWindowClosing(null);
            start(gui.isSelected(), new ScannerPageSourceProvider()); 
            ((ScannerTableModel)devices.getModel()).updateDevices(server, devices);
            server.getServlet().loadPreferences(preferences);
            refresh.setEnabled(true);
            openPDFMerger.setEnabled(true);
        } else {
            // Stopping leaves the server field set. The next switch-on builds a fresh server from
            // Preferences.
            server.stop();
            refresh.setEnabled(false);
            openPDFMerger.setEnabled(false);
            System.out.println("Servidor parado");
        }
    }

    private void refreshActionPerformed(ActionEvent evt) {
        // Only tells the servlet to refresh. The table's device combo is built in updateDevices
        // and is not rebuilt here.
        server.getServlet().refreshDevices();
    }

    /**
     * Only changes which settings panel is visible. The choice reaches Preferences on close or on
     * the next switch-on.
     */
    private void useTwainActionPerformed(ActionEvent evt) {
        twainPanel.setVisible(true);
        sanePanel.setVisible(false);
    }

    private void useSaneActionPerformed(ActionEvent evt) {
        twainPanel.setVisible(false);
        sanePanel.setVisible(true);
    }

    private void openPDFMergerActionPerformed(ActionEvent evt) {
        PDFMerger.open(new ScannerPageSourceProvider());
    }

    /**
     * Each call asks the current servlet for its images and wraps every image in a
     * ScannerPageSource. Any exception, including the one raised when no server has been started,
     * is logged and yields an empty list.
     */
    private class ScannerPageSourceProvider implements PageSourceProvider {
        public List<? extends PageSource> getPageSources() {
            // One Date is taken per call, so all pages fetched together carry the same timestamp
            // in their labels.
            final Date now = new Date();
            try {
                return new LinkedList<PageSource>(CollectionUtils.collect(server.getServlet().getImages(), new Transformer() {
                    public Object transform(Object input) {
                        return new ScannerPageSource(now, (BufferedImage)input);
                    }
                }));
            } catch (Exception e) {
                log.error("", e);
                return Collections.emptyList();
            }
        }
        
        public String toString() {
        	return "Escanear";
        }
    }

    /**
     * Holds one scanned image together with the time of the fetch it came from. Its label uses the
     * default locale's date-time format.
     */
    private class ScannerPageSource extends ImagePageSource {
        private final Date now;
        private BufferedImage image;

        public ScannerPageSource(Date now, BufferedImage image) {
            this.now = now;
            this.image = image;
        }

        public BufferedImage getImage() {
            return image;
        }

        public String toString() {
            return "Página escaneada " + SimpleDateFormat.getDateTimeInstance().format(now);
        }
    }

    /**
     * The backend comes from Preferences, not from the widgets. The gui flag is passed only to the
     * TWAIN servlet. SANE gets the stored address and port, with defaults localhost and 6566. The
     * HTTP server listens on the stored port, default 8080, and replaces whatever the static field
     * held before.
     */
    public void start(boolean gui, PageSourceProvider provider) {
        ScannerServlet ss = null;

        if (preferences.getBoolean("useTwain", false))
            ss = new TwainScannerServlet(gui, provider);
        else
            ss = new SaneScannerServlet(
                    preferences.get("saneServerAddress", "localhost"),
                    preferences.getInt("saneServerPort", 6566),
                    provider);

        server = new ScannerHttpServer(preferences.getInt("httpPort", 8080), ss);
        server.start();
    }

    public static void main(String[] args) throws Exception {
		// The look and feel is set before any component is created. The frame itself is built on
		// the event dispatch thread.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Main frame = new Main();
                // Adds a second close listener that exits the JVM. The one from initComponents
                // still saves the settings.
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                frame.setVisible(true);
                // Only the first argument is checked. For help the usage line is printed after the
                // window is already shown. Any other unknown argument is ignored.
                if (args.length > 0) {
                    if (args[0].matches("--help|-h|-\\?")) {
                    	System.out.println("Usage: java -jar scanner-server.jar [--nogui]");
                    	return;
                    } else if (args[0].equals("--nogui")) {
                    	frame.setVisible(false);
                    	// doClick selects the toggle and fires its listener, so
                    	// enableActionPerformed sees it selected and starts the server with the
                    	// saved settings while the window stays hidden.
                    	frame.enable.doClick();
                    }
                }
            }
        });

    }

    /**
     * These widget fields are assigned only in initComponents, so they are null until the
     * constructor has called it.
     */
    private JPanel topPanel;
    private JPanel switchPanel;
    private JRadioButton useSane;
    private JRadioButton useTwain;
    private JSplitPane split;
    private JScrollPane consoleScrollPane;
    private JTextPane console;
    private JPanel twainPanel;
    private JPanel sanePanel;
    private JCheckBox gui;
    private JTextField saneServerAddress;
    private JLabel saneServerSeparator;
    private JSpinner saneServerPort;
    private JLabel saneServerLabel;
    private JPanel httpPanel;
    private JToggleButton enable;
    private ButtonGroup scannerType;
    private JButton openPDFMerger;
    private JSpinner httpPort;
    private JLabel httpPortLabel;
    private JLabel devicesLabel;
    private JButton refresh;
    private JScrollPane devicesScrollPane;
    private JTable devices;
}
