package net.sylerio.bintools;

public final class R {
  private R() {
  }
}
