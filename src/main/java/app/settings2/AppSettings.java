/*
 * Process-wide settings object that forwards flashlight preference changes to one registered
 * listener. The single instance is reached through companion.getInstance(), which reads a Kotlin
 * lazy. The lazy's initializer returns InstanceHolder's static field, so AppSettings is built on
 * first use from the application context.
 */
package app.settings2;

import android.app.Application;
import android.content.Context;

import androidx.preference.Preference;

import app.core.TransitCheckApplication;
import app.core.FlashlightListener;

import com.mivolix.android.safefleet.R;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class AppSettings
{
  private AppSettings(){

    // Dereferenced at once, so TransitCheckApplication.getInstance() must return the application before
    // the first getInstance() call.
    Application appInstance=  TransitCheckApplication.getInstance();
    context = appInstance.getApplicationContext();
  }

  /**
   * The static instance is created when this holder class is first initialized, which happens on
   * the first invoke of InstanceInitializer.
   */
  static final class InstanceHolder
    {
      private final static AppSettings instance = new AppSettings();
      public final static InstanceHolder INSTANCE = new InstanceHolder();

      private InstanceHolder() {}

      public final AppSettings getInstance()
      {
        return instance;
      }
    }

    /**
     * LazyKt.lazy with no mode argument is synchronized, so concurrent first calls get the same
     * object.
     */
    private final static Lazy<AppSettings> instanceLazy =
      LazyKt.lazy(InstanceInitializer.INSTANCE);

  public static final Companion companion=new Companion();
  private final Context context;

  public static Lazy<AppSettings> getInstanceLazy()
  {
   return instanceLazy;
  }

  static public final class Companion
  {
    private Companion() {}

    public final AppSettings getInstance()
    {
      return getInstanceLazy().getValue();
    }
  }

  /**
   * Only one listener is kept; setSettingsListener replaces any earlier one, and null stops
   * forwarding.
   */
  private FlashlightListener listener;

  public final void setSettingsListener(final FlashlightListener listener){

    this.listener=listener;

  }

  /**
   * Matches the preference key against four string resources and passes newValue to the listener,
   * converted to the listener's type. Keys that match none of them, and a null preference, do
   * nothing.
   */
  public final void onPreferenceChanged(final Preference preference, Object newValue)
  {
    String key = null;

    if (preference!=null)
     key=preference.getKey();

      if ( Objects.equals(key, this.context.getString(R.string.ERROR_dim_light)) )
      {
         if (this.listener!=null) {
             // The cast throws ClassCastException if newValue is not a Boolean.
             this.listener.onErrorStateChanged((Boolean) newValue);
         }
      }
      else if ( Objects.equals(key, this.context.getString(R.string.flashlight_on)) ){
          if (this.listener!=null) {
              this.listener.onTorchChanged((Boolean) newValue);
          }
      }
      else if ( Objects.equals(key, this.context.getString(R.string.flashlight_mode)) ){
          if (this.listener!=null) {
              // The mode is parsed from its text form, e.g. "2" gives 2; non-numeric text throws
              // NumberFormatException.
              this.listener.onModeChanged( Integer.parseInt(newValue.toString() ) );
          }
      }
      else if ( Objects.equals(key, this.context.getString(R.string.flashlight_availability)) ){
          if (this.listener!=null) {
              this.listener.onAvailabilityChanged( (Boolean) newValue );
          }
      }}

      }
