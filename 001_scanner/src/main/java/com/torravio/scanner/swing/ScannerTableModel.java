/*
 * Supplies the device table with one row per ScannerType. Column 0 shows the type and column 1 the
 * device name that the bound server's servlet reports for it. Until updateDevices binds a server,
 * every name reads as null and edits are dropped.
 */
package com.torravio.scanner.swing;

import com.torravio.scanner.ScannerType;
import com.torravio.scanner.http.ScannerHttpServer;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ScannerTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private ScannerHttpServer server = null;
	
    /**
     * Must be called with a started server. It stores that server and builds an editable combo, so
     * a name not in the servlet's list can still be typed. It installs the combo as the column 1
     * editor and fires a data change so every name is read again.
     */
    public void updateDevices(ScannerHttpServer server, JTable devicesTable) {
    	this.server = server;
        List<String> devices = server.getServlet().getDevices();
        JComboBox comboBox = new JComboBox(devices.toArray(new String[0]));
        comboBox.setEditable(true);
        devicesTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(comboBox));
        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int column) {
    	switch (column) {
    	case 0: return "Tipo";
    	case 1: return "Nombre";
    	default: return super.getColumnName(column);
    	}
    }

	public int getRowCount() {
		return ScannerType.values().length;
	}

	public int getColumnCount() {
		return 2;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows follow the enum's declared order, so row 0 is the first ScannerType constant.
		ScannerType scannerType = ScannerType.values()[rowIndex];
		switch (columnIndex) {
		case 0: return scannerType;
		case 1: return server == null ? null : server.getServlet().getDeviceName(scannerType);
		default:
			// Only columns 0 and 1 exist. Any other index throws.
			throw new RuntimeException("Columna inválida " + columnIndex);
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Edits made before the server is started have nowhere to go
		if (columnIndex == 1 && server != null) {
			ScannerType scannerType = ScannerType.values()[rowIndex];
			server.getServlet().setScannerType(scannerType, (String)aValue);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;
	}
}
