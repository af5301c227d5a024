/*
 * Checks that SktLogger names its logger after its argument's class, cut to 23 characters.
 */
package com.belvomex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoggerTest {

  @Test
  public void factoryLoggerIsNamedAfterTheClassCutToTwentyThreeCharacters() {
    assertEquals("String", LoggerKt.SktLogger("text").getLogger().getName());
    // The 24-character name loses its last letter.
    assertEquals("IllegalArgumentExceptio",
        LoggerKt.SktLogger(IllegalArgumentException.class).getLogger().getName());
  }
}
