/*
 * Builds the main window and wires it to the printing and weight-scale services. On construction
 * it registers two static callbacks with NamaPDFPrintUtil, fills the printer list with the default
 * printer first, and picks a serial port from the saved setting or else the first available one.
 * It then lays out the controls above a print log. Printing code later calls updateProgress and
 * updateLog, which reach the single shared instance and post their changes to the JavaFX thread.
 * Clicking a log entry opens the matching edit page of the source web app in the system browser.
 */
package com.alrito.printingserver;

import com.alrito.common.constants.PlaceTokens;
import com.alrito.common.constants.ViewMode;
import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingcommon.utils.NamaPDFPrintUtil;
import com.alrito.printingserver.utils.SerialPortConfig;
import com.alrito.printingserver.utils.WeightScaleConnector;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.print.PrintService;

public class HomeScreen extends BorderPane {

	/**
	 * Set once by instance(...) and read by the static callbacks, which do nothing while it is
	 * null.
	 */
	private static HomeScreen instance;
	private final ComboBox<String> printers;
	private final ComboBox<String> serialPorts;
	private final Button hideInTray;
	private final TextField selectedPrinter;
	private final TextField selectedSerialPort;
	private final TextArea progressMessageArea;
	private final ListView<PrintLogEntry> logListView;

	/**
	 * Creates the screen on the first call only; later calls return it and ignore their argument.
	 */
	public static HomeScreen instance(PrinterServerEntryPoint entryPoint) {
		if (instance == null)
			instance = new HomeScreen(entryPoint);
		return instance;
	}

