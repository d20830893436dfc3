// Stand-in for React Native (see README): the host part that loads this app's native modules on the JVM.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReactApplicationContext;

/** Hosts the app's JavaScript component; the current activity of the modules while resumed. */
public abstract class ReactActivity extends Activity {
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  private ReactApplicationContext context() {
    return ((ReactApplication) getApplication()).getReactHost().getCurrentReactContext();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    context().setCurrentActivity(this);
  }

  @Override
  protected void onPause() {
    if (context().getCurrentActivity() == this) context().setCurrentActivity(null);
    super.onPause();
  }
}
