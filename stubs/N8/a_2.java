// Stands in for Expo's ApplicationLifecycleDispatcher: it tells Expo packages of application events; there are none here.
package N8;

import android.app.Application;
import android.content.res.Configuration;

public final class a_2 {
  private a_2() {}

  public static void b(Application application) {}

  public static void c(Application application, Configuration newConfig) {}
}