	private HomeScreen(PrinterServerEntryPoint entryPoint) {
		// The listeners are static methods that look up the instance, and it is assigned only
		// after this constructor returns, so callbacks fired meanwhile are dropped.
		NamaPDFPrintUtil.printProgressListener = HomeScreen::updateProgress;
		NamaPDFPrintUtil.printLogListener = HomeScreen::updateLog;

		GridPane grid = new GridPane();
		grid.setHgap(20);
		grid.setVgap(20);

		VBox vBox = new VBox(40);
		this.printers = new ComboBox<>();
		this.serialPorts = new ComboBox<>();
		this.selectedPrinter = new TextField();
		this.selectedSerialPort = new TextField();
		this.progressMessageArea = new TextArea();
		this.logListView = new ListView<>();
		this.hideInTray = new Button("Hide In Tray");

		hideInTray.setOnAction(e -> entryPoint.hideApp());

		Label printersLabel = new Label("Please Select Printer");
		Label serialPortsLabel = new Label("Please Select Serial Port (Weight Scale APP)");
		Label selectedPrinterLabel = new Label("Selected Printer");
		Label selectedSerialPortLabel = new Label("Selected Serial Port (Weight Scale APP)");
		Label progressMessageLabel = new Label("Progress Message");

		// The default printer goes first and is filtered out of the rest to avoid a duplicate:
		// default A with available B, A, C gives A, B, C.
		PrintService printer = NamaPDFPrintUtil.instance().defaultPrinter();
		List<String> list = new ArrayList<>();
		if (printer != null)
			list.add(printer.getName());
		list.addAll(NamaPDFPrintUtil.instance().availablePrinters().stream().map(PrintService::getName)
				.filter(name -> printer == null || ObjectChecker.areNotEqual(printer.getName(), name))
				.collect(Collectors.toList()));

		printers.getItems().addAll(list);

		printers.setValue(CollectionsUtility.getFirst(list));

		selectedPrinter.setText(printers.getValue());
		// Each choice is passed to the print utility and echoed in the text field below.
		printers.setOnAction(e -> {
			NamaPDFPrintUtil.instance().updateSelectedPrinter(printers.getSelectionModel().getSelectedItem());
			selectedPrinter.setText(printers.getSelectionModel().getSelectedItem());
		});

		String[] availablePorts = WeightScaleConnector.getAvailablePorts();
		serialPorts.getItems().addAll(availablePorts);
		String savedPort = SerialPortConfig.loadSelectedPort();
		// A saved port is used only if it is still present. Otherwise the first available port is
		// used: saved and opened. With no ports, nothing is selected and the text stays empty.
		if (serialPorts.getItems().contains(savedPort)) {
			serialPorts.setValue(savedPort);
		} else if (availablePorts.length > 0) {
			serialPorts.setValue(availablePorts[0]);
			SerialPortConfig.saveSelectedPort(availablePorts[0]);
			WeightScaleConnector.open(availablePorts[0]);
		}
		selectedSerialPort.setText(serialPorts.getValue());
		// The handler is attached after the initial value is set, so the startup choice does not
		// close and reopen the port; changing ports closes the current connection before opening
		// the new one.
		serialPorts.setOnAction(e -> {
			String selectedPort = serialPorts.getSelectionModel().getSelectedItem();
			SerialPortConfig.saveSelectedPort(selectedPort);
			selectedSerialPort.setText(selectedPort);
			WeightScaleConnector.close();
			WeightScaleConnector.open(selectedPort);
		});

		grid.add(printersLabel, 0, 0);
		grid.add(printers, 1, 0);
		grid.add(selectedPrinterLabel, 0, 1);
		grid.add(selectedPrinter, 1, 1);

		grid.add(serialPortsLabel, 0, 2);
		grid.add(serialPorts, 1, 2);
		grid.add(selectedSerialPortLabel, 0, 3);
		grid.add(selectedSerialPort, 1, 3);

		grid.add(progressMessageLabel, 0, 4);
		grid.add(progressMessageArea, 1, 4);

		grid.setAlignment(Pos.CENTER);
		vBox.getChildren().addAll(grid, this.hideInTray);
		vBox.setAlignment(Pos.CENTER);
		setCenter(vBox);

		// Cells are reused, so an empty cell must clear both text and style; filled cells get a
		// different background for success and failure.
		logListView.setCellFactory((param) -> new ListCell<PrintLogEntry>() {
			@Override
			protected void updateItem(PrintLogEntry item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item.toString());
					if (item.isSuccess())
						setStyle("-fx-background-color: #2ecc71;");
					else
						setStyle("-fx-background-color: #dc3545;");
				} else {
					setText(null);
					setStyle("");
				}
			}
		});
		// Clearing the selection afterward lets the next click on the same entry be handled again,
		// while clicks that leave nothing selected are ignored.
		logListView.setOnMouseClicked(event -> {
			if (logListView.getSelectionModel().isEmpty())
				return;
			PrintLogEntry selectedItem = logListView.getSelectionModel().getSelectedItem();
			// On GTK, asking the desktop from the FX thread deadlocks it, so another thread asks.
			new Thread(() -> {
				try {
					// The link is the request's source URL followed by the entity's edit place token; the
					// URL comes from the print request, so only a web link is opened.
					URI uri = new URI(
							selectedItem.getFromUrl() + PlaceTokens.getEditPlaceToken(selectedItem.getEntityType(),
									selectedItem.getEntityId(), ViewMode.EDIT));
					if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
						Desktop.getDesktop().browse(uri);
				} catch (IOException | URISyntaxException e) {
					throw new RuntimeException(e);
				}
			}).start();
			logListView.getSelectionModel().clearSelection();
		});

		setBottom(logListView);
	}

	/**
	 * Replaces the progress text with the count passed in, posted to the JavaFX thread so it may
	 * be called from any thread.
	 */
	public static void updateProgress(int totalPrintedCount) {
		if (instance == null)
			return;
		Platform.runLater(
				() -> instance.progressMessageArea.setText("Successfully printed " + totalPrintedCount + " copies"));
	}

	/**
	 * Adds one log entry per element of the request's printParams list, all sharing the request's
	 * url and the success flag; with no printParams nothing is added and the list does not scroll.
	 */
	public static void updateLog(Map<String, Object> requestBody, boolean success) {
		if (instance == null)
			return;
		Platform.runLater(() -> {
			List<Map<String, Object>> printParams = (List<Map<String, Object>>) requestBody.get("printParams");

			if (ObjectChecker.isEmptyOrNull(printParams))
				return;

			for (Map<String, Object> printParam : printParams) {
				PrintLogEntry e = new PrintLogEntry();
				e.setEntityType(ObjectChecker.toStringOrEmpty(printParam.get("entityType")));
				e.setEntityCode(ObjectChecker.toStringOrEmpty(printParam.get("entityCode")));
				e.setEntityId(ObjectChecker.toStringOrEmpty(printParam.get("entityId")));
				e.setFromUrl(ObjectChecker.toStringOrEmpty(requestBody.get("url")));
				e.setSuccess(success);
				// keep the log bounded by dropping the oldest entries
				if (instance.logListView.getItems().size() > 100)
					instance.logListView.getItems().remove(0, 50);
				// Trimming is checked before each add, so at 101 entries the 50 oldest go and this
				// add makes 52.
				instance.logListView.getItems().add(e);
			}
			// Scrolls to the newest entry once per call, after all entries of the request are
			// added.
			instance.logListView.scrollTo(instance.logListView.getItems().size() - 1);
		});
	}

}
