package expo.modules.fitnexagate;

public final class R {
  private R() {}
}
