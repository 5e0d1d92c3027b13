/*
 * Checks that saving a port rewrites only the port key of the settings file in the working
 * directory, and that a blank or non-numeric value falls back to its default. The file is deleted
 * afterwards even when an assertion fails.
 */
package com.alrito.printingserver.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SerialPortConfigTest {

  @Test
  void savingThePortKeepsTheOtherSettingsAndBadNumbersFallBack() throws Exception {
    Path settings = Path.of("serial-port-config.properties");
    // data.bits is blank and weight.decimals is not a number, so both should give the defaults.
    Files.writeString(settings, "baud.rate=9600\ndata.bits= \nweight.decimals=two\n");
    try {
      SerialPortConfig.saveSelectedPort("/dev/ttyUSB0");
      assertThat(SerialPortConfig.loadSelectedPort()).isEqualTo("/dev/ttyUSB0");
      assertThat(SerialPortConfig.loadBaudRate()).isEqualTo(9600);
      assertThat(SerialPortConfig.loadDataBits()).isEqualTo(SerialPortConfig.DEFAULT_DATA_BITS);
      assertThat(SerialPortConfig.loadWeightDecimals())
          .isEqualTo(SerialPortConfig.DEFAULT_WEIGHT_DECIMALS);
    } finally {
      Files.deleteIfExists(settings);
    }
  }
}
