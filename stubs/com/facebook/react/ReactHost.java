// Stands in for React Native's ReactHost (new architecture); no JS engine runs here, so it holds nothing.
package com.facebook.react;

public interface ReactHost {}
