/*
 * Starts the Spring Boot web server on a default port of 9494 with controllers from the scanned
 * package, opens the weight scale on the saved port if present, then launches the JavaFX window.
 * The window fills the screen and has a tray icon whose menu holds Hide or Show plus Exit; hideApp
 * and showApp swap these on the JavaFX thread while hiding or showing the stage. Exit and the
 * window's close button both close the scale connection and end the process.
 */
package com.alrito.printingserver;

import com.dustinredmond.fxtrayicon.FXTrayIcon;
import com.alrito.common.utilities.LoggingConfigurator;
import com.alrito.printingserver.utils.SerialPortConfig;
import com.alrito.printingserver.utils.WeightScaleConnector;

import java.util.Arrays;
import java.util.Collections;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@ComponentScan("com.alrito.printingserver.conrtollers")
@SpringBootApplication
public class PrinterServerEntryPoint extends Application {
	private Stage stage;
	private MenuItem hideItem;
	private FXTrayIcon trayIcon;
	private MenuItem showItem;
	private MenuItem exitItem;

	@Override
	public void start(Stage primaryStage) throws Exception {
		doSetUp();
		this.stage = primaryStage;
		// Spring Boot turns headless mode on by default; it is turned off here so AWT features
		// like the tray and desktop browsing can run.
		System.setProperty("java.awt.headless", "false");
		showItem = new MenuItem("Show");
		hideItem = new MenuItem("Hide");
		exitItem = new MenuItem("Exit");
		trayIcon = new FXTrayIcon(primaryStage, getClass().getResource("/images/app_icon.png"));
		trayIcon.setTrayIconTooltip("Nama Printer");
		trayIcon.setApplicationTitle("Nama Printer");
		// The window starts visible, so the menu starts with Hide; Show is added only by hideApp.
		trayIcon.addMenuItem(hideItem);
		trayIcon.addMenuItem(exitItem);
		trayIcon.show();

		showItem.setOnAction(e -> showApp());

		hideItem.setOnAction(e -> hideApp());

		exitItem.setOnAction(e -> closeApp());

		Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
		// This first call creates the home screen, so its Hide button calls back into this
		// instance.
		Scene scene = new Scene(HomeScreen.instance(this), screenBounds.getWidth(), screenBounds.getHeight());
		scene.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
		primaryStage.setScene(scene);
		primaryStage.setTitle("Printer Server");
		primaryStage.setMaximized(true);
		scene.getStylesheets().add(getClass().getResource("/main.css").toExternalForm());
		primaryStage.show();
		primaryStage.getIcons().add(new Image("/images/app_icon.png"));
		primaryStage.setOnCloseRequest(e -> {
			closeApp();
		});

	}

	private void showApp() {
		Platform.runLater(() -> {
			trayIcon.clear();
			trayIcon.addMenuItem(hideItem);
			trayIcon.addMenuItem(exitItem);
			stage.show();
		});

	}

	public void hideApp() {
		Platform.runLater(() -> {
			trayIcon.clear();
			trayIcon.addMenuItem(showItem);
			trayIcon.addMenuItem(exitItem);
			stage.hide();
		});

	}

	public static void main(String[] args) {

		SpringApplication app = new SpringApplication(PrinterServerEntryPoint.class);
		// As a default property, this port is used only when no other source sets server.port.
		app.setDefaultProperties(Collections.singletonMap("server.port", "9494"));
		app.run(args);

		String savedPort = SerialPortConfig.loadSelectedPort();
		// The scale opens with the last saved port before the window exists, if that port is still
		// present; otherwise the window picks the port.
		if (Arrays.asList(WeightScaleConnector.getAvailablePorts()).contains(savedPort))
			WeightScaleConnector.open(savedPort);

		// launch blocks until the JavaFX application exits.
		launch(args);
	}

	private void doSetUp() {
		LoggingConfigurator.configureUsingCode(false);
	}

	private void closeApp() {

		WeightScaleConnector.close();

		System.exit(0);
		Platform.exit();
	}
}
