// Stands in for Expo's ReactNativeHostWrapper: a React Native host that hands on to the host it wraps.
package N8;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class o_2 extends ReactNativeHost {
  public static final Companion f = new Companion();
  private final ReactNativeHost host;

  public o_2(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override
  public List<ReactPackage> getPackages() {
    return host.getPackages();
  }

  public static final class Companion {
    /** No JS engine runs here, so the React host holds nothing. */
    public ReactHost a(Context context, ReactNativeHost host) {
      return new ReactHost() {};
    }
  }
}
