// Stands in for React Native's ReleaseLevel.
package R4;

public enum e_2 {
  STABLE
}
