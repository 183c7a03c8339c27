/*
 * Kotlin zero-argument function that the lazy in AppSettings calls once to obtain the instance
 * held by InstanceHolder.
 */
package app.settings2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InstanceInitializer
        extends Lambda<AppSettings>
    implements Function0<AppSettings>
{
  public static final InstanceInitializer INSTANCE=new InstanceInitializer();

  InstanceInitializer()
  {
    super(0);
  }

  @Override
  public final AppSettings invoke(){
    return AppSettings.InstanceHolder.INSTANCE.getInstance();
  }
}
