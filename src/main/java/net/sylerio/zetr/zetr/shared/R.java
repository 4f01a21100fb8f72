package net.sylerio.zetr.zetr.shared;

public final class R {
  private R() {
  }
}
