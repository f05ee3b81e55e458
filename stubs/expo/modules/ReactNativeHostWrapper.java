// Stands in for Expo's ReactNativeHostWrapper: a React Native host that hands on to the host it wraps.
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override
  public List<ReactPackage> getPackages() {
    return host.getPackages();
  }

  /** No JS engine runs here, so the React host holds nothing. */
  public static ReactHost createReactHost(Context context, ReactNativeHost host) {
    return new ReactHost() {};
  }
}
