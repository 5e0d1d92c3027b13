/**
 * Opens every package to reflection, as Spring scanning needs, and declares the web, UI, tray,
 * PDF, logging and serial-port libraries used.
 */
open module nama.printing.server {

    requires com.fasterxml.jackson.databind;
    requires spring.web;
    requires java.desktop;
    requires javafx.graphics;
    requires javafx.controls;
    requires FXTrayIcon;
    requires spring.boot;
    requires spring.boot.autoconfigure;
    requires spring.context;
    requires java.net.http;
    requires org.apache.pdfbox;
    requires ch.qos.logback.classic;
    requires ch.qos.logback.core;
    requires org.slf4j;
    requires jssc;

}
