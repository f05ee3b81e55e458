// Stands in for Expo's ReactActivityDelegateWrapper: a delegate that shows what the delegate it wraps names.
package N8;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class m_2 extends ReactActivityDelegate {
  public m_2(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
  }
}
