/*
 * Checks the private parseWeight method by reflection against hand-written frames, first with no
 * settings file and then with weight.decimals=2. The settings file is deleted before the first
 * checks and after each test, so the default number of decimals applies at the start.
 */
package com.alrito.printingserver.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WeightScaleConnectorTest {
  private static final Path SETTINGS = Path.of("serial-port-config.properties");

  @AfterEach
  void removeSettings() throws Exception {
    Files.deleteIfExists(SETTINGS);
  }

  @Test
  void frameRules() throws Exception {
    Files.deleteIfExists(SETTINGS);
    // A frame runs from \002 to \003; leading zeros and a plus sign are dropped, and a minus sign
    // is kept.
    assertThat(parse("\002+003766kg\003")).isEqualTo("3766");
    assertThat(parse("\002-000500kg\003")).isEqualTo("-500");
    assertThat(parse("\002000000kg\003")).isEqualTo("0");
    // A space among the digits, no digits at all, or a missing start byte gives an empty result.
    assertThat(parse("\002+00 766kg\003")).isEmpty();
    assertThat(parse("\002+kg\003")).isEmpty();
    assertThat(parse("\002kg\003")).isEmpty();
    assertThat(parse("+003766kg\003")).isEmpty();
    // With several frames, the last complete one is used and a trailing unfinished frame is
    // ignored.
    assertThat(parse("\002+000001kg\003\002+000002kg\003\002+0003")).isEqualTo("2");

    Files.writeString(SETTINGS, "weight.decimals=2\n");
    // Two decimals turn 003766 into 37.66 and -000066 into -0.66, while a one-digit reading such
    // as 5 stays as it is.
    assertThat(parse("\002+003766kg\003")).isEqualTo("37.66");
    assertThat(parse("\002-000066kg\003")).isEqualTo("-0.66");
    assertThat(parse("\002+5kg\003")).isEqualTo("5");
  }

  private static String parse(String frame) throws Exception {
    Method parseWeight = WeightScaleConnector.class.getDeclaredMethod("parseWeight", byte[].class);
    parseWeight.setAccessible(true);
    // ISO_8859_1 maps each character to one byte, so \002 and \003 arrive as single bytes.
    return (String) parseWeight.invoke(null, (Object) frame.getBytes(StandardCharsets.ISO_8859_1));
  }
}
